/*
 * Shows a share screen with three buttons that send a referral invitation through Facebook,
 * Twitter or WhatsApp, plus a banner ad. onCreate reads the referral code and username from the
 * launching intent, keeps the Firebase Realtime Database connection offline by default, and
 * registers the Facebook ShareDialog callbacks on a CallbackManager that onActivityResult must
 * feed. The activity also registers itself as the FirebaseMessaging message listener, again in
 * onResume. Each incoming message goes to queryDatabase, which finds the signed-in user's record
 * by phone number and appends the message under that record's "Messages" node. The connection is
 * switched online only around each read and write. forwardedMessages is the shared state that
 * decides whether a message loads the stored history first or just appends.
 */
package com.brirefen.fruitapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MessageHistory;
import com.brirefen.fruitapp.utils.MyApplication;
import com.brirefen.fruitapp.utils.NetworkNotifier;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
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

public class ShareActivity extends AppCompatActivity implements NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener {

    private static final String TAG = "ShareActivityDebug";

    private AdView mAdView;

    private String username;

    private ImageButton facebookButton, twitterButton, whatsappButton;

    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    private FirebaseAuth mAuth;
    private DatabaseReference myRef;
    private OnFailureListener onFailureListener;
    private String forwardedMessages = "";
    private String referralCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_share);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FirebaseMessaging.setOnMessageReceivedListener(this);
        myRef = FirebaseDatabase.getInstance().getReference();
        // The reference is created first, then the connection is closed, so no network traffic
        // happens until queryDatabase calls goOnline.
        FirebaseDatabase.getInstance().goOffline();

        mAuth = FirebaseAuth.getInstance();
        // Built once and attached to every MessageHistory write, so each write failure shows the
        // exception message and cause in a long toast.
        setupDatabaseWriteFailureListener();

        // The launching intent must carry extras; getExtras returns null otherwise, and the next
        // line would throw.
        Bundle bundle = getIntent().getExtras();
        referralCode = bundle.getString("referral code");
        username = bundle.getString("username");

        // Runs after username is read so Crashlytics reports carry it.
        logUser();

        mAdView = findViewById(R.id.adView);
        facebookButton = findViewById(R.id.facebook_share);
        twitterButton = findViewById(R.id.twitter_share);
        whatsappButton = findViewById(R.id.whatsapp_share);

        // These must run after the findViewById calls above, because they dereference mAdView and
        // the three buttons.
        setupBannerAd();
        setupFacebook();
        configureClicks();
    }

    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(ShareActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    private void setupFacebook() {
        shareDialog = new ShareDialog(this);
        // The CallbackManager only delivers ShareDialog results when onActivityResult forwards
        // them to it.
        callbackManager = CallbackManager.Factory.create();

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(TAG, "Successful sharing request");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // The Snackbar is anchored to the activity's root content view, so it shows
                // whatever layout is set.
                Snackbar.make(findViewById(android.R.id.content), error.getMessage() + ", due to: " + error.getCause(), Snackbar.LENGTH_LONG).show();
            }
        });
    }

    private void setupBannerAd() {
        // Mobile Ads is initialised before the first ad request is built and loaded on the next
        // lines.
        MobileAds.initialize(ShareActivity.this, "ca-app-pub-0000000000000000~0000000000");

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void configureClicks() {
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button checks connectivity only at click time. When disconnected it shows a
                // short Snackbar and launches nothing.
                if(!NetworkNotifier.isConnected()) {
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    // The shared text is the shared_words string resource, then the referral
                    // phrase with referralCode, then a newline and the store link.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_words) + " Use this referral code to register: " + referralCode + "\nhttp://play.google.com/store/apps/details?id=com.brirefen.fruitapp");
                    sendIntent.setType("text/plain");
                    // setPackage limits the send to that one app. If it is not installed,
                    // startActivity throws ActivityNotFoundException.
                    sendIntent.setPackage("com.facebook");
                    startActivity(sendIntent);
                }
            }
        });

        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!NetworkNotifier.isConnected()) {
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    // The text and link go into the query of a Twitter web-intent URL. The
                    // ACTION_VIEW intent then opens it in whatever app handles that URI.
                    String tweetUrl = "https://twitter.com/intent/tweet?text=" + getString(R.string.shared_words) + " Use this referral code to register: " + referralCode + " &url=http://play.google.com/store/apps/details?id=com.brirefen.fruitapp";
                    Uri uri = Uri.parse(tweetUrl);
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            }
        });

        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!NetworkNotifier.isConnected()) {
                    Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_words) + " Use this referral code to register: " + referralCode + "\nhttp://play.google.com/store/apps/details?id=com.brirefen.fruitapp");
                    sendIntent.setType("text/plain");
                    // Same text as the Facebook button, but aimed at the WhatsApp package.
                    sendIntent.setPackage("com.whatsapp");
                    startActivity(sendIntent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Facebook CallbackManager; without this, the ShareDialog onSuccess
        // and onError callbacks never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        mAdView.resume();
        // TaskActivity calls the same static setter, so registering again here makes this screen
        // the receiver once it is back in front.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        // Also registers for connectivity changes, which onNetworkConnectionChanged currently
        // ignores.
        MyApplication.getInstance().setConnectivityListener(this);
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
    public void onNetworkConnectionChanged(boolean isConnected) {

    }

    @Override
    public void onMessageReceived(String message) {
        // The message is wrapped in a one-element list; queryDatabase reads it as
        // parameters.get(0).
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);

        // Example: for the first message "hi", forwardedMessages is still "", so the stored
        // history is loaded and "hi" is appended. For a second message "ok", the local copy is
        // non-empty, so the "update messages" path just appends "ok".
        if(forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();
        // Requires a signed-in user with a phone number. substring(1) drops its first character,
        // so the stored "Phone number" values must be saved without it.
        String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1);
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);
        // The listener reads the matching records once and does not keep listening.
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The connection is closed as soon as the read returns; each write below reopens
                // it.
                FirebaseDatabase.getInstance().goOffline();
                // A null value means no record has this phone number, so the message is dropped.
                if(dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    for(final DataSnapshot child: data) {
                        // This local username comes from the record itself and hides the field. It
                        // names the top-level child the message is written under.
                        String username = child.child("Username").getValue(String.class);
                        // Every stored entry carries this fixed prefix in front of the raw message
                        // text.
                        final String patternedMessage = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);

                        switch(operation) {
                            case "load messages":
                                // Replaces the local copy with the stored history. A missing node
                                // reads as null and is treated as "".
                                forwardedMessages = child.child("Messages").getValue(String.class);
                                if (forwardedMessages == null) forwardedMessages = "";

                                if (forwardedMessages.equals("")) { // If there are no previous messages sent
                                    // The first entry has no leading separator; every later entry
                                    // is prefixed with "@_%@_#$".
                                    forwardedMessages += patternedMessage;
                                } else {
                                    forwardedMessages += "@_%@_#$" + patternedMessage;
                                }

                                // The connection is opened only for the append. The success
                                // listener closes it again, while a failure shows a toast through
                                // onFailureListener.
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
                                // The update path assumes the history is already loaded, so it
                                // always prepends the separator.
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
                // A failed or denied read shows the database error in a long toast.
                Toast.makeText(ShareActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void logUser() {
        Crashlytics.setUserName(username);
    }
}
