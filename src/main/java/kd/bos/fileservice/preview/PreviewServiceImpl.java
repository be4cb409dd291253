/*
 * Builds preview result maps for PDF and Excel files, and for other accepted types after a
 * conversion server turns them into PDF. The preview id is a name-based UUID of the file path
 * without dashes, so one path always maps to the same cache folder in the attachment service,
 * whichever FileService reads the source. previewAndCache looks in that folder first. On a miss it
 * reads the source through the injected service, or takes the conversion output, and passes it to
 * FileUtil.getPreviewResult with the cache path. Errors raised while reading, converting or
 * caching come back as ERROR result maps rather than exceptions.
 */
package kd.bos.fileservice.preview;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.fileservice.impl.FileServerStorage;
import kd.bos.fileservice.utils.ExceptionUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.HttpClientUtil;
import kd.bos.util.resource.Resources;

/**
 * 预览服务实现。预览标识由文件路径得出，缓存保存在附件文件服务的 /previewcache/{id}/ 下：
 * preview.pdf 或 preview.xls(x)，旁边的 preview.meta 由 FileUtil 写入。
 */
public class PreviewServiceImpl implements PreviewService {

    private static final String CACHE_ROOT = "/previewcache/";
    private static final String CACHE_NAME = "preview.";
    private static final String PDF = "pdf";
    /**
     * Every cache file that removePreview may find in a preview folder.
     */
    private static final String[] CACHE_EXTS = { PDF, "xls", "xlsx", "meta" };
    /**
     * Config key for the conversion server's base URL; /convert is appended to it.
     */
    private static final String WPS_URL = "url";
    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";

    private final FileService fileService;

    public PreviewServiceImpl(FileService fileService) {
        this.fileService = fileService;
    }

