/*
 * Unit tests for the file service helpers, each run after TestEnv.start(). They cover path
 * checking by the first two segments, the month directory and whitelisted folders, and FileUtil's
 * charset detection, extension lookup and date arithmetic. They also check HttpClientUtil's GET
 * and its form, multipart, JSON and raw-text POST bodies against an embedded echo server, the size
 * of the Excel watermark tile for each type, and configuration items that fall back to defaults
 * until system properties set their keys.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;
import kd.bos.fileserver.StandInServer;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.utils.FilePathCheckUtil;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.fileservice.utils.HttpClientUtil;
import kd.bos.fileservice.watermark.ExcelWatermarkHandler;
import kd.bos.fileservice.watermark.WatermarkParameter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UtilTest {

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.start();
    }

    @Test
    void pathCheckFollowsTenantAccountMonthAndWhitelist() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so March 2024 gives "202403"; the legal paths must use the
        // current month.
        String month = String.format("%d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        // Neither a missing leading slash nor two extra day digits after the month ("20240317")
        // make the path illegal.
        assertTrue(FilePathCheckUtil.check("t1/a1/" + month + "17/x.txt").isLegal());
        // Each failing case changes one thing, so the expected message tells which rule rejected
        // it: first segment, second segment, an old month, fewer than three levels, then a ".."
        // segment.
        assertMsg("/t9/a1/" + month + "/x.txt", "租户ID格式不正确！");
        assertMsg("/t1/a9/" + month + "/x.txt", "数据中心ID格式不正确！");
        assertMsg("/t1/a1/199901/x.txt", "日期格式不正确！");
        assertMsg("/t1/a1", "path目录层级小于3级！");
        assertMsg("/t1/a1/" + month + "/../x.txt", "path不能包含上级目录！");
        // Whitelisted folders pass whatever follows them: tempfile after a double slash, and
        // printfile in place of the month directory.
        assertTrue(FilePathCheckUtil.check("//tempfile/any/x.txt").isLegal());
        assertTrue(FilePathCheckUtil.check("/t1/a1/printfile/x.txt").isLegal());

        // Checking is off by default and turned on by a system property whose key starts with the
        // same t1 segment; clearing it lets later tests see the default.
        assertFalse(FilePathCheckUtil.isEnable());
        System.setProperty("t1_audit.fileservice.pathcheck.enable", "true");
        assertTrue(FilePathCheckUtil.isEnable());
        System.clearProperty("t1_audit.fileservice.pathcheck.enable");
    }

    /**
     * Asserts both the rejection and its exact message.
     */
    private static void assertMsg(String path, String msg) {
        FilePathCheckUtil.FilePathCheckInfo info = FilePathCheckUtil.check(path);
        assertFalse(info.isLegal());
        assertEquals(msg, info.getMsg());
    }

    @Test
    void charsetIsFoundFromBomOrBytes() throws Exception {
        // 0xFF 0xFE is the UTF-16LE byte order mark and 0xEF 0xBB 0xBF the UTF-8 one.
        assertEquals("UTF-16LE", FileUtil.getFilecharset(new ByteArrayInputStream(new byte[] { -1, -2, 'a', 0 })));
        assertEquals("UTF-8", FileUtil.getFilecharset(new ByteArrayInputStream(new byte[] { -17, -69, -65, 'a' })));
        // Without a mark the same text must be told apart by its bytes: these Chinese characters
        // take three bytes each in UTF-8 but two in GBK.
        assertEquals("UTF-8", FileUtil.getFilecharset(new ByteArrayInputStream("ab中文".getBytes("UTF-8"))));
        assertEquals("GBK", FileUtil.getFilecharset(new ByteArrayInputStream("ab中文".getBytes("GBK"))));

        // The stream is a BufferedInputStream, which supports mark and reset, and the full text is
        // read from it after detection, so detection must leave it at its start.
        InputStream in = new BufferedInputStream(new ByteArrayInputStream("ab中文".getBytes("UTF-8")));
        assertEquals("UTF-8", FileUtil.getFilecharsetNew(in));
        assertEquals("ab中文", IOUtils.toString(in, "UTF-8"));

        // The extension is looked up without its dot: "PDF" passes but ".pdf" does not.
        assertTrue(FileUtil.isExtExist("PDF"));
        assertFalse(FileUtil.isExtExist(".pdf"));
        Calendar jan30 = Calendar.getInstance();
        // January 30 plus three days crosses the month end to February 2 at the same hour; the
        // milliseconds set() leaves from now do not appear in the formatted result.
        jan30.set(2024, Calendar.JANUARY, 30, 8, 0, 0);
        assertEquals("2024-02-02 08:00:00", FileUtil.makeOutDatetime(jan30.getTime(), 3));
    }

    @Test
    void httpClientSendsHeadersFormsMultipartAndJson() throws Exception {
        // Echoes the method, the X-Test header and the content type on the first line, then the
        // request body, so each result shows what HttpClientUtil sent.
        StandInServer echo = new StandInServer() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setContentType("text/plain;charset=UTF-8");
                resp.getWriter().write(req.getMethod() + " " + req.getHeader("X-Test") + " " + req.getContentType() + "\n");
                resp.getWriter().write(IOUtils.toString(req.getInputStream(), "UTF-8"));
            }
        };
        // Port 0 takes a free port, read back through getUrl.
        echo.start(0);
        try {
            String url = echo.getUrl();
            // A GET carries no body, so its content type is null and nothing follows the first
            // line.
            assertEquals("GET t null\n",
                    HttpClientUtil.doGet(new HttpGet(url), Collections.singletonMap("X-Test", "t"), "5000"));

            Map<String, Object> form = new HashMap<>();
            form.put("k", "v 1");
            // With these flags the map is sent form-encoded, so the space in "v 1" becomes "+".
            assertTrue(HttpClientUtil.doPost(url, null, form, null, true, false, null).endsWith("\nk=v+1"));

            Map<String, Object> multipart = new HashMap<>();
            multipart.put("file", new ByteArrayInputStream("content".getBytes("UTF-8")));
            // The key "fileFileName&" supplies the file name of the part "file" and must not be
            // sent as a part itself, as the last check below asserts.
            multipart.put("fileFileName&", "a.txt");
            multipart.put("note", "说明");
            String body = HttpClientUtil.doPost(url, null, multipart, null, true, true, null);
            assertTrue(body.startsWith("POST null multipart/form-data"), body);
            assertTrue(body.contains("name=\"file\"; filename=\"a.txt\"") && body.contains("content"), body);
            assertTrue(body.contains("name=\"note\"") && body.contains("说明") && !body.contains("FileName&"), body);

            form.put("k", "中文");
            // With the form flag off, the map goes out as UTF-8 JSON with the Chinese text kept as
            // is.
            assertEquals("POST null application/json; charset=UTF-8\n{\"k\":\"中文\"}",
                    HttpClientUtil.doPost(url, null, form, null, false, false, null));
            // A non-null fourth argument is sent as the body in place of the JSON map.
            assertTrue(HttpClientUtil.doPost(url, null, form, "原文", false, false, null).endsWith("\n原文"));

            form.put("k", 1);
            // An Integer value in a form post is expected to end in a KDException.
            assertThrows(KDException.class, () -> HttpClientUtil.doPost(url, null, form, null, true, false, null));
            // Each call closes its client, so the server is left with no open connection.
            ServerConnector connector = (ServerConnector) ((Server) FieldUtils.readField(echo, "server", true)).getConnectors()[0];
            for (int i = 0; i < 50 && !connector.getConnectedEndPoints().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(0, connector.getConnectedEndPoints().size());
        } finally {
            // Stops the server even when an assertion fails, freeing the port.
            echo.stop();
        }
    }

    @Test
    void watermarkTileForEachType() throws Exception {
        // A blank 60 × 40 ARGB PNG supplies the image; its bytes are wrapped in a fresh stream
        // each round because a stream can be read only once.
        ByteArrayOutputStream icon = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB), "png", icon);
        for (WatermarkType type : WatermarkType.values()) {
            WatermarkParameter parameter = new WatermarkParameter();
            parameter.setType(type.ordinal());
            parameter.setText("mark");
            parameter.setImage(new ByteArrayInputStream(icon.toByteArray()));
            parameter.setSize(20);
            parameter.setColor(Color.RED);
            parameter.setRotation(30);
            parameter.setAlpha(0.5f);
            // Whatever the type, the tile read back must be 440 × 120; the first two arguments are
            // null, so the handler works from the parameter alone.
            BufferedImage tile = ImageIO.read(new ExcelWatermarkHandler().watermark(null, null, parameter));
            assertEquals(440, tile.getWidth());
            assertEquals(120, tile.getHeight());
        }
        WatermarkParameter other = new WatermarkParameter();
        // Type 9 with nothing else set is expected to give null rather than a tile.
        other.setType(9);
        assertNull(new ExcelWatermarkHandler().watermark(null, null, other));
    }

    @Test
    void configItemsReadTheirKeyOrDefault() {
        // With no system property set, each item returns its default.
        assertEquals(104857600L, FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getLong());
        assertTrue(FileServiceConfig.WATERMARK_OPT_PDF_ENABLE.getBoolean());
        assertEquals("false", FileServiceConfig.DOWNLOAD_BIG_FILE_ENABLE.getString());
        // The stub ConfigurationUtil reads system properties, so setting these keys overrides the
        // defaults; the changed results show the items read their key on each call rather than
        // keeping the first value.
        System.setProperty("preview.size.limit.max", "5");
        System.setProperty("fileservice.watermark.opt.pdf.enable", "false");
        System.setProperty("fileservice.download.bigfile.enable", "true");
        assertEquals(5L, FileServiceConfig.PREVIEW_SIZE_LIMIT_MAX.getLong());
        assertFalse(FileServiceConfig.WATERMARK_OPT_PDF_ENABLE.getBoolean());
        assertEquals("true", FileServiceConfig.DOWNLOAD_BIG_FILE_ENABLE.getString());
    }
}
