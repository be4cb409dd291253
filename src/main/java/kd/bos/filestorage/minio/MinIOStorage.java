/*
 * Stores files as objects in one MinIO/S3 bucket, reading its settings from the config kept by
 * AbstractFileStorageService. The first operation builds the client from the config's URL and keys
 * and creates the bucket if it is absent. Every later call targets config.getBucketName() and uses
 * the path without its leading slash as the object key. exists() is derived from getFileSize(),
 * and upload() relies on exists() through newPathWhenExists when renaming is requested.
 */
package kd.bos.filestorage.minio;

import java.io.InputStream;
import java.util.Map;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.MakeBucketArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.errors.ErrorResponseException;
import kd.bos.filestorage.spi.AbstractFileStorageService;

/**
 * MinIO/S3 文件存储：endpoint 为文件服务器地址，accessKey、secretKey、bucketName 取自配置，桶不存在时创建。
 * 对象名为去掉开头 "/" 的文件路径。
 */
public class MinIOStorage extends AbstractFileStorageService {

    /**
     * Part size for multipart upload, 10 × 1024 × 1024 = 10485760 bytes. It is needed because
     * upload passes -1, meaning unknown, as the object size.
     */
    private static final long PART_SIZE = 10L * 1024 * 1024;

    private MinioClient minioClient;

    /**
     * setConfig must have run before the first call, since config is read here.
     */
    private MinioClient client() throws Exception {
        if (minioClient == null) {
            MinioClient client = MinioClient.builder().endpoint(config.getFileServerHttpUrl())
                    .credentials(config.getAccessKey(), config.getSecretKey()).build();
            String bucket = config.getBucketName();
            if (!client.bucketExists(BucketExistsArgs.builder().bucket(bucket).build())) {
                client.makeBucket(MakeBucketArgs.builder().bucket(bucket).build());
            }
            // The field is assigned only after the bucket check and creation succeed, so if either
            // throws, the field stays null and the next call retries.
            minioClient = client;
        }
        return minioClient;
    }

    @Override
    public String upload(InputStream in, String path, String fileName, boolean createNewFileWhenExists,
            Map<String, String> headers) throws Exception {
        if (createNewFileWhenExists) {
            path = newPathWhenExists(path);
        }
        client().putObject(PutObjectArgs.builder().bucket(config.getBucketName()).object(objectName(path))
                .stream(in, -1, PART_SIZE).build());
        return path;
    }

    @Override
    public InputStream getInputStream(String path, String userAgent) throws Exception {
        return client().getObject(GetObjectArgs.builder().bucket(config.getBucketName()).object(objectName(path)).build());
    }

    @Override
    public void delete(String path) throws Exception {
        client().removeObject(RemoveObjectArgs.builder().bucket(config.getBucketName()).object(objectName(path)).build());
    }

    @Override
    public boolean exists(String path) throws Exception {
        try {
            getFileSize(path);
            return true;
        } catch (ErrorResponseException e) {
            // Only a NoSuchKey error code means false; any other error response is rethrown.
            if ("NoSuchKey".equals(e.errorResponse().code())) {
                return false;
            }
            throw e;
        }
    }

    @Override
    public long getFileSize(String path) throws Exception {
        return client().statObject(StatObjectArgs.builder().bucket(config.getBucketName()).object(objectName(path)).build())
                .size();
    }

    /**
     * Example: "/t1/a1/x.txt" becomes "t1/a1/x.txt". Only one leading slash is removed.
     */
    private static String objectName(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
