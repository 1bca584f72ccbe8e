package kd.bos.util;

/**
 * Stand-in for the host platform's WebPortUtil: this node is a web node when the system property
 * kd.bos.isWebNode is "true".
 */
public class WebPortUtil {
    public static boolean isWebNode() {
        return Boolean.getBoolean("kd.bos.isWebNode");
    }
}
