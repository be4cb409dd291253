/*
 * Groups file-service settings as typed ConfigItem constants, each pairing a key with a default
 * value and a description. Nothing is cached: every getter call asks ConfigurationUtil for the
 * key's current value and passes the default for when it is unset. The getter must match the
 * item's type parameter, because each getter casts the default to its own wrapper type.
 */
package kd.bos.fileservice.config;

import kd.bos.util.ConfigurationUtil;
import kd.bos.util.resource.Resources;

/**
 * fileservice 配置项
 */
public class FileServiceConfig {
    /**
     * 是否启用pdf水印表单优化.<br/>
     * <pre>
     * key: fileservice.watermark.opt.pdf.enable
     * default value: true
     * </pre>
     */
    public static final ConfigItem<Boolean> WATERMARK_OPT_PDF_ENABLE = new ConfigItem<>("fileservice.watermark.opt.pdf.enable",
            true, Resources.getString("PDF加水印优化", "FileServiceConfig_1", "bos-fileservice-sdk", new Object[0]));


    /**
     * 是否启用 pdf 水印表单优化plain模式.<br/>
     * <pre>
     * key: fileservice.watermark.opt.pdf.plain
     * default value: false
     * </pre>
     */
    public static final ConfigItem<Boolean> WATERMARK_OPT_PDF_PLAIN = new ConfigItem<>("fileservice.watermark.opt.pdf.plain", false,
            "true : plain random access file, false: mapped");
    
    /**
     * Off by default. The two size items that follow use keys without the "fileservice." prefix.
     */
    public static final ConfigItem<Boolean>  PREVIEW_SIZE_LIMIT_ENABLE = new ConfigItem<>("fileservice.preview.limit.enable", false, "Enable preview size limit");

    public static final ConfigItem<Long> PREVIEW_SIZE_LIMIT = new ConfigItem<>("preview.size.limit", 0L, "Preview size limit");

    /**
     * The default is 1024*1024*100 = 104,857,600, read with getLong.
     */
    public static final ConfigItem<Long> PREVIEW_SIZE_LIMIT_MAX = new ConfigItem<>("preview.size.limit.max", 1024*1024*100L, "Preview size limit max");

    /**
     * Same 104,857,600 default as PREVIEW_SIZE_LIMIT_MAX, but under its own key for Excel files.
     */
    public static final ConfigItem<Long> PREVIEW_SIZE_LIMIT_4_EXCEL = new ConfigItem<>("fileservice.preview.excel.limit.size",1024*1024*100L, "Preview size limit to excel file");

    public static final ConfigItem<Boolean> PREVIEW_TRANS_EXCEL_ENABLE = new ConfigItem<>("fileservice.preview.trans.excel.enable", true, "Enable preview of excel trans content");

    public static final ConfigItem<Boolean> PREVIEW_WATERMARK_EXCEL_ENABLE = new ConfigItem<>("fileservice.preview.watermark.excel.enable", true, "Enable preview of excel watermarking");

    /**
     * 是否启用大文件下载模式.<br/>
     * <pre>
     * key: fileservice.download.bigfile.enable
     * default value: false
     * </pre>
     */
    public static final ConfigItem<String>  DOWNLOAD_BIG_FILE_ENABLE = new ConfigItem<>("fileservice.download.bigfile.enable","false", "Enable download big file model");
    /**
     * 下载大文件后删除文件的延迟时间.<br/>
     * <pre>
     * key: fileservice.download.bigfile.remove.delay
     * default value: 10
     * </pre>
     */
    public static final ConfigItem<Long>  DOWNLOAD_BIG_FILE_REMOVE_DELAY = new ConfigItem<>("fileservice.download.bigfile.remove.delay",10L, "download big file model remove delay");

    /**
     * 下载大文件保存目录.<br/>
     * <pre>
     * key: fileservice.download.bigfile.temp.dir
     * default value: ""
     * </pre>
     */
    public static final ConfigItem<String>  DOWNLOAD_BIG_FILE_TEMP_DIR = new ConfigItem<>("fileservice.download.bigfile.temp.dir","", "download big file model temp dir");


    /**
     * 配置项.<br/>
     */
    public static class ConfigItem<T> {
        private final String key;
        private final T defaultValue;
        private final String description;

        public ConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * Casts the default to Integer. No item in this class is typed Integer, so calling this on
         * a Long or Boolean item throws a ClassCastException.
         */
        public int getInt() {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }

        /**
         * This getter suits the Long items such as the preview size limits and the removal delay.
         */
        public long getLong() {
            return ConfigurationUtil.getLong(key, (Long) defaultValue);
        }

        public T getDefault() {
            return defaultValue;
        }

        public String getString() {
            return ConfigurationUtil.getString(key, (String) defaultValue);
        }


        public boolean getBoolean() {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue);
        }

        @Override
        public String toString() {
            // Shows the key, the default and the description, not the currently configured value.
            // Example: "[fileservice.preview.limit.enable=false,Enable preview size limit]".
            return String.format("[%s=%s,%s]", key, defaultValue, description);
        }

        public String getKey() {
            return key;
        }
    }
}
