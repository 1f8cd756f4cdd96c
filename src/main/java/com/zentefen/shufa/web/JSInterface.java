/*
 * Exposes a few methods to page JavaScript: forwarding a checked status-bar colour to a handler,
 * finishing the activity, ending the process, and opening a URL in an external viewer. getJson is
 * a plain static helper, not exposed to pages, that reads an asset text file; ImageExportBridge
 * uses it to load its script. closeWeb casts mContext to Activity.
 */
package com.zentefen.shufa.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class JSInterface {
    private static final String TAG = "JSInterface";
    private final Context mContext;
    private final WebView mWebView;
    private final StatusColorHandler statusColorHandler;

    public JSInterface(Context mContext, WebView mWebView, StatusColorHandler statusColorHandler) {
        this.mContext = mContext;
        this.mWebView = mWebView;
        this.statusColorHandler = statusColorHandler;
    }

    @JavascriptInterface
    public void setStatusColor(String color) {
        // The colour is dropped unless a handler exists and StatusBarColor.isValid accepts it.
        // Methods marked @JavascriptInterface are called on a WebView background thread, so the
        // handler runs there rather than on the UI thread.
        if (statusColorHandler != null && StatusBarColor.isValid(color)) {
            statusColorHandler.onStatusColor(color);
        }
    }

    public static String getJson(Context context,String fileName){
        StringBuilder sb = new StringBuilder();
        AssetManager am = context.getAssets();
        // Appends '\n' after every line, including the last. On an IOException it returns whatever
        // was read before the error, possibly "".
        try (BufferedReader br = new BufferedReader(new InputStreamReader(am.open(fileName)))) {
            String line;
            while ((line = br.readLine()) != null){
                sb.append(line);
                sb.append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * mContext must be an Activity, or the cast throws ClassCastException.
     */
    @JavascriptInterface
    public void closeWeb() {
        ((Activity)mContext).finish();
    }

    @JavascriptInterface
    public void closeApp() {
        // Ends the whole process, not just this activity.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @JavascriptInterface
    public void openUrl(String url) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Rejects file: and content: URLs. Every other scheme, or none, is passed to ACTION_VIEW.
        if ("file".equalsIgnoreCase(scheme) || "content".equalsIgnoreCase(scheme)) {
            return;
        }
        Intent intent= new Intent();
        intent.setData(uri);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing the component and the selector leaves resolution to the URI and the BROWSABLE
        // category alone. startActivity throws if no app can handle the URI.
        intent.setComponent(null);
        intent.setSelector(null);
        mContext.startActivity(intent);
    }

    /**
     * Receives each colour that passed validation in setStatusColor.
     */
    public interface StatusColorHandler {
        void onStatusColor(String color);
    }
}
