/*
 * Base for storage back ends. It keeps the FileStorageConfig given to setConfig, answers both
 * extension lists from it, and builds download() on the subclass's getInputStream().
 * newPathWhenExists probes the subclass's exists() to find a free numbered name.
 */
package kd.bos.filestorage.spi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * 文件存储实现的公共部分：保存配置，扩展名名单取自配置，下载经 getInputStream 完成。
 */
public abstract class AbstractFileStorageService implements FileStorageService {

    protected FileStorageConfig config;

    @Override
    public void setConfig(FileStorageConfig config) {
        this.config = config;
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) throws Exception {
        // try-with-resources closes the stored file's stream after copying; the caller's out is
        // left open.
        try (InputStream in = getInputStream(path, userAgent)) {
            IOUtils.copy(in, out);
        }
    }

    @Override
    public List<String> getForbiddenExtensions() {
        return config.getForbiddenExtensions();
    }

    @Override
    public List<String> getAllowExtensions() {
        return config.getAllowExtensions();
    }

    /**
     * 路径已存在时依次尝试 a(1).txt、a(2).txt ...，返回第一个不存在的路径。
     */
    protected String newPathWhenExists(String path) throws Exception {
        int dot = path.lastIndexOf('.');
        // A dot counts only if it lies after the last slash. For "/a.b/c", the dot index is 2 and
        // the slash limit is 5, so the suffix goes at the end, giving "/a.b/c(1)".
        if (dot < path.lastIndexOf('/') + 1) {
            dot = path.length();
        }
        String newPath = path;
        // Each number is applied to the original path, not to the last candidate. If "/d/a.txt"
        // and "/d/a(1).txt" both exist, the result is "/d/a(2).txt".
        for (int i = 1; exists(newPath); i++) {
            newPath = path.substring(0, dot) + '(' + i + ')' + path.substring(dot);
        }
        return newPath;
    }
}
