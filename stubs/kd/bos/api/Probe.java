// Stand-in for the host platform's monitoring probe: the hook does nothing here.
package kd.bos.api;

public class Probe {
    public static void touch(String name) {
        // no monitoring outside the platform
    }
}
