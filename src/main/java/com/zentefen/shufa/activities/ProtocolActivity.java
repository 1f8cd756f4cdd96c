package com.zentefen.shufa.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zentefen.shufa.R;
import com.zentefen.shufa.constant.Url;

/**
 * Shows the agreement that WelcomeActivity's link names: the int extra "type" is 2 for the user
 * agreement and 1 for the privacy policy.
 */
public class ProtocolActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_protocol);
		boolean userAgreement = getIntent().getIntExtra("type", 1) == 2;
		TextView title = findViewById(R.id.protocol_title);
		title.setText(userAgreement ? "用户服务协议" : "隐私保护政策");
		WebView web = findViewById(R.id.protocol_web);
		web.loadUrl(userAgreement ? Url.URL_USER_PROTOCOL : Url.URL_PRIVACY_PROTOCOL);
		findViewById(R.id.btnClosePage).setOnClickListener(v -> finish());
	}
}
