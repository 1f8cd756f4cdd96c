/*
 * Static helpers for device facts, app version data and bitmap handling. Bar heights come from
 * Android's system dimen resources looked up by name. The H5 variants divide them by a density the
 * caller passes, while getNavigationBarHeight keeps raw pixels. The bitmap helpers convert between
 * JPEG and Base64, stack two images vertically, and re-encode a JPEG until it is about 400 KB.
 * compressImage calls bitmapRecycle to free its input once the smaller copy is decoded.
 */
package com.zentefen.shufa.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SystemUtil {

    /**
     * getIdentifier returns 0 when the dimen is not found, so the method then returns 0. The pixel
     * size is divided by density and truncated: 72 px at density 3.0 gives 24.
     */
    public static int getH5StatusBarHeight(Context context, float density) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int heightPixels = context.getResources().getDimensionPixelSize(resourceId);
            result = (int) (heightPixels / density);
        }
        return result;
    }

    /**
     * Uses the same lookup-and-divide steps for "navigation_bar_height": 132 px at density 2.75
     * gives 48.
     */
    public static int getH5NavigationBarHeight(Context context, float density) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = (int) (resources.getDimensionPixelSize(resourceId) / density);
        }
        return result;
    }

    /**
     * Reads the system Resources' display metrics rather than a given context's, so no Context is
     * needed.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * 返回当前程序版本名
     */
    public static String getVersionName(Context context) {
        // Stays null when the package lookup throws, so callers must handle a null result.
        String versionName = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    //  获取版本号(内部识别号)
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // 0 is returned when the package lookup fails.
        int versionCode = 0;
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取设备厂商，如OPPO
     *
     * @return String
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取手机型号
     *
     * @return String
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }

    /**
     * 适配小米导航栏
     *
     * @param context 当前页面上下文
     * @return true显示 false不显示
     */
    public static boolean isXiaoMiNavigationBarShow(Context context) {
        // Reads the global setting "force_fsg_nav_bar" with a default of 0. An unset value or 0
        // reports the navigation bar as shown, and any other value reports it as hidden.
        return Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) == 0;
    }

    /**
     * 获取导航栏高度
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns raw pixels, not dp as the H5 variants do, and 0 when the dimen is missing.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Encodes at JPEG quality 100, so any alpha channel is lost. Base64.DEFAULT inserts line
     * breaks into the output. Returns null for a null bitmap or when an IOException is caught.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String string = null;
        ByteArrayOutputStream bos = null;
        byte[] bytes = null;
        try {
            if (bitmap != null) {
                try {
                    bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.flush();
                    bos.close();
                    // Closing a ByteArrayOutputStream does not discard its buffer, so toByteArray
                    // still returns the encoded bytes after close().
                    bytes = bos.toByteArray();
                    string = Base64.encodeToString(bytes, Base64.DEFAULT);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } finally {
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return string;
    }

    /**
     * base64 转为bitmap
     *
     * @param base64Data 生成的base64字符串
     * @return bitmap
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 合并图片bitmap
     * first bitmap top
     * second bitmap bottom
     *
     * @param first    上方的图片
     * @param second   下方的图片
     * @param maxWidth 是否用最大宽度
     * @return 合并后的图片，参数无效时返回 null
     */
    public static Bitmap mergeBitmap_TB(Bitmap first, Bitmap second, boolean maxWidth) {

        if (first == null || first.isRecycled() ||
                second == null || second.isRecycled()) {
            return null;
        }
        // The target width is the wider of the two when maxWidth is true, and the narrower
        // otherwise: widths 1080 and 720 with maxWidth false give 720.
        int width = maxWidth ? Math.max(first.getWidth(), second.getWidth()) :
                Math.min(first.getWidth(), second.getWidth());
        Bitmap mtempF = null;
        Bitmap mtempS = null;
        // Because width always equals one of the two widths, at most one image needs rescaling, so
        // the else-if covers every case. The height keeps the aspect ratio: 1080x1920 scaled to
        // 720 gives (int)(1920 / 1080 * 720) = 1280.
        if (first.getWidth() != width) {/*宽度没有计算好 先计算合适的比例*/
            mtempF = Bitmap.createScaledBitmap(first, width, (int) (first.getHeight() * 1.0f / first.getWidth() * width), false);
        } else if (second.getWidth() != width) {/*宽度没有计算好 先计算合适的比例*/
            mtempS = Bitmap.createScaledBitmap(second, width, (int) (second.getHeight() * 1.0f / second.getWidth() * width), false);
        }

        mtempF = mtempF == null ? first : mtempF;
        mtempS = mtempS == null ? second : mtempS;
        // The second image overlaps the bottom 50 px of the first, so heights 1280 and 400 give
        // 1630. RGB_565 has no alpha channel.
        int height = mtempF.getHeight() + mtempS.getHeight() - 50;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas mCanvas = new Canvas(result);
        Rect f = new Rect(0, 0, mtempF.getWidth(), mtempF.getHeight());
        Rect s = new Rect(0, 0, mtempS.getWidth(), mtempS.getHeight());
        // The destination starts 50 px above the first image's bottom and ends at the result's
        // bottom. Its height therefore equals the second image's height, so that image is not
        // stretched vertically.
        Rect ret = new Rect(0, mtempF.getHeight() - 50, width, height);

        // The first image is drawn unscaled at the top-left. It is drawn before the second, so the
        // second covers the 50 px strip where they overlap.
        mCanvas.drawBitmap(mtempF, f, f, null);
        mCanvas.drawBitmap(mtempS, s, ret, null);
        return result;
    }

    /**
     * Skips a null or already recycled bitmap. System.gc() only asks the runtime to collect and
     * may not run at once.
     */
    public static void bitmapRecycle(Bitmap bitmap) {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        System.gc();
    }

    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The first encode is at quality 100, then each retry lowers quality by 10 (90, 80, and so
        // on). If 100 gives 900 KB and 90 gives 350 KB, only one retry runs.
        int options = 100;
        image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        options = 90;
        // Uses integer KB division, so the loop ends at up to 410,623 bytes (401 * 1024 - 1). It
        // stops after quality 0, whose encode is kept even when it is larger.
        while (baos.toByteArray().length / 1024 > 400 && options >= 0) {
            baos.reset();
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
            options -= 10;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
        // The input bitmap is recycled here, so callers must not draw or reuse it after this call;
        // they get a newly decoded bitmap instead.
        bitmapRecycle(image);
        return bitmap;
    }

    public static boolean isLocationProviderEnabled(Context context) {
        // getSystemService may return null, which yields false. Otherwise the result is true when
        // either the GPS or the network provider is enabled.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
