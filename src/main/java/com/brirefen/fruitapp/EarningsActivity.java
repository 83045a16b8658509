/*
 * Shows the signed-in user's earnings (own earnings, referral earnings, charges and the resulting
 * balance) read from Firebase Realtime Database nodes under the username, and appends support
 * messages to that user's message history. The database is switched offline at start and brought
 * online only around each read or write, with a spinner shown while the reads run. onResume and
 * the refresh and retry clicks all start the same chain of three reads. Incoming messages go
 * through onMessageReceived, which looks up the user by phone number before storing the message. A
 * no-connection panel replaces the content when the network is down or a read fails with a network
 * error.
 */
package com.brirefen.fruitapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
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
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class EarningsActivity extends AppCompatActivity
        implements NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener {

    private static final String TAG = "EarningsActivityDebug";  // tag for debugging logs

    /**
     * Built once in onCreate and attached to every message-history write, so any failed append is
     * reported as a long toast.
     */
    private OnFailureListener onFailureListener;

    /**
     * Comes from the intent extra "username", which must be present or onCreate throws. It is
     * overwritten by the record found in the phone-number lookup, so later reads use the stored
     * username.
     */
    private String username;
    private String forwardedMessages = "";

    // Firebase Objects
    private DatabaseReference myRef;
    private FirebaseAuth mAuth;

    private TextView earnAmountTextView;
    private TextView referralAmountTextView;
    private TextView chargeAmountTextView;
    private TextView balanceAmountTextView;
    private CircleProgressBar bigProgressBar;
    private Button refresh;
    private AdView mAdView;
    private LinearLayout noConnectionPanel;
    private LinearLayout earningsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize fabric
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_earnings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Bars initialization
        bigProgressBar = (CircleProgressBar) findViewById(R.id.earnings_bigprogressbar);
        // The spinner starts at scale 0, so the later scaleX/scaleY animation to 1 makes it grow
        // into view over 500 ms.
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        bigProgressBar.setScaleX(0);
        bigProgressBar.setScaleY(0);

        noConnectionPanel = (LinearLayout) findViewById(R.id.earnings_no_connection_layout);
        noConnectionPanel.setVisibility(View.INVISIBLE);

        earningsLayout = (LinearLayout) findViewById(R.id.layout);

        // Variable initialization
        username = getIntent().getExtras().getString("username"); // get username
        FirebaseMessaging.setOnMessageReceivedListener(this);
        myRef = FirebaseDatabase.getInstance().getReference();
        // Starts disconnected; each queryDatabase call switches the connection on before it reads.
        FirebaseDatabase.getInstance().goOffline();
        mAuth = FirebaseAuth.getInstance();
        setupDatabaseWriteFailureListener();
        mAdView = (AdView) findViewById(R.id.adView);
        earnAmountTextView = (TextView) findViewById(R.id.earn_amount);
        referralAmountTextView = (TextView) findViewById(R.id.referral_amount);
        chargeAmountTextView = (TextView) findViewById(R.id.charge_amount);
        balanceAmountTextView = (TextView) findViewById(R.id.balance_amount);
        refresh = (Button) findViewById(R.id.refresh_earnings);

        setupBannerAd();  // configures and loads banner ad
        configureClicks();
    }

    private void configureClicks() {
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button only reloads when connected; otherwise it just shows a
                // snackbar and leaves the current figures on screen.
                if (!NetworkNotifier.isConnected()) {
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    hideUIElements();
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    loadEarnings();
                }
            }
        });

        // The retry panel ignores taps while still disconnected, so it stays visible until a tap
        // happens with a connection.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkNotifier.isConnected()) {
                    noConnectionPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    loadEarnings();
                }
            }
        });
    }

    private void loadEarnings() {
        queryDatabase();
    }

    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(EarningsActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    private void setupBannerAd() {
        // The SDK is initialised before the first ad request is built and loaded.
        MobileAds.initialize(EarningsActivity.this, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers both listeners and reloads the earnings on every resume, so the figures are
        // refreshed each time the screen comes back, not only on first launch.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        MyApplication.getInstance().setConnectivityListener(this);

        if (!NetworkNotifier.isConnected()) {
            noConnectionPanel.setVisibility(View.VISIBLE);
            hideUIElements();
        } else {
            hideUIElements();
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
            loadEarnings();
        }
        // Ad lifecycle calls follow the activity's: resume after the reload starts, pause before
        // super.onPause, destroy before super.onDestroy.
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

    /**
     * The ad and the earnings block are hidden and shown together, so the spinner or the
     * no-connection panel is the only thing visible while loading.
     */
    private void hideUIElements() {
        mAdView.setVisibility(View.INVISIBLE);
        earningsLayout.setVisibility(View.INVISIBLE);
    }

    private void showUIElements() {
        mAdView.setVisibility(View.VISIBLE);
        earningsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMessageReceived(String message) {
        // The single message is wrapped in a list because queryDatabase takes its extra data as a
        // list and reads index 0.
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);
        // An empty forwardedMessages means the stored messages have not been read yet in this
        // activity. The first message therefore fetches the stored value, and later ones extend
        // the in-memory copy. Both append the message to the stored value in a transaction.
        if (forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    /**
     * Reads the three amounts one after another, each started from the previous read's success
     * callback, because the balance needs all three values. A failure at any step stops the chain,
     * so the later fields keep their old text.
     */
    private void queryDatabase() {

        FirebaseDatabase.getInstance().goOnline();

        // The handler returns the data unchanged, so the transaction is used only to fetch the
        // node's current value; committed is true when it completes without error.
        myRef.child(username).child("Own balance").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                return Transaction.success(mutableData);
            }
            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                // Transaction completed
                if (databaseError == null && committed && dataSnapshot != null) {

                    // Amounts are stored as strings. A missing node gives null and a non-numeric
                    // value makes Double.parseDouble throw. Rounding keeps two decimals: 10.456 ×
                    // 100 = 1045.6, rounds to 1046, giving 10.46.
                    double selfEarn = Double.parseDouble(dataSnapshot.getValue(String.class));
                    earnAmountTextView.setText(String.valueOf(Math.round(selfEarn * 100.0) / 100.0));

                    // Now for referral amount
                    myRef.child(username).child("Referral balance").runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            return Transaction.success(mutableData);
                        }
                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            // Transaction completed
                            if (databaseError == null && committed && dataSnapshot != null) {

                                double referralEarn = Double.parseDouble(dataSnapshot.getValue(String.class));
                                referralAmountTextView.setText(String.valueOf(Math.round(referralEarn * 100.0) / 100.0));

                                // Now for Charge amount
                                myRef.child(username).child("Charge").runTransaction(new Transaction.Handler() {
                                    @Override
                                    public Transaction.Result doTransaction(MutableData mutableData) {
                                        return Transaction.success(mutableData);
                                    }
                                    @Override
                                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                                        // Transaction completed
                                        if (databaseError == null && committed && dataSnapshot != null) {

                                            double chargeAmount = Double.parseDouble(dataSnapshot.getValue(String.class));
                                            chargeAmountTextView.setText(String.valueOf(Math.round(chargeAmount * 100.0) / 100.0));

                                            // Finally for the balance amount
                                            double balance = selfEarn + referralEarn - chargeAmount;
                                            balanceAmountTextView.setText(String.valueOf(Math.round(balance * 100.0) / 100.0));
                                            // The spinner is reset to scale 0 so the next load
                                            // animates it in again, and the content is revealed
                                            // only if the spinner was still showing.
                                            if (bigProgressBar.isShown()) {
                                                bigProgressBar.setVisibility(View.INVISIBLE);
                                                bigProgressBar.setScaleX(0);
                                                bigProgressBar.setScaleY(0);
                                                showUIElements();
                                            }

                                        } else {
                                            // Errors whose message mentions "network" switch to
                                            // the retry panel. Any other error only raises a
                                            // toast, and the spinner stays on screen.
                                            if (databaseError.getMessage().contains("network")) {
                                                noConnectionPanel.setVisibility(View.VISIBLE);
                                                bigProgressBar.setVisibility(View.INVISIBLE);
                                                bigProgressBar.setScaleX(0);
                                                bigProgressBar.setScaleY(0);
                                                hideUIElements();
                                            } else {
                                                Toast.makeText(EarningsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                            }
                                        }   // end of if conditions

                                    }   // end of onComplete method
                                });   // end of Transaction

                            } else {
                                if (databaseError.getMessage().contains("network")) {
                                    noConnectionPanel.setVisibility(View.VISIBLE);
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0);
                                    bigProgressBar.setScaleY(0);
                                    hideUIElements();
                                } else {
                                    Toast.makeText(EarningsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }   // end of if conditions

                        }   // end of onComplete method
                    });   // end of Transaction

                } else {
                    if (databaseError.getMessage().contains("network")) {
                        noConnectionPanel.setVisibility(View.VISIBLE);
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        bigProgressBar.setScaleX(0);
                        bigProgressBar.setScaleY(0);
                        hideUIElements();
                    } else {
                        Toast.makeText(EarningsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }   // end of if conditions

            }   // end of onComplete method
        });   // end of Transaction

    }

    /**
     * Looks up the user's record by phone number and then applies the operation to it. Handled
     * operations are "load earnings" and "load messages"; "update messages" and any other value
     * take the default branch. It needs a signed-in user with a phone number.
     */
    private void queryDatabase(ArrayList<String> parameters, final String operation) {

        FirebaseDatabase.getInstance().goOnline();

        // For example "+15550001111" becomes "15550001111", matching how the "Phone number" child
        // is stored.
        String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1); // phone number without its leading character

        // Queries the database root, so each child of the root is treated as a user record keyed
        // by username.
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);

        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Goes offline as soon as the lookup returns; the message branches switch online
                // again only for their own write.
                FirebaseDatabase.getInstance().goOffline();

                // When no record matches, nothing happens, so a message is not stored.
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // Every matching record is handled, and username ends up as the last match's
                    // "Username".
                    for (DataSnapshot child : data) {
                        username = child.child("Username").getValue(String.class);   // update username
                        logUser(); // Update user for Crashlytics
                        String patternedMessage;

                        switch (operation) {
                            case "load earnings":
                                // Firstly for self earning
                                double selfEarn = Double.parseDouble(child.child("Own balance").getValue(String.class));
                                earnAmountTextView.setText(String.valueOf(Math.round(selfEarn * 100.0) / 100.0));
                                // Now for referral amount
                                double referralEarn = Double.parseDouble(child.child("Referral balance").getValue(String.class));
                                referralAmountTextView.setText(String.valueOf(Math.round(referralEarn * 100.0) / 100.0));
                                // Now for Charges
                                double chargeAmount = Double.parseDouble(child.child("Charge").getValue(String.class));
                                chargeAmountTextView.setText(String.valueOf(Math.round(chargeAmount * 100.0) / 100.0));
                                // Finally for the balance amount
                                double balance = selfEarn + referralEarn - chargeAmount;
                                balanceAmountTextView.setText(String.valueOf(Math.round(balance * 100.0) / 100.0));
                                if (bigProgressBar.isShown()) {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0);
                                    bigProgressBar.setScaleY(0);
                                    showUIElements();
                                }
                                break;

                            case "load messages":
                                // Each stored entry is the fixed marker prefix followed by the
                                // message text.
                                patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                // The stored history replaces the in-memory copy here. A missing
                                // node becomes an empty string, so the first entry gets no leading
                                // separator. For example, with stored "a" and new entry "b", the
                                // copy becomes "a@_%@_#$b".
                                forwardedMessages = child.child("Messages").getValue(String.class);
                                if (forwardedMessages == null) forwardedMessages = "";
                                if (forwardedMessages.equals("")) {
                                    forwardedMessages = forwardedMessages + patternedMessage;
                                } else {
                                    forwardedMessages = forwardedMessages + "@_%@_#$" + patternedMessage;
                                }
                                FirebaseDatabase.getInstance().goOnline();
                                // The write goes to the node under the username just read from the
                                // record. Success switches the connection off again. A failure
                                // toasts through onFailureListener and leaves the connection
                                // online.
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;

                            default:
                                // Assumes forwardedMessages was already loaded, so the separator
                                // is always put before the new entry.
                                patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                // Appends to the in-memory copy, and in a transaction to the
                                // "Messages" node, so entries stored elsewhere meanwhile stay.
                                forwardedMessages = forwardedMessages + "@_%@_#$" + patternedMessage;
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;
                        }
                    }   // end of For loop
                }   // end of if conditions
            }   // end of onDataChange method

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled lookup restores the content if the spinner was showing, and then
                // reports the error.
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    bigProgressBar.setScaleX(0);
                    bigProgressBar.setScaleY(0);
                    showUIElements();
                }
                Toast.makeText(EarningsActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }   // end of onCancelled method
        });   // end of ValueEventListener

    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only a lost connection is announced. A regained connection does not reload anything; the
        // refresh button or retry panel does that.
        if (!isConnected) {
            Toast.makeText(EarningsActivity.this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tags crash reports with the username from the latest phone-number lookup.
     */
    private void logUser() {
        Crashlytics.setUserName(username);
    }

}
