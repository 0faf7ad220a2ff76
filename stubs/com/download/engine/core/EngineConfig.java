// Small replacement for the download engine the SDK embeds (not the real one): its settings.
package com.download.engine.core;

public class EngineConfig {
    public final String logDir;
    public final boolean logEnabled;
    public final int maxTasks;

    public EngineConfig(String logDir, boolean logEnabled, int maxTasks) {
        this.logDir = logDir;
        this.logEnabled = logEnabled;
        this.maxTasks = maxTasks;
    }
}
