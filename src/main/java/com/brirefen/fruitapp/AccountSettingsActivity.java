/*
 * Lets a signed-in user view their security question and change their password or security answer,
 * working on the realtime database record found by the user's phone number. Every operation goes
 * through queryDatabase, which reads the matching record once and then dispatches on an operation
 * string to changePassword, changeAnswer, loadMessages or updateMessages, or fills in the
 * question. The database connection stays offline between operations: it goes online before each
 * lookup or write and back offline in the success path. Three in-progress flags, shared with
 * onStart, decide whether the settings panel or the progress bar is shown. Incoming pushed
 * messages are appended to the record's message history and to a local copy in forwardedMessages.
 */
package com.brirefen.fruitapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MessageHistory;
import com.brirefen.fruitapp.utils.MyApplication;
import com.brirefen.fruitapp.utils.NetworkNotifier;
import com.crashlytics.android.Crashlytics;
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

/**
 * Receives connectivity changes and pushed messages; both registrations are repeated in onResume.
 */
public class AccountSettingsActivity extends AppCompatActivity implements NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener {

    private static final String TAG = "AccountActivityDebugger";
    private EditText oldPasswordEditText;
    private EditText newPasswordEditText;
    private EditText confirmNewPasswordEditText;
    private EditText securityQuestionAnswerEditText;
    private Button changePasswordButton;
    private Button changeSecurityQuestionAnswerButton;
    private TextView securityQuestionTextView;
    private CircleProgressBar bigProgressBar;
    private LinearLayout settingsPanel;
    private DatabaseReference myRef;
    private FirebaseAuth mAuth;
    private LinearLayout noConnectionPanel;
    private OnFailureListener onFailureListener;
    /**
     * Local copy of the message history. While empty, onMessageReceived chooses the load path,
     * which first reads the stored history.
     */
    private String forwardedMessages = "";
    /**
     * Set only by the get question lookup and passed on in logUser.
     */
    private String username;
    /**
     * Each flag is true from the start of its request until its result is handled or the lookup is
     * cancelled; onStart reads all three to choose between panel and progress bar.
     */
    private boolean changePasswordInProgress = false;
    private boolean changeAnswerInProgress = false;
    private boolean gettingQuestionInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics must be initialised here before logUser can attach a username.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_account_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bigProgressBar = (CircleProgressBar) findViewById(R.id.settings_bigprogressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        // The progress bar starts scaled to zero so the later animate() calls grow it to full size
        // over 500 ms.
        bigProgressBar.setScaleX(0);
        bigProgressBar.setScaleY(0);
        settingsPanel = (LinearLayout) findViewById(R.id.settingsPanel);
        noConnectionPanel = (LinearLayout) findViewById(R.id.settings_no_connection_layout);
        // The no-connection panel stays hidden until onStart finds the device offline.
        noConnectionPanel.setVisibility(View.INVISIBLE);
        oldPasswordEditText = (EditText) findViewById(R.id.old_password);
        newPasswordEditText = (EditText) findViewById(R.id.new_password);
        confirmNewPasswordEditText = (EditText) findViewById(R.id.confirm_new_password);
        securityQuestionAnswerEditText = (EditText) findViewById(R.id.security_question_answer_change);
        changePasswordButton = (Button) findViewById(R.id.change);
        changeSecurityQuestionAnswerButton = (Button) findViewById(R.id.change_answer);
        securityQuestionTextView = (TextView) findViewById(R.id.security_question_change);
        myRef = FirebaseDatabase.getInstance().getReference();
        // The reference is taken first and the connection is then dropped; queryDatabase reopens
        // it only while a lookup or write runs.
        FirebaseDatabase.getInstance().goOffline();
        mAuth = FirebaseAuth.getInstance();
        FirebaseMessaging.setOnMessageReceivedListener(this);
        setupDatabaseWriteFailureListener();
        configureClicks();
    }

