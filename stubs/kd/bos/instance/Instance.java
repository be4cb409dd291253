// Stand-in for the host platform's instance information.
package kd.bos.instance;

public class Instance {
    public static boolean isLightWeightDeploy() {
        return Boolean.getBoolean("lightweightdeploy");
    }
}
