package kd.bos.unifiedthreadpool.api;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

/**
 * Unified thread pool task scheduling interface
 *
 */
public interface ThreadExecutorService {

    /**
     * Executes the given command at some time in the future. The command may
     * execute in a new thread, in a pooled thread, or in the calling thread,
     * at the discretion of the {@code Executor} implementation.
     *
     * @param command the runnable task
     * @param taskTypeName The task type name will be queued in the order in which the task type is registered.
     * @throws RejectedExecutionException if this task cannot be
     *         accepted for execution
     * @throws NullPointerException if command is null
     * @throws UnifiedThreadPoolException if the task type name is invalid
     */
    void execute(Runnable command, String taskTypeName, RequestContext ctx, OperationContext opCtx);

    /**
     * Submits a value-returning task for execution and returns a
     * Future representing the pending results of the task. The
     * Future's {@code get} method will return the task's result upon
     * successful completion.
     *
     * @param task the task to submit
     * @param taskTypeName The task type name will be queued in the order in which the task type is registered.
     * @param <T> the type of the task's result
     * @return a Future representing pending completion of the task
     * @throws UnifiedThreadPoolException if the task type name is invalid
     * @throws RejectedExecutionException if the task cannot be
     *         scheduled for execution
     * @throws NullPointerException if the task is null
     */
    <T> Future<T> submit(Callable<T> task, String taskTypeName, RequestContext ctx, OperationContext opCtx);

    /**
     * Adds a task type to this pool. The execute and submit contracts say a task type name that is
     * not valid raises UnifiedThreadPoolException.
     */
    void addTaskType(TaskType taskType);

    /**
     * Removes the task type registered under the given name.
     */
    void removeTaskType(String taskTypeName);

    /**
     * Looks up a registered task type by the name used in execute and submit.
     */
    TaskType getTaskType(String taskTypeName);

    /**
     * Lists every task type currently registered on this pool.
     */
    List<TaskType> getAllTaskType();
}
