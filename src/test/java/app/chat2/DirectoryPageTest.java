/*
 * Tests DirectoryPage.parse on friend directory pages: rows, the list of initials, and the
 * continuation cursor. next_cursor must agree with has_more, and the whole page is checked, so one
 * bad or duplicate row or initial rejects it.
 */
package app.chat2;

import android.app.Application;

import static app.chat2.Fixtures.rejected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Friend directory pages: rows, initials and the continuation cursor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DirectoryPageTest {

    /**
     * The row has no "blocked" key, and its conversation id is "friend_" followed by the user id.
     */
    private static JSONObject friend(String userId, String initial) throws Exception {
        return new JSONObject().put("conversation_id", "friend_" + userId).put("user", Fixtures.user(userId))
                .put("presence", JSONObject.NULL).put("remark", "").put("display_name", "Ann").put("initial", initial);
    }

    /**
     * Every page gets the same two initials, "A" and "#". The rows are converted to a JSON array.
     */
    private static JSONObject page(boolean hasMore, Object cursor, JSONObject... rows) throws Exception {
        return new JSONObject().put("items", new JSONArray(java.util.Arrays.asList(rows)))
                .put("initials", new JSONArray().put("A").put("#")).put("has_more", hasMore).put("next_cursor", cursor);
    }

    @Test
    public void pagesCarryRowsInitialsAndCursor() throws Exception {
        DirectoryPage page = DirectoryPage.parse(page(true, "c2", friend("u1", "A"), friend("u2", "#")));
        assertEquals(2, page.items.size());
        assertEquals("c2", page.nextCursor);
        // An absent "blocked" key is read as null, not as false.
        assertNull(((ChatMember) page.items.get(0)).blocked);
        assertEquals(2, page.initials.size());
    }

    @Test
    public void cursorMustMatchHasMore() throws Exception {
        // Rejected: has_more true with a null cursor, has_more true with a cursor but no rows, and
        // has_more false with an empty-string cursor. has_more false with a null cursor parses,
        // and its nextCursor is null.
        rejected(() -> DirectoryPage.parse(page(true, JSONObject.NULL, friend("u1", "A"))));
        rejected(() -> DirectoryPage.parse(page(true, "c2")));
        rejected(() -> DirectoryPage.parse(page(false, "", friend("u1", "A"))));
        assertNull(DirectoryPage.parse(page(false, JSONObject.NULL)).nextCursor);
    }

    @Test
    public void rowsAndInitialsAreValidatedWholePage() throws Exception {
        // Rejected: the same user twice, the lowercase initial "a", "A" listed twice in initials,
        // a "blocked" value that is the string "no", and a body that is a JSON array.
        rejected(() -> DirectoryPage.parse(page(false, JSONObject.NULL, friend("u1", "A"), friend("u1", "A"))));
        rejected(() -> DirectoryPage.parse(page(false, JSONObject.NULL, friend("u1", "a"))));
        rejected(() -> DirectoryPage.parse(page(false, JSONObject.NULL).put("initials", new JSONArray().put("A").put("A"))));
        rejected(() -> DirectoryPage.parse(page(false, JSONObject.NULL, friend("u1", "A").put("blocked", "no"))));
        rejected(() -> DirectoryPage.parse("[]"));
    }
}
