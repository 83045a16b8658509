/*
 * Shows the signed-in user's referral group as a list and records incoming messages into the
 * user's stored message history in Firebase Realtime Database. Resuming the activity, or tapping
 * the offline panel once connected, starts a load that reads the user's "My group" node and fills
 * two parallel lists, which a custom adapter renders row by row. Each received message first
 * triggers a lookup by the account's phone number, which also resets the username, and is then
 * appended both in memory and in the database. The database is switched online before each request
 * and offline again after the phone lookup and after each successful message append. The progress
 * bar, the list and the banner ad are toggled together as loads start and finish.
 */
package com.brirefen.fruitapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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
import java.util.HashMap;

public class MyGroupActivity extends AppCompatActivity implements NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener {
    private LinearLayout noConnectionPanel;
    /**
     * Starts as the launching intent's "username" extra and is replaced by the "Username" stored
     * on each record matched by phone number; every database path below is built from its current
     * value.
     */
    private String username;
    private ListView myGroupListView;
    private DatabaseReference myRef;
    /**
     * Parallel to referralNames, so index i holds the code for the name at index i. A single
     * "none" entry marks a group with no referrals, and the list's size sets the adapter's row
     * count.
     */
    private ArrayList<String> referralCodes;
    private ArrayList<String> referralNames;
    /**
     * Shared by the writes in this activity so that a failed write shows the exception message and
     * its cause as a long toast.
     */
    private OnFailureListener onFailureListener;
    private CircleProgressBar bigProgressBar;
    private static final String TAG = "MyGroupDebugger";
    private FirebaseAuth mAuth;
    private AdView mAdView;
    /**
     * Stays empty until the first received message loads the stored history; onMessageReceived
     * relies on that emptiness to choose between loading and updating.
     */
    private String forwardedMessages = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_my_group);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        bigProgressBar = (CircleProgressBar) findViewById(R.id.group_bigprogressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        // The bar is hidden by scaling it to zero; the load paths grow it back with an animation
        // and shrink it again when results arrive.
        bigProgressBar.setScaleX(0.0f);
        bigProgressBar.setScaleY(0.0f);
        noConnectionPanel = (LinearLayout) findViewById(R.id.group_no_connection_layout);
        noConnectionPanel.setVisibility(View.INVISIBLE);
        // The launching intent must carry extras with a "username" string, which becomes the root
        // child key for the group path.
        username = getIntent().getExtras().getString("username");
        FirebaseMessaging.setOnMessageReceivedListener(this);
        myRef = FirebaseDatabase.getInstance().getReference();
        // The connection starts off; each query method calls goOnline before it reads or writes.
        FirebaseDatabase.getInstance().goOffline();
        mAuth = FirebaseAuth.getInstance();
        setupDatabaseWriteFailureListener();
        mAdView = (AdView) findViewById(R.id.adView);
        myGroupListView = (ListView) findViewById(R.id.group_list);
        setupBannerAd();
        configureClicks();
    }

    private void configureClicks() {
        // A tap retries only when NetworkNotifier reports a connection; otherwise nothing happens
        // and the panel stays shown.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkNotifier.isConnected()) {
                    noConnectionPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500L);
                    loadGroup();
                }
            }
        });
    }

    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(MyGroupActivity.this, e.getMessage() + ". Reason is: " + e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Initialises the ads SDK with the app identifier and requests one banner; onResume, onPause
     * and onDestroy forward the lifecycle to the same view.
     */
    private void setupBannerAd() {
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    /**
     * The backing list only fixes the row count; each row's text is read by position from the
     * outer referralNames and referralCodes, so those fields must be assigned before an adapter is
     * built.
     */
    private class CustomArrayAdapter extends ArrayAdapter<String> {
        private int layoutItem;

        public CustomArrayAdapter(@NonNull Context context, @LayoutRes int resource) {
            // generateDummyObjects sizes the list from referralCodes: three codes give three empty
            // strings and three rows, and the "none" sentinel gives one row.
            super(context, resource, generateDummyObjects());
            layoutItem = resource;
        }

        @SuppressLint("SetTextI18n")
        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder mainViewHolder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutItem, parent, false);
                mainViewHolder = new ViewHolder(convertView);
                convertView.setTag(mainViewHolder);
            } else {
                mainViewHolder = (ViewHolder) convertView.getTag();
            }
            // With the sentinel, the single row shows a fixed text and collapses the person image
            // to zero width.
            if (referralCodes.get(0).equals("none")) {
                mainViewHolder.referralName.setText("You have no referrals");
                mainViewHolder.personImage.setVisibility(View.INVISIBLE);
                mainViewHolder.personImage.getLayoutParams().width = 0;
            } else {
                // Names come from keySet and codes from values of the same HashMap, which iterate
                // in the same order. For example, {"n1":"c1","n2":"c2"} always pairs each name
                // with its own code, never "n1" with "c2".
                mainViewHolder.referralName.setText(referralNames.get(position));
                mainViewHolder.referralCode.setText(referralCodes.get(position));
                mainViewHolder.personImage.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Returns one empty string per referral code so the ArrayAdapter reports the right count;
     * these strings are never displayed.
     */
    private ArrayList<String> generateDummyObjects() {
        ArrayList<String> dummyObjects = new ArrayList<>();
        for (int i = 0; i < referralCodes.size(); i++) {
            dummyObjects.add("");
        }
        return dummyObjects;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this activity for messages and connectivity changes on every resume, not only
        // in onCreate.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        MyApplication.getInstance().setConnectivityListener(this);
        // When offline, the retry panel shows and the list and ad are hidden. When online, they
        // stay hidden until the load finishes while the bar animates from scale 0 to 1 over 500
        // ms.
        if (!NetworkNotifier.isConnected()) {
            noConnectionPanel.setVisibility(View.VISIBLE);
            hideUIElements();
        } else {
            hideUIElements();
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500L);
            loadGroup();
        }
        mAdView.resume();
    }

    private void loadGroup() {
        // Uses the transaction read of the username's "My group" node; the "load group" branch of
        // the two-argument query runs only when that operation string is passed.
        queryDatabase();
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
    public void onMessageReceived(String message) {
        // The message is wrapped in a one-element list because the query method takes its
        // parameters as a list and reads index 0.
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);
        // An empty history means the stored messages are not yet loaded, so the first message
        // loads them and later ones append to the in-memory copy; two messages in turn run "load
        // messages" and then "update messages".
        if (forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        } else {
            queryDatabase(parameters, "update messages");
        }
    }

    /**
     * Holds one row's views so that getView can refill a recycled row without searching its layout
     * again.
     */
    public class ViewHolder {
        TextView referralName;
        TextView referralCode;
        ImageView personImage;

        public ViewHolder(View view) {
            referralName = (TextView) view.findViewById(R.id.referral_name);
            referralCode = (TextView) view.findViewById(R.id.referral_code_group);
            personImage = (ImageView) view.findViewById(R.id.person);
        }
    }

    /**
     * Reads the group through a transaction whose handler commits the data unchanged; onComplete
     * then receives the node's committed snapshot, and the connection is left online afterwards.
     */
    private void queryDatabase() {
        FirebaseDatabase.getInstance().goOnline();
        myRef.child(username).child("My group").runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError == null && committed && dataSnapshot != null) {
                    HashMap<String, String> map;
                    // A node with children arrives as a HashMap of name to code. A missing node or
                    // a plain value falls to the "none" sentinel and leaves referralNames as it
                    // was.
                    if (dataSnapshot.getValue() instanceof HashMap) {
                        map = (HashMap<String, String>) dataSnapshot.getValue();
                        if (map != null) {
                            referralCodes = new ArrayList<>(map.values());
                            referralNames = new ArrayList<>(map.keySet());
                        }
                    } else {
                        referralCodes = new ArrayList<>();
                        referralCodes.add("none");
                    }
                    // A new adapter is built on every load so its row count matches the freshly
                    // filled referralCodes.
                    CustomArrayAdapter customArrayAdapter = new CustomArrayAdapter(MyGroupActivity.this, R.layout.group_list_view_item);
                    myGroupListView.setAdapter(customArrayAdapter);
                    // The list and ad are revealed only when the bar was visible; both load
                    // triggers show the bar first.
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        bigProgressBar.setScaleX(0.0f);
                        bigProgressBar.setScaleY(0.0f);
                        showUIElements();
                    }
                } else if (databaseError.getMessage().contains("network")) {
                    noConnectionPanel.setVisibility(View.VISIBLE);
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    bigProgressBar.setScaleX(0.0f);
                    bigProgressBar.setScaleY(0.0f);
                    hideUIElements();
                } else {
                    Toast.makeText(MyGroupActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Runs the message operations and "load group". After the preparatory write succeeds, it finds
     * the account record by phone number and handles each match according to operation.
     */
    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        FirebaseDatabase.getInstance().goOnline();
        // This write clears "Refresh Mock" under "My group", so the node holds referrals only. The
        // lookup below waits until the write task completes; a failed write shows its toast.
        myRef.child(username).child("My group").child("Refresh Mock").setValue(null).addOnFailureListener(onFailureListener).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // Needs a signed-in user with a phone number. The first character is dropped
                    // before matching, so "+15550100" becomes "15550100", which is compared with
                    // each top-level child's "Phone number".
                    String userPhoneNumber = mAuth.getCurrentUser().getPhoneNumber().substring(1);
                    Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(userPhoneNumber);
                    phoneNumberQuery.keepSynced(true);
                    phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String patternedMessage;
                            // Disconnects as soon as the lookup returns; the message branches
                            // reconnect only for their own append.
                            FirebaseDatabase.getInstance().goOffline();
                            if (dataSnapshot.getValue() != null) {
                                Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                                // Each matching record is handled in turn and sets username before
                                // its branch runs, so the paths built inside the branch use the
                                // stored name rather than the intent extra.
                                for (DataSnapshot element : data) {
                                    username = element.child("Username").getValue(String.class);
                                    // Labels later crash reports with the username just read.
                                    logUser();
                                    switch (operation) {
                                        case "load group":
                                            HashMap<String, String> map;
                                            // Same parsing as the transaction path, but it reads
                                            // the matched record's own "My group" child.
                                            if (element.child("My group").getValue() instanceof HashMap) {
                                                map = (HashMap<String, String>) element.child("My group").getValue();
                                                if (map != null) {
                                                    referralCodes = new ArrayList<>(map.values());
                                                    referralNames = new ArrayList<>(map.keySet());
                                                }
                                            } else {
                                                referralCodes = new ArrayList<>();
                                                referralCodes.add("none");
                                            }
                                            CustomArrayAdapter customArrayAdapter = new CustomArrayAdapter(MyGroupActivity.this, R.layout.group_list_view_item);
                                            myGroupListView.setAdapter(customArrayAdapter);
                                            if (bigProgressBar.isShown()) {
                                                bigProgressBar.setVisibility(View.INVISIBLE);
                                                bigProgressBar.setScaleX(0.0f);
                                                bigProgressBar.setScaleY(0.0f);
                                                showUIElements();
                                            }
                                            break;
                                        case "load messages":
                                            // An entry joins the literal "support", the literal
                                            // "read" and the message with the field separator; the
                                            // message "hi" gives "support", separator, "read",
                                            // separator, "hi".
                                            patternedMessage = "support" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" + parameters.get(0);
                                            forwardedMessages = element.child("Messages").getValue(String.class);
                                            // A record without "Messages" starts from an empty
                                            // history.
                                            if (forwardedMessages == null) forwardedMessages = "";
                                            // The entry separator goes only between entries: an
                                            // empty history takes the entry alone, and a history
                                            // holding A becomes A, separator, entry.
                                            if (forwardedMessages.equals("")) {
                                                forwardedMessages += patternedMessage;
                                            } else {
                                                forwardedMessages += "@_%@_#$" + patternedMessage;
                                            }
                                            FirebaseDatabase.getInstance().goOnline();
                                            // Appends the same entry to the stored "Messages"
                                            // through MessageHistory. Success turns the connection
                                            // off again; a failure shows the shared toast and
                                            // leaves the connection online.
                                            MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    FirebaseDatabase.getInstance().goOffline();
                                                }
                                            });
                                            break;
                                        default:
                                            // Used for "update messages". It appends to the
                                            // in-memory history that "load messages" filled,
                                            // always adding the separator, and to the stored one.
                                            patternedMessage = "support" + "_@#_@#$@#$" + "read" + "_@#_@#$@#$" + parameters.get(0);
                                            forwardedMessages += "@_%@_#$" + patternedMessage;
                                            FirebaseDatabase.getInstance().goOnline();
                                            MessageHistory.append(myRef.child(username).child("Messages"), patternedMessage).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void aVoid) {
                                                    FirebaseDatabase.getInstance().goOffline();
                                                }
                                            });
                                    }
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled lookup still hides the bar and reveals the list and ad,
                            // so the screen does not stay in its loading state.
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            bigProgressBar.setScaleX(0.0f);
                            bigProgressBar.setScaleY(0.0f);
                            showUIElements();
                            Toast.makeText(MyGroupActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * INVISIBLE keeps the views' layout space, so the screen does not reflow while loading or
     * offline.
     */
    private void hideUIElements() {
        mAdView.setVisibility(View.INVISIBLE);
        myGroupListView.setVisibility(View.INVISIBLE);
    }

    private void showUIElements() {
        mAdView.setVisibility(View.VISIBLE);
        myGroupListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only a lost connection is reported; regaining it does not reload, so the user must tap
        // the panel or return to the activity.
        if (!isConnected) {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called after each phone lookup so crash reports carry the latest username.
     */
    private void logUser() {
        Crashlytics.setUserName(username);
    }
}
