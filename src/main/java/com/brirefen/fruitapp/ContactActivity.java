/*
 * Runs a support chat screen for the signed-in user. It reads the message history from the
 * Firebase Realtime Database record whose "Phone number" matches that user and draws it as
 * start-side and end-side bubbles. The history grows when the user sends an inquiry or when a
 * support message is pushed. Sending runs in a background AsyncTask that mails the inquiry with
 * JavaMail, and only after the mail succeeds are the inquiry and a fixed automatic reply appended
 * to the in-memory string and to the database. The history is one string of entries joined by an
 * entry separator, each entry being sender, the marker "read" and text joined by a field
 * separator. sendMessageStarted, sendMessageState and clientMessage survive recreation, so the
 * loadMessages call in onResume can pick up an interrupted send.
 */
package com.brirefen.fruitapp;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MessageHistory;
import com.brirefen.fruitapp.utils.MyApplication;
import com.brirefen.fruitapp.utils.NetworkNotifier;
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
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Connectivity changes only raise a toast, while pushed support messages are added to the history
 * and shown.
 */
public class ContactActivity extends AppCompatActivity implements
        NetworkNotifier.ConnectivityReceiverListener,
        FirebaseMessaging.OnMessageReceivedListener {

    private String TAG = "ContactActivityDebugger";

    /**
     * Root of the database: records are found by querying its children on "Phone number", and
     * history writes go to the child named by the matched record's username.
     */
    private DatabaseReference myRef;
    private FirebaseAuth mAuth;
    private CircleProgressBar bigProgressBar;
    private LinearLayout noConnectionPanel;
    private LinearLayout messagesList;
    private EditText inputMessageEditText;
    private ImageButton sendButton;
    /**
     * username and token are filled from the matched record each time a query returns, are null
     * before the first result, and both go into every mail sent.
     */
    private String username;
    private String token;
    private AdView mAdView;

    /**
     * Whole history in serialized form, kept in step with the stored value: it is replaced on load
     * and extended on each send or received message. It starts empty, so the first append adds no
     * leading separator.
     */
    private String messagesString = "";
    /**
     * Text captured from the input when Send is pressed; it is saved in the instance state so a
     * recreated activity can resend or record it.
     */
    private String clientMessage;
    private OnFailureListener onFailureListener;
    /**
     * True from the start of a send until its history write is issued or the mail fails, and saved
     * across recreation.
     */
    private boolean sendMessageStarted = false;
    /**
     * Takes the values "idle", "in_progress" or "message_sent" and tells a reloaded activity how
     * far an interrupted send got.
     */
    private String sendMessageState = "idle";
    /**
     * True while a send runs in this instance. It is not saved, so after recreation it is false
     * and loadMessages can tell that a started send was cut off.
     */
    private boolean sending = false;

    /**
     * Mail session built in sendMessage and read by SendMessageTask, so the task is started only
     * after it has been set.
     */
    private Session session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Restores the send flags before any query can run. The framework calls
        // onRestoreInstanceState again after onStart with the same bundle, which sets the same
        // values a second time.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        bigProgressBar = (CircleProgressBar) findViewById(R.id.contact_bigprogressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        // Scale 0 makes each later animate() to 1 over 500 ms grow the spinner from nothing, so
        // every place that hides it resets the scale to 0.
        bigProgressBar.setScaleX(0f);
        bigProgressBar.setScaleY(0f);

        noConnectionPanel = (LinearLayout) findViewById(R.id.contact_no_connection_layout);
        noConnectionPanel.setVisibility(View.INVISIBLE);

        myRef = FirebaseDatabase.getInstance().getReference();
        // The database stays offline by default; each query and each write goes online just for
        // its duration.
        FirebaseDatabase.getInstance().goOffline();
        setupDatabaseWriteFailureListener();

        mAuth = FirebaseAuth.getInstance();
        // Registered again in onResume, since EarnMoreActivity also registers itself there.
        FirebaseMessaging.setOnMessageReceivedListener(this);

        messagesList = (LinearLayout) findViewById(R.id.messages_list);
        inputMessageEditText = (EditText) findViewById(R.id.input);
        sendButton = (ImageButton) findViewById(R.id.send);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        configureClicks();
    }

    private void configureClicks() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the typed text stays in the field and nothing is hidden.
                if (!NetworkNotifier.isConnected()) {
                    Snackbar snackbar = Snackbar
                            .make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT);
                    snackbar.show();
                } else {
                    hideUIElements();
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1f).scaleY(1f).setDuration(500);
                    // Captured before the field is cleared; if the mail fails, onPostExecute puts
                    // this text back.
                    clientMessage = inputMessageEditText.getText().toString();
                    inputMessageEditText.setText("");

                    sendMessage();
                }
            }
        });

        // Retry for the panel that onResume shows when offline: a tap does nothing until the
        // network is back, then loads the history.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkNotifier.isConnected()) {
                    noConnectionPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1f).scaleY(1f).setDuration(500);

                    loadMessages();
                }
            }
        });
    }

    /**
     * Marks the send as started before anything else, so a recreation mid-send leads loadMessages
     * to resend. A non-empty message gets a mail session and a SendMessageTask, and the flow
     * continues in onPostExecute, updateMessages and the write branch of queryDatabase.
     */
    private void sendMessage() {
        sendMessageStarted = true;
        sendMessageState = "in_progress";
        if (clientMessage.length() != 0) {
            Properties props = new Properties();
            props.put("mail.smtp.host", "smtp.gmail.com");
            props.put("mail.smtp.socketFactory.port", "587");
            props.put("mail.smtp.debug", "true");
            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.auth", "true");
            props.put("mail.smtp.port", "587");
            props.put("mail.smtp.socketFactory.fallback", "false");

            // The Authenticator supplies the account credentials when the session must log in;
            // SendMessageTask also passes them when it connects.
            session = Session.getDefaultInstance(props,
                    new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication("support@contact.example",
                                    "YOUR_MAIL_PASSWORD");
                        }
                    });

            // The token is handed to the task now, so a later query that reassigns the field does
            // not change this mail.
            SendMessageTask task = new SendMessageTask(clientMessage, token);
            // Set before execute, so a reload during the send does not start a second one.
            sending = true;
            task.execute();
        } else {
            // An empty message sends nothing: the screen comes back as it was.
            sendMessageStarted = false;
            bigProgressBar.setVisibility(View.INVISIBLE);
            showUIElements();
        }
    }

    /**
     * Runs once the mail has gone out. The stored piece is the user's entry followed by an
     * automatic support reply, so one send adds two bubbles. Example: "Hi" yields user, read, Hi,
     * then the entry separator, then support, read and the reply text.
     */
    private void updateMessages(String messageString) {
        String patternedMessage = "user" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" +
                messageString + "@_%@_#$" + "support" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" +
                "Thanks for your kind inquiry. Due to the huge amount of inquiries received, we will come back to you within 72 hours. Thanks for your understanding";

        // The entry separator goes only between entries, so an empty history gets none in front.
        if (messagesString.equals("")) {
            messagesString += patternedMessage;
        } else {
            messagesString += "@_%@_#$" + patternedMessage;
        }

        // Any operation other than "load messages" takes the default branch and appends the entries
        // to the stored history.
        queryDatabase(new ArrayList<>(Arrays.asList(patternedMessage)), "update messages");
        // Only the new pair is drawn; the existing bubbles stay in messagesList.
        createMessagesUI(patternedMessage);
    }

    /**
     * One shared listener reports any failed history write with its message and cause.
     */
    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(ContactActivity.this, e.getMessage() + ". " +
                        "Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Passes no entries, which only the load branch allows, since the other branch reads
     * parameters.get(0).
     */
    private void loadMessages() {
        queryDatabase(null, "load messages");
    }

    /**
     * Finds the records whose "Phone number" equals the signed-in user's number and runs the
     * operation on each. The load branch replaces messagesString and rebuilds the list, and any
     * other operation appends parameters.get(0) to the stored history and ends the send. The
     * result arrives asynchronously, so UI work a caller does after this call happens before it.
     */
    private void queryDatabase(ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();

        // Needs a signed-in user with a phone number. The first character is dropped before
        // matching, e.g. "+15550100" becomes "15550100".
        String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber();
        userPhoneNumber = userPhoneNumber.substring(1);
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The query has returned, so the connection is dropped; the write branch turns it
                // on again for its own write.
                FirebaseDatabase.getInstance().goOffline();
                if (snapshot.getValue() != null) {
                    final Iterable<DataSnapshot> data = snapshot.getChildren();
                    // Each matching record runs the operation; with several matches, username and
                    // token end up from the last one.
                    for (DataSnapshot dataSnapshot : data) {
                        username = dataSnapshot.child("Username").getValue(String.class);
                        logUser();
                        token = dataSnapshot.child("Notification token").getValue(String.class);

                        switch (operation) {
                            case "load messages":
                                messagesString = dataSnapshot.child("Messages").getValue(String.class);
                                // A record without messages loads as an empty history.
                                if (messagesString == null) messagesString = "";
                                // The list is cleared first, so the reload on every onResume does
                                // not repeat bubbles.
                                messagesList.removeAllViews();
                                createMessagesUI(messagesString);

                                // This resumes a send interrupted by recreation. In "in_progress"
                                // the mail is sent again. In "message_sent" the mail went out, so
                                // only the history update is redone. A send still running or being
                                // recorded in this activity finishes by itself.
                                if (sendMessageStarted && !sending) {
                                    if (sendMessageState.equals("in_progress")) {
                                        if (!NetworkNotifier.isConnected()) {
                                            Snackbar snackbar = Snackbar
                                                    .make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT);
                                            snackbar.show();
                                        } else {
                                            hideUIElements();
                                            bigProgressBar.setVisibility(View.VISIBLE);
                                            bigProgressBar.animate().scaleX(1f).scaleY(1f).setDuration(500);
                                            sendMessage();
                                        }
                                    } else if (sendMessageState.equals("message_sent")) {
                                        hideUIElements();
                                        bigProgressBar.setVisibility(View.VISIBLE);
                                        bigProgressBar.animate().scaleX(1f).scaleY(1f).setDuration(500);
                                        updateMessages(clientMessage);
                                    }
                                }

                                // isShown is true only while the spinner and its ancestors are
                                // visible. The scale goes back to 0 so the next animation grows
                                // from nothing again.
                                if (bigProgressBar.isShown()) {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0f);
                                    bigProgressBar.setScaleY(0f);
                                    showUIElements();
                                }
                                break;

                            default:
                                FirebaseDatabase.getInstance().goOnline();
                                // The new entries are appended to the record found by phone number,
                                // under a child keyed by its username.
                                MessageHistory.append(myRef.child(username).child("Messages"), parameters.get(0)).
                                        addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        FirebaseDatabase.getInstance().goOffline();
                                    }
                                });

                                // The flags are cleared when the write is issued, not when it
                                // finishes; a failed write only shows the toast.
                                sendMessageStarted = false;
                                sending = false;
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

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    bigProgressBar.setScaleX(0f);
                    bigProgressBar.setScaleY(0f);
                    showUIElements();
                }
                Toast.makeText(ContactActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Splits the serialized text into entries and adds one bubble per entry. An entry with several
     * fields takes field 0 as sender and field 2 as text. An entry with no field separator is all
     * text and is shown as from Support. Example: user, read, Hi gives "You:\nHi" on the start
     * side. An empty string adds nothing.
     */
    private void createMessagesUI(String messagesString) {
        if (!messagesString.equals("")) {
            // The $ signs are escaped because split takes a regular expression.
            String[] messagesArray = messagesString.split("@_%@_#\\$");
            Log.d(TAG, "nice    " + messagesArray[0]);
            for (int i = 0; i < messagesArray.length; i++) {
                String message;
                String sender = "";
                if (messagesArray[i].split("_@#_@#\\$@#\\$").length > 1) {
                    sender = messagesArray[i].split("_@#_@#\\$@#\\$")[0];
                    message = messagesArray[i].split("_@#_@#\\$@#\\$")[2];
                } else {
                    message = messagesArray[i].split("_@#_@#\\$@#\\$")[0];
                }

                TextView messageTextView = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Width, padding and margin are in pixels, not dp.
                messageTextView.setMaxWidth(700);
                messageTextView.setPadding(60, 60, 60, 60);
                params.setMargins(0, 0, 0, 40);
                messageTextView.setBackgroundResource(R.drawable.contact_item_shape);
                if (sender.equals("user")) {
                    messageTextView.setText("You:\n" + message);
                    // User bubbles sit on the start side and support bubbles on the end side.
                    params.gravity = Gravity.START;
                } else {
                    messageTextView.setText("Support:\n" + message);
                    params.gravity = Gravity.END;
                }
                messageTextView.setLayoutParams(params);
                messagesList.addView(messageTextView);
                // Each new bubble requests focus through its parent, so the last one added ends up
                // focused.
                messageTextView.getParent().requestChildFocus(messageTextView, messageTextView);
            }
        }
    }

    /**
     * Runs on every return to the screen, so the history is re-read each time; this load is also
     * where an interrupted send resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().setConnectivityListener(this);

        FirebaseMessaging.setOnMessageReceivedListener(this);

        // When offline only the retry panel shows, and loading waits for a tap on it.
        if (!NetworkNotifier.isConnected()) {
            noConnectionPanel.setVisibility(View.VISIBLE);
            hideUIElements();
        } else {
            hideUIElements();
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1f).scaleY(1f).setDuration(500);
            loadMessages();
        }
        mAdView.resume();
    }

    private void hideUIElements() {
        mAdView.setVisibility(View.INVISIBLE);
        messagesList.setVisibility(View.INVISIBLE);
        inputMessageEditText.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
    }

    private void showUIElements() {
        mAdView.setVisibility(View.VISIBLE);
        messagesList.setVisibility(View.VISIBLE);
        inputMessageEditText.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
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

    /**
     * Handles an incoming support message, possibly off the main thread, which is why drawing goes
     * through runOnUiThread. The message is stored like a sent inquiry but as a single support
     * entry.
     */
    @Override
    public void onMessageReceived(String message) {
        final String patternedMessage = "support" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" +
                message;

        if (messagesString.equals("")) {
            messagesString += patternedMessage;
        } else {
            messagesString += "@_%@_#$" + patternedMessage;
        }
        // Uses the same write branch as a send, which also clears sendMessageStarted and sending
        // and hides a visible spinner.
        queryDatabase(new ArrayList<>(Arrays.asList(patternedMessage)), "update messages");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createMessagesUI(patternedMessage);
            }
        });
    }

    /**
     * Saves the send's progress and text so a recreated activity can resume it; sending is not
     * saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("send_started", sendMessageStarted);
        outState.putString("send_state", sendMessageState);
        outState.putString("client_message", clientMessage);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        sendMessageStarted = savedInstanceState.getBoolean("send_started");
        sendMessageState = savedInstanceState.getString("send_state");
        clientMessage = savedInstanceState.getString("client_message");
    }

    /**
     * Only a lost connection is reported; regaining it does nothing here, and the retry panel
     * handles reloading.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    private void logUser() {
        Crashlytics.setUserName(username);
    }

    /**
     * String.valueOf turns null into "null" before HTML-escaping, so a missing username or token
     * appears as that word in the mail.
     */
    private static String htmlText(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Mails one inquiry on a background thread, then records it or restores the input on the main
     * thread. execute passes no parameters; the message and token come through the constructor.
     */
    private class SendMessageTask extends AsyncTask<String, String, Void> {
        private String messageString;
        private String token;

        public SendMessageTask(String message, String token) {
            messageString = message;
            this.token = token;
        }

        protected Void doInBackground(String... params) {
            Message message = new MimeMessage(session);
            try {
                message.setFrom(new InternetAddress("support@contact.example"));
                message.setRecipient(Message.RecipientType.TO, new InternetAddress
                        ("support@contact.example"));
                message.setSubject("Inquiry Ticket");
                // Every value is HTML-escaped because the body is sent as text/html, where the
                // newlines collapse like any whitespace.
                message.setContent("Username: " + htmlText(username) +
                                "\n\n\n\n\n\n\n\n" + "User Token: " + htmlText(this.token) + "\n\n\n\n\n\n\n\n" +
                                "\n" + "Inquiry: " + htmlText(messageString) + "",
                        "text/html; charset=utf-8");

                // The connection opened here is the smtps transport with an explicit host, port
                // 465 and credentials.
                Transport transport = session.getTransport("smtps");
                transport.connect("smtp.gmail.com", 465,
                        "support@contact.example", "YOUR_MAIL_PASSWORD");
                transport.sendMessage(message, message.getAllRecipients());
                transport.close();
                // Set on the background thread and read afterwards by onPostExecute on the main
                // thread; a failed mail leaves it at "in_progress".
                sendMessageState = "message_sent";

            } catch (MessagingException e) {
                // A failure is logged. onPostExecute then brings the message back to the input
                // and adds nothing to the history.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * On success, the history write in queryDatabase clears the flags and hides the spinner;
         * on failure, all of that is undone here.
         */
        protected void onPostExecute(Void result) {
            if (sendMessageState.equals("message_sent")) {
                updateMessages(messageString);
            } else {
                sendMessageStarted = false;
                sending = false;
                inputMessageEditText.setText(messageString);
                bigProgressBar.setVisibility(View.INVISIBLE);
                showUIElements();
                Toast.makeText(ContactActivity.this, "Message not sent", Toast.LENGTH_LONG).show();
            }
        }
    }
}
