/*
 * Drives each drawer screen from a signed-in home screen and checks both what it shows and what it
 * writes to the database. Each test opens home for the user alice, changes her record, opens the
 * screen through the drawer and reads fields back with the shared helpers. Tests that send a
 * ticket first start a local SMTPS server, which is stopped after each test. The other tests run
 * without it, so sending fails and the screens' failure paths get checked. Pushed messages reach
 * the contact screen through the real messaging service.
 */
package com.brirefen.fruitapp;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's screens: earnings, withdraw, charge history, my group, share, contact, account settings. */
public class DrawerScreensTest extends AppTestCase {
    /**
     * The support bubble that the conversation test waits for after the inquiry is sent.
     */
    private static final String SUPPORT_REPLY = "Support:\nThanks for your kind inquiry.";
    /**
     * Set only by startMailServer, so it stays null in tests that send no mail, and stopMailServer
     * then does nothing.
     */
    private GreenMail mailServer;

    /** The SMTPS server that the mail tickets reach (smtp.gmail.com is this machine in the tests' hosts file). */
    private GreenMail startMailServer() {
        // Serves SMTPS on port 465 at the loopback address, using the JDK's TLS and the trust-all
        // mail session that the base class sets up.
        mailServer = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
        // One account for each kind of ticket, withdrawal and contact; a sender whose login or
        // password does not match gets no mail through.
        mailServer.setUser("withdraw.requests@mail.example", "withdraw.requests@mail.example", "YOUR_SMTP_PASSWORD");
        mailServer.setUser("support@contact.example", "support@contact.example", "YOUR_MAIL_PASSWORD");
        mailServer.start();
        return mailServer;
    }

    /**
     * Runs after every test and frees port 465 so the next test can start its own server.
     */
    @After
    public void stopMailServer() {
        if (mailServer != null) {
            mailServer.stop();
        }
    }

    /**
     * Joins the text of every bubble in display order, each followed by '|', for example
     * "You:\nHello|Support:\nWe are on it|", so tests can check order with startsWith and
     * endsWith.
     */
    private static String bubbles(ContactActivity contact) {
        StringBuilder all = new StringBuilder();
        LinearLayout list = contact.findViewById(R.id.messages_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            all.append(((TextView) list.getChildAt(i)).getText()).append('|');
        }
        return all.toString();
    }

    /**
     * The balance is own plus referral minus charge: 5.5 + 1.25 - 2 = 4.75, and after the own
     * balance becomes 6 and refresh is pressed, 6 + 1.25 - 2 = 5.25. The charge shows as 2.0 while
     * the others show as stored, so the charge is parsed as a number first.
     */
    @Test
    public void earningsShowTheFiguresAndRefresh() {
        MainActivity home = openHome("alice");
        // These are written after home opens, so the earnings screen must read them when it opens.
        db.child("alice/Own balance").setValue("5.5");
        db.child("alice/Referral balance").setValue("1.25");
        db.child("alice/Charge").setValue("2");
        EarningsActivity earnings = drawer(home, R.id.nav_earnings, EarningsActivity.class);
        assertEquals("5.5", text(earnings, R.id.earn_amount));
        assertEquals("1.25", text(earnings, R.id.referral_amount));
        assertEquals("2.0", text(earnings, R.id.charge_amount));
        assertEquals("4.75", text(earnings, R.id.balance_amount));
        db.child("alice/Own balance").setValue("6");
        click(earnings, R.id.refresh_earnings);
        assertEquals("5.25", text(earnings, R.id.balance_amount));
        assertTrue(earnings.findViewById(R.id.layout).isShown());
    }

    /**
     * Alice starts with 30 in her own balance and a charge of 0, the figures the withdraw tests
     * check against.
     */
    private WithdrawActivity openWithdraw() {
        MainActivity home = openHome("alice");
        db.child("alice/Own balance").setValue("30");
        return drawer(home, R.id.nav_withdraw, WithdrawActivity.class);
    }

