// Stand-in for the platform's file server, which these machines lack. It keeps the files under a root directory
// and answers what FileServerStorage sends: POST /upload?path=&createNew= with the multipart part "file",
// GET /download?path= (the file itself), POST /delete?path=, GET /exists?path=, GET /size?path=, GET /ticket.
package kd.bos.fileserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileServer extends StandInServer {
    private static final long serialVersionUID = 1L;

    private final File root;

    public FileServer(File root) {
        this.root = root;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        String path = req.getParameter("path");
        File file = path == null ? root : new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            reply(resp, 400, false, "path outside the root: " + path);
            return;
        }
        String action = req.getPathInfo();
        if ("/ticket".equals(action)) {
            reply(resp, 200, true, UUID.randomUUID().toString());
        } else if ("/upload".equals(action)) {
            String stored = path;
            String dir = path.substring(0, path.lastIndexOf('/') + 1);
            for (int i = 1; Boolean.parseBoolean(req.getParameter("createNew")) && file.exists(); i++) {
                stored = dir + i + "_" + path.substring(dir.length());
                file = new File(root, stored);
            }
            file.getParentFile().mkdirs();
            try (InputStream in = req.getPart("file").getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            reply(resp, 200, true, stored);
        } else if ("/exists".equals(action)) {
            reply(resp, 200, true, file.isFile());
        } else if (!file.isFile()) {
            reply(resp, 404, false, "file not found: " + path);
        } else if ("/download".equals(action)) {
            Files.copy(file.toPath(), resp.getOutputStream());
        } else if ("/size".equals(action)) {
            reply(resp, 200, true, file.length());
        } else if ("/delete".equals(action) && file.delete()) {
            reply(resp, 200, true, null);
        } else {
            reply(resp, 400, false, "cannot " + action + " " + path);
        }
    }
}
