/*
 * Exercises ThreadPoolHelper, which reads and changes a live pool. getThreadPoolInfo reports
 * pool-wide and per-type figures, and setThreadPoolConfig applies a ThreadPoolInfo to a pool that
 * already exists. removeThreadPool drops a pool, so the next create builds a fresh one. The
 * typeInfo and config builders produce the same ThreadPoolInfo shape the helper returns.
 */
package kd.bos.unifiedthreadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.ThreadPoolStrategyException;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.unifiedthreadpool.helper.vo.TaskTypeInfo;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.policy.DiscardOldestPolicy;
import kd.bos.unifiedthreadpool.policy.DiscardPolicy;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;

import org.junit.Test;

public class ThreadPoolHelperTest extends PoolTestSupport {

    /**
     * Builds a type entry that may run, with its thread limit given as text, the same form
     * getMaxThreadLimit returns.
     */
    private static TaskTypeInfo typeInfo(String name, int priority, String threads, int queueSize) {
        TaskTypeInfo info = new TaskTypeInfo();
        info.setTaskName(name);
        info.setPriority(priority);
        info.setLimitType(1);
        info.setMaxThreadLimit(threads);
        info.setTaskQueueMaxSize(queueSize);
        info.setCanRun(true);
        return info;
    }

    /**
     * Every config names REGION and POOL with a minimum of 1 and a maximum of 2 threads, so
     * applying it shrinks any larger pool.
     */
    private static ThreadPoolInfo config(TaskTypeInfo... types) {
        ThreadPoolInfo config = new ThreadPoolInfo();
        config.setCloudId(REGION);
        config.setPoolName(POOL);
        config.setMinThreadNum(1);
        config.setMaxThreadNum(2);
        config.setThreadIdeTime(1);
        config.setTaskTypeList(Arrays.asList(types));
        return config;
    }

    @Test
    public void infoGivesThePoolsAndEachTypesFigures() throws Exception {
        ThreadExecutorService service = pool(2, 2, 0, null, type("fast", Priority.TEN, 2, 10),
                type("slow", Priority.ONE, 1, 10));
        for (int i = 0; i < 3; i++) {
            service.submit(() -> null, "fast", null, null).get(10, TimeUnit.SECONDS);
        }
        // One slow task stays busy while a second slow task waits, even though the pool has a free
        // thread. The slow type's own limit keeps it queued, which gives 1 active thread and 1
        // waiting task for slow.
        block(service, "slow");
        service.execute(() -> { }, "slow", null, null);
        // get() can return before the pool's completed count moves, so the test waits for the
        // count to reach 3 before reading figures.
        await(() -> executor().getCompletedTaskCount() == 3);

        ThreadPoolInfo info = ThreadPoolHelper.getThreadPoolInfo(REGION, POOL);
        assertEquals("Basic platform", info.getCloudDes());
        // The 3 executed tasks are the fast ones, since the slow ones are still busy or queued.
        // Two threads with one busy give the 0.5 load checked next.
        assertEquals(Arrays.asList(2, 1, 1, 3L, 0L, 2), Arrays.asList(info.getCurrentThreadNum(),
                info.getActiveThreadNum(), info.getWaitingTaskCount(), info.getExecutedTotalCount(),
                info.getRejectedTotalCount(), info.getTaskTypeNum()));
        assertEquals(0.5, info.getThreadLoad(), 0);
        // Types come back highest priority first, so fast, at TEN, precedes slow, at ONE.
        TaskTypeInfo fast = info.getTaskTypeList().get(0);
        assertEquals(Arrays.asList("fast", 10, "2", 3L), Arrays.asList(fast.getTaskName(), fast.getPriority(),
                fast.getMaxThreadLimit(), fast.getExecutedTotalCount()));
        TaskTypeInfo slow = info.getTaskTypeList().get(1);
        assertEquals(Arrays.asList(1, 1), Arrays.asList(slow.getActiveThreadCount(), slow.getWaitingTaskCount()));
        assertTrue(ThreadPoolHelper.getAllThreadPoolInfo().stream()
                .anyMatch(i -> REGION.equals(i.getCloudId()) && POOL.equals(i.getPoolName())));
    }

