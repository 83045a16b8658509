/*
 * Shows one reading topic with a banner ad and an interstitial ad, and counts interstitial
 * impressions and clicks toward a task stored in Firebase Realtime Database. Task values arrive as
 * intent extras in onCreate, live in fields, are saved across recreation and are sent back to
 * ReadingActivity on exit. Each interstitial shown through toAd, and each ad click, runs
 * incrementImpressionsUponSuccessReading, which writes progress, marks the task Failed, or on
 * completion starts a queryDatabase chain: "load balance" credits the user, then "update parent"
 * and repeated "update earnings" credit referral ancestors level by level. The database connection
 * is kept offline and is switched online only around queries and writes. A retry panel resumes
 * whichever step found no network.
 */
package com.brirefen.fruitapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MessageHistory;
import com.brirefen.fruitapp.utils.MyApplication;
import com.brirefen.fruitapp.utils.NetworkNotifier;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * Receives connectivity changes through NetworkNotifier and pushed messages through
 * FirebaseMessaging, and both registrations are renewed in onResume.
 */
public class TopicActivity extends AppCompatActivity implements NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener {

    /**
     * Tag for the Log.d call in the "update earnings" step.
     */
    private final String TAG = "TopicActivityDebugger";
    //ui elements
    private AdView mAdView;
    /**
     * Loaded once on entry and again from the retry panel; it is shown only from the toAd button.
     */
    private InterstitialAd mInterstitialAd;
    private ImageView topicImage;
    private TextView topic;
    /**
     * Spinner shown while the interstitial loads or a database chain runs; it is scaled to 0 when
     * hidden and animated back to 1 when shown.
     */
    private CircleProgressBar adProgressBar;
    /**
     * Retry panel that appears when a step finds no network; its click handler uses
     * connectionFailedAt to pick the step to rerun.
     */
    private LinearLayout noConnectionPanel;
    /**
     * Visible only for a task in the "Resume" state whose interstitial has loaded and has not been
     * shown yet.
     */
    private Button toAd;
    //database
    private DatabaseReference myRef;
    /**
     * Supplies the signed-in user's phone number that queryDatabase uses as its default lookup
     * key.
     */
    private FirebaseAuth mAuth;
    //values needed to be transferred to this activity
    private int taskNumber;
    /**
     * Holds the state received in the extras; this class sets it to "Failed" or "Completed" and
     * writes it to the task's "State" node.
     */
    private String taskState = "";
    /**
     * Indices of the topics read so far, each followed by '%'; for example "3%" becomes "3%5%"
     * after topic 5 is recorded.
     */
    private String readTopicPositions;
    /**
     * Clicks and impressions move toward maxClicks and maxImpressions; the four counters together
     * decide whether the task progresses, fails or completes.
     */
    private int clicks;
    private int maxClicks;
    private int impressions;
    private int maxImpressions;
    /**
     * These flags travel with the other task values to ReadingActivity and into the saved state.
     */
    private boolean successTask = false;
    private boolean failedTask = false;
    private String userData;
    private String username = "";
    /**
     * Position of this topic, appended to readTopicPositions each time the topic is recorded.
     */
    private int index;
    /**
     * Balance kept as a string, as it is stored in the database.
     */
    private String ownBalance = "";
    private String timeStamp = "";
    /**
     * Read in the "load balance" step so that it can be incremented and written back.
     */
    private String tasksCounter;
    /**
     * Local copy of the user's message history; it stays empty until the first pushed message
     * loads the stored value, and later messages are appended to it.
     */
    private String forwardedMessages = "";
    /**
     * True while the referral chain runs; onBackPressed then only records the press, so leaving is
     * put off until the chain ends.
     */
    private boolean parentUpdateStarted = false;
    /**
     * The step to retry from the panel: "inst ad", "load balance", or any other value, which
     * reruns updateParents.
     */
    private String connectionFailedAt;
    /**
     * Set once the interstitial has been shown through toAd, so onAdLoaded does not show the
     * button again.
     */
    private boolean done = false;
    /**
     * Set by a back press during the referral chain; the end of the chain then opens
     * ReadingActivity instead of staying.
     */
    private boolean backButtonPressed;
    /**
     * Shared by every write in this class, so that any failed write shows a toast with the message
     * and the cause.
     */
    private OnFailureListener onFailureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initializing fabric
        Fabric.with(this, new Crashlytics());
        //inflating layout
        setContentView(R.layout.activity_topic);
        //initializing screen elements
        mAdView = (AdView) findViewById(R.id.adView);
        // Makes this activity the receiver of pushed messages, which onMessageReceived turns into
        // appends to the message history.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        myRef = FirebaseDatabase.getInstance().getReference();
        // Closes the database connection; every query and write below calls goOnline first, and
        // onDataChange closes it again.
        FirebaseDatabase.getInstance().goOffline();
        mAuth = FirebaseAuth.getInstance();
        // Must run before any write, because each write attaches the listener created here.
        setupDatabaseWriteFailureListener();
        //getting task state
        Bundle bundle = getIntent().getExtras();
        // The extras must be present, because a null bundle would throw here; the keys match the
        // ones onBackPressed sends to ReadingActivity.
        taskNumber = bundle.getInt("task_number");
        taskState = bundle.getString("task_state");
        String topicString = bundle.getString("topic");
        String topicImageTitle = bundle.getString("topic_image");
        readTopicPositions = bundle.getString("read_topic_positions");
        index = bundle.getInt("index");
        clicks = bundle.getInt("task_clicks");
        maxClicks = bundle.getInt("task_max_clicks");
        impressions = bundle.getInt("task_impressions");
        maxImpressions = bundle.getInt("task_max_impressions");
        userData = bundle.getString("data");
        timeStamp = bundle.getString("time");
        username = bundle.getString("username");
        ownBalance = bundle.getString("earning");
        successTask = bundle.getBoolean("success_task");
        failedTask = bundle.getBoolean("failed_task");
        // Runs after the extras are read, so Crashlytics gets this user's name.
        logUser();
        adProgressBar = (CircleProgressBar) findViewById(R.id.add_progress_bar);
        adProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        noConnectionPanel = (LinearLayout) findViewById(R.id.topic_no_connection_layout);
        noConnectionPanel.setVisibility(View.INVISIBLE);
        toAd = (Button) findViewById(R.id.to_Ad);
        topicImage = (ImageView) findViewById(R.id.topic_image);
        // The theme-aware getDrawable overload exists only from API 21; older devices use the
        // overload without a theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            topicImage.setImageDrawable(getResources().getDrawable(getImage(topicImageTitle), getApplicationContext().getTheme()));
        } else {
            topicImage.setImageDrawable(getResources().getDrawable(getImage(topicImageTitle)));
        }
        topic = (TextView) findViewById(R.id.topic);
        topic.setText(topicString);
        // Values saved before a recreation override the extras read above, so counters that
        // changed on this screen are kept.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        //making interstitial ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Each outcome of the ad load hides the spinner and shows the topic again.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adProgressBar.setVisibility(View.INVISIBLE);
                topicImage.setVisibility(View.VISIBLE);
                topic.setVisibility(View.VISIBLE);
                // Only a task still in progress gets the button; any other state just shows a
                // toast such as "Task Completed".
                if (taskState.equals("Resume")) {
                    if (!done) {
                        toAd.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(TopicActivity.this, "Task " + taskState, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adProgressBar.setVisibility(View.INVISIBLE);
                topicImage.setVisibility(View.VISIBLE);
                topic.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLeftApplication() {
                clicks++;
                incrementImpressionsUponSuccessReading();
                super.onAdLeftApplication();
            }
        });

        // With no network, nothing loads; the panel is shown and its click reruns the ad load.
        if (!NetworkNotifier.isConnected()) {
            //remember the failed step and show the retry panel
            connectionFailedAt = "inst ad";
            noConnectionPanel.setVisibility(View.VISIBLE);
            hideUIElements();
        } else {
            //loading interstitial ad
            hideUIElements();
            adProgressBar.setVisibility(View.VISIBLE);
            adProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
        // Retries only once a connection exists; otherwise a click does nothing, and the panel
        // stays visible.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkNotifier.isConnected()) {
                    if (connectionFailedAt.equals("load balance")) {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        adProgressBar.setVisibility(View.VISIBLE);
                        adProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        loadBalance();
                    } else if (connectionFailedAt.equals("inst ad")) {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        adProgressBar.setVisibility(View.VISIBLE);
                        adProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    } else {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        adProgressBar.setVisibility(View.VISIBLE);
                        adProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        updateParents();
                    }
                }
            }
        });
        toAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the ad is not shown and no impression is counted.
                if (!NetworkNotifier.isConnected()) {
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    // If the ad has not loaded, the click has no effect.
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                        // Showing the ad counts as one impression, and done keeps the button
                        // hidden afterwards, even after a recreation.
                        incrementImpressionsUponSuccessReading();
                        toAd.setVisibility(View.INVISIBLE);
                        done = true;
                    }
                }
            }
        });
        // Initializes the ads SDK with the app id, then loads the banner.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.setVisibility(View.VISIBLE);
        mAdView.loadAd(adRequest);
    }

    private void loadBalance() {
        queryDatabase(null, null, null, "load balance");
    }

    /**
     * Maps the names "1.png" to "17.png" to their drawables, and any other name to image18; a null
     * name throws, because a string switch dereferences it.
     */
    private int getImage(String topicImageTitle) {
        int imageId;
        switch (topicImageTitle) {
            case ("1.png"):
                imageId = R.drawable.image1;
                break;
            case ("2.png"):
                imageId = R.drawable.image2;
                break;
            case ("3.png"):
                imageId = R.drawable.image3;
                break;
            case ("4.png"):
                imageId = R.drawable.image4;
                break;
            case ("5.png"):
                imageId = R.drawable.image5;
                break;
            case ("6.png"):
                imageId = R.drawable.image6;
                break;
            case ("7.png"):
                imageId = R.drawable.image7;
                break;
            case ("8.png"):
                imageId = R.drawable.image8;
                break;
            case ("9.png"):
                imageId = R.drawable.image9;
                break;
            case ("10.png"):
                imageId = R.drawable.image10;
                break;
            case ("11.png"):
                imageId = R.drawable.image11;
                break;
            case ("12.png"):
                imageId = R.drawable.image12;
                break;
            case ("13.png"):
                imageId = R.drawable.image13;
                break;
            case ("14.png"):
                imageId = R.drawable.image14;
                break;
            case ("15.png"):
                imageId = R.drawable.image15;
                break;
            case ("16.png"):
                imageId = R.drawable.image16;
                break;
            case ("17.png"):
                imageId = R.drawable.image17;
                break;
            default:
                imageId = R.drawable.image18;
                break;
        }
        return imageId;
    }

    /**
     * Builds the one failure listener shared by every database write in this class.
     */
    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(TopicActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Evaluates the task after each impression or click. Below both limits, the impression is
     * counted and saved. A click before the impression limit fails the task. At both limits
     * exactly, the task completes and the balance chain starts. For example, with maxImpressions 3
     * and maxClicks 1, three ad views take impressions from 0 to 3, and the third prompts for a
     * click. A click then makes clicks 1, which matches both limits, so the task succeeds. A click
     * at impressions 1 instead reaches the failure branch, because clicks 1 is not below maxClicks
     * 1.
     */
    private void incrementImpressionsUponSuccessReading() {
        if (impressions < maxImpressions) {
            if (clicks < maxClicks) {
                impressions++;
                // Marks this topic as read so that ReadingActivity receives it in
                // read_topic_positions.
                readTopicPositions += index + "%";
                // Reopens the connection that onCreate closed, so the two writes below can be
                // sent.
                FirebaseDatabase.getInstance().goOnline();
                myRef
                        .child(username)
                        .child("Tasks")
                        .child("Task " + (taskNumber))
                        .child("Impressions").setValue(impressions)
                        .addOnFailureListener(onFailureListener);
                myRef
                        .child(username)
                        .child("Tasks")
                        .child("Task " + (taskNumber))
                        .child("Read Topics").setValue(readTopicPositions)
                        .addOnFailureListener(onFailureListener);
                // Shows progress such as "impressions 2/3".
                Toast.makeText(this, "impressions " + impressions + "/" + maxImpressions, Toast.LENGTH_SHORT).show();
                if (impressions == maxImpressions) {
                    Toast.makeText(this, "Now you can click the ad", Toast.LENGTH_SHORT).show();
                }

            } else {
                // The click limit was reached before the impression limit, so the task is closed
                // as failed and the topic is still recorded.
                readTopicPositions += index + "%";
                failedTask = true;
                Toast.makeText(this, "Task failed", Toast.LENGTH_SHORT).show();
                // Milliseconds since the epoch, stored as a string in "Time Stamp".
                timeStamp = String.valueOf(System.currentTimeMillis());
                taskState = "Failed";
                FirebaseDatabase.getInstance().goOnline();
                myRef.child(username).child("Tasks").child("Task " + (taskNumber)).child("State").setValue(taskState).addOnFailureListener(onFailureListener);
                // Stores maxClicks, not the running count, for a finished task; the "load balance"
                // step does the same on success.
                myRef.child(username).child("Tasks").child("Task " + (taskNumber)).child("Clicks").setValue(maxClicks).addOnFailureListener(onFailureListener);
                myRef.child(username).child("Tasks").child("Task " + (taskNumber)).child("Time Stamp").setValue(timeStamp).addOnFailureListener(onFailureListener);

            }
        } else {
            // At the impression limit, only an exact click match completes the task; with fewer
            // clicks, the user is prompted to click.
            if (impressions == maxImpressions) {
                if (clicks == maxClicks) {
                    readTopicPositions += index + "%";
                    successTask = true;
                    // Offline, the panel later reruns loadBalance rather than this whole method.
                    if (!NetworkNotifier.isConnected()) {
                        //remember the failed step and show the retry panel
                        connectionFailedAt = "load balance";
                        noConnectionPanel.setVisibility(View.VISIBLE);
                        hideUIElements();
                    } else {
                        // Hides the topic and the buttons while the balance and referral writes
                        // run behind the spinner.
                        hideUIElements();
                        adProgressBar.setVisibility(View.VISIBLE);
                        adProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                        loadBalance();
                    }
                } else {
                    Toast.makeText(this, "Now you can click the ad", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Marks the chain as running before the query, so a back press during it is deferred.
     */
    private void updateParents() {
        parentUpdateStarted = true;
        queryDatabase(null, null, null, "update parent");
    }


    @Override
    public void onResume() {
        super.onResume();
        // register message and connection status listeners
        FirebaseMessaging.setOnMessageReceivedListener(this);
        MyApplication.getInstance().setConnectivityListener(this);
        // Shown on every resume after success, for example on return from the app that an ad click
        // opened.
        if (successTask) {
            Toast.makeText(this, "Task completed", Toast.LENGTH_LONG).show();
        }
        mAdView.resume();
    }

    @Override
    public void onPause() {
        // Pauses and destroys the banner in step with the activity lifecycle.
        mAdView.pause();
        super.onPause();
    }


    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    /**
     * Saves the values that onBackPressed passes on, plus done; topic, topic_image and index are
     * not saved and are read again from the extras in onCreate.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("task_number", taskNumber);
        outState.putString("task_state", taskState);
        outState.putString("read_topic_positions", readTopicPositions);
        outState.putInt("task_clicks", clicks);
        outState.putInt("task_max_clicks", maxClicks);
        outState.putInt("task_impressions", impressions);
        outState.putInt("task_max_impressions", maxImpressions);
        outState.putBoolean("success_task", successTask);
        outState.putBoolean("failed_task", failedTask);
        outState.putString("data", userData);
        outState.putString("username", username);
        outState.putString("earning", ownBalance);
        outState.putString("time", timeStamp);
        outState.putBoolean("done", done);
    }

    /**
     * Also called directly from onCreate; running it twice sets the same values, so the
     * framework's own later call changes nothing.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        taskNumber = savedInstanceState.getInt("task_number");
        taskState = savedInstanceState.getString("task_state");
        readTopicPositions = savedInstanceState.getString("read_topic_positions");
        clicks = savedInstanceState.getInt("task_clicks");
        maxClicks = savedInstanceState.getInt("task_max_clicks");
        impressions = savedInstanceState.getInt("task_impressions");
        maxImpressions = savedInstanceState.getInt("task_max_impressions");
        successTask = savedInstanceState.getBoolean("success_task");
        failedTask = savedInstanceState.getBoolean("failed_task");
        userData = savedInstanceState.getString("data");
        username = savedInstanceState.getString("username");
        ownBalance = savedInstanceState.getString("earning");
        timeStamp = savedInstanceState.getString("time");
        done = savedInstanceState.getBoolean("done");
    }

    /**
     * Returns to ReadingActivity with the current task values, unless the referral chain is
     * running, in which case the chain navigates when it ends.
     */
    @Override
    public void onBackPressed() {
        if (!parentUpdateStarted) {
            Intent intent = new Intent(this, ReadingActivity.class);
            intent.putExtra("task_number", taskNumber);
            intent.putExtra("task_state", taskState);
            intent.putExtra("read_topic_positions", readTopicPositions);
            intent.putExtra("task_clicks", clicks);
            intent.putExtra("task_max_clicks", maxClicks);
            intent.putExtra("task_impressions", impressions);
            intent.putExtra("task_max_impressions", maxImpressions);
            intent.putExtra("success_task", successTask);
            intent.putExtra("failed_task", failedTask);
            intent.putExtra("data", userData);
            intent.putExtra("username", username);
            intent.putExtra("earning", ownBalance);
            intent.putExtra("time", timeStamp);
            startActivity(intent);
            finish();
        } else {
            backButtonPressed = true;
        }
    }

    @Override
    public void onMessageReceived(String message) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);
        if (forwardedMessages.equals("")) {
            queryDatabase(null, null, parameters, "load messages");
        } else {
            queryDatabase(null, null, parameters, "update messages");
        }
    }

    /**
     * Looks up users whose queryKey child equals queryValue, and runs operation once for each
     * match in the single result. A null queryKey means the signed-in user, found by phone number.
     * Referral steps pass "Referral code" and a code instead, and parameters carries either the
     * message text or the referral level as a string.
     */
    private void queryDatabase(String queryKey, String queryValue, final ArrayList<String> parameters, final String operation) {
        if (queryKey == null) {
            // Drops the first character of the phone number from the auth record, and compares it
            // against the "Phone number" child of each user node.
            queryValue = mAuth.getCurrentUser().getPhoneNumber().substring(1);
            queryKey = "Phone number";
        }
        FirebaseDatabase.getInstance().goOnline();
        // User nodes sit directly under the root, so each matching child is one user's node, which
        // carries its own "Username".
        Query phoneNumberQuery = myRef.orderByChild(queryKey).equalTo(queryValue);
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The result has arrived, so the connection is closed; any step that writes
                // reopens it.
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // If no user matches, nothing runs, and the spinner stays as it was.
                    for (DataSnapshot child : data) {
                        final String username = child.child("Username").getValue(String.class);
                        switch (operation) {
                            // Credits a completed task: it marks the task Completed, adds 0.7 to
                            // the balance, bumps the task counter, and then starts the referral
                            // chain.
                            case "load balance":
                                ownBalance = child.child("Own balance").getValue(String.class);
                                // Parsing and reformatting normalizes the stored string, so a
                                // stored "2" becomes "2.0".
                                ownBalance = String.valueOf(Double.parseDouble(ownBalance));
                                tasksCounter = child.child("Tasks counter").getValue(String.class);
                                // For example, a balance of "1.5" becomes "2.2".
                                ownBalance = String.valueOf(Double.parseDouble(ownBalance) + 0.7);
                                timeStamp = String.valueOf(System.currentTimeMillis());
                                taskState = "Completed";
                                FirebaseDatabase.getInstance().goOnline();
                                myRef.child(username).child("Tasks").child("Task " + (taskNumber)).child("State").setValue(taskState).addOnFailureListener(onFailureListener);
                                myRef.child(username).child("Tasks").child("Task " + (taskNumber)).child("Clicks").setValue(maxClicks).addOnFailureListener(onFailureListener);
                                myRef.child(username).child("Tasks").child("Task " + (taskNumber)).child("Time Stamp").setValue(timeStamp).addOnFailureListener(onFailureListener);
                                myRef.child(username).child("Own balance").setValue(ownBalance).addOnFailureListener(onFailureListener);
                                // A missing or empty counter starts at "1"; otherwise, for
                                // example, "4" becomes "5".
                                if (tasksCounter == null || tasksCounter.equals("")) {
                                    myRef.child(username).child("Tasks counter").setValue("1").addOnFailureListener(onFailureListener);
                                } else {
                                    myRef.child(username).child("Tasks counter").setValue(String.valueOf(Integer.parseInt(tasksCounter) + 1)).addOnFailureListener(onFailureListener);
                                }
                                // The task writes above are queued regardless; only the referral
                                // step waits for a connection, through the retry panel if needed.
                                if (!NetworkNotifier.isConnected()) {
                                    //remember the failed step and show the retry panel
                                    connectionFailedAt = "update parents";
                                    noConnectionPanel.setVisibility(View.VISIBLE);
                                    hideUIElements();
                                } else {
                                    hideUIElements();
                                    adProgressBar.setVisibility(View.VISIBLE);
                                    adProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                                    updateParents();
                                }
                                break;
                            case "load messages":
                                // The message gets a fixed prefix; the same prefix is used in
                                // every message branch.
                                String patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                forwardedMessages = child.child("Messages").getValue(String.class);
                                // A user with no stored messages starts from an empty history, so
                                // the first entry gets no separator.
                                if (forwardedMessages == null) forwardedMessages = "";
                                if (forwardedMessages.equals("")) {
                                    forwardedMessages += patternedMessage;
                                } else {
                                    forwardedMessages += ("@_%@_#$" + patternedMessage);
                                }
                                FirebaseDatabase.getInstance().goOnline();
                                // The append runs against the user's "Messages" node, and the
                                // connection is closed again once it succeeds.
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage)
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;
                            case "update messages":
                                // Appends to the local copy without reading the database again,
                                // because "load messages" already set forwardedMessages.
                                String patternedMessage1 = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                forwardedMessages += ("@_%@_#$" + patternedMessage1);
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage1)
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;
                            // Credits one referral ancestor. parameters.get(0) is its level: 1 for
                            // the direct parent, rising by one at each step up, and the chain
                            // stops at level 8.
                            case "update earnings":
                                Log.d(TAG, "Doing referrals " + parameters.get(0));
                                double percentage;
                                if (!parameters.get(0).equals("8")) {
                                    String storedReferralEarnings = child.child("Referral balance").getValue(String.class);
                                    // Level 1 gets 20 percent, levels 2 and 3 get 10, levels 4 and
                                    // 5 get 5, and levels 6 and 7 get 2.
                                    switch (parameters.get(0)) {
                                        case "1":
                                            percentage = 20;
                                            break;
                                        case "2":
                                        case "3":
                                            percentage = 10;
                                            break;
                                        case "4":
                                        case "5":
                                            percentage = 5;
                                            break;
                                        default:
                                            percentage = 2;
                                    }
                                    FirebaseDatabase.getInstance().goOnline();
                                    // A share of the 0.7 task reward; for example, level 1 earns
                                    // 0.01 * 0.7 * 20 = 0.14, and level 4 earns 0.035.
                                    final double earned = 0.01 * 0.7 * percentage;
                                    // a transaction, so that another referral's increment made meanwhile stays
                                    myRef.child(username).child("Referral balance").runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            // The first transaction attempt can see no local
                                            // value, so the balance read by the query stands in
                                            // until the server's value is supplied.
                                            String stored = mutableData.getValue() == null ? storedReferralEarnings : (String) mutableData.getValue();
                                            mutableData.setValue(String.valueOf(Double.parseDouble(stored) + earned));
                                            return Transaction.success(mutableData);
                                        }

                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                        }
                                    });
                                    // An empty code ends the chain; otherwise, the same operation
                                    // runs for the next ancestor one level higher.
                                    final String newParentReferralCode = child.child("Parent Referral Code").getValue(String.class);
                                    if (!newParentReferralCode.equals("")) {
                                        ArrayList<String> params = new ArrayList<>();
                                        params.add(String.valueOf((Integer.parseInt(parameters.get(0)) + 1)));
                                        queryDatabase("Referral code", newParentReferralCode, params, "update earnings");
                                    } else {
                                        // End of the chain: a deferred back press now leaves for
                                        // ReadingActivity; otherwise, back presses work normally
                                        // again.
                                        if (backButtonPressed) {
                                            Intent intent = new Intent(TopicActivity.this, ReadingActivity.class);
                                            intent.putExtra("task_number", taskNumber);
                                            intent.putExtra("task_state", taskState);
                                            intent.putExtra("read_topic_positions", readTopicPositions);
                                            intent.putExtra("task_clicks", clicks);
                                            intent.putExtra("task_max_clicks", maxClicks);
                                            intent.putExtra("task_impressions", impressions);
                                            intent.putExtra("task_max_impressions", maxImpressions);
                                            intent.putExtra("success_task", successTask);
                                            intent.putExtra("failed_task", failedTask);
                                            intent.putExtra("data", userData);
                                            intent.putExtra("username", username);
                                            intent.putExtra("earning", ownBalance);
                                            intent.putExtra("time", timeStamp);
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            parentUpdateStarted = false;
                                        }
                                    }
                                } else {
                                    // Level 8 also ends the chain, with the same deferred-back
                                    // handling and no credit.
                                    if (backButtonPressed) {
                                        Intent intent = new Intent(TopicActivity.this, ReadingActivity.class);
                                        intent.putExtra("task_number", taskNumber);
                                        intent.putExtra("task_state", taskState);
                                        intent.putExtra("read_topic_positions", readTopicPositions);
                                        intent.putExtra("task_clicks", clicks);
                                        intent.putExtra("task_max_clicks", maxClicks);
                                        intent.putExtra("task_impressions", impressions);
                                        intent.putExtra("task_max_impressions", maxImpressions);
                                        intent.putExtra("success_task", successTask);
                                        intent.putExtra("failed_task", failedTask);
                                        intent.putExtra("data", userData);
                                        intent.putExtra("username", username);
                                        intent.putExtra("earning", ownBalance);
                                        intent.putExtra("time", timeStamp);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        parentUpdateStarted = false;
                                    }
                                }
                                // Each step of the chain that gets a result restores the topic and
                                // the banner, though toAd stays hidden.
                                adProgressBar.setVisibility(View.INVISIBLE);
                                adProgressBar.setScaleX(0);
                                adProgressBar.setScaleY(0);
                                mAdView.setVisibility(View.VISIBLE);
                                topicImage.setVisibility(View.VISIBLE);
                                topic.setVisibility(View.VISIBLE);
                                break;
                            case "update parent":
                                // Starts the chain at level 1 with the user's direct parent; a
                                // user with an empty code just ends the chain here.
                                String parentReferralCode = child.child("Parent Referral Code").getValue(String.class);
                                if (!parentReferralCode.equals("")) {
                                    ArrayList<String> params = new ArrayList<>();
                                    params.add("1");
                                    queryDatabase("Referral code", parentReferralCode, params, "update earnings");
                                    // This break leaves the switch only, skipping the UI restore
                                    // below, because the next query restores it when it returns.
                                    break;
                                } else {
                                    if (backButtonPressed) {
                                        Intent intent = new Intent(TopicActivity.this, ReadingActivity.class);
                                        intent.putExtra("task_number", taskNumber);
                                        intent.putExtra("task_state", taskState);
                                        intent.putExtra("read_topic_positions", readTopicPositions);
                                        intent.putExtra("task_clicks", clicks);
                                        intent.putExtra("task_max_clicks", maxClicks);
                                        intent.putExtra("task_impressions", impressions);
                                        intent.putExtra("task_max_impressions", maxImpressions);
                                        intent.putExtra("success_task", successTask);
                                        intent.putExtra("failed_task", failedTask);
                                        intent.putExtra("data", userData);
                                        intent.putExtra("username", username);
                                        intent.putExtra("earning", ownBalance);
                                        intent.putExtra("time", timeStamp);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        parentUpdateStarted = false;
                                    }
                                }
                                adProgressBar.setVisibility(View.INVISIBLE);
                                adProgressBar.setScaleX(0);
                                adProgressBar.setScaleY(0);
                                mAdView.setVisibility(View.VISIBLE);
                                topicImage.setVisibility(View.VISIBLE);
                                topic.setVisibility(View.VISIBLE);
                                break;
                            default:
                                // Any other operation name is handled like "update messages",
                                // which needs a message in parameters.
                                String patternedMessage2 = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                forwardedMessages += ("@_%@_#$" + patternedMessage2);
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage2)
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                adProgressBar.setVisibility(View.INVISIBLE);
                adProgressBar.setScaleX(0);
                adProgressBar.setScaleY(0);
                mAdView.setVisibility(View.VISIBLE);
                topicImage.setVisibility(View.VISIBLE);
                topic.setVisibility(View.VISIBLE);
                Toast.makeText(TopicActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hides the topic, the banner and the toAd button together while the spinner or the retry
     * panel is shown.
     */
    private void hideUIElements() {
        mAdView.setVisibility(View.INVISIBLE);
        topicImage.setVisibility(View.INVISIBLE);
        topic.setVisibility(View.INVISIBLE);
        toAd.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the same four views that hideUIElements hides, the toAd button included.
     */
    private void showUIElements() {
        mAdView.setVisibility(View.VISIBLE);
        topicImage.setVisibility(View.VISIBLE);
        topic.setVisibility(View.VISIBLE);
        toAd.setVisibility(View.VISIBLE);
    }

    /**
     * Tags crash reports with the username from the extras.
     */
    private void logUser() {
        Crashlytics.setUserName(username);
    }
}
