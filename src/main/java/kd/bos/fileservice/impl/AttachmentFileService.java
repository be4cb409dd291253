/*
 * Reads the attachmentServer.-prefixed tenant settings when constructed and passes them, the
 * ATTACHMENT type name and FileServerStorage's class name to FileServiceImpl.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.spiimpl.AttachmentFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;

/**
 * 默认的附件文件服务：经 {@link FileServerStorage} 访问平台文件服务器。
 */
public class AttachmentFileService extends FileServiceImpl {

    public AttachmentFileService() {
        super(new AttachmentFileServiceConfig().getConfig(), FileServiceType.ATTACHMENT.name(), FileServerStorage.class.getName());
    }
}
