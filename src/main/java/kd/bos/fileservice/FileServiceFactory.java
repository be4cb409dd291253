/*
 * Builds the file service for the image, attachment and e-receipt modules from system properties
 * that are looked up per tenant, then hands it to an interceptor that is loaded by name so it can
 * wrap the service. A lightweight deployment skips all module settings and returns a
 * FileServiceImpl over the light storage class. Otherwise a module uses its built-in service
 * unless its type or class-name property has a value. In that case a FileServiceImpl is built with
 * the configured class name, and the type value "minio" swaps that name for the MinIO class. The
 * tenant id comes from RequestContext through methods resolved once in the static block, and each
 * call constructs a new underlying service.
 */
package kd.bos.fileservice;

import java.lang.reflect.Method;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.EreceiptService;
import kd.bos.fileservice.impl.ImageFileService;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.spiimpl.AttachmentFileServiceConfig;
import kd.bos.fileservice.spiimpl.EreceiptFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.spiimpl.ImageFileServiceConfig;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 文件服务工厂，用于获取附件、图片、电子回单等模块的文件服务。
 *
 * @see FileService
 */
@SdkPublic
public class FileServiceFactory {

    /**
     * Read through getPropertyByTenant, so a key prefixed with "<tenantId>_" overrides this plain
     * key for that tenant.
     */
    private static final String ATTACHMENT_FILESTORAGE_CLASSNAME = "attachmentServer.fileStorage.className";

    private static final String IMAGE_FILESTORAGE_CLASSNAME = "imageServer.fileStorage.className";

    private static final String ERECEIPT_FILESTORAGE_CLASSNAME = "ereceipt.fileStorage.className";

    /**
     * Storage class name given to FileServiceImpl whenever Instance reports a lightweight
     * deployment.
     */
    private static final String LIGHT_FILE_STORAGE_CLASSNAME = "kd.bos.fileservice.lightfilestorage.LightFileStorage";

    /**
     * Replaces the configured class name only when a module's type property equals "minio"
     * exactly.
     */
    private static final String MINIO_IMPLEMENTS_CLASSNAME = "kd.bos.filestorage.minio.MinIOStorage";

    /**
     * Any non-empty value here makes the attachment module non-default even when no class name is
     * set. Values other than "minio" leave the class name to ATTACHMENT_FILESTORAGE_CLASSNAME.
     */
    private static final String ATTACHMENTSERVER_TYPE = "attachmentServer.type";

    private static final String IMAGESERVER_TYPE = "imageServer.type";

    private static final String ERECEIPT_TYPE = "ereceipt.type";

    /**
     * Read with a direct System.getProperty, not per tenant. Only the exact string "false" turns
     * off interceptor wrapping, and an absent value keeps it on.
     */
    private static final String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";
    private static final Log log = LogFactory.getLog(FileServiceFactory.class);
    /**
     * Resolved once in the static block. If RequestContext cannot be loaded, this field and
     * getTenantId stay null, and tenant lookup then falls back to "".
     */
    private static Method getOrCreateRequestContext;
    private static Method getTenantId;
    /**
     * Filled lazily on the first proxy call and reused afterwards.
     */
    private static Method fileServiceCreateMethod;

    static {
        try {
            // Looked up by name at runtime. A failure only logs a warning and does not stop the
            // class from loading.
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getOrCreateRequestContext = cls.getMethod("getOrCreate");
            getTenantId = cls.getMethod("getTenantId");
        } catch (Exception e) {
            log.warn("FileServiceFactory static error.", e);
        }
    }

    /**
     * 获取图片模块的文件服务.<br>
     * 在方法内部会按租户读取配置
     *
     * @return 图片模块的文件服务
     */
    public static FileService getImageFileService() {
        // The light service goes through newFileService with type "0", not the "1" that the image
        // path otherwise uses.
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }

