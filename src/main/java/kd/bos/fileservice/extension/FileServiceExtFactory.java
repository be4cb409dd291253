/*
 * Loads the extension once and keeps it in a static field, so the image, attachment and default
 * lookups all return the same instance.
 */
package kd.bos.fileservice.extension;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 通过 {@link ServiceLoader} 加载外部注册的第一个 {@link FileServiceExt}，没有注册时使用原样返回的默认实现。
 * 图片、附件及其它文件服务使用同一个扩展。
 */
public class FileServiceExtFactory {

    private static volatile FileServiceExt fileServiceExt;

    public static FileServiceExt getDefaultFileServiceExt() {
        if (fileServiceExt == null) {
            Iterator<FileServiceExt> exts = ServiceLoader.load(FileServiceExt.class).iterator();
            // Only the first provider found is used; when there is none, an anonymous instance
            // keeps every default method.
            fileServiceExt = exts.hasNext() ? exts.next() : new FileServiceExt() {
            };
        }
        return fileServiceExt;
    }

    public static FileServiceExt getImageFileServiceExt() {
        return getDefaultFileServiceExt();
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return getDefaultFileServiceExt();
    }
}
