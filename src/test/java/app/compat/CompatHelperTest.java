/*
 * Checks CompatHelper: the reply envelope reader and the strict field readers. envelopeError and
 * rejects turn a thrown ProtocolException into a returned or asserted code, and they call fail
 * when input is accepted. All reader failures must use PROTOCOL_ERROR, while envelope failures map
 * HTTP status and server codes to distinct ErrorCodes.
 */
package app.compat;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.chat2.ErrorCode;
import app.chat2.ProtocolException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reply envelope and the strict field readers every parser relies on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompatHelperTest {

    /**
     * Returns the code of the exception readEnvelopeData throws. If the body is accepted, the test
     * fails, and the null after fail is never reached.
     */
    private static ErrorCode envelopeError(int status, String body) {
        try {
            CompatHelper.readEnvelopeData(status, body, "test");
        } catch (ProtocolException e) {
            return e.code;
        }
        fail("envelope accepted: " + body);
        return null;
    }

    /**
     * Reads the given JSON with one reader, which must throw ProtocolException with exactly
     * PROTOCOL_ERROR; any other outcome fails.
     */
    private static void rejects(String json, ReaderCall call) throws Exception {
        try {
            call.read(new JSONObject(json));
        } catch (ProtocolException e) {
            assertSame(ErrorCode.PROTOCOL_ERROR, e.code);
            return;
        }
        fail("accepted " + json);
    }

    /**
     * Unlike Runnable, this interface lets a lambda throw the checked ProtocolException.
     */
    private interface ReaderCall {
        void read(JSONObject object) throws ProtocolException;
    }

    @Test
    public void envelopeGivesDataOnlyForCodeZero() throws Exception {
        Object data = CompatHelper.readEnvelopeData(200, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"a\":1}}", "test");
        assertEquals(1, ((JSONObject) data).getInt("a"));
        // A JSON null data comes back as JSONObject.NULL, not Java null. A missing data key, or a
        // code given as a string, is a PROTOCOL_ERROR.
        assertSame(JSONObject.NULL, CompatHelper.readEnvelopeData(200, "{\"code\":0,\"msg\":\"\",\"data\":null}", "test"));
        assertSame(ErrorCode.PROTOCOL_ERROR, envelopeError(200, "{\"code\":0,\"msg\":\"ok\"}"));
        assertSame(ErrorCode.PROTOCOL_ERROR, envelopeError(200, "{\"code\":\"0\",\"msg\":\"ok\",\"data\":{}}"));
        assertSame(ErrorCode.PROTOCOL_ERROR, envelopeError(200, "not json"));
    }

    @Test
    public void envelopeMapsServerAndHttpFailures() {
        // A known server code maps to its own ErrorCode whether the status is 401 or 200. An
        // unlisted code such as 4242 maps to UNKNOWN_SERVER_ERROR.
        assertSame(ErrorCode.TOKEN_EXPIRED, envelopeError(401, "{\"code\":1103,\"msg\":\"expired\",\"data\":null}"));
        assertSame(ErrorCode.CONVERSATION_NOT_FOUND, envelopeError(200, "{\"code\":1201,\"msg\":\"x\",\"data\":null}"));
        assertSame(ErrorCode.UNKNOWN_SERVER_ERROR, envelopeError(200, "{\"code\":4242,\"msg\":\"x\",\"data\":null}"));
        // A 503 or 429 with a non-JSON or empty body is a NETWORK_ERROR, but a 404 with plain text
        // is UNKNOWN_SERVER_ERROR.
        assertSame(ErrorCode.NETWORK_ERROR, envelopeError(503, "<html>busy</html>"));
        assertSame(ErrorCode.NETWORK_ERROR, envelopeError(429, ""));
        assertSame(ErrorCode.UNKNOWN_SERVER_ERROR, envelopeError(404, "missing"));
    }

    @Test
    public void readersRejectWrongTypesAndRanges() throws Exception {
        // Readers never coerce: a string "true" or "5" is refused, as are a negative value, a
        // fractional int and 11 for the range 0 to 10.
        rejects("{\"b\":\"true\"}", o -> CompatHelper.readBoolean(o, "b"));
        rejects("{\"n\":\"5\"}", o -> CompatHelper.readNonNegativeLong(o, "n"));
        rejects("{\"n\":-1}", o -> CompatHelper.readNonNegativeLong(o, "n"));
        rejects("{\"n\":1.5}", o -> CompatHelper.readIntInRange(o, "n", 0, 10));
        rejects("{\"n\":11}", o -> CompatHelper.readIntInRange(o, "n", 0, 10));
        // A string over the limit (six characters for a limit of 5), an empty string with the flag
        // false, and a missing key with the flag true are each refused.
        rejects("{\"s\":\"\"}", o -> CompatHelper.readString(o, "s", 5, false));
        rejects("{\"s\":\"abcdef\"}", o -> CompatHelper.readString(o, "s", 5, true));
        rejects("{}", o -> CompatHelper.readString(o, "s", 5, true));
        rejects("{\"d\":\"007\"}", o -> CompatHelper.readDecimalString(o, "d"));
        rejects("{\"d\":\"12a\"}", o -> CompatHelper.readDecimalString(o, "d"));
        rejects("{\"d\":\"0\"}", o -> CompatHelper.readPositiveDecimalString(o, "d"));
        // Two emoji take four UTF-16 units but count as two against the limit of 2, so length is
        // measured in code points.
        JSONObject ok = new JSONObject("{\"s\":\"\uD83D\uDE00\uD83D\uDE00\",\"d\":\"0\",\"n\":null}");
        assertEquals(2, CompatHelper.readString(ok, "s", 2, false).codePointCount(0, 4));
        assertEquals("0", CompatHelper.readDecimalString(ok, "d"));
        assertEquals(null, CompatHelper.readNullableLong(ok, "n"));
        assertEquals(null, CompatHelper.readValidatedString(ok, "missing", 5, false));
    }

    @Test
    public void decimalStringsCompareByNumericValue() {
        // Shorter strings sort first, so "9" < "10". Equal lengths compare digit by digit, which
        // gives "20" > "19", given decimal strings without leading zeros.
        assertTrue(CompatHelper.compareByLengthThenValue("9", "10") < 0);
        assertTrue(CompatHelper.compareByLengthThenValue("20", "19") > 0);
        assertEquals(0, CompatHelper.compareByLengthThenValue("123", "123"));
    }
}
