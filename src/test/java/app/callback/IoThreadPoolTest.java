/*
 * Checks that a new IoThreadPool starts with index 0 and exactly three live HandlerThreads, each
 * named with the prefix followed by its position, 0 to 2. The test quits every thread itself so
 * none outlives the test.
 */
package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IoThreadPoolTest {

    @Test
    public void startsThreeNamedHandlerThreads() {
        IoThreadPool pool = new IoThreadPool();
        assertEquals(0, pool.index);
        assertEquals(3, pool.threads.size());
        for (int i = 0; i < 3; i++) {
            HandlerThread thread = (HandlerThread) pool.threads.get(i);
            assertEquals("com.five-corp.io-" + i, thread.getName());
            assertTrue(thread.isAlive());
            thread.quit();
        }
    }
}
