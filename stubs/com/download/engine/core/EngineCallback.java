// Small replacement for the download engine the SDK embeds (not the real one): what the engine
// reports to its host.
package com.download.engine.core;

import com.download.engine.core.task.EngineTask;

import java.util.List;

public interface EngineCallback {
    EngineConfig getConfig();

    void onTaskStatusChanged(EngineTask task, int status);

    void onTaskChanged(EngineTask task);

    void onTasksLoaded(List tasks, boolean success);

    void onTaskCancelled(EngineTask task);

    void onTasksChanged(List tasks);
}
