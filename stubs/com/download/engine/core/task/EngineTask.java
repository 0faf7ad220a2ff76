// Small replacement for the download engine the SDK embeds (not the real one): a download task.
package com.download.engine.core.task;

public class EngineTask {
    public int id;
}
