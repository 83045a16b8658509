/*
 * Shows a list of eighteen fruit topics under an ad banner, marks the topics already read, and
 * opens a topic screen when an unread one is tapped. Task progress arrives in the launching
 * intent's extras and is kept in fields. It is saved across recreation and handed on as received
 * to TopicActivity on a tap, or to TaskActivity on back. The database connection stays offline by
 * default and goes online only around the message query and the message write. When a message
 * arrives, the user's record is found by phone number, the message is appended with a fixed prefix
 * to that user's stored messages, and a local copy is cached in forwardedMessages.
 */
package com.brirefen.fruitapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
import java.util.List;

/**
 * The activity is the listener for both interfaces, so it receives connectivity changes and
 * incoming messages itself. It registers for connectivity in onResume, and for messages in both
 * onCreate and onResume.
 */
public class ReadingActivity extends AppCompatActivity implements NetworkNotifier.ConnectivityReceiverListener,
                                                                  FirebaseMessaging.OnMessageReceivedListener{

    /**
     * Used only to read the signed-in user's phone number when a message must be stored.
     */
    private FirebaseAuth mAuth;
    /**
     * Root reference of the default database. User records are its direct children: they are
     * queried by their Phone number field and written by their Username.
     */
    private DatabaseReference myRef;
    private String TAG = "ReadingActivityDebugger";
    private AdView mAdView;
    private ListView readingListView;
    private int taskNumber;
    /**
     * Only passed on to TopicActivity. It is neither saved with the instance state nor sent back
     * to TaskActivity.
     */
    private String taskState = "";
    /**
     * List positions of topics already read, as decimal indexes joined by '%', for example "0%3".
     * The empty string means none. getView parses it on every bind.
     */
    private String readTopicPositions = "";
    /**
     * The task counters and their limits are only carried: they are read from the extras, saved
     * with the instance state and passed to the next activity. Nothing in this class changes them.
     */
    private int clicks;
    private int impressions;
    private int maxClicks;
    private int maxImpressions;
    private String userData = "";
    private String username = "";
    private String ownBalance = "";
    private String timeStamp = "";
    /**
     * Task outcome flags, carried through like the counters without being changed here.
     */
    private boolean successTask = false;
    private boolean failedTask = false;
    /**
     * Attached to every message write in queryDatabase. It stays null until
     * setupDatabaseWriteFailureListener runs in onCreate.
     */
    private OnFailureListener onFailureListener;
    /**
     * Local copy of the user's stored messages, joined by a separator. While it is empty, the next
     * incoming message loads the stored value first.
     */
    private String forwardedMessages = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up first, before logUser sets the user name on it.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_reading);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Incoming messages are routed to onMessageReceived from here on. onResume registers the
        // activity again each time it returns.
        FirebaseMessaging.setOnMessageReceivedListener(this);

        myRef = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        // The database starts offline. queryDatabase switches it online only for its query and its
        // write.
        FirebaseDatabase.getInstance().goOffline();

        setupDatabaseWriteFailureListener();

        // Restores the saved fields at once, but the extras read below overwrite every key they
        // share. The framework also calls onRestoreInstanceState again after onStart when state
        // was saved, so for those keys the saved values are the ones that remain.
        if(savedInstanceState != null)
            onRestoreInstanceState(savedInstanceState);

        // The activity must be started with extras, because getExtras returns null otherwise and
        // the next line throws. A missing int or boolean key gives 0 or false, and a missing
        // string key gives null.
        Bundle bundle = getIntent().getExtras();
        taskNumber = bundle.getInt("task_number");
        taskState = bundle.getString("task_state");
        clicks = bundle.getInt("task_clicks");
        maxClicks = bundle.getInt("task_max_clicks");
        impressions = bundle.getInt("task_impressions");
        maxImpressions = bundle.getInt("task_max_impressions");
        readTopicPositions = bundle.getString("read_topic_positions");
        userData = bundle.getString("data");
        username = bundle.getString("username");
        ownBalance = bundle.getString("earning");
        timeStamp = bundle.getString("time");
        successTask = bundle.getBoolean("success_task");
        failedTask = bundle.getBoolean("failed_task");

        // Runs after username is read from the extras, so crash reports carry that name.
        logUser();

        //Admob advertise
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // onResume, onPause and onDestroy all call this view, so the layout must contain it.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        readingListView = (ListView)findViewById(R.id.reading_list);
        // Each title must match a case in getTopic and getTopicImage exactly. A title that matches
        // none falls to their default and gets the last fruit's text and image. A row's position
        // in this list is the index compared against readTopicPositions.
        ArrayList<String> array = new ArrayList<>();
        array.add("1. Apple");
        array.add("2. Apricot");
        array.add("3. Banana");
        array.add("4. Blackberry");
        array.add("5. Coconut");
        array.add("6. Grapefruit");
        array.add("7. Grapes");
        array.add("8. Guava");
        array.add("9. Kiwifruit");
        array.add("10. Lemon");
        array.add("11. Orange");
        array.add("12. Papaya");
        array.add("13. Peach");
        array.add("14. Pear");
        array.add("15. Pineapple");
        array.add("16. Pomegranate");
        array.add("17. Strawberry");
        array.add("18. Watermelon");
        readingListView.setAdapter(new CustomArrayAdapter(ReadingActivity.this, R.layout.main_list_view_item, array));
    }//End of onCreate

    private void setupDatabaseWriteFailureListener() {
        // Shows the exception message and its cause in a long toast.
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(ReadingActivity.this, e.getMessage()+". Reason is: "+e.getCause(), Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Maps a list title to its image file name by exact string match, for example "7. Grapes"
     * gives "7.png". Any unmatched title, "18. Watermelon" included, returns "18.png".
     */
    private String getTopicImage(String title) {
        String pictureLocation;
        switch (title) {
            case "1. Apple":
                pictureLocation = "1.png";
                break;
            case "2. Apricot":
                pictureLocation = "2.png";
                break;
            case "3. Banana":
                pictureLocation = "3.png";
                break;
            case "4. Blackberry":
                pictureLocation = "4.png";
                break;
            case "5. Coconut":
                pictureLocation = "5.png";
                break;
            case "6. Grapefruit":
                pictureLocation = "6.png";
                break;
            case "7. Grapes":
                pictureLocation = "7.png";
                break;
            case "8. Guava":
                pictureLocation = "8.png";
                break;
            case "9. Kiwifruit":
                pictureLocation = "9.png";
                break;
            case "10. Lemon":
                pictureLocation = "10.png";
                break;
            case "11. Orange":
                pictureLocation = "11.png";
                break;
            case "12. Papaya":
                pictureLocation = "12.png";
                break;
            case "13. Peach":
                pictureLocation = "13.png";
                break;
            case "14. Pear":
                pictureLocation = "14.png";
                break;
            case "15. Pineapple":
                pictureLocation = "15.png";
                break;
            case "16. Pomegranate":
                pictureLocation = "16.png";
                break;
            case "17. Strawberry":
                pictureLocation = "17.png";
                break;
            default:
                pictureLocation = "18.png";
                break;
        }
        return pictureLocation;
    }

    /**
     * Returns the text shown on the topic screen for a title. It matches titles the same way as
     * getTopicImage, so the two must list the same titles; unmatched titles get the watermelon
     * text.
     */
    private String getTopic(String title) {
        String topicContent;
        switch (title) {
            case "1. Apple":
                topicContent = "The apple tree commonly called Malus domestica  \n" +
                        "It is a deciduous tree in the rose family best known for its sweet, pomaceous fruit. \n" +
                        "It is cultivated worldwide as a fruit tree,\n" +
                        "and is the most widely grown species in the genus Malus.";
                break;
            case "2. Apricot":
                topicContent = "An apricot is a fruit, or the tree that bears the fruit, of several species in the genus Prunus. \n" +
                        "Usually, an apricot tree is from the species P. armeniaca, \n" +
                        "but the species P. brigantina, P. mandshurica, P. mume, and P. sibirica are closely related, have similar fruit, and are also called apricots.\n";
                break;
            case "3. Banana":
                topicContent = "The banana is an edible fruit. It produced by several kinds of large herbaceous flowering plants in the genus Musa. \n" +
                        "In some countries, bananas used for cooking may be called plantains, in contrast to dessert bananas.  \n" +
                        "The fruit is variable in size, color and firmness.\n";
                break;
            case "4. Blackberry":
                topicContent = "The blackberry is an edible fruit produced by many species in the Rubus genus in the Rosaceae family, \n" +
                        "hybrids among these species within the Rubus subgenus, and hybrids between the Rubus and Idaeobatus subgenera.\n";
                break;
            case "5. Coconut":
                topicContent = "The coconut tree is a member of the family Arecaceae and the only species of the genus Cocos. \n" +
                        "The term coconut can refer to the whole coconut palm or the seed, or the fruit, which, botanically, is a drupe, not a nut.\n";
                break;
            case "6. Grapefruit":
                topicContent = "The grapefruit is a subtropical citrus tree known for its sour to semi-sweet, somewhat bitter fruit. Grapefruit is a hybridoriginating in Barbados as an accidental cross between two introduced species, sweet orange and pomelo\n";
                break;
            case "7. Grapes":
                topicContent = "A grape is a fruit, botanically a berry, of the deciduous woody vines of the flowering plant genus Vitis.\n";
                break;
            case "8. Guava":
                topicContent = "Guavas are common tropical fruits cultivated and enjoyed in many tropical and subtropical regions. Psidium guajava is a small tree in the Myrtle family, native to Mexico\n";
                break;
            case "9. Kiwifruit":
                topicContent = "Kiwifruit or Chinese gooseberry is the edible berries of several species of woody vines in the genus Actinidia.\n";
                break;
            case "10. Lemon":
                topicContent = "The lemon, Citrus Limon Osbeck, is a species of small evergreen tree in the flowering plant family Rutaceae, native to Asia.\n";
                break;
            case "11. Orange":
                topicContent = "The orange is the fruit of the citrus species Citrus × sinensis in the family Rutaceae. It is also called sweet orange,\n";
                break;
            case "12. Papaya":
                topicContent = "The papaya, papaw, or pawpaw is the plant Carica papaya, one of the 22 accepted species in the genus Carica of the family Caricaceae. Its origin is in the tropics of the Americas\n";
                break;
            case "13. Peach":
                topicContent = "The peach is a deciduous tree native to the region of Northwest China between the Tarim Basin and the north slopes of the Kunlun Shan mountains\n";
                break;
            case "14. Pear":
                topicContent = "The tree's edible fruit is known by many names, including: Asian pear, Chinese pear, Korean pear, Japanese pear, Taiwanese pear, and sand pear.\n";
                break;
            case "15. Pineapple":
                topicContent = "The pineapple is a tropical plant with an edible multiple fruit consisting of coalesced berries, also called pineapples, and the most economically significant plant in the Bromeliaceae family.\n";
                break;
            case "16. Pomegranate":
                topicContent = "The pomegranate, botanical name Punica granatum, is a fruit-bearing deciduous shrub or small tree in the family Lythraceae that grows between 5 and 8 m tall.\n";
                break;
            case "17. Strawberry":
                topicContent = "The garden strawberry is a widely grown hybrid species of the genus Fragaria, collectively known as the strawberries. It is cultivated worldwide for its fruit. ";
                break;
            default:
                topicContent = "Watermelon is a scrambling and trailing vine in the flowering plant family Cucurbitaceae. The species originated in southern Africa, with evidence of its cultivation in Ancient Egypt.";
                break;
        }
        return topicContent;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Resume the AdView.
        super.onResume();
        // Registered again on every resume, as well as in onCreate, so incoming messages are
        // routed here each time the activity comes back.
        FirebaseMessaging.setOnMessageReceivedListener(ReadingActivity.this);
        // Connectivity changes reach onNetworkConnectionChanged only after this call; onCreate
        // does not register for them.
        MyApplication.getInstance().setConnectivityListener(this);
        mAdView.resume();
    }

    @Override
    public void onPause() {
        mAdView.pause(); // Pause the AdView.
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        mAdView.destroy(); // Destroy the AdView.
        super.onDestroy();
    }

    //If the app was killed by the system, SaveInstanceState is triggered, and when continuing,
    //onRestoreInstanceState will be triggered.
    //Save the instance of this activity.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves only the progress fields. Task number, state, user data, name, balance and time
        // are read again from the intent, which the system keeps when the activity is recreated.
        savedInstanceState.putString("read_topic_positions",readTopicPositions);
        savedInstanceState.putInt("task_clicks", clicks);
        savedInstanceState.putInt("task_max_clicks",maxClicks);
        savedInstanceState.putInt("task_impressions", impressions);
        savedInstanceState.putInt("task_max_impressions",maxImpressions);
        savedInstanceState.putBoolean("success_task",successTask);
        savedInstanceState.putBoolean("failed_task",failedTask);
        // The default implementation takes care of most of the UI per-instance state for you
        // by calling onSaveInstanceState() on each view in the hierarchy that has an id, and by
        // saving the id of the currently focused view. Be sure onSaveInstanceState() is always called
        // so that not every subclass needs to save its UI state across a process death + recreation.
        super.onSaveInstanceState(savedInstanceState);
    }

    //The bundle is the bundle saved in savedInstanceState.
    //This method is called after onStart() when the activity is being re-initialized from a previously saved state,
    //given here in savedInstanceState.
    //Most implementations will simply use onCreate(Bundle) to restore their state,
    // but it is sometimes convenient to do it here after all of the initialization has been done
    // or to allow subclasses to decide whether to use your default implementation.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // getString returns null for a missing key, and getView splits this string, so the key
        // must be present in the bundle.
        readTopicPositions = savedInstanceState.getString("read_topic_positions");
        clicks = savedInstanceState.getInt("task_clicks");
        maxClicks = savedInstanceState.getInt("task_max_clicks");
        impressions = savedInstanceState.getInt("task_impressions");
        maxImpressions = savedInstanceState.getInt("task_max_impressions");
        successTask = savedInstanceState.getBoolean("success_task");
        failedTask = savedInstanceState.getBoolean("failed_task");
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not just close the screen. It starts TaskActivity with
        // the current progress and finishes this one. Unlike the intent sent to TopicActivity,
        // this one does not include taskState.
        Intent taskIntent = new Intent(ReadingActivity.this, TaskActivity.class);
        taskIntent.putExtra("read_topic_positions",readTopicPositions);
        taskIntent.putExtra("task_number",taskNumber);
        taskIntent.putExtra("task_clicks",clicks);
        taskIntent.putExtra("task_max_clicks",maxClicks);
        taskIntent.putExtra("task_impressions",impressions);
        taskIntent.putExtra("task_max_impressions",maxImpressions);
        taskIntent.putExtra("success_task", successTask);
        taskIntent.putExtra("failed_task", failedTask);
        taskIntent.putExtra("data", userData);
        taskIntent.putExtra("earning", ownBalance);
        taskIntent.putExtra("time", timeStamp);
        taskIntent.putExtra("username", username);
        startActivity(taskIntent);
        // Removes this screen, so it does not stay below TaskActivity.
        finish();
    }

    @Override
    public void onMessageReceived(String message) {
        // The message is the only parameter, and queryDatabase reads it as element zero.
        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(message);
        // An empty cache means the stored messages have not been loaded yet. The first message
        // reads them before appending. Later messages append to the cache. Each message is appended
        // to the stored value in a transaction.
        if (forwardedMessages.equals("")) {
            queryDatabase(parameters, "load messages");
        }
        else {
            queryDatabase(parameters, "update messages");
        }
    }

    //Appends the received message to the user's forwarded messages in the database.
    private void queryDatabase(final ArrayList<String> parameters, final String operation) {
        // The connection must be online for the single-value query. onDataChange takes it offline
        // again as soon as the result arrives.
        FirebaseDatabase.getInstance().goOnline();
        // Requires a signed-in user with a phone number, or this throws. The first character is
        // dropped, for example a leading '+', so the stored Phone number value must be the number
        // without it.
        String phoneQuery = mAuth.getCurrentUser().getPhoneNumber().substring(1);
        // Matches every root child whose Phone number equals that string. The loop below handles
        // each match, so two records with the same number both get the message.
        Query queryPhoneValue = myRef.orderByChild("Phone number").equalTo(phoneQuery);
        queryPhoneValue.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                // When nothing matches, the value is null and nothing is stored or cached. The
                // cache then stays empty, and the next message tries a load again.
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> children = dataSnapshot.getChildren();
                    for (DataSnapshot userSnapshot : children) {
                        // The write path is root, then this Username, then Messages. It reaches
                        // the matched record only when the record's key equals its Username field.
                        final String username = userSnapshot.child("Username").getValue(String.class);
                        // Every stored entry carries this fixed prefix ahead of the message text.
                        final String newForwardedMessage = "support_@#_@#$@#$read_@#_@#$@#$"+parameters.get(0);
                        // Java picks the branch by value, so placing default first does not change
                        // which branch runs. Any operation other than "load messages" falls to it.
                        switch (operation) {
                            // The default branch also handles "update messages". The new entry is
                            // appended to the cached string after the separator, and in a
                            // transaction to what is stored.
                            default:
                                // onMessageReceived asks for an update only when the cache is not
                                // empty, so here the separator always goes in front of the new
                                // entry.
                                forwardedMessages += "@_%@_#$" + newForwardedMessage;
                                // Back online for the write. Only the success listener takes the
                                // connection offline again.
                                FirebaseDatabase.getInstance().goOnline();
                                MessageHistory.append(myRef.child(username).child("Messages"), newForwardedMessage)
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                break;
                            case "load messages":
                                // Loads the stored messages first. The write below appends to the
                                // stored entries.
                                forwardedMessages = userSnapshot.child("Messages").getValue(String.class);
                                // A user with no Messages value yet reads as null and is treated
                                // as an empty history.
                                if (forwardedMessages == null) forwardedMessages = "";
                                // The separator goes only between entries. An empty history
                                // becomes just the new entry, while a history holding one entry
                                // becomes that entry, the separator, then the new one.
                                if (forwardedMessages.equals("")) {
                                    forwardedMessages += newForwardedMessage;
                                }
                                else {
                                    forwardedMessages += "@_%@_#$" + newForwardedMessage;
                                }
                                FirebaseDatabase.getInstance().goOnline();
                                // Writes only the new entry through MessageHistory.append, as in
                                // the update branch. The cache built above stays local and is not
                                // written.
                                MessageHistory.append(myRef.child(username).child("Messages"), newForwardedMessage)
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
                // A cancelled query shows the error and stores nothing, and the cache keeps its
                // current value.
                Toast.makeText(ReadingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Callback will be triggered when there is change in
     * network connection
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Only a lost connection is reported; regaining it shows nothing.
        if (!isConnected) {
            Toast.makeText(ReadingActivity.this, "No internet access", Toast.LENGTH_LONG).show();
        }
    }

    //Firebase crashlytics
    private void logUser() {
        // username comes from the extras and is null when that key is missing.
        Crashlytics.setUserName(username);
    }

    /**
     * Holds a row's text and check icon, so a recycled row does not look them up again. It is
     * stored as the row view's tag.
     */
    public class ViewHolder {
        TextView contentElement;
        ImageView toggleChecked;

        public ViewHolder (View convertView) {
            contentElement = (TextView) convertView.findViewById(R.id.main_element_content);
            toggleChecked = (ImageView) convertView.findViewById(R.id.toggle_read_checked);
        }
    }

    /**
     * Binds each title to a row and shows the check icon for positions listed in
     * readTopicPositions. Tapping an unread row opens its topic.
     */
    private class CustomArrayAdapter extends ArrayAdapter<String> {

        private int layoutItem;

        public CustomArrayAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<String> objects) {
            super(context, resource, objects);

            // Kept so getView can inflate new rows with the layout the adapter was created with.
            layoutItem = resource;
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            boolean readTopic = false;
            ViewHolder mainViewHolder = null;

            // A null convertView means there is no row to recycle, so one is inflated and given a
            // new holder as its tag. Otherwise the tag set earlier is reused.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutItem, parent, false);
                mainViewHolder = new ViewHolder(convertView);
                convertView.setTag(mainViewHolder);
            } else {
                mainViewHolder = (ViewHolder) convertView.getTag();
            }

            mainViewHolder.contentElement.setText(getItem(position));
            // Splitting "" yields one empty string, which the check below treats as no read
            // topics. "0%3" gives "0" and "3", so rows 0 and 3 are marked. Every other part must
            // parse as an integer, or parseInt throws.
            String[] topics = readTopicPositions.split("%");
            if (!topics[0].equals("")) {
                for (int i = 0; i < topics.length; i++) {
                    if (Integer.parseInt(topics[i]) == position) {
                        readTopic = true;
                    }
                }
            }

            // Both branches set the visibility, because a recycled row may still show the icon
            // from an earlier position.
            if (readTopic) {
                mainViewHolder.toggleChecked.setVisibility(View.VISIBLE);
            } else {
                mainViewHolder.toggleChecked.setVisibility(View.INVISIBLE);
            }

            // The anonymous listener needs a final copy. The listener is replaced on each bind, so
            // it always uses the position being bound now.
            final ViewHolder finalMainViewHolder = mainViewHolder;
            mainViewHolder.contentElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Checked at tap time; without a connection nothing opens.
                    if (! NetworkNotifier.isConnected()) {
                        Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
                    } else if (finalMainViewHolder.toggleChecked.getVisibility() == View.INVISIBLE) {
                        // Hands over the topic's text, image and index with all the task data,
                        // including readTopicPositions as received, then finishes this screen.
                        Intent myIntent = new Intent(ReadingActivity.this, TopicActivity.class);
                        myIntent.putExtra("topic", getTopic(getItem(position)));
                        myIntent.putExtra("topic_image", getTopicImage(getItem(position)));
                        myIntent.putExtra("index", position);
                        myIntent.putExtra("task_number", taskNumber);
                        myIntent.putExtra("task_state", taskState);
                        myIntent.putExtra("read_topic_positions",readTopicPositions);
                        myIntent.putExtra("task_clicks", clicks);
                        myIntent.putExtra("task_max_clicks",maxClicks);
                        myIntent.putExtra("task_impressions", impressions);
                        myIntent.putExtra("task_max_impressions",maxImpressions);
                        myIntent.putExtra("success_task", successTask);
                        myIntent.putExtra("failed_task", failedTask);
                        myIntent.putExtra("data", userData);
                        myIntent.putExtra("username", username);
                        myIntent.putExtra("earning", ownBalance);
                        myIntent.putExtra("time", timeStamp);
                        startActivity(myIntent);
                        finish();
                    }
                    else {
                        // Reached when the check icon is visible, that is, for a position listed
                        // in readTopicPositions.
                        Toast.makeText(ReadingActivity.this, "Already viewed", Toast.LENGTH_LONG).show();
                    }
                }
            });

            return convertView;
        }//End of getView
    }//End of Adapter
}//End of main
