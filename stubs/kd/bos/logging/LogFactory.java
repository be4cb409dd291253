// Stand-in for the host platform's log factory.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }
}
