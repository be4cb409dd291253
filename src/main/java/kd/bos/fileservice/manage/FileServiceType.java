/*
 * Service kinds; the default services pass the ATTACHMENT, ERECEIPT or IMAGE name as their type.
 */
package kd.bos.fileservice.manage;

/**
 * 文件服务类型：图片、附件、电子回单、轻量化部署。
 */
public enum FileServiceType {
    IMAGE, ATTACHMENT, ERECEIPT, LIGHT
}
