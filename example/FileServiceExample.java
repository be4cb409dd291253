/*
 * Runs the attachment file service end to end against a local file server and a conversion server,
 * both started in a temporary work directory. It first sets logging, the tenant and account in the
 * request context, and the server URL as a system property. It then uploads a PDF and a generated
 * workbook and reads them back by size, by plain download, by zip batch download and by preview.
 * Finally it checks two paths, deletes both files and confirms they are gone. The finally block
 * stops both servers even when a step throws.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.fileserver.ConvertServer;
import kd.bos.fileserver.FileServer;
import kd.bos.fileservice.BatchDownloadRequest;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.utils.FilePathCheckUtil;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Does the host's part (stand-in servers on 127.0.0.1, request context, tenant settings), then uses the attachment
 * file service as a platform module would.
 */
public class FileServiceExample {

    public static void main(String[] args) throws Exception {
        // Raises the JDK root logger to WARNING and switches log4j2 to its simple context, so
        // library logging stays quiet around the printed lines.
        Logger.getLogger("").setLevel(Level.WARNING);
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("enable_attachment_center", "false");
        File work = Files.createTempDirectory("fileservice-example").toFile();
        FileServer fileServer = new FileServer(new File(work, "fileserver"));
        // Integer.getInteger falls back to 0 when the fileserver.port property is unset or is not
        // a number.
        fileServer.start(Integer.getInteger("fileserver.port", 0));
        ConvertServer convertServer = new ConvertServer();
        convertServer.start(Integer.getInteger("convertserver.port", 0));
        RequestContext.getOrCreate().setTenantId("demo");
        RequestContext.getOrCreate().setAccountId("acct");
        // The key joins the tenant id set above with the attachmentServer. prefix and the url key
        // that AttachmentFileServiceConfig reads.
        System.setProperty("demo_attachmentServer.url", fileServer.getUrl());
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The upload folder is the tenant id, then the account id, then a six-digit year-month
            // segment from the current date.
            String dir = "/demo/acct/" + new SimpleDateFormat("yyyyMM").format(new Date()) + "/";
            // Every later call addresses the file by the string that upload returns.
            String report = service.upload(new FileItem("report.pdf", dir + "report.pdf",
                    new ByteArrayInputStream(ConvertServer.pdf("Quarterly report"))));
            String sheet = service.upload(new FileItem("sheet.xlsx", dir + "sheet.xlsx", new ByteArrayInputStream(xlsx())));
            System.out.println("uploaded " + report + ": " + service.getFileSize(report) + " bytes");
            System.out.println("uploaded " + sheet + ": " + service.getFileSize(sheet) + " bytes");

            ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
            service.download(report, downloaded, "example");
            System.out.println("downloaded " + report + ": " + downloaded.size() + " bytes");

            File zip = new File(work, "batch.zip");
            // One top-level entry plus a sheets directory that holds the workbook; null is passed
            // for that directory's nested directories.
            BatchDownloadRequest request = new BatchDownloadRequest(
                    new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("report.pdf", report) },
                    new BatchDownloadRequest.Dir[] { new BatchDownloadRequest.Dir("sheets",
                            new BatchDownloadRequest.File[] { new BatchDownloadRequest.File("sheet.xlsx", sheet) }, null) });
            // Closing the file stream here flushes the archive before it is reopened for reading
            // below.
            try (OutputStream out = new FileOutputStream(zip)) {
                service.batchDownload(request, out, "example");
            }
            try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                    System.out.println("batch download " + zip.getName() + " holds " + entry.getName());
                }
            }

            Map<String, Object> pdfPreview = service.preview("report.pdf", report, "example");
            // The PDF preview's result is a stream; it is read fully to get its length and is
            // closed by the try block.
            try (InputStream in = (InputStream) pdfPreview.get("result")) {
                System.out.println("preview report.pdf: " + pdfPreview.get("status") + ", " + IOUtils.toByteArray(in).length + " bytes");
            }
            Map<String, Object> xlsxPreview = service.preview("sheet.xlsx", sheet, "example");
            // The workbook preview's result is table content, printed through its string form.
            System.out.println("preview sheet.xlsx: " + xlsxPreview.get("status") + ", " + xlsxPreview.get("result"));

            System.out.println("path check " + report + ": " + FilePathCheckUtil.check(report).isLegal());
            // Checks a path whose first segment differs from the tenant id and prints the verdict
            // and the message.
            FilePathCheckUtil.FilePathCheckInfo other = FilePathCheckUtil.check("/other/acct/199901/x.pdf");
            System.out.println("path check /other/acct/199901/x.pdf: " + other.isLegal() + " " + other.getMsg());

            service.delete(report);
            service.delete(sheet);
            System.out.println("deleted, exists now: " + service.exists(report) + ", " + service.exists(sheet));
        } finally {
            fileServer.stop();
            convertServer.stop();
        }
    }

    /**
     * Builds a one-sheet workbook named Sales whose first row holds Q1 and 1200. write must finish
     * before toByteArray, and both resources close when the try ends.
     */
    private static byte[] xlsx() throws Exception {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFRow row = workbook.createSheet("Sales").createRow(0);
            row.createCell(0).setCellValue("Q1");
            row.createCell(1).setCellValue(1200);
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
