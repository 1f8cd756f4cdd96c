package com.zentefen.shufa.constant;

public class Url {
    /**
     * The protocol and H5 URLs below are all built from H5_HOST, so changing it moves them
     * together.
     */
    public static final String H5_HOST = "web.app-host.example";
    /**
     * WelcomeActivity appends platform, version and build query parameters. The system property
     * shufa.app_config_url points it at another server.
     */
    public static final String URL_APP_CONFIG =
            System.getProperty("shufa.app_config_url", "https://api.app-host.example/api/app-config");
    public static final String URL_USER_PROTOCOL =
            "https://" + H5_HOST + "/sf/user-agreement.html";
    public static final String URL_PRIVACY_PROTOCOL =
            "https://" + H5_HOST + "/sf/privacy-policy.html";
    public static final String URL_HUAWEI =
        "https://" + H5_HOST + "/sf/";
}
