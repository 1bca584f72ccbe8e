package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * This factory class is used to create a thread pool policy object.
 */
public class ThreadPoolStrategyFactory {
    /**
     * Returns the ThreadPoolStrategyImpl that ThreadPoolFactory.create casts the strategy to.
     */
    public static ThreadPoolStrategy create(){
        return ThreadPoolStrategyImpl.build();
    }
}
