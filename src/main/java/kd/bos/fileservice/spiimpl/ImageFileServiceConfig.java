/*
 * Image server settings, read under keys such as imageServer.bucketName.
 */
package kd.bos.fileservice.spiimpl;

/**
 * 图片文件服务器配置，前缀 imageServer.
 */
public class ImageFileServiceConfig extends AbstractFileServiceConfig {

    public ImageFileServiceConfig() {
        super("imageServer.");
    }
}
