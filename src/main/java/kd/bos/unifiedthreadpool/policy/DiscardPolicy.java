/*
 * Rejection handler that drops the rejected task: rejectedExecution does nothing, so the task is
 * neither run nor reported.
 */
package kd.bos.unifiedthreadpool.policy;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;

/**
 * 丢弃最新的任务
 **/
public class DiscardPolicy implements PoolRejectedExecutionHandler
{

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor)
    {

    }
}
