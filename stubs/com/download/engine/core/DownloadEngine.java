// Small replacement for the download engine the SDK embeds (not the real one): it keeps the
// callback, context and app info it is started with, and the callback's config, until released.
package com.download.engine.core;

import android.content.Context;

import org.json.JSONObject;

public class DownloadEngine {
    private static DownloadEngine instance;
    private EngineCallback callback;
    private Context context;
    private JSONObject info;
    private EngineConfig config;

    public static synchronized DownloadEngine getInstance() {
        if (instance == null) {
            instance = new DownloadEngine();
        }
        return instance;
    }

    public synchronized void init(EngineCallback callback, Context context, JSONObject info) {
        this.callback = callback;
        this.context = context;
        this.info = info;
        this.config = callback.getConfig();
        Logger.log("[ENGINE]", "init: " + info);
    }

    public synchronized void release() {
        callback = null;
        context = null;
        info = null;
        config = null;
    }
}
