/*
 * Holds the module name that AssertWithLog puts at the start of each logged error.
 */
package kd.bos.unifiedthreadpool.utils;

public class Constants
{
    /**
     * 当前模块名称
     */
    public static final String MODULE_NAME = "pthreadpools";
}
