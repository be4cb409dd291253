/*
 * Builds a new FileStorageConfig on each call from tenant settings named prefix plus key, such as
 * attachmentServer.url, so every call sees the current values.
 */
package kd.bos.fileservice.spiimpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.util.StringUtils;

/**
 * 按租户读取某一文件服务器前缀下的配置：url、maxUploadSize、accessKey、secretKey、bucketName、
 * forbiddenExtensions、allowExtensions（扩展名以逗号分隔）。
 */
public abstract class AbstractFileServiceConfig {

    private final String prefix;

    protected AbstractFileServiceConfig(String prefix) {
        this.prefix = prefix;
    }

    public FileStorageConfig getConfig() {
        FileStorageConfig config = new FileStorageConfig();
        config.setFileServerHttpUrl(getProperty("url"));
        String maxUploadSize = getProperty("maxUploadSize");
        if (StringUtils.isNotEmpty(maxUploadSize)) {
            // Set only when a value is present; the value is trimmed and then parsed, so a
            // non-number throws NumberFormatException.
            config.setMaxUploadSize(Integer.parseInt(maxUploadSize.trim()));
        }
        config.setAccessKey(getProperty("accessKey"));
        config.setSecretKey(getProperty("secretKey"));
        config.setBucketName(getProperty("bucketName"));
        config.setForbiddenExtensions(getList("forbiddenExtensions"));
        config.setAllowExtensions(getList("allowExtensions"));
        return config;
    }

    private String getProperty(String key) {
        return FileServiceFactory.getPropertyByTenant(prefix + key);
    }

    /**
     * Splits on commas, trims each item and drops blanks, so " pdf, ,exe " gives [pdf, exe]; a
     * setting with no value gives an empty list, never null.
     */
    private List<String> getList(String key) {
        List<String> list = new ArrayList<>();
        String value = getProperty(key);
        if (StringUtils.isNotEmpty(value)) {
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    list.add(item.trim());
                }
            }
        }
        return list;
    }
}
