/*
 * Signals failures while creating a pool, such as an unregistered region. Each constructor hands
 * an error code, plus either a message and cause or message arguments, straight to KDException.
 */
package kd.bos.unifiedthreadpool.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Create exception of thread pool.
 */
public class ThreadPoolCreateException extends KDException {
    public ThreadPoolCreateException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ThreadPoolCreateException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public ThreadPoolCreateException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
