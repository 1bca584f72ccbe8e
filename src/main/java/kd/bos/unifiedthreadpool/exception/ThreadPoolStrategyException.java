/*
 * Signals a rejected pool reconfiguration, such as a missing pool or an empty task type list. Each
 * constructor passes its error code and message data straight to KDException.
 */
package kd.bos.unifiedthreadpool.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Thread pool policy exception.
 *
 */
public class ThreadPoolStrategyException extends KDException {

    public ThreadPoolStrategyException(ErrorCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

    public ThreadPoolStrategyException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public ThreadPoolStrategyException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }

}