        FileService fileService;
        // The built-in ImageFileService is chosen only when imageServer.type and
        // imageServer.fileStorage.className are both empty for the current tenant.
        if (isDefaultImageFileStorageClass()) {
            fileService = new ImageFileService();
        } else {
            String fileStorageClassName = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
            if ("minio".equals(getPropertyByTenant(IMAGESERVER_TYPE)))
                fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
            FileStorageConfig fileStorageConfig = new ImageFileServiceConfig().getConfig();
            fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.IMAGE.name(), fileStorageClassName);
        }
        // Image services are wrapped with type "1". The attachment, e-receipt and light services
        // use "0".
        return newImageService(fileService);
    }

    /**
     * 获取附件模块的文件服务.<br>
     * 在方法内部会按租户读取配置
     *
     * @return 附件模块的文件服务
     */
    public static FileService getAttachmentFileService() {
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }

        FileService fileService;
        if (isDefaultAttachmentFileStorageClass()) {
            fileService = new AttachmentFileService();
        } else {
            String fileStorageClassName = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
            if ("minio".equals(getPropertyByTenant(ATTACHMENTSERVER_TYPE)))
                fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;

            // The storage configuration comes from AttachmentFileServiceConfig, while the class
            // name and module type come from the properties above.
            FileStorageConfig fileStorageConfig = new AttachmentFileServiceConfig().getConfig();
            fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.ATTACHMENT.name(), fileStorageClassName);
        }
        return newFileService(fileService);
    }

    /**
     * 获取电子回单模块的文件服务.<br>
     * 在方法内部会按租户读取配置
     *
     * @return 电子回单的文件服务
     */
    @SdkInternal
    public static FileService getEreceiptService() {
        if (Instance.isLightWeightDeploy()) {
            return getLightFileService();
        }

        FileService fileService;
        if (isDefaultEreceiptFileStorageClass()) {
            fileService = new EreceiptService();
        } else {
            String fileStorageClassName = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
            if ("minio".equals(getPropertyByTenant(ERECEIPT_TYPE)))
                fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
            // Mirrors the attachment and image branches but reads the ereceipt.* keys and tags the
            // service as ERECEIPT.
            FileStorageConfig fileStorageConfig = new EreceiptFileServiceConfig().getConfig();
            fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.ERECEIPT.name(), fileStorageClassName);
        }
        return newFileService(fileService);
    }

    /**
     * 获取轻量化部署的文件服务<br>
     *
     * @return 轻量化部署的文件服务
     */
    @SdkInternal
    public static FileService getLightFileService() {
        // Starts from a freshly constructed FileStorageConfig, and no module configuration class
        // is consulted.
        FileStorageConfig fileStorageConfig = new FileStorageConfig();
        FileService fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.LIGHT.name(),
                LIGHT_FILE_STORAGE_CLASSNAME);
        return newFileService(fileService);
    }

    /**
     * 判断附件模块的文件服务是否使用默认实现.<br>
     * 在方法内部会按租户读取配置
     *
     * @return true 使用默认实现；false 使用自定义实现
     */
    @SdkInternal
    public static boolean isDefaultAttachmentFileStorageClass() {
        String fileServiceType = getPropertyByTenant(ATTACHMENTSERVER_TYPE);
        // The type property takes precedence: any non-empty type means a custom implementation,
        // whatever the class name is.
        if (StringUtils.isNotEmpty(fileServiceType)) return false;

        String className = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
        // Returns true only when the class-name property is also empty, after the tenant key and
        // its plain fallback have both been checked.
        return StringUtils.isEmpty(className);
    }

    /**
     * 是否使用默认内置图片文件服务实现.<br>
     * 在方法内部会按租户读取配置
     *
     * @return true 使用默认实现；false 使用自定义实现
     */
    @SdkInternal
    public static boolean isDefaultImageFileStorageClass() {
        String fileServiceType = getPropertyByTenant(IMAGESERVER_TYPE);
        if (StringUtils.isNotEmpty(fileServiceType)) return false;

        String className = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    /**
     * 是否使用默认内置电子回单服务实现.<br>
     * 在方法内部会按租户读取配置
     *
     * @return true 使用默认实现；false 使用自定义实现
     */
    @SdkInternal
    public static boolean isDefaultEreceiptFileStorageClass() {
        String fileServiceType = getPropertyByTenant(ERECEIPT_TYPE);
        if (StringUtils.isNotEmpty(fileServiceType)) return false;

        String className = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
        return StringUtils.isEmpty(className);
    }

    /**
     * 返回文件服务实例
     * <br>
     * 在此方法中不再调用租户级配置
     *
     * @param fileService 文件服务实例
     * @return 文件服务
     */
    private static FileService newFileService(final FileService fileService) {
        return newFileServiceProxy(fileService, "0");
    }

    /**
     * 返回图片服务实例
     * <br>
     * 在此方法中不再调用租户级配置
     *
     * @param fileService 图片服务实例
     * @return 文件服务
     */
    private static FileService newImageService(final FileService fileService) {
        return newFileServiceProxy(fileService, "1");
    }

    private static FileService newFileServiceProxy(final FileService fileService,
                                                   String type) {
        String isEnableAttachCenter = System.getProperty(ENABLE_ATTACHMENT_CENTER);
        if ("false".equals(isEnableAttachCenter)) {
            return fileService;
        }
        // The static createFileService(FileService, String) method of this class decides what
        // wraps the service.
        String className = "kd.bos.service.attachment.FileServiceInterceptor";
        try {
            if (fileServiceCreateMethod == null) {
                @SuppressWarnings("rawtypes")
                Class cs = Class.forName(className);
                fileServiceCreateMethod = cs.getMethod("createFileService", FileService.class, String.class);
            }
            // The method is static, so the receiver is null, and its return value replaces the
            // service passed in.
            return (FileService) fileServiceCreateMethod.invoke(null, fileService, type);
        } catch (Exception e) {
            // Any failure, such as a missing class, a missing method, an invocation error or a bad
            // cast, is logged. The service built by the caller is then returned unwrapped.
            log.error("init class " + className + " error:", e);
            return fileService;
        }
    }

    /**
     * Example: with tenant "t1" and property "imageServer.type", this reads "t1_imageServer.type"
     * and, if that is empty, "imageServer.type". With an empty tenant id only the plain key is
     * read.
     */
    public static String getPropertyByTenant(String property) {
        String tenantId = getTenantId();
        if (StringUtils.isEmpty(tenantId)) return System.getProperty(property);

        String pValue = System.getProperty(tenantId + "_" + property);
        if (StringUtils.isEmpty(pValue)) pValue = System.getProperty(property);
        return pValue;
    }

    private static String getTenantId() {
        try {
            // Calls RequestContext.getOrCreate() statically and then getTenantId on the result.
            // Any exception, including one from Method fields left null by the static block,
            // yields "" so that lookups fall back to plain keys.
            return (String) getTenantId.invoke(getOrCreateRequestContext.invoke(null));
        } catch (Exception e) {
            return "";
        }
    }
}
