package com.zentefen.shufa.activities;

import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.zentefen.shufa.R;
import com.zentefen.shufa.account.AccountBridge;
import com.zentefen.shufa.account.AccountClient;
import com.zentefen.shufa.web.ImageExportBridge;
import com.zentefen.shufa.web.JSInterface;

/**
 * The H5 shell: the remote H5 that WelcomeActivity passes in remote_h5_url, else the built-in H5
 * from the assets, with the page's native bridges.
 */
public class MainActivity extends AppCompatActivity {
	/** WebViewAssetLoader serves src/main/assets here; ImageExportBridge takes messages from it. */
	static final String LOCAL_ORIGIN = "https://web.app.example";
	static final String LOCAL_H5_URL = LOCAL_ORIGIN + "/index.html";

	private WebView webView;
	private ImageExportBridge imageExportBridge;
	AccountBridge accountBridge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Registers its activity result launcher, so it must be created before the activity starts.
		imageExportBridge = new ImageExportBridge(this);
		webView = findViewById(R.id.wv_bz);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// A remote URL that this build may not load falls back to the built-in H5.
		String remoteH5Url = getIntent().getStringExtra("remote_h5_url");
		boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		String remoteRoot = TextUtils.isEmpty(remoteH5Url) ? null
				: AccountBridge.remoteRootForBuild(Uri.parse(remoteH5Url), debuggable);
		String origin = remoteRoot == null ? LOCAL_ORIGIN : remoteRoot;

		WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
				.setDomain(Uri.parse(LOCAL_ORIGIN).getHost())
				.addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
				.build();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				return assetLoader.shouldInterceptRequest(request.getUrl());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				imageExportBridge.onPageFinished(view, origin);
			}
		});
		// JSInterface calls the handler on the WebView's background thread.
		webView.addJavascriptInterface(new JSInterface(this, webView,
				color -> runOnUiThread(() -> getWindow().setStatusBarColor(Color.parseColor(color)))), "JSInterface");
		imageExportBridge.install(webView, origin);
		accountBridge = new AccountBridge(this);
		accountBridge.install(webView, origin);
		webView.loadUrl(remoteRoot == null ? LOCAL_H5_URL : remoteH5Url);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A purchase waiting for WeChat is answered pending when the user comes back.
		AccountClient.get(this).onAppPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AccountClient.get(this).onAppResumed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		imageExportBridge.close();
		super.onDestroy();
	}
}
