package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host platform's TraceSpan: on close it logs its names, tags and duration.
 */
public class TraceSpan implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(TraceSpan.class);

    private final String type;
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final long start = System.currentTimeMillis();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        logger.info("span {}.{} tags {} took {} ms", type, name, tags, System.currentTimeMillis() - start);
    }
}
