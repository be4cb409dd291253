// Stand-in for the host platform's error codes, only those that the file service uses.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode uploadFailed = new ErrorCode("bos.uploadFailed", "upload failed: {0}");
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "download failed: {0}");
    public static final ErrorCode deleteFailed = new ErrorCode("bos.deleteFailed", "delete failed: {0}");
    public static final ErrorCode uploadExtentionNotAllowed = new ErrorCode("bos.uploadExtentionNotAllowed",
            "extension not allowed: {0}");
    public static final ErrorCode fileserviceException = new ErrorCode("bos.fileserviceException",
            "file service error: {0}");
}
