package kd.bos.unifiedthreadpool.exception;

import kd.bos.exception.ErrorCode;

/**
 * Error codes for the unified thread pool. Every message is just "%s", so the text given when the
 * exception is built becomes the whole message.
 */
public class PoolErrorCode {

    public static final String BOS_ERROR_CODE_PREFIX = "bos.unifiedthreadpool.";
    /**
     * Prefixes each code; for example "illegalThreadNum" becomes
     * "bos.unifiedthreadpool.illegalThreadNum".
     */
    private static final ErrorCode bos(String errorCode, String message) {
        return new ErrorCode(BOS_ERROR_CODE_PREFIX + errorCode, message);
    }

    /**
     * Illegal number of threads.
     */
    public static final ErrorCode ILLEGAL_THREAD_NUM = bos("illegalThreadNum", "%s");

    /**
     * Illegal task type.
     */
    public static final ErrorCode ILLEGAL_TASK_TYPE = bos("illegalTaskType", "%s");

    /**
     * Thread pool is not registered.
     */
    public static final ErrorCode POOL_UNREGISTERED = bos("threadPoolUnregistered", "%s");

    /**
     * Repeated thread pool creation is not allowed.
     */
    public static final ErrorCode POOL_REPEAT_CREATE = bos("threadPoolRepeatCreate", "%s");

    /**
     * Thread pool is not created.
     */
    public static final ErrorCode POOL_NOT_CREATED = bos("threadPoolNotCreated", "%s");

    /**
     * Illegal Cloud Id.
     */
    public static final ErrorCode ILLEGAL_CLOUD_ID = bos("illegalCloudId", "%s");

    /**
     * Illegal parameter.
     */
    public static final ErrorCode ILLEGAL_PARAMETER = bos("illegalParameter", "%s");

}
