/*
 * Covers MainActivity once logged in: switching its three tabs and keeping the chosen one across
 * recreation, and reloading the user from the server on a new start. It also covers unread badges
 * driven by friend and message actions sent from the server console. Last, it checks the error
 * panel and its retry when the IM session cannot start. Each test starts the server before running
 * and clears the app's statics after; consent comes from AppFlow's login steps. Most checks poll
 * with AppFlow.settle because the data arrives over the network.
 */
package com.melnobex.host;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.auth.ProfileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen after login: its three tabs, the tab kept over recreation, and the startup data. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void server() throws Exception {
        TestServer.start();
    }

    /** Each test starts as a fresh process would: the app's statics (IM client, login manager) go. */
    @After
    public void endProcess() {
        AppFlow.killProcess();
    }

    private static Fragment shown(MainActivity main) {
        // The fragment in the content container is the page of the current tab.
        return main.getSupportFragmentManager().findFragmentById(2131361991);
    }

    @Test
    public void theTabsSwitchAndTheSelectedOneSurvivesRecreation() throws Exception {
        String name = AppFlow.registerOnServer("tabs", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        // Before any tap, the conversations page is the one expected.
        assertTrue("the conversations tab shows first",
                AppFlow.settle(5000, () -> shown(main.get()) instanceof app.ui.ConversationListFragment));
        assertEquals(View.VISIBLE, main.get().contentContainer.getVisibility());
        main.get().findViewById(2131362438).performClick();
        assertTrue(AppFlow.settle(2000, () -> shown(main.get()) instanceof app.ui.ItemListFragment));
        assertTrue(main.get().findViewById(2131362438).isSelected());
        AppFlow.openProfileTab(main.get());
        assertTrue(main.get().findViewById(2131362446).isSelected());
        // recreate goes through saved instance state, so the profile tab must come back from it;
        // activeTab 2 is the third tab counting from 0.
        main.recreate();
        assertTrue("the profile tab is still selected",
                AppFlow.settle(5000, () -> shown(main.get()) instanceof ProfileFragment));
        assertEquals(2, main.get().activeTab);
    }

    @Test
    public void theStartupDataRefreshesTheUser() throws Exception {
        String name = AppFlow.registerOnServer("boot", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        // The nickname is changed on the server through the user's API, not through the app, so
        // only a refresh can bring it in.
        TestServer.exec("api " + name + " POST /app/sdk/users/me {\"nickname\":\"Renamed\"}");
        // The statics are not cleared here, so the new MainActivity below still has the logged-in
        // session.
        main.pause().stop().destroy();
        ActivityController<MainActivity> again = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("GET /app/auth/me brings the server's nickname",
                AppFlow.settle(5000, () -> again.get().account != null && "Renamed".equals(again.get().account.user.nickname)));
        ProfileFragment profile = AppFlow.openProfileTab(again.get());
        assertEquals("Renamed", profile.nicknameText.getText().toString());
    }
    @Test
    public void theBadgesFollowTheUnreadCounts() throws Exception {
        String name = AppFlow.registerOnServer("badge", "secret123");
        String other = AppFlow.registerOnServer("badgeo", "secret123");
        ActivityController<MainActivity> main = AppFlow.logIn(name, "secret123");
        android.widget.TextView contacts = main.get().findViewById(2131362441);
        android.widget.TextView chats = main.get().findViewById(2131362445);
        // Waiting for the content first means the app has finished loading before the server sends
        // anything.
        assertTrue(AppFlow.settle(5000, () -> main.get().contentContainer.getVisibility() == View.VISIBLE));
        // The other user sends this one a friend request through the console; the contacts badge
        // should then read 1.
        TestServer.exec("friend " + other + " " + name + " hi");
        assertTrue("a friend request shows on the contacts tab", AppFlow.settle(15000,
                () -> contacts.getVisibility() == View.VISIBLE && "1".contentEquals(contacts.getText())));
        // Once the request is accepted, a message from the other user should set the conversations
        // badge to 1.
        TestServer.exec("accept " + name);
        TestServer.exec("send " + other + " " + name + " hello");
        assertTrue("a message shows on the conversations tab", AppFlow.settle(15000,
                () -> chats.getVisibility() == View.VISIBLE && "1".contentEquals(chats.getText())));
    }

    @Test
    public void theErrorPanelShowsWhenTheImSessionCannotStartAndItsRetryWorks() throws Exception {
        String name = AppFlow.registerOnServer("down", "secret123");
        // With refuse_token set, openMainScreen is used rather than logIn, which would throw while
        // waiting for an IM client that cannot become ready.
        TestServer.exec("config refuse_token true");
        ActivityController<MainActivity> main;
        try {
            main = AppFlow.openMainScreen(name, "secret123");
            assertTrue("the error panel shows", AppFlow.settle(10000,
                    () -> main.get().placeholderAction.getVisibility() == View.VISIBLE));
        } finally {
            // Lifted in finally so a failure cannot leave it set for later tests; it is lifted
            // before the retry below, which must then succeed.
            TestServer.exec("config refuse_token false");
        }
        assertEquals(View.VISIBLE, main.get().placeholderLayout.getVisibility());
        // While the panel shows, the loading view is hidden.
        assertEquals(View.GONE, main.get().loadingView.getVisibility());
        assertTrue(main.get().placeholderTitle.getText().length() > 0);
        assertTrue(main.get().contentContainer.getVisibility() != View.VISIBLE);
        main.get().placeholderAction.performClick();
        // The retry tap shows the loading view at once, before any answer arrives.
        assertEquals(View.VISIBLE, main.get().loadingView.getVisibility());
        assertTrue("the retry starts the session and shows the tabs", AppFlow.settle(10000,
                () -> main.get().contentContainer.getVisibility() == View.VISIBLE
                        && shown(main.get()) instanceof app.ui.ConversationListFragment));
        // Once the tabs are back, the error panel is hidden again.
        assertEquals(View.GONE, main.get().placeholderLayout.getVisibility());
    }
}
