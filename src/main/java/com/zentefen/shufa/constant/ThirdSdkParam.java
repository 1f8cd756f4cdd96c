/*
 * Groups identifiers, channel, token and redirect settings for third-party SDK integrations; the
 * first three fields are non-final and can be reassigned at runtime, while the rest are
 * compile-time constants.
 */
package com.zentefen.shufa.constant;

public class ThirdSdkParam {
    // 友盟相关配置
    public static String UM_APPID = "";// 友盟appkey
    public static String UM_CHANNEL = "";// 渠道
    public static String UM_ONE_KEY_Token = "";// 友盟一键登录的token

    //微信相关的配置
    public static final String WX_APP_ID = "";//微信appid
    public static final String WX_AppSecret = "";//微信appkey

    //QQ相关的配置
    public static final String QQ_APP_ID = "";

    //微博相关的配置
    public static final String WEIBO_APP_KY = "";
    public static final String WEIBO_REDIRECT_URL = "";
    public static final String WEIBO_SCOPE = "";

    //穿山甲相关的配置
    public static final String CSJ_AppId = "";

    //广点通相关配置
    public static final String Gdt_AppId = "";
}
