package kd.bos.thread;

import java.util.concurrent.Callable;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;

/**
 * Stand-in for the host platform's ThreadLifeCycleManager: runs a task, then clears the request
 * and operation context it left current, so the next task on a pool thread starts clean.
 */
public class ThreadLifeCycleManager {
    public static Runnable wrapRunnable(Runnable runnable) {
        return () -> {
            try {
                runnable.run();
            } finally {
                clear();
            }
        };
    }

    public static <T> Callable<T> wrapCallable(Callable<T> callable) {
        return () -> {
            try {
                return callable.call();
            } finally {
                clear();
            }
        };
    }

    private static void clear() {
        RequestContext.set(null);
        OperationContext.set(null);
    }
}
