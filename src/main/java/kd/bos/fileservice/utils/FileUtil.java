/*
 * Caches document previews on the attachment file service. A source stream is copied to a local
 * temp file and uploaded as the cached preview, together with a small properties ".meta" file
 * holding creation time and, when given, an id. getPreviewResult drives this order and then
 * reopens the cached file, passing it to the Excel preview when there is an id or returning it as
 * a PDF stream, under status and result keys. One FileService set in the static initialiser serves
 * every method. Other helpers format an offset date, read the id back, guess a text charset and
 * test an extension.
 */
package kd.bos.fileservice.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.resource.Resources;

import org.apache.commons.lang3.StringUtils;

public class FileUtil {

    public static final String FILE_DELETE_FAIL = "file delete fail";

    public static final String UTF_8 = "UTF-8";

    private static FileService fileService;
    private static Log logger;
    /**
     * Stored without a dot and compared case-insensitively by isExtExist.
     */
    private static final String[] exts = {
            "jpg", "jpeg", "gif", "bmp", "png", "dib", "rle", "emf", "jpe", "pcx", "dcx", "pic", "tga", "tif", "wmf", "jfif", "pdf", "pptx", "ppt", "doc", "docx", "xls", "xlsx", "txt"
    };

    static {
        fileService = FileServiceFactory.getAttachmentFileService();
        logger = LogFactory.getLog(FileUtil.class);
    }

    /**
     * Returns the date moved by days, formatted with the PreviewParams date pattern; the Calendar
     * keeps its own time value, so the passed Date is unchanged.
     */
    public static String makeOutDatetime(Date date, int days) {

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(date);
        // days may be negative, and month or year rollover is handled, e.g. Jan 30 plus 3 days
        // gives Feb 2.
        rightNow.add(Calendar.DATE, days);
        return new SimpleDateFormat(PreviewParams.Date_Formatter.getEnumName()).format(rightNow.getTime());
    }

