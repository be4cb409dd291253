/*
 * Builds a new mutable map with a single entry: the given error text stored under the key
 * errorInfo. PreviewTest reads this map back as the result of an error preview.
 */
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 预览失败时放入结果中的错误信息。
 */
public class ExceptionUtil {

    public static final String ERROR_INFO = "errorInfo";

    public static Map<String, Object> setErrorInfo(String errorInfo) {
        Map<String, Object> result = new HashMap<>();
        result.put(ERROR_INFO, errorInfo);
        return result;
    }
}
