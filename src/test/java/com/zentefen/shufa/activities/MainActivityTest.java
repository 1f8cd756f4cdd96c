/*
 * Tests MainActivity's WebView shell: which URL it loads, asset serving and script injection on
 * page finish, and back-key handling. It also covers the JSInterface bridge and
 * ImageExportBridge's decoding and gallery saving. open builds the activity through setup with an
 * optional remote_h5_url extra. dataUrl encodes a real 4×3 bitmap as a data URL under any MIME
 * label.
 */
package com.zentefen.shufa.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentefen.shufa.R;
import com.zentefen.shufa.web.ImageExportBridge;
import com.zentefen.shufa.web.JSInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Native graphics make Bitmap.compress produce real PNG and JPEG bytes, which the decode and
 * gallery tests depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private static MainActivity open(String remoteH5Url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (remoteH5Url != null) intent.putExtra("remote_h5_url", remoteH5Url);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static WebView web(MainActivity activity) {
        return activity.findViewById(R.id.wv_bz);
    }

    /**
     * The format and the MIME label are set separately, so the test can build a data URL whose
     * label does not match its bytes.
     */
    private static String dataUrl(Bitmap.CompressFormat format, String mime) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The quality of 90 only affects JPEG; PNG ignores it.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(format, 90, bytes);
        return "data:" + mime + ";base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void loadsTheRemoteH5WhenGivenElseTheBuiltInOne() {
        // No extra loads LOCAL_H5_URL; an accepted remote URL is loaded exactly as given, path
        // included, not just its root.
        assertEquals("https://web.app.example/index.html", shadowOf(web(open(null))).getLastLoadedUrl());
        assertEquals("https://web.app-host.example/sf/",
                shadowOf(web(open("https://web.app-host.example/sf/"))).getLastLoadedUrl());
        assertTrue(web(open(null)).getSettings().getJavaScriptEnabled());
    }

    @Test
    public void servesTheBuiltInH5FromTheAssetsAndInjectsImageExportJs() throws IOException {
        WebView web = web(open(null));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only getUrl matters, because the client passes just the URL to the asset loader.
        WebResourceResponse page = client.shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MainActivity.LOCAL_H5_URL); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The asset loader serves index.html from src/main/assets under the local origin.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("<h1>尊古书法</h1>"));

        client.onPageFinished(web, MainActivity.LOCAL_H5_URL);
        // Finishing the page is expected to evaluate image-export.js exactly as it is stored in
        // the assets.
        assertEquals(Files.readString(Paths.get("src/main/assets/image-export.js")),
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInThePageWhileItCan() {
        MainActivity activity = open(null);
        WebView web = web(activity);
        // Two history entries let canGoBack succeed once; the second back press reaches
        // AppCompatActivity's own handling, so goBack is counted once.
        shadowOf(web).pushEntryToHistory("https://web.app.example/index.html");
        shadowOf(web).pushEntryToHistory("https://web.app.example/second.html");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void jsInterfaceSetsStatusColorOpensLinksAndCloses() {
        MainActivity activity = open(null);
        JSInterface page = (JSInterface) shadowOf(web(activity)).getJavascriptInterface("JSInterface");

        // Only the eight-digit value is applied: "red" and a five-digit hex are refused, even
        // though Color.parseColor accepts "red".
        page.setStatusColor("#FF112233");
        page.setStatusColor("red");
        page.setStatusColor("#12345");
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());

        // file: and content: URLs start nothing; only the https link opens a browsable
        // ACTION_VIEW, and the null check shows nothing else was started.
        page.openUrl("file:///data/data/com.zentefen.shufa/shared_prefs/User.xml");
        page.openUrl("content://media/external/images/media/1");
        page.openUrl("https://example.com/a");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(shadowOf(activity).getNextStartedActivity());

        page.closeWeb();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decodeTakesRealPngAndJpegAndRefusesTheRest() throws IOException {
        assertEquals("image/png", ImageExportBridge.decode(dataUrl(Bitmap.CompressFormat.PNG, "image/png")).mime);
        assertEquals("image/jpeg", ImageExportBridge.decode(dataUrl(Bitmap.CompressFormat.JPEG, "image/jpeg")).mime);
        // Refused inputs: PNG bytes labelled JPEG, text labelled PNG, an empty payload, and a
        // non-image MIME type.
        String[] refused = {dataUrl(Bitmap.CompressFormat.PNG, "image/jpeg"),
                "data:image/png;base64," + Base64.encodeToString("not an image".getBytes(), Base64.NO_WRAP),
                "data:image/png;base64,", "data:text/plain;base64,aGk="};
        for (String url : refused) {
            try {
                ImageExportBridge.decode(url);
                fail(url);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void saveToGalleryWritesTheBytesThroughMediaStore() throws IOException {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ShadowContentResolver shadow = shadowOf(resolver);
        ImageExportBridge.ImageData image = ImageExportBridge.decode(dataUrl(Bitmap.CompressFormat.PNG, "image/png"));

        // The gallery copy must hold exactly the decoded bytes.
        Uri saved = ImageExportBridge.saveToGallery(resolver, image);

        try (java.io.InputStream in = resolver.openInputStream(saved)) {
            assertArrayEquals(image.bytes, in.readAllBytes());
        }
        ContentValues inserted = shadow.getInsertStatements().get(0).getContentValues();
        assertTrue(inserted.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"));
        // The row is inserted with IS_PENDING 1 and then updated to 0 once the bytes are written,
        // and the name ends in .png to match the MIME type.
        assertEquals(1, (int) inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        assertEquals(0, (int) shadow.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Images.Media.IS_PENDING));
    }
}
