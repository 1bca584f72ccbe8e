package kd.bos.util;

/**
 * Stand-in for the host platform's StringUtils.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
