/*
 * Shows the signed-in user's withdraw history in a list and writes incoming messages into that
 * user's stored message log, using a Firebase Realtime Database that is kept offline except around
 * each read or write. On each resume it either shows a tap-to-retry panel when there is no
 * connection or animates a progress spinner in and starts loading; the retry panel starts the same
 * load. The history load and the message handling both go through one query that finds the user's
 * record by phone number and then branches on an operation string. That query fills the shared
 * dates and cashAmounts lists, which the list adapter reads by position, and keeps a running copy
 * of the message log in forwardedMessages. A banner ad and Crashlytics crash reporting are set up
 * alongside.
 */
package com.brirefen.fruitapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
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
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;

public class ChargeHistoryActivity extends AppCompatActivity implements NetworkNotifier.ConnectivityReceiverListener, FirebaseMessaging.OnMessageReceivedListener
{
    private static final String TAG = "ChargeHistoryDebugger";

    /**
     * Spinner shown while history loads; it is kept at scale 0 while hidden so each load can grow
     * it to full size.
     */
    private CircleProgressBar bigProgressBar;

    private LinearLayout noConnectionPanel;

    //Firebase database stuffs
    private FirebaseAuth mAuth;
    private DatabaseReference myRef;
    private String username;
    /**
     * Running copy of the user's message log, entries joined by a fixed separator; while it is
     * empty the next message reads the stored log first.
     */
    private String forwardedMessages = "";
    /**
     * Shared by every message write; it shows the error message and its cause in a long toast.
     */
    private OnFailureListener onFailureListener;

    /**
     * Parallel lists filled by the history load, where entry i of each describes the same
     * withdrawal; dates holds the single value "none" when there is no history, and cashAmounts is
     * then not reassigned.
     */
    private ArrayList<String> dates;
    private ArrayList<String> cashAmounts;

    private ListView chargeHistoryListView;

    private String loadingHistoryState = "idle";
    /**
     * True from when a load starts until its query returns or is cancelled; it is saved and
     * restored across recreation.
     */
    private boolean loadingHistoryStarted = false;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Crashlytics is started here; logUser later tags its reports with the username.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_charge_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Restores the two loading fields when the activity is recreated.
        if(savedInstanceState != null)
        {
            onRestoreInstanceState(savedInstanceState);
        }

        mAdView = findViewById(R.id.adView);

        chargeHistoryListView = findViewById(R.id.history_list);

        bigProgressBar = findViewById(R.id.history_bigprogressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        // Starting at scale 0 lets the 500 ms scale-up animation in onResume or the retry click
        // grow the spinner into view.
        bigProgressBar.setScaleX(0);
        bigProgressBar.setScaleY(0);

        noConnectionPanel = findViewById(R.id.history_no_connection_layout);
        // Stays hidden until onResume finds no connection.
        noConnectionPanel.setVisibility(View.INVISIBLE);

        FirebaseMessaging.setOnMessageReceivedListener(this);

        // Starting database:...
        myRef = FirebaseDatabase.getInstance().getReference();
        // The database is taken offline at once; queryDatabase brings it online only for each read
        // and each write.
        FirebaseDatabase.getInstance().goOffline();
        mAuth = FirebaseAuth.getInstance();

        setupDatabaseWriteFailureListener();

        setupBannerAd();

        configureClicks();
    }

