/*
 * Declares the kd.bos.fileservice SDK module, spanning the fileservice and filestorage packages.
 */
package kd.bos.fileservice;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        name = "kd.bos.fileservice",
        includePackages = {"kd.bos.fileservice", "kd.bos.filestorage"},
        desc = "文件服务"
)
public class FileServiceModule implements Module {
}
