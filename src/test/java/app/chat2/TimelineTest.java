package app.chat2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The chat's window of messages (ConversationSnapshot3): what a page tells of the messages past it. */
public class TimelineTest {

    @Test
    public void anAfterPageDetachesTheWindowOnlyWhenItEndsPastIt() {
        ConversationSnapshot3 latest = ConversationSnapshot3.empty("c1").applyPage(page(1, false, 11, 40));
        assertFalse(latest.detached);
        // the unread query from the read position: messages the window holds, with more after them
        assertFalse(latest.applyPage(page(3, true, 1, 30)).detached);
        assertTrue(latest.applyPage(page(3, true, 41, 70)).detached);
    }

    @Test
    public void aNewMessageThatPushesTheOldestOutOfAFullWindowLeavesItToLoad() {
        ConversationSnapshot3 full = ConversationSnapshot3.empty("c1").applyPage(page(1, false, 1, ConversationSnapshot3.MAX_MESSAGES));
        assertFalse(full.hasOlder);
        int seq = ConversationSnapshot3.MAX_MESSAGES + 1;
        Message2 next = (Message2) page(1, false, seq, seq).messages.get(0);
        assertTrue(full.withMessage(next, null).hasOlder);
    }

    /** A message-list page of this mode holding the messages with sequences from to to. */
    private static ConversationRecord2 page(int mode, boolean hasNewer, int from, int to) {
        List<Message2> messages = new ArrayList<>();
        for (int seq = from; seq <= to; seq++) {
            messages.add(new Message2(String.valueOf(seq), "m" + seq, "c1", String.valueOf(seq), "u1", null,
                    null, 1, "text", null, null, null, null, null, null, null, null, 0L, 0L));
        }
        return new ConversationRecord2("c1", null, messages, mode, false, hasNewer, null, null, 0L,
                Collections.emptyList(), null);
    }
}
