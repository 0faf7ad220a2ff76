/*
 * Plain record of one task, with one field per column of DataRepository's tasks table. file and
 * info start non-null, so callers set path, url and text directly, and id is boxed so it can be
 * left null.
 */
package com.dranero.escore.sdk.model;

public class DownloadTask {
    public Integer id;
    public int type;
    public int status;
    public String title;
    public int extra;
    public FileInfo file = new FileInfo();
    public Info info = new Info();

    public static class FileInfo {
        public String path;
        public String fileName;
        public String url;
    }

    public static class Info {
        public String text;
    }
}
