/*
 * Carries one upload: the name, the target path, the content stream, and whether an existing path
 * gets a new name instead of being overwritten.
 */
package kd.bos.fileservice;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * 待上传的文件：文件名、存储路径及文件内容流。
 */
public class FileItem {

    private final String fileName;
    private final String path;
    private final InputStream inputStream;
    /**
     * The flag is never set in the constructor, so it stays false until set and uploads overwrite
     * by default.
     */
    private boolean createNewFileWhenExists;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * 路径已存在时是否另取新文件名，默认覆盖原文件。
     */
    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }

    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }

    /**
     * 静默关闭文件流，可重复调用。
     */
    public void close() {
        // closeQuietly ignores an IOException and a null stream; nothing in this class reads the
        // stream, so the caller decides when to close it.
        IOUtils.closeQuietly(inputStream);
    }
}
