// Stand-in for the host platform's multi-language resources: returns the given text, formatted with the args.
package kd.bos.util.resource;

import java.text.MessageFormat;

public class Resources {
    public static String getString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
