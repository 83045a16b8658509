package com.brirefen.fruitapp;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.mail.Authenticator;
import javax.mail.Session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: a fresh database and session, and the steps a user takes. The JDK's own TLS
 * serves the mail tickets and the local SMTPS server (Conscrypt's native library is not on every machine).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestCase {
    static final String PHONE = "9876543210";

    static {
        // The first default mail session is the one the app's screens get: it trusts the local test server.
        Properties properties = new Properties();
        properties.put("mail.smtps.ssl.trust", "*");
        properties.put("mail.smtps.connectiontimeout", "5000");
        properties.put("mail.smtps.timeout", "5000");
        Session.getDefaultInstance(properties, new Authenticator() {
        });
    }

    final DatabaseReference db = FirebaseDatabase.getInstance().getReference();
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void freshWorld() {
        db.setValue(null);
        FirebaseAuth.getInstance().signOut();
        Settings.Global.putInt(resolver, Settings.Global.AUTO_TIME, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-1");
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for work on other threads (mail, pushed messages) until done holds. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(done.call());
    }

    /** A user record as sign-up stores it; phone is the stored form (country code, no '+'). */
    void addUser(String name, String phone, String code, String parentCode) {
        DatabaseReference user = db.child(name);
        user.child("Username").setValue(name);
        user.child("Phone number").setValue(phone);
        user.child("Password").setValue("secret");
        user.child("Security question").setValue("What is your favourite fruit?");
        user.child("Security answer").setValue("mango");
        user.child("ANDROID_ID").setValue("device-" + name);
        user.child("Own balance").setValue("0");
        user.child("Referral balance").setValue("0");
        user.child("Charge").setValue("0");
        user.child("Tasks").setValue("none");
        user.child("Next refresh").setValue(date(1) + ",00:00:0");
        user.child("Withdraw history").setValue("none");
        user.child("My group").setValue("none");
        user.child("Notification token").setValue("old-token");
        user.child("Messages").setValue("");
        user.child("Parent Referral Code").setValue(parentCode);
        user.child("Referral code").setValue(code);
        idle();
    }

    /** The user's 8 tasks in the given states; a started one has 14 of its 15 impressions and topic 0 read. */
    void storeTasks(String user, String... states) {
        for (int i = 0; i < states.length; i++) {
            boolean started = !states[i].equals("Start");
            DatabaseReference task = db.child(user).child("Tasks").child("Task " + (i + 1));
            task.child("Clicks").setValue(started && !states[i].equals("Resume") ? 1 : 0);
            task.child("Impressions").setValue(started ? 14 : 0);
            task.child("Max Clicks").setValue(1);
            task.child("Max Impressions").setValue(15);
            task.child("State").setValue(states[i]);
            task.child("Read Topics").setValue(started ? "0%" : "");
            task.child("Time Stamp").setValue("none");
        }
        idle();
    }

    /** Today plus days, as the app writes dates (India time). */
    static String date(int days) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:30"));
        calendar.add(Calendar.DATE, days);
        return calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
    }

    static Object read(String path) {
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    /** The code of the last SMS, read where the sign-in service writes it. */
    static String smsCode() {
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuthProvider");
        String text = sms.get(sms.size() - 1).msg;
        return text.substring(text.length() - 6);
    }

    /** Signs the phone (E.164) in with the SMS code it gets. */
    static void signIn(String phone) {
        final String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        idle();
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId[0], smsCode()));
        idle();
    }

    /** A signed-in user, with tasks in the given states if any, opens the app: it goes straight on to home. */
    MainActivity openHome(String name, String... taskStates) {
        addUser(name, "91" + PHONE, "HOMECODE01", "");
        if (taskStates.length > 0) {
            storeTasks(name, taskStates);
        }
        signIn("+91" + PHONE);
        return launchHome();
    }

    static MainActivity launchHome() {
        LandingActivity landing = start(LandingActivity.class, new Intent());
        idleFor(5);
        return next(landing, MainActivity.class);
    }

    /** Picks a drawer item on home; with a screen class, opens the screen it started. */
    static <T extends Activity> T drawer(MainActivity home, int item, Class<T> screen) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
        return screen == null ? null : next(home, screen);
    }

    /**
     * Two messages pushed to the screen before its first lookup returns, one stored elsewhere, then one more: the
     * user's stored "Messages" (none at first) keeps all four in order.
     */
    void assertKeepsEveryPushedMessage(String user, FirebaseMessaging.OnMessageReceivedListener screen) throws Exception {
        final String support = "support_@#_@#$@#$read_@#_@#$@#$";
        final String stored = support + "first@_%@_#$" + support + "second@_%@_#$" + support + "elsewhere";
        db.child(user + "/Messages").setValue(null);
        idle();
        screen.onMessageReceived("first");
        screen.onMessageReceived("second");
        idle();
        db.child(user + "/Messages").setValue(read(user + "/Messages") + "@_%@_#$" + support + "elsewhere");
        screen.onMessageReceived("third");
        waitFor(() -> String.valueOf(read(user + "/Messages")).endsWith("third"));
        assertEquals(screen.getClass().getSimpleName(), stored + "@_%@_#$" + support + "third", read(user + "/Messages"));
    }

    /** The screen goes to the background and comes back, as when the user briefly leaves the app. */
    static void pauseAndResume(Activity activity) {
        Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        idle();
    }

    static void setConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that from started, which must be of the given class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return start(expected, intent);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    static CharSequence error(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getError();
    }

    /** The row the list shows at position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    static String rowText(ListView list, int position, int id) {
        return text(row(list, position).findViewById(id));
    }
}
