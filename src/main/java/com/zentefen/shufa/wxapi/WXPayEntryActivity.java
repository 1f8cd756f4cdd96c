package com.zentefen.shufa.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zentefen.shufa.account.AccountClient;

/**
 * WeChat starts this after a payment; AccountClient reads its reply.
 */
public class WXPayEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountClient.get(this).handleWechatPayIntent(getIntent(), this::finish);
    }
}