    /**
     * A request for 25 against 30 mails one ticket, stores a withdrawal record and raises the
     * charge to 25, so 30 - 25 = 5.0 is left to withdraw. After the own balance rises to 55, a
     * second request for 25 adds a second record and raises the charge to 50.
     */
    @Test
    public void aPayoutRequestMailsATicketAndIsCharged() throws Exception {
        GreenMail server = startMailServer();
        final WithdrawActivity withdraw = openWithdraw();
        assertEquals("30.0", text(withdraw, R.id.earn_amount_withdraw));
        type(withdraw, R.id.phone_number_charge, "9123456789");
        type(withdraw, R.id.amount_charge, "25");
        click(withdraw, R.id.confirm_charge);
        // Pausing and resuming while the ticket is sent must not send it or charge it twice; the
        // checks below expect one mail and a charge of 25.
        pauseAndResume(withdraw);
        // The history starts as the string "none" and becomes a map once the first record is
        // stored under its own key.
        waitFor(() -> read("alice/Withdraw history") instanceof Map);

        assertTrue(server.waitForIncomingEmail(5000, 1));
        String ticket = GreenMailUtil.getBody(server.getReceivedMessages()[0]);
        assertTrue(ticket, ticket.contains("User Phone number: 9123456789") && ticket.contains("Requested Amount: 25"));
        // The record's key is generated, so the only record is taken by value rather than by key.
        Map<?, ?> record = (Map<?, ?>) ((Map<?, ?>) read("alice/Withdraw history")).values().iterator().next();
        assertEquals("25", record.get("Amount"));
        assertEquals("25.0", read("alice/Charge"));
        assertEquals("5.0", text(withdraw, R.id.earn_amount_withdraw));
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(withdraw.getString(R.string.notice), text(notice.findViewById(android.R.id.message)));

        db.child("alice/Own balance").setValue("55");
        click(withdraw, R.id.refresh_withdraw);
        type(withdraw, R.id.phone_number_charge, "9123456789");
        type(withdraw, R.id.amount_charge, "25");
        click(withdraw, R.id.confirm_charge);
        waitFor(() -> ((Map<?, ?>) read("alice/Withdraw history")).size() == 2);
        // Waiting for a third mail must time out, so the two requests delivered no more than two
        // tickets.
        assertFalse(server.waitForIncomingEmail(1500, 3));
        assertEquals("50.0", read("alice/Charge"));
    }

    /**
     * Each invalid input sets an error on its field and charges nothing: an empty number, a number
     * the screen rejects as Indian, 19.5 (under 20), and 31 against a balance of 30. A valid
     * request for the whole 30 with no server listening fails with a toast and changes neither the
     * charge nor the history.
     */
    @Test
    public void withdrawChecksTheNumberAndTheAmountAndChargesNothingWithoutTheMailServer() throws Exception {
        WithdrawActivity withdraw = openWithdraw();
        click(withdraw, R.id.confirm_charge);
        assertEquals("Enter a phone number", error(withdraw, R.id.phone_number_charge));
        type(withdraw, R.id.phone_number_charge, "6123456789");
        click(withdraw, R.id.confirm_charge);
        assertEquals("Invalid Indian number", error(withdraw, R.id.phone_number_charge));
        type(withdraw, R.id.phone_number_charge, "9123456789");
        type(withdraw, R.id.amount_charge, "19.5");
        click(withdraw, R.id.confirm_charge);
        assertEquals("Minimum amount is 20 Rs", error(withdraw, R.id.amount_charge));
        type(withdraw, R.id.amount_charge, "31");
        click(withdraw, R.id.confirm_charge);
        assertEquals("No enough balance", error(withdraw, R.id.amount_charge));
        assertEquals("0", read("alice/Charge"));

        type(withdraw, R.id.amount_charge, "30");
        click(withdraw, R.id.confirm_charge);
        waitFor(() -> "Request not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", read("alice/Charge"));
        assertEquals("none", read("alice/Withdraw history"));
        // The form shows again after the failed send.
        assertTrue(withdraw.findViewById(R.id.withdraw_layout).isShown());
    }

