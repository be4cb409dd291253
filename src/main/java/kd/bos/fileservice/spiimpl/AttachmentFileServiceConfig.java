/*
 * Attachment server settings, read under keys such as attachmentServer.url.
 */
package kd.bos.fileservice.spiimpl;

/**
 * 附件文件服务器配置，前缀 attachmentServer.
 */
public class AttachmentFileServiceConfig extends AbstractFileServiceConfig {

    public AttachmentFileServiceConfig() {
        super("attachmentServer.");
    }
}
