// Stand-in for the WeChat app under Robolectric, not WeChat: install() makes the real SDK see a
// package com.tencent.mm signed as the SDK expects (the signature is read from the SDK at run time),
// and the answer calls reply to the last request the app sent to WeChat, through the SDK's own
// MMessageActV2, by starting the app's wxapi entry activity. A payment answers user-cancel (-2)
// unless the test's own call says paid.
package com.zentefen.shufa.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.Robolectric;

public final class WechatApp {
    private static final String PACKAGE = "com.tencent.mm";
    private static Intent lastRequest;

    private WechatApp() {
    }

    public static void install(Application app) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME",
                "com.tencent.mm.plugin.base.stub.WXPayEntryActivity");
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Answers the app's last login request; state null echoes the request's own. */
    public static Activity answerLogin(Application app, int errCode, String state) throws ReflectiveOperationException {
        Intent request = lastRequest(app);
        SendAuth.Resp response = new SendAuth.Resp();
        response.errCode = errCode;
        response.state = state != null ? state : new SendAuth.Req(request.getExtras()).state;
        response.code = errCode == 0 ? UUID.randomUUID().toString() : null;
        String appId = Uri.parse(request.getStringExtra("_mmessage_content")).getQueryParameter("appid");
        return reply(app, appId, response, ".wxapi.WXEntryActivity");
    }

    /** Answers the app's last payment request: paid, or user-cancel. */
    public static Activity answerPayment(Application app, boolean paid) throws ReflectiveOperationException {
        Intent request = lastRequest(app);
        PayReq payment = new PayReq();
        payment.fromBundle(request.getExtras());
        PayResp response = new PayResp();
        response.errCode = paid ? 0 : -2;
        response.prepayId = payment.prepayId;
        response.extData = payment.extData;
        return reply(app, payment.appId, response, ".wxapi.WXPayEntryActivity");
    }

    private static Intent lastRequest(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) lastRequest = intent;
        }
        if (lastRequest == null) throw new IllegalStateException("the app sent WeChat no request");
        return lastRequest;
    }

    private static Activity reply(Application app, String appId, BaseResp response, String entry)
            throws ReflectiveOperationException {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName() + entry;
        args.content = "weixin://sendresp?appid=" + appId;
        args.bundle = new Bundle();
        response.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent reply = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(reply.getComponent().getClassName()).asSubclass(Activity.class), reply)
                .setup().get();
    }
}
