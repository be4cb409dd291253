/*
 * Strings used as keys and status values in preview result maps; code stores the getEnumName
 * string, not the constant name.
 */
package kd.bos.fileservice.enums;

/**
 * 预览结果中使用的键和值。
 */
public enum PreviewParams {
    CHARSET("charset"),
    /**
     * Holds a date pattern rather than a map key.
     */
    Date_Formatter("yyyy-MM-dd HH:mm:ss"),
    STATUS("status"),
    RESULT("result"),
    ERROR("error"),
    XLSX_SUCCESS("xlsxSuccess"),
    PDF_SUCCESS("pdfSuccess");

    private final String enumName;

    PreviewParams(String enumName) {
        this.enumName = enumName;
    }

    public String getEnumName() {
        return enumName;
    }
}
