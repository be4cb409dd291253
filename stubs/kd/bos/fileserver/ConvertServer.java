// Stand-in for the document conversion server behind the WPS preview, which these machines lack. POST /convert with
// the multipart part "file" answers a plain one-page PDF naming the document and its size, Base64-encoded in "data".
package kd.bos.fileserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class ConvertServer extends StandInServer {
    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
        Part file = "/convert".equals(req.getPathInfo()) ? req.getPart("file") : null;
        if (file == null) {
            reply(resp, 400, false, "POST /convert with a part named file");
            return;
        }
        byte[] pdf = pdf(file.getSubmittedFileName() + " (" + file.getSize() + " bytes)");
        reply(resp, 200, true, Base64.getEncoder().encodeToString(pdf));
    }

    /**
     * A one-page PDF showing the text in Helvetica; characters outside Latin-1 show as '?'.
     */
    public static byte[] pdf(String text) {
        String content = "BT /F1 14 Tf 72 720 Td ("
                + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                    + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xrefStart = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(xrefStart).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
