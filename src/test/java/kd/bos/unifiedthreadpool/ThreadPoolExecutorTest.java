/*
 * Drives ThreadPoolExecutor through the service API. The tests check context passing, priority
 * order, per-type thread limits, pool growth and overflow, futures, task types changed on a live
 * pool, and the three rejection outcomes. Most tests occupy the pool's only thread with block so
 * that later tasks queue, then open the gate and check the order or counts that result.
 */
package kd.bos.unifiedthreadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutorWrap;
import kd.bos.unifiedthreadpool.policy.DiscardOldestPolicy;
import kd.bos.unifiedthreadpool.policy.DiscardPolicy;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

import org.junit.Test;

public class ThreadPoolExecutorTest extends PoolTestSupport {

    @Test
    public void executeRunsOnPoolThreadsWithTheCallersContexts() throws Exception {
        // One thread and a type limited to one task, so every task runs on thread-1 in the order
        // executed.
        ThreadExecutorService service = pool(1, 1, 0, null, type("t", Priority.ONE, 1, 10));
        RequestContext given = new RequestContext();
        given.setTenantId("given");
        OperationContext operation = new OperationContext();
        operation.setAppId("app");
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        Runnable record = () -> seen.add(Thread.currentThread().getName() + "|" + RequestContext.get().getTenantId()
                + "|" + (OperationContext.get() == null ? null : OperationContext.get().getAppId()));

        // The given request and operation contexts are the ones the task sees.
        service.execute(record, "t", given, operation);
        // runTask logs this exception and the worker carries on, so the next task still runs on
        // thread-1.
        service.execute(() -> {
            throw new IllegalStateException("a failing task");
        }, "t", null, null);
        RequestContext callers = new RequestContext();
        callers.setTenantId("caller");
        // The caller's context is set only around execute and cleared right after, so the task
        // sees "caller" although the main thread holds no context by the time it runs.
        RequestContext.set(callers);
        try {
            service.execute(record, "t", null, null);
        } finally {
            RequestContext.set(null);
        }
        // The name follows addWorker's pattern region_pool-thread-N; the failing task adds nothing
        // to the queue.
        assertEquals("bos_common-thread-1|given|app", seen.poll(10, TimeUnit.SECONDS));
        assertEquals("bos_common-thread-1|caller|null", seen.poll(10, TimeUnit.SECONDS));
        // An unregistered type throws before anything is queued.
        assertThrows(UnifiedThreadPoolException.class, () -> service.execute(record, "unknown", null, null));
    }

    @Test
    public void waitingTasksRunByPriorityAndTypesOfOnePriorityTakeTurns() throws Exception {
        ThreadExecutorService service = pool(1, 1, 0, null, type("block", Priority.FIVE, 1, 10),
                type("a", Priority.TWO, 1, 10), type("b", Priority.TWO, 1, 10), type("high", Priority.TEN, 1, 10));
        // The single thread is held by a FIVE task, so everything executed next waits in the
        // queue.
        block(service, "block");
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        for (String name : Arrays.asList("a", "a", "b", "b", "high")) {
            service.execute(() -> order.add(name), name, null, null);
        }
        openGate();
        await(() -> order.size() == 5);
        // When the gate opens, poll takes TEN first, then the two TWO types in turn: a, b, a, b.
        assertEquals(Arrays.asList("high", "a", "b", "a", "b"), order);
    }

