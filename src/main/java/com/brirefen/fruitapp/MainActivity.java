/*
 * Runs the home screen of a task list. It takes a '#'-separated user record from the launching
 * intent, splits it into account fields and a list of tasks, and shows those tasks in a list whose
 * buttons open TaskActivity. The record string is the shared state: updateUserData rewrites it
 * when a task result arrives in the intent extras or when tasks are reset, and it is passed on to
 * every screen that relaunches this one. Firebase Realtime Database writes mirror each task's
 * fields under the user's name. A phone-number query finds the user's record, either to check the
 * next refresh date or to append incoming support messages. Work that needs the network is skipped
 * when offline and named in connectionFailedAt, so tapping the no-connection panel retries it.
 */
package com.brirefen.fruitapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MessageHistory;
import com.brirefen.fruitapp.utils.MyApplication;
import com.brirefen.fruitapp.utils.NetworkNotifier;
import com.brirefen.fruitapp.utils.Task;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener {

    private String TAG = "MainActivityDebugger";
    private CustomArrayAdapter customArrayAdapter;
    private ListView mainContentListView;
    private DatabaseReference myRef;
    private FirebaseAuth mAuth;
    /**
     * Filled by setupUserData from fields 0 to 5 and 11 of userData. ownBalance is also set
     * earlier from the "earning" extra when a task update arrives.
     */
    private String username, securityQuestion, ownBalance, referralBalance, charge, notificationToken, referralCode;
    /**
     * Max impressions for each of the eight tasks, by index, so index i is task i + 1. It is read
     * when a fresh task list is built and when tasks are reset each day, so the task list must not
     * hold more than eight entries.
     */
    private int[] maxImpressionsOfEachTask = {15, 14, 15, 14, 15, 14, 15, 14};
    private String forwardedMessages = "";
    private boolean done = false;
    private OnFailureListener onFailureListener;
    private String readTopics;
    /**
     * Values of the one task whose result arrived in the intent extras. nav_home passes them on,
     * so the relaunched screen applies the same update.
     */
    private int taskNumber, taskClicks, taskMaxClicks, taskImpressions, taskMaxImpressions;
    private String timeStamp;
    private String taskState;
    /**
     * The user record: at least twelve '#'-separated fields, in order username, referral code,
     * security question, own balance, referral balance, charge, tasks, withdraw dates, withdraw
     * amounts, group referrals, group names and notification token. The tasks field is "none" or
     * comma-separated entries of seven '@'-separated parts: clicks, impressions, max clicks, max
     * impressions, state, read topics and time stamp.
     */
    private String userData;
    /**
     * One Task per entry of the record's tasks field. The adapter reads it by position and is
     * built only after it is filled.
     */
    private ArrayList<Task> tasks = new ArrayList<Task>();
    private String withdrawHistoryDateString;
    private String withdrawHistoryCashString;
    private String myGroupReferralsString;
    private String myGroupNamesString;
    private AdView mAdView;
    private BroadcastReceiver m_timeChangedReceiver;
    private Toolbar toolbar;
    private CircleProgressBar bigProgressBar;
    private LinearLayout noConnectionPanel;
    /**
     * Names the operation to retry when the no-connection panel is tapped:
     * "insertTasksIntoDatabase", "handleReceivedMessage" or "load date". Each offline failure
     * overwrites it, so only the latest one is retried.
     */
    private String connectionFailedAt;
    private String notificationMessage;
    private boolean signedout = false;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TextView referralInHeader;
    private TextView name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bigProgressBar = (CircleProgressBar) findViewById(R.id.main_bigprogressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        // Starts at scale zero so each show can animate it up to full size over 500 ms. Every hide
        // path resets the scale to zero, so the next show animates again.
        bigProgressBar.setScaleX(0);
        bigProgressBar.setScaleY(0);

        noConnectionPanel = (LinearLayout) findViewById(R.id.main_no_connection_layout);
        noConnectionPanel.setVisibility(View.INVISIBLE);

        mainContentListView = (ListView) findViewById(R.id.content_list);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View header = navigationView.getHeaderView(0);

        referralInHeader = (TextView) header.findViewById(R.id.referral_code_header);
        name = (TextView) header.findViewById(R.id.name_header);

        setupReceiver();

        mAuth = FirebaseAuth.getInstance();
        // Signing out from the drawer ends up here: once no user is signed in, this screen closes.
        mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null)
                    finish();
            }
        });

        FirebaseMessaging.setOnMessageReceivedListener(this);
        Bundle b = getIntent().getExtras();
        userData = b.getString("data");
        // When the screen is recreated, the saved record replaces the one from the intent, since
        // it may hold task updates made after launch. It is restored here because setupUserData
        // below parses userData before the framework's own restore call.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
            Log.d(TAG, "userdata in oncreate " + userData);
        }
        Log.d(TAG, userData);

        // A "task_state" extra means this screen was opened with one task's new values. The record
        // is patched first, so setupUserData below builds the task list from the updated string.
        if (b.getString("task_state") != null) {
            taskNumber = b.getInt("task_number");
            taskClicks = b.getInt("task_clicks");
            taskMaxClicks = b.getInt("task_max_clicks");
            taskImpressions = b.getInt("task_impressions");
            taskMaxImpressions = b.getInt("task_max_impressions");
            taskState = b.getString("task_state");
            readTopics = b.getString("read_topic_positions");
            ownBalance = b.getString("earning");
            timeStamp = b.getString("time");

            updateUserData(taskNumber, taskClicks, taskMaxClicks, taskImpressions, taskMaxImpressions, taskState, readTopics, ownBalance, timeStamp, null);
        }

        // Parses userData into fields and fills tasks. It must come before the adapter is created
        // and before anything reads username.
        setupUserData();

        // Sets the same task values again on the list entry. tasks only exists after
        // setupUserData, so this call cannot move above it.
        if (b.getString("task_state") != null) {
            updateTasksArrayList(
                    b.getInt("task_number"),
                    b.getInt("task_clicks"),
                    b.getInt("task_max_clicks"),
                    b.getInt("task_impressions"),
                    b.getInt("task_max_impressions"),
                    b.getString("task_state"),
                    b.getString("read_topic_positions"));
        }

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }
        });

        myRef = FirebaseDatabase.getInstance().getReference();
        // The database connection is kept offline by default. Each write or query path calls
        // goOnline first, and some success callbacks take it offline again.
        FirebaseDatabase.getInstance().goOffline();

        // Must run before any write, so the writes below get a listener that reports failures in a
        // toast.
        setupDatabaseWriteFailureListener();

        // Offline, the UI is hidden behind the no-connection panel and the task upload is marked
        // for retry. Online, the UI is hidden while the progress bar grows in, and
        // insertTasksIntoDatabase shows it again.
        if (!NetworkNotifier.isConnected()) {
            connectionFailedAt = "insertTasksIntoDatabase";
            noConnectionPanel.setVisibility(View.VISIBLE);
            hideUIElements();
        } else {
            hideUIElements();
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
            insertTasksIntoDatabase();
        }

        // The adapter takes its row count from the size of tasks at this moment, so tasks has to
        // be filled already.
        customArrayAdapter = new CustomArrayAdapter(this, R.layout.tasks_list_view_item, tasks);
        mainContentListView.setAdapter(customArrayAdapter);

        // A notification message handed over in the extras is forwarded to the user's message
        // history, with the same offline handling as above. If both this and the task upload fail
        // offline, connectionFailedAt ends up naming only this one.
        if (b.getString("notification_message") != null) {
            notificationMessage = b.getString("notification_message");

            if (!NetworkNotifier.isConnected()) {
                connectionFailedAt = "handleReceivedMessage";
                noConnectionPanel.setVisibility(View.VISIBLE);
                hideUIElements();
            } else {
                hideUIElements();
                bigProgressBar.setVisibility(View.VISIBLE);
                bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                handleReceivedMessage(notificationMessage);
            }
        }

        configureClicks();
    }

    /**
     * When the no-connection panel is tapped while a connection exists, this retries the operation
     * named in connectionFailedAt. Each branch hides the panel, grows the progress bar and clears
     * the name before retrying. While still offline, a tap does nothing.
     */
    private void configureClicks() {
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkNotifier.isConnected()) {
                    if (connectionFailedAt.equals("insertTasksIntoDatabase")) {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        bigProgressBar.setVisibility(View.VISIBLE);
                        bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        connectionFailedAt = null;
                        insertTasksIntoDatabase();
                    } else if (connectionFailedAt.equals("handleReceivedMessage")) {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        bigProgressBar.setVisibility(View.VISIBLE);
                        bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        connectionFailedAt = null;
                        handleReceivedMessage(notificationMessage);
                    } else if (connectionFailedAt.equals("load date")) {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        bigProgressBar.setVisibility(View.VISIBLE);
                        bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        connectionFailedAt = null;
                        loadDate();
                    }
                }
            }
        });
    }

    /**
     * Writes 5000 records named Test0 to Test4999 at the database root, each with seventeen
     * children that are fixed apart from the name and phone number. Every write uses the shared
     * failure listener, and goOnline is called once per record.
     */
    private void fillDatabase() {
        for (int i = 0; i < 5000; i++) {
            FirebaseDatabase.getInstance().goOnline();
            myRef.child("Test" + i).child("Username").setValue("Test" + i).addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Phone number").setValue("011" + i).addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Password").setValue("0").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Security question").setValue("Enta gamed neek?").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Security answer").setValue("a7a ana gamed neek yala").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("ANDROID_ID").setValue("i").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Own balance").setValue("0").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Referral balance").setValue("0").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Charge").setValue("0").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Tasks").setValue("none").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Next refresh").setValue("embare7").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Withdraw history").setValue("none").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("My group").setValue("none").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Notification token").setValue(notificationToken).addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Messages").setValue("").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Parent Referral Code").setValue("wala 7aga").addOnFailureListener(onFailureListener);
            myRef.child("Test" + i).child("Referral code").setValue("03j9fsdfj9").addOnFailureListener(onFailureListener);
        }
    }

    /**
     * Rewrites userData with one task's new values and a new own balance. If the tasks field is
     * not "none", entry taskNumber - 1 of the comma list is replaced by the seven values joined
     * with '@' in record order, so taskNumber is 1-based and must lie within the list. If it is
     * "none", the whole field becomes tasksData. Field 3 is always set to ownBalance. Example:
     * task 2 with clicks 1, impressions 3, max clicks 1, max impressions 14, state S, topics T and
     * time X gives a second entry of 1@3@1@14@S@T@X.
     */
    private void updateUserData(int taskNumber, int taskClicks, int taskMaxClicks, int taskImpressions, int taskMaxImpressions, String taskState, String readTopics, String ownBalance, String timeStamp, String tasksData) {
        Log.d(TAG, "updating index number " + (taskNumber - 1) + "and the data is " + userData);

        String updatedTasks = "";
        // String.split drops trailing empty strings, so empty fields at the end of the record
        // would be lost when it is joined back below.
        String[] userDataArray = userData.split("#");
        if (!userDataArray[6].equals("none")) {
            String[] tasksArray = userDataArray[6].split(",");
            tasksArray[taskNumber - 1] =
                    taskClicks + "@" +
                            taskImpressions + "@" +
                            taskMaxClicks + "@" +
                            taskMaxImpressions + "@" +
                            taskState + "@" +
                            readTopics + "@" + timeStamp;

            for (int i = 0; i < tasksArray.length; i++) {
                if (i == tasksArray.length - 1)
                    updatedTasks += tasksArray[i];
                else
                    updatedTasks += tasksArray[i] + ",";
            }
        } else
            updatedTasks = tasksData;

        userDataArray[3] = ownBalance;
        userDataArray[6] = updatedTasks;

        // Fields are joined back with '#' and no trailing separator, so a record with non-empty
        // fields keeps its field count.
        String updatedUserData = "";
        for (int i = 0; i < userDataArray.length; i++) {
            if (i == userDataArray.length - 1)
                updatedUserData += userDataArray[i];
            else
                updatedUserData += (userDataArray[i] + "#");
        }
        userData = updatedUserData;
    }

    /**
     * Sets one task's counters, state and read topics on the list entry at taskNumber - 1, leaving
     * its time stamp unchanged. The list shows the change on its next redraw.
     */
    private void updateTasksArrayList(int taskNumber, int taskClicks, int taskMaxClicks, int taskImpressions, int taskMaxImpressions, String taskState, String readTopicPositions) {
        tasks.get(taskNumber - 1).setClicks(taskClicks);
        tasks.get(taskNumber - 1).setMaxClicks(taskMaxClicks);
        tasks.get(taskNumber - 1).setImpressions(taskImpressions);
        tasks.get(taskNumber - 1).setMaxImpressions(taskMaxImpressions);
        tasks.get(taskNumber - 1).setState(taskState);
        tasks.get(taskNumber - 1).setReadTopics(readTopicPositions);
    }

    /**
     * Splits userData on '#' into the account fields and header texts, and builds tasks from field
     * 6. ownBalance is read before fillTasksArray because the "none" branch there writes
     * ownBalance back into field 3. A record with fewer than twelve fields throws
     * ArrayIndexOutOfBoundsException.
     */
    private void setupUserData() {
        username = userData.split("#")[0];
        name.setText(username);
        // Tags crash reports with the username just set above.
        logUser();
        referralCode = userData.split("#")[1];
        referralInHeader.setText(referralCode);
        securityQuestion = userData.split("#")[2];
        ownBalance = userData.split("#")[3];
        referralBalance = userData.split("#")[4];
        charge = userData.split("#")[5];
        String tasksString = userData.split("#")[6];
        fillTasksArray(tasksString);
        withdrawHistoryDateString = userData.split("#")[7];
        withdrawHistoryCashString = userData.split("#")[8];
        myGroupReferralsString = userData.split("#")[9];
        myGroupNamesString = userData.split("#")[10];
        notificationToken = userData.split("#")[11];
    }

    /**
     * Creates the single failure listener shared by every database write here. It shows the
     * exception message and cause in a long toast.
     */
    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MainActivity.this, e.getMessage() + ". Reason is : " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Uploads every task's seven fields under username/Tasks/Task n, with n counted from 1. The
     * writes are only queued here: the progress bar is hidden and the UI shown right after the
     * loop, without waiting for any write to finish.
     */
    private void insertTasksIntoDatabase() {
        FirebaseDatabase.getInstance().goOnline();
        for (int i = 1; i <= tasks.size(); i++) {
            myRef.child(username).child("Tasks").child("Task " + i).child("Max Impressions").setValue(tasks.get(i - 1).getMaxImpressions()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Tasks").child("Task " + i).child("Max Clicks").setValue(tasks.get(i - 1).getMaxClicks()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Tasks").child("Task " + i).child("Impressions").setValue(tasks.get(i - 1).getImpressions()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Tasks").child("Task " + i).child("Clicks").setValue(tasks.get(i - 1).getClicks()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Tasks").child("Task " + i).child("State").setValue(tasks.get(i - 1).getState()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Tasks").child("Task " + i).child("Read Topics").setValue(tasks.get(i - 1).getReadTopics()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Tasks").child("Task " + i).child("Time Stamp").setValue(tasks.get(i - 1).getTimeStamp()).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                }
            });
        }

        bigProgressBar.setVisibility(View.INVISIBLE);
        bigProgressBar.setScaleX(0f);
        bigProgressBar.setScaleY(0f);
        showUIElements();
    }

    /**
     * Builds tasks from the record's tasks field. "none" means there is no task list yet, so eight
     * new tasks are made from maxImpressionsOfEachTask, serialised into the '@' and ',' form, and
     * stored in the record through updateUserData. Otherwise each comma entry is split on '@' and
     * its seven parts are passed to Task in the order they appear; the first four must parse as
     * integers.
     */
    private void fillTasksArray(String tasksString) {
        if (tasksString.equals("none")) {
            for (int i = 0; i < maxImpressionsOfEachTask.length; i++) {
                tasks.add(new Task(maxImpressionsOfEachTask[i], 1));
            }

            // Same seven-part layout that updateUserData writes and the else branch reads. Only
            // the last entry has no trailing comma.
            String tasksData = "";
            for (int i = 0; i < tasks.size(); i++) {
                if (i != tasks.size() - 1)
                    tasksData +=
                            tasks.get(i).getClicks() + "@" +
                                    tasks.get(i).getImpressions() + "@" +
                                    tasks.get(i).getMaxClicks() + "@" +
                                    tasks.get(i).getMaxImpressions() + "@" +
                                    tasks.get(i).getState() + "@" +
                                    tasks.get(i).getReadTopics() + "@" +
                                    tasks.get(i).getTimeStamp() + ",";
                else
                    tasksData +=
                            tasks.get(i).getClicks() + "@" +
                                    tasks.get(i).getImpressions() + "@" +
                                    tasks.get(i).getMaxClicks() + "@" +
                                    tasks.get(i).getMaxImpressions() + "@" +
                                    tasks.get(i).getState() + "@" +
                                    tasks.get(i).getReadTopics() + "@" +
                                    tasks.get(i).getTimeStamp();
            }
            // Task number 0 is never used here: field 6 is still "none", so the whole tasks field
            // is taken from tasksData.
            updateUserData(0, 0, 0, 0, 0, null, null, ownBalance, null, tasksData);

        } else {
            String[] tasksArray = tasksString.split(",");
            for (int i = 0; i < tasksArray.length; i++) {
                tasks.add(new Task(
                        Integer.parseInt(tasksArray[i].split("@")[0]),
                        Integer.parseInt(tasksArray[i].split("@")[1]),
                        Integer.parseInt(tasksArray[i].split("@")[2]),
                        Integer.parseInt(tasksArray[i].split("@")[3]),
                        tasksArray[i].split("@")[4],
                        tasksArray[i].split("@")[5],
                        tasksArray[i].split("@")[6]));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the screen for the chosen drawer entry with the fields it needs from the record, then
     * closes the drawer. Sign out only sets the flag and signs out of Firebase; the auth listener
     * from onCreate then closes this screen.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_charge_history) {
            Intent intent = new Intent(this, ChargeHistoryActivity.class);
            intent.putExtra("dates", withdrawHistoryDateString);
            intent.putExtra("cash", withdrawHistoryCashString);
            startActivity(intent);
        } else if (id == R.id.nav_contact) {
            Intent intent = new Intent(this, ContactActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("token", notificationToken);
            startActivity(intent);
        } else if (id == R.id.nav_sign_out) {
            signedout = true;
            mAuth.signOut();
        } else if (id == R.id.nav_withdraw) {
            Intent intent = new Intent(this, WithdrawActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
        } else if (id == R.id.nav_account_settings) {
            Intent intent = new Intent(this, AccountSettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_guide) {
            Intent intent = new Intent(this, EarnMoreActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
        } else if (id == R.id.nav_earnings) {
            Intent intent = new Intent(this, EarningsActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
        } else if (id == R.id.nav_my_group) {
            Intent intent = new Intent(this, MyGroupActivity.class);
            intent.putExtra("username", username);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(this, ShareActivity.class);
            intent.putExtra("referral code", referralCode);
            intent.putExtra("username", username);
            startActivity(intent);
        } else if (id == R.id.nav_rate) {
            // Opens this package's store listing through the market: scheme.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(myAppLinkToMarket);
        } else if (id == R.id.nav_home) {
            // Restarts this screen with the last received task values and the current record, then
            // closes this instance. If no task update was received, task_state is null and the new
            // instance skips the task update in onCreate.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("task_number", taskNumber);
            intent.putExtra("task_state", taskState);
            intent.putExtra("read_topic_positions", readTopics);
            intent.putExtra("task_clicks", taskClicks);
            intent.putExtra("task_max_clicks", taskMaxClicks);
            intent.putExtra("task_impressions", taskImpressions);
            intent.putExtra("task_max_impressions", taskMaxImpressions);
            intent.putExtra("data", userData);
            intent.putExtra("earning", ownBalance);
            intent.putExtra("time", timeStamp);
            startActivity(intent);
            finish();
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Returns count strings of one space each. They only give the adapter its row count.
     */
    private ArrayList<String> generateDummyObjects(int count) {
        ArrayList<String> listItems = new ArrayList<>();
        for (int i = 0; i < count; i++)
            listItems.add(" ");
        return listItems;
    }

    /**
     * Re-registers this screen as the message and connectivity listener, and registers the
     * date-change receiver that onPause unregisters. With automatic time on, it loads the next
     * refresh date from the database, or marks "load date" for retry when offline. With it off, a
     * dialog offers to open settings or close the screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        FirebaseMessaging.setOnMessageReceivedListener(this);
        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        registerReceiver(m_timeChangedReceiver, intentFilter);

        // AUTO_TIME reads 1 when the device takes its time from the network; the default of 0
        // treats a missing value as off.
        if (Settings.Global.getInt(getContentResolver(),
                Settings.Global.AUTO_TIME, 0) == 1) {
            if (!NetworkNotifier.isConnected()) {
                connectionFailedAt = "load date";
                noConnectionPanel.setVisibility(View.VISIBLE);
                hideUIElements();
            } else {
                hideUIElements();
                bigProgressBar.setVisibility(View.VISIBLE);
                bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                loadDate();
                // The ad view is resumed only on this path.
                mAdView.resume();
            }
        } else {
            AlertDialog.Builder notice = new AlertDialog.Builder(this);
            notice.setTitle("Automatic Time and Date");
            notice.setMessage("Time and date must be set to auto");
            notice.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            notice.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            });
            notice.show();
        }
    }

    /**
     * Only the record string is saved. The task list and the other fields are rebuilt from it in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("user_data", userData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        userData = savedInstanceState.getString("user_data");
        Log.d(TAG, "in restore: " + userData);
    }

    /**
     * Resets every task once the stored next refresh date has been reached. nextRefresh has the
     * form day/month/year,time, and only the date part before the comma is used. The current date
     * is taken at the fixed offset GMT+05:30, not in the device's zone.
     */
    private void checkTasksTimeStamps(String nextRefresh) {

        TimeZone timeZone = TimeZone.getTimeZone("GMT+05:30");
        Calendar date = Calendar.getInstance();
        date.setTimeZone(timeZone);

        String refreshDate = nextRefresh.split(",")[0];
        int refreshDay = Integer.parseInt(refreshDate.split("/")[0]);
        int refreshMonth = Integer.parseInt(refreshDate.split("/")[1]);
        int refreshYear = Integer.parseInt(refreshDate.split("/")[2]);

        // Calendar.MONTH is 0-based, hence the + 1. In the comparison below, day 9 of month 12
        // becomes year*10000 + 1209, which is above day 31 of month 11 at year*10000 + 1131, so a
        // later date always gives a larger number.
        int currentDay = date.get(Calendar.DAY_OF_MONTH);
        int currentMonth = date.get(Calendar.MONTH) + 1;
        int currentYear = date.get(Calendar.YEAR);

        // compare both dates as yyyymmdd numbers
        if (currentYear * 10000 + currentMonth * 100 + currentDay >= refreshYear * 10000 + refreshMonth * 100 + refreshDay) {

            int currentHours = date.get(Calendar.HOUR_OF_DAY);

            // HOUR_OF_DAY runs from 0 to 23, so this check passes at every hour once the date test
            // above holds.
            if (currentHours >= 0) {
                Toast.makeText(this, "New tasks for today", Toast.LENGTH_LONG).show();
                for (int i = 0; i < tasks.size(); i++) {
                    // Each task restarts with zero clicks and impressions, max clicks 1, its max
                    // impressions from the table, state Start, no read topics and time stamp none.
                    // Index i needs a table entry.
                    tasks.set(i, new Task(0, 0, 1, maxImpressionsOfEachTask[i], "Start", "", "none"));
                    // The record is patched with the same values, so it matches the list when
                    // handed to other screens.
                    updateUserData(
                            i + 1,
                            0,
                            1,
                            0,
                            tasks.get(i).getMaxImpressions(),
                            "Start",
                            "",
                            ownBalance,
                            "none",
                            null);

                    // Only redraws rows; the row count was fixed when the adapter was built, which
                    // is why tasks are replaced with set rather than added.
                    customArrayAdapter.notifyDataSetChanged();

                    FirebaseDatabase.getInstance().goOnline();
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("Max Impressions").setValue(tasks.get(i).getMaxImpressions())
                            .addOnFailureListener(onFailureListener);
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("Max Clicks").setValue(tasks.get(i).getMaxClicks())
                            .addOnFailureListener(onFailureListener);
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("Impressions").setValue(tasks.get(i).getImpressions())
                            .addOnFailureListener(onFailureListener);
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("Clicks").setValue(tasks.get(i).getClicks())
                            .addOnFailureListener(onFailureListener);
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("State").setValue(tasks.get(i).getState())
                            .addOnFailureListener(onFailureListener);
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("Read Topics").setValue(tasks.get(i).getReadTopics())
                            .addOnFailureListener(onFailureListener);
                    myRef.child(username).child("Tasks").child("Task " + (i + 1)).child("Time Stamp").setValue(tasks.get(i).getTimeStamp())
                            .addOnFailureListener(onFailureListener);
                }

                Log.d(TAG, "in time stamp: " + userData);

                // Every state was set to Start in the loop above, so this stays true after it,
                // including for an empty list.
                boolean doneRefreshingTasks = true;
                for (int i = 0; i < tasks.size(); i++) {
                    if (!tasks.get(i).getState().equals("Start"))
                        doneRefreshingTasks = false;
                }
                if (doneRefreshingTasks) {
                    // The next refresh becomes the following day at midnight at the same offset,
                    // stored as day/month/year,00:00:0 so the split above can read it back. The
                    // database goes offline once this write succeeds.
                    date.add(Calendar.DATE, 1);
                    String nextDate = date.get(Calendar.DAY_OF_MONTH) + "/" + (date.get(Calendar.MONTH) + 1) + "/" + date.get(Calendar.YEAR) + ",00:00:0";
                    FirebaseDatabase.getInstance().goOnline();
                    myRef.child(username).child("Next refresh").setValue(nextDate).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            FirebaseDatabase.getInstance().goOffline();
                        }
                    });
                }
            }
        }
    }

    /**
     * Queries the user's record with the "load date" operation, which ends in
     * checkTasksTimeStamps.
     */
    private void loadDate() {
        queryDatabase(null, "load date");
    }

    /**
     * Unregisters the receiver registered in onResume. The two calls stay paired, since
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        mAdView.pause();
        unregisterReceiver(m_timeChangedReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Called through FirebaseMessaging with a message string, which is handled like a message
     * passed in the extras.
     */
    @Override
    public void onMessageReceived(String message) {
        handleReceivedMessage(message);
    }

    /**
     * Until the history has been read, forwardedMessages is empty and the message goes through
     * "load messages", which reads the stored history before appending. After that, "update
     * messages" appends to the cached copy without reading it again.
     */
    private void handleReceivedMessage(String message) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);

        if (forwardedMessages.equals("")) {//If I have no forwarded messages yet
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    /**
     * Finds the database records whose Phone number child equals the signed-in user's phone number
     * without its first character. It reads them once and runs the named operation on each match,
     * using the Username stored in that record. The listener runs asynchronously, so the progress
     * bar is hidden from inside it. If no record matches, nothing is done and the progress bar
     * stays as it is.
     */
    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();
        // Needs a signed-in user who has a phone number.
        String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1);
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);

        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();

                    for (DataSnapshot child : data) {
                        // This local username shadows the field and comes from the matched record.
                        String username = child.child("Username").getValue(String.class);

                        switch (operation) {
                            case "load messages":
                                FirebaseDatabase.getInstance().goOffline();
                                // The message is stored with a fixed prefix. Entries in
                                // forwardedMessages are joined with @_%@_#$, and the first entry
                                // has no separator.
                                String patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                forwardedMessages = child.child("Messages").getValue(String.class);
                                if (forwardedMessages == null) forwardedMessages = "";

                                if (forwardedMessages.equals(""))
                                    forwardedMessages += (patternedMessage);
                                else
                                    forwardedMessages += ("@_%@_#$" + patternedMessage);

                                // The connection was taken offline at the top of this case, so it
                                // is brought online again for the append. The task returned by
                                // MessageHistory.append carries the failure and success listeners.
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        FirebaseDatabase.getInstance().goOffline();
                                    }
                                });
                                // The bar is hidden and reset only if it was showing, so a message
                                // arriving while the screen is idle leaves the UI alone.
                                if (bigProgressBar.isShown()) {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0f);
                                    bigProgressBar.setScaleY(0f);
                                    showUIElements();
                                }
                                break;
                            case "load date":
                                // Next refresh must be a string in the day/month/year,time form
                                // that checkTasksTimeStamps parses.
                                String nextRefresh = child.child("Next refresh").getValue(String.class);
                                checkTasksTimeStamps(nextRefresh);
                                if (bigProgressBar.isShown()) {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0f);
                                    bigProgressBar.setScaleY(0f);
                                    showUIElements();
                                }
                                break;
                            // Reached by "update messages" from handleReceivedMessage. It appends
                            // to the cached history without reading the stored one.
                            default:
                                FirebaseDatabase.getInstance().goOnline();
                                String patternedMessage1 = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                forwardedMessages += ("@_%@_#$" + patternedMessage1);

                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage1).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        FirebaseDatabase.getInstance().goOffline();
                                    }
                                });
                                if (bigProgressBar.isShown()) {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0f);
                                    bigProgressBar.setScaleY(0f);
                                    showUIElements();
                                }
                                break;
                        }
                    }
                }
            }

            // On a cancelled read the progress bar is hidden and the database error is shown.
            // connectionFailedAt is not set, so the panel offers no retry.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    bigProgressBar.setScaleX(0f);
                    bigProgressBar.setScaleY(0f);
                    showUIElements();
                }
                Toast.makeText(MainActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only a lost connection is reported. Regaining it triggers nothing; retries stay with the
     * no-connection panel.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * INVISIBLE keeps the ad, list and toolbar in the layout, so nothing shifts when
     * showUIElements shows them again.
     */
    private void hideUIElements() {
        mAdView.setVisibility(View.INVISIBLE);
        mainContentListView.setVisibility(View.INVISIBLE);
        toolbar.setVisibility(View.INVISIBLE);
    }

    private void showUIElements() {
        mAdView.setVisibility(View.VISIBLE);
        mainContentListView.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
    }

    private void logUser() {
        Crashlytics.setUserName(username);
    }

    /**
     * Keeps a row's four views in the row's tag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        TextView taskText;
        Button taskButton;
        TextView impressionCounter;
        TextView clickCounter;

        public ViewHolder(View view) {
            taskText = (TextView) view.findViewById(R.id.task_text);
            taskButton = (Button) view.findViewById(R.id.task_button);
            impressionCounter = (TextView) view.findViewById(R.id.impression_counter);
            clickCounter = (TextView) view.findViewById(R.id.click_counter);
        }
    }

    /**
     * Builds the receiver that onResume registers. On a date change with automatic time turned
     * off, it shows the same settings dialog as onResume; it does not reload tasks itself.
     */
    private void setupReceiver() {
        m_timeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
                    if (Settings.Global.getInt(getContentResolver(),
                            Settings.Global.AUTO_TIME, 0) != 1) {
                        AlertDialog.Builder notice = new AlertDialog.Builder(MainActivity.this);
                        notice.setTitle("Automatic Time and Date");
                        notice.setMessage("Time and date must be set to auto");
                        notice.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                        notice.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                            }
                        });
                        notice.show();
                    }
                }
            }
        };
    }

    /**
     * An ArrayAdapter over placeholder strings, one per task at construction time, so getCount
     * matches tasks. getView reads the real values from the Task list by position. Tasks may be
     * replaced in place, but the row count does not follow later size changes.
     */
    private class CustomArrayAdapter extends ArrayAdapter<String> {
        private int layoutItem;
        private List<Task> objects;

        public CustomArrayAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<Task> objects) {
            super(context, resource, generateDummyObjects(objects.size()));
            layoutItem = resource;
            this.objects = objects;
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder mainViewHolder;
            // Inflates a new row only when none is recycled; a recycled row already carries its
            // ViewHolder in its tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutItem, parent, false);

                mainViewHolder = new ViewHolder(convertView);
                convertView.setTag(mainViewHolder);
            } else
                mainViewHolder = (ViewHolder) convertView.getTag();

            // Values are copied into finals at bind time, so a click sends the values shown when
            // the row was last drawn.
            final String taskState = objects.get(position).getState();
            final int maxImpressions = objects.get(position).getMaxImpressions();
            final int impressions = objects.get(position).getImpressions();
            final int maxClicks = objects.get(position).getMaxClicks();
            final int clicks = objects.get(position).getClicks();
            final String readTopics = objects.get(position).getReadTopics();
            final String timeStamp = objects.get(position).getTimeStamp();
            // Rows are shown and sent 1-based, matching the task_number that updateUserData and
            // updateTasksArrayList turn back into an index.
            final int shownPosition = position + 1;

            mainViewHolder.taskText.setText("Task " + shownPosition);
            mainViewHolder.impressionCounter.setText(objects.get(position).getImpressions() + "/" + objects.get(position).getMaxImpressions());
            mainViewHolder.clickCounter.setText(objects.get(position).getClicks() + "/" + objects.get(position).getMaxClicks());
            mainViewHolder.taskButton.setText(objects.get(position).getState());

            mainViewHolder.taskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Completed and Failed tasks only show a toast and cannot be opened.
                    if (taskState.equals("Completed")) {
                        Toast.makeText(MainActivity.this, "Task Completed", Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (taskState.equals("Failed")) {
                        Toast.makeText(MainActivity.this, "Task Failed", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Opens TaskActivity with the task's values, the full record and the balance,
                    // under the same extra keys onCreate reads, then closes this screen.
                    Intent intent = new Intent(MainActivity.this, TaskActivity.class);
                    intent.putExtra("task_number", shownPosition);
                    intent.putExtra("task_state", taskState);
                    intent.putExtra("read_topic_positions", readTopics);
                    intent.putExtra("task_clicks", clicks);
                    intent.putExtra("task_max_clicks", maxClicks);
                    intent.putExtra("task_impressions", impressions);
                    intent.putExtra("task_max_impressions", maxImpressions);
                    intent.putExtra("data", userData);
                    intent.putExtra("username", username);
                    intent.putExtra("earning", ownBalance);
                    intent.putExtra("time", timeStamp);
                    startActivity(intent);
                    finish();
                }
            });

            return convertView;
        }
    }
}
