/*
 * JUnit tests that run one round trip of upload, renamed upload, read and delete against two
 * storage back ends chosen by system properties. The first keeps files on local disk under
 * lightweight deployment; the second uses a bucket served by an in-memory S3Proxy. After the round
 * trip, each test checks that the renamed copy exists in the back end itself.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import kd.bos.exception.KDException;
import kd.bos.fileservice.lightfilestorage.LightFileStorage;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StorageTest {

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.start();
    }

    @Test
    void lightWeightDeployKeepsFilesOnLocalDisk() throws Exception {
        File root = Files.createTempDirectory("light").toFile();
        System.setProperty(LightFileStorage.ROOT_KEY, root.getPath());
        // lightweightdeploy=true is expected to send even the image service to LightFileStorage
        // under ROOT_KEY. The flag is cleared afterwards, but ROOT_KEY stays set.
        System.setProperty("lightweightdeploy", "true");
        try {
            roundTrip(FileServiceFactory.getImageFileService(), "/t1/a1/light/a.txt");
            assertTrue(new File(root, "/t1/a1/light/a(1).txt").isFile());
        } finally {
            System.clearProperty("lightweightdeploy");
        }
    }

    @Test
    void minioTypeStoresInTheBucket() throws Exception {
        // The jclouds "transient" provider keeps blobs in memory, and port 0 lets S3Proxy bind to
        // any free port.
        BlobStoreContext context = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class);
        S3Proxy s3Proxy = S3Proxy.builder().blobStore(context.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret-key").build();
        s3Proxy.start();
        try {
            // Wait until the proxy reports STARTED before any request is sent to it.
            while (!"STARTED".equals(s3Proxy.getState())) {
                Thread.sleep(10);
            }
            TestEnv.tenant("tm");
            // The tenant-prefixed keys select the minio type for tenant tm. The access and secret
            // keys match those given to S3Proxy.
            System.setProperty("tm_attachmentServer.type", "minio");
            System.setProperty("tm_attachmentServer.url", "http://127.0.0.1:" + s3Proxy.getPort());
            System.setProperty("tm_attachmentServer.accessKey", "access");
            System.setProperty("tm_attachmentServer.secretKey", "secret-key");
            System.setProperty("tm_attachmentServer.bucketName", "files");
            roundTrip(FileServiceFactory.getAttachmentFileService(), "/tm/a1/minio/a.txt");
            // The object key is the stored path without its leading slash.
            assertTrue(context.getBlobStore().blobExists("files", "tm/a1/minio/a(1).txt"));
        } finally {
            s3Proxy.stop();
        }
    }

    private static void roundTrip(FileService service, String path) throws Exception {
        // The first upload must keep the requested path.
        assertEquals(path, service.upload(TestEnv.item(path, "data")));
        FileItem again = TestEnv.item(path, "more");
        // With createNewFileWhenExists set, a second upload to the same path is renamed, so
        // "a.txt" becomes "a(1).txt".
        again.setCreateNewFileWhenExists(true);
        String renamed = service.upload(again);
        assertEquals(path.replace(".txt", "(1).txt"), renamed);
        assertTrue(service.exists(path));
        // 4 is the length of "data", which shows the original file kept its content after the
        // renamed upload.
        assertEquals(4, service.getFileSize(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(path, out, "agent");
        assertEquals("data", out.toString("UTF-8"));
        assertEquals("more", TestEnv.text(service.getInputStream(renamed)));
        service.delete(path);
        assertFalse(service.exists(path));
        // After the delete, both reading the file and asking its size must throw KDException.
        assertThrows(KDException.class, () -> service.getInputStream(path));
        assertThrows(KDException.class, () -> service.getFileSize(path));
    }
}