    @Test
    public void aTypeNeverRunsMoreTasksAtOnceThanItsLimit() throws Exception {
        // Four threads, but the type allows two at once. The first two executes each start a
        // worker; from the third on, startWith refuses and the tasks are queued for workers that
        // stay waiting.
        ThreadExecutorService service = pool(4, 4, 0, null, type("limited", Priority.ONE, 2, 10));
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 5; i++) {
            service.execute(() -> {
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                waitForGate();
                running.decrementAndGet();
                done.incrementAndGet();
            }, "limited", null, null);
        }
        await(() -> running.get() == 2);
        // The three held-back tasks wait in the queue while two run.
        assertEquals(3, executor().getQueue().size());
        openGate();
        await(() -> done.get() == 5);
        // When a running task ends, runTask frees a slot and signals an idle worker, so the peak
        // never passes two.
        assertEquals(2, most.get());
    }

    /**
     * Executes tasks of type "t" back to back that hold their threads until released, and gives the
     * pool's threads, active threads and waiting tasks once they have started.
     */
    private static List<Integer> startBackToBack(ThreadExecutorService service, int tasks, CountDownLatch release)
            throws InterruptedException {
        CountDownLatch started = new CountDownLatch(tasks);
        for (int i = 0; i < tasks; i++) {
            service.execute(() -> {
                started.countDown();
                waitFor(release);
            }, "t", null, null);
        }
        // The result is ignored: if some tasks never start, the snapshot below shows it.
        started.await(10, TimeUnit.SECONDS);
        ThreadPoolInfo info = ThreadPoolHelper.getThreadPoolInfo(REGION, POOL);
        return Arrays.asList(info.getCurrentThreadNum(), info.getActiveThreadNum(), info.getWaitingTaskCount());
    }

    @Test
    public void busyThreadsGrowThePoolAndIdleOnesAreReused() throws Exception {
        // With fewer than two threads, each of these two executes starts its own worker.
        ThreadExecutorService service = pool(2, 3, 0, null, type("t", Priority.ONE, 3, 10));
        Set<Thread> threads = ConcurrentHashMap.newKeySet();
        for (int i = 0; i < 2; i++) {
            service.execute(() -> threads.add(Thread.currentThread()), "t", null, null);
        }
        // Both threads wait for a task, not for the lock.
        BooleanSupplier idle = () -> threads.size() == 2
                && threads.stream().allMatch(t -> LockSupport.getBlocker(t) instanceof Condition);
        await(idle);
        CountDownLatch first = new CountDownLatch(1);
        // With two idle threads, the first task signals one (wakingCount 1) and the second signals
        // the other (wakingCount 2), so the pool stays at 2.
        assertEquals(Arrays.asList(2, 2, 0), startBackToBack(service, 2, first));
        first.countDown();
        // Both threads must be idle again so the next round starts from the same state.
        await(idle);
        CountDownLatch second = new CountDownLatch(1);
        try {
            // Three tasks: two wake the idle threads, then idleCount equals wakingCount at 2 and 2
            // < 3, so the third adds a worker.
            assertEquals(Arrays.asList(3, 3, 0), startBackToBack(service, 3, second));
        } finally {
            // Released in finally so the held threads end even when the assertion fails.
            second.countDown();
        }
    }

    @Test
    public void aFullQueueGetsAnOverflowThread() throws Exception {
        ThreadExecutorService service = pool(1, 1, 1, null, type("t", Priority.ONE, 2, 1));
        // One core thread with queue size 1 and a type limit of 2: the blocked task holds thread 1
        // with the type's count at 1.
        block(service, "t");
        // The queue accepts this one, but no thread is idle and the pool is at its maximum, so it
        // waits.
        service.execute(() -> { }, "t", null, null);
        CountDownLatch overflowRan = new CountDownLatch(1);
        // The queue is full, but the pool is below 1 + 1 and the type below its limit of 2, so an
        // overflow thread starts with this task.
        service.execute(overflowRan::countDown, "t", null, null);
        assertTrue(overflowRan.await(10, TimeUnit.SECONDS));
        // One core thread plus one overflow thread.
        assertEquals(2, executor().getPoolSize());
    }

    @Test
    public void submitHandsBackResultsAndExceptions() throws Exception {
        ThreadExecutorService service = pool(1, 2, 0, null, type("t", Priority.ONE, 2, 10));
        // FutureTask keeps the callable's result, and get hands it back.
        assertEquals("result", service.submit(() -> "result", "t", null, null).get(10, TimeUnit.SECONDS));
        // FutureTask catches the exception, so runTask logs nothing and get wraps it in
        // ExecutionException.
        Future<Object> failed = service.submit(() -> {
            throw new IOException("broken");
        }, "t", null, null);
        ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
        assertEquals("broken", e.getCause().getMessage());
        AtomicBoolean ran = new AtomicBoolean();
        // The Runnable form resolves to null once the task has run.
        assertNull(((ThreadPoolExecutorWrap) service).submit(() -> ran.set(true), "t").get(10, TimeUnit.SECONDS));
        assertTrue(ran.get());
    }

    @Test
    public void taskTypesAreManagedOnALivePool() throws Exception {
        ThreadExecutorService service = pool(1, 4, 0, null, type("base", Priority.FIVE, 1, 10),
                type("fixed", Priority.ONE, 1, 10).setImmutable(true));
        service.addTaskType(new TaskType("rate", Priority.SEVEN, ThreadLimitedModel.RATE, 0.5, 20));
        service.addTaskType(type("count", Priority.THREE, 3, 30));
        // A name already registered is refused.
        assertThrows(UnifiedThreadPoolException.class, () -> service.addTaskType(type("count", Priority.ONE, 1, 1)));

        TaskType rate = service.getTaskType("rate");
        // The rate reads back as the float 0.5f, and the queue size as 20.
        assertEquals(Arrays.asList(Priority.SEVEN, ThreadLimitedModel.RATE, 0.5f, 20), Arrays.asList(rate.getPriority(),
                rate.getThreadLimitedModel(), rate.getThreadLimitedValue(), rate.getTaskQueueMaxSize()));
        assertEquals(3, service.getTaskType("count").getThreadLimitedValue());
        // Names come highest priority first: SEVEN, FIVE, THREE, ONE.
        assertEquals(Arrays.asList("rate", "base", "count", "fixed"), names(service));
        assertEquals("ok", service.submit(() -> "ok", "count", null, null).get(10, TimeUnit.SECONDS));

        service.removeTaskType("count");
        assertNull(service.getTaskType("count"));
        // Once removed, the name is unknown to execute as well.
        assertThrows(UnifiedThreadPoolException.class, () -> service.execute(() -> { }, "count", null, null));
        // An immutable type cannot be removed.
        assertThrows(UnifiedThreadPoolException.class, () -> service.removeTaskType("fixed"));
    }

    @Test
    public void removingATypeCancelsItsWaitingTasks() throws Exception {
        ThreadExecutorService service = pool(1, 1, 0, null, type("base", Priority.ONE, 1, 10),
                type("gone", Priority.ONE, 1, 10));
        block(service, "base");
        // The single thread is busy and the pool is at its maximum, so this future waits in the
        // queue of "gone".
        Future<String> waiting = service.submit(() -> "never", "gone", null, null);
        service.removeTaskType("gone");
        // removeType drains the waiting FutureTask and cancels it instead of running it.
        assertTrue(waiting.isCancelled());
        // removeMapping lowered the priority's count, so nothing is counted as waiting.
        assertEquals(0, executor().getQueue().size());
    }

    /**
     * One task runs, one waits in the type's full queue, and a third comes while the type is at its
     * limit: the third is rejected. Gives the tasks that ran besides the first.
     */
    private List<String> rejectThird(PoolRejectedExecutionHandler handler) throws Exception {
        // One core thread plus one overflow, with a type limit of 1 and a queue of 1.
        ThreadExecutorService service = pool(1, 1, 1, handler, type("t", Priority.ONE, 1, 1));
        block(service, "t");
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        service.execute(() -> ran.add("second"), "t", null, null);
        try {
            // The queue is full and startWith refuses because the type is at its limit of 1, so
            // reject runs. It raises both counters before calling the handler or throwing.
            service.execute(() -> ran.add("third"), "t", null, null);
        } finally {
            // In finally, the counters are checked and the gate opened even when execute throws.
            ThreadPoolInfo info = ThreadPoolHelper.getThreadPoolInfo(REGION, POOL);
            assertEquals(1, info.getRejectedTotalCount());
            assertEquals(1, info.getTaskTypeList().get(0).getRejectedTotalCount());
            openGate();
        }
        // Two tasks complete: the blocked first and whichever of the second or third stayed
        // queued.
        await(() -> executor().getCompletedTaskCount() == 2);
        return ran;
    }

    @Test
    public void withoutAHandlerARejectedTaskThrows() {
        // A null handler means the exception from execute propagates out of rejectThird.
        assertThrows(RejectedExecutionException.class, () -> rejectThird(null));
    }

    @Test
    public void discardPolicyDropsTheRejectedTask() throws Exception {
        // The third task is dropped, so only the queued second runs.
        assertEquals(Arrays.asList("second"), rejectThird(new DiscardPolicy()));
    }

    @Test
    public void discardOldestPolicyDropsTheOldestWaitingTask() throws Exception {
        // The waiting second task gives way, and the third takes its queue slot and runs.
        assertEquals(Arrays.asList("third"), rejectThird(new DiscardOldestPolicy()));
    }
}
