/*
 * Contract for each storage back end. It receives its FileStorageConfig through setConfig and then
 * handles upload, download, stream access, delete, existence and size by path, plus the extension
 * lists. getTicket and close have defaults that do nothing.
 */
package kd.bos.filestorage.spi;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * 文件存储SPI，由 FileServiceImpl 调用。租户可通过 &lt;server&gt;.fileStorage.className 指定自己的实现，
 * 实现类需有无参构造方法。
 */
public interface FileStorageService {

    /**
     * Must run before any file operation, because AbstractFileStorageService and MinIOStorage read
     * config on every call.
     */
    void setConfig(FileStorageConfig config);

    /**
     * @return 文件实际保存的路径；createNewFileWhenExists 为true且路径已存在时为新文件名
     */
    String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws Exception;

    void download(String path, OutputStream out, String userAgent) throws Exception;

    InputStream getInputStream(String path, String userAgent) throws Exception;

    void delete(String path) throws Exception;

    /**
     * MinIOStorage answers this through getFileSize, and newPathWhenExists calls it repeatedly
     * while searching for a free name.
     */
    boolean exists(String path) throws Exception;

    long getFileSize(String path) throws Exception;

    /**
     * 无需票据的存储返回null。
     */
    default String getTicket() throws Exception {
        return null;
    }

    List<String> getForbiddenExtensions() throws Exception;

    List<String> getAllowExtensions() throws Exception;

    /**
     * 每次调用后释放资源，之后存储仍可继续使用。不持有资源的存储无需覆盖。
     */
    default void close() throws Exception {
    }
}
