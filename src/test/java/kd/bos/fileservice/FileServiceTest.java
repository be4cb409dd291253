/*
 * JUnit tests that drive the FileService objects from FileServiceFactory against the file server
 * started by TestEnv, as tenant t1 with account a1. They cover storing through each default
 * service, reading a file back by every download form, rollback of a failed batch upload, zipped
 * batch download, settings read from system properties, per-tenant storage overrides, and a
 * registered extension that changes both path and content. System properties set in a test stay
 * set for later tests in the same JVM unless that test clears them.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.exception.KDException;
import kd.bos.fileservice.lightfilestorage.LightFileStorage;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FileServiceTest {

    @BeforeEach
    void setUp() throws Exception {
        // The server setup runs only once per JVM, but the tenant is reset to t1 on every call,
        // which undoes tenant switches made by earlier tests.
        TestEnv.start();
    }

    @Test
    void eachDefaultServiceStoresOnTheFileServer() throws Exception {
        // Index 1 is the image service, which is used below for compressPicUpload.
        FileService[] services = { FileServiceFactory.getAttachmentFileService(),
                FileServiceFactory.getImageFileService(), FileServiceFactory.getEreceiptService() };
        for (int i = 0; i < services.length; i++) {
            // Each service gets its own file name so the three uploads don't collide. The returned
            // path is then read directly under TestEnv.root to prove the bytes reached the file
            // server's folder.
            String path = services[i].upload(TestEnv.item("/t1/a1/default/" + i + ".txt", "svc" + i));
            assertEquals("svc" + i, new String(Files.readAllBytes(new File(TestEnv.root, path).toPath())));
        }
        // The test only checks that the picture reads back as the same text after
        // compressPicUpload.
        String pic = services[1].compressPicUpload(TestEnv.item("/t1/a1/default/p.png", "png"), 10);
        assertEquals("png", TestEnv.text(services[1].getInputStream(pic)));
    }

    @Test
    void uploadedFileIsReadBackEveryWay() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = service.upload(TestEnv.item("/t1/a1/read/a b.txt", "hello"));
        // The space is dropped from the file name, so "a b.txt" is stored as "ab.txt". Later calls
        // must use the returned path, not the requested one.
        assertEquals("/t1/a1/read/ab.txt", path);
        assertTrue(service.exists(path));
        // 5 is the byte length of "hello" in UTF-8.
        assertEquals(5, service.getFileSize(path));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(path, out, "agent");
        assertEquals("hello", out.toString("UTF-8"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The same download written through a servlet response; TestEnv.response routes
        // getOutputStream to the body buffer.
        service.download(path, TestEnv.response(body), "agent");
        assertEquals("hello", body.toString("UTF-8"));
        // The map form is expected to report statusCode 200 and hand the content back under
        // inputStream.
        Map<String, Object> result = service.download(path, "agent", "pdf");
        assertEquals(200, result.get("statusCode"));
        assertEquals("hello", TestEnv.text((InputStream) result.get("inputStream")));
        // A header map carrying a cookie, with null as the third argument, must still return the
        // content.
        InputStream withHeaders = service.download(path, Collections.singletonMap("Cookie", "k=v"), null);
        assertEquals("hello", TestEnv.text(withHeaders));
        assertEquals("hello", TestEnv.text(service.getInputStream(path)));

        service.delete(path);
        assertFalse(service.exists(path));
        // After the delete, a read must raise KDException with "file not found" in its message,
        // and a second delete must also throw.
        KDException missing = assertThrows(KDException.class, () -> service.getInputStream(path));
        assertTrue(missing.getMessage().contains("file not found"), missing.getMessage());
        assertThrows(KDException.class, () -> service.delete(path));
    }

    @Test
    void txtDownloadOver8KBKeepsWholeStream() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // 20000 characters is well over 8 KB (8192 bytes). The test expects the txt download to
        // report charset GBK and still return all 20000 characters.
        char[] chars = new char[20000];
        Arrays.fill(chars, 'x');
        String content = new String(chars);
        String path = service.upload(TestEnv.item("/t1/a1/txt/big.txt", content));
        Map<String, Object> result = service.download(path, "agent", "txt");
        assertEquals("GBK", result.get("charset"));
        assertEquals(content, TestEnv.text((InputStream) result.get("inputStream")));
    }

    @Test
    void batchUploadDeletesStoredFilesWhenOneFails() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // A successful batch returns the stored paths in input order.
        assertEquals(Arrays.asList("/t1/a1/batch/1.txt", "/t1/a1/batch/2.txt"), service.upload(new FileItem[] {
                TestEnv.item("/t1/a1/batch/1.txt", "1"), TestEnv.item("/t1/a1/batch/2.txt", "2") }));

        // This stream fails on its first read, so the second item of the batch cannot be stored.
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        FileItem[] items = { TestEnv.item("/t1/a1/rollback/ok.txt", "ok"),
                new FileItem("bad.txt", "/t1/a1/rollback/bad.txt", broken) };
        assertThrows(KDException.class, () -> service.upload(items));
        // After the batch fails, ok.txt, uploaded in the same batch, must not be left on disk.
        assertFalse(new File(TestEnv.root, "/t1/a1/rollback/ok.txt").exists());
    }

    @Test
    void batchDownloadZipsFilesAndNestedFolders() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String a = service.upload(TestEnv.item("/t1/a1/zip/a.txt", "A"));
        String b = service.upload(TestEnv.item("/t1/a1/zip/b.txt", "B"));
        BatchDownloadRequest.Dir inner = new BatchDownloadRequest.Dir("d2",
                new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("a.txt", a) }, null);
        BatchDownloadRequest.Dir dir = new BatchDownloadRequest.Dir("d1",
                new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("b.txt", b) },
                new BatchDownloadRequest.Dir[] { inner });
        // Request tree: a.txt at top level, plus folder d1 holding b.txt and subfolder d2 holding
        // a.txt again. The null entry in the top-level array is expected to be skipped.
        BatchDownloadRequest request = new BatchDownloadRequest(
                new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("a.txt", a), null },
                new BatchDownloadRequest.Dir[] { dir });

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.batchDownload(request, out, "agent");
        StringBuilder entries = new StringBuilder();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                entries.append(entry.getName()).append('=').append(IOUtils.toString(zip, "UTF-8")).append(';');
            }
        }
        // Expected order: top-level files first, then each folder's files before its subfolders,
        // with folder names joined by "/".
        assertEquals("a.txt=A;d1/b.txt=B;d1/d2/a.txt=A;", entries.toString());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        service.batchDownload(request, TestEnv.response(body), "agent");
        // Writing through a servlet response must produce exactly the same zip bytes.
        assertArrayEquals(out.toByteArray(), body.toByteArray());

        BatchDownloadRequest missing = new BatchDownloadRequest(
                new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("x.txt", "/t1/a1/zip/none.txt") }, null);
        // One missing file makes the whole batch download throw KDException.
        assertThrows(KDException.class, () -> service.batchDownload(missing, new ByteArrayOutputStream(), "agent"));
    }

    @Test
    void serviceInformation() throws Exception {
        // "exe, bat" is expected to come back as the trimmed entries "exe" and "bat". These two
        // properties are not cleared afterwards.
        System.setProperty("attachmentServer.forbiddenExtensions", "exe, bat");
        System.setProperty("attachmentServer.allowExtensions", "txt");
        FileService service = FileServiceFactory.getAttachmentFileService();
        assertEquals(Arrays.asList("exe", "bat"), service.getForbiddenExtensions());
        assertEquals(Collections.singletonList("txt"), service.getAllowExtensions());
        // No maxUploadSize property is set in this test, so the default Integer.MAX_VALUE is
        // expected.
        assertEquals(Integer.MAX_VALUE, service.getMaxUploadSize());
        assertEquals(Collections.singletonList(TestEnv.fileServer.getUrl()), service.getFileServerList());
        String ticket = service.getTicket();
        assertNotNull(ticket);
        // Two calls in a row must return different tickets.
        assertNotEquals(ticket, service.getTicket());
        service.checkServer(TestEnv.fileServer.getUrl());

        // Tenant "down" gets its own server URL through the "down_" prefix. checkServer on that
        // URL must throw KDException.
        System.setProperty("down_attachmentServer.url", "http://127.0.0.1:1");
        TestEnv.tenant("down");
        FileService down = FileServiceFactory.getAttachmentFileService();
        assertThrows(KDException.class, () -> down.checkServer("http://127.0.0.1:1"));
    }

    @Test
    void tenantSettingsOverrideGlobalOnesAndNameTheStorage() throws Exception {
        File lightRoot = Files.createTempDirectory("light").toFile();
        System.setProperty(LightFileStorage.ROOT_KEY, lightRoot.getPath());
        System.setProperty("t2_attachmentServer.fileStorage.className", LightFileStorage.class.getName());
        // Tenant-prefixed keys override global ones. The global limit of 2048 applies to t1 and
        // 1024 applies to t2, and t2 stores through LightFileStorage under lightRoot instead of
        // the file server.
        System.setProperty("attachmentServer.maxUploadSize", "2048");
        System.setProperty("t2_attachmentServer.maxUploadSize", "1024");
        try {
            assertEquals(2048, FileServiceFactory.getAttachmentFileService().getMaxUploadSize());
            TestEnv.tenant("t2");
            FileService own = FileServiceFactory.getAttachmentFileService();
            assertEquals(1024, own.getMaxUploadSize());
            String path = own.upload(TestEnv.item("/t2/a1/own.txt", "mine"));
            assertTrue(new File(lightRoot, path).isFile());
            assertFalse(new File(TestEnv.root, path).exists());
        } finally {
            // Only the global limit is cleared. The t2_ keys stay set, but only tenant t2 reads
            // them.
            System.clearProperty("attachmentServer.maxUploadSize");
        }
    }

    @Test
    void registeredExtensionTakesEachStep() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // The "ext:" path goes through the test extension. The file lands at ext/e.txt with an
        // "ENC" prefix on its bytes, while each read form returns the plain text.
        String path = service.upload(TestEnv.item("ext:e.txt", "secret"));
        assertEquals("ext:e.txt", path);
        assertEquals("ENCsecret", new String(Files.readAllBytes(new File(TestEnv.root, "ext/e.txt").toPath())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(path, out, "agent");
        assertEquals("secret", out.toString("UTF-8"));
        assertEquals("secret", IOUtils.toString((InputStream) service.download(path, "agent", "txt").get("inputStream"), "UTF-8"));
        assertEquals("secret", IOUtils.toString(service.download(path, Collections.singletonMap("Cookie", "k=v"), null), "UTF-8"));
        // An .exe upload is expected to be refused with KDException.
        assertThrows(KDException.class, () -> service.upload(TestEnv.item("/t1/a1/ext/virus.exe", "x")));
        service.delete(path);
        // The delete must reach TestFileServiceExt, which records the path "/ext/e.txt".
        assertTrue(TestFileServiceExt.deleted.contains("/ext/e.txt"));
    }
}
