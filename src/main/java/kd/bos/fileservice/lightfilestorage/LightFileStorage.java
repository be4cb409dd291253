/*
 * Stores files on the local disk under a root directory, mapping each storage path to the same
 * relative path below that root.
 */
package kd.bos.fileservice.lightfilestorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import kd.bos.filestorage.spi.AbstractFileStorageService;

/**
 * 轻量化部署的文件存储：文件保存在本地磁盘的根目录下，根目录由系统属性 fileservice.light.root 指定，
 * 默认为 java.io.tmpdir 下的 lightfilestorage。
 */
public class LightFileStorage extends AbstractFileStorageService {

    public static final String ROOT_KEY = "fileservice.light.root";

    @Override
    public String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws Exception {
        if (createNewFileWhenExists) {
            // newPathWhenExists comes from the base class; upload returns the path, changed or
            // not.
            path = newPathWhenExists(path);
        }
        File file = getFile(path);
        file.getParentFile().mkdirs();
        // Parent folders are created first. REPLACE_EXISTING overwrites any file at that path, and
        // the input stream is left open for its owner.
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    @Override
    public InputStream getInputStream(String path, String userAgent) throws IOException {
        return new FileInputStream(getFile(path));
    }

    @Override
    public void delete(String path) throws IOException {
        // Files.delete throws NoSuchFileException when the file is absent.
        Files.delete(getFile(path).toPath());
    }

    @Override
    public boolean exists(String path) {
        // isFile is false for a directory as well as for a missing path.
        return getFile(path).isFile();
    }

    @Override
    public long getFileSize(String path) throws IOException {
        return Files.size(getFile(path).toPath());
    }

    private File getFile(String path) {
        // The root property is read on every call, so changing it redirects later operations. new
        // File(root, "/a/b.pdf") resolves to a/b.pdf under the root.
        String root = System.getProperty(ROOT_KEY,
                new File(System.getProperty("java.io.tmpdir"), "lightfilestorage").getPath());
        return new File(root, path);
    }
}
