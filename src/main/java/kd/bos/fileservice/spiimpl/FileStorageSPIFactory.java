/*
 * Creates a storage implementation by reflection from its class name. The three-argument form also
 * attaches the given config before returning the instance.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.util.StringUtils;

/**
 * 按类名创建文件存储实现。
 */
public class FileStorageSPIFactory {

    public static FileStorageService getFileStorageService(String fileStorageClassName) {
        try {
            // Needs an accessible no-argument constructor. Any failure, including a class that is
            // not a FileStorageService, becomes a KDException that names the class.
            return (FileStorageService) Class.forName(fileStorageClassName).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.fileserviceException,
                    "create file storage " + fileStorageClassName + " failed: " + e);
        }
    }

    public static FileStorageService getFileStorageService(String fileServiceType, String fileStorageClassName,
            FileStorageConfig fileStorageConfig) {
        // An empty class name is rejected before any loading, with the service type in the
        // message.
        if (StringUtils.isEmpty(fileStorageClassName)) {
            throw new KDException(BosErrorCode.fileserviceException,
                    "no file storage class configured for " + fileServiceType);
        }
        FileStorageService fileStorageService = getFileStorageService(fileStorageClassName);
        fileStorageService.setConfig(fileStorageConfig);
        return fileStorageService;
    }
}