    @Test
    public void setThreadPoolConfigPutsNewSettingsInForce() throws Exception {
        DiscardPolicy handler = new DiscardPolicy();
        // The fixed type is immutable, so a later config must leave its settings alone. The gone
        // type will be left out of that config.
        ThreadExecutorService service = pool(4, 4, 0, handler, type("keep", Priority.ONE, 4, 10),
                type("fixed", Priority.TWO, 1, 10).setImmutable(true), type("gone", Priority.THREE, 1, 10));
        for (int i = 0; i < 4; i++) {
            service.execute(() -> { }, "keep", null, null);
        }
        // Four keep tasks have made the pool grow to 4 threads.
        assertEquals(4, executor().getPoolSize());

        // The new config drops gone, adds added, asks fixed for new values and lowers the pool to
        // 1 to 2 threads. The pool size falls to 2 only after a while, hence the await.
        ThreadPoolHelper.setThreadPoolConfig(config(typeInfo("keep", 9, "1", 5), typeInfo("fixed", 5, "2", 5),
                typeInfo("added", 3, "2", 5)));
        await(() -> executor().getPoolSize() == 2);
        ThreadPoolInfo info = ThreadPoolHelper.getThreadPoolInfo(REGION, POOL);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(info.getMinThreadNum(), info.getMaxThreadNum()));
        // The order follows priority: keep is now NINE, added is THREE and fixed is still TWO,
        // because its priority did not change.
        assertEquals(Arrays.asList("keep", "added", "fixed"), names(service));
        TaskType keep = service.getTaskType("keep");
        assertEquals(Arrays.asList(Priority.NINE, 1, 5), Arrays.asList(keep.getPriority(),
                keep.getThreadLimitedValue(), keep.getTaskQueueMaxSize()));
        TaskType fixed = service.getTaskType("fixed");
        // The fixed type keeps priority TWO and queue size 10, ignoring the 5 and 5 that the
        // config asked for.
        assertEquals(Arrays.asList(Priority.TWO, 10), Arrays.asList(fixed.getPriority(), fixed.getTaskQueueMaxSize()));
        assertNull(service.getTaskType("gone"));
        assertEquals("ok", service.submit(() -> "ok", "added", null, null).get(10, TimeUnit.SECONDS));
        // The config carries no handler, so the DiscardPolicy given at creation stays in place.
        assertSame(handler, executor().getStrategy().getRejectedExecutionHandler());
    }

    @Test
    public void aTypeSetNotToRunIsRefusedWhateverTheHandler() {
        ThreadExecutorService service = pool(1, 2, 0, new DiscardOldestPolicy(), type("t", Priority.ONE, 1, 10));
        TaskTypeInfo paused = typeInfo("t", 1, "1", 10);
        paused.setCanRun(false);
        ThreadPoolHelper.setThreadPoolConfig(config(paused));
        // A type set not to run refuses work by throwing, even though this pool has a
        // DiscardOldestPolicy handler. The refusal still counts once for the pool and once for the
        // type.
        assertThrows(RejectedExecutionException.class, () -> service.execute(() -> { }, "t", null, null));
        ThreadPoolInfo info = ThreadPoolHelper.getThreadPoolInfo(REGION, POOL);
        assertEquals(Arrays.asList(1L, 1L), Arrays.asList(info.getRejectedTotalCount(),
                info.getTaskTypeList().get(0).getRejectedTotalCount()));
    }

    @Test
    public void setThreadPoolConfigRefusesAPoolNotCreatedAndAnEmptyTypeList() {
        // No pool exists yet for this region and pool, so the helper has nothing to update and
        // reports POOL_NOT_CREATED.
        ThreadPoolStrategyException e = assertThrows(ThreadPoolStrategyException.class,
                () -> ThreadPoolHelper.setThreadPoolConfig(config(typeInfo("t", 1, "1", 1))));
        assertEquals(PoolErrorCode.POOL_NOT_CREATED, e.getErrorCode());
        pool(1, 1, 0, null, type("t", Priority.ONE, 1, 10));
        ThreadPoolInfo empty = config();
        empty.setTaskTypeList(Collections.emptyList());
        // Once the pool exists, an empty type list is refused with ILLEGAL_TASK_TYPE instead of
        // removing every type.
        e = assertThrows(ThreadPoolStrategyException.class, () -> ThreadPoolHelper.setThreadPoolConfig(empty));
        assertEquals(PoolErrorCode.ILLEGAL_TASK_TYPE, e.getErrorCode());
    }

    @Test
    public void removeThreadPoolTellsWhetherThePoolWasThere() {
        ThreadExecutorService service = pool(1, 1, 0, null, type("t", Priority.ONE, 1, 10));
        // The first remove finds the pool and the second reports it gone. A new create then builds
        // another instance.
        assertTrue(ThreadPoolHelper.removeThreadPool(REGION, POOL));
        assertFalse(ThreadPoolHelper.removeThreadPool(REGION, POOL));
        assertNotSame(service, pool(1, 1, 0, null, type("t", Priority.ONE, 1, 10)));
    }
}
