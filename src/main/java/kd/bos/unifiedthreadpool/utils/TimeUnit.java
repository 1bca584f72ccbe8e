/*
 * A single unit, MINUTES, in which thread idle time is given.
 */
package kd.bos.unifiedthreadpool.utils;

/**
 * 线程空闲时间的单位，threadIdeMinutes 以分钟计
 **/
public enum TimeUnit
{
    MINUTES
}
