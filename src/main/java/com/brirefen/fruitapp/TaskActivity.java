/*
 * Shows one task's progress (impressions and clicks against their maximums) and a button labelled
 * with the task state. Pressing the button records "Resume" for that task in the Firebase Realtime
 * Database and moves on to ReadingActivity. The screen is entered in two ways: with a "task_state"
 * extra, or without one while returning with success and failure flags, which then set the state
 * to Completed, Failed or Resume. The task data passes unchanged between this screen,
 * ReadingActivity and MainActivity through intent extras, and Back returns it to MainActivity.
 * Like ShareActivity, it also listens for FirebaseMessaging messages and appends each one to the
 * user's stored "Messages", opening the database connection only around each read and write.
 */
package com.brirefen.fruitapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MessageHistory;
import com.crashlytics.android.Crashlytics;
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

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class TaskActivity extends AppCompatActivity implements FirebaseMessaging.OnMessageReceivedListener {

    private String TAG = "TaskActivityDebugger";
    private AdView mAdView;
    private Button taskButton;
    private TextView taskNumberTextView, impressionCounterTextView, clickCounterTextView;
    /**
     * Task number and counters come straight from the intent extras; they are only shown and
     * passed on, never changed here.
     */
    private int taskNumber, maxImpressions, maxClicks, impressions, clicks;
    /**
     * taskState drives the button. "Completed" and "Failed" only show a toast; any other value
     * starts the task.
     */
    private String taskState, readTopicPositions = "", userData = "", username = "", ownBalance = "", timeStamp = "";
    /**
     * comingBack is true when the intent had no "task_state" extra; only then do the two result
     * flags decide the state.
     */
    private boolean successTask = false, failedTask = false, comingBack = false;
    private FirebaseAuth mAuth;
    private DatabaseReference myRef;
    private OnFailureListener onFailureListener;
    /**
     * Local copy of the message history. While it is empty, the next message loads the stored
     * history first.
     */
    private String forwardedMessages = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_task);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FirebaseMessaging.setOnMessageReceivedListener(this);
        myRef = FirebaseDatabase.getInstance().getReference();
        // The connection stays closed until a task write or message append calls goOnline.
        FirebaseDatabase.getInstance().goOffline();

        mAuth = FirebaseAuth.getInstance();
        setupDatabaseWriteFailureListener();

        Bundle bundle = getIntent().getExtras();
        // The extras bundle must be present. A "task_state" string marks a fresh entry; without
        // it, the boolean flags report how the task ended.
        if(bundle.getString("task_state") != null) { // a task state was passed in
            comingBack = false;
            taskState = bundle.getString("task_state");
        } else { // no task state: the user is coming back with the task result
            comingBack = true;
            successTask = bundle.getBoolean("success_task");
            failedTask = bundle.getBoolean("failed_task");
        }

        readTopicPositions = bundle.getString("read_topic_positions");
        // getInt returns 0 for a missing key, so absent counters show as "0/0".
        taskNumber = bundle.getInt("task_number");
        clicks = bundle.getInt("task_clicks");
        maxClicks = bundle.getInt("task_max_clicks");
        impressions = bundle.getInt("task_impressions");
        maxImpressions = bundle.getInt("task_max_impressions");
        userData = bundle.getString("data");
        username = bundle.getString("username");
        ownBalance = bundle.getString("earning");
        timeStamp = bundle.getString("time");

        logUser();

        MobileAds.initialize(TaskActivity.this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        taskButton = findViewById(R.id.task_button_2);
        // Example when comingBack is true: successTask true gives "Completed" (it is checked
        // first, even if failedTask is also true). failedTask alone gives "Failed". Neither flag
        // gives "Resume".
        if(!comingBack) {
            taskButton.setText(taskState);
        } else {
            if(successTask) {
                taskState = "Completed";
                taskButton.setText(taskState);
            } else if (failedTask) {
                taskState = "Failed";
                taskButton.setText(taskState);
            } else {
                taskState = "Resume";
                taskButton.setText(taskState);
            }
        }

        taskNumberTextView = findViewById(R.id.task_number);
        // The counters display as done over maximum, e.g. 3 impressions of 10 shows "3/10".
        taskNumberTextView.setText("Task " + taskNumber);

        impressionCounterTextView = findViewById(R.id.impression_counter);
        impressionCounterTextView.setText(impressions + "/" + maxImpressions);

        clickCounterTextView = findViewById(R.id.click_counter);
        clickCounterTextView.setText(clicks + "/" + maxClicks);

        taskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // String comparison on taskState, which is set on every path in onCreate, so it is
                // non-null here unless the passed "task_state" was null.
                if(taskState.equals("Completed")) {
                    Toast.makeText(TaskActivity.this, "Task completed", Toast.LENGTH_LONG).show();
                } else if(taskState.equals("Failed")) {
                    Toast.makeText(TaskActivity.this, "Task Failed", Toast.LENGTH_LONG).show();
                } else {
                    // The button shrinks to nothing over 500 ms and is hidden when the animation
                    // ends, while the state write is in flight.
                    taskButton.animate().scaleX(0f).scaleY(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            taskButton.setVisibility(View.INVISIBLE);
                        }
                    });

                    FirebaseDatabase.getInstance().goOnline();
                    // Writes "Resume" to <username>/Tasks/Task <n>/State. Both failure listeners
                    // run: one shows the toast, the other brings the button back.
                    myRef.child(username).child("Tasks").child("Task " + taskNumber).child("State").setValue("Resume")
                            .addOnFailureListener(onFailureListener)
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    taskButton.setVisibility(View.VISIBLE);
                                    // Clearing the animator listener matters: the earlier end
                                    // listener would otherwise hide the button again when this
                                    // grow animation ends.
                                    taskButton.animate().scaleX(1f).scaleY(1f).setDuration(500).setListener(null);
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    // Only a successful write closes the connection and moves on.
                                    // The local state is set to match what was just stored.
                                    FirebaseDatabase.getInstance().goOffline();
                                    taskState = "Resume";

                                    // Forwards every task extra, including username, so
                                    // ReadingActivity receives the same data this screen was
                                    // given.
                                    Intent intent = new Intent(TaskActivity.this, ReadingActivity.class);
                                    intent.putExtra("task_number", taskNumber);
                                    intent.putExtra("task_state", taskState);
                                    intent.putExtra("read_topic_positions", readTopicPositions);
                                    intent.putExtra("task_clicks", clicks);
                                    intent.putExtra("task_impressions", impressions);
                                    intent.putExtra("task_max_clicks", maxClicks);
                                    intent.putExtra("task_max_impressions", maxImpressions);
                                    intent.putExtra("data", userData);
                                    intent.putExtra("username", username);
                                    intent.putExtra("earning", ownBalance);
                                    intent.putExtra("time", timeStamp);

                                    TaskActivity.this.startActivity(intent);
                                    // finish removes this screen, so Back from ReadingActivity
                                    // does not return here.
                                    TaskActivity.this.finish();
                                }
                            });
                }
            }
        });
    }

    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(TaskActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the framework state is saved. The task fields are rebuilt from the intent extras
        // when onCreate runs again.
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Takes back the shared static message listener from whichever screen set it last, such as
        // ShareActivity.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        mAdView.resume();
    }

    @Override
    public void onPause() {
        // The ad is paused before super.onPause, and destroyed before super.onDestroy below.
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not pop the stack. It starts MainActivity with the current task state and
        // counters, then finishes this screen.
        Intent intent = new Intent(TaskActivity.this, MainActivity.class);
        intent.putExtra("task_number", taskNumber);
        intent.putExtra("task_state", taskState);
        intent.putExtra("read_topic_positions", readTopicPositions);
        intent.putExtra("task_clicks", clicks);
        intent.putExtra("task_max_clicks", maxClicks);
        intent.putExtra("task_impressions", impressions);
        intent.putExtra("task_max_impressions", maxImpressions);
        intent.putExtra("data", userData);
        intent.putExtra("earning", ownBalance);
        intent.putExtra("time", timeStamp);

        TaskActivity.this.startActivity(intent);
        TaskActivity.this.finish();
    }

    @Override
    public void onMessageReceived(String message) {
        // The message is wrapped in a one-element list, read back as parameters.get(0).
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);

        // An empty local history means nothing has been loaded yet, so the stored history is
        // fetched before appending; otherwise the message is just appended.
        if(forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();
        // A signed-in user with a phone number is required. Its first character is dropped before
        // matching the "Phone number" child of each record.
        String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1);
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The connection is closed as soon as the single read returns, and reopened only
                // for the append.
                FirebaseDatabase.getInstance().goOffline();
                // No match means the message is discarded without any feedback.
                if(dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    for(final DataSnapshot child: data) {
                        // Names the top-level child the entry is appended under; it hides the
                        // username field of the activity.
                        String username = child.child("Username").getValue(String.class);
                        // Each entry is stored as a fixed prefix followed by the message text.
                        final String patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);

                        switch(operation) {
                            case "load messages":
                                // Loads the stored history, treating a missing node (null) as
                                // empty.
                                forwardedMessages = child.child("Messages").getValue(String.class);
                                if (forwardedMessages == null) forwardedMessages = "";

                                // Only the first entry goes in without the "@_%@_#$" separator.
                                if (forwardedMessages.equals("")) { // If there are no previous messages sent
                                    forwardedMessages += patternedMessage;
                                } else {
                                    forwardedMessages += "@_%@_#$" + patternedMessage;
                                }

                                // Goes online for the append; only the success callback goes
                                // offline again.
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage)
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;

                            default:
                                // The history is assumed to be loaded already, so the separator is
                                // always prepended.
                                forwardedMessages += "@_%@_#$" + patternedMessage;
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage)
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
                // A failed read shows the database error message in a long toast.
                Toast.makeText(TaskActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void logUser() {
        // Tags Crashlytics reports with the username from the intent extras.
        Crashlytics.setUserName(username);
    }
}
