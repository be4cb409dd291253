/*
 * JUnit tests for the preview calls of the attachment FileService. They cover PDF and Excel
 * previews with their cache, documents converted through ConvertServer by the WPS calls, and error
 * results. The helpers compute where the test expects the cache: previewcache/<id>/ under
 * TestEnv.root, where id is derived from the stored path. Each test starts from TestEnv.start() as
 * tenant t1 with a fresh service reference.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileserver.ConvertServer;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PreviewTest {
    private FileService service;

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.start();
        service = FileServiceFactory.getAttachmentFileService();
    }

    private String upload(String path, byte[] content) {
        // The text after the last slash becomes the file name. The returned stored path is what
        // the cache helpers key on.
        return service.upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(content)));
    }

    private static String id(String path) {
        // UUID.nameUUIDFromBytes gives a name-based type 3 UUID. The same path therefore always
        // maps to the same id of 32 hex characters once the dashes are removed.
        return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    private static File cache(String path, String name) {
        return new File(TestEnv.root, "previewcache/" + id(path) + "/" + name);
    }

    @Test
    void pdfIsCachedThenServedFromTheCache() throws Exception {
        byte[] pdf = ConvertServer.pdf("hello");
        // The bytes from ConvertServer.pdf are uploaded unchanged, and the preview must return
        // exactly these bytes.
        String path = upload("/t1/a1/preview/a.pdf", pdf);
        Map<String, Object> first = service.preview("a.pdf", path, "agent");
        assertEquals("pdfSuccess", first.get("status"));
        assertArrayEquals(pdf, IOUtils.toByteArray((InputStream) first.get("result")));
        // The first preview must write both preview.pdf and preview.meta into the path's cache
        // folder.
        assertTrue(cache(path, "preview.pdf").isFile());
        assertTrue(cache(path, "preview.meta").isFile());

        // Deleting the source file shows that the second preview is served from the cache alone.
        service.delete(path);
        Map<String, Object> cached = service.preview("a.pdf", path, "agent");
        assertEquals("pdfSuccess", cached.get("status"));
        assertArrayEquals(pdf, IOUtils.toByteArray((InputStream) cached.get("result")));

        InputStream given = new ByteArrayInputStream(pdf);
        // When a stream is passed to previewFromCache, that same object must come back as result.
        assertSame(given, service.previewFromCache("a.pdf", path, "agent", given).get("result"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void excelIsReadWithItsIdAndRemovedById() throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            XSSFRow row = workbook.createSheet("S1").createRow(0);
            row.createCell(0).setCellValue("name");
            row.createCell(1).setCellValue(42);
            workbook.write(xlsx);
        }
        String path = upload("/t1/a1/preview/b.xlsx", xlsx.toByteArray());
        // The second round must return the same sheet again and then removes the preview by the id
        // found in its result.
        for (int i = 0; i < 2; i++) {
            Map<String, Object> preview = service.preview("b.xlsx", path, "agent");
            assertEquals("xlsxSuccess", preview.get("status"));
            Map<String, Object> result = (Map<String, Object>) preview.get("result");
            Map<String, Object> sheet = ((List<Map<String, Object>>) result.get("sheets")).get(0);
            assertEquals("S1", sheet.get("name"));
            // Each row is a list of cell texts, and the numeric cell is expected as "42".
            assertEquals(Collections.singletonList(Arrays.asList("name", "42")), sheet.get("rows"));
            // The meta file is read as ISO-8859-1 so every byte maps to one char. It must contain
            // an id= entry matching the result id.
            String meta = new String(Files.readAllBytes(cache(path, "preview.meta").toPath()), StandardCharsets.ISO_8859_1);
            assertTrue(meta.contains("id=" + result.get("id")), meta);
            if (i == 1) {
                service.removePreview((String) result.get("id"));
            }
        }
        // removePreview by id must delete both the cached xlsx and its meta file.
        assertFalse(cache(path, "preview.xlsx").exists());
        assertFalse(cache(path, "preview.meta").exists());
    }

    @Test
    void wpsConvertsOtherDocumentsAndDeletesTheirCache() throws Exception {
        // The WPS calls take the converter address from this map under the key "url".
        Map<String, String> config = Collections.singletonMap("url", TestEnv.convertServer.getUrl());
        String path = upload("/t1/a1/preview/c.docx", "doc".getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < 2; i++) {
            Map<String, Object> preview = service.previewFromCacheWPS("c.docx", path, "agent", null, config);
            assertEquals("pdfSuccess", preview.get("status"));
            String pdf = new String(IOUtils.toByteArray((InputStream) preview.get("result")), StandardCharsets.ISO_8859_1);
            // The output must start with %PDF and name the file and its 3-byte size, with the
            // parentheses escaped as in a PDF string literal.
            assertTrue(pdf.startsWith("%PDF") && pdf.contains("c.docx \\(3 bytes\\)"), pdf);
            assertTrue(cache(path, "preview.pdf").isFile());
            // Round 0 deletes the cache by path and round 1 by id, so round 1 must convert again.
            if (i == 0) {
                service.deletePreviewWps(path, config);
            } else {
                service.deletePreviewCacheWps(id(path), config);
            }
            assertFalse(cache(path, "preview.pdf").exists());
        }
    }

    @Test
    void refusedExtensionsAndMissingFilesAnswerError() {
        Map<String, String> config = Collections.singletonMap("url", TestEnv.convertServer.getUrl());
        // A refused extension, a docx sent to the plain preview, and missing files each yield
        // status error, with a message naming the cause.
        assertError(service.preview("a.exe", "/t1/a1/preview/a.exe", "agent"), "exe");
        assertError(service.previewWPS("a.exe", "/t1/a1/preview/a.exe", "agent", config), "exe");
        assertError(service.preview("docx.docx", "/t1/a1/preview/docx.docx", "agent"), "docx");
        assertError(service.preview("none.pdf", "/t1/a1/preview/none.pdf", "agent"), "file not found");
        assertError(service.previewWPS("none.txt", "/t1/a1/preview/none.txt", "agent", config), "file not found");
    }

    @SuppressWarnings("unchecked")
    private static void assertError(Map<String, Object> preview, String message) {
        // Error results carry the ExceptionUtil map under result, with the text under errorInfo.
        assertEquals("error", preview.get("status"));
        String info = (String) ((Map<String, Object>) preview.get("result")).get("errorInfo");
        assertTrue(info.contains(message), info);
    }
}
