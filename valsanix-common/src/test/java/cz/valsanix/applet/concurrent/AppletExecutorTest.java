/*
 * Tests that AppletExecutor hands an action's outcome both to the returned future and to a
 * FutureCallback, for a returned value and for a thrown JNIException. The callback puts whatever
 * it receives into a one-slot queue. Each test polls that queue with a timeout, so a callback that
 * arrives after get() returns is still seen.
 */
package cz.valsanix.applet.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import cz.valsanix.applet.JNIException;

public class AppletExecutorTest {

    /**
     * With capacity one, add throws if a second value arrives before the first is polled.
     */
    private final BlockingQueue<Object> m_reached = new ArrayBlockingQueue<Object>(1);

    private final FutureCallback<String> m_callback = new FutureCallback<String>() {
        @Override
        public void completed(String result) {
            m_reached.add(result);
        }

        @Override
        public void failed(Exception ex) {
            m_reached.add(ex);
        }

        // No test here cancels an action, so this records nothing.
        @Override
        public void cancelled() {
        }
    };

    @Test
    public void theResultReachesTheFutureAndTheCallback() throws Exception {
        AppletExecutor executor = new AppletExecutor();
        AppletAction<String> action = new AppletAction<String>() {
            @Override
            public String run() {
                return "signed";
            }
        };
        String result = executor.execute(action, m_callback).get();

        assertEquals("signed", result);
        assertEquals("signed", m_reached.poll(10, TimeUnit.SECONDS));
        // the executor takes further actions after the first has finished
        assertEquals("signed", executor.execute(action, m_callback).get());
        assertEquals("signed", m_reached.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void theActionsOwnExceptionReachesTheFutureAndTheCallback() throws Exception {
        // assertSame below checks identity, so the executor must pass on this very instance as the
        // cause, not a copy.
        final JNIException thrown = new JNIException(0x87820011L, "bad param");
        try {
            new AppletExecutor().execute(new AppletAction<String>() {
                @Override
                public String run() throws JNIException {
                    throw thrown;
                }
            }, m_callback).get();
            // Reached only if get() returns normally instead of throwing.
            fail("no exception");
        } catch (ExecutionException ex) {
            assertSame(thrown, ex.getCause());
        }
        assertSame(thrown, m_reached.poll(10, TimeUnit.SECONDS));
    }
}
