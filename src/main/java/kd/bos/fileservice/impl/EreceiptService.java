/*
 * Reads the ereceipt.-prefixed tenant settings when constructed and passes them, the ERECEIPT type
 * name and FileServerStorage's class name to FileServiceImpl.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.spiimpl.EreceiptFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;

/**
 * 默认的电子回单文件服务：经 {@link FileServerStorage} 访问平台文件服务器。
 */
public class EreceiptService extends FileServiceImpl {

    public EreceiptService() {
        super(new EreceiptFileServiceConfig().getConfig(), FileServiceType.ERECEIPT.name(), FileServerStorage.class.getName());
    }
}
