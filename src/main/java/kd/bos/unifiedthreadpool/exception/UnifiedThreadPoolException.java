/*
 * Pool error that passes a PoolErrorCode and arguments for its message to KDException.
 */
package kd.bos.unifiedthreadpool.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class UnifiedThreadPoolException extends KDException {
    public UnifiedThreadPoolException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
