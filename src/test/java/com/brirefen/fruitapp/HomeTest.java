/*
 * Drives MainActivity through helpers inherited from AppTestCase and checks three things: the task
 * list and drawer header it shows, the task states it writes to the database, and the once-a-day
 * reset. It also checks how home reacts to date, time-setting and connectivity broadcasts. Drawer
 * tests choose a menu item, then check the sign-out, the market intent or the screen that opens
 * next. Pushed-message tests start the FirebaseMessaging service directly and read the stored
 * value back. Paths of the form user/Tasks/Task n/field recur throughout, so a renamed key breaks
 * many tests at once.
 */
package com.brirefen.fruitapp;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.ListView;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, its daily refresh, the drawer items that stay on it, and what reaches it in the background. */
public class HomeTest extends AppTestCase {

    @Test
    public void homeListsTheDailyTasksAndStoresThem() {
        MainActivity home = openHome("alice");
        ListView list = home.findViewById(R.id.content_list);
        // Eight rows, one per daily task; row index 1 is Task 2, so indexes run one below task
        // numbers.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Task 2", rowText(list, 1, R.id.task_text));
        // A fresh task starts at zero of its limits, here 14 impressions and 1 click, matching the
        // Max Impressions read back below.
        assertEquals("0/14", rowText(list, 1, R.id.impression_counter));
        assertEquals("0/1", rowText(list, 1, R.id.click_counter));
        assertEquals("Start", rowText(list, 1, R.id.task_button));
        // The referral code sits in the drawer header, reached through the root view rather than
        // the content list.
        assertEquals("HOMECODE01", text(home.findViewById(R.id.nav_view).getRootView()
                .findViewById(R.id.referral_code_header)));
        // Opening home also stores the tasks, so the last task's state and limit can be read from
        // the database.
        assertEquals("Start", read("alice/Tasks/Task 8/State"));
        assertEquals(14L, read("alice/Tasks/Task 8/Max Impressions"));
    }

    @Test
    public void completedAndFailedTasksOnlyToast() {
        // States are given per task in order, so Task 1 is Completed and Task 2 Failed; their
        // buttons only toast and start nothing.
        MainActivity home = openHome("alice", "Completed", "Failed", "Start", "Start", "Start", "Start", "Start", "Start");
        ListView list = home.findViewById(R.id.content_list);
        row(list, 0).findViewById(R.id.task_button).performClick();
        assertEquals("Task Completed", ShadowToast.getTextOfLatestToast());
        row(list, 1).findViewById(R.id.task_button).performClick();
        assertEquals("Task Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The completed row keeps the counts it was given, 14 of 15 impressions.
        assertEquals("14/15", rowText(list, 0, R.id.impression_counter));
    }

    @Test
    public void dailyRefreshStartsTheTasksAgainUntilTomorrow() {
        // Built step by step instead of through openHome so the refresh time is in place before
        // home first loads.
        addUser("alice", "91" + PHONE, "HOMECODE01", "");
        storeTasks("alice", "Completed", "Failed", "Resume", "Start", "Start", "Start", "Start", "Start");
        // A refresh time of midnight on date(0) is already due when home starts, so the reset must
        // run.
        db.child("alice").child("Next refresh").setValue(date(0) + ",00:00:0");
        signIn("+91" + PHONE);
        MainActivity home = launchHome();
        assertEquals("New tasks for today", ShadowToast.getTextOfLatestToast());
        // Every task, whatever its earlier state, is back to Start with its clicks cleared.
        for (int i = 1; i <= 8; i++) {
            assertEquals("Start", read("alice/Tasks/Task " + i + "/State"));
            assertEquals(0L, read("alice/Tasks/Task " + i + "/Clicks"));
        }
        // The next refresh moves one day on, to date(1) at the same midnight time.
        assertEquals(date(1) + ",00:00:0", read("alice/Next refresh"));
        assertEquals("Start", rowText((ListView) home.findViewById(R.id.content_list), 0, R.id.task_button));
    }

    @Test
    public void withoutAutomaticTimeHomeAsksForIt() {
        MainActivity home = openHome("alice");
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 0);
        pauseAndResume(home);
        // The dialog count is taken after the pause and resume, so only the dialog raised by the
        // broadcast is counted.
        int shown = ShadowDialog.getShownDialogs().size();
        home.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Time and date must be set to auto",
                text(dialog.findViewById(android.R.id.message)));

