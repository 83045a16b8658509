/*
 * Keeps the user's support history in the database up to date while this screen is in front. Each
 * pushed message becomes a support entry, appended to the record matched by the signed-in user's
 * phone number. Nothing is drawn, and the in-memory copy forwardedMessages only decides whether a
 * message first loads the stored history. The username from the intent extras only tags crash
 * reports, while the database path comes from the matched record.
 */
package com.brirefen.fruitapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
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

/**
 * Registers itself as the pushed-message listener in onResume.
 */
public class EarnMoreActivity extends AppCompatActivity implements
        FirebaseMessaging.OnMessageReceivedListener {

    private DatabaseReference myRef;
    private FirebaseAuth mAuth;
    private String username;
    private AdView mAdView;

    /**
     * Empty until the first message arrives; after that it holds the stored history plus every
     * forwarded entry.
     */
    private String forwardedMessages = "";
    private OnFailureListener onFailureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_earn_more);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras with a "username" string.
        username = extras.getString("username");

        logUser();
        mAuth = FirebaseAuth.getInstance();

        myRef = FirebaseDatabase.getInstance().getReference();
        // Offline by default; it goes online only around each query and write.
        FirebaseDatabase.getInstance().goOffline();
        setupDatabaseWriteFailureListener();

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(EarnMoreActivity.this, e.getMessage() + ". " +
                        "Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Both operations build the same support entry from parameters.get(0), so parameters must hold
     * at least one message, and both append it to the stored history. They differ only in
     * forwardedMessages: load re-reads the stored history first, while update appends to what is
     * already in memory.
     */
    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();

        // Needs a signed-in user with a phone number; the first character is dropped before
        // matching, e.g. "+15550100" gives "15550100".
        String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber();
        userPhoneNumber = userPhoneNumber.substring(1);
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (snapshot.getValue() != null) {
                    final Iterable<DataSnapshot> data = snapshot.getChildren();
                    for (DataSnapshot dataSnapshot : data) {
                        // This local variable shadows the field, so the write path uses the
                        // record's username, not the one from the intent.
                        String username = dataSnapshot.child("Username").getValue(String.class);
                        String messageToForward;

                        switch (operation) {
                            case "load messages":
                                messageToForward = "support" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" +
                                        parameters.get(0);
                                forwardedMessages = dataSnapshot.child("Messages").getValue(String.class);
                                // A record without messages counts as an empty history, so no
                                // separator is put in front.
                                if (forwardedMessages == null) forwardedMessages = "";

                                if (forwardedMessages.equals("")) {
                                    forwardedMessages += messageToForward;
                                } else {
                                    forwardedMessages += "@_%@_#$" + messageToForward;
                                }

                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), messageToForward).
                                        addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        // The connection is dropped again only after a successful
                                        // write.
                                        FirebaseDatabase.getInstance().goOffline();
                                    }
                                });
                                break;

                            default:
                                messageToForward = "support" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" +
                                        parameters.get(0);
                                // This extends the in-memory history without re-reading the
                                // database. The write appends to what is stored.
                                forwardedMessages += "@_%@_#$" + messageToForward;

                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), messageToForward).
                                        addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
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
                // A cancelled query only shows the error, and the message is not stored.
                Toast.makeText(EarnMoreActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onMessageReceived(String message) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);

        // The first message after start takes the load branch, and once forwardedMessages is
        // non-empty later ones take the update branch. Example: two messages in a row give load,
        // then update.
        if (forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume, since ContactActivity also registers itself.
        FirebaseMessaging.setOnMessageReceivedListener(this);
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

    private void logUser() {
        Crashlytics.setUserName(username);
    }
}
