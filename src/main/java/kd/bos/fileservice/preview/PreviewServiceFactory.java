/*
 * Wraps the given file service in a new PreviewServiceImpl on each call; preview caches still go
 * to the attachment service.
 */
package kd.bos.fileservice.preview;

import kd.bos.fileservice.FileService;

/**
 * 预览服务工厂。
 */
public class PreviewServiceFactory {

    /**
     * @param fileService 读取待预览文件的文件服务
     */
    public static PreviewService getPreviewService(FileService fileService) {
        return new PreviewServiceImpl(fileService);
    }
}