    /**
     * With history "none", the list shows a single placeholder row. Both stored forms are then
     * added, an older entry with amount 25 as its key and the date as its value and a record under
     * a pushed key, and each must give one row.
     */
    @Test
    public void chargeHistoryListsTheChargesOrSaysThereAreNone() {
        MainActivity home = openHome("alice");
        ChargeHistoryActivity history = drawer(home, R.id.nav_charge_history, ChargeHistoryActivity.class);
        View none = row((ListView) history.findViewById(R.id.history_list), 0);
        assertEquals("No charges yet", text(none.findViewById(R.id.charge_amount)));

        db.child("alice/Withdraw history/25").setValue("2026/December/16/Wed");
        Map<String, String> record = new HashMap<>();
        record.put("Amount", "25");
        record.put("Date", "2026/December/17/Thu");
        db.child("alice/Withdraw history").push().setValue(record);
        history = drawer(home, R.id.nav_charge_history, ChargeHistoryActivity.class);
        ListView list = history.findViewById(R.id.history_list);
        assertEquals(2, list.getAdapter().getCount());
        // Rows are compared as a set so the test does not depend on the order in which the
        // history's entries are read.
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            rows.add(rowText(list, i, R.id.charge_amount) + " " + rowText(list, i, R.id.charge_date));
        }
        assertEquals(new HashSet<>(Arrays.asList("25 2026/December/16/Wed", "25 2026/December/17/Thu")), rows);
    }

    /**
     * An empty group shows a placeholder row, and a referral stored as name to code shows as one
     * row with both.
     */
    @Test
    public void myGroupListsTheReferralsOrSaysThereAreNone() {
        MainActivity home = openHome("alice");
        MyGroupActivity group = drawer(home, R.id.nav_my_group, MyGroupActivity.class);
        View none = row((ListView) group.findViewById(R.id.group_list), 0);
        assertEquals("You have no referrals", text(none.findViewById(R.id.referral_name)));

        db.child("alice/My group/bob").setValue("BOBCODE123");
        group = drawer(home, R.id.nav_my_group, MyGroupActivity.class);
        View bob = row((ListView) group.findViewById(R.id.group_list), 0);
        assertEquals("bob", text(bob.findViewById(R.id.referral_name)));
        assertEquals("BOBCODE123", text(bob.findViewById(R.id.referral_code_group)));
    }

    /**
     * Two share buttons send the text as an extra to a fixed app package; the third puts it in the
     * started intent's data URI, so that check only looks for the code.
     */
    @Test
    public void shareCarriesTheReferralCode() {
        MainActivity home = openHome("alice");
        ShareActivity share = drawer(home, R.id.nav_share, ShareActivity.class);
        // HOMECODE01 is the referral code that openHome gives the user.
        String text = share.getString(R.string.shared_words) + " Use this referral code to register: HOMECODE01";
        click(share, R.id.facebook_share);
        Intent facebook = shadowOf(share).getNextStartedActivity();
        assertEquals("com.facebook", facebook.getPackage());
        assertTrue(facebook.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
        click(share, R.id.twitter_share);
        assertTrue(shadowOf(share).getNextStartedActivity().getDataString().contains("HOMECODE01"));
        click(share, R.id.whatsapp_share);
        Intent whatsapp = shadowOf(share).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
    }

    /**
     * Sending an inquiry mails one ticket carrying the username, the text and this device's
     * notification token, then shows the user's bubble followed by the support reply, and both are
     * stored in the user's Messages.
     */
    @Test
    public void contactMailsTheInquiryAndKeepsTheConversation() throws Exception {
        GreenMail server = startMailServer();
        MainActivity home = openHome("alice");
        final ContactActivity contact = drawer(home, R.id.nav_contact, ContactActivity.class);
        type(contact, R.id.input, "Where is my payout?");
        click(contact, R.id.send);
        // Pausing and resuming during the send must not mail the inquiry twice; below, one mail
        // must arrive and a second must never come.
        pauseAndResume(contact);
        waitFor(() -> bubbles(contact).contains(SUPPORT_REPLY));

        assertTrue(server.waitForIncomingEmail(5000, 1));
        assertFalse(server.waitForIncomingEmail(1500, 2));
        String ticket = GreenMailUtil.getBody(server.getReceivedMessages()[0]);
        assertTrue(ticket, ticket.contains("Username: alice") && ticket.contains("Inquiry: Where is my payout?")
                && ticket.contains("User Token: " + FirebaseInstanceId.getInstance().getToken()));
        assertTrue(bubbles(contact).startsWith("You:\nWhere is my payout?|" + SUPPORT_REPLY));
        // Each stored entry has a sender and read-state prefix, and entries are joined by the
        // MessageHistory separator, with the user's inquiry first.
        assertTrue(((String) read("alice/Messages")).startsWith("user_@#_@#$@#$read_@#_@#$@#$Where is my payout?@_%@_#$support"));
        assertTrue(contact.findViewById(R.id.input).isShown());
    }

    /**
     * Send with an empty input does nothing and stores nothing. With no mail server, "Hello" fails
     * with a toast, stays in the input and is not stored. A push started through the messaging
     * service then shows as a support bubble and is stored as the only entry.
     */
    @Test
    public void contactKeepsNoUnsentMessageSendsNoEmptyOneAndShowsPushedOnes() throws Exception {
        MainActivity home = openHome("alice");
        final ContactActivity contact = drawer(home, R.id.nav_contact, ContactActivity.class);
        click(contact, R.id.send);
        assertTrue(contact.findViewById(R.id.input).isShown());
        assertTrue(contact.findViewById(R.id.messages_list).isShown());
        assertEquals("", read("alice/Messages"));

        type(contact, R.id.input, "Hello");
        click(contact, R.id.send);
        waitFor(() -> "Message not sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hello", text(contact, R.id.input));
        assertTrue(contact.findViewById(R.id.input).isShown());
        assertEquals("", read("alice/Messages"));

        // The "message" extra arrives as the pushed message's data entry and reaches the open
        // screen through the listener it registered.
        Robolectric.buildService(FirebaseMessaging.class, new Intent(FirebaseMessagingService.ACTION_MESSAGE)
                .putExtra("message", "We are on it")).create().startCommand(0, 1);
        waitFor(() -> bubbles(contact).endsWith("Support:\nWe are on it|"));
        // Messages was empty before, so the stored value is this single prefixed entry with no
        // separator.
        waitFor(() -> "support_@#_@#$@#$read_@#_@#$@#$We are on it".equals(read("alice/Messages")));
    }

    /**
     * A wrong old password, then a mismatched confirmation, each set an error and leave the
     * password as "secret"; the right old password with matching fields stores the new one. The
     * answer change is then stored as typed.
     */
    @Test
    public void accountSettingsShowTheQuestionAndChangePasswordAndAnswer() {
        MainActivity home = openHome("alice");
        AccountSettingsActivity settings = drawer(home, R.id.nav_account_settings, AccountSettingsActivity.class);
        assertEquals("What is your favourite fruit?", text(settings, R.id.security_question_change));
        type(settings, R.id.old_password, "wrong");
        type(settings, R.id.new_password, "fresh1");
        type(settings, R.id.confirm_new_password, "fresh1");
        click(settings, R.id.change);
        assertEquals("Incorrect password", error(settings, R.id.old_password));
        type(settings, R.id.old_password, "secret");
        type(settings, R.id.confirm_new_password, "fresh2");
        click(settings, R.id.change);
        assertEquals("Passwords don't match", error(settings, R.id.confirm_new_password));
        assertEquals("secret", read("alice/Password"));
        type(settings, R.id.confirm_new_password, "fresh1");
        click(settings, R.id.change);
        assertEquals("fresh1", read("alice/Password"));

        type(settings, R.id.security_question_answer_change, "kiwi");
        click(settings, R.id.change_answer);
        assertEquals("kiwi", read("alice/Security answer"));
        // The settings panel still shows after both changes.
        assertTrue(settings.findViewById(R.id.settingsPanel).isShown());
    }
}
