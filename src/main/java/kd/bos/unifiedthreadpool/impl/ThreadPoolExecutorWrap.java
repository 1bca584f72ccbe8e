/*
 * Adapts the package's ThreadPoolExecutor to ThreadExecutorService. Every execute and submit
 * overload ends in a lambda that restores a captured RequestContext on the worker and runs the
 * task inside a trace span. That lambda is passed through ThreadLifeCycleManager before reaching
 * the delegate with its task type name, while task-type registration calls pass straight through.
 */
package kd.bos.unifiedthreadpool.impl;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

/**
 * Wraps a ThreadPoolExecutor: each task restores the request context,
 * optionally sets the operation context, and runs inside a trace span.
 */
public class ThreadPoolExecutorWrap implements ThreadExecutorService {
    
    private ThreadPoolExecutor executor;
    
    public ThreadPoolExecutorWrap(ThreadPoolExecutor executor) {
        this.executor = executor;
    }
    
    /**
     * Returns the raw executor; tasks given to it directly skip the context restore and trace span
     * added by this class.
     */
    public ThreadPoolExecutor delegate() {
        return executor;
    }
    
    public void execute(Runnable command, String registeredTaskTypeName, RequestContext context) {
        this.execute(command, registeredTaskTypeName, context, null);
    }
    
    @Override
    public void execute(Runnable command, String registeredTaskTypeName, RequestContext context, OperationContext oc) {
        
        // With a null context a fresh one is created here on the submitting thread, at submission
        // time, not later on the worker.
        RequestContext rc = (context == null) ? RequestContextCreator.createForThreadPool() : context;
        
        executor.execute(ThreadLifeCycleManager.wrapRunnable(() -> {
            // Runs before the span opens so the tenant and account tags below read the restored
            // context; if it throws, no span is created and the command never runs.
            RequestContextCreator.restoreForThreadPool(rc);
            // Try-with-resources closes the span even when the command throws, and the exception
            // still propagates to the executor.
            try (TraceSpan span = Tracer.create("ThreadPool", "execute")) {
                span.addTag("threadName", Thread.currentThread().getName());
                span.addTag("tenantId", rc.getTenantId());
                span.addTag("accountId", rc.getAccountId());
                
                // The operation context is set only when one was given; with null this code
                // neither sets it nor adds the appId tag.
                if (oc != null) {
                    OperationContext.set(oc);
                    span.addTag("appId", oc.getAppId());
                }
                
                command.run();
            }
        }), registeredTaskTypeName);
    }
    
    /**
     * Passes a newly created context rather than null, which ends at the same result as the null
     * branch of the full overload.
     */
    public void execute(Runnable command, String registeredTaskTypeName) {
        this.execute(command, registeredTaskTypeName, RequestContextCreator.createForThreadPool());
    }
    
    public <T> Future<T> submit(Callable<T> task, String registeredTaskTypeName, RequestContext context) {
        return submit(task, registeredTaskTypeName, context, null);
    }
    
    @Override
    public <T> Future<T> submit(Callable<T> task, String registeredTaskTypeName, RequestContext context, OperationContext oc) {
        
        RequestContext rc = (context == null) ? RequestContextCreator.createForThreadPool() : context;
        
        // Same steps as execute, but the lambda returns the value of task.call() and goes through
        // wrapCallable, with the span named submit.
        return executor.submit(ThreadLifeCycleManager.wrapCallable(() -> {
            RequestContextCreator.restoreForThreadPool(rc);
            try (TraceSpan span = Tracer.create("ThreadPool", "submit")) {
                span.addTag("threadName", Thread.currentThread().getName());
                span.addTag("tenantId", rc.getTenantId());
                span.addTag("accountId", rc.getAccountId());
                
                if (oc != null) {
                    OperationContext.set(oc);
                    span.addTag("appId", oc.getAppId());
                }
                return task.call();
            }
        }), registeredTaskTypeName);
    }
    
    /**
     * Task-type methods only forward to the delegate, with no context or tracing.
     */
    @Override
    public void addTaskType(TaskType taskType) {
        executor.addTaskType(taskType);
    }
    
    @Override
    public void removeTaskType(String registeredTaskTypeName) {
        executor.removeTaskType(registeredTaskTypeName);
    }
    
    @Override
    public TaskType getTaskType(String registeredTaskTypeName) {
        return executor.getTaskType(registeredTaskTypeName);
    }
    
    @Override
    public List<TaskType> getAllTaskType() {
        return executor.getAllTaskType();
    }
    
    public <T> Future<T> submit(Callable<T> task, String registeredTaskTypeName) {
        return this.submit(task, registeredTaskTypeName, RequestContextCreator.createForThreadPool());
    }
    
    public Future<?> submit(Runnable task, String registeredTaskTypeName, RequestContext context) {
        return submit(task, registeredTaskTypeName, context, null);
    }
    
    /**
     * Runnable form of submit: mirrors the Callable version step by step, also names its span
     * submit, and returns the delegate's Future for the wrapped runnable.
     */
    public Future<?> submit(Runnable task, String registeredTaskTypeName, RequestContext context, OperationContext oc) {
        RequestContext rc = (context == null) ? RequestContextCreator.createForThreadPool() : context;
        
        return executor.submit(ThreadLifeCycleManager.wrapRunnable(() -> {
            RequestContextCreator.restoreForThreadPool(rc);
            try (TraceSpan span = Tracer.create("ThreadPool", "submit")) {
                span.addTag("threadName", Thread.currentThread().getName());
                span.addTag("tenantId", rc.getTenantId());
                span.addTag("accountId", rc.getAccountId());
                
                if (oc != null) {
                    OperationContext.set(oc);
                    span.addTag("appId", oc.getAppId());
                }
                
                task.run();
            }
        }), registeredTaskTypeName);
    }
    
    public Future<?> submit(Runnable task, String registeredTaskTypeName) {
        return this.submit(task, registeredTaskTypeName, RequestContextCreator.createForThreadPool());
    }
    
    /**
     * Static factory equal to calling the constructor; each call creates a new wrapper, even for
     * an executor already wrapped.
     */
    public static ThreadPoolExecutorWrap wrap(ThreadPoolExecutor executor) {
        return new ThreadPoolExecutorWrap(executor);
    }
}
