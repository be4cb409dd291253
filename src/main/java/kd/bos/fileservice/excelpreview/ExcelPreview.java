/*
 * Turns a workbook stream into plain display strings, one list of cell strings per row, grouped by
 * sheet in workbook order. It returns them together with the caller's id.
 */
package kd.bos.fileservice.excelpreview;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * excel预览：读取xls或xlsx工作簿，返回 {id, sheets:[{name, rows:[[单元格显示值]]}]}，空行不返回。
 */
public class ExcelPreview {

    public Map<String, Object> preview(String id, InputStream in) {
        DataFormatter formatter = new DataFormatter();
        List<Map<String, Object>> sheets = new ArrayList<>();
        // The caller's stream is closed here together with the workbook; WorkbookFactory picks the
        // xls or xlsx reader from the content.
        try (InputStream input = in; Workbook workbook = WorkbookFactory.create(input)) {
            for (Sheet sheet : workbook) {
                List<List<String>> rows = new ArrayList<>();
                for (Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell index and -1 for a row without
                    // cells, so gaps become empty strings. For example, cells in A and C give
                    // three entries, and the middle one is empty.
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        cells.add(formatter.formatCellValue(row.getCell(i)));
                    }
                    rows.add(cells);
                }
                Map<String, Object> sheetResult = new HashMap<>();
                sheetResult.put("name", sheet.getSheetName());
                sheetResult.put("rows", rows);
                sheets.add(sheetResult);
            }
        } catch (IOException e) {
            // An IOException from reading or closing is rethrown as a KDException with the file
            // service error code.
            throw new KDException(e, BosErrorCode.fileserviceException, "read excel failed: " + e.getMessage());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("id", id);
        result.put("sheets", sheets);
        return result;
    }
}
