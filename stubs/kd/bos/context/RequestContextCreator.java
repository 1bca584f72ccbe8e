package kd.bos.context;

/**
 * Stand-in for the host platform's RequestContextCreator.
 */
public class RequestContextCreator {
    /**
     * A copy of the calling thread's current context, or a new one when the thread has none.
     */
    public static RequestContext createForThreadPool() {
        RequestContext current = RequestContext.get();
        RequestContext context = new RequestContext();
        if (current != null) {
            context.setTenantId(current.getTenantId());
            context.setAccountId(current.getAccountId());
        }
        return context;
    }

    /**
     * Makes the context current on this thread.
     */
    public static void restoreForThreadPool(RequestContext context) {
        RequestContext.set(context);
    }
}
