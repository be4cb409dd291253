/*
 * Test file-service extension: it maps "ext:name" to /ext/name and back, rejects .exe uploads with
 * a KDException, marks data stored under /ext/ with a three-byte prefix that decode strips, and
 * records every deleted path in a static list for tests to inspect.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;

import org.apache.commons.io.IOUtils;

/** Registered through META-INF/services; acts only on the paths "ext:name", stored as /ext/name. */
public class TestFileServiceExt implements FileServiceExt {
    /**
     * Shared by all instances and never cleared in this class.
     */
    public static final List<String> deleted = new ArrayList<>();

    @Override
    public String getRealPath(String path) {
        // "ext:a.txt" becomes "/ext/a.txt"; other paths pass unchanged.
        return path.startsWith("ext:") ? "/ext/" + path.substring(4) : path;
    }

    @Override
    public InputStream checkFile(InputStream in, String fileName) {
        if (fileName.endsWith(".exe")) {
            throw new KDException(BosErrorCode.uploadExtentionNotAllowed, fileName);
        }
        return in;
    }

    @Override
    public InputStream encode(String path, InputStream in) {
        // Prepends the three bytes "ENC" to data stored under /ext/.
        return path.startsWith("/ext/") ? new SequenceInputStream(new ByteArrayInputStream("ENC".getBytes()), in) : in;
    }

    @Override
    public InputStream decode(String path, InputStream in) throws IOException {
        if (!path.startsWith("/ext/")) {
            return in;
        }
        // Reads the whole stream into memory, then skips the three bytes that encode added; fewer
        // than three bytes cannot have been encoded.
        byte[] stored = IOUtils.toByteArray(in);
        if (stored.length < 3) {
            throw new IOException("not encoded");
        }
        return new ByteArrayInputStream(stored, 3, stored.length - 3);
    }

    @Override
    public String save(String url) {
        // Reverses getRealPath: "/ext/a.txt" becomes "ext:a.txt".
        return url.startsWith("/ext/") ? "ext:" + url.substring(5) : url;
    }

    @Override
    public void afterDeleteFile(String path) {
        deleted.add(path);
    }
}
