/*
 * Checks RecentItemStore, which keeps recent lists in shared preferences under a user key: search
 * words when the third constructor argument is 1, forward targets when it is 0. sanitize trims
 * text and rejects blanks, control characters, lone surrogates and anything over 80 code points.
 * Search words are kept newest first, case-insensitive duplicates collapse to the newest spelling,
 * and at most ten remain. Forward targets keep five along with their type, and stored text that
 * cannot be parsed is removed on load.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.chat2.ForwardTarget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Recent search words and forward targets: what is kept, in which order, and how many. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public final class RecentItemStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void searchWordsAreTrimmedAndBounded() {
        assertEquals("a b", RecentItemStore.sanitize("  a b "));
        assertNull(RecentItemStore.sanitize("   "));
        assertNull(RecentItemStore.sanitize("a\tb"));
        // A high surrogate with no low one after it is rejected.
        assertNull(RecentItemStore.sanitize("a\uD83D"));
        StringBuilder emoji = new StringBuilder();
        // Each emoji is a surrogate pair, two chars but one code point, so the 80 limit counts
        // code points, not chars.
        for (int i = 0; i < 80; i++) emoji.append("\uD83D\uDE00");
        // 80 code points (160 chars) pass, 81 do not.
        assertEquals(emoji.toString(), RecentItemStore.sanitize(emoji.toString()));
        assertNull(RecentItemStore.sanitize(emoji + "x"));
    }

    @Test
    public void newestSearchWordFirstWithoutCaseDuplicatesAtMostTen() {
        // The user key is given with spaces here and without them below, and both reach the same
        // list, so the key is trimmed.
        RecentItemStore store = new RecentItemStore(context, " me ", 1);
        store.addQuery("Dog");
        store.addQuery("CAT");
        // cat replaces CAT at the front instead of adding a second entry.
        store.addQuery("cat");
        assertEquals(Arrays.asList("cat", "Dog"), store.load());
        // cat, Dog and twelve more make fourteen; only q11 down to q2 remain, so both older words
        // fall out.
        for (int i = 0; i < 12; i++) store.addQuery("q" + i);
        List words = new RecentItemStore(context, "me", 1).load();
        assertEquals(10, words.size());
        assertEquals("q11", words.get(0));
        assertFalse(words.contains("Dog"));
    }

    @Test
    public void forwardTargetsKeepFiveNewestAndTheirType() throws Exception {
        RecentItemStore store = new RecentItemStore(context, "me", 0);
        List<ForwardTarget> targets = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            targets.add(ForwardTarget.create(i % 2 == 0 ? 1 : 2, "c" + i, "name" + i, ""));
        }
        // Seven targets go in and c0 comes back first, so one merge keeps its list order and c5
        // and c6 are the ones dropped; even indexes get type 1 and odd ones type 2.
        store.mergeFrom(targets);
        List loaded = store.load();
        assertEquals(5, loaded.size());
        ForwardTarget first = (ForwardTarget) loaded.get(0);
        ForwardTarget second = (ForwardTarget) loaded.get(1);
        assertEquals("c0", first.conversationId);
        assertEquals(1, first.type);
        assertEquals(2, second.type);
        // A saved target that is merged again moves to the front.
        store.mergeFrom(Arrays.asList(ForwardTarget.create(2, "c3", "name3", "")));
        assertEquals("c3", ((ForwardTarget) store.load().get(0)).conversationId);
    }

    @Test
    public void unreadableStorageIsDropped() {
        // Forward targets live under "targets." plus the user key in their own preferences file; a
        // value that is not valid JSON stands in for damaged storage.
        context.getSharedPreferences("melnobex_forward_recent", 0).edit().putString("targets.me", "{broken").commit();
        assertTrue(new RecentItemStore(context, "me", 0).load().isEmpty());
        assertFalse(context.getSharedPreferences("melnobex_forward_recent", 0).contains("targets.me"));
    }
}
