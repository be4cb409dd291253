package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.preview.PreviewService;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件服务接口，用于其他模块简化的实现各种文件服务，如文件的上传下载等。
 */
@SdkPublic
public interface FileService extends PreviewService {

    /**
     * 上传文件.
     *
     * @param fileItem the file to upload
     * @return the relative file path after upload giving the file storage root path.
     */
    String upload(final FileItem fileItem);

    /**
     * 批量上传文件。
     * @param fileItems array of items to upload.
     * @return result paths list of the fileItems array.
     */
    List<String> upload(FileItem[] fileItems);

    /**
     * 压缩并上传图片
     *
     * @param fileItem     图片文件
     * @param maxImageSize 图片最大尺寸
     * @return 图片上传后的地址
     */
    String compressPicUpload(final FileItem fileItem, final long maxImageSize);

    /**
     * 下载指定路径的附件文件.
     *
     * @param filePath the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     * @param out      the output the file be downloaded to
     * @param token    当使用授权码下载时需要传入
     */
    void download(final String filePath, OutputStream out, String token);

    /**
     * 下载指定路径的附件文件.
     *
     * @param filePath the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     * @param response the http response be used
     * @param token    当使用授权码下载时需要传入
     */
    void download(final String filePath, HttpServletResponse response, String token);

    /**
     * 下载指定路径的附件文件.
     *
     * @param filePath the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     * @param fileName 下载文件的文件名称
     * @param token    当使用授权码下载时需要传入
     * @return 下载文件的信息
     */
    Map<String /* field name */, Object/* field value*/> download(final String filePath, String fileName, String token);

    /**
     * 下载指定路径的附件文件.
     *
     * @param filePath     the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     * @param requestHeads 请求头字段
     * @param queryParams  下载文件时候添加的参数
     * @return 文件内容的流
     */
    InputStream download(final String filePath, Map<String, String> requestHeads, Map<String, String> queryParams);


    /**
     * 获取指定路径的文件的流.<br>
     *
     * @param filePath the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     * @return inputstream that contains the file content.
     */
    InputStream getInputStream(final String filePath);

    /**
     * 从文件系统服务中删除指定文件
     *
     * @param filePath the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     */
    void delete(final String filePath);

    /**
     * 批量下载文件
     *
     * @param request        请求下载的文件信息
     * @param os             {@link OutputStream} 下载之后的文件流加入此os中
     * @param pathOrToken    the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     */
    void batchDownload(BatchDownloadRequest request, OutputStream os, String pathOrToken);

    /**
     * 批量下载文件
     *
     * @param request        请求下载的文件信息
     * @param response       {@link HttpServletResponse} http下载的response
     * @param pathOrToken    the filepath from where upload returns or its authority code.下载文件的路径。兼容上传地址或者文件标识
     */
    void batchDownload(BatchDownloadRequest request, HttpServletResponse response, String pathOrToken);

    /**
     * 获得禁止上传的文件类型
     *
     * @return 禁止的文件扩展名列表
     */
    List<String> getForbiddenExtensions();

    /**
     * 获得可以上传的文件类型
     * @return 允许的文件扩展名列表
     */
    List<String> getAllowExtensions();
    
    /**
     * 获得文件系统支持的最大字节大小
     * @return bytes size
     */
    @SdkInternal
    int getMaxUploadSize();
    
    /**
     * 获得文件系统支持的最大传输尺寸
     * @return bytes size
     */
    default long maxUploadSize() {
    	// Widens getMaxUploadSize() to long. An implementation whose limit can exceed the int
    	// range has to override this method, because this default can never return more than
    	// Integer.MAX_VALUE.
    	return getMaxUploadSize();
    }

    /**
     * 获取ticket
     *
     * @return ticket
     */
    String getTicket();
    
    /**
     * 判断文件是否存在
     * @param pathOrToken 文件路径或文件标识
     * @return 文件是否存在
     */
    boolean exists(String pathOrToken);

    @SdkInternal
    default boolean needAuth() {
        return false;
    }

    /**
     * The empty default means a prefix concatenated with a path yields the plain path.
     */
    default String getHttpUrlPrefix() {
        return "";
    }

    /**
     * Returns null by default, matching needAuth() returning false. Callers should check
     * needAuth() before using the credentials.
     */
    @SdkInternal
    default String authUserName() {
        return null;
    }

    @SdkInternal
    default String authPassWord() {
        return null;
    }

    /**
     * Identity by default: the path is returned unchanged.
     */
    @Deprecated
    @SdkInternal
    default String getRealPath(String path) {
        return path;
    }

    @Deprecated
    @SdkInternal
    default String savePath(String path) {
        return path;
    }

    /**
     * Identity by default: the same stream is returned, unread and unchecked.
     */
    @Deprecated
    @SdkInternal
    default InputStream checkFile(InputStream in, String fileName) {
        return in;
    }

    default FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getDefaultFileServiceExt();
    }

    @SdkInternal
    default List<String> getFileServerList() {
        // Returns an empty list rather than null, so callers can iterate the result without a null
        // check.
        return Collections.emptyList();
    }
    
    /**
     * Does nothing by default, so any url passes unless an implementation overrides this method.
     */
    @SdkInternal
    default void checkServer(String url) {
    }
    
    /**
     * 获取文件大小，文件大小的单位是字节。
     * @param path 文件key
     * @return 单位是字节，默认返回-1.
     */
    @SdkInternal
    default long getFileSize(String path){
    	// -1 means the size is unknown. Callers must treat a negative result as unavailable, not
    	// as an empty file.
    	return -1;
    }
    
    @SdkInternal
    default boolean supportTempfile(){
    	return false;
    }
    
    /**
     * Delegates to exists, so both give the same answer unless an implementation overrides this
     * method.
     */
    default boolean _existsNopm(String path) {
        return exists(path);
    }

    default String getPublicKey() {
        return "";
    }

}
