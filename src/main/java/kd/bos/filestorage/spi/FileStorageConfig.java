/*
 * Plain settings bean read by storage back ends: the server URL, an upload size limit, the access
 * and secret keys, the bucket name, and the forbidden and allowed extension lists. The setters
 * store values without any checks.
 */
package kd.bos.filestorage.spi;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件存储配置：文件服务器地址、上传大小上限、访问密钥、桶及扩展名名单。
 */
public class FileStorageConfig {

    private String fileServerHttpUrl;
    /**
     * Defaults to Integer.MAX_VALUE (2147483647), so no limit applies until a value is set.
     * FileServiceTest expects this default when nothing is configured.
     */
    private int maxUploadSize = Integer.MAX_VALUE;
    private String accessKey;
    private String secretKey;
    private String bucketName;
    /**
     * Both lists start empty rather than null, but the setters accept any list, including null.
     * The getters return the stored list itself, so a caller's changes to it show up here.
     */
    private List<String> forbiddenExtensions = new ArrayList<>();
    private List<String> allowExtensions = new ArrayList<>();

    public String getFileServerHttpUrl() {
        return fileServerHttpUrl;
    }

    public void setFileServerHttpUrl(String fileServerHttpUrl) {
        this.fileServerHttpUrl = fileServerHttpUrl;
    }

    public int getMaxUploadSize() {
        return maxUploadSize;
    }

    public void setMaxUploadSize(int maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public List<String> getForbiddenExtensions() {
        return forbiddenExtensions;
    }

    public void setForbiddenExtensions(List<String> forbiddenExtensions) {
        this.forbiddenExtensions = forbiddenExtensions;
    }

    public List<String> getAllowExtensions() {
        return allowExtensions;
    }

    public void setAllowExtensions(List<String> allowExtensions) {
        this.allowExtensions = allowExtensions;
    }
}
