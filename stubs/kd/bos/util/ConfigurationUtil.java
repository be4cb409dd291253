// Stand-in for the host platform's configuration centre: the items are read from system properties.
package kd.bos.util;

public class ConfigurationUtil {
    public static Integer getInteger(String key, Integer defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }

    public static Long getLong(String key, Long defaultValue) {
        return Long.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }
}
