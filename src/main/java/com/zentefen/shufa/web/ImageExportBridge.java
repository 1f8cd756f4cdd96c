/*
 * Lets a page inside a WebView save an image it has produced to device storage. The page sends
 * messages through a web message listener: "menu" opens a bottom sheet whose save button replies
 * to the page, and "save:<data URL>" is size-checked, decoded and verified on one background
 * thread. On Android 10 and later the bytes go into MediaStore under Pictures. Earlier versions
 * open the system create-document picker and keep the image and reply in fields until the
 * activity-result callback writes to the chosen URI. Each outcome ends in finish, which clears the
 * saving flag, replies to the page and shows a toast. close stops further replies.
 */
package com.zentefen.shufa.web;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zentefen.shufa.R;
import com.zentefen.shufa.account.AccountBridge;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class ImageExportBridge implements AutoCloseable {
    /**
     * Caps the decoded image size at 32 MiB; the same figure bounds the length of an accepted
     * message.
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    private final AppCompatActivity activity;
    private final ContentResolver resolver;
    /**
     * A single thread runs decoding and writes one at a time, away from the UI thread.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private final ActivityResultLauncher<Intent> createDocument;
    private BottomSheetDialog menu;
    /**
     * pendingImage and pendingReply hold the one picker request in flight between launch and
     * result. They are always set and cleared together.
     */
    private ImageData pendingImage;
    private JavaScriptReplyProxy pendingReply;
    /**
     * Set to true when a save is accepted and cleared in finish. While it is true, new saves and
     * the menu are ignored.
     */
    private boolean saving;
    private boolean closed;

    public ImageExportBridge(AppCompatActivity activity) {
        this.activity = activity;
        resolver = activity.getApplicationContext().getContentResolver();
        // The Activity Result API requires registration before the activity reaches STARTED, so
        // this bridge must be built while the activity is being created.
        createDocument = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Both parked fields are read and cleared first, so a late or repeated result
                    // cannot reuse them. A null field means nothing was waiting, for example after
                    // close().
                    ImageData image = pendingImage;
                    JavaScriptReplyProxy reply = pendingReply;
                    pendingImage = null;
                    pendingReply = null;
                    if (image == null || reply == null) return;
                    Uri uri = result.getData() == null ? null : result.getData().getData();
                    // A cancelled picker, or one that returns no URI, is reported to the page as
                    // cancelled.
                    if (result.getResultCode() != Activity.RESULT_OK || uri == null) {
                        finish(reply, false, "已取消保存");
                        return;
                    }
                    writer.execute(() -> {
                        try {
                            write(resolver, uri, image.bytes);
                            finish(reply, true, "图片已保存");
                        } catch (IOException | RuntimeException error) {
                            Log.e("ImageExport", "Document write failed", error);
                            finish(reply, false, "保存失败，请检查存储空间后重试");
                        }
                    });
                });
    }

    public void install(WebView webView, String expectedOrigin) {
        // Without web message listener support, install returns here and neither the listener nor
        // the long-press handler is set up.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        // The page sees this channel as "ShufaImageNative", and only the listed origin may post to
        // it.
        WebViewCompat.addWebMessageListener(webView, "ShufaImageNative",
                Collections.singleton("https://web.app.example"), (view, message, source, mainFrame, reply) -> {
                    // Messages are dropped after close(), when they come from a subframe, or when
                    // AccountBridge.trusted rejects the WebView's current URL against
                    // expectedOrigin. A null URL is parsed as "".
                    if (closed || !mainFrame || !AccountBridge.trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()), expectedOrigin)) return;
                    String data = message.getData();
                    if (data == null) return;
                    if ("menu".equals(data)) {
                        // Ignored while a save runs or the menu is already showing, so repeated
                        // taps cannot stack dialogs.
                        if (saving || (menu != null && menu.isShowing())) return;
                        menu = new BottomSheetDialog(activity, R.style.Theme_Shufa_ImageActions);
                        menu.setContentView(R.layout.image_export_actions);
                        menu.findViewById(R.id.image_export_save).setOnClickListener(view2 -> {
                            menu.dismiss();
                            // Only posts {"action":"save"} back to the page. Native saving starts
                            // only when a later "save:" message arrives.
                            reply.postMessage("{\"action\":\"save\"}");
                        });
                        menu.findViewById(R.id.image_export_cancel).setOnClickListener(view2 -> menu.dismiss());
                        menu.show();
                        menu.getBehavior().setShouldRemoveExpandedCorners(false);
                        menu.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
                        return;
                    }
                    // Anything without the "save:" prefix is ignored. A second save sent while one
                    // is running is dropped without any reply.
                    if (!data.startsWith("save:") || saving) return;
                    // Set before the size check, so every path after this point must reach finish
                    // to clear it again.
                    saving = true;
                    // Base64 of MAX_BYTES needs (33,554,432 + 2) / 3 * 4 = 44,739,244 characters,
                    // and 128 more allow for the prefixes, giving 44,739,372. The sum uses long
                    // arithmetic. decode repeats the check on the URL without "save:".
                    if (data.length() > (MAX_BYTES + 2L) / 3L * 4L + 128) {
                        finish(reply, false, "图片过大，请减少字数后重试");
                        return;
                    }
                    writer.execute(() -> {
                        try {
                            // Strips the five-character "save:" prefix. A malformed URL surfaces
                            // here as an IOException or a RuntimeException.
                            ImageData image = decode(data.substring(5));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                saveToGallery(resolver, image);
                                finish(reply, true, "已保存到相册");
                            } else {
                                // The picker must be launched on the UI thread. closed is checked
                                // again because close() may have run while the image was being
                                // decoded.
                                activity.runOnUiThread(() -> {
                                    if (closed) return;
                                    // saving stays true until the result callback reaches finish,
                                    // so no other save can overwrite these fields in the meantime.
                                    pendingImage = image;
                                    pendingReply = reply;
                                    Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType(image.mime)
                                            .putExtra(Intent.EXTRA_TITLE, image.fileName());
                                    try {
                                        createDocument.launch(create);
                                    } catch (RuntimeException error) {
                                        pendingImage = null;
                                        pendingReply = null;
                                        finish(reply, false, "无法打开系统保存窗口");
                                    }
                                });
                            }
                        } catch (IOException | RuntimeException error) {
                            Log.e("ImageExport", "Image save failed", error);
                            finish(reply, false, "保存失败，请检查图片和存储空间后重试");
                        }
                    });
                });
        // A long press on a blob: or data:image/ target asks the page script to show its menu for
        // that URL. JSONObject.quote turns the URL into a JavaScript string literal. Returning
        // true consumes the press, while any other target falls through to default handling.
        webView.setOnLongClickListener(clicked -> {
            WebView.HitTestResult result = webView.getHitTestResult();
            String extra = result == null ? null : result.getExtra();
            if (extra == null || (!extra.startsWith("blob:") && !extra.startsWith("data:image/"))) return false;
            webView.evaluateJavascript("window.ShufaImageExport && window.ShufaImageExport.menuFor(" +
                    JSONObject.quote(extra) + ")", null);
            return true;
        });
    }

    public void onPageFinished(WebView webView, String expectedOrigin) {
        // After each trusted page load, injects the asset script image-export.js, read through
        // JSInterface.getJson.
        if (closed || !AccountBridge.trusted(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()), expectedOrigin)) return;
        webView.evaluateJavascript(JSInterface.getJson(activity,"image-export.js"), null);
    }

    /**
     * Runs on the UI thread. saving is cleared even after close(), but the reply and the toast are
     * then skipped. The JSON is built by hand: ok is a bare boolean and message is quoted.
     */
    private void finish(JavaScriptReplyProxy reply, boolean ok, String message) {
        activity.runOnUiThread(() -> {
            saving = false;
            if (!closed) {
                reply.postMessage("{\"ok\":" + ok + ",\"message\":" + JSONObject.quote(message) + "}");
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static ImageData decode(String url) throws IOException {
        int comma = url.indexOf(',');
        // Only PNG and JPEG data URLs in Base64 form are accepted.
        if (comma < 0 || (!url.startsWith("data:image/png;base64,") && !url.startsWith("data:image/jpeg;base64,"))) {
            throw new IOException("Unsupported image data");
        }
        if (url.length() > (MAX_BYTES + 2L) / 3L * 4L + 128) throw new IOException("Image too large");
        byte[] bytes = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
        // Rejects both an empty decode and one larger than MAX_BYTES.
        if (bytes.length <= 0 || bytes.length > MAX_BYTES) throw new IOException("Invalid image size");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header, filling in size and MIME type without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // The prefix check above guarantees the first ';' ends the media type, so
        // "data:image/png;base64,..." yields "image/png".
        String mime = url.substring(5, url.indexOf(';'));
        // The declared type must match the type BitmapFactory detects, so JPEG bytes labelled as
        // PNG are rejected.
        if (options.outWidth <= 0 || options.outHeight <= 0 || !mime.equals(options.outMimeType)) {
            throw new IOException("Invalid image content");
        }
        return new ImageData(bytes, mime);
    }

    public static Uri saveToGallery(ContentResolver resolver, ImageData image) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IOException("Use the document picker before Android 10");
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, image.fileName());
        values.put(MediaStore.Images.Media.MIME_TYPE, image.mime);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/尊古书法");
        // IS_PENDING 1 keeps the new entry hidden from other apps until its bytes are written and
        // the flag is reset to 0.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);
        Uri target = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Cannot create gallery image");
        try {
            write(resolver, target, image.bytes);
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            // Exactly one row must be updated to publish the image. Any failure in this block
            // deletes the entry, and an error raised by that delete is attached to the original as
            // a suppressed exception.
            if (resolver.update(target, values, null, null) != 1) throw new IOException("Cannot publish gallery image");
            return target;
        } catch (IOException | RuntimeException error) {
            try {
                resolver.delete(target, null, null);
            } catch (RuntimeException deleteError) {
                error.addSuppressed(deleteError);
            }
            throw error;
        }
    }

    private static void write(ContentResolver resolver, Uri target, byte[] bytes) throws IOException {
        // Opens in "w" mode, and try-with-resources closes the stream on every path.
        // openOutputStream can return null, which is turned into an IOException.
        try (OutputStream output = resolver.openOutputStream(target, "w")) {
            if (output == null) throw new IOException("Cannot open destination");
            output.write(bytes);
        }
    }

    @Override
    public void close() {
        // After this, the listener and onPageFinished do nothing and finish stops replying.
        // shutdown() lets queued tasks run to the end but accepts no new ones.
        closed = true;
        if (menu != null) menu.dismiss();
        pendingImage = null;
        pendingReply = null;
        writer.shutdown();
    }

    public static final class ImageData {
        /**
         * Holds the array passed in as is, without copying it.
         */
        public final byte[] bytes;
        public final String mime;

        ImageData(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }

        String fileName() {
            // A new random UUID is drawn on each call, so two calls give different names. The
            // extension is .png for image/png and .jpg otherwise.
            return "尊古集字_" + UUID.randomUUID() + ("image/png".equals(mime) ? ".png" : ".jpg");
        }
    }
}
