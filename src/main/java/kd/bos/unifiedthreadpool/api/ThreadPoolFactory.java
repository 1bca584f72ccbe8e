/*
 * Returns the executor service for a region and pool name, creating it on first request. Web nodes
 * get null. The arguments and the region/pool registration are checked first. An already
 * registered pool is returned unchanged. Otherwise the caller's strategy is stamped with region
 * and name, validated and used to build a ThreadPoolExecutor, which is wrapped and registered in
 * ThreadPoolManager so later calls and ThreadPoolHelper can find it.
 */
package kd.bos.unifiedthreadpool.api;

import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.ThreadPoolCreateException;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.unifiedthreadpool.helper.ThreadPoolManager;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutorWrap;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.unifiedthreadpool.utils.AssertWithLog;
import kd.bos.unifiedthreadpool.utils.ConfigReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The task scheduling factory is used to create a task scheduling handle.
 */
public class ThreadPoolFactory {

    private static Logger logger = LoggerFactory.getLogger(ThreadPoolFactory.class);

    /**
     * Creates a ThreadExecutorWrap object
     *
     * @param region Specify the cloud id of the cloud node.
     * @param threadPoolName Specifies the thread pool name.
     * @param threadPoolStrategy Specify the thread pool policy.
     * @return ThreadExecutorWrap
     * @throws UnifiedThreadPoolException
     */
    public static ThreadExecutorService create(
            String region,
            String threadPoolName,
            ThreadPoolStrategy threadPoolStrategy) throws UnifiedThreadPoolException {

        // Callers must expect a null return on web nodes, since no pool is built there.
        if(ConfigReader.isWebNode()){
            logger.warn("pthreadpools,The web node not need to create PriorityThreadPool.");
            return null;
        }

        AssertWithLog.isNotEmptyWithException(region, "region can't be empty!");
        AssertWithLog.isNotEmptyWithException(threadPoolName, "threadPoolName can't be empty!");
        AssertWithLog.isNullWithException(threadPoolStrategy, "threadPoolStrategy can't be null!");

        // Only region/pool combinations accepted by ConfigReader.validate go on; any other pair
        // raises ThreadPoolCreateException with POOL_UNREGISTERED.
        boolean registered = ConfigReader.validate(region, threadPoolName);
        if(!registered){
            String msg = String.format(
                    "Uthreadpools,The region [%s] of [%s] is unregistered!",
                    region, threadPoolName);
            logger.error(msg, "pthreadpools");
            throw new ThreadPoolCreateException(PoolErrorCode.POOL_UNREGISTERED, msg);
        }

        // A repeated create returns the existing service and ignores the strategy passed this
        // time; reconfiguring a live pool goes through ThreadPoolHelper.setThreadPoolConfig
        // instead.
        if(ThreadPoolManager.exist(region, threadPoolName)){
            return ThreadPoolManager.getExecutorService(region, threadPoolName);
        }

        // The strategy must be a ThreadPoolStrategyImpl, as returned by
        // ThreadPoolStrategyFactory.create(), or this cast throws ClassCastException; region and
        // name are set before validate runs.
        ThreadPoolStrategyImpl sta = (ThreadPoolStrategyImpl)threadPoolStrategy;
        sta.setRegion(region);
        sta.setPoolName(threadPoolName);
        sta.validate();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(region, threadPoolName, sta);
        executor.setDescription(ConfigReader.getRegionDes(region));

        ThreadPoolExecutorWrap wrap = ThreadPoolExecutorWrap.wrap(executor) ;
        // The wrapper, not the bare executor, is stored, because ThreadPoolManager.getExecutor and
        // getAllExecutor cast stored values to ThreadPoolExecutorWrap.
        ThreadPoolManager.register(region, threadPoolName, wrap);
        return  wrap;
    }


}
