/*
 * Adapts the download engine's callback interface for the SDK, handing it a log configuration and
 * passing task cancellations on to DownloadTaskManager; the other events are ignored. One shared
 * instance is made lazily and handed to the engine during SDK start-up.
 */
package com.dranero.escore.sdk.http;

import com.download.engine.core.EngineCallback;
import com.download.engine.core.EngineConfig;
import com.download.engine.core.Logger;
import com.download.engine.core.task.EngineTask;
import com.dranero.escore.sdk.AppConfig;
import com.dranero.escore.sdk.notify.DownloadTaskManager;

import java.util.List;

public class DownloadEngineCallback implements EngineCallback {

    /**
     * Built lazily by getInstance without locking, so two threads calling it together for the
     * first time could each create an instance.
     */
    private static DownloadEngineCallback instance = null;

    public static DownloadEngineCallback getInstance() {
        if (instance == null) {
            instance = new DownloadEngineCallback();
        }
        return instance;
    }

    @Override
    public EngineConfig getConfig() {
        EngineConfig config = null;
        try {
            // On failure this is logged and null is returned, so the engine gets no configuration.
            config = new EngineConfig("/YJFDownloads/.Log/", AppConfig.logConfig, 3);
        } catch (Exception e) {
            Logger.log("[ERR]", "getConfig: " + e);
        }
        return config;
    }

    @Override
    public void onTaskStatusChanged(EngineTask task, int status) {

    }

    @Override
    public void onTaskChanged(EngineTask task) {

    }

    @Override
    public void onTasksLoaded(List tasks, boolean success) {

    }

    @Override
    public void onTaskCancelled(EngineTask task) {
        // Cancellation is tracked by task id only, so the engine's task id must match the SDK's
        // own task id.
        DownloadTaskManager.cancelTask(task.id);
    }

    @Override
    public void onTasksChanged(List tasks) {

    }
}
