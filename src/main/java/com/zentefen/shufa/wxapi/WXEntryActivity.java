package com.zentefen.shufa.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.zentefen.shufa.account.AccountClient;

/**
 * WeChat starts this after a login; AccountClient reads its reply.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountClient.get(this).handleWechatIntent(getIntent(), this::finish);
    }
}
