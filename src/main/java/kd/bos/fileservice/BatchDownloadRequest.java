/*
 * Describes one batch-download zip as a tree: top-level file entries, each an entry name and a
 * stored path, and directories that carry their own files and directories. Dir extends the
 * request, so a directory has the same two arrays as the root, and nesting can go to any depth.
 */
package kd.bos.fileservice;

/**
 * 批量下载请求：顶层文件及目录，目录可再包含文件和子目录，打包为一个zip。
 */
public class BatchDownloadRequest {

    /**
     * The arrays are kept as passed, the getters return the same references, and null is accepted.
     */
    private final File[] files;
    private final Dir[] dirs;

    public BatchDownloadRequest(File[] files, Dir[] dirs) {
        this.files = files;
        this.dirs = dirs;
    }

    public File[] getFiles() {
        return files;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    /**
     * zip中的一个文件：条目名称及文件路径。
     */
    public static class File {
        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * zip中的一个目录。
     */
    public static class Dir extends BatchDownloadRequest {
        private final String name;

        public Dir(String name, File[] files, Dir[] dirs) {
            super(files, dirs);
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
