/*
 * Gives the tests one shared pool, bos/common, built from the settings each test passes, plus
 * helpers that wait on conditions and park tasks on a gate. Each test instance has its own gate
 * latch. After each test the gate is opened first, so any still-blocked task returns, and only
 * then is the pool removed so the next test can create it again under the same names.
 */
package kd.bos.unifiedthreadpool;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.unifiedthreadpool.helper.ThreadPoolManager;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

import org.junit.After;

/**
 * Pools for the tests: bos/common from the shipped config file, removed after each test.
 */
public abstract class PoolTestSupport {
    protected static final String REGION = "bos";
    protected static final String POOL = "common";

    private final CountDownLatch gate = new CountDownLatch(1);

    @After
    public void removePool() {
        // Opening the gate before removal lets parked tasks end at once rather than holding
        // threads until their ten-second timeout.
        gate.countDown();
        ThreadPoolHelper.removeThreadPool(REGION, POOL);
    }

    protected static ThreadExecutorService pool(int min, int max, int overflow, PoolRejectedExecutionHandler handler,
            TaskType... types) {
        // A null handler makes a rejected task throw RejectedExecutionException from execute.
        return ThreadPoolFactory.create(REGION, POOL, ThreadPoolStrategyFactory.create().setMinThreadNum(min)
                .setMaxThreadNum(max).setOverflowThreadNum(overflow).setRejectedExecutionHandler(handler)
                .register(Arrays.asList(types)));
    }

    protected static TaskType type(String name, Priority priority, int threads, int queueSize) {
        // Every test type limits threads by count: threads is that limit and queueSize the type's
        // queue capacity.
        return new TaskType(name, priority, ThreadLimitedModel.NUMBER, threads, queueSize);
    }

    protected static List<String> names(ThreadExecutorService service) {
        return service.getAllTaskType().stream().map(TaskType::getName).collect(Collectors.toList());
    }

    protected static ThreadPoolExecutor executor() {
        // Reaches the engine behind the service, whose queue size, pool size and completed count
        // the tests read directly.
        return ThreadPoolManager.getExecutor(REGION, POOL);
    }

    /**
     * Waits at most ten seconds for the condition.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Checks the condition every 5 ms and fails the assertion once ten seconds have passed.
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /**
     * Runs a task of the type that holds its thread until the test opens the gate (or ends).
     */
    protected void block(ThreadExecutorService service, String taskType) throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        service.execute(() -> {
            started.countDown();
            waitForGate();
        }, taskType, null, null);
        // Waiting for the start means the type's thread is really occupied when block returns, so
        // later tasks of a full pool must queue.
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    protected void waitForGate() {
        waitFor(gate);
    }

    /**
     * Waits at most ten seconds for the latch to open.
     */
    protected static void waitFor(CountDownLatch latch) {
        try {
            // A timeout returns silently, so callers check their own results afterwards.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then returns as if the wait had ended.
            Thread.currentThread().interrupt();
        }
    }

    protected void openGate() {
        // Counting down an already open latch has no effect, so removePool may open it again.
        gate.countDown();
    }
}
