/*
 * Tests the parser that reads the unread calibration reply out of the response envelope into an
 * UnreadCounts. Good replies give both counters, and a counter over 100, non-object data or an
 * error envelope throws ProtocolException.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The unread calibration reply: two counters of 0..100 inside the envelope. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DefaultCallbacksTest {

    @Test
    public void unreadCalibrationReadsBothBoundedCounters() throws Exception {
        DefaultCallbacks parser = ReleaseListener.DEFAULT_CALLBACKS;
        // fetch takes the HTTP status and the body and returns an Object, so the result is cast to
        // UnreadCounts.
        UnreadCounts counts = (UnreadCounts) parser.fetch(200,
                "{\"code\":0,\"msg\":\"ok\",\"data\":{\"message\":100,\"notice\":3}}");
        // 100 is accepted as the upper bound of the counter.
        assertEquals(100, counts.messages);
        assertEquals(3, counts.notices);
        // 101 is one over the bound, and an array in data is not the counter object.
        rejected(() -> parser.fetch(200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"message\":101,\"notice\":0}}"));
        rejected(() -> parser.fetch(200, "{\"code\":0,\"msg\":\"ok\",\"data\":[]}"));
        // A 401 with envelope code 1102 maps to ErrorCode.TOKEN_INVALID on the thrown exception
        // that rejected returns.
        assertSame(ErrorCode.TOKEN_INVALID,
                rejected(() -> parser.fetch(401, "{\"code\":1102,\"msg\":\"bad token\",\"data\":null}")).code);
    }
}
