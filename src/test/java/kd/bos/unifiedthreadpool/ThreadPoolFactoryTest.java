/*
 * Checks ThreadPoolFactory and ConfigReader against the test region's configuration. The factory
 * gives one shared service per region and pool name, and refuses unknown pools and an empty
 * region. On a pure web node it gives null. ConfigReader reports the pool names and description
 * the config lists. Pools and task types are built through the PoolTestSupport helpers.
 */
package kd.bos.unifiedthreadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.unifiedthreadpool.api.ThreadPoolFactory;
import kd.bos.unifiedthreadpool.api.ThreadPoolStrategyFactory;
import kd.bos.unifiedthreadpool.exception.PoolErrorCode;
import kd.bos.unifiedthreadpool.exception.ThreadPoolCreateException;
import kd.bos.unifiedthreadpool.exception.UnifiedThreadPoolException;
import kd.bos.unifiedthreadpool.tasktype.Priority;
import kd.bos.unifiedthreadpool.utils.ConfigReader;

import org.junit.Test;

public class ThreadPoolFactoryTest extends PoolTestSupport {

    @Test
    public void createGivesOneWorkingServicePerConfiguredPair() throws Exception {
        ThreadExecutorService service = pool(1, 2, 0, null, type("t", Priority.ONE, 1, 10));
        // Asking again for the same region and pool, even with other arguments, returns the very
        // instance made first.
        assertSame(service, pool(2, 4, 0, null, type("other", Priority.ONE, 1, 10)));
        assertEquals("done", service.submit(() -> "done", "t", null, null).get(10, TimeUnit.SECONDS));
        // The executor's description is the region description from the config, the same text
        // ConfigReader.getRegionDes gives below.
        assertEquals("Basic platform", executor().getDescription());
    }

    @Test
    public void createRefusesAnUnregisteredPairAndAnEmptyRegion() {
        ThreadPoolCreateException e = assertThrows(ThreadPoolCreateException.class,
                () -> ThreadPoolFactory.create(REGION, "unknown", ThreadPoolStrategyFactory.create()));
        // A pool name the region does not list is refused with POOL_UNREGISTERED. For an empty
        // region the test checks only the base exception type, which assertThrows also matches for
        // any subclass.
        assertEquals(PoolErrorCode.POOL_UNREGISTERED, e.getErrorCode());
        assertThrows(UnifiedThreadPoolException.class,
                () -> ThreadPoolFactory.create("", POOL, ThreadPoolStrategyFactory.create()));
    }

    @Test
    public void createGivesNullOnlyOnAWebNodeWithoutMicroservices() {
        // The WebPortUtil and Instance checks read these flags with Boolean.getBoolean, so system
        // properties switch the node kind. The finally block clears them so later tests run as a
        // non-web node.
        System.setProperty("kd.bos.isWebNode", "true");
        try {
            // On a web node create gives null, unless web and microservices share one process, as
            // the next step checks.
            assertNull(pool(1, 1, 0, null, type("t", Priority.ONE, 1, 10)));
            System.setProperty("kd.bos.isWebMserviceInOne", "true");
            assertNotNull(pool(1, 1, 0, null, type("t", Priority.ONE, 1, 10)));
        } finally {
            System.clearProperty("kd.bos.isWebNode");
            System.clearProperty("kd.bos.isWebMserviceInOne");
        }
    }

    @Test
    public void configReaderReadsPoolsByAttributeAndByText() {
        assertTrue(ConfigReader.validate(REGION, "common"));
        assertTrue(ConfigReader.validate(REGION, "report"));
        assertFalse(ConfigReader.validate(REGION, "unknown"));
        assertFalse(ConfigReader.validate("other", "common"));
        assertEquals("Basic platform", ConfigReader.getRegionDes(REGION));
        // The pool names are compared as sets, so the order in which the config lists them does
        // not matter.
        assertEquals(new HashSet<>(Arrays.asList("common", "report")), new HashSet<>(ConfigReader.getRegionPools(REGION)));
    }
}
