/*
 * Tests two groups of rules used by the contacts code. FriendRequestCenter.checkUsername accepts 1
 * to 64 characters with no outer whitespace or control characters. ConversationComparator sorts
 * friend directory members by initial with "#" last, and sorts the list of initials the same way.
 */
package app.chat2;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The rules the contacts jobs rest on: usernames looked up, and the order and initials of the friend directory. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendRulesTest {
    private static ChatMember member(String userId, String displayName, String initial) {
        // The username is the same as the user id. Only the display name and initial vary between
        // members, and these drive the sort.
        UserProfile user = new UserProfile("1", userId, userId, displayName, "", "", 1L);
        return new ChatMember("d_" + userId, user, null, "", displayName, initial, false);
    }

    @Test
    public void usernamesAreOneTo64CharsWithoutOuterSpaceOrControls() throws Exception {
        FriendRequestCenter.checkUsername("bob");
        FriendRequestCenter.checkUsername("b".repeat(64));
        // Cases: empty, 65 characters, a leading space, a trailing space, a tab, and a newline.
        // Each must throw INVALID_ARGUMENT.
        for (String bad : new String[] {"", "b".repeat(65), " bob", "bob ", "b\tob", "b\nob"}) {
            try {
                FriendRequestCenter.checkUsername(bad);
                fail("accepted: [" + bad + "]");
            } catch (ProtocolException e) {
                assertEquals(ErrorCode.INVALID_ARGUMENT, e.code);
            }
        }
    }

    @Test
    public void friendsSortByInitialWithHashLastThenNameThenId() {
        List<ChatMember> list = new ArrayList<>(Arrays.asList(member("u4", "9lives", "#"), member("u3", "bob", "B"),
                member("u2", "Bob", "B"), member("u1", "amy", "A"), member("u5", "zed", "Z")));
        // The traced order is amy (A), Bob (u2) before bob (u3), zed (Z), then 9lives (#) last,
        // even though '9' would come before letters.
        list.sort(new ConversationComparator(15));
        List<String> ids = new ArrayList<>();
        for (ChatMember m : list) ids.add(m.user.userId);
        assertEquals(Arrays.asList("u1", "u2", "u3", "u5", "u4"), ids);
        List<String> initials = new ArrayList<>(Arrays.asList("#", "Z", "A"));
        // The constructor argument 18 sorts the plain initial strings, also putting "#" after
        // every letter.
        initials.sort(new ConversationComparator(18));
        assertEquals(Arrays.asList("A", "Z", "#"), initials);
    }
}
