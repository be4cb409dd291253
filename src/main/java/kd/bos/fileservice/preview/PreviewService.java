package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 文件预览服务。结果中 PreviewParams.STATUS 为 PDF_SUCCESS（RESULT 为PDF流）、XLSX_SUCCESS（RESULT 为表格内容）
 * 或 ERROR（RESULT 为错误信息）。
 */
@SdkPublic
public interface PreviewService {

    /**
     * 预览PDF及excel文件，已缓存时从缓存读取。
     */
    Map<String, Object> preview(String fileName, String path, String userAgent);

    /**
     * 删除预览标识对应的缓存。
     */
    void removePreview(String id);

    /**
     * 从给定的缓存流预览，缓存流为null时同 {@link #preview}。
     */
    Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

    /**
     * 经文档转换服务器（config 中的 url）将文档转为PDF后预览，PDF及excel文件同 {@link #preview}。
     */
    Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

    /**
     * 从给定的缓存流预览，缓存流为null时同 {@link #previewWPS}。
     */
    Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config);

    /**
     * 删除预览标识对应的转换缓存。
     */
    void deletePreviewCacheWps(String id, Map<String, String> config);

    /**
     * 删除文件路径对应的转换缓存。
     */
    void deletePreviewWps(String path, Map<String, String> config);
}
