/*
 * Holds and normalises the settings of one unified thread pool: core and maximum thread counts,
 * extra overflow threads, idle minutes, a rejection handler and the task types the pool serves. A
 * caller gets an instance from build(), sets values through the chained setters and registers task
 * types. Each type is wrapped as a FullTaskType, and the list is re-sorted by priority after every
 * change. validate() clamps the pool numbers into fixed ranges before it checks the task types,
 * because each type's thread limit is derived from maxThreadNum plus overflowThreadNum. The same
 * per-type check serves validateTaskType for a single type, with every registered name treated as
 * taken.
 */
package kd.bos.unifiedthreadpool.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.unifiedthreadpool.api.PoolRejectedExecutionHandler;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategy;
import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.ThreadPoolStrategyException;
import kd.bos.unifiedthreadpool.tasktype.FullTaskType;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.tasktype.TaskType;
import kd.bos.unifiedthreadpool.tasktype.ThreadLimitedModel;
import kd.bos.unifiedthreadpool.utils.AssertWithLog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setters change this object and return it, so calls can be chained before validate() normalises
 * the values.
 */
public class ThreadPoolStrategyImpl implements ThreadPoolStrategy {
    /**
     * 线程池自身最大线程数
     */
    public static  int THREAD_MAX_THRESHOLD = 200;
    /**
     * 支持线程池最大冗余线程数
     */
    public static int THREAD_OVERFLOW_THRESHOLD = 50;
    /**
     * 任务类型队列容量最大值
     */
    public static int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 5000;
    /**
     * 线程空闲时间控制阈值
     */
    private static final long THREAD_IDE_MINUTES_MIN_THRESHOLD = 1;
    /**
     * validate() clamps the idle minutes into the range from the minimum above up to this value,
     * that is 1 to 10.
     */
    private static final long THREAD_IDE_MINUTES_MAX_THRESHOLD = 10;

    private static final int DEFAULT_MIN_THREAD_NUM = 4;

    /**
     * Starting value of maxThreadNum, and its fallback in validate() when it is below 1.
     */
    private static final int DEFAULT_MAX_THREAD_NUM = 8;
    private static final long DEFAULT_IDE_MINUTES = 1;
    private static final int DEFAULT_MAX_OVERFLOW_NUM = 2;

    private static final int DEFAULT_THREAD_IDE_MINUTES = 1;

    /**
     * Fallback for a number-limited task type whose thread count is below 1.
     */
    private static final int DEFAULT_MAX_THREAD_NUM_TASK_TYPE = 1;

    /**
     * Fallback for a task queue size below 1; a size above the queue threshold is capped at the
     * threshold instead.
     */
    private static final int DEFAULT_QUEUE_SIZE_TASK_TYPE = 100;
    /**
     * 默认最大的任务类型数
     */
    private static final String DEFAULT_MAX_TASK_TYPE = "500";
    /**
     * This system property is read on every add and every validate, and its value goes through
     * Integer.parseInt, so a non-numeric value raises NumberFormatException.
     */
    private static final String MAX_TASK_TYPE_CONFIG_KEY = "unifiedthreadpool.tasktype.limit";

    private static Logger logger = LoggerFactory.getLogger(ThreadPoolStrategyImpl.class);

    private int maxThreadNum = DEFAULT_MAX_THREAD_NUM;

    private int minThreadNum = DEFAULT_MIN_THREAD_NUM;

    /**
     * Extra threads allowed beyond maxThreadNum; validate() keeps the value between 0 and
     * THREAD_OVERFLOW_THRESHOLD, and a task type's thread limit may reach maxThreadNum plus this
     * value.
     */
    private int overflowThreadNum = 0;

    private long threadIdeMinutes = DEFAULT_IDE_MINUTES;

    private PoolRejectedExecutionHandler rejectedExecutionHandler;

