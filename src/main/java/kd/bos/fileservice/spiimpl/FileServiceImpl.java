/*
 * Provides the file service by sending each operation through a path-mapping extension object and
 * a storage backend obtained from an SPI factory. Paths are normalized by getValidFileName, then
 * mapped through getRealPath before they reach storage. Uploads pass bytes through checkFile and
 * encode before storage and then through save, while downloads pass them through decode. The void
 * downloads, delete, both uploads and the extension lists close the storage service in finally,
 * but the stream-returning downloads, getInputStream, getTicket, exists, getFileSize and batch
 * zipping leave it open. Preview calls are handed to a preview service built around this instance.
 */
package kd.bos.fileservice.spiimpl;

import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.NoSuchPaddingException;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.preview.PreviewServiceFactory;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;

public class FileServiceImpl implements FileService {
    /**
     * Tenant property read by getValidFileName: when it holds a non-empty value other than "true"
     * (any case), spaces in names are kept.
     */
    private static final String VALIDATE_ENABLE = "fileservice.validata.enable";
    private static final String USER_AGENT = "USER-AGENT";
    private static final String STATUS_CODE = "statusCode";
    private static final String INPUT_STREAM = "inputStream";
    private static final String UTF_8 = "utf-8";
    private static final String ERROR = "error";
    private static final String COOKIE = "Cookie";
    private static final String FAILED = " failed:";
    private static final String DOWNLOAD_FILE = "download file ";
    private static final String FILENAME = ". Filename:";
    private static final String BOS_FILESERVICE_SDK         = "bos-fileservice-sdk";

    private static final Log logger = LogFactory.getLog(FileServiceImpl.class);
    
    /**
     * Left null by the deprecated constructor, so getFileServiceExt then falls back to the default
     * extension.
     */
    private String fileServiceType;

    private final FileStorageConfig fileStorageConfig;
    private final FileStorageService fileStorageService;

