package com.zentefen.shufa.account;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.zentefen.shufa.constant.Url;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's way in to AccountClient: the web message listener ShufaAccountNative takes
 * {"id","method","options"} and replies {"id","result"} or {"id","error":{"code","message"}}.
 */
public final class AccountBridge implements WebViewCompat.WebMessageListener {
    private final Context context;
    private String expectedOrigin;

    public AccountBridge(Context context) {
        this.context = context;
    }

    /**
     * The origin (https://host) of a remote H5 URL this build may load, else null: https on
     * Url.H5_HOST with no user info and no port but the default. A debuggable build also takes
     * plain http.
     */
    public static String remoteRootForBuild(Uri uri, boolean debuggable) {
        String scheme = uri.getScheme();
        boolean https = "https".equals(scheme);
        if (!https && !(debuggable && "http".equals(scheme))) return null;
        if (!Url.H5_HOST.equals(uri.getHost()) || uri.getUserInfo() != null) return null;
        if (uri.getPort() != -1 && uri.getPort() != (https ? 443 : 80)) return null;
        return scheme + "://" + Url.H5_HOST;
    }

    /**
     * True only when the uri's origin (scheme://host, and :port when it has one) is exactly
     * expectedOrigin.
     */
    public static boolean trusted(Uri uri, String expectedOrigin) {
        if (uri.getScheme() == null || uri.getHost() == null) return false;
        String origin = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        return origin.equals(expectedOrigin);
    }

    public void install(WebView webView, String expectedOrigin) {
        this.expectedOrigin = expectedOrigin;
        // Without WEB_MESSAGE_LISTENER the page has no way in.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return;
        WebViewCompat.addWebMessageListener(webView, "ShufaAccountNative", Collections.singleton(expectedOrigin), this);
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
                              JavaScriptReplyProxy reply) {
        // Only the main frame of a page that AccountBridge.trusted accepts gets through.
        if (!isMainFrame || !trusted(Uri.parse(view.getUrl() == null ? "" : view.getUrl()), expectedOrigin)) return;
        JSONObject request;
        try {
            request = new JSONObject(message.getData() == null ? "" : message.getData());
        } catch (JSONException malformed) {
            return;
        }
        Object id = request.opt("id");
        JSONObject options = request.optJSONObject("options");
        AccountClient.get(context).execute(request.optString("method"), options == null ? new JSONObject() : options,
                (result, error) -> {
                    try {
                        JSONObject answer = new JSONObject().put("id", id);
                        if (error != null) {
                            answer.put("error", new JSONObject().put("code", error.code).put("message", error.getMessage()));
                        } else {
                            answer.put("result", result == null ? JSONObject.NULL : result);
                        }
                        reply.postMessage(answer.toString());
                    } catch (JSONException ignored) {
                        // put only throws for non-finite numbers, which these values never are.
                    }
                });
    }
}