    private void setupDatabaseWriteFailureListener() {
        // One listener is shared by every write; it shows the exception message and its cause as a
        // long toast.
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(AccountSettingsActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    private void configureClicks() {
        // Tapping the no-connection panel retries the question lookup, but only once connectivity
        // is back; otherwise the tap does nothing.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkNotifier.isConnected()) {
                    noConnectionPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    gettingQuestionInProgress = true;
                    queryDatabase(null, "get question");
                }
            }
        });
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPassword = oldPasswordEditText.getText().toString();
                String newPassword = newPasswordEditText.getText().toString();
                String confirmPassword = confirmNewPasswordEditText.getText().toString();
                // Fields are checked in order and only the first empty one gets an error; the
                // network check comes last, so an offline user still sees missing-field errors
                // first.
                if (oldPassword.length() == 0) {
                    oldPasswordEditText.setError("Enter the old password");
                } else if (newPassword.length() == 0) {
                    newPasswordEditText.setError("Enter the new password");
                } else if (confirmPassword.length() == 0) {
                    confirmNewPasswordEditText.setError("Confirm new password");
                } else if (!NetworkNotifier.isConnected()){
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    // The raised flag tells onStart that a request is pending.
                    changePasswordInProgress = true;
                    settingsPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    // Inputs are passed by position: 0 is the old password, 1 the new one, 2 the
                    // confirmation, matching what changePassword reads.
                    ArrayList<String> inputs = new ArrayList<>();
                    inputs.add(oldPassword);
                    inputs.add(newPassword);
                    inputs.add(confirmPassword);
                    queryDatabase(inputs, "change password");
                }
            }
        });
        changeSecurityQuestionAnswerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newAnswer = securityQuestionAnswerEditText.getText().toString();
                if (newAnswer.length() == 0) {
                    securityQuestionAnswerEditText.setError("Enter the new password");
                } else if (!NetworkNotifier.isConnected()) {
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    changeAnswerInProgress = true;
                    settingsPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    // The new answer sits at index 0, which changeAnswer reads.
                    ArrayList<String> inputs = new ArrayList<>();
                    inputs.add(newAnswer);
                    queryDatabase(inputs, "change answer");
                }
            }
        });
    }

    /**
     * Reads the current user's record by phone number once and hands the collected fields to the
     * handler for operation. The operation must match one of the literals in both switches; any
     * other value, such as update messages, falls to the default branches. parameters may be null
     * only for get question, which never reads it.
     */
    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();
        // Stored phone numbers omit the first character of the auth phone number
        final String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1);
        // Matches every child of the root whose Phone number field equals the trimmed number; the
        // writes below address a record by its Username value as the child key.
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The connection drops as soon as the read returns, before any handler runs; each
                // handler reopens it for its own write.
                FirebaseDatabase.getInstance().goOffline();
                // When no record matches, the value is null and nothing below runs, so any
                // in-progress flag and the progress bar stay as they were.
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    ArrayList<String> retrievedRecords = new ArrayList<>();
                    // Fields are appended per matching child, so with one match the list for
                    // change password is [password, username] and for load messages is [username,
                    // messages]; extra matches follow, and the handlers read only the first one's
                    // fields.
                    for (DataSnapshot child : data) {
                        switch (operation) {
                            case "change password":
                                retrievedRecords.add(child.child("Password").getValue(String.class));
                                retrievedRecords.add(child.child("Username").getValue(String.class));
                                break;
                            case "get question" :
                                username = child.child("Username").getValue(String.class);
                                logUser();
                                retrievedRecords.add(child.child("Security question").getValue(String.class));
                                break;
                            case "change answer" :
                                retrievedRecords.add(child.child("Username").getValue(String.class));
                                break;
                            case "load messages" :
                                retrievedRecords.add(child.child("Username").getValue(String.class));
                                retrievedRecords.add(child.child("Messages").getValue(String.class));
                                break;
                            default:
                                retrievedRecords.add(child.child("Username").getValue(String.class));
                        }
                    }
                    // Dispatches once per lookup. For the screen operations the panel is restored
                    // only if the progress bar is still on screen, and resetting its scale to 0
                    // lets the next animate() grow it again.
                    switch (operation) {
                        case "change password":
                            changePassword(retrievedRecords, parameters);
                            changePasswordInProgress = false;
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                bigProgressBar.setScaleX(0);
                                bigProgressBar.setScaleY(0);
                                settingsPanel.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "change answer" :
                            changeAnswer(retrievedRecords, parameters);
                            changeAnswerInProgress = false;
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                bigProgressBar.setScaleX(0);
                                bigProgressBar.setScaleY(0);
                                settingsPanel.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "load messages" :
                            loadMessages(retrievedRecords, parameters);
                            break;
                        case "get question":
                            // Only the first match's question is shown.
                            securityQuestionTextView.setText(retrievedRecords.get(0));
                            gettingQuestionInProgress = false;
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                bigProgressBar.setScaleX(0);
                                bigProgressBar.setScaleY(0);
                                settingsPanel.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            // Reached for update messages, which onMessageReceived sends once
                            // forwardedMessages holds text.
                            updateMessages(retrievedRecords, parameters);
                            break;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read clears all three flags, whichever operation started it, and
                // shows the error message.
                gettingQuestionInProgress = false;
                changeAnswerInProgress = false;
                changePasswordInProgress = false;
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    bigProgressBar.setScaleX(0);
                    bigProgressBar.setScaleY(0);
                    settingsPanel.setVisibility(View.VISIBLE);
                }
                Toast.makeText(AccountSettingsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Appends a new message to the first match's stored history and to the local copy. Because
     * this path runs only when forwardedMessages already holds text, the separator is always
     * prefixed. The connection drops again only if the append succeeds.
     */
    private void updateMessages(ArrayList<String> retrievedRecords, ArrayList<String> parameters) {
        final String patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
        forwardedMessages += "@_%@_#$" + patternedMessage;
        FirebaseDatabase.getInstance().goOnline();
        MessageHistory.append(myRef.child(retrievedRecords.get(0)).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FirebaseDatabase.getInstance().goOffline();
            }
        });
    }

    /**
     * First message since the activity started: replaces the local copy with the stored Messages
     * value, treating null as empty, then adds the new message, with the separator only when there
     * was earlier text. Example: stored null and message m leave forwardedMessages equal to the
     * fixed prefix followed by m.
     */
    private void loadMessages(ArrayList<String> retrievedRecords, ArrayList<String> parameters) {
        forwardedMessages = retrievedRecords.get(1);
        if (forwardedMessages == null) forwardedMessages = "";
        String patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
        if (forwardedMessages.equals("")) {
            forwardedMessages += patternedMessage;
        } else {
            forwardedMessages += "@_%@_#$" + patternedMessage;
        }
        FirebaseDatabase.getInstance().goOnline();
        MessageHistory.append(myRef.child(retrievedRecords.get(0)).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                FirebaseDatabase.getInstance().goOffline();
            }
        });
    }

    /**
     * Writes the new answer under Security answer of the record named by the looked-up username.
     * Connectivity is checked again because it may have dropped during the lookup; if offline,
     * only a snackbar is shown and nothing is written.
     */
    private void changeAnswer(ArrayList<String> retrievedRecords, ArrayList<String> parameters) {
        String newAnswer = parameters.get(0);
        String retrievedUsername = retrievedRecords.get(0);
        if (!NetworkNotifier.isConnected()) {
            Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
        } else {
            FirebaseDatabase.getInstance().goOnline();
            myRef.child(retrievedUsername).child("Security answer").setValue(newAnswer).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    FirebaseDatabase.getInstance().goOffline();
                    Snackbar.make(findViewById(android.R.id.content), "Answer changed successfully", Snackbar.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Checks the typed old password against the stored one before comparing the new password with
     * its confirmation; only when both pass and the device is online is the stored Password
     * replaced. Example: the old password matches, new is abc and confirm is abd, so both fields
     * get the mismatch error and nothing is written.
     */
    private void changePassword(ArrayList<String> retrievedRecords, ArrayList<String> parameters) {
        String oldPassword = parameters.get(0);
        String newPassword = parameters.get(1);
        String confirmPassword = parameters.get(2);
        String retrievedPassword = retrievedRecords.get(0);
        String retrievedUsername = retrievedRecords.get(1);
        if (oldPassword.equals(retrievedPassword)) {
            if (!newPassword.equals(confirmPassword)) {
                newPasswordEditText.setError("Passwords don't match");
                confirmNewPasswordEditText.setError("Passwords don't match");
            } else if (!NetworkNotifier.isConnected()) {
                Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
            } else {
                FirebaseDatabase.getInstance().goOnline();
                myRef.child(retrievedUsername).child("Password").setValue(newPassword).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        FirebaseDatabase.getInstance().goOffline();
                        Snackbar.make(findViewById(android.R.id.content), "Password changed successfully", Snackbar.LENGTH_SHORT).show();
                    }
                });
            }
        } else {
            oldPasswordEditText.setError("Incorrect password");
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity again as the message and connectivity listener on every resume.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onMessageReceived(String message) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);
        if (forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    @Override
    protected void onStart() {
        // The flag check sets the starting visibility, then the connectivity check overrides it:
        // offline shows the no-connection panel, while online always starts a fresh question
        // lookup and raises its flag, even if another request is still pending.
        super.onStart();
        if (!changePasswordInProgress && !changeAnswerInProgress && !gettingQuestionInProgress) {
            settingsPanel.setVisibility(View.VISIBLE);
            bigProgressBar.setVisibility(View.INVISIBLE);
        } else {
            settingsPanel.setVisibility(View.INVISIBLE);
            bigProgressBar.setVisibility(View.VISIBLE);
        }
        if (!NetworkNotifier.isConnected()) {
            noConnectionPanel.setVisibility(View.VISIBLE);
            settingsPanel.setVisibility(View.INVISIBLE);
        } else {
            gettingQuestionInProgress = true;
            settingsPanel.setVisibility(View.INVISIBLE);
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
            queryDatabase(null, "get question");
        }
    }

    /**
     * Attaches the looked-up username to crash reports; it is called from the get question lookup
     * right after username is set.
     */
    private void logUser() {
        Crashlytics.setUserName(username);
    }
}
