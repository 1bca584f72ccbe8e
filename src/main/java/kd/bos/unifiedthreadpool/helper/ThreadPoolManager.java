package kd.bos.unifiedthreadpool.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutor;
import kd.bos.unifiedthreadpool.impl.ThreadPoolExecutorWrap;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * Manage the lifecycle of all thread pools on this node.
 */
public class ThreadPoolManager {


    /**
     * Keyed by region, '_' and pool name. The casts below require every registered value to be a
     * ThreadPoolExecutorWrap.
     */
    private static final ConcurrentHashMap<String, ThreadExecutorService> THREAD_POOL_POOLS = new ConcurrentHashMap<>(3);

    /**
     * Add a thread pool to the container.
     * @param region Specify the cloud id of the cloud node.
     * @param poolName Specifies the thread pool name.
     * @param threadPoolExecutor
     */
    public static void register(String region, String poolName,
                                       ThreadExecutorService threadPoolExecutor){
        // Overwrites any entry with the same key, and the previous service is dropped from the
        // map.
        THREAD_POOL_POOLS.put(getKey(region, poolName), threadPoolExecutor);
    }

    /**
     * Get the thread pool that already exists for the specified party.
     *
     * @param region Specify the cloud id of the cloud node.
     * @param poolName Specifies the thread pool name.
     * @return
     */
    public static ThreadPoolExecutor getExecutor(String region, String poolName){
        // An unknown key yields null here, and then NullPointerException on delegate().
        ThreadPoolExecutorWrap wrap = (ThreadPoolExecutorWrap)THREAD_POOL_POOLS.get(
                getKey(region, poolName));
        return wrap.delegate();
    }

    /**
     * Get the ThreadExecutorService of the specified party.
     * @param region Specify the cloud id of the cloud node.
     * @param poolName Specifies the thread pool name.
     * @return
     */
    public static ThreadExecutorService getExecutorService(String region, String poolName){
        // Returns null for an unknown key.
        return THREAD_POOL_POOLS.get(
                getKey(region, poolName));
    }

    /**
     * Get all thread pools.
     * @return
     */
    public static List<ThreadPoolExecutor> getAllExecutor(){
        List<ThreadPoolExecutor> executors = new ArrayList<>(THREAD_POOL_POOLS.size());
        // Iteration is weakly consistent, so pools added or removed concurrently may or may not
        // appear.
        THREAD_POOL_POOLS.forEach((k, v)->{
            executors.add(((ThreadPoolExecutorWrap)v).delegate());
        });
        return executors;
    }

    /**
     * Check whether the thread pool of the specified Region exists.
     *
     * @param region Specify the cloud id of the cloud node.
     * @param poolName Specifies the thread pool name.
     * @return
     */
    public static boolean exist(String region, String poolName){
        return THREAD_POOL_POOLS.containsKey(getKey(region, poolName));
    }

    public static boolean changeThreadPoolStrategy(String region, String poolName,
            ThreadPoolStrategyImpl strategy){
        // An absent pool gives false instead of an exception.
        ThreadPoolExecutorWrap wrap = (ThreadPoolExecutorWrap) getExecutorService(region, poolName);
        if(wrap == null){
            return false;
        }
        wrap.delegate().setThreadPoolStrategy(strategy);
        return true;
    }

    /**
     * 移除指定线程池
     *
     * @param region
     * @param poolName
     * @return
     */
    public static boolean removeThreadPool(String region, String poolName){
        // Only the map entry is removed; the executor is not shut down here.
        ThreadExecutorService service = THREAD_POOL_POOLS.remove(getKey(region, poolName));
        // It is impossible to add null values to ConcurrentHashMap, so if it returns to null, it is not found.
        return service != null;
    }


    /**
     * For example, region "r1" and pool "p1" give the key "r1_p1".
     */
    private static String getKey(String region, String poolName){
        return region + '_' + poolName;
    }
}
