/*
 * Launch screen that asks for consent to the user and privacy agreements and then picks the H5
 * entry point for MainActivity. On first run (stored consent flag 0) it shows links to
 * ProtocolActivity; agreeing stores 1 and calls nextStep, and cancelling finishes. nextStep starts
 * a 3-second fallback timer and requests app-config. The response, a failure or the timer,
 * whichever arrives first, calls openMainActivity, whose didOpenMain flag lets only that first
 * call launch MainActivity, with remote_h5_url set only when a remote URL was accepted.
 */
package com.zentefen.shufa.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentefen.shufa.R;
import com.zentefen.shufa.account.AccountBridge;
import com.zentefen.shufa.constant.Constant;
import com.zentefen.shufa.constant.Url;
import com.zentefen.shufa.network.ICallBack;
import com.zentefen.shufa.network.OkHttpUtils;
import com.zentefen.shufa.utils.SharePreferenceUtils;
import com.zentefen.shufa.utils.SystemUtil;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
	private static final String TAG = "WelcomeActivity";
	private static final long APP_CONFIG_TIMEOUT_MS = 3_000L;

	/**
	 * Bound to the main looper so the fallback runs on the UI thread, the same thread the
	 * runOnUiThread callbacks use, which lets didOpenMain be read and set without locking.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * An empty URL means MainActivity is started without the remote_h5_url extra.
	 */
	private final Runnable localH5Fallback = () -> openMainActivity("");
	private long appConfigStartedAt;
	/**
	 * Set once by openMainActivity; every later call returns early.
	 */
	private boolean didOpenMain;

	private RelativeLayout protocolblock;
	private ImageButton btn_agree;
	private ImageButton btn_cancel;

	private int isAgreeProtocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initUI();
	}

	private void initUI() {
		protocolblock = findViewById(R.id.protocolblock);
		isAgreeProtocol = SharePreferenceUtils.getIntValue(this, Constant.User_Agree_Protocol_Status);
		// Any stored value other than 0 skips the dialog and goes straight to nextStep.
		if (isAgreeProtocol == 0) {
			// 添加文本协议
			TextView protocolText = findViewById(R.id.protocolcontent);
			SpannableStringBuilder style=new SpannableStringBuilder();
			//设置文字
			style.append("欢迎您使用尊古书法！我们非常重视您的个人信息和隐私保护，我们会竭尽全力保护您的隐私。为了帮助您了解相关权利，请认真阅读《用户服务协议》及《隐私保护政策》，当您点击同意时，可以开始使用我们的服务。特向您说明如下：\n" + "1、为了更好地体验部分功能，您可以自行开启所需权限，你可以在《隐私保护政策》中了解到权限的应用说明。");
			//设置部分文字点击事件
			ClickableSpan clickableSpan = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// 跳转到用户协议界面
						Intent intent = new Intent(WelcomeActivity.this, ProtocolActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("type", 2); //传递参数
						intent.putExtras(bundle);
						startActivity(intent);
					}
			};
			ClickableSpan clickableSpan2 = new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// 跳转到隐私协议界面
						Intent intent = new Intent(WelcomeActivity.this, ProtocolActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("type", 1); //传递参数
						intent.putExtras(bundle);
						startActivity(intent);
					}
			};
			// Offsets are UTF-16 indexes into the text above: 59 to 67 covers 《用户服务协议》 and 68 to
			// 76 covers 《隐私保护政策》, so any edit before or inside those titles needs the four setSpan
			// ranges recounted.
			style.setSpan(clickableSpan, 59, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(clickableSpan2, 68, 76, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			protocolText.setText(style);
			//设置部分文字颜色
			ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#C43C30"));
			ForegroundColorSpan foregroundColorSpan2 = new ForegroundColorSpan(Color.parseColor("#C43C30"));
			style.setSpan(foregroundColorSpan, 59, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			style.setSpan(foregroundColorSpan2, 68, 76, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			//配置给TextView
			protocolText.setMovementMethod(LinkMovementMethod.getInstance());
			protocolText.setText(style);

			btn_agree = findViewById(R.id.btn_agree);
			btn_cancel = findViewById(R.id.btn_cancel);
			btn_agree.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 隐藏协议内容
						protocolblock.setVisibility(View.GONE);
						// Stored before nextStep so the next launch skips the dialog.
						SharePreferenceUtils.setIntValue(WelcomeActivity.this, Constant.User_Agree_Protocol_Status, 1);
						nextStep();
					}
			});
			btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Leaves without storing consent, so the dialog appears again on the next
						// launch.
						finish();
					}
			});
		} else {
			protocolblock.setVisibility(View.GONE);
			nextStep();
		}
	}

	// 后续的逻辑
	private void nextStep() {
		appConfigStartedAt = SystemClock.elapsedRealtime();
		// Posted before the request so that a request that never completes still leads to
		// MainActivity after 3000 ms.
		mainHandler.postDelayed(localH5Fallback, APP_CONFIG_TIMEOUT_MS);

		Uri appConfigUri = Uri.parse(Url.URL_APP_CONFIG).buildUpon()
				.appendQueryParameter("platform", "android")
				.appendQueryParameter("version", SystemUtil.getVersionName(WelcomeActivity.this))
				.appendQueryParameter("build", String.valueOf(SystemUtil.getVersionCode(WelcomeActivity.this)))
				.build();

		// app-config 只是可选的远程 H5 入口；3 秒内没有有效结果就回到内置 H5。
		OkHttpUtils.getInstance().get(appConfigUri.toString(), new ICallBack() {
				@Override
				public void onSuccess(Response response) throws IOException {
					String remoteH5Url = "";
					// try-with-resources closes the response; a JSON parse error lands in the
					// catch and leaves remoteH5Url empty.
					try (response) {
						if (response.isSuccessful() && response.body() != null) {
							JSONObject payload = new JSONObject(response.body().string());
							String candidateUrl = payload.optString("data", "").trim();
							if (payload.optInt("code", -1) == 0 && isSafeRemoteH5Url(candidateUrl)) {
								remoteH5Url = candidateUrl;
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "Invalid app-config response; using local H5", e);
					}
					Log.i(TAG, "app-config resolved=" + (TextUtils.isEmpty(remoteH5Url) ? "local" : "remote")
							+ " in " + elapsedConfigMillis() + "ms");
					String resolvedRemoteH5Url = remoteH5Url;
					// onSuccess runs on OkHttp's background thread, so the launch is moved to the
					// UI thread, using an effectively final copy for the lambda.
					runOnUiThread(() -> openMainActivity(resolvedRemoteH5Url));
				}

				@Override
				public void onFailed(String errorMessage) {
					Log.w(TAG, "app-config request failed; using local H5: " + errorMessage);
					runOnUiThread(() -> openMainActivity(""));
				}
		});
	}

	private static boolean isSafeRemoteH5Url(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		// A non-empty value is accepted only when AccountBridge.remoteRootForBuild returns
		// non-null for the parsed Uri.
		return AccountBridge.remoteRootForBuild(Uri.parse(value), false) != null;
	}

	private long elapsedConfigMillis() {
		// elapsedRealtime is monotonic, so wall-clock changes don't skew the logged duration.
		return SystemClock.elapsedRealtime() - appConfigStartedAt;
	}

	private void openMainActivity(String remoteH5Url) {
		// For example the timer fires at 3000 ms and opens MainActivity; a response arriving at
		// 3500 ms then returns here.
		if (didOpenMain || isFinishing() || isDestroyed()) {
			return;
		}
		didOpenMain = true;
		// When the response wins, the pending timer is dropped so it cannot call back in.
		mainHandler.removeCallbacks(localH5Fallback);

		Intent intent = new Intent(this, MainActivity.class);
		if (!TextUtils.isEmpty(remoteH5Url)) {
			intent.putExtra("remote_h5_url", remoteH5Url);
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending fallback so it cannot run after the activity is gone.
		mainHandler.removeCallbacks(localH5Fallback);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling the superclass.
		return false;
	}
}
