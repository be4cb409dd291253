/*
 * Shared fixture for the file service tests. start() launches one FileServer over a temp folder
 * and one ConvertServer, both on port 0, then points the three server URLs at the file server and
 * sets tenant t1 with account a1. The static fields stay set for the whole JVM, so later start()
 * calls only reset the tenant. item, text and response build inputs and read outputs for the
 * tests.
 */
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.fileserver.ConvertServer;
import kd.bos.fileserver.FileServer;

import org.apache.commons.io.IOUtils;

/** Starts the file-server and conversion stand-ins once, and points the tenant t1 at them. */
public class TestEnv {
    public static File root;
    public static FileServer fileServer;
    public static ConvertServer convertServer;

    /**
     * synchronized together with the null check makes the setup run once, even if tests call it at
     * the same time.
     */
    public static synchronized void start() throws Exception {
        if (fileServer == null) {
            System.setProperty("enable_attachment_center", "false");
            root = Files.createTempDirectory("fileserver").toFile();
            fileServer = new FileServer(root);
            // Port 0 binds any free port, so the tests take the real address from getUrl().
            fileServer.start(0);
            convertServer = new ConvertServer();
            convertServer.start(0);
            // These three key prefixes are the ones the attachment, image and ereceipt services
            // are configured by in the tests.
            for (String server : new String[] { "attachmentServer", "imageServer", "ereceipt" }) {
                System.setProperty(server + ".url", fileServer.getUrl());
            }
        }
        // Runs on every call, so each test begins as tenant t1 even after another test switched
        // tenants.
        tenant("t1");
    }

    public static void tenant(String tenantId) {
        RequestContext.getOrCreate().setTenantId(tenantId);
        // The account is always a1, whichever tenant is set.
        RequestContext.getOrCreate().setAccountId("a1");
    }

    public static FileItem item(String path, String content) {
        // The file name is the text after the last slash, and the content is encoded as UTF-8.
        return new FileItem(path.substring(path.lastIndexOf('/') + 1), path, IOUtils.toInputStream(content, "UTF-8"));
    }

    public static String text(InputStream in) throws IOException {
        // The stream is closed after reading, so callers can pass streams straight from the
        // service.
        try (InputStream input = in) {
            return IOUtils.toString(input, "UTF-8");
        }
    }

    /** A servlet response whose body goes to out. */
    public static HttpServletResponse response(ByteArrayOutputStream out) {
        // Only write(int) is overridden, so every byte goes to out one at a time, and isReady
        // always answers true.
        ServletOutputStream body = new ServletOutputStream() {
            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }

            @Override
            public void write(int b) {
                out.write(b);
            }
        };
        // getOutputStream returns body and every other call returns null. A method with a
        // primitive return type would therefore throw when its null result is unboxed.
        return (HttpServletResponse) Proxy.newProxyInstance(TestEnv.class.getClassLoader(),
                new Class<?>[] { HttpServletResponse.class },
                (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? body : null);
    }
}
