/*
 * Four watermark layouts: text, image, and two image-with-text arrangements.
 */
package kd.bos.fileservice.enums;

/**
 * 水印类型，ExcelWatermarkHandler 按序号比较，顺序不可调整。
 */
public enum WatermarkType {
    TEXT, IMG, UP_IMG_UNDER_TEXT, LEFT_IMG_RIGHT_TEXT
}
