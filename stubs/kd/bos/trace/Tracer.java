package kd.bos.trace;

/**
 * Stand-in for the host platform's Tracer: opens a span that is logged when it closes.
 */
public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
