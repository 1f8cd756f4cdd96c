package com.zentefen.shufa.account;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps AccountClient's one JSON object (session, pending_login, pending_purchase) as plain JSON in
 * the app's no-backup folder, so it is never backed up or restored onto another device.
 */
final class SessionVault {
    static final String FILE_NAME = "account_vault.json";
    private final File file;

    SessionVault(Context context) {
        file = new File(context.getNoBackupFilesDir(), FILE_NAME);
    }

    /**
     * An empty object when nothing is stored; throws when what is stored can't be read.
     */
    JSONObject read() throws IOException, JSONException {
        if (!file.exists()) return new JSONObject();
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    void write(JSONObject root) throws IOException {
        Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
    }

    void reset() throws IOException {
        Files.deleteIfExists(file.toPath());
    }
}