    @Deprecated
    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileStorageClassName) {
        this.fileStorageConfig = fileStorageConfig;
        this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileStorageClassName);
        this.fileStorageService.setConfig(fileStorageConfig);
    }

    /**
     * Passes type, class name and config together to the factory, which returns the configured
     * storage service.
     */
    public FileServiceImpl(FileStorageConfig fileStorageConfig, String fileServiceType, String fileStorageClassName) {
        this.fileServiceType = fileServiceType;
        this.fileStorageConfig = fileStorageConfig;
        this.fileStorageService = FileStorageSPIFactory.getFileStorageService(fileServiceType, fileStorageClassName,
                fileStorageConfig);
    }

    @Override
    public int getMaxUploadSize() {
        return this.fileStorageConfig.getMaxUploadSize();
    }

    @Override
    public String upload(FileItem fileItem) {
        return upload(fileItem, null, true);
    }

    /**
     * Steps run in a fixed order: normalize, map to the real path, let checkFile inspect or
     * replace the stream, encode, store, then map the stored URL through save. The headers go
     * straight to storage. autoCloseHttpClient is false only when a caller closes the storage
     * service itself.
     */
    private String upload(FileItem fileItem, Map<String, String> headers, boolean autoCloseHttpClient) {
        InputStream inputStream = null;
        try {
            String oriPath=getValidFileName(fileItem.getPath());
            String path = getFileServiceExt().getRealPath(oriPath);
            printPath("upload-getRealPath",oriPath,path);
            // 允许外部业务对上传文件进行自定义校验逻辑(抛业务异常则会提示前端上传失败，并在log中记录错误日志)，请通过spi扩展getFileServiceExt().checkFile(inputStream,filename);的checkFile方法实现。
            inputStream = getFileServiceExt().checkFile(fileItem.getInputStream(), fileItem.getFileName());
            logger.info("upload file, " + "path:" + path);
            // Encoding runs after checkFile, so the check sees the bytes as uploaded rather than
            // encoded ones.
            inputStream = getFileServiceExt().encode(path, inputStream);
            String url = this.fileStorageService.upload(inputStream, path, fileItem.getFileName(),
                    fileItem.isCreateNewFileWhenExists(), headers);
            fileItem.close();
            // The caller gets the value returned by save, not the raw storage URL.
            String saveUrl = getFileServiceExt().save(url);
            printPath("upload-save",url,saveUrl);
            return saveUrl;
        } catch (KDException e) {
            logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("upload file " + fileItem.getPath() + FAILED + e.getMessage(), e);

            throw new KDException(e, BosErrorCode.uploadFailed,
                    new Object[] { "upload " + fileItem.getPath() + " failed." });
        } finally {
            fileItem.close();
            // Closes the last stream returned by checkFile or encode, which wraps or replaces the
            // item's own stream.
            IOUtils.closeQuietly(inputStream);
            if (autoCloseHttpClient) {
                closeFileStorageService();
            }
        }
    }

    /**
     * A close failure is only logged, so calling this from finally never replaces the exception
     * already in flight.
     */
    private void closeFileStorageService() {
        try {
            // 调用完释放资源
            this.fileStorageService.close();
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    @Override
    public List<String> upload(FileItem[] fileItems) {

        List<String> list = new ArrayList<>(fileItems.length);
        try {
            for (FileItem item : fileItems) {
                list.add(upload(item));
            }
        } catch (KDException e) {
            for (String url : list) {
                try {
                    delete(url);
                } catch (KDException e2) {
                    logger.error(e.getMessage(), e);
                    logger.error("Fail delete url when post error.", e2);
                }
            }
            throw e;
        } finally {
            closeFileStorageService();
        }
        return list;
    }

    @Override
    public void download(String path, OutputStream out, String userAgent) {
        try (ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream()) {
            path = getValidFileName(path);
            String oriPath=path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download1-getRealPath",oriPath,path);
            this.fileStorageService.download(path, tempOutputStream, userAgent);
            decodeOutputStream(tempOutputStream, out, path);
        } catch (KDException e) {
            // By this point path may already hold the mapped real path, so the log shows the
            // storage-side name.
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed,
                    new Object[] { ERROR + '-' + e.getMessage() + FILENAME + path });
        } finally {
            closeFileStorageService();
        }

    }

    @Override
    public void download(String path, HttpServletResponse servletResponse, String userAgent) {
        try (ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream()) {
            path = getValidFileName(path);
            String oriPath=path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download2-getRealPath",oriPath,path);
            OutputStream outputStream = servletResponse.getOutputStream();
            this.fileStorageService.download(path, tempOutputStream, userAgent);
            decodeOutputStream(tempOutputStream, outputStream, path);
            servletResponse.setStatus(HttpServletResponse.SC_OK);
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed,
                    new Object[] { ERROR + '-' + e.getMessage() + FILENAME + path });
        } finally {
            closeFileStorageService();
        }

    }

    @Override
    public Map<String, Object> download(String url, String userAgent, String ext) {
        try {
            Map<String, Object> result = new HashMap<>();
            url= getValidFileName(url);
            String oriUrl=url;
            url = getFileServiceExt().getRealPath(url);
            printPath("download3-getRealPath",oriUrl,url);
            InputStream inputStream = fileStorageService.getInputStream(url, userAgent);
            inputStream = getFileServiceExt().decode(url, inputStream);
            if ("txt".equalsIgnoreCase(ext)) {
                BufferedInputStream bfIn = new BufferedInputStream(inputStream);
                // The mark limit is Integer.MAX_VALUE so that reset still returns to the first
                // byte however far charset detection reads. The cost is that every byte read is
                // kept in the buffer.
                bfIn.mark(Integer.MAX_VALUE);
                String fileCharset = FileUtil.getFilecharset(bfIn);
                result.put(PreviewParams.CHARSET.getEnumName(), fileCharset);
                bfIn.reset();
                result.put(INPUT_STREAM, bfIn);
            } else {
                result.put(INPUT_STREAM, inputStream);
            }
            result.put(STATUS_CODE, HttpServletResponse.SC_OK);
            return result;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + url + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + url + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed,
                    new Object[] { ERROR + '-' + e.getMessage() + FILENAME + url });
        }

    }

    @Override
    public InputStream download(String path, Map<String, String> header, Map<String, String> resHeader) {
        // The extension is taken from the raw path before normalization. "a/b.TXT" gives "TXT",
        // which matches "txt" ignoring case. A path with no dot gives the whole path, since
        // lastIndexOf returns -1.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        try {
            String headerStr = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/87.0.4280.88 Safari/537.36";
            // A non-empty header map is sent as a JSON string in the slot other methods use for
            // the user agent. Otherwise a fixed browser user-agent string is sent.
            if (header != null && header.size() != 0) {
                headerStr = JSON.toJSONString(header);
            }
            path=getValidFileName(path);
            String oriPath=path;
            path = getFileServiceExt().getRealPath(path);
            printPath("download4-getRealPath",oriPath,path);
            InputStream inputStream = fileStorageService.getInputStream(path, headerStr);
            inputStream = getFileServiceExt().decode(path, inputStream);
            InputStream tempIn;
            // Text streams get mark support so a caller can detect the charset and reset. A stream
            // that already supports mark is returned as is.
            if ("txt".equalsIgnoreCase(ext) && !(inputStream.markSupported())) {
                tempIn = new BufferedInputStream(inputStream);

            } else {
                tempIn = inputStream;
            }
            return tempIn;
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed,
                    new Object[] { ERROR + '-' + e.getMessage() + FILENAME + path });
        }
    }

    @Override
    public InputStream getInputStream(String path) {
        try {
            path = getValidFileName(path);
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("getInputStream-getRealPath",oriPath,path);
            // No user agent is sent (null) for this plain read. The decoded stream belongs to the
            // caller.
            InputStream inputStream = fileStorageService.getInputStream(path, null);
            return getFileServiceExt().decode(path, inputStream);
        } catch (KDException e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error(DOWNLOAD_FILE + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.downloadFailed,
                    new Object[] { ERROR + '-' + e.getMessage() + FILENAME + path });
        }
    }

    @Override
    public void delete(String path) {

        try {
            path = getValidFileName(path);
            String oriPath=path;
            path = getFileServiceExt().getRealPath(path);
            printPath("delete-getRealPath",oriPath,path);
            // afterDeleteFile receives the mapped path and runs only when the storage delete
            // returned without throwing.
            this.fileStorageService.delete(path);
            getFileServiceExt().afterDeleteFile(path);
        } catch (KDException e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            logger.error("delete file " + path + FAILED + e.getMessage(), e);
            throw new KDException(e, BosErrorCode.deleteFailed,
                    new Object[] { ERROR + '-' + e.getMessage() + FILENAME + path });
        } finally {
            closeFileStorageService();
        }
    }

    @Override
    public void batchDownload(BatchDownloadRequest request, OutputStream out, String userAgent) {
        ZipOutputStream zout = null;
        try {
            // Entry names are written in GBK. Top-level files go in first, then directory trees.
            // The first file that fails aborts the archive, and finally still closes the zip
            // stream.
            zout = new ZipOutputStream(out);
            zout.setEncoding("gbk");
            filesZip(request.getFiles(), zout, userAgent, "");
            dirsZip(request.getDirs(), zout, userAgent, "");
        } catch (Exception e) {
            throw e;
        } finally {

            if (zout != null) {
                try {
                    zout.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

    }

    @Override
    public void batchDownload(BatchDownloadRequest request, HttpServletResponse servletResponse, String userAgent) {
        OutputStream out = null;
        try {
            out = servletResponse.getOutputStream();
            batchDownload(request, out, userAgent);
        } catch (IOException e) {
            // Only the IOException from getOutputStream is mapped here. KDException from zipping
            // passes through unchanged.
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[] {});
        } finally {

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

    }

    /**
     * get the forbidden extensions from the file storage service
     */
    @Override
    public List<String> getForbiddenExtensions() {
        try {
            return fileStorageService.getForbiddenExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            // Other failures are reported with downloadFailed, while the allow-list method below
            // uses uploadExtentionNotAllowed.
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[] {});
        } finally {
            closeFileStorageService();
        }
    }

    @Override
    public List<String> getAllowExtensions() {
        try {
            return fileStorageService.getAllowExtensions();
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadExtentionNotAllowed, new Object[] {});
        } finally {
            closeFileStorageService();
        }
    }

    // 解密
    public void decodeOutputStream(ByteArrayOutputStream tempOutput, OutputStream outputStream, String path)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        try {
            try (InputStream inputStream = getFileServiceExt()
                    .decode(path, new ByteArrayInputStream(tempOutput.toByteArray()));) {
                IOUtils.copy(inputStream, outputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            tempOutput.close();
        }
    }

    private void filesZip(BatchDownloadRequest.File[] files, ZipOutputStream out, String userAgent, String path) {
        // A null array adds nothing to the archive.
        if (files != null) {
            for (BatchDownloadRequest.File file : files) {
                // Null file slots are skipped, but a null directory in dirsZip is not skipped and
                // fails in simpleDirZip.
                if (file == null) {
                    continue;
                }
                simpleFileZip(file, out, userAgent, path);
            }
        }
    }

    private void dirsZip(BatchDownloadRequest.Dir[] dirs, ZipOutputStream out, String userAgent, String path) {
        if (dirs != null) {
            for (BatchDownloadRequest.Dir dir : dirs) {
                simpleDirZip(dir, out, userAgent, path);
            }
        }
    }

    private void simpleDirZip(BatchDownloadRequest.Dir dir, ZipOutputStream out, String userAgent, String path) {
        String dirname = dir.getName();
        // The directory prefix builds up as the tree is walked. Top dir "a" holding dir "b"
        // holding "x.txt" yields the entry "a/b/x.txt", and an empty prefix gives just the name.
        filesZip(dir.getFiles(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
        dirsZip(dir.getDirs(), out, userAgent, "".equals(path) ? dirname : path + "/" + dirname);
    }

    private void simpleFileZip(BatchDownloadRequest.File file, ZipOutputStream out, String userAgent, String path) {
        // The entry name comes from the request, while the content comes from storage under the
        // mapped URL.
        String entryName = file.getName();
        String url = file.getUrl();
        url = getValidFileName(url);
        String oriUrl=url;
        url = getFileServiceExt().getRealPath(url);
        printPath("simpleFileZip-getRealPath",oriUrl,url);
        InputStream in = null;
        try {
            in = this.fileStorageService.getInputStream(url, userAgent);
            doZip(in, out, path, entryName);
        } catch (Exception e) {
            // Every failure, including KDException, is rewrapped as downloadFailed with the mapped
            // URL in the message.
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { url + "error" });
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }

    }
    
    /**
     * Writes one entry: the name is prefixed with dir and "/" unless dir is empty, and bytes are
     * copied in 8 KiB chunks. Closing the BufferedInputStream also closes in, and simpleFileZip
     * then closes it again.
     */
    private void doZip(InputStream in, ZipOutputStream out, String dir, String entryName) throws IOException {
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        int len = 0;

        byte[] buffer = new byte[8192];
        BufferedInputStream fis = new BufferedInputStream(in);
        // A read into a non-empty buffer returns at least one byte or -1, so stopping on anything
        // not above 0 ends only at end of stream.
        while ((len = fis.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            out.flush();
        }
        out.closeEntry();
        fis.close();
    }

    /**
     * Precondition: name must be non-null. Spaces are removed unless the tenant property is set
     * and not "true". For example, "a b//c.txt" becomes "ab/c.txt" when the property is absent,
     * and "a b/c.txt" when it is "false".
     */
    public String getValidFileName(String name){
        String validate=FileServiceFactory.getPropertyByTenant(VALIDATE_ENABLE);
        if(validate!=null&&!"".equals(validate)) {
            if (Boolean.parseBoolean(validate)) {
                if (name.contains(" ")) {
                    name = name.replace(" ", "");
                }
            }
        }else{
            if (name.contains(" ")) {
                name = name.replace(" ", "");
            }
        }

        if(name.contains("//")){
            // Runs a single left-to-right pass, so "a///b" becomes "a//b" rather than "a/b".
            name = name.replace("//", "/");
        }
        return name;
    }

    @Override
    public String getTicket() {
        try {
            return fileStorageService.getTicket();
        }catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[] {});
        }
    }
    
    @Override
    public boolean exists(String path) {
        // Unlike the other path methods, the path is only mapped here, with no space or slash
        // normalization. Every exception, including KDException, is wrapped as downloadFailed.
        try {
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("exists-getRealPath",oriPath,path);
            return fileStorageService.exists(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { String.format("call FileServiceImpl#exist err found, path: %s", path) });
        }
    }
    
    @Override
    public long getFileSize(String path) {
        try {
            String oriPath = path;
            path = getFileServiceExt().getRealPath(path);
            printPath("exists-getRealPath",oriPath,path);
            return fileStorageService.getFileSize(path);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[] { String.format("call FileServiceImpl#getFileSize err found, path: %s", path) });
        }
    }

	@Override
	public String compressPicUpload(FileItem fileItem, long capacity) {
		return upload(fileItem);
	}

	@Override
	public Map<String, Object> preview(String fileName, String path, String userAgent) {
		// The factory is called on every invocation with this instance, so the preview service
		// reads files through this service's extension and storage.
		return PreviewServiceFactory.getPreviewService(this).preview(fileName, path, userAgent);
	}

	@Override
	public void removePreview(String id) {
		PreviewServiceFactory.getPreviewService(this).removePreview(id);
	}

	@Override
	public Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCache(fileName, path, userAgent, cacheIn);
	}

	@Override
	public Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config) {
		return PreviewServiceFactory.getPreviewService(this).previewWPS(fileName, path, userAgent, config);
	}

	@Override
	public Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> config) {
		return PreviewServiceFactory.getPreviewService(this).previewFromCacheWPS(fileName, path, userAgent, cacheIn, config);
	}
	
	  @Override
	  public void deletePreviewCacheWps(String id, Map<String, String> config) {
		  PreviewServiceFactory.getPreviewService(this).deletePreviewCacheWps(id, config);
	  }
	  @Override
	  public void deletePreviewWps(String path, Map<String, String> config) {
		  PreviewServiceFactory.getPreviewService(this).deletePreviewWps(path, config);
	  }
    
    @Override
    public FileServiceExt getFileServiceExt() {
    	// The extension is resolved from the factory on every call rather than cached. The type
    	// must equal the IMAGE or ATTACHMENT enum name exactly, and null or any other value gives
    	// the default extension.
    	if(this.fileServiceType!=null && FileServiceType.IMAGE.name().equals(this.fileServiceType)) {
    		return FileServiceExtFactory.getImageFileServiceExt();
    	}else if (this.fileServiceType!=null && FileServiceType.ATTACHMENT.name().equals(this.fileServiceType)) {
    		return FileServiceExtFactory.getAttachFileServiceExt();
    	}else {
    		return FileServiceExtFactory.getDefaultFileServiceExt();
    	}
    	
   }
    @Override
    public void checkServer(String url){
        // Probes storage with a random name (32 hex digits plus ".png") through exists. The
        // boolean result is ignored, so the check succeeds whenever storage answers, and any
        // storage error surfaces as KDException.
        String tempPath = UUID.randomUUID().toString().replace("-", "")+".png";
        this.exists(tempPath);
    }
    @Override
    public  List<String> getFileServerList(){
        String fileServerHttpUrl = fileStorageConfig.getFileServerHttpUrl();
        // Returns a one-element, modifiable list holding the configured HTTP URL, which may be
        // null if none is configured.
        return new ArrayList<>(Collections.singleton(fileServerHttpUrl));
    }

    private void printPath(String action, String origin, String after){
        // Boolean.getBoolean reads a JVM system property, not a tenant property, and only "true"
        // in any case enables it. It is read on every call, so it can be switched at runtime.
        boolean enable = Boolean.getBoolean("fileserviceimpl.log.enable");
        if(enable){
            logger.info(String.format("action: %s, origin: %s, after: %s",
                    action, origin, after));
        }
    }
}
