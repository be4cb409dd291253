/*
 * Hooks a deployment can supply around file storage. They map paths, check content before upload,
 * transform bytes on the way in and out, map the returned path and react to deletes.
 */
package kd.bos.fileservice.extension;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * 文件服务扩展点，外部通过SPI（META-INF/services/kd.bos.fileservice.extension.FileServiceExt）注册实现。
 * 默认每一步都原样返回输入。
 */
public interface FileServiceExt {

    /**
     * 由调用方的路径得到实际存储路径。
     */
    default String getRealPath(String path) {
        return path;
    }

    /**
     * 上传前校验文件，不允许上传时抛出业务异常。
     */
    default InputStream checkFile(InputStream in, String fileName) {
        // An override that reads the stream to inspect it must return a stream that still yields
        // the whole file.
        return in;
    }

    /**
     * 上传前加密文件内容。
     */
    default InputStream encode(String path, InputStream in)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        return in;
    }

    /**
     * 下载后解密文件内容。
     */
    default InputStream decode(String path, InputStream in)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // decode gets the same path that encode got, so a transformation keyed by path can be
        // reversed on download.
        return in;
    }

    /**
     * 由存储返回的路径得到返回给调用方的路径。
     */
    default String save(String url) {
        return url;
    }

    /**
     * 文件删除之后调用。
     */
    default void afterDeleteFile(String path) {
    }
}