    private String poolName;
    private String region;

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    /**
     * taskSort keeps this list in descending priority order after each add or replacement;
     * validate() requires it to be non-empty.
     */
    private List<FullTaskType> fullTaskTypeList = new ArrayList<>(10);

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }

    @Override
    public ThreadPoolStrategyImpl setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
        return this;
    }

    public int getMinThreadNum() {
        return minThreadNum;
    }

    @Override
    public ThreadPoolStrategyImpl setMinThreadNum(int minThreadNum) {
        this.minThreadNum = minThreadNum;
        return this;
    }

    public int getOverflowThreadNum() {
        return overflowThreadNum;
    }

    @Override
    public ThreadPoolStrategyImpl setOverflowThreadNum(int overflowThreadNum) {
        this.overflowThreadNum = overflowThreadNum;
        return this;
    }

    /**
     * A null or empty list does nothing; otherwise elements go one by one through
     * register(TaskType), so a null element throws while the elements before it stay registered.
     */
    @Override
    public ThreadPoolStrategy register(List<TaskType> taskTypeList) {
        if (taskTypeList != null && taskTypeList.size() > 0) {
            taskTypeList.forEach(taskType -> this.register(taskType));
        }
        return this;
    }

    /**
     * Throws ThreadPoolStrategyException on null and otherwise applies only the type-count limit;
     * duplicate names are caught later, when validate() runs checkTaskType.
     */
    @Override
    public ThreadPoolStrategy register(TaskType taskType) {
        if (taskType == null) {
            throw new ThreadPoolStrategyException(PoolErrorCode.ILLEGAL_TASK_TYPE, "TaskType cannot be null.");
        }
        addFullTaskType(FullTaskType.newTaskTypeFor(taskType));
        return this;
    }

    public long getThreadIdeMinutes() {
        return threadIdeMinutes;
    }

    @Override
    public ThreadPoolStrategyImpl setThreadIdeMinutes(long threadIdeMinutes) {
        this.threadIdeMinutes = threadIdeMinutes;
        return this;
    }

    @Override
    public ThreadPoolStrategy setRejectedExecutionHandler(PoolRejectedExecutionHandler handler) {
        this.rejectedExecutionHandler = handler;
        return this;
    }

    public PoolRejectedExecutionHandler getRejectedExecutionHandler() {
        return rejectedExecutionHandler;
    }

    /**
     * 核心线程空闲回收时间(Minute)
     */
    public ThreadPoolStrategyImpl setThreadIdeTime(int threadIdeTime) {
        // Writes the same field as setThreadIdeMinutes, with the int widened to long.
        this.threadIdeMinutes = threadIdeTime;
        return this;
    }

    public List<FullTaskType> getFullTaskTypeList() {
        return fullTaskTypeList;
    }

    /**
     * Stores the given list itself and sorts it in place, so the caller's list is reordered and
     * later registrations add to it; a null list skips the sort, but the next addFullTaskType then
     * fails on size().
     */
    public ThreadPoolStrategyImpl setFullTaskTypeList(List<FullTaskType> fullTaskTypeList) {
        this.fullTaskTypeList = fullTaskTypeList;
        taskSort();
        return this;
    }

    /**
     * Private, so build() is the only way to obtain an instance.
     */
    private ThreadPoolStrategyImpl() {

    }

    public static ThreadPoolStrategyImpl build() {
        return new ThreadPoolStrategyImpl();
    }


    /***
     * validate parameter
     */
    @Override
    public boolean validate() {
        String error = "uthreadpool,region:%s,poolname:%s ";
        if (AssertWithLog.isNotNull(minThreadNum, error + "minThreadNum is null,set as default %s", region, poolName, DEFAULT_MIN_THREAD_NUM)) {
            //if  min coresize ==null, set defaultsize
            minThreadNum = DEFAULT_MIN_THREAD_NUM;
        } else if (!AssertWithLog.gte(minThreadNum, 1, error + "minThreadNum: %s <1,set as default  %s", region, poolName, minThreadNum, DEFAULT_MIN_THREAD_NUM)) {
            // A minThreadNum below 1 falls back to 4.
            minThreadNum = DEFAULT_MIN_THREAD_NUM;
        }// end coresize

        // maxpool size
        if (!AssertWithLog.gte(maxThreadNum, 1, error + "maxThreadNum: %s <1, set as default  %s", region, poolName, maxThreadNum, DEFAULT_MAX_THREAD_NUM)) {
            maxThreadNum = DEFAULT_MAX_THREAD_NUM;
        } else if (!AssertWithLog.lte(maxThreadNum, THREAD_MAX_THRESHOLD, error + "maxThreadNum: %s > max threshold: %s,set as max threshold value.",
                region, poolName, maxThreadNum, THREAD_MAX_THRESHOLD)) {
            maxThreadNum = THREAD_MAX_THRESHOLD;
        }
        // Max is clamped before this comparison, so min is lowered against the final max: min 10
        // with max 300 gives max 200 and min 10, while min 10 with max 6 gives min 6.
        if (!AssertWithLog.gte(maxThreadNum, minThreadNum, error + "maxThreadNum: %s < minThreadNum: %s, set minThreadNum value as maxThreadNum.",
                region, poolName, maxThreadNum, minThreadNum)) {
            minThreadNum = maxThreadNum;
        }
        // overflow
        if (!AssertWithLog.gte(overflowThreadNum, 0, error + "overflowThreadNum: %s < 0, set overflowThreadNum value as 0",
                region, poolName, overflowThreadNum)) {
            // A negative overflow becomes 0; more than 50 becomes 50.
            overflowThreadNum = 0;
        } else if (!AssertWithLog.lte(overflowThreadNum, THREAD_OVERFLOW_THRESHOLD, error + "overflowThreadNum %s > max threshold: %s,set as max threshold " +
                "value.", region, poolName, overflowThreadNum, THREAD_OVERFLOW_THRESHOLD)) {
            overflowThreadNum = THREAD_OVERFLOW_THRESHOLD;
        }
        //keeptime
        if (!AssertWithLog.gte(threadIdeMinutes, THREAD_IDE_MINUTES_MIN_THRESHOLD, error + "threadIdeMinutes: %s <1, set as threshold min value %s", region, poolName, threadIdeMinutes, THREAD_IDE_MINUTES_MIN_THRESHOLD)) {
            // Idle minutes are forced into 1 to 10, so 0 becomes 1 and 30 becomes 10.
            threadIdeMinutes = THREAD_IDE_MINUTES_MIN_THRESHOLD;
        } else if (!AssertWithLog.lte(threadIdeMinutes, THREAD_IDE_MINUTES_MAX_THRESHOLD, error + "threadIdeMinutes: %s > maxThreshold: %s force to set as " +
                        "maxThreshold.",
                region, poolName, threadIdeMinutes, THREAD_IDE_MINUTES_MAX_THRESHOLD)) {
            threadIdeMinutes = THREAD_IDE_MINUTES_MAX_THRESHOLD;
        }
        // The emptiness check runs before the count limit and the per-type checks.
        AssertWithLog.isNotEmptyCollWithException(fullTaskTypeList, error + "taskTypeList can't be empty.", region, poolName);

       // Unlike addFullTaskType, this check fails only when the size is strictly greater than the
       // limit, so a list of exactly the limit passes.
       int  maxTaskType = Integer.parseInt(System.getProperty(MAX_TASK_TYPE_CONFIG_KEY, DEFAULT_MAX_TASK_TYPE));
        if (fullTaskTypeList.size() > maxTaskType) {
            AssertWithLog.isIllegalParameterWithException(fullTaskTypeList.size(), error + "Task type exceeds the limit %s", region, poolName, DEFAULT_MAX_TASK_TYPE);
        }

        // 校验任务类型的参数合法性
        Set<String> names = new HashSet<>(16);
        // The name set starts empty on each call, so a duplicate is caught at its second
        // occurrence; each type is also normalised in place as it is checked.
        for (FullTaskType fullTaskType : fullTaskTypeList) {
            this.checkTaskType(names, fullTaskType);

        }// end for

        // Reached once every check and adjustment has run.
        return true;
    }

    /**
     * validate fulltasktype parameter
     *
     * @param fullTaskType
     * @return
     */
    public FullTaskType validateTaskType(FullTaskType fullTaskType) {
        // Every registered name counts as taken, so a type already in fullTaskTypeList, or one
        // sharing a name with it, fails the duplicate check; the derived limits use the current
        // pool numbers, which are clamped only if validate() has run.
        Set<String> names = fullTaskTypeList.stream().map(ftt -> ftt.getName()).collect(Collectors.toSet());
        return checkTaskType(names, fullTaskType);
    }


    /**
     * @param names             original fulltasktypes  name list
     * @param fullTaskType
     * @return
     */
    private FullTaskType checkTaskType(Set<String> names, FullTaskType fullTaskType) {
        // Changes fullTaskType in place and adds its name to the caller's set, so later calls with
        // the same set see it.
        String error = "uthreadpool,region:%s,poolname:%s ";
        //name
        AssertWithLog.isNotEmptyWithException(fullTaskType.getName(), error + "taskType's name can't be empty!", region, poolName);
        String typeError = error + "taskType name:%s , ";
        if (names.contains(fullTaskType.getName())) {
            AssertWithLog.isIllegalParameterWithException(fullTaskType.getName(), typeError + " taskType's name can't be repeated!", region, poolName, fullTaskType.getName());
        }
        // The name is added only after the duplicate test, so each type is compared only with the
        // types checked before it.
        names.add(fullTaskType.getName());

        //limit type
        AssertWithLog.isNullWithException(fullTaskType.getLimitType(), typeError + "limited  type can't be empty!", region, poolName, fullTaskType.getName());

        //priority
        AssertWithLog.isNullWithException(fullTaskType.getPriority(), typeError + "priority can't be empty!", region, poolName, fullTaskType.getName());
        // The priority level must lie between the levels of Priority.ONE and Priority.TEN.
        AssertWithLog.gteWithException(fullTaskType.getPriority().getLevel(), Priority.ONE.getLevel(), typeError + "taskType priority: %s, must >=1 and <=10!", region, poolName, fullTaskType.getName(), fullTaskType.getPriority().getLevel());
        AssertWithLog.lteWithException(fullTaskType.getPriority().getLevel(), Priority.TEN.getLevel(), typeError + "priority: %s, must >=1 and <=10!", region, poolName, fullTaskType.getName(), fullTaskType.getPriority().getLevel());

        //queue size
        if (!AssertWithLog.gte(fullTaskType.getTaskQueueMaxSize(), 1, typeError + "queue size： %s <1 ,set as default value %s !", region, poolName, fullTaskType.getName(), fullTaskType.getTaskQueueMaxSize(), DEFAULT_QUEUE_SIZE_TASK_TYPE)) {
            // A queue size below 1 becomes 100, not 1; a size above 5000 becomes 5000.
            fullTaskType.setTaskQueueMaxSize(DEFAULT_QUEUE_SIZE_TASK_TYPE);
        } else if (!AssertWithLog.lte(fullTaskType.getTaskQueueMaxSize(), THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD, typeError + " queue size： %s  > max threshold: %s ,set as max threshold！.", region, poolName, fullTaskType.getName(), fullTaskType.getTaskQueueMaxSize(), THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD)) {
            fullTaskType.setTaskQueueMaxSize(THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD);
        }

        //threadrate
        boolean isRatio = ThreadLimitedModel.RATE == fullTaskType.getLimitType();
        // A rate-limited type gets its thread count derived from its rate, while a number-limited
        // type has its given count clamped.
        if (isRatio) {
            String rateError = typeError + "thread limit with rate ";
            if (!AssertWithLog.gteForFloat(fullTaskType.getMaxThreadRate(), 0.0f, rateError + "rate %s < 0 set as 0", region, poolName, fullTaskType.getName(), fullTaskType.getMaxThreadRate())) {
                fullTaskType.setMaxThreadRate(0f);
            } else if (!AssertWithLog.lteForFloat(fullTaskType.getMaxThreadRate(), 1.0f, rateError + "rate %s > 1.0 force to set as 1.0", region, poolName, fullTaskType.getName(), fullTaskType.getMaxThreadRate())) {
                fullTaskType.setMaxThreadRate(1.0f);
            }
            // The rate is a share of maxThreadNum plus overflowThreadNum, rounded half up by
            // Math.round: with max 8, overflow 2 and rate 0.25 this gives round(2.5) = 3 threads.
            int maxThread = Math.round((maxThreadNum + overflowThreadNum) * fullTaskType.getMaxThreadRate());
            // A rate that rounds to 0 still yields one thread, for example 0.04 of 10 threads, and
            // so does a rate of exactly 0.
            maxThread = maxThread == 0 ? 1 : maxThread;
            fullTaskType.setMaxThreadNum(maxThread);
        } else {
            String numberError = typeError + "thread limit with number ";
            // A count below 1 becomes 1, and a count above maxThreadNum plus overflowThreadNum is
            // capped there, so with max 8 and overflow 2 a request for 15 becomes 10.
            if (!AssertWithLog.gte(fullTaskType.getMaxThreadNum(), 1, numberError + "maxThread： %s <0 ,set as default value %s !", region, poolName, fullTaskType.getName(), maxThreadNum, DEFAULT_MAX_THREAD_NUM_TASK_TYPE)) {
                fullTaskType.setMaxThreadNum(DEFAULT_MAX_THREAD_NUM_TASK_TYPE);
            } else if (!AssertWithLog.lte(fullTaskType.getMaxThreadNum(), maxThreadNum + overflowThreadNum, numberError + "maxThread： %s  > maxThreadNum: %s + " +
                            "overflowThreadNum: %s ,set as maxThreadNum+ overflowThreadNum.", region, poolName, fullTaskType.getName(), fullTaskType.getMaxThreadNum(), maxThreadNum,
                    overflowThreadNum)) {
                fullTaskType.setMaxThreadNum(maxThreadNum + overflowThreadNum);
            }

        }//end tasktype
        return fullTaskType;
    }


    /**
     * Reached through register(TaskType); it applies the type-count limit and re-sorts after each
     * insertion.
     */
    void addFullTaskType(FullTaskType fullTaskType) {

        String error = "uthreadpool,region:%s,poolname:%s ";
        int  maxTaskType = Integer.parseInt(System.getProperty(MAX_TASK_TYPE_CONFIG_KEY, DEFAULT_MAX_TASK_TYPE));
        // The limit is re-read on every call, and the size + 1 test runs before the add, so with
        // the default of 500 the 501st type is the first to fail.
        if ((fullTaskTypeList.size() + 1) > maxTaskType) {
            AssertWithLog.isIllegalParameterWithException(fullTaskTypeList.size(), error + "Task type exceeds the limit %s", region, poolName, DEFAULT_MAX_TASK_TYPE);
        }
        fullTaskTypeList.add(fullTaskType);
        // Re-sorting after each add keeps the list ordered at all times; Collections.sort is
        // stable, so types with equal priority keep their registration order.
        taskSort();
    }

    /**
     * taskType priority sort
     */
    private void taskSort() {
        if (fullTaskTypeList != null && fullTaskTypeList.size() > 1) {
            // The list is sorted by the reverse of Priority's natural ordering, so the priority
            // that compares greatest comes first.
            Collections.sort(fullTaskTypeList, Comparator.comparing(FullTaskType::getPriority).reversed());
        }
    }

}
