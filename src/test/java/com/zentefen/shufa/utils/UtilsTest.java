/*
 * Checks SharePreferenceUtils, SystemUtil and ToolsUtil under Robolectric with native graphics, so
 * Bitmap encoding, decoding and pixel comparison run on real image data. The preference test walks
 * from each getter's default through writes to exitLogin. The bitmap tests round-trip through
 * Base64 and JPEG and check merge and compression sizes. The rest covers bar heights in dp, the
 * manifest version, location providers and activity switching. Robolectric gives each test a fresh
 * application, so stored preferences do not carry over between tests.
 */
package com.zentefen.shufa.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void preferencesReadBackEachKindAndTheirDefaults() {
        // Missing keys read differently by getter: getValue gives true, getValueDefaultFalse
        // false, getStrValue an empty string and getIntValue 0.
        assertTrue(SharePreferenceUtils.getValue(app, "flag"));
        assertFalse(SharePreferenceUtils.getValueDefaultFalse(app, "flag"));
        assertEquals("", SharePreferenceUtils.getStrValue(app, "phone"));
        assertEquals(0, SharePreferenceUtils.getIntValue(app, "remindDay"));

        // changeValue writes a boolean that getValue reads back over its true default.
        SharePreferenceUtils.changeValue(app, "flag", false);
        assertFalse(SharePreferenceUtils.getValue(app, "flag"));
        SharePreferenceUtils.setBoolean(app, "User_Login_Status", true);
        SharePreferenceUtils.setStrValue(app, "phone", "13800000000");
        SharePreferenceUtils.setIntValue(app, "remindDay", 5);
        assertTrue(SharePreferenceUtils.getValueDefaultFalse(app, "User_Login_Status"));
        assertEquals("13800000000", SharePreferenceUtils.getStrValue(app, "phone"));
        assertEquals(5, SharePreferenceUtils.getIntValue(app, "remindDay"));

        // exitLogin must store false under User_Login_Status rather than remove it, since getValue
        // defaults to true and a removed key would read true; phone and remindDay need only read
        // as their defaults.
        SharePreferenceUtils.exitLogin(app);
        assertFalse(SharePreferenceUtils.getValue(app, "User_Login_Status"));
        assertEquals("", SharePreferenceUtils.getStrValue(app, "phone"));
        assertEquals(0, SharePreferenceUtils.getIntValue(app, "remindDay"));
    }

    @Test
    public void barHeightsAreInDpAndVersionComesFromTheManifest() {
        // The host's bars are 24 px and 48 px.
        assertEquals(12, SystemUtil.getH5StatusBarHeight(app, 2f));
        // Heights are px divided by density: 24 / 2 = 12, and 48 / 2.75 ≈ 17.45 comes back as the
        // int 17.
        assertEquals(17, SystemUtil.getH5NavigationBarHeight(app, 2.75f));
        assertEquals("1.0.0", SystemUtil.getVersionName(app));
        assertEquals(1, SystemUtil.getVersionCode(app));
    }

    @Test
    public void bitmapsSurviveBase64AndMergeWithTheirOverlap() {
        Bitmap red = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // Only the 8 × 6 size is checked after the Base64 round trip, not the pixels.
        Bitmap back = SystemUtil.base64ToBitmap(SystemUtil.bitmapToBase64(red));
        assertEquals(8, back.getWidth());
        assertEquals(6, back.getHeight());
        assertNull(SystemUtil.bitmapToBase64(null));

        // Top over bottom with equal widths of 100: 400 + 300 = 700, but 650 is expected, so the
        // two overlap by 50 px.
        Bitmap merged = SystemUtil.mergeBitmap_TB(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888), true);
        assertEquals(100, merged.getWidth());
        assertEquals(650, merged.getHeight());
        // With widths 200 and 100 the result takes the narrower 100; 450 matches the top scaled to
        // 100 × 200, plus 300, less the same 50.
        merged = SystemUtil.mergeBitmap_TB(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888),
                Bitmap.createBitmap(100, 300, Bitmap.Config.ARGB_8888), false);
        assertEquals(100, merged.getWidth());
        assertEquals(450, merged.getHeight());
        assertNull(SystemUtil.mergeBitmap_TB(null, red, true));
    }

    /**
     * Fills a size × size bitmap with random colours, each made opaque by the 0xFF000000 alpha
     * bits; such noise encodes to large JPEGs, so a big image needs a lower quality.
     */
    private static Bitmap noise(int size, java.util.Random random) {
        Bitmap noise = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) noise.setPixel(x, y, 0xFF000000 | random.nextInt(0x1000000));
        }
        return noise;
    }

    @Test
    public void compressImageComesBackUnder400KbAndRecyclesTheInput() {
        // Seed 1 makes the noise, and so every encoded size, the same on each run.
        java.util.Random random = new java.util.Random(1);
        Bitmap noise = noise(800, random);
        // compressImage recycles its argument, as the next line checks, so noise must not be used
        // after this call.
        Bitmap compressed = SystemUtil.compressImage(noise);
        assertTrue(noise.isRecycled());
        assertEquals(800, compressed.getWidth());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Re-encodes the result at quality 10 to measure it; the size must be at most 400 × 1024 =
        // 409,600 bytes.
        compressed.compress(Bitmap.CompressFormat.JPEG, 10, jpeg);
        assertTrue(jpeg.size() + " bytes", jpeg.size() <= 400 * 1024);

        // An image that fits at quality 100 comes back at that quality.
        Bitmap small = noise(64, random);
        jpeg.reset();
        // The reference JPEG is made before compressImage recycles small, and decoding it gives
        // the pixels a quality-100 encode produces.
        small.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Bitmap best = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertTrue(SystemUtil.compressImage(small).sameAs(best));
    }

    @Test
    public void locationIsEnabledByEitherProvider() {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the answer is false; turning on only the network provider makes
        // it true, so that provider alone is enough.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(SystemUtil.isLocationProviderEnabled(app));
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(SystemUtil.isLocationProviderEnabled(app));
    }

    @Test
    public void activitySkipFinishesTheCallerOnlyWhenAsked() {
        // Each pass uses a fresh caller, so the finished state from the true pass cannot leak into
        // the false one.
        for (boolean finish : new boolean[] {false, true}) {
            Activity caller = Robolectric.setupActivity(Activity.class);
            ToolsUtil.activitySkip(caller, Activity.class, finish);
            // The target Intent names the class whether or not the caller is finished.
            assertEquals(Activity.class.getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
            assertEquals(finish, caller.isFinishing());
        }
    }
}
