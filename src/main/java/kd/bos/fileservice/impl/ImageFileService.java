/*
 * Reads the imageServer.-prefixed tenant settings when constructed and passes them, the IMAGE type
 * name and FileServerStorage's class name to FileServiceImpl.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.spiimpl.ImageFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;

/**
 * 默认的图片文件服务：经 {@link FileServerStorage} 访问平台文件服务器。
 */
public class ImageFileService extends FileServiceImpl {

    public ImageFileService() {
        super(new ImageFileServiceConfig().getConfig(), FileServiceType.IMAGE.name(), FileServerStorage.class.getName());
    }
}
