/*
 * Returns a new ExcelPreview on each call; it keeps no state between previews.
 */
package kd.bos.fileservice.excelpreview;

/**
 * excel预览工厂。
 */
public class ExcelPreviewFactory {

    public static ExcelPreview getExcelPreview() {
        return new ExcelPreview();
    }
}