    private void configureClicks()
    {
        noConnectionPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Tapping the panel does nothing while still disconnected; once connected it swaps
                // the panel for the spinner and repeats the load that onResume would start.
                if(NetworkNotifier.isConnected())
                {
                    noConnectionPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
                    loadingHistoryStarted = true;
                    loadChargeHistoryData();
                }
            }
        });
    }

    private void loadChargeHistoryData()
    {
        // History loading needs no parameters; only the message operations read parameters.get(0).
        queryDatabase(null, "load history");
    }

    private void setupBannerAd()
    {
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdRequest adRequest = new AdRequest
                .Builder()
                .build();
        mAdView.loadAd(adRequest);
    }

    private void setupDatabaseWriteFailureListener()
    {
        onFailureListener = new OnFailureListener()
        {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                Toast.makeText(ChargeHistoryActivity.this,
                        e.getMessage() + ". Reason is: " + e.getCause(),
                        Toast.LENGTH_LONG).show();
            }
        };
    }

    // Method called when network state changed
    @Override
    public void onNetworkConnectionChanged(boolean isConnected)
    {
        // Only loss of connection is reported; regaining it does not reload by itself, the user
        // taps the no-connection panel.
        if (!isConnected)
        {
            Toast.makeText(this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    private ArrayList<String> generateDummyObjects()
    {
        ArrayList<String> dummyObjects = new ArrayList<>();
        // One empty string per entry in dates makes the adapter's count match; the row text itself
        // comes from dates and cashAmounts by position. The placeholder ["none"] gives one row,
        // and an empty history gives none.
        for(int i = 0; i < dates.size(); i++)
        {
            dummyObjects.add("");
        }
        return dummyObjects;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sets this activity as the message and connectivity receiver again each time it resumes.
        FirebaseMessaging.setOnMessageReceivedListener(this);
        MyApplication.getInstance().setConnectivityListener(this);
        mAdView.resume();

        if(!NetworkNotifier.isConnected()) // If no connection then load default UIs
        {
            // Show no-connection panel (clicking it retries loading)
            noConnectionPanel.setVisibility(View.VISIBLE);
            // Hides the list and ad so only the retry panel is visible.
            hideUIElements();
        }
        else
        {
            // The list and ad are hidden before the load so only the spinner shows until the query
            // returns.
            loadingHistoryStarted = true;
            hideUIElements();
            bigProgressBar.setVisibility(View.VISIBLE);
            bigProgressBar.animate().scaleX(1).scaleY(1).setDuration(500);
            loadChargeHistoryData();
        }
    }

    private void hideUIElements()
    {
        mAdView.setVisibility(View.INVISIBLE);
        chargeHistoryListView.setVisibility(View.INVISIBLE);
    }

    private void showUIElements()
    {
        mAdView.setVisibility(View.VISIBLE);
        chargeHistoryListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause()
    {
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        mAdView.destroy();
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(String message)
    {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add(message);

        // While no copy of the log is held, the message goes through "load messages", which reads
        // the stored log first; later messages take the update path that only extends the copy.
        if(forwardedMessages.equals(""))
        {
            queryDatabase(parameters, "load messages");
        }
        else
        {
            queryDatabase(parameters, "update messages");
        }
    }

    private void queryDatabase(final ArrayList<String> parameters, final String operation)
    {
        // Retrieve data from database
        FirebaseDatabase.getInstance().goOnline();
        // The phone number is matched without its first character, so the leading "+" of an E.164
        // number is dropped.
        String number = mAuth.getCurrentUser().getPhoneNumber().substring(1);
        // Searches the whole root for records whose "Phone number" equals that value; one match is
        // expected, but every match is processed by the loop below.
        Query phoneNumberQuery = myRef.orderByChild("Phone number").equalTo(number);
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot)
            {
                // Goes offline as soon as the read returns; the message branches switch online
                // again only for their write.
                FirebaseDatabase.getInstance().goOffline();
                if(dataSnapshot.getValue() != null) // As a normal condition there should be unique number
                {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    for(final DataSnapshot child: data)
                    {
                        // The username is the root key under which the message branches write, and
                        // it tags crash reports.
                        username = child.child("Username").getValue(String.class);
                        logUser();

                        switch (operation)
                        {
                            case "load history":
                                // Withdraw history is read as a map whose entries are either amount
                                // to date, or a record under its own key holding "Amount" and
                                // "Date". If it is missing or not a map, the list shows the
                                // placeholder row.
                                if(child.child("Withdraw history").getValue() instanceof HashMap)
                                {
                                    HashMap<String, Object> withdrawHistoryData = (HashMap) child.child("Withdraw history").getValue();
                                    if(withdrawHistoryData != null)
                                    {
                                        // Index i pairs an amount with its date. For example,
                                        // {500 -> d1, k -> {Amount: 200, Date: d2}} gives
                                        // cashAmounts [500, 200] and dates [d1, d2].
                                        dates = new ArrayList<>();
                                        cashAmounts = new ArrayList<>();
                                        WithdrawHistory.read(withdrawHistoryData, cashAmounts, dates);
                                    }
                                }
                                else
                                {
                                    dates = new ArrayList<>();
                                    dates.add("none");
                                }

                                // This must run after dates is assigned, because the adapter
                                // constructor sizes itself from dates.
                                CustomArrayAdapter customArrayAdapter = new CustomArrayAdapter(ChargeHistoryActivity.this,
                                        R.layout.history_list_view_item);
                                chargeHistoryListView.setAdapter(customArrayAdapter);
                                loadingHistoryStarted = false;


                                // Hides the spinner and resets its scale to 0 so the next load
                                // animates from nothing again, then reveals the list and ad.
                                if(bigProgressBar.isShown())
                                {
                                    bigProgressBar.setVisibility(View.INVISIBLE);
                                    bigProgressBar.setScaleX(0);
                                    bigProgressBar.setScaleY(0);
                                    showUIElements();
                                }
                                break;

                            case "load messages":
                                // Each entry is the received text behind a fixed prefix.
                                String message = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                // Retrieve previous messages if any
                                forwardedMessages = child.child("Messages").getValue(String.class);
                                if(forwardedMessages == null)
                                {
                                    forwardedMessages = "";
                                }

                                // Entries are joined with "@_%@_#$": a stored log "a" plus entry
                                // "b" becomes "a@_%@_#$b", while an empty log becomes just "b".
                                if(forwardedMessages.equals(""))
                                {
                                    forwardedMessages += message;
                                }
                                else
                                {
                                    forwardedMessages += "@_%@_#$";
                                    forwardedMessages += message;
                                }

                                // Goes online only for the write and back offline when it
                                // succeeds; failures go to the shared toast listener.
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), message).addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>()
                                {
                                    @Override
                                    public void onSuccess(Void aVoid)
                                    {
                                        FirebaseDatabase.getInstance().goOffline();
                                    }
                                });
                                break;



                            // Covers "update messages". It extends the copy held in forwardedMessages
                            // and appends the entry to the stored messages in a transaction.
                            default:
                                // No read happens here: the cached copy from the first message is
                                // extended with the separator and the new entry.
                                message = "support_@#_@#$@#$read_@#_@#$@#$" + parameters.get(0);
                                forwardedMessages += ("@_%@_#$" + message);

                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), message).addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>()
                                {
                                    @Override
                                    public void onSuccess(Void aVoid)
                                    {
                                        FirebaseDatabase.getInstance().goOffline();
                                    }
                                });
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError)
            {
                // A cancelled read resets the same flag and views as a finished history load, then
                // shows the database error.
                loadingHistoryStarted = false;
                if(bigProgressBar.isShown())
                {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    bigProgressBar.setScaleX(0);
                    bigProgressBar.setScaleY(0);
                    showUIElements();
                }
                Toast.makeText(ChargeHistoryActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys are read back in onRestoreInstanceState.
        outState.putBoolean("loading_started", loadingHistoryStarted);
        outState.putString("loading_state", loadingHistoryState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getBoolean gives false if the key is absent.
        loadingHistoryStarted = savedInstanceState.getBoolean("loading_started");
        loadingHistoryState = savedInstanceState.getString("loading_state");
    }

    // Adapter classes

    public class ViewHolder
    {
        TextView chargeAmount;
        TextView chargeDate;
        ImageView rupeeImage;

        /**
         * Looks up the three row views once per inflated row; getView stores the holder as the
         * view's tag for reuse.
         */
        public ViewHolder(View v)
        {
            chargeAmount = v.findViewById(R.id.charge_amount);
            chargeDate = v.findViewById(R.id.charge_date);
            rupeeImage = v.findViewById(R.id.rupee_image);

        }
    }

    private class CustomArrayAdapter extends ArrayAdapter<String>
    {
        /**
         * Layout resource used to inflate each new row.
         */
        private int layoutItem;

        public CustomArrayAdapter(@NonNull Context context, @LayoutRes int resource)
        {
            // The list passed up only sets the row count; getView ignores its contents.
            super(context,
                    resource,
                    generateDummyObjects());
            layoutItem = resource;
        }

        @SuppressLint("SetTextI18n")
        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent)
        {
            ViewHolder mainViewHolder;
            // Only new rows are inflated; recycled rows reuse the holder stored in their tag.
            if(convertView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutItem, parent, false);
                mainViewHolder = new ViewHolder(convertView);
                convertView.setTag(mainViewHolder);
            }
            else
            {
                mainViewHolder = (ViewHolder) convertView.getTag();
            }


            // The placeholder list ["none"] shows a single "No charges yet" row with the rupee
            // icon hidden, and the date text is left untouched.
            if(dates.get(0).equals("none"))
            {
                mainViewHolder.chargeAmount.setText("No charges yet");
                mainViewHolder.rupeeImage.setVisibility(View.INVISIBLE);
            }
            else
            {
                // Otherwise the amount and date at the same position are shown, e.g. position 1 of
                // the earlier example shows 200 and d2.
                Log.d(TAG, cashAmounts.get(position));
                mainViewHolder.chargeAmount.setText(cashAmounts.get(position));
                mainViewHolder.chargeDate.setText(dates.get(position));
                mainViewHolder.rupeeImage.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Tags Crashlytics reports with the username from the matched record; it is called once per
     * matched child.
     */
    private void logUser()
    {
        Crashlytics.setUserName(username);
    }
}