    /**
     * Uploads the preview under cachePath, then a companion meta file beside it; a failed upload
     * surfaces as KDException uploadFailed. cacheFileName must contain '.', as both the meta name
     * and the temp prefix cut at the last dot: "abc.pdf" gives "abc.meta".
     */
    public static void savePreviewFile(String cachePath, String cacheFileName, long createTimeStamp, String id, InputStream in) throws IOException {
        FileItem fileItem = new FileItem(cacheFileName, cachePath, in);
        fileItem.setCreateNewFileWhenExists(true);
        try {
            fileService.upload(fileItem);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.uploadFailed, new Object[] { "save cacheFile failed in FileUtil:" + e });
        }
        String cacheFileCreateTime = cacheFileName.substring(0, cacheFileName.lastIndexOf('.')) + ".meta";
        // The temp file holding the properties text is created before branching, so both branches
        // delete it through the same path.
        File tempFile = File.createTempFile(cacheFileName.substring(0, cacheFileName.lastIndexOf('.')) + ".createTime", ".meta");
        String path = tempFile.getCanonicalPath();
        // With a non-blank id the meta records id, timestamp and formatted time; getId later reads
        // it back under the key "id".
        if (StringUtils.isNotBlank(id)) {
            FileOutputStream idOut = new FileOutputStream(tempFile);
            Properties idProperties = new Properties();
            idProperties.setProperty("id", id);
            idProperties.setProperty("timestamp", Long.toString(createTimeStamp));
            idProperties.setProperty("time", new SimpleDateFormat(PreviewParams.Date_Formatter.getEnumName()).format(new Date(createTimeStamp)));

            idProperties.store(idOut, "");
            // The upload reads the properties back from the file just written, so it sends exactly
            // what store produced.
            FileInputStream idInputStream = new FileInputStream(tempFile.getCanonicalPath());
            // The meta file goes into cachePath's directory: "/t/a/x/abc.pdf" gives
            // "/t/a/x/abc.meta". A cachePath without '/' yields the bare name.
            String idsCachePath = cachePath.substring(0, cachePath.lastIndexOf('/') + 1) + cacheFileCreateTime;
            FileItem idFileItem = new FileItem(cacheFileCreateTime, idsCachePath, idInputStream);
            idFileItem.setCreateNewFileWhenExists(true);
            try {
                fileService.upload(idFileItem);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[] { "save cacheIdFile failed in FileUtil:" + e });
            } finally {
                idInputStream.close();
                idOut.close();
                // The temp file goes whether or not the upload succeeded; a deletion failure is only
                // logged.
                File idFileToDelete = new File(path);
                if (idFileToDelete.exists())
                    if (!idFileToDelete.delete())
                        logger.warn(FILE_DELETE_FAIL);
            }
        } else {
            // Without an id only createTimeStamp and createTime are written, so getId on such a
            // meta file returns null.
            FileOutputStream dateOut = new FileOutputStream(tempFile);
            Properties dateProperties = new Properties();
            dateProperties.setProperty("createTimeStamp", Long.toString(createTimeStamp));
            dateProperties.setProperty("createTime", new SimpleDateFormat(PreviewParams.Date_Formatter.getEnumName()).format(new Date(createTimeStamp)));

            dateProperties.store(dateOut, "");
            FileInputStream dateInputStream = new FileInputStream(tempFile.getCanonicalPath());
            String datesCachePath = cachePath.substring(0, cachePath.lastIndexOf('/') + 1) + cacheFileCreateTime;
            FileItem dateFileItem = new FileItem(cacheFileCreateTime, datesCachePath, dateInputStream);
            dateFileItem.setCreateNewFileWhenExists(true);
            try {
                fileService.upload(dateFileItem);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[] { "save cacheDateFile failed in FileUtil:" + e });
            } finally {
                dateInputStream.close();
                dateOut.close();
                File dateFileToDelete = new File(path);
                if (dateFileToDelete.exists())
                    if (!dateFileToDelete.delete())
                        logger.warn(FILE_DELETE_FAIL);
            }
        }
    }

    /**
     * Loads the file at path as Java properties and returns its "id", or null when that key is
     * absent; any read or parse failure becomes KDException downloadFailed, and the stream is
     * closed either way.
     */
    public static String getId(String path) {
        String line = "";
        InputStream in = null;
        Properties properties = null;
        try {
            in = fileService.getInputStream(path);
            properties = new Properties();
            properties.load(in);
            line = properties.getProperty("id");
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, new Object[] { "get File content failed in FileUtil:" + e });
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
        }
        return line;
    }

    /**
     * Copies the stream one byte at a time into a temp file and returns its canonical path; the
     * caller owns and deletes the file, and in is not closed here. fileName needs a '.': "r.pdf"
     * gives prefix "r" and suffix ".pdf". The fixed "previewcache_" start keeps the prefix over
     * the three characters File.createTempFile requires.
     */
    public static String writeFileToDisk(InputStream in, String fileName) throws IOException {
        String prefix = fileName.substring(0, fileName.lastIndexOf('.'));
        String ext = fileName.substring(fileName.lastIndexOf('.'));
        File tempFile = File.createTempFile("previewcache_" + prefix, ext);
        String path = tempFile.getCanonicalPath();
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            int len = 0;
            while ((len = in.read()) != -1) {
                out.write(len);
            }
        } finally {
            out.close();
        }
        logger.info(String.format("临时文件的路径为%s", tempFile.getCanonicalPath()));
        return path;
    }

    /**
     * Steps run in order: copy to disk, upload the cache and its meta, then reopen from cachePath.
     * A disk failure returns at once with status ERROR. A non-null id gives the Excel preview's
     * map with XLSX_SUCCESS; otherwise PDF_SUCCESS carries the open cache stream, which the caller
     * must close.
     */
    public static Map<String, Object> getPreviewResult(InputStream in, String fileName, String cachePath, String cacheFileName, String id) {
        InputStream cacheIn = null;
        InputStream browserIn = null;
        String tmpfilePath = null;
        Map<String, Object> previewResult = new HashMap<>();
        Map<String, Object> result = new HashMap<>();
        try {
            try {
                // The local copy gives savePreviewFile a file-backed stream; the finally block
                // deletes it whatever the outcome.
                tmpfilePath = writeFileToDisk(in, fileName);
                cacheIn = new FileInputStream(tmpfilePath);
            } catch (Exception e) {
                result = ExceptionUtil.setErrorInfo(Resources.getString("云盘转换流缓存到磁盘中失败:", "FileUtil_0", "bos-fileservice-sdk", new Object[0]) + e);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                return previewResult;
            }
            try {
                savePreviewFile(cachePath, cacheFileName, new Date().getTime(), id, cacheIn);
            } catch (Exception e) {
                result = ExceptionUtil.setErrorInfo(Resources.getString("pdf流缓存到文件服务器中失败:", "FileUtil_1", "bos-fileservice-sdk", new Object[0]) + e);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            }
            // The cache is read back from the service, not from the local copy, and this stream is
            // left open for the caller.
            browserIn = fileService.getInputStream(cachePath);
            if (id != null) {
                result = ExcelPreviewFactory.getExcelPreview().preview(id, browserIn);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            } else {
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), browserIn);
            }
            return previewResult;
        } finally {
            try {
                if (cacheIn != null)
                    cacheIn.close();
            } catch (Exception e) {
                logger.error(e);
            }
            if ((tmpfilePath != null) && (tmpfilePath.length() > 0)) {
                File file = new File(tmpfilePath);
                if ((file.exists()) &&
                        (!file.delete())) {
                    logger.warn(FILE_DELETE_FAIL);
                }
            }
        }
    }

    // 根据BOM及UTF-8字节序列判断编码，默认GBK
    public static String getFilecharset(InputStream in) {
        // The result stays GBK unless a byte-order mark is found or a valid three-byte UTF-8
        // sequence appears before any byte the scan rejects.
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];
        BufferedInputStream bfIn = new BufferedInputStream(in);
        try {
            boolean checked = false;
            // in is wrapped here, so bytes buffered by the wrapper are lost to the caller; reset
            // rewinds the wrapper so the scan re-reads from the first byte.
            bfIn.mark(0);
            int read = bfIn.read(first3Bytes, 0, 3);
            if (read == -1)
                return charset;
            // Compared as signed Java bytes: -1,-2 is 0xFF 0xFE, -2,-1 is 0xFE 0xFF and
            // -17,-69,-65 is 0xEF 0xBB 0xBF, the UTF-16LE, UTF-16BE and UTF-8 byte-order marks.
            if ((first3Bytes[0] == -1) && (first3Bytes[1] == -2)) {
                charset = "UTF-16LE";
                checked = true;
            } else if ((first3Bytes[0] == -2) && (first3Bytes[1] == -1)) {
                charset = "UTF-16BE";
                checked = true;
            } else if ((first3Bytes[0] == -17) && (first3Bytes[1] == -69) && (first3Bytes[2] == -65)) {
                charset = "UTF-8";
                checked = true;
            }
            bfIn.reset();
            if (!checked) {
                // read() yields unsigned values. Bytes under 128 are skipped, and one of 240 or
                // more, or a stray 128–191, ends the scan as GBK. A 192–223 lead plus one
                // continuation lets the scan go on; a 224–239 lead ends it, as UTF-8 only if two
                // continuations follow. So 228, 184, 173 gives UTF-8, while 65, 66, 200, 150
                // reaches the end as GBK.
                while ((read = bfIn.read()) != -1) {
                    if ((read >= 240) || ((128 <= read) && (read <= 191))) {
                        break;
                    }
                    if ((192 <= read) && (read <= 223)) {
                        read = bfIn.read();
                        if ((128 <= read) && (read <= 191)) {
                            continue;
                        }
                        break;
                    }
                    if ((224 <= read) && (read <= 239)) {
                        read = bfIn.read();
                        if ((128 <= read) && (read <= 191)) {
                            read = bfIn.read();
                            if ((128 <= read) && (read <= 191)) {
                                charset = "UTF-8";
                            }
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return charset;
    }

    // 同getFilecharset，判断后将流重置到读取前的位置
    public static String getFilecharsetNew(InputStream in) {
        // Unlike getFilecharset, a mark-supporting in is used directly, so after the final reset
        // the caller rereads from the start, any byte-order mark included.
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];
        InputStream inputStream = null;
        if (in.markSupported()) {
            inputStream = in;
        } else {
            inputStream = new BufferedInputStream(in);
        }
        try {
            boolean checked = false;
            // A limit of Integer.MAX_VALUE keeps the mark valid however far the scan reads, so the
            // final reset can rewind.
            inputStream.mark(Integer.MAX_VALUE);
            int read = inputStream.read(first3Bytes, 0, 3);
            // An empty stream returns before any reset; nothing was consumed.
            if (read == -1) {
                return charset;
            }
            if (first3Bytes[0] == -1 && first3Bytes[1] == -2) {
                charset = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == -2 && first3Bytes[1] == -1) {
                charset = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == -17 && first3Bytes[1] == -69 && first3Bytes[2] == -65) {
                charset = "UTF-8";
                checked = true;
            }
            // The stream is rewound for the byte scan only when no byte-order mark was found; the
            // scan classifies bytes as in getFilecharset.
            if (!checked) {
                inputStream.reset();
                while ((read = inputStream.read()) != -1) {
                    if ((read >= 240) || ((128 <= read) && (read <= 191))) {
                        break;
                    }
                    if ((192 <= read) && (read <= 223)) {
                        read = inputStream.read();
                        if ((128 <= read) && (read <= 191)) {
                            continue;
                        }
                        break;
                    }
                    if ((224 <= read) && (read <= 239)) {
                        read = inputStream.read();
                        if ((128 <= read) && (read <= 191)) {
                            read = inputStream.read();
                            if ((128 <= read) && (read <= 191)) {
                                charset = "UTF-8";
                            }
                        }

                        break;
                    }
                }
            }
            //将inputStream重置到读取前的位置
            inputStream.reset();
        } catch (Exception e) {
            logger.error(e);
        } 
        return charset;
    }

    /**
     * Expects the extension without a dot: "PDF" matches and ".pdf" does not; null returns false.
     */
    public static boolean isExtExist(String targetExt) {
        for (String ext : exts) {
            if (ext.equalsIgnoreCase(targetExt)) {
                return true;
            }
        }
        return false;
    }
}
