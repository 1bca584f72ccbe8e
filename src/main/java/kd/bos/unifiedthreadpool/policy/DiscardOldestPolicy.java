/*
 * Rejection handler that, unless the executor is shut down, calls the executor's pollTask with the
 * rejected task and then resubmits that task through execute.
 */
package kd.bos.unifiedthreadpool.policy;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

/**
 * 丢掉最老的任务
 **/
public class DiscardOldestPolicy implements PoolRejectedExecutionHandler
{
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
    {
        // On a shut-down executor the task is dropped without notice.
        if (!e.isShutdown())
        {
            e.pollTask(r);
            e.execute(r);
        }
    }
}
