package kd.bos.unifiedthreadpool.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.unifiedthreadpool.queue.TaskQueue;
import kd.bos.unifiedthreadpool.tasktype.FullTaskType;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pool engine. Each task waits in the queue of its task type; workers take the next one by
 * priority, within each type's thread limit. The pool grows from minThreadNum to maxThreadNum,
 * adds up to overflowThreadNum threads when a type's queue is full, and idle threads above
 * minThreadNum end after threadIdeMinutes.
 */
public class ThreadPoolExecutor {

    private static Logger logger = LoggerFactory.getLogger(ThreadPoolExecutor.class);

    private final String region;
    private final String poolName;
    private String description;
    private volatile ThreadPoolStrategyImpl strategy;
    private final TaskQueue queue;

    /**
     * Guards the workers, the idle count and the dispatch of tasks to workers.
     */
    private final ReentrantLock mainLock = new ReentrantLock();
    /**
     * Signalled when a task is queued, a held-back task may run, or the settings change.
     */
    private final Condition taskChanged = mainLock.newCondition();
    private final Set<Thread> workers = new HashSet<>();
    private int idleCount;
    /**
     * Idle workers that were signalled and have not got the lock back yet: they count in idleCount
     * but are no longer free for another task.
     */
    private int wakingCount;
    private volatile boolean shutdown;

    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final AtomicInteger activeCount = new AtomicInteger(0);
    private final AtomicLong completedTaskCount = new AtomicLong(0);
    private final AtomicLong rejectedTaskCount = new AtomicLong(0);

    public ThreadPoolExecutor(String region, String poolName, ThreadPoolStrategyImpl strategy) {
        this.region = region;
        this.poolName = poolName;
        this.strategy = strategy;
        this.queue = new TaskQueue(strategy.getFullTaskTypeList());
    }

    public String getRegion() {
        return region;
    }

    public String getPoolName() {
        return poolName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ThreadPoolStrategyImpl getStrategy() {
        return strategy;
    }

    public TaskQueue getQueue() {
        return queue;
    }

    public void execute(Runnable command, String taskTypeName) {
        FullTaskType type = queue.getTaskType(taskTypeName);
        if (type == null) {
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_TASK_TYPE,
                    "Task type [" + taskTypeName + "] is not registered!");
        }
        execute(new TypedTask(command, type));
    }

