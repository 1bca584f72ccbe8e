package kd.bos.instance;

/**
 * Stand-in for the host platform's Instance: web and microservices run in one process when the
 * system property kd.bos.isWebMserviceInOne is "true".
 */
public class Instance {
    public static boolean isWebMserviceInOne() {
        return Boolean.getBoolean("kd.bos.isWebMserviceInOne");
    }
}
