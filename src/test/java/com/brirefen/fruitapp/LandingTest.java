/*
 * Exercises LandingActivity, the start screen, by typing into its fields and clicking its buttons.
 * Each test then checks which panel is visible, what error a field carries, which toast appears
 * and what the database holds. Sign-up and sign-in both pass through the verification panel, where
 * the code from smsCode() must be typed before home opens. Validation tests correct one field at a
 * time, so the order of the screen's checks decides which error each click shows. The last test
 * runs the token-refresh service between sign-in and verification and expects the new token to be
 * saved.
 */
package com.brirefen.fruitapp;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.brirefen.fruitapp.utils.MyFirebaseInstanceIdService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen: start, sign up, sign in, resend, forgot password, terms, token refresh. */
public class LandingTest extends AppTestCase {

    /**
     * Advances five seconds of looper time after starting, so the timed start steps have finished
     * before any panel is checked.
     */
    private LandingActivity openStart() {
        LandingActivity landing = start(LandingActivity.class, new Intent());
        idleFor(5);
        return landing;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(LandingActivity landing, int id) {
        return landing.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startShowsLoginOrRetriesOfflineOrGoesHomeSignedIn() {
        LandingActivity landing = openStart();
        assertTrue(shown(landing, R.id.loginpanel));
        // A current user exists before any phone sign-in, but it carries no phone number.
        assertNull(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());

        setConnected(false);
        landing = openStart();
        assertTrue(shown(landing, R.id.no_connection_layout));
        // A retry while still offline must keep the no-connection panel.
        click(landing, R.id.no_connection_layout);
        assertTrue(shown(landing, R.id.no_connection_layout));
        setConnected(true);
        click(landing, R.id.no_connection_layout);
        idleFor(5);
        // After an online retry and the wait, the login panel is up and the logo has no horizontal
        // offset left.
        assertTrue(shown(landing, R.id.loginpanel));
        assertEquals(0f, landing.findViewById(R.id.logo2).getTranslationX(), 0f);

        MainActivity home = openHome("alice");
        assertEquals("alice", text(home.findViewById(R.id.nav_view).getRootView().findViewById(R.id.name_header)));
    }

    /**
     * Fills every sign-up field, valid except for the values passed in, and ticks the terms box;
     * it does not submit.
     */
    private LandingActivity fillSignUp(String username, String phone, String referral) {
        LandingActivity landing = openStart();
        click(landing, R.id.signupnow);
        type(landing, R.id.username, username);
        type(landing, R.id.securityquestionanswerregister, "mango");
        type(landing, R.id.phonenumbersignup, phone);
        type(landing, R.id.referralcode, referral);
        type(landing, R.id.passwordregister, "pass1");
        type(landing, R.id.confirmpassword, "pass1");
        ((android.widget.CheckBox) landing.findViewById(R.id.termsandconditions)).setChecked(true);
        return landing;
    }

    @Test
    public void signUpStoresTheUserAndJoinsTheReferrersGroup() {
        // Alice owns the referral code bob enters, so bob must join her group.
        addUser("alice", "919876500000", "ALICECODE1", "");
        LandingActivity landing = fillSignUp("bob", "9876543211", "ALICECODE1");
        click(landing, R.id.signup);
        assertTrue(shown(landing, R.id.verificationpanel));
        type(landing, R.id.verificationcode, smsCode());
        click(landing, R.id.verify);

        MainActivity home = next(landing, MainActivity.class);
        assertNotNull(home);
        // The ten digits typed are stored with the 91 prefix: 9876543211 becomes 919876543211.
        assertEquals("919876543211", read("bob/Phone number"));
        assertEquals("ALICECODE1", read("bob/Parent Referral Code"));
        assertEquals("device-1", read("bob/ANDROID_ID"));
        String code = (String) read("bob/Referral code");
        // A new ten-character code is generated for bob and also stored as his entry in alice's My
        // group map.
        assertEquals(10, code.length());
        assertEquals(code, ((Map<?, ?>) read("alice/My group")).get("bob"));
        assertEquals(8, ((Map<?, ?>) read("bob/Tasks")).size());
    }

    @Test
    public void signUpChecksShowTheirErrors() {
        addUser("alice", "919876500000", "ALICECODE1", "");
        // Fields are corrected one at a time in validation order, so each click exposes the next
        // error.
        LandingActivity landing = fillSignUp("", "9876543211", "");
        click(landing, R.id.signup);
        assertEquals("Enter a username", error(landing, R.id.username));
        type(landing, R.id.username, "bo.b");
        click(landing, R.id.signup);
        assertEquals("Username cannot contain: ., $, #, [, ] or /", error(landing, R.id.username));
        type(landing, R.id.username, "bo/b");
        ((android.widget.TextView) landing.findViewById(R.id.username)).setError(null);
        click(landing, R.id.signup);
        assertEquals("Username cannot contain: ., $, #, [, ] or /", error(landing, R.id.username));
        type(landing, R.id.username, "alice");
        click(landing, R.id.signup);
        assertEquals("Username already taken", error(landing, R.id.username));
        type(landing, R.id.username, "bob");
        type(landing, R.id.securityquestionanswerregister, "");
        click(landing, R.id.signup);
        assertEquals("Enter an answer", error(landing, R.id.securityquestionanswerregister));
        type(landing, R.id.securityquestionanswerregister, "mango");
        type(landing, R.id.phonenumbersignup, "12345");
        click(landing, R.id.signup);
        assertEquals("Invalid Phone number", error(landing, R.id.phonenumbersignup));
        // This is alice's number without its 91 prefix, so the duplicate check must compare it in
        // its stored, prefixed form.
        type(landing, R.id.phonenumbersignup, "9876500000");
        click(landing, R.id.signup);
        assertEquals("Already registered phone number", error(landing, R.id.phonenumbersignup));
        type(landing, R.id.phonenumbersignup, "9876543211");
        type(landing, R.id.referralcode, "ABC");
        click(landing, R.id.signup);
        // ABC fails on length; ZZZZZZZZZZ has ten characters but matches no user.
        assertEquals("Referral code must be 10 digits", error(landing, R.id.referralcode));
        type(landing, R.id.referralcode, "ZZZZZZZZZZ");
        click(landing, R.id.signup);
        assertEquals("Referral code not found", error(landing, R.id.referralcode));
        // An empty referral code is accepted, so the next error is the password.
        type(landing, R.id.referralcode, "");
        type(landing, R.id.passwordregister, "");
        click(landing, R.id.signup);
        assertEquals("Enter a password", error(landing, R.id.passwordregister));
        type(landing, R.id.passwordregister, "other");
        click(landing, R.id.signup);
        assertEquals("Passwords don't match", error(landing, R.id.confirmpassword));
        type(landing, R.id.passwordregister, "pass1");
        ((android.widget.CheckBox) landing.findViewById(R.id.termsandconditions)).setChecked(false);
        click(landing, R.id.signup);
        assertEquals("You have to agree to the terms and conditions", error(landing, R.id.termsandconditions));
        // After all these refusals the register panel is still shown and nothing is stored under
        // bob.
        assertTrue(shown(landing, R.id.registerpanel));
        assertNull(read("bob"));

        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-alice");
        landing = fillSignUp("bob", "9876543211", "");
        click(landing, R.id.signup);
        // The form is valid here, so the toast shows that the device id alone blocks the sign-up.
        assertEquals("Device Already Registered", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Adds alice, whose stored password is secret as the forgot-password test reads back, and
     * submits the login form with the given password.
     */
    private LandingActivity signInOnScreen(String password) {
        addUser("alice", "91" + PHONE, "ALICECODE1", "");
        LandingActivity landing = openStart();
        type(landing, R.id.phonenumberlogin, PHONE);
        type(landing, R.id.passwordlogin, password);
        click(landing, R.id.signin);
        return landing;
    }

    @Test
    public void signInWithTheSmsCodeOpensHome() {
        LandingActivity landing = signInOnScreen("secret");
        assertTrue(shown(landing, R.id.verificationpanel));
        type(landing, R.id.verificationcode, smsCode());
        click(landing, R.id.verify);
        Intent home = shadowOf(landing).getNextStartedActivity();
        // The home intent carries the user record as one #-joined string; only its leading fields
        // are pinned.
        assertTrue(home.getStringExtra("data").startsWith("alice#ALICECODE1#What is your favourite fruit?#0#0#0#none"));
        assertEquals("+91" + PHONE, FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber());
    }

    @Test
    public void signInRefusesAWrongPasswordAndAWrongCode() {
        LandingActivity landing = signInOnScreen("wrong");
        assertEquals("Wrong Phone number or password", ShadowToast.getTextOfLatestToast());
        // A wrong password stays on the login panel and never reaches the code step.
        assertTrue(shown(landing, R.id.loginpanel));

        type(landing, R.id.passwordlogin, "secret");
        click(landing, R.id.signin);
        // Picks a code that surely differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        type(landing, R.id.verificationcode, smsCode().equals("000000") ? "111111" : "000000");
        click(landing, R.id.verify);
        assertEquals("Wrong verification code", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(landing, R.id.verificationpanel));
        // A wrong code keeps the verification panel and starts no activity.
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    @Test
    public void resendCodeSendsANewCodeThatSignsIn() {
        LandingActivity landing = signInOnScreen("secret");
        int sent = ShadowLog.getLogsForTag("PhoneAuthProvider").size();
        click(landing, R.id.resendcode);
        // Each code sent is logged under PhoneAuthProvider, so one resend must add exactly one
        // entry.
        assertEquals(sent + 1, ShadowLog.getLogsForTag("PhoneAuthProvider").size());
        type(landing, R.id.verificationcode, smsCode());
        click(landing, R.id.verify);
        next(landing, MainActivity.class);
    }

    @Test
    public void forgotPasswordResetsWithTheSecurityAnswer() {
        addUser("alice", "91" + PHONE, "ALICECODE1", "");
        LandingActivity landing = openStart();
        click(landing, R.id.taprighthere);
        type(landing, R.id.phonenumberforgotpassword, "9876500000");
        click(landing, R.id.showsecurityquestion);
        // 9876500000 belongs to no user here, so no security question is shown.
        assertEquals("Unregistered phone number", ShadowToast.getTextOfLatestToast());
        type(landing, R.id.phonenumberforgotpassword, PHONE);
        click(landing, R.id.showsecurityquestion);
        assertEquals("What is your favourite fruit?", text(landing, R.id.securityquestion));
        type(landing, R.id.securityquestionanswer, "apple");
        type(landing, R.id.newpassword, "new1");
        type(landing, R.id.confirmnewpassword, "new1");
        click(landing, R.id.reset);
        // The expected toast ends with a space that the assertion requires; the stored password
        // stays unchanged.
        assertEquals("Wrong security answer ", ShadowToast.getTextOfLatestToast());
        assertEquals("secret", read("alice/Password"));
        type(landing, R.id.securityquestionanswer, "mango");
        type(landing, R.id.confirmnewpassword, "new2");
        click(landing, R.id.reset);
        // Even with the right answer, mismatched new passwords block the reset and keep the
        // forgot-password panel.
        assertEquals("Passwords don't match", error(landing, R.id.confirmnewpassword));
        assertTrue(shown(landing, R.id.forgotpasswordpanel));
        type(landing, R.id.confirmnewpassword, "new1");
        click(landing, R.id.reset);
        // Only a matching pair writes the new password, and the screen returns to login.
        assertEquals("new1", read("alice/Password"));
        assertTrue(shown(landing, R.id.loginpanel));
    }

    @Test
    public void termsAndConditionsOpenInADialog() {
        LandingActivity landing = openStart();
        click(landing, R.id.signupnow);
        click(landing, R.id.termsandconditionstext);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String terms = text(dialog.findViewById(android.R.id.message));
        assertEquals(landing.getString(R.string.terms_and_conditions), terms);
    }

    @Test
    public void aRefreshedTokenIsSavedAtSignIn() {
        LandingActivity landing = signInOnScreen("secret");
        // The old token is kept to prove that the refresh produced a different one.
        String before = FirebaseInstanceId.getInstance().getToken();
        Robolectric.buildService(MyFirebaseInstanceIdService.class,
                new Intent(FirebaseInstanceIdService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        String refreshed = FirebaseInstanceId.getInstance().getToken();
        assertTrue(!refreshed.equals(before));
        type(landing, R.id.verificationcode, smsCode());
        click(landing, R.id.verify);
        // Verification happens after the refresh, so the token saved at sign-in must be the new
        // one.
        assertEquals(refreshed, read("alice/Notification token"));
    }
}
