/*
 * Lazily created singleton that loads the device uuid and the test-mode flag from the "escore_sdk"
 * preferences, issues a new session id, and writes all three back. init must run first: until then
 * prefs is null, save does nothing, and isTestMode returns false.
 */
package com.dranero.escore.sdk.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranero.escore.sdk.AppConfig;

import java.util.UUID;

public class StatsManager {
    private static StatsManager instance;
    private SharedPreferences prefs;
    private boolean testMode;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized StatsManager getInstance() {
        if (instance == null) {
            instance = new StatsManager();
        }
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("escore_sdk", Context.MODE_PRIVATE);
        AppConfig.uuid = prefs.getString("uuid", null);
        // A uuid is generated only when none is stored, and save persists it. Later inits
        // therefore keep the same uuid while sessionId changes on every call.
        if (AppConfig.uuid == null) {
            AppConfig.uuid = UUID.randomUUID().toString();
        }
        AppConfig.sessionId = UUID.randomUUID().toString();
        testMode = prefs.getBoolean("test_mode", false);
        save();
    }

    public void save() {
        if (prefs != null) {
            // commit writes synchronously, so the values are on disk when init returns.
            prefs.edit().putString("uuid", AppConfig.uuid).putString("session_id", AppConfig.sessionId)
                    .putBoolean("test_mode", testMode).commit();
        }
    }

    public boolean isTestMode() {
        return testMode;
    }
}
