/*
 * Shows a signed-in user's withdrawable balance and sends a withdrawal request by e-mail, then
 * records it in the Firebase Realtime Database. The balance comes from three string nodes under
 * the user's key (own earnings, referral earnings and total charged), read one after another
 * through no-op transactions and shown as own plus referral minus charged. A valid request is
 * mailed over SMTP from a background AsyncTask. Only after the mail goes out does updateHistory
 * find the user by phone number, push a history record and raise the stored charge.
 * sendRequestStarted, sendRequestState, the phone number and the amount are kept across activity
 * recreation so the next balance load can resume or finish a pending request. Incoming push
 * messages are appended to the user's stored message string.
 */
package com.brirefen.fruitapp;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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
import com.brirefen.fruitapp.utils.WithdrawHistory;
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
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Receives connectivity changes and push messages; onResume registers both listeners again so the
 * visible instance is the one that gets them.
 */
public class WithdrawActivity
        extends AppCompatActivity
        implements NetworkNotifier.ConnectivityReceiverListener,
        FirebaseMessaging.OnMessageReceivedListener{
    /**
     * Log tag, used here only when the notice dialog is dismissed.
     */
    private String TAG = "WithdrawDebugger";
    private EditText phoneNumberEditText;
    private EditText amountEditText;
    private Button charge;
    private FirebaseAuth mAuth;
    /**
     * Root reference. Each user's data sits under a top-level child named by the username, and the
     * phone-number lookup searches the root's children.
     */
    private DatabaseReference myRef;
    /**
     * One shared handler for the failures of every write made in queryDatabase(parameters,
     * operation). It shows the exception message and its cause in a long toast.
     */
    private OnFailureListener onFailureListener;
    private TextView balance;
    /**
     * Starts as the "username" intent extra and is overwritten with the "Username" field of each
     * record that matches the signed-in phone number.
     */
    private String username;
    /**
     * The next three values are cached from the last successful balance load. chargeAmount is also
     * the base that the "update history" branch adds the new amount to before writing it back, so
     * that write expects a balance load to have run first.
     */
    private double selfEarn;
    private double referralEarn;
    private double chargeAmount;
    private Button refresh;
    private LinearLayout withdrawPanel;
    private LinearLayout balancePanel;
    private CircleProgressBar bigProgressBar;
    private LinearLayout noConnectionPanel;
    /**
     * Created by sendRequest just before the task starts, and read by SendRequestTask to build and
     * send the message.
     */
    private Session session = null;
    private String forwardedMessages = "";
    /**
     * Set true when a request starts, and set back to false only when the request fails to send or
     * its history has been written.
     */
    private boolean sendRequestStarted = false;
    /**
     * Takes the values "idle", "in_progress" or "request_sent". It moves to "request_sent" only
     * after the mail transport has sent and closed.
     */
    private String sendRequestState = "idle";
    /**
     * True only while a task started by this instance is running or being recorded. It is not
     * saved with the instance state, so it is false after recreation, and that lets
     * queryDatabase() resume a saved request.
     */
    private boolean sending = false;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The "username" extra must be present, because getExtras() is dereferenced directly. The
        // database is taken offline at once; each query below calls goOnline before it reads or
        // writes.
        super.onCreate(savedInstanceState);

        // Initialize Crashlytics error handler
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_withdraw);

        // Get username from previous activity
        username = getIntent().getExtras().getString("username");

        // Set on firebase messages listener
        FirebaseMessaging.setOnMessageReceivedListener(this);

        // Get firebase database reference
        myRef = FirebaseDatabase.getInstance().getReference();

        // Set database offline
        FirebaseDatabase.getInstance().goOffline();

        // Get firebase user authentication status
        mAuth = FirebaseAuth.getInstance();

        // Create listener to address any write errors happened in firebase database
        setupDatabaseWriteFailureListener();

        // Initialize ads
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // Find all needed views in the layout of this activity
        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_charge);
        amountEditText = (EditText) findViewById(R.id.amount_charge);
        charge = (Button) findViewById(R.id.confirm_charge);
        balance = (TextView) findViewById(R.id.earn_amount_withdraw);
        refresh = (Button) findViewById(R.id.refresh_withdraw);
        withdrawPanel = (LinearLayout) findViewById(R.id.withdraw_layout);
        balancePanel = (LinearLayout) findViewById(R.id.balance_layout);
        bigProgressBar = (CircleProgressBar) findViewById(R.id.withdraw_progressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        noConnectionPanel = (LinearLayout) findViewById(R.id.withdraw_no_connection_layout);
        // Starts hidden; onResume decides whether the no-connection panel or the loading state is
        // shown.
        noConnectionPanel.setVisibility(View.INVISIBLE);
        mAdView = (AdView) findViewById(R.id.adView);
        // Build ad request
        AdRequest adRequest = new AdRequest.Builder().build();
        // Start loading ads
        mAdView.loadAd(adRequest);


        // Animate phone number field and charge button entry to the screen
        phoneNumberEditText.animate().translationY(0).alpha(1).setDuration(500);
        // Both views animate to their rest position and full opacity over 500 ms.
        charge.animate().translationY(0).alpha(1).setDuration(500);

        // Set onClick listeners to the views in this activity
        configureClicks();
    }

    /**
     * Refreshes the balance by running the three-step read in queryDatabase().
     */
    private void loadBalance() {
        queryDatabase();
    }

    private void configureClicks() {
        // The checks run in order, and the first one that fails shows its error and stops. For
        // example, amount "15" stops at the minimum check, and amount "25" against a shown balance
        // of "18.5" stops at the balance check. The balance check parses the balance text on
        // screen, so it expects a loaded numeric balance.
        charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each check below reads the current field text again, not a cached copy.
                if (phoneNumberEditText.getText().toString().length() == 0) {
                    phoneNumberEditText.setError("Enter a phone number");
                } else if (!isIndianPhoneNumber
                        (phoneNumberEditText.getText().toString())) {
                    phoneNumberEditText.setError("Invalid Indian number");
                } else if (amountEditText.getText().toString().length() == 0) {
                    amountEditText.setError("Enter the Paytm amoount");
                } else if (Double.parseDouble(amountEditText.getText().toString()) < 20) {
                    amountEditText.setError("Minimum amount is 20 Rs");
                } else if (Double.parseDouble(balance.getText().toString()) <
                        Double.parseDouble(amountEditText.getText().toString())) {
                    amountEditText.setError("No enough balance");
                } else if (!NetworkNotifier.isConnected()) {
                    Snackbar.make
                            (findViewById(android.R.id.content),
                                    "Internet Disconnected",
                                    Snackbar.LENGTH_SHORT).show();
                }
                else {
                    // The form is hidden and the spinner shown until onPostExecute or the history
                    // write brings the form back.
                    hideUIElements();
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    // Kept in fields rather than only passed along, so onSaveInstanceState can
                    // store them and a later balance load can resend or record the same request.
                    phoneNumber = phoneNumberEditText.getText().toString();
                    amount = amountEditText.getText().toString();
                    sendRequest(phoneNumber, amount);
                }
            }
        });
        // Refresh either shows the no-connection panel or reloads the balance behind the spinner,
        // the same branching as onResume.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!NetworkNotifier.isConnected()) {
                    noConnectionPanel.setVisibility(View.VISIBLE);
                    hideUIElements();
                }
                else {
                    hideUIElements();
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    loadBalance();
                }
            }
        });
        // Tapping the no-connection panel retries only when a connection exists; otherwise the tap
        // does nothing.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The panel is hidden before the reload, so a reload that fails again on a network
                // error shows it once more.
                if (NetworkNotifier.isConnected()) {
                    noConnectionPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    loadBalance();
                }
            }
        });
    }

    private String phoneNumber;
    private String amount;
    /**
     * Marks the request as started and in progress before anything is sent, so a save during the
     * send keeps enough state to retry it.
     */
    private void sendRequest(String phoneNumber, String amount) {
        sendRequestStarted = true;
        sendRequestState = "in_progress";

        // These are SMTP settings for port 587 with STARTTLS. The task later opens an "smtps"
        // transport with the host and port given directly to connect.
        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.socketFactory.port", "587");
        props.put("mail.smtp.debug", "true");
        props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", "587");
        props.put("mail.smtp.socketFactory.fallback", "false");
        // Session.getDefaultInstance returns the process-wide default session. The properties and
        // authenticator given here take effect when that session is first created.
        session = Session.getDefaultInstance(props, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("withdraw.requests@mail.example", "YOUR_SMTP_PASSWORD");
            }
        });
        SendRequestTask task = new SendRequestTask(phoneNumber, amount);
        // Set before execute so a balance load that finishes during the send does not start the
        // same request a second time.
        sending = true;
        task.execute();
    }

    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(WithdrawActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Only the length and the first character are tested. For example, "9876543210" passes, while
     * "6123456789" and "987654321" fail.
     */
    private boolean isIndianPhoneNumber(String phoneNumber) {
        return phoneNumber.length() == 10 &&
                (phoneNumber.charAt(0) == '7' || phoneNumber.charAt(0) == '8' || phoneNumber.charAt(0) == '9');
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume so callbacks reach this instance after recreation or
        // return from another activity.
        MyApplication.getInstance().setConnectivityListener(this);
        FirebaseMessaging.setOnMessageReceivedListener(this);
        // Each resume reloads the balance when online. That load also resumes a request saved
        // across recreation.
        if (!NetworkNotifier.isConnected()) {
            noConnectionPanel.setVisibility(View.VISIBLE);
            hideUIElements();
        }
        else {
            hideUIElements();
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
            loadBalance();
        }
        // The ad view follows the activity lifecycle: resumed here, paused in onPause before
        // super, destroyed in onDestroy before super.
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(String messageBody) {
        // The message body is passed as the only parameter.
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(messageBody);
        // An empty local copy means the stored messages have not been loaded yet, so the first
        // message asks to "load messages" and later ones use "update messages".
        if (forwardedMessages.equals(""))
            queryDatabase(parameters, "load messages");
        else
            queryDatabase(parameters, "update messages");
    }

    /**
     * Mails one withdrawal request off the main thread. The phone number and amount are copied in
     * at construction, so later changes to the activity fields do not affect a running send.
     */
    private class SendRequestTask extends AsyncTask<String, String, Void> {
        private String phoneNumber;
        private String amount;

        public SendRequestTask(String phoneNumber, String amount) {
            this.phoneNumber = phoneNumber;
            this.amount = amount;
        }
        @Override
        protected Void doInBackground(String... strings) {
            // Built on the session that sendRequest created immediately before starting this task.
            Message message = new MimeMessage(session);
            try {
                message.setFrom(new InternetAddress("withdraw.requests@mail.example"));
                message.setRecipient(Message.RecipientType.TO,
                        new InternetAddress("withdraw.requests@mail.example"));
                message.setSubject("Paytm Ticket");
                // The body holds the phone number and the requested amount, each after a run of
                // line breaks, sent as HTML text in UTF-8.
                message.setContent("\n\n\n\n\n\n\n\nUser Phone number: " + phoneNumber +
                                "\n\n\n\n\n\n\n\n\nRequested Amount: " + amount,
                        "text/html; charset=utf-8");
                // Connect, send and close all run on the background thread. Any MessagingException
                // along the way jumps to the catch block and leaves the state at "in_progress".
                Transport transport = session.getTransport("smtps");
                transport.connect("smtp.gmail.com", 465,
                        "withdraw.requests@mail.example", "YOUR_SMTP_PASSWORD");
                transport.sendMessage(message,
                        message.getAllRecipients());
                transport.close();
                // Reached only after sendMessage and close both return without throwing.
                sendRequestState = "request_sent";
            } catch (MessagingException e) {
                // Nothing was sent: onPostExecute records no history and charges nothing
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the main thread after doInBackground, so it sees the state the background
            // thread set.
            if (sendRequestState.equals("request_sent")) {
                // On success, the spinner stays up and the form stays hidden until the "update
                // history" branch finishes.
                updateHistory();
            } else {
                // On failure the flags are cleared, so a later balance load will not try to resume
                // this request.
                sendRequestStarted = false;
                sending = false;
                bigProgressBar.setVisibility(View.INVISIBLE);
                showUIElements();
                Toast.makeText(WithdrawActivity.this, "Request not sent", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads own, referral and charge balances in sequence, each read started from the previous
     * one's success callback. A failure at any step stops the chain and is reported the same way.
     */
    private void queryDatabase() {
        FirebaseDatabase.getInstance().goOnline();
        myRef.child(username).child("Own balance").
                runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        // Perform the transaction
                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        if (databaseError == null && committed && dataSnapshot != null) {
                            // The balances are stored as strings and parsed to double. A missing
                            // or non-numeric value would throw here.
                            selfEarn = Double.parseDouble(dataSnapshot.getValue(String.class));
                            myRef.child(username).child("Referral balance").
                                    runTransaction(new Transaction.Handler() {
                                        @Override
                                        public Transaction.Result doTransaction(MutableData mutableData) {
                                            // Perform the transaction
                                            return Transaction.success(mutableData);
                                        }
                                        @Override
                                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                            if (databaseError == null && committed && dataSnapshot != null) {
                                                referralEarn = Double.parseDouble(dataSnapshot.getValue(String.class));
                                                myRef.child(username).child("Charge").
                                                        runTransaction(new Transaction.Handler() {
                                                            @Override
                                                            public Transaction.Result doTransaction(MutableData mutableData) {
                                                                // Perform the transaction
                                                                return Transaction.success(mutableData);
                                                            }
                                                            @Override
                                                            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                                                if (databaseError == null && committed && dataSnapshot != null) {
                                                                    chargeAmount = Double.parseDouble(dataSnapshot.getValue(String.class));
                                                                    // The shown balance is rounded to two decimals. For
                                                                    // example, 50.456 + 10 - 20 = 40.456, times 100
                                                                    // gives 4045.6, which rounds to 4046 and divides
                                                                    // back to 40.46.
                                                                    balance.setText(String.valueOf(Math.round((selfEarn +
                                                                            referralEarn -
                                                                            chargeAmount) * 100.0) / 100.0));
                                                                    // A request still being sent or recorded from this activity finishes by itself
                                                                    if (sendRequestStarted && !sending) {
                                                                        // "in_progress" means the mail was not confirmed
                                                                        // sent, so it is sent again with the restored phone
                                                                        // number and amount if online. "request_sent" means
                                                                        // only the history and charge remain to be written.
                                                                        if (sendRequestState.equals("in_progress")) {
                                                                            if (!NetworkNotifier.isConnected())
                                                                                Snackbar.make
                                                                                        (findViewById(android.R.id.content),
                                                                                                "Internet Disconnected",
                                                                                                Snackbar.LENGTH_SHORT).show();
                                                                            else {
                                                                                hideUIElements();
                                                                                bigProgressBar.setVisibility(View.VISIBLE);
                                                                                bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                                                                                sendRequest(phoneNumber, amount);
                                                                            }
                                                                        } else if (sendRequestState.equals("request_sent")){
                                                                            hideUIElements();
                                                                            bigProgressBar.setVisibility(View.VISIBLE);
                                                                            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                                                                            updateHistory();
                                                                        }
                                                                    }
                                                                    // Any spinner still showing, such as the one shown
                                                                    // on resume or refresh, is hidden and reset to zero
                                                                    // scale, and the form comes back.
                                                                    if (bigProgressBar.isShown()) {
                                                                        bigProgressBar.setVisibility(View.INVISIBLE);
                                                                        bigProgressBar.setScaleX(0);
                                                                        bigProgressBar.setScaleY(0);
                                                                        showUIElements();
                                                                    }
                                                                } else {
                                                                    // Errors whose message mentions "network" switch to
                                                                    // the no-connection panel; any other error only
                                                                    // shows its message in a toast.
                                                                    if (databaseError.getMessage().contains("network")) {
                                                                        noConnectionPanel.setVisibility(View.VISIBLE);
                                                                        bigProgressBar.setVisibility(View.INVISIBLE);
                                                                        bigProgressBar.setScaleX(0);
                                                                        bigProgressBar.setScaleY(0);
                                                                        hideUIElements();
                                                                    }
                                                                    else {
                                                                        Toast.makeText(WithdrawActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                                                    }
                                                                }
                                                            }
                                                        });
                                            } else {
                                                if (databaseError.getMessage().contains("network")) {
                                                    noConnectionPanel.setVisibility(View.VISIBLE);
                                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                                    bigProgressBar.setScaleX(0);
                                                    bigProgressBar.setScaleY(0);
                                                    hideUIElements();
                                                }
                                                else {
                                                    Toast.makeText(WithdrawActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    });
                        } else {
                            if (databaseError.getMessage().contains("network")) {
                                noConnectionPanel.setVisibility(View.VISIBLE);
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                bigProgressBar.setScaleX(0);
                                bigProgressBar.setScaleY(0);
                                hideUIElements();
                            }
                            else {
                                Toast.makeText(WithdrawActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Finds the signed-in user's record by phone number and then runs the named operation on it:
     * "update history", "load messages", or any other value, which appends to the cached messages.
     * parameters holds the amount and date for history, or the message body for messages.
     */
    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        // Set database online to retrieve information
        FirebaseDatabase.getInstance().goOnline();

        // Extract phone number to query database
        final String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1);

        // Prepare database query
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);

        // Attach listener to handle fetching the data
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            // A single-value read, so this runs once per call. The database is taken offline at
            // once, and each branch goes online again for its own write.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Set database offline
                FirebaseDatabase.getInstance().goOffline();

                // Check if the retrieved result contain any children
                if (dataSnapshot.getValue() != null) {
                    // When no record matches, nothing below runs and the screen stays as it was.
                    Iterable<DataSnapshot> data;

                    // Extract all the children into an iterable
                    data = dataSnapshot.getChildren();

                    // Loop through the iterable
                    for (DataSnapshot child : data) {
                        // Extract username associated with the phone number
                        username = child.child("Username").getValue(String.class);
                        // The loop repeats the operation for every matching record. After the
                        // loop, username holds the last match.
                        logUser();
                        // The operation string must not be null, since a switch on a String
                        // dereferences it.
                        switch (operation) {
                            // Records the withdrawal under a push key of its own, so each request
                            // is a separate history entry. The request amount is then added to the
                            // stored charge.
                            case "update history":
                                FirebaseDatabase.getInstance().goOnline();

                                // Upload the withdraw record to the user's history, under a key of its own
                                myRef.child(username).child("Withdraw history")
                                        .push().setValue(WithdrawHistory.record(parameters.get(0), parameters.get(1))).
                                        addOnFailureListener(onFailureListener);

                                // Update the balance
                                chargeAmount = chargeAmount + Double.parseDouble(parameters.get(0));
                                // The charge is written as a string, matching how the balance read
                                // parses it. For example, a cached charge of 20.0 plus amount "25"
                                // writes "45.0".
                                myRef.child(username).child("Charge").
                                        setValue(String.valueOf(chargeAmount))
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });

                                // The displayed balance is recomputed locally with the same
                                // rounding as the balance read, without reading the nodes again.
                                balance.setText(String.valueOf(Math.round((selfEarn +
                                        referralEarn -
                                        chargeAmount) * 100.0) / 100.0));
                                // Both flags are cleared only here, after the writes are issued,
                                // so a recreated activity would still resume a request that had
                                // not reached this point.
                                sendRequestStarted = false;
                                sending = false;
                                if (bigProgressBar.isShown()) {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0);
                                    bigProgressBar.setScaleY(0);
                                    showUIElements();
                                }
                                break;
                            // Loads the stored message string into the local copy and appends the
                            // new message, adding the separator only when the stored string is not
                            // empty.
                            case "load messages":
                                String initialMessage = "support_@#_@#$@#$read_@#_@#$@#$" +
                                        parameters.get(0);
                                forwardedMessages =
                                        child.child("Messages").getValue(String.class);
                                // A missing "Messages" node is treated as an empty string.
                                if (forwardedMessages == null) forwardedMessages = "";
                                if (forwardedMessages.equals("")) {
                                    forwardedMessages = forwardedMessages + initialMessage;
                                } else {
                                    forwardedMessages = forwardedMessages + "@_%@_#$" +
                                            initialMessage;
                                }
                                // Append the message to the stored messages
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), initialMessage).
                                        addOnFailureListener(onFailureListener).
                                        addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;
                            // Here the local copy is already loaded, so only the cached string is
                            // extended before the stored messages are appended to.
                            default:
                                String message = "support_@#_@#$@#$read_@#_@#$@#$" +
                                        parameters.get(0);
                                forwardedMessages = forwardedMessages + "@_%@_#$" + message;
                                // Append the message to the stored messages
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), message).
                                        addOnFailureListener(onFailureListener).
                                        addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                        }
                    }
                }
            }

            // A cancelled lookup only shows the error. The spinner and the flags are left as they
            // were.
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(WithdrawActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs after a successful send, either from onPostExecute or from a balance load that resumes
     * a saved "request_sent" state. It clears the form, records the history with today's date, and
     * shows a notice.
     */
    private void updateHistory() {
        // Reset all fields
        phoneNumberEditText.setText("");
        amountEditText.setText("");

        // Prepare the historical data part
        Calendar calendar = Calendar.getInstance();
        // The format is year, full month name, day of month and abbreviated weekday, separated by
        // slashes, in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MMMM/d/E");
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String date = simpleDateFormat.format(calendar.getTime());
        // The order matters: "update history" reads the amount at index 0 and the date at index 1.
        ArrayList<String> params = new ArrayList<>();
        params.add(amount);
        params.add(date);
        // The lookup is asynchronous, so the notice below is shown before the history and charge
        // writes complete.
        queryDatabase(params, "update history");

        // Send notice to user through dialog
        AlertDialog.Builder notice = new AlertDialog.Builder(this);
        // The notice text comes from the R.string.notice resource; its only button closes the
        // dialog and logs the dismissal.
        notice.setTitle("Notice");
        notice.setMessage(R.string.notice);
        notice.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Log.d(TAG, "notice dismissed");
            }
        });
        // A request that ends after the activity is gone records its history without the notice
        if (getWindow().getDecorView().getWindowToken() != null)
            notice.show();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only a lost connection is announced here; a restored connection takes no action until
        // the user refreshes or taps the panel.
        if (!isConnected) {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The request flags and the phone number and amount are saved, so a recreated activity can
        // resend or record the same request.
        super.onSaveInstanceState(outState);

        // Save the status of the request upload state
        outState.putBoolean("send_started", sendRequestStarted);
        // Save the status of the request upload progress
        outState.putString("send_state", sendRequestState);

        // Save phone number and amount
        outState.putString("phone", phoneNumber);
        outState.putString("amount", amount);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs before onResume, so the restored state is in place when onResume starts the
        // balance load that checks it.
        super.onRestoreInstanceState(savedInstanceState);

        // Update the status of the upload state start
        sendRequestStarted = savedInstanceState.getBoolean("send_started");
        // Update the status of the upload state progress
        sendRequestState = savedInstanceState.getString("send_state");

        // Extract phone number and amount
        phoneNumber = savedInstanceState.getString("phone");
        amount = savedInstanceState.getString("amount");
    }

    /**
     * The ad, withdraw panel and balance panel are hidden and shown together whenever the spinner
     * or the no-connection panel takes over the screen.
     */
    private void hideUIElements() {
        mAdView.setVisibility(View.INVISIBLE);
        withdrawPanel.setVisibility(View.INVISIBLE);
        balancePanel.setVisibility(View.INVISIBLE);
    }

    private void showUIElements() {
        mAdView.setVisibility(View.VISIBLE);
        withdrawPanel.setVisibility(View.VISIBLE);
        balancePanel.setVisibility(View.VISIBLE);
    }

    /**
     * Tags crash reports with the username found by the phone-number lookup.
     */
    private void logUser() {
        Crashlytics.setUserName(username);
    }
}
