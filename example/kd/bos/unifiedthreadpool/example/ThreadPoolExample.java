/*
 * Builds a pool with two task types, runs three fire-and-forget tasks and one submitted callable
 * on it, then reads the pool's figures and each type's counters back through ThreadPoolHelper. The
 * three executed tasks pass no context, so they see the tenant set on the main thread. The
 * callable is handed its own context. Both waits are bounded at ten seconds, so the printed counts
 * are a snapshot and may be taken before a stalled task ends.
 */
package kd.bos.unifiedthreadpool.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.helper.ThreadPoolHelper;
import kd.bos.unifiedthreadpool.helper.vo.TaskTypeInfo;
import kd.bos.unifiedthreadpool.helper.vo.ThreadPoolInfo;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;

/**
 * Creates the pool "common" of region "bos", runs a few tasks on it and prints its figures.
 */
public class ThreadPoolExample {
    public static void main(String[] args) throws Exception {
        // Threads range from 2 to 4. "report" has priority TEN and is limited to 2 threads by
        // count. "cleanup" has priority ONE and is limited by rate 0.5. The last argument of each
        // type is its queue size, 100 here.
        ThreadPoolStrategy strategy = ThreadPoolStrategyFactory.create()
                .setMinThreadNum(2)
                .setMaxThreadNum(4)
                .register(new TaskType("report", Priority.TEN, ThreadLimitedModel.NUMBER, 2, 100))
                .register(new TaskType("cleanup", Priority.ONE, ThreadLimitedModel.RATE, 0.5, 100));
        // Registers the pool under region "bos" and name "common", which is how getThreadPoolInfo
        // finds it further down.
        ThreadExecutorService service = ThreadPoolFactory.create("bos", "common", strategy);

        // The caller's own request context: execute without one takes it from this thread.
        RequestContext callerContext = new RequestContext();
        callerContext.setTenantId("tenant-1");
        // Must be set before the execute calls below, since those tasks pass no context and so
        // take this one.
        RequestContext.set(callerContext);
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 1; i <= 3; i++) {
            // i = 1 gives one "report" task; i = 2 and 3 give two "cleanup" tasks, three in all to
            // match the latch count.
            String taskType = i == 1 ? "report" : "cleanup";
            service.execute(() -> {
                System.out.println(taskType + " task saw tenant " + RequestContext.get().getTenantId()
                        + " on " + Thread.currentThread().getName());
                // Without this count-down the await below would only return after its full ten
                // seconds.
                done.countDown();
            }, taskType, null, null);
        }

        RequestContext context = new RequestContext();
        context.setTenantId("tenant-2");
        // The explicit context makes the callable see "tenant-2", whatever context the main thread
        // holds.
        Future<String> future = service.submit(
                () -> "report for tenant " + RequestContext.get().getTenantId(), "report", context, null);
        System.out.println("future: " + future.get(10, TimeUnit.SECONDS));
        // The boolean result is ignored: after ten seconds the figures are printed even if some
        // tasks have not run.
        done.await(10, TimeUnit.SECONDS);

        // Figures are read once here and do not follow later changes in the pool.
        ThreadPoolInfo info = ThreadPoolHelper.getThreadPoolInfo("bos", "common");
        System.out.println(info.getCloudId() + "/" + info.getPoolName() + " (" + info.getCloudDes() + "): threads "
                + info.getCurrentThreadNum() + " of " + info.getMaxThreadNum() + ", active " + info.getActiveThreadNum()
                + ", waiting " + info.getWaitingTaskCount() + ", executed " + info.getExecutedTotalCount()
                + ", rejected " + info.getRejectedTotalCount() + ", load " + info.getThreadLoad());
        for (TaskTypeInfo type : info.getTaskTypeList()) {
            System.out.println("  type " + type.getTaskName() + ": priority " + type.getPriority() + ", thread limit "
                    + type.getMaxThreadLimit() + ", executed " + type.getExecutedTotalCount()
                    + ", waiting " + type.getWaitingTaskCount());
        }
    }
}
