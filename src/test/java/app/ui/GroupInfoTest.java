package app.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Group info: tapping the group chat's title shows the group's members, name and settings. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoTest {
    @Test
    public void chatTitleOpensTheGroupInfo() throws Exception {
        GroupSteps g = new GroupSteps().friends().group().logIn().openChat();
        GroupInfoFragment info = g.openInfo();
        assertEquals(3, info.currentGroupInfo().memberPreview.size());
    }
}
