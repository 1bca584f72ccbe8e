/*
 * Tests ThreadPoolStrategyImpl.validate, which pulls out-of-range pool and task-type settings back
 * into range and sorts task types by priority. It throws only for type lists it cannot repair.
 * Each strategy comes from ThreadPoolStrategyFactory and is cast to the implementation to reach
 * its chained setters and its derived FullTaskType list.
 */
package kd.bos.unifiedthreadpool.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.exception.ThreadPoolStrategyException;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.unifiedthreadpool.tasktype.FullTaskType;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

import org.junit.Test;

public class ThreadPoolStrategyTest {

    private static ThreadPoolStrategyImpl strategy(TaskType... types) {
        return (ThreadPoolStrategyImpl) ThreadPoolStrategyFactory.create().register(Arrays.asList(types));
    }

    @Test
    public void validateCorrectsEveryOutOfRangePoolSetting() {
        ThreadPoolStrategyImpl strategy = strategy(new TaskType("t", Priority.ONE))
                .setMinThreadNum(0).setMaxThreadNum(300).setOverflowThreadNum(80).setThreadIdeMinutes(20);
        // validate returns true after adjusting: a minimum of 0 rises to 4 and a maximum of 300
        // falls to 200. Overflow 80 drops to 50 and an idle time of 20 minutes drops to 10.
        assertTrue(strategy.validate());
        assertEquals(Arrays.asList(4, 200, 50, 10L), Arrays.asList(strategy.getMinThreadNum(),
                strategy.getMaxThreadNum(), strategy.getOverflowThreadNum(), strategy.getThreadIdeMinutes()));

        // A minimum above the maximum drops to it, so 5 becomes 2. A negative overflow becomes 0
        // and an idle time of 0 becomes 1.
        strategy.setMinThreadNum(5).setMaxThreadNum(2).setOverflowThreadNum(-1).setThreadIdeMinutes(0).validate();
        assertEquals(Arrays.asList(2, 2, 0, 1L), Arrays.asList(strategy.getMinThreadNum(),
                strategy.getMaxThreadNum(), strategy.getOverflowThreadNum(), strategy.getThreadIdeMinutes()));

        // Both bounds are capped at 200, so a minimum of 300 and a maximum of 500 end equal.
        strategy.setMinThreadNum(300).setMaxThreadNum(500).validate();
        assertEquals(Arrays.asList(200, 200), Arrays.asList(strategy.getMinThreadNum(), strategy.getMaxThreadNum()));
    }

    @Test
    public void validateCorrectsTaskTypeQueueSizesAndLimits() {
        // The per-type thread limits below are measured against the maximum plus overflow, here 8
        // + 2 = 10.
        ThreadPoolStrategyImpl strategy = strategy(
                new TaskType("small", Priority.ONE, ThreadLimitedModel.NUMBER, 0, 0),
                new TaskType("big", Priority.TWO, ThreadLimitedModel.NUMBER, 99, 9000),
                new TaskType("quarter", Priority.THREE, ThreadLimitedModel.RATE, 0.25, 10),
                new TaskType("tiny", Priority.FOUR, ThreadLimitedModel.RATE, "0.01", 10),
                new TaskType("over", Priority.FIVE, ThreadLimitedModel.RATE, 1.5, 10))
                .setMaxThreadNum(8).setOverflowThreadNum(2);
        strategy.validate();

        // Full types come out highest priority first, which here is the reverse of registration
        // order.
        assertEquals(Arrays.asList("over", "tiny", "quarter", "big", "small"), strategy.getFullTaskTypeList().stream()
                .map(FullTaskType::getName).collect(Collectors.toList()));
        Map<String, FullTaskType> types = strategy.getFullTaskTypeList().stream()
                .collect(Collectors.toMap(FullTaskType::getName, Function.identity()));
        // A queue size of 0 becomes 100, and 9000 is capped at 5000.
        assertEquals(100, types.get("small").getTaskQueueMaxSize());
        // Number limits stay between 1 and 10: 0 becomes 1 and 99 becomes 10.
        assertEquals(1, types.get("small").getMaxThreadNum());
        assertEquals(5000, types.get("big").getTaskQueueMaxSize());
        assertEquals(10, types.get("big").getMaxThreadNum());
        // A rate of 0.25 of 10 threads is 2.5, which comes out as 3. A rate of 0.01 is 0.1, which
        // still gives 1, and a rate given as text is handled like a number.
        assertEquals(3, types.get("quarter").getMaxThreadNum());
        assertEquals(1, types.get("tiny").getMaxThreadNum());
        // A rate above 1 is cut to 1.0, so the over type may use all 10 threads.
        assertEquals(1.0f, types.get("over").getMaxThreadRate(), 0f);
        assertEquals(10, types.get("over").getMaxThreadNum());
    }

    @Test
    public void validateRefusesEmptyRepeatedAndUnprioritizedTaskTypes() {
        // validate throws for an empty type list, for two types with one name and for a type built
        // from level 11. Registering a null type throws ThreadPoolStrategyException.
        assertThrows(UnifiedThreadPoolException.class, () -> strategy().validate());
        assertThrows(UnifiedThreadPoolException.class,
                () -> strategy(new TaskType("t", Priority.ONE), new TaskType("t", Priority.TWO)).validate());
        assertThrows(UnifiedThreadPoolException.class,
                () -> strategy(new TaskType("t", Priority.getByLevel(11))).validate());
        assertThrows(ThreadPoolStrategyException.class, () -> ThreadPoolStrategyFactory.create().register((TaskType) null));
    }
}
