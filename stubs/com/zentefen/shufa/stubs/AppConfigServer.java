// Stand-in for the app-config server, not the real one: on 127.0.0.1 at the port of the system
// property shufa.app_config_url, GET /api/app-config answers {"code":0,"data":URL} with the remote
// H5 URL given when it starts, or an empty one.
package com.zentefen.shufa.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;

import org.json.JSONObject;

public final class AppConfigServer implements AutoCloseable {
    private final HttpServer server;

    private AppConfigServer(String remoteH5Url) throws IOException {
        URI url = URI.create(System.getProperty("shufa.app_config_url"));
        server = AccountService.listen(url, exchange -> {
            try (exchange) {
                boolean found = exchange.getRequestURI().getPath().equals(url.getPath());
                JSONObject answer = found ? new JSONObject().put("code", 0).put("data", remoteH5Url)
                        : new JSONObject().put("code", 404).put("data", "");
                AccountService.send(exchange, found ? 200 : 404, answer);
            } catch (org.json.JSONException impossible) {
                throw new IOException(impossible);
            }
        });
    }

    public static AppConfigServer start(String remoteH5Url) throws IOException {
        return new AppConfigServer(remoteH5Url);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