    /**
     * Takes the wrapper that execute(Runnable, String) makes, as rejection handlers hand it back.
     */
    public void execute(Runnable command) {
        if (!(command instanceof TypedTask) || ((TypedTask) command).taskType.isDeleted()) {
            throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_TASK_TYPE,
                    "The task has no registered task type!");
        }
        TypedTask task = (TypedTask) command;
        task.queuedTime = System.currentTimeMillis();
        mainLock.lock();
        try {
            if (!shutdown) {
                int poolSize = workers.size();
                if (poolSize < strategy.getMinThreadNum() && startWith(task)) {
                    return;
                }
                if (queue.offer(task.taskType, task)) {
                    if (idleCount == wakingCount && poolSize < strategy.getMaxThreadNum()) {
                        addWorker(null);
                    } else {
                        signalIdle();
                    }
                    return;
                }
                // The type's queue is full or the type can't run: an overflow thread may take it.
                if (poolSize < strategy.getMaxThreadNum() + strategy.getOverflowThreadNum() && startWith(task)) {
                    return;
                }
            }
        } finally {
            mainLock.unlock();
        }
        reject(task);
    }

    public <T> Future<T> submit(Callable<T> task, String taskTypeName) {
        FutureTask<T> future = new FutureTask<>(task);
        execute(future, taskTypeName);
        return future;
    }

    public Future<?> submit(Runnable task, String taskTypeName) {
        return submit(Executors.callable(task), taskTypeName);
    }

    /**
     * Drops the oldest waiting task of the given task's type.
     */
    public void pollTask(Runnable task) {
        queue.pollTask(((TypedTask) task).taskType);
    }

    public void addTaskType(TaskType taskType) {
        mainLock.lock();
        try {
            FullTaskType type = strategy.validateTaskType(FullTaskType.newTaskTypeFor(taskType));
            strategy.addFullTaskType(type);
            queue.addTaskType(type);
        } finally {
            mainLock.unlock();
        }
    }

    public void removeTaskType(String taskTypeName) {
        mainLock.lock();
        try {
            FullTaskType type = queue.getTaskType(taskTypeName);
            if (type == null || type.isImmutable()) {
                throw new UnifiedThreadPoolException(PoolErrorCode.ILLEGAL_TASK_TYPE,
                        "Task type [" + taskTypeName + "] is not registered or can't be modified!");
            }
            removeType(type);
        } finally {
            mainLock.unlock();
        }
    }

    public TaskType getTaskType(String taskTypeName) {
        FullTaskType type = queue.getTaskType(taskTypeName);
        return type == null ? null : FullTaskType.convert(type);
    }

    public List<TaskType> getAllTaskType() {
        return queue.getAllTaskType().stream().map(FullTaskType::convert).collect(Collectors.toList());
    }

    /**
     * Puts new settings in force on the running pool. Task types are matched by name: a mutable
     * type takes the new settings, an immutable one stays as it is, new names are added and
     * mutable types missing from the new strategy are removed.
     */
    public void setThreadPoolStrategy(ThreadPoolStrategyImpl newStrategy) {
        mainLock.lock();
        try {
            // The new strategy may carry no handler, as the one ThreadPoolHelper builds.
            if (newStrategy.getRejectedExecutionHandler() == null) {
                newStrategy.setRejectedExecutionHandler(strategy.getRejectedExecutionHandler());
            }
            Map<String, FullTaskType> newTypes = new LinkedHashMap<>();
            newStrategy.getFullTaskTypeList().forEach(type -> newTypes.put(type.getName(), type));
            List<FullTaskType> types = new ArrayList<>(newTypes.size());
            for (FullTaskType type : queue.getAllTaskType()) {
                FullTaskType newType = newTypes.remove(type.getName());
                if (type.isImmutable()) {
                    types.add(type);
                } else if (newType == null) {
                    removeType(type);
                } else {
                    type.setLimitType(newType.getLimitType())
                            .setMaxThreadRate(newType.getMaxThreadRate())
                            .setMaxThreadNum(newType.getMaxThreadNum())
                            .setTaskQueueMaxSize(newType.getTaskQueueMaxSize())
                            .setCanRun(newType.isCanRun());
                    queue.setPriority(type, newType.getPriority());
                    types.add(type);
                }
            }
            for (FullTaskType type : newTypes.values()) {
                queue.addTaskType(type);
                types.add(type);
            }
            newStrategy.setRegion(region);
            newStrategy.setPoolName(poolName);
            newStrategy.setFullTaskTypeList(types);
            strategy = newStrategy;
            // Idle threads check the new bounds, and tasks held back by a limit may run now.
            taskChanged.signalAll();
        } finally {
            mainLock.unlock();
        }
    }

    /**
     * New tasks are rejected; waiting tasks still run, then the threads end.
     */
    public void shutdown() {
        mainLock.lock();
        try {
            shutdown = true;
            taskChanged.signalAll();
        } finally {
            mainLock.unlock();
        }
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public int getPoolSize() {
        mainLock.lock();
        try {
            return workers.size();
        } finally {
            mainLock.unlock();
        }
    }

    public int getActiveCount() {
        return activeCount.get();
    }

    public long getCompletedTaskCount() {
        return completedTaskCount.get();
    }

    public long getRejectedTaskCount() {
        return rejectedTaskCount.get();
    }

    /**
     * Marks the type deleted and takes it out of the strategy and of dispatch. Its waiting tasks
     * don't run: they are dropped, and the futures of submitted ones are cancelled.
     */
    private void removeType(FullTaskType type) {
        type.delete();
        strategy.getFullTaskTypeList().remove(type);
        List<Runnable> waiting = queue.removeTaskType(type);
        for (Runnable task : waiting) {
            Runnable command = ((TypedTask) task).task;
            if (command instanceof Future) {
                ((Future<?>) command).cancel(false);
            }
        }
        logger.warn(String.format("uthreadpool,region:%s,poolname:%s task type %s removed, %s waiting tasks dropped.",
                region, poolName, type.getName(), waiting.size()));
    }

    /**
     * Starts a worker with the task when its type can run and is under its thread limit. Called
     * with the lock held.
     */
    private boolean startWith(TypedTask task) {
        if (task.taskType.isCanRun() && task.taskType.canSubmit()) {
            task.taskType.incrementActiveThreadCount();
            addWorker(task);
            return true;
        }
        return false;
    }

    /**
     * Wakes one idle worker, which no longer counts as free until it has the lock back. Called with
     * the lock held.
     */
    private void signalIdle() {
        if (wakingCount < idleCount) {
            wakingCount++;
        }
        taskChanged.signal();
    }

    private void addWorker(TypedTask firstTask) {
        Thread thread = new Thread(() -> work(firstTask),
                region + "_" + poolName + "-thread-" + threadNumber.getAndIncrement());
        // The pool has no owner to shut it down, so its threads don't keep the process alive.
        thread.setDaemon(true);
        workers.add(thread);
        thread.start();
    }

    private void work(TypedTask firstTask) {
        TypedTask task = firstTask == null ? takeTask() : firstTask;
        while (task != null) {
            runTask(task);
            task = takeTask();
        }
    }

    /**
     * Waits for the next task this worker may run; null when the worker is to end.
     */
    private TypedTask takeTask() {
        mainLock.lock();
        try {
            long idleNanos = TimeUnit.MINUTES.toNanos(strategy.getThreadIdeMinutes());
            for (;;) {
                TypedTask task = (TypedTask) queue.poll();
                if (task != null) {
                    task.taskType.incrementActiveThreadCount();
                    return task;
                }
                int poolSize = workers.size();
                boolean core = poolSize <= strategy.getMinThreadNum();
                if (shutdown || poolSize > strategy.getMaxThreadNum() + strategy.getOverflowThreadNum()
                        || (!core && idleNanos <= 0)) {
                    workers.remove(Thread.currentThread());
                    return null;
                }
                idleCount++;
                try {
                    if (core) {
                        taskChanged.await();
                    } else {
                        idleNanos = taskChanged.awaitNanos(idleNanos);
                    }
                } catch (InterruptedException e) {
                    // Only the pool's own threads wait here: an interrupt just means look again.
                } finally {
                    idleCount--;
                    if (wakingCount > 0) {
                        wakingCount--;
                    }
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    private void runTask(TypedTask task) {
        FullTaskType type = task.taskType;
        long start = System.currentTimeMillis();
        type.addInQueueTotalMilliTime(start - task.queuedTime);
        activeCount.incrementAndGet();
        try {
            task.run();
        } catch (Throwable e) {
            logger.error(String.format("uthreadpool,region:%s,poolname:%s task of type %s failed.",
                    region, poolName, type.getName()), e);
        } finally {
            activeCount.decrementAndGet();
            type.addExecutedTotalMilliTime(System.currentTimeMillis() - start);
            type.incrementExecutedTotalCount();
            completedTaskCount.incrementAndGet();
            mainLock.lock();
            try {
                type.decrementActiveThreadCount();
                // A task of this type held back by its limit may run now.
                if (type.size() > 0) {
                    signalIdle();
                }
            } finally {
                mainLock.unlock();
            }
        }
    }

    private void reject(TypedTask task) {
        task.taskType.incrementRejectedTotalCount();
        rejectedTaskCount.incrementAndGet();
        PoolRejectedExecutionHandler handler = strategy.getRejectedExecutionHandler();
        // The handler is for a full pool: no handler can place the task of a type that can't run.
        if (handler == null || !task.taskType.isCanRun()) {
            throw new RejectedExecutionException(String.format("uthreadpool,region:%s,poolname:%s task of type %s rejected.",
                    region, poolName, task.taskType.getName()));
        }
        handler.rejectedExecution(task, this);
    }

    /**
     * A task with its type and the time it was queued. Rejection handlers receive this wrapper.
     */
    private static final class TypedTask implements Runnable {
        private final Runnable task;
        private final FullTaskType taskType;
        private long queuedTime;

        private TypedTask(Runnable task, FullTaskType taskType) {
            this.task = task;
            this.taskType = taskType;
        }

        @Override
        public void run() {
            task.run();
        }
    }
}
