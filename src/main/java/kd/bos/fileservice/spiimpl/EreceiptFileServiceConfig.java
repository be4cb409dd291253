/*
 * Electronic receipt settings, read under keys such as ereceipt.maxUploadSize.
 */
package kd.bos.fileservice.spiimpl;

/**
 * 电子回单文件服务器配置，前缀 ereceipt.
 */
public class EreceiptFileServiceConfig extends AbstractFileServiceConfig {

    public EreceiptFileServiceConfig() {
        super("ereceipt.");
    }
}