        // A second home opened while the setting is still off shows the same dialog; its negative
        // button finishes home.
        home = openHome("bob");
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void signOutEndsTheSessionAndClosesHome() {
        MainActivity home = openHome("alice");
        // Sign-out opens no screen, hence the null class; the Firebase user is cleared and home
        // finishes.
        drawer(home, R.id.nav_sign_out, null);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeItemOpensHomeAgainWithTheCurrentData() {
        MainActivity home = openHome("alice");
        // Choosing Home again starts a new MainActivity and finishes the old one, and the new one
        // still lists all eight tasks.
        MainActivity again = drawer(home, R.id.nav_home, MainActivity.class);
        assertTrue(home.isFinishing());
        assertEquals(8, ((ListView) again.findViewById(R.id.content_list)).getAdapter().getCount());
    }

    @Test
    public void guideItemOpensTheGuide() {
        MainActivity home = openHome("alice");
        EarnMoreActivity guide = drawer(home, R.id.nav_guide, EarnMoreActivity.class);
        assertEquals("alice", guide.getIntent().getStringExtra("username"));
        assertTrue(guide.findViewById(R.id.adView).isShown());
        String text = shadowOf(guide.getWindow().getDecorView()).innerText();
        assertTrue(text.contains("Referral earnings: share your referral code.") && text.contains("earns you 20% of"));
        // A raw %% on screen would mean the percent text was shown unformatted, so it must appear
        // only as a single %.
        assertFalse(text.contains("%%"));
    }

    @Test
    public void rateOpensTheMarketPage() {
        MainActivity home = openHome("alice");
        drawer(home, R.id.nav_rate, null);
        Intent market = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market: link names the app's own package id.
        assertEquals("market://details?id=com.brirefen.fruitapp", market.getDataString());
    }

    @Test
    public void aPushedMessageIsStoredAndShownOnContact() throws Exception {
        MainActivity home = openHome("alice");
        // The service receives the message in its intent as a push would deliver it; the write
        // finishes later, so the test polls with waitFor.
        Robolectric.buildService(FirebaseMessaging.class, new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("message", "Payout sent")).create().startCommand(0, 1);
        waitFor(() -> String.valueOf(read("alice/Messages")).endsWith("Payout sent"));
        assertEquals("support_@#_@#$@#$read_@#_@#$@#$Payout sent", read("alice/Messages"));

        ContactActivity contact = drawer(home, R.id.nav_contact, ContactActivity.class);
        android.widget.LinearLayout bubbles = contact.findViewById(R.id.messages_list);
        // The contact screen shows the stored message as a Support bubble without the stored
        // prefix.
        assertEquals("Support:\nPayout sent", text(bubbles.getChildAt(0)));
    }

    @Test
    public void everyScreenKeepsEachPushedMessageWithTheStoredOnes() throws Exception {
        MainActivity home = openHome("alice");
        assertKeepsEveryPushedMessage("alice", home);
        // Items and screens are paired by index, so both arrays must keep the same order and
        // length.
        int[] items = {R.id.nav_earnings, R.id.nav_withdraw, R.id.nav_charge_history, R.id.nav_my_group,
                R.id.nav_share, R.id.nav_guide, R.id.nav_contact, R.id.nav_account_settings};
        Class<?>[] screens = {EarningsActivity.class, WithdrawActivity.class, ChargeHistoryActivity.class, MyGroupActivity.class,
                ShareActivity.class, EarnMoreActivity.class, ContactActivity.class, AccountSettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Messages are cleared before each screen so every check starts from an empty store.
            db.child("alice/Messages").setValue(null);
            // The cast requires each of these screens to implement the message listener.
            assertKeepsEveryPushedMessage("alice", (FirebaseMessaging.OnMessageReceivedListener)
                    drawer(home, items[i], screens[i].asSubclass(android.app.Activity.class)));
        }
        // Passing through My group must not write a group for a user who has none.
        assertEquals("none", read("alice/My group"));
    }

    @Test
    public void aNotificationTapHandsTheMessageToHome() {
        addUser("alice", "91" + PHONE, "HOMECODE01", "");
        signIn("+91" + PHONE);
        // A notification tap delivers title and message as extras to the start screen; after its
        // wait, the message must end up stored for the user.
        LandingActivity landing = start(LandingActivity.class, new Intent()
                .putExtra("title", "Support").putExtra("message", "Welcome"));
        idleFor(5);
        next(landing, MainActivity.class);
        assertEquals("support_@#_@#$@#$read_@#_@#$@#$Welcome", read("alice/Messages"));
    }

    @Test
    public void aConnectivityChangeReachesTheScreenInFront() {
        MainActivity home = openHome("alice");
        setConnected(false);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No internet access", ShadowToast.getTextOfLatestToast());
        // Toasts are reset after the offline case so the online case can prove that none is shown.
        ShadowToast.reset();
        setConnected(true);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