    @Override
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        // Takes the lowercased text after the last dot: Report.Final.XLSX gives xlsx, and a name
        // with no dot gives the whole name, which is then rejected.
        String ext = getExt(fileName);
        if (!PDF.equals(ext) && !isExcel(ext)) {
            return notSupported(ext);
        }
        return previewAndCache(fileName, path, userAgent, ext, null);
    }

    @Override
    public void removePreview(String id) {
        FileService cacheService = FileServiceFactory.getAttachmentFileService();
        for (String ext : CACHE_EXTS) {
            String cachePath = CACHE_ROOT + id + "/" + CACHE_NAME + ext;
            if (cacheService.exists(cachePath)) {
                cacheService.delete(cachePath);
            }
        }
    }

    @Override
    public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
        if (cacheIn == null) {
            return preview(fileName, path, userAgent);
        }
        try {
            // fileName, not the cache file, picks the format, so a converted document cached as
            // preview.pdf is returned as a PDF stream.
            if (isExcel(getExt(fileName))) {
                // The Excel result id comes from FileUtil.getId on the meta file in the same cache
                // folder.
                String id = FileUtil.getId(CACHE_ROOT + getPreviewId(path) + "/" + CACHE_NAME + "meta");
                return result(PreviewParams.XLSX_SUCCESS, ExcelPreviewFactory.getExcelPreview().preview(id, cacheIn));
            }
            // The cache stream is returned open; the caller owns it and must close it after
            // reading.
            return result(PreviewParams.PDF_SUCCESS, cacheIn);
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    @Override
    public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
        String ext = getExt(fileName);
        // FileUtil.isExtExist decides what may be converted; PDF and Excel skip conversion and use
        // the plain preview.
        if (!FileUtil.isExtExist(ext)) {
            return notSupported(ext);
        }
        if (PDF.equals(ext) || isExcel(ext)) {
            return preview(fileName, path, userAgent);
        }
        // Other types are cached as preview.pdf. If docx is accepted, report.docx ends up at
        // /previewcache/{id}/preview.pdf.
        return previewAndCache(fileName, path, userAgent, PDF, config);
    }

    @Override
    public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
            Map<String, String> config) {
        if (cacheIn == null) {
            return previewWPS(fileName, path, userAgent, config);
        }
        return previewFromCache(fileName, path, userAgent, cacheIn);
    }

    @Override
    public void deletePreviewCacheWps(String id, Map<String, String> config) {
        removePreview(id);
    }

    @Override
    public void deletePreviewWps(String path, Map<String, String> config) {
        // Hashing the path gives the same id that preview used, so this removes that path's
        // caches.
        removePreview(getPreviewId(path));
    }

    /**
     * 已缓存时从缓存预览；否则读取原文件（wpsConfig 不为null时先经转换服务器转为PDF），经 FileUtil 缓存后预览。
     */
    private Map<String, Object> previewAndCache(String fileName, String path, String userAgent, String cacheExt,
            Map<String, String> wpsConfig) {
        String id = getPreviewId(path);
        String cacheFileName = CACHE_NAME + cacheExt;
        // For example, path /demo/x.xlsx gives /previewcache/, then 32 hex digits, then
        // /preview.xlsx.
        String cachePath = CACHE_ROOT + id + "/" + cacheFileName;
        try {
            FileService cacheService = FileServiceFactory.getAttachmentFileService();
            if (cacheService.exists(cachePath)) {
                return previewFromCache(fileName, path, userAgent, cacheService.getInputStream(cachePath));
            }
            // This try closes the source stream once getPreviewResult returns, so FileUtil has to
            // finish with the stream before then.
            try (InputStream in = wpsConfig == null ? fileService.getInputStream(path) : convert(fileName, path, wpsConfig)) {
                // Only Excel caches get the preview id; PDF caches pass null.
                return FileUtil.getPreviewResult(in, cacheFileName, cachePath, cacheFileName, isExcel(cacheExt) ? id : null);
            }
        } catch (Exception e) {
            return error(e.getMessage());
        }
    }

    /**
     * 将文件发送到转换服务器，返回转换后的PDF。
     */
    private InputStream convert(String fileName, String path, Map<String, String> wpsConfig) throws Exception {
        // The source is closed once the upload to the converter ends; the returned PDF is held in
        // memory as decoded bytes.
        try (InputStream in = fileService.getInputStream(path)) {
            Map<String, Object> params = new HashMap<>();
            params.put("file", in);
            params.put("fileFileName&", fileName);
            String body = HttpClientUtil.doPost(wpsConfig.get(WPS_URL) + "/convert", null, params, null, true, true, null);
            // The converter replies with the same envelope as the file server, and its data is the
            // PDF in Base64. Invalid Base64 throws IllegalArgumentException, which is reported
            // upstream as an error result.
            String pdf = FileServerStorage.getData(body, BosErrorCode.fileserviceException);
            return new ByteArrayInputStream(Base64.getDecoder().decode(pdf));
        }
    }

    private static String getPreviewId(String path) {
        // nameUUIDFromBytes gives an MD5-based UUID, so one path always yields the same 32 hex
        // digits once the dashes are removed.
        return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static String getExt(String fileName) {
        return fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    private static boolean isExcel(String ext) {
        return "xls".equals(ext) || "xlsx".equals(ext);
    }

    private static Map<String, Object> notSupported(String ext) {
        return error(Resources.getString("不支持预览的文件类型:", "PreviewServiceImpl_0", BOS_FILESERVICE_SDK,
                new Object[0]) + ext);
    }

    private static Map<String, Object> error(String message) {
        return result(PreviewParams.ERROR, ExceptionUtil.setErrorInfo(message));
    }

    private static Map<String, Object> result(PreviewParams status, Object result) {
        Map<String, Object> previewResult = new HashMap<>();
        // Both the key and the status are enum strings, for example status pdfSuccess with the
        // stream under result.
        previewResult.put(PreviewParams.STATUS.getEnumName(), status.getEnumName());
        previewResult.put(PreviewParams.RESULT.getEnumName(), result);
        return previewResult;
    }
}
