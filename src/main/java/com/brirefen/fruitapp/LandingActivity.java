/*
 * Runs the start screen: a logo animation, then login, sign-up, password-reset and SMS-code panels
 * over a Realtime Database whose root children are user records keyed by username. onStart checks
 * connectivity and calls setupThings, which passes the current auth user to updateUI: a user with
 * a phone number goes to retrieveUserData, others see the login panel, with an anonymous sign-in
 * started when nobody is signed in. Each form swaps its panel for a progress bar, runs
 * single-value queries that go online first and offline when data arrives, and on failure restores
 * the panel named in lastShownPanel. After a phone sign-in the record is loaded, joined with '#'
 * and passed to MainActivity.
 */
package com.brirefen.fruitapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brirefen.fruitapp.utils.FirebaseMessaging;
import com.brirefen.fruitapp.utils.MyFirebaseInstanceIdService;
import com.brirefen.fruitapp.utils.WithdrawHistory;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements the token and message listener interfaces so those classes can call back into this
 * screen; onCreate and onResume register this instance through their static setters.
 */
public class LandingActivity extends AppCompatActivity implements MyFirebaseInstanceIdService.OnTokenRefreshedListener,
        FirebaseMessaging.OnMessageReceivedListener {
    private FirebaseAuth mAuth;
    /**
     * True from the moment verifyPhoneNumber is requested until a callback reports completion,
     * failure or a sent code. It is saved with the instance state, so setupThings can request
     * verification again after the activity is recreated.
     */
    private boolean mVerificationInProgress = false;
    /**
     * True while a credential sign-in or link is pending. It is saved with the instance state, and
     * setupThings resubmits the code and restarts verification when it is set but no user is
     * signed in.
     */
    private boolean mSigningInProgress = false;
    /**
     * Verification id delivered by onCodeSent and combined with the typed code in
     * verifyPhoneNumberWithCode. It is not part of the saved instance state, so a recreated
     * activity holds null here until a new code is sent.
     */
    private String mVerificationId;
    private ArrayAdapter<CharSequence> adapter;
    /**
     * Token from onCodeSent that lets resendVerificationCode ask for a fresh SMS to the same
     * number.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Built once in setupPhoneAuthProviderCallbacks and passed to every verifyPhoneNumber call, so
     * all verification outcomes arrive in the same three handlers.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    /**
     * Codes for the updateUI dispatcher: INITIALIZED shows the login flow, CODE_SENT the
     * verification panel, VERIFY_SUCCESS only logs, SIGNIN_SUCCESS loads the user's record.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_SUCCESS = 3;
    private static final int STATE_SIGNIN_SUCCESS = 4;
    private static final String TAG = "LandingActivityDebugger";
    /**
     * Root reference. User records sit directly under it keyed by username, so every lookup is an
     * orderByChild query on the root and every write goes through myRef.child(username).
     */
    private DatabaseReference myRef;
    /**
     * Shown in place of a panel while a request runs. Most callbacks restore a panel only if the
     * bar is still shown, so a result that arrives after the user has moved on leaves the screen
     * alone.
     */
    private CircleProgressBar bigProgressBar;
    private ImageView logoPart1;
    private LinearLayout noConnectionPanel;
    private ImageView logoPart2;
    private Button signIn;
    private Button signUpNowButton;
    private Button tapRightHereButton;
    private LinearLayout loginPanel;
    private EditText phoneNumberLoginEditText;
    private EditText passwordLoginEditText;
    private LinearLayout forgotPasswordPanel;
    private EditText phoneNumberForgotPasswordEditText;
    private Button showSecurityQuestionButton;
    private TextView securityQuestionTextView;
    private EditText securityQuestionAnswerEditText;
    private EditText newPasswordEditText;
    private EditText newPasswordConfirmEditText;
    private Button resetButton;
    private LinearLayout registerPanel;
    private EditText usernameEditText;
    private EditText securityQuestionAnswerRegisterEditText;
    private EditText phoneNumberRegisterEditText;
    private EditText referralCodeEditText;
    private EditText passwordRegisterEditText;
    private EditText passwordConfirmEditText;
    private Spinner securityQuestionsSpinner;
    private Button signUpButton;
    private CheckBox termsAndConditionsCheckBox;
    private Button signInHereButton;
    private LinearLayout verificationPanel;
    private EditText verificationCodeEditText;
    private Button resendCodeButton;
    private Button verifyButton;
    private TextView termsAndConditionsTextView;
    /**
     * Messaging token written into new records and compared with the saved one in
     * retrieveUserData. It stays null until FirebaseInstanceId has one or onTokenRefreshed
     * supplies it.
     */
    private String notificationToken;
    /**
     * Number with a leading '+': for example '9876543210' becomes '+919876543210' and
     * '09876543210' becomes '+209876543210'. Its substring(1), here '919876543210' or
     * '209876543210', equals the 'Phone number' value that is stored and queried.
     */
    private String phoneNumberString;
    /**
     * Set when the sign-up button starts the registration chain and reset to false by each failing
     * check. A later successful sign-in writes a new record only while this is still true.
     */
    private boolean signUp = false;
    /**
     * The ANDROID_ID lookup runs on the first tap of the sign-up-now button; its result is cached
     * in these two flags and saved with the instance state so the lookup is not repeated.
     */
    private boolean registeredPhoneCheckExecuted = false;
    private boolean registeredPhone = false;
    /**
     * Text of the chosen security question, written into a new record; reset to the first item
     * whenever inputs are cleared.
     */
    private String selectedQuestion;
    /**
     * Device id compared with the 'ANDROID_ID' field of existing records so a second registration
     * from the same device is refused.
     */
    private String ANDROID_ID;
    /**
     * Uid taken at the same moment anonymous is set; onPause deletes that account only while
     * anonymous still carries this uid.
     */
    private String anonymousUID;
    /**
     * False until the first STATE_INITIALIZED plays the intro; afterwards STATE_INITIALIZED puts
     * the last panel back without animating.
     */
    private boolean animationDone = false;
    /**
     * Set when a user with a phone number was already signed in at startup, so
     * STATE_SIGNIN_SUCCESS replays the logo with the progress bar while the record loads.
     */
    private boolean userSignedIn = false;
    /**
     * Receives the '#'-joined record built in retrieveUserData, which then hands it to
     * MainActivity as the 'data' extra.
     */
    private String retrievedData = "No data";
    /**
     * Set when onStart finds no connection. A tap on the no-connection panel then reruns the whole
     * startup; without it the panel came from STATE_SIGNIN_SUCCESS and a tap only reloads the
     * record.
     */
    private boolean onStart = false;
    /**
     * Filled by queryReferralCode with the referrer's username, the referral code typed and the
     * new user's generated code, in that order; storeUserInformationToDatabase reads indexes 0, 1
     * and 2.
     */
    private ArrayList<String> referralArray = new ArrayList<String>();
    /**
     * Shared by every database write; it shows the error message and its cause in a long toast.
     */
    private OnFailureListener onFailureListener;
    private String tryingToSignInUsername;
    /**
     * Anonymous user kept so onPause can delete it and the sign-in methods can log it.
     */
    private FirebaseUser anonymous;
    /**
     * Holds 'login', 'forgot', 'register' or 'verification'. Failure paths switch on it to decide
     * which panel to bring back, and each switch sends values it does not name to its default
     * panel.
     */
    private String lastShownPanel;

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is set, ahead of any other setup work.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_landing);

        // The saved flags are read here as well as by the framework, because the framework's own
        // restore call comes after onStart, and onStart already runs setupThings, which needs
        // mVerificationInProgress, mSigningInProgress and lastShownPanel.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // Every panel and control is looked up before any other method runs; the setup calls below
        // and every click handler assume these fields are set.
        logoPart1 = findViewById(R.id.logo1);
        logoPart2 = findViewById(R.id.logo2);
        bigProgressBar = findViewById(R.id.bigprogressbar);
        bigProgressBar.setColorSchemeResources(android.R.color.holo_red_light);
        noConnectionPanel = findViewById(R.id.no_connection_layout);
        loginPanel = findViewById(R.id.loginpanel);
        forgotPasswordPanel = findViewById(R.id.forgotpasswordpanel);
        registerPanel = findViewById(R.id.registerpanel);
        verificationPanel = findViewById(R.id.verificationpanel);
        signIn = findViewById(R.id.signin);
        signUpNowButton = findViewById(R.id.signupnow);
        tapRightHereButton = findViewById(R.id.taprighthere);
        showSecurityQuestionButton = findViewById(R.id.showsecurityquestion);
        resetButton = findViewById(R.id.reset);
        signUpButton = findViewById(R.id.signup);
        signInHereButton = findViewById(R.id.signinhere);
        resendCodeButton = findViewById(R.id.resendcode);
        verifyButton = findViewById(R.id.verify);
        phoneNumberLoginEditText = findViewById(R.id.phonenumberlogin);
        passwordLoginEditText = findViewById(R.id.passwordlogin);
        phoneNumberForgotPasswordEditText = findViewById(R.id.phonenumberforgotpassword);
        securityQuestionAnswerEditText = findViewById(R.id.securityquestionanswer);
        newPasswordEditText = findViewById(R.id.newpassword);
        newPasswordConfirmEditText = findViewById(R.id.confirmnewpassword);
        securityQuestionAnswerRegisterEditText = findViewById(R.id.securityquestionanswerregister);
        usernameEditText = findViewById(R.id.username);
        phoneNumberRegisterEditText = findViewById(R.id.phonenumbersignup);
        referralCodeEditText = findViewById(R.id.referralcode);
        passwordRegisterEditText = findViewById(R.id.passwordregister);
        passwordConfirmEditText = findViewById(R.id.confirmpassword);
        termsAndConditionsCheckBox = findViewById(R.id.termsandconditions);
        verificationCodeEditText = findViewById(R.id.verificationcode);
        termsAndConditionsTextView = findViewById(R.id.termsandconditionstext);
        securityQuestionTextView = findViewById(R.id.securityquestion);
        securityQuestionsSpinner = findViewById(R.id.securityquestions);

        // The spinner needs its adapter before clearInputData or the sign-up flow reads the
        // selected question.
        setupSpinner();

        // The root reference is taken and the database is put offline at once; each query method
        // calls goOnline before querying and goOffline in its onDataChange, so the connection is
        // open only while a request is pending.
        myRef = FirebaseDatabase.getInstance().getReference();
        FirebaseDatabase.getInstance().goOffline();

        setupDatabaseWriteFailureListener();

        // Read once and reused by checkIfDeviceAlreadyRegistered and
        // storeUserInformationToDatabase.
        ANDROID_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        mAuth = FirebaseAuth.getInstance();
        // The listener only logs the current uid on each auth change; no flow depends on it.
        mAuth.addAuthStateListener(new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    Log.d(TAG, "user in listener: " + FirebaseAuth.getInstance().getCurrentUser());
                } else {
                    Log.d(TAG, "user in listener: " + FirebaseAuth.getInstance().getCurrentUser().getUid());
                }
            }
        });
        // Registers this instance with the static setters so token refreshes and incoming messages
        // reach onTokenRefreshed and onMessageReceived; onResume repeats this.
        MyFirebaseInstanceIdService.setOnTokenRefreshedListener(this);
        FirebaseMessaging.setOnMessageReceivedListener(this);
        // getToken may return null before a token exists; in that case the value arrives later
        // through onTokenRefreshed.
        if (FirebaseInstanceId.getInstance().getToken() != null)
            notificationToken = FirebaseInstanceId.getInstance().getToken();
        // mCallbacks must exist before any verifyPhoneNumber call, and configureClicks wires
        // buttons that can start one.
        setupPhoneAuthProviderCallbacks();
        configureClicks();
    }

    /**
     * Loads the question list from the resource array into the spinner and tracks the chosen text
     * in selectedQuestion.
     */
    private void setupSpinner() {
        adapter = ArrayAdapter.createFromResource(this, R.array.questions,
                R.layout.support_simple_spinner_dropdown_item);
        securityQuestionsSpinner.setAdapter(adapter);
        // Set to the first item up front so a sign-up made without touching the spinner still
        // stores a question.
        selectedQuestion = (String) adapter.getItem(0);
        securityQuestionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Appending an empty string turns the adapter item, a CharSequence, into a String.
                selectedQuestion = parent.getItemAtPosition(position) + "";
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Plays the intro: logoPart1 grows from scale 0 to 1 over 500 ms, then logoPart2 slides in
     * over 500 ms, a 3-second pause follows, and both logos fly 2500 px upward. With
     * alreadySignedIn false the login panel then slides in; with true the progress bar grows
     * instead while the record loads. setInitialUIStatus runs first so every animation starts from
     * the same offsets.
     */
    public void fade(final boolean alreadySignedIn) {
        setInitialUIStatus();
        logoPart1.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // setInitialUIStatus places logoPart2 1400 px to the right, so moving it by -1400
                // brings it back to its layout position.
                logoPart2.animate().translationXBy(-1400).setDuration(500);
                // Serves only as a 3-second delay: the one-second ticks do nothing and the work
                // happens in onFinish.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // animate() hands back the same animator object for a view, so the
                        // listener set on logoPart1 would otherwise stay attached and its
                        // onAnimationEnd would start this whole sequence again when the upward
                        // move ends; clearing it stops that loop.
                        logoPart1.animate().setListener(null).translationY(-2500).setDuration(500);
                        logoPart2.animate().setListener(null).translationY(-2500).setDuration(500);
                        // The login panel starts 2600 px below its place and slides up to
                        // translation 0 over 600 ms; the progress bar grows from scale 0 to 1
                        // instead when the user is already signed in.
                        if (!alreadySignedIn) {
                            loginPanel.setVisibility(View.VISIBLE);
                            loginPanel.animate().translationY(0).setDuration(600);
                        } else {
                            bigProgressBar.setVisibility(View.VISIBLE);
                            bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        }
                    }
                }.start();
            }
        });
    }

    /**
     * Puts every view in the pose the animations start from: logoPart1 at scale 0, logoPart2
     * shifted 1400 px right, the progress bar at scale 0, the login panel hidden 2600 px down, and
     * the other panels hidden at scale 0 so they can later grow back to 1.
     */
    private void setInitialUIStatus() {
        logoPart1.setScaleX(0);
        logoPart1.setScaleY(0);
        logoPart2.setTranslationX(1400);
        bigProgressBar.setScaleX(0);
        bigProgressBar.setScaleY(0);
        noConnectionPanel.setVisibility(View.INVISIBLE);
        loginPanel.setVisibility(View.INVISIBLE);
        loginPanel.setTranslationY(2600);
        forgotPasswordPanel.setScaleX(0);
        forgotPasswordPanel.setScaleY(0);
        forgotPasswordPanel.setVisibility(View.INVISIBLE);
        registerPanel.setScaleX(0);
        registerPanel.setScaleY(0);
        registerPanel.setVisibility(View.INVISIBLE);
        verificationPanel.setScaleX(0);
        verificationPanel.setScaleY(0);
        verificationPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the one failure listener attached to every write in this screen, so a rejected write
     * is reported with its message and cause.
     */
    private void setupDatabaseWriteFailureListener() {
        onFailureListener = new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Toast.makeText(LandingActivity.this,
                        e.getMessage() + ". Reason is: " + e.getCause(),
                        Toast.LENGTH_LONG).show();
            }
        };
    }

    /**
     * Wires the three phone-verification outcomes: completion signs in directly, failure restores
     * the last panel and reports the error, and a sent code moves the screen to the verification
     * panel.
     */
    private void setupPhoneAuthProviderCallbacks() {
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.d(TAG, "verification complete: " + anonymous);
                mVerificationInProgress = false;
                updateUI(STATE_VERIFY_SUCCESS, credential);
                if (!dataConnectionAvailable(getApplicationContext())) {
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        // Only 'login' is named; every other value, including 'verification',
                        // brings back the register panel.
                        switch (lastShownPanel) {
                            case "login":
                                loginPanel.setVisibility(View.VISIBLE);
                                loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                break;
                            default:
                                registerPanel.setVisibility(View.VISIBLE);
                                registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                break;
                        }
                    }
                } else {
                    signInWithPhoneAuthCredential(credential);
                }
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Any failure ends the request phase, so setupThings will not request verification
                // again after recreation.
                mVerificationInProgress = false;
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    // Here 'login' and 'register' get their own panels and any other value gets
                    // the verification panel.
                    switch (lastShownPanel) {
                        case "login":
                            loginPanel.setVisibility(View.VISIBLE);
                            loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            break;
                        case "register":
                            registerPanel.setVisibility(View.VISIBLE);
                            registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            break;
                        default:
                            verificationPanel.setVisibility(View.VISIBLE);
                            verificationPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            break;
                    }
                }
                // Only bad credentials and exceeded quota produce a message; other failures only
                // restore the panel.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    Toast.makeText(LandingActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    Snackbar.make(findViewById(android.R.id.content), "Quota exceeded.", Snackbar.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // A sent code ends the request phase, so after recreation setupThings will not
                // send another.
                mVerificationInProgress = false;
                mVerificationId = verificationId;
                mResendToken = token;
                updateUI(STATE_CODE_SENT);
            }
        };
    }

    /**
     * Attaches every click handler. Most form buttons validate input first, then hide their panel
     * at scale 0 behind the progress bar and start a request whose callbacks bring a panel back;
     * the navigation buttons only swap panels and clear inputs.
     */
    private void configureClicks() {
        // Retry handler for the no-connection panel; it does nothing until dataConnectionAvailable
        // reports a connection.
        noConnectionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataConnectionAvailable(getApplicationContext())) {
                    // The onStart flag tells which path showed this panel: startup without a
                    // connection reruns setupThings with the logos visible, otherwise the sign-in
                    // already succeeded and only the record has to be loaded again.
                    if (onStart) {
                        logoPart1.setVisibility(View.VISIBLE);
                        logoPart2.setVisibility(View.VISIBLE);
                        setupThings();
                    } else {
                        noConnectionPanel.setVisibility(View.INVISIBLE);
                        bigProgressBar.setVisibility(View.VISIBLE);
                        bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        retrieveUserData();
                    }
                }
            }
        });
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                Log.d(TAG, "Sign in button: " + anonymous);
                // Phone format is checked first, then a non-empty password, then the connection;
                // the first failing check ends the handler.
                String phoneNumber = phoneNumberLoginEditText.getText().toString();
                String password = passwordLoginEditText.getText().toString();
                if (!validatePhoneNumber(phoneNumber)) {
                    phoneNumberLoginEditText.setError("Invalid phone number");
                } else if (password.length() == 0) {
                    passwordLoginEditText.setError("Enter your password");
                } else if (dataConnectionAvailable(getApplicationContext())) {
                    // The panel is set straight to scale 0 rather than animated, so the failure
                    // paths in queryPhoneNumber can grow it back to 1.
                    loginPanel.setScaleX(0.0f);
                    loginPanel.setScaleY(0.0f);
                    loginPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    queryPhoneNumber(phoneNumber, password);
                }
            }
        });
        signUpNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection the tap does nothing beyond the snackbar from
                // dataConnectionAvailable.
                if (dataConnectionAvailable(getApplicationContext())) {
                    clearInputData();
                    // Running the shrink animation and then making the panel invisible leaves it
                    // at scale 0, the state from which later reveals grow it back.
                    loginPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                    loginPanel.setVisibility(View.INVISIBLE);
                    forgotPasswordPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                    forgotPasswordPanel.setVisibility(View.INVISIBLE);
                    registerPanel.setVisibility(View.VISIBLE);
                    registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    verificationPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                    verificationPanel.setVisibility(View.INVISIBLE);
                    lastShownPanel = "register";
                    // On the first visit the register panel is hidden again behind the progress
                    // bar until the device lookup answers, since that answer decides whether
                    // sign-up is refused.
                    if (!registeredPhoneCheckExecuted) {
                        registerPanel.setScaleX(0);
                        registerPanel.setScaleY(0);
                        registerPanel.setVisibility(View.INVISIBLE);
                        bigProgressBar.setVisibility(View.VISIBLE);
                        bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        checkIfDeviceAlreadyRegistered();
                    }
                }
            }
        });
        // Opens the reset panel without a connection check; its two buttons check the connection
        // when pressed.
        tapRightHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputData();
                forgotPasswordPanel.setVisibility(View.VISIBLE);
                forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                loginPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                loginPanel.setVisibility(View.INVISIBLE);
                registerPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                registerPanel.setVisibility(View.INVISIBLE);
                verificationPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                verificationPanel.setVisibility(View.INVISIBLE);
                lastShownPanel = "forgot";
            }
        });
        // Validates the typed number, then fetches the record's security question through
        // querySecurity, which fills the question text and brings the reset panel back.
        showSecurityQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (!validatePhoneNumber(phoneNumberForgotPasswordEditText.getText().toString())) {
                    phoneNumberForgotPasswordEditText.setError("Invalid Phone number");
                } else if (dataConnectionAvailable(getApplicationContext())) {
                    forgotPasswordPanel.setScaleX(0);
                    forgotPasswordPanel.setScaleY(0);
                    forgotPasswordPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    querySecurity(phoneNumberForgotPasswordEditText.getText().toString());
                }
            }
        });
        // Shows the terms text from resources in a dialog whose only button dismisses it.
        termsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder termsAndConditionsAlert = new AlertDialog.Builder(LandingActivity.this);
                termsAndConditionsAlert.setTitle("Terms and Conditions");
                termsAndConditionsAlert.setMessage(R.string.terms_and_conditions);
                termsAndConditionsAlert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG, "terms and conditions dismissed");
                    }
                });

                termsAndConditionsAlert.show();
            }
        });
        // Needs a shown question and a typed answer before calling resetPassword; the new-password
        // checks run inside resetPassword after the record is fetched.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // An empty question text means querySecurity has not yet found the number, so
                // there is nothing to check the answer against.
                if (securityQuestionTextView.getText().length() == 0) {
                    Toast.makeText(LandingActivity.this, "Tap the show security question button above", Toast.LENGTH_LONG).show();
                } else if (securityQuestionAnswerEditText.getText().length() == 0) {
                    securityQuestionAnswerEditText.setError("Enter an answer");
                } else if (dataConnectionAvailable(getApplicationContext())) {
                    forgotPasswordPanel.setScaleX(0);
                    forgotPasswordPanel.setScaleY(0);
                    forgotPasswordPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    resetPassword(phoneNumberForgotPasswordEditText.getText().toString());
                }
            }
        });
        // Returns to the login panel, clearing every form so fields from another flow do not carry
        // over.
        signInHereButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearInputData();
                loginPanel.setVisibility(View.VISIBLE);
                loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                forgotPasswordPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                forgotPasswordPanel.setVisibility(View.INVISIBLE);
                registerPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                registerPanel.setVisibility(View.INVISIBLE);
                verificationPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                verificationPanel.setVisibility(View.INVISIBLE);
                lastShownPanel = "login";
            }
        });

        // Starts registration. The checks run in this order: device already registered, security
        // answer, username present, forbidden username characters, connection; then the chain
        // continues asynchronously through checkUsernameUniqueness, checkPhoneNumberUniqueness,
        // queryReferralCode when a code is typed, and startPhoneNumberVerification.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                // signUp is raised before the checks and lowered by each one that fails;
                // referralArray is emptied so entries from an earlier attempt do not reach
                // storeUserInformationToDatabase.
                signUp = true;
                referralArray.clear();
                if (registeredPhone) {
                    signUp = false;
                    Toast.makeText(LandingActivity.this, "Device Already Registered", Toast.LENGTH_LONG).show();
                } else if (securityQuestionAnswerRegisterEditText.getText().length() == 0) {
                    signUp = false;
                    // Asks the field's parent to bring the field into focus before showing the
                    // error on it; the other checks below do the same.
                    securityQuestionAnswerRegisterEditText.getParent().requestChildFocus(
                            securityQuestionAnswerRegisterEditText,
                            securityQuestionAnswerRegisterEditText);
                    securityQuestionAnswerRegisterEditText.setError("Enter an answer");
                } else if (usernameEditText.getText().length() == 0) {
                    signUp = false;
                    usernameEditText.getParent().requestChildFocus(
                            usernameEditText,
                            usernameEditText);
                    usernameEditText.setError("Enter a username");
                } else if (usernameEditText.getText().toString().contains(".") ||
                        usernameEditText.getText().toString().contains("#") ||
                        usernameEditText.getText().toString().contains("$") ||
                        usernameEditText.getText().toString().contains("[") ||
                        usernameEditText.getText().toString().contains("]") ||
                        usernameEditText.getText().toString().contains("/")) {
                    // Realtime Database keys may not contain '.', '#', '$', '[', ']' or '/', and
                    // the username becomes the record's key through myRef.child(username), so such
                    // names are refused here.
                    signUp = false;
                    usernameEditText.getParent().requestChildFocus(
                            usernameEditText,
                            usernameEditText);
                    usernameEditText.setError("Username cannot contain: ., $, #, [, ] or /");
                } else {
                    // The progress bar replaces the panel before the connection check, so an
                    // offline tap swaps the panel back at once and clears signUp.
                    registerPanel.setScaleX(0);
                    registerPanel.setScaleY(0);
                    registerPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    if (!dataConnectionAvailable(getApplicationContext())) {
                        signUp = false;
                        if (bigProgressBar.isShown()) {
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            registerPanel.setVisibility(View.VISIBLE);
                            registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        }
                    } else {
                        checkUsernameUniqueness(usernameEditText.getText().toString());
                    }
                }
            }
        });
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                String code = verificationCodeEditText.getText().toString();
                // An empty code is refused before any request; any other text is sent and a wrong
                // code is reported by the sign-in callback.
                if (TextUtils.isEmpty(code)) {
                    verificationCodeEditText.setError("Invalid code");
                } else {
                    verificationPanel.setScaleX(0);
                    verificationPanel.setScaleY(0);
                    verificationPanel.setVisibility(View.INVISIBLE);
                    bigProgressBar.setVisibility(View.VISIBLE);
                    bigProgressBar.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    if (!dataConnectionAvailable(getApplicationContext())) {
                        if (bigProgressBar.isShown()) {
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            verificationPanel.setVisibility(View.VISIBLE);
                            verificationPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        }
                    } else {
                        // Uses the id from the most recent onCodeSent;
                        // signInWithPhoneAuthCredential restores a panel and shows a toast if the
                        // code is rejected.
                        verifyPhoneNumberWithCode(mVerificationId, code);
                    }
                }
            }
        });
        // Requests another SMS using the token from onCodeSent. Offline, the verification panel is
        // brought back only if the progress bar is showing.
        resendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                if (!dataConnectionAvailable(getApplicationContext())) {
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        verificationPanel.setVisibility(View.VISIBLE);
                        verificationPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                } else {
                    // clearInputData empties the login number whenever the register panel opens,
                    // so an empty login field means the code belongs to a sign-up and the register
                    // number is used.
                    if (phoneNumberLoginEditText.getText().toString().length() == 0) {
                        resendVerificationCode(phoneNumberRegisterEditText.getText().toString(), mResendToken);
                    } else {
                        resendVerificationCode(phoneNumberLoginEditText.getText().toString(), mResendToken);

                    }
                }
            }
        });
    }

    /**
     * First asynchronous step of sign-up: a record whose 'Username' equals the input means the
     * name is taken. Otherwise the register number's format and the connection are checked before
     * checkPhoneNumberUniqueness continues the chain; every failure clears signUp and brings the
     * register panel back.
     */
    private void checkUsernameUniqueness(String inputUsername) {
        FirebaseDatabase.getInstance().goOnline();
        Query usernameQuery = myRef.orderByChild("Username").equalTo(inputUsername);
        usernameQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                // A non-null value means at least one record matched the username.
                if (dataSnapshot.getValue() != null) {
                    signUp = false;
                    usernameEditText.getParent().requestChildFocus(
                            usernameEditText,
                            usernameEditText);
                    usernameEditText.setError("Username already taken");
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                } else if (!validatePhoneNumber(phoneNumberRegisterEditText.getText().toString())) {
                    // The phone format is checked only after the name proves free, so this error
                    // can follow a network round trip.
                    signUp = false;
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    phoneNumberRegisterEditText.getParent().requestChildFocus(
                            phoneNumberRegisterEditText,
                            phoneNumberRegisterEditText);
                    phoneNumberRegisterEditText.setError("Invalid Phone number");
                } else if (!dataConnectionAvailable(getApplicationContext())) {
                    signUp = false;
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                } else {
                    checkPhoneNumberUniqueness(phoneNumberRegisterEditText.getText().toString());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                signUp = false;
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    registerPanel.setVisibility(View.VISIBLE);
                    registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                }
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Resets every input, error mark, the question spinner and the terms box. The resend and
     * setupThings choices depend on which phone field is empty, so panel switches call this to
     * leave only the active flow's fields filled.
     */
    private void clearInputData() {
        phoneNumberLoginEditText.setText("");
        passwordLoginEditText.setText("");
        phoneNumberForgotPasswordEditText.setText("");
        securityQuestionTextView.setText("");
        securityQuestionAnswerEditText.setText("");
        newPasswordEditText.setText("");
        newPasswordConfirmEditText.setText("");
        securityQuestionAnswerRegisterEditText.setText("");
        usernameEditText.setText("");
        phoneNumberRegisterEditText.setText("");
        referralCodeEditText.setText("");
        passwordRegisterEditText.setText("");
        passwordConfirmEditText.setText("");
        // Resets both the spinner and selectedQuestion, since the spinner's listener may not fire
        // for a selection that does not change.
        securityQuestionsSpinner.setSelection(0);
        selectedQuestion = (String) adapter.getItem(0);
        termsAndConditionsCheckBox.setChecked(false);

        // Errors are cleared separately, so the next panel shown does not carry error icons from
        // the last one.
        phoneNumberLoginEditText.setError(null);
        passwordLoginEditText.setError(null);
        phoneNumberForgotPasswordEditText.setError(null);
        securityQuestionTextView.setError(null);
        securityQuestionAnswerEditText.setError(null);
        newPasswordEditText.setError(null);
        newPasswordConfirmEditText.setError(null);
        securityQuestionAnswerRegisterEditText.setError(null);
        usernameEditText.setError(null);
        phoneNumberRegisterEditText.setError(null);
        referralCodeEditText.setError(null);
        passwordRegisterEditText.setError(null);
        passwordConfirmEditText.setError(null);
    }

    /**
     * The emptiness test comes first so isIndianPhoneNumber can read charAt(0) without an index
     * error on an empty string.
     */
    private boolean validatePhoneNumber(String phoneNumber) {
        return !TextUtils.isEmpty(phoneNumber) && isIndianPhoneNumber(phoneNumber);
    }

    /**
     * Checks only the first character and the length: a leading '0' needs 11 characters, any other
     * start needs 10, and the first character must be '7', '8', '9' or '0'. For example
     * '9876543210' passes, '09876543210' passes, '6123456789' fails on its first digit and '0987'
     * fails on length.
     */
    private boolean isIndianPhoneNumber(String phoneNumber) {
        return (phoneNumber.charAt(0) == '0' ? phoneNumber.length() == 11 : phoneNumber.length() == 10) &&
                (phoneNumber.charAt(0) == '7' || phoneNumber.charAt(0) == '8' || phoneNumber.charAt(0) == '0' || phoneNumber.charAt(0) == '9');
    }

    /**
     * Looks up the record whose 'Phone number' matches the typed number and compares its stored
     * password with the input. A match starts SMS verification for the same number; a mismatch or
     * missing record brings the login panel back with one shared message.
     */
    private void queryPhoneNumber(final String phoneNumber, final String inputPassword) {
        FirebaseDatabase.getInstance().goOnline();
        final String number;
        // Builds the stored form of the number: '09876543210' becomes '209876543210' and
        // '9876543210' becomes '919876543210', the same text storeUserInformationToDatabase writes
        // from phoneNumberString.
        if (phoneNumber.charAt(0) == '0') {
            number = "2" + phoneNumber;
        } else {
            number = "91" + phoneNumber;
        }
        Query phoneNumberQuery = myRef.orderByChild("Phone number")
                .equalTo(number);

        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    String retrievedPassword = "";
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // If several records share the number, the loop keeps the password and
                    // username of the last one.
                    for (DataSnapshot child : data) {
                        retrievedPassword = child.child("Password").getValue(String.class);
                        tryingToSignInUsername = child.child("Username").getValue(String.class);
                    }
                    if (inputPassword.equals(retrievedPassword)) {
                        // The connection is checked again because the lookup is asynchronous and
                        // the network may have dropped meanwhile.
                        if (!dataConnectionAvailable(getApplicationContext())) {
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                loginPanel.setVisibility(View.VISIBLE);
                                loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            }
                        } else {
                            Log.d(TAG, "queryphone: " + anonymous);
                            // The typed number is passed without its prefix;
                            // startPhoneNumberVerification adds '+' and the same prefix.
                            startPhoneNumberVerification(phoneNumber);
                        }
                    } else {
                        if (bigProgressBar.isShown()) {
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            loginPanel.setVisibility(View.VISIBLE);
                            loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        }
                        Toast.makeText(LandingActivity.this, "Wrong Phone number or password", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No matching record gives the same message as a wrong password.
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        loginPanel.setVisibility(View.VISIBLE);
                        loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    Toast.makeText(LandingActivity.this, "Wrong Phone number or password", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query returns to the login panel and shows the database error text.
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    loginPanel.setVisibility(View.VISIBLE);
                    loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                }
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Finds the record for the typed number and shows its security question, which enables the
     * reset button; an unknown number keeps the question empty and shows a toast.
     */
    private void querySecurity(final String phoneNumber) {
        FirebaseDatabase.getInstance().goOnline();
        final String number;
        // Same prefix rule as queryPhoneNumber, so the query matches the stored 'Phone number'
        // text.
        if (phoneNumber.charAt(0) == '0') {
            number = "2" + phoneNumber;
        } else {
            number = "91" + phoneNumber;
        }
        Query phoneNumberQuery = myRef.orderByChild("Phone number")
                .equalTo(number);

        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // Each matching record overwrites the question text, so the last match wins.
                    for (DataSnapshot child : data) {
                        String retrievedSecurityQuestion = child.child("Security question").getValue(String.class);
                        securityQuestionTextView.setText(retrievedSecurityQuestion);
                        if (bigProgressBar.isShown()) {
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            forgotPasswordPanel.setVisibility(View.VISIBLE);
                            forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            lastShownPanel = "forgot";
                        }
                    }
                } else {
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        forgotPasswordPanel.setVisibility(View.VISIBLE);
                        forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        lastShownPanel = "forgot";
                    }
                    Toast.makeText(LandingActivity.this, "Unregistered phone number", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    forgotPasswordPanel.setVisibility(View.VISIBLE);
                    forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    lastShownPanel = "forgot";
                }
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the record again, compares the stored security answer with the typed one, then
     * checks the new password fields and, when both pass, writes the new value into the record's
     * 'Password' child. Each failure brings the reset panel back with a message.
     */
    private void resetPassword(final String phoneNumber) {
        FirebaseDatabase.getInstance().goOnline();
        final String number;
        if (phoneNumber.charAt(0) == '0') {
            number = "2" + phoneNumber;
        } else {
            number = "91" + phoneNumber;
        }
        Query phoneNumberQuery = myRef.orderByChild("Phone number")
                .equalTo(number);

        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // Only the last matching record's answer and username survive the loop.
                    String currentAnswer = "";
                    String username = "";
                    for (DataSnapshot child : data) {
                        currentAnswer = child.child("Security answer").getValue(String.class);
                        username = child.child("Username").getValue(String.class);
                    }
                    // The answer must match exactly, including case and spaces.
                    if (securityQuestionAnswerEditText.getText().toString().equals(currentAnswer)) {
                        // These two checks hide the progress bar without testing isShown, unlike
                        // the other failure paths.
                        if (newPasswordEditText.getText().length() == 0) {
                            newPasswordEditText.setError("Enter the new password");
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            forgotPasswordPanel.setVisibility(View.VISIBLE);
                            forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        } else if (!newPasswordConfirmEditText.getText().toString().equals(newPasswordEditText.getText().toString())) {
                            newPasswordConfirmEditText.setError("Passwords don't match");
                            newPasswordEditText.setError("Passwords don't match");
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            forgotPasswordPanel.setVisibility(View.VISIBLE);
                            forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        } else if (dataConnectionAvailable(getApplicationContext())) {
                            // The record is addressed by username, so the write runs only when one
                            // was read.
                            if (username != null) {
                                // onDataChange took the database offline, so it has to go online
                                // again for the write; the success listener goes offline
                                // afterwards.
                                FirebaseDatabase.getInstance().goOnline();
                                myRef.child(username).child("Password")
                                        .setValue(newPasswordEditText.getText().toString())
                                        .addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        FirebaseDatabase.getInstance().goOffline();
                                        Snackbar.make(findViewById(android.R.id.content), "Password successfully reset.", Snackbar.LENGTH_LONG).show();
                                    }
                                });
                                // The login panel returns right away; the success snackbar appears
                                // later when the write completes, and a rejected write is reported
                                // by onFailureListener.
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                loginPanel.setVisibility(View.VISIBLE);
                                loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                lastShownPanel = "login";
                            }
                        }
                    } else {
                        if (bigProgressBar.isShown()) {
                            bigProgressBar.setVisibility(View.INVISIBLE);
                            forgotPasswordPanel.setVisibility(View.VISIBLE);
                            forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            lastShownPanel = "forgot";
                        }
                        Toast.makeText(LandingActivity.this, "Wrong security answer ", Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        forgotPasswordPanel.setVisibility(View.VISIBLE);
                        forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                        lastShownPanel = "forgot";
                    }
                    Toast.makeText(LandingActivity.this, "Unregistered phone number", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    forgotPasswordPanel.setVisibility(View.VISIBLE);
                    forgotPasswordPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    lastShownPanel = "forgot";
                }
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Queries for any record holding this device's ANDROID_ID. A match sets registeredPhone, which
     * makes the sign-up button refuse registration; either way the register panel is then shown.
     */
    private void checkIfDeviceAlreadyRegistered() {
        FirebaseDatabase.getInstance().goOnline();
        Query queryAndroidID = myRef.orderByChild("ANDROID_ID")
                .equalTo(ANDROID_ID);
        queryAndroidID.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                // Marked as done only on success, so after onCancelled the next tap on sign-up-now
                // runs the lookup again.
                registeredPhoneCheckExecuted = true;
                if (dataSnapshot.getValue() != null) {
                    // registeredPhone is only ever raised here; nothing in this screen lowers it.
                    registeredPhone = true;
                }
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    registerPanel.setVisibility(View.VISIBLE);
                    registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed lookup returns to the login panel rather than the register panel.
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    loginPanel.setVisibility(View.VISIBLE);
                    loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    lastShownPanel = "login";
                }
                Toast.makeText(LandingActivity.this, databaseError.getMessage() + " / " + databaseError.getDetails(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Second asynchronous step of sign-up: an existing record with the number refuses it. Then the
     * referral code length, the password, its confirmation, the terms box and the connection are
     * checked in order, and the chain goes on to queryReferralCode or straight to
     * startPhoneNumberVerification.
     */
    private void checkPhoneNumberUniqueness(final String phoneNumber) {
        FirebaseDatabase.getInstance().goOnline();
        final String number;
        // Same prefix rule as queryPhoneNumber, so '9876543210' is looked up as '919876543210'.
        if (phoneNumber.charAt(0) == '0') {
            number = "2" + phoneNumber;
        } else {
            number = "91" + phoneNumber;
        }
        Query phoneNumberQuery = myRef.orderByChild("Phone number")
                .equalTo(number);

        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    signUp = false;
                    phoneNumberRegisterEditText.getParent().requestChildFocus(
                            phoneNumberRegisterEditText,
                            phoneNumberRegisterEditText);
                    phoneNumberRegisterEditText.setError("Already registered phone number");
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                } else if (referralCodeEditText.getText().toString().length() > 0 &&
                        referralCodeEditText.getText().toString().length() != 10) {
                    // A typed referral code must be exactly 10 characters, the length
                    // createReferralCodeForUser produces; an empty field skips the referral step.
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    signUp = false;
                    referralCodeEditText.getParent().requestChildFocus(
                            referralCodeEditText,
                            referralCodeEditText);
                    referralCodeEditText.setError("Referral code must be 10 digits");
                } else if (passwordRegisterEditText.getText().length() == 0) {
                    // Both password checks run only after the number proved new, so they come
                    // after a network round trip.
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    signUp = false;
                    passwordRegisterEditText.getParent().requestChildFocus(
                            passwordRegisterEditText,
                            passwordRegisterEditText);
                    passwordRegisterEditText.setError("Enter a password");
                } else if (!passwordRegisterEditText.getText().toString().equals(passwordConfirmEditText.getText().toString())) {
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    signUp = false;
                    passwordRegisterEditText.getParent().requestChildFocus(
                            passwordRegisterEditText,
                            passwordRegisterEditText);
                    passwordRegisterEditText.setError("Passwords don't match");
                    passwordConfirmEditText.setError("Passwords don't match");
                } else if (!termsAndConditionsCheckBox.isChecked()) {
                    // The terms box must be ticked; its error mark is set on the checkbox itself.
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    signUp = false;
                    termsAndConditionsCheckBox.getParent().requestChildFocus(
                            termsAndConditionsCheckBox,
                            termsAndConditionsCheckBox);
                    termsAndConditionsCheckBox.setError("You have to agree to the terms and conditions");
                } else if (!dataConnectionAvailable(getApplicationContext())) {
                    // The connection is checked again because the lookup was asynchronous.
                    signUp = false;
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                } else {
                    // With a code the chain continues in queryReferralCode, which starts
                    // verification once the referrer is found; without one, verification starts
                    // here with the register number.
                    if (!referralCodeEditText.getText().toString().equals("")) {
                        String parentReferralCode = referralCodeEditText.getText().toString();
                        if (parentReferralCode.length() == 10) {
                            queryReferralCode(parentReferralCode);
                        } else {
                            signUp = false;
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                registerPanel.setVisibility(View.VISIBLE);
                                registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                            }
                            referralCodeEditText.setError("Referral code is 10 digits");
                        }
                    } else {
                        startPhoneNumberVerification(phoneNumberRegisterEditText.getText().toString());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query only shows the database error text.
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Adds '+' and the prefix to the number and asks Firebase to send an SMS code with a 60-second
     * timeout, binding the callbacks to this activity. The outcome arrives in mCallbacks, and
     * phoneNumberString keeps the prefixed number for storing and for retrieveUserData.
     */
    private void startPhoneNumberVerification(String phoneNumber) {
        // A leading '0' gets '+2', anything else '+91': '09876543210' becomes '+209876543210' and
        // '9876543210' becomes '+919876543210'.
        phoneNumberString = phoneNumber.charAt(0) == '0' ? "+2" + phoneNumber : "+91" + phoneNumber;
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumberString,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks);        // OnVerificationStateChangedCallbacks
        // Raised after the request is made; onCodeSent, onVerificationCompleted and
        // onVerificationFailed lower it.
        mVerificationInProgress = true;
    }

    /**
     * Combines the stored verification id with the typed code into a credential and signs in with
     * it, so a wrong code surfaces as a failed sign-in.
     */
    private void verifyPhoneNumberWithCode(String verificationId, String code) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Links the phone credential to the anonymous user held in anonymous instead of signing in as
     * a separate user; the result handling matches signInWithPhoneAuthCredential.
     */
    private void signInWithLinkingToPhoneAuthCredential(final PhoneAuthCredential credential) {
        mSigningInProgress = true;
        Log.d(TAG, "linking: " + anonymous);
        // Passing the activity scopes the completion listener to it, so the listener is removed
        // when the activity stops.
        anonymous.linkWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            mSigningInProgress = false;
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = task.getResult().getUser();
                            // For a sign-up the record is written before STATE_SIGNIN_SUCCESS
                            // queries it, and signUp is cleared so a later sign-in writes nothing;
                            // offline, the register panel returns and signUp stays true.
                            if (signUp) {
                                if (!dataConnectionAvailable(getApplicationContext())) {
                                    if (bigProgressBar.isShown()) {
                                        bigProgressBar.setVisibility(View.INVISIBLE);
                                        registerPanel.setVisibility(View.VISIBLE);
                                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                    }
                                } else {
                                    storeUserInformationToDatabase();
                                    signUp = false;
                                }
                            }
                            updateUI(STATE_SIGNIN_SUCCESS, user);
                        } else {
                            mSigningInProgress = false;
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                // Same panel restore as onVerificationFailed: 'login' and
                                // 'register' get their own panels, anything else the verification
                                // panel.
                                switch (lastShownPanel) {
                                    case "login":
                                        loginPanel.setVisibility(View.VISIBLE);
                                        loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                        break;
                                    case "register":
                                        registerPanel.setVisibility(View.VISIBLE);
                                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                        break;
                                    default:
                                        verificationPanel.setVisibility(View.VISIBLE);
                                        verificationPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                        break;
                                }
                            }
                            // Every failure is reported as a wrong code, whatever its cause.
                            Toast.makeText(LandingActivity.this, "Wrong verification code", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Signs in with the phone credential. On success a pending sign-up writes the new record
     * first, then STATE_SIGNIN_SUCCESS loads the record and opens the main screen; on failure the
     * last panel returns with a wrong-code toast.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mSigningInProgress = true;
        // The completion listener is bound to this activity, so it is dropped if the activity
        // stops before the sign-in finishes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            mSigningInProgress = false;
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = task.getResult().getUser();
                            // The record is written only while signUp is true, so a plain login
                            // never writes; the flag is cleared after writing so a later sign-in
                            // does not write again.
                            if (signUp) {
                                if (!dataConnectionAvailable(getApplicationContext())) {
                                    if (bigProgressBar.isShown()) {
                                        bigProgressBar.setVisibility(View.INVISIBLE);
                                        registerPanel.setVisibility(View.VISIBLE);
                                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                    }
                                } else {
                                    storeUserInformationToDatabase();
                                    signUp = false;
                                }
                            }
                            updateUI(STATE_SIGNIN_SUCCESS, user);
                        } else {
                            // The flag is cleared on failure as well, so setupThings will not
                            // retry the sign-in after recreation.
                            mSigningInProgress = false;
                            if (bigProgressBar.isShown()) {
                                bigProgressBar.setVisibility(View.INVISIBLE);
                                switch (lastShownPanel) {
                                    case "login":
                                        loginPanel.setVisibility(View.VISIBLE);
                                        loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                        break;
                                    case "register":
                                        registerPanel.setVisibility(View.VISIBLE);
                                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                        break;
                                    default:
                                        verificationPanel.setVisibility(View.VISIBLE);
                                        verificationPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                                        break;
                                }
                            }
                            Toast.makeText(LandingActivity.this, "Wrong verification code", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Writes a new user record under the typed username, one child per field, each with the shared
     * failure toast. Phone and referral data come from phoneNumberString and referralArray, and
     * the database goes offline when the last write, the referral code, succeeds.
     */
    private void storeUserInformationToDatabase() {
        FirebaseDatabase.getInstance().goOnline();
        // Computes tomorrow's date in the GMT+05:30 zone and formats it as day/month/year followed
        // by ',00:00:0'; MONTH is zero-based, hence the +1, so month index 2 prints as 3.
        TimeZone timeZone = TimeZone.getTimeZone("GMT+05:30");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.add(Calendar.DATE, 1);
        String refreshDate = calendar.get(Calendar.DATE) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR) + ",00:00:0";
        String username = usernameEditText.getText().toString();
        // Each field is a separate write, so some can succeed while others fail; they are not
        // applied as one update.
        myRef.child(username).child("Username").setValue(username).addOnFailureListener(onFailureListener);
        // Drops the leading '+', giving the form that every phone query in this screen matches.
        myRef.child(username).child("Phone number").setValue(phoneNumberString.substring(1)).addOnFailureListener(onFailureListener);
        myRef.child(username).child("Password").setValue(passwordRegisterEditText.getText().toString()).addOnFailureListener(onFailureListener);
        myRef.child(username).child("Security question").setValue(selectedQuestion).addOnFailureListener(onFailureListener);
        myRef.child(username).child("Security answer").setValue(securityQuestionAnswerRegisterEditText.getText().toString()).addOnFailureListener(onFailureListener);
        myRef.child(username).child("ANDROID_ID").setValue(ANDROID_ID).addOnFailureListener(onFailureListener);
        // Balances and charge start as the string '0'. Tasks, Withdraw history and My group start
        // as 'none'; retrieveUserData treats any String value in those three as an empty section.
        myRef.child(username).child("Own balance").setValue("0").addOnFailureListener(onFailureListener);
        myRef.child(username).child("Referral balance").setValue("0").addOnFailureListener(onFailureListener);
        myRef.child(username).child("Charge").setValue("0").addOnFailureListener(onFailureListener);
        myRef.child(username).child("Tasks").setValue("none").addOnFailureListener(onFailureListener);
        myRef.child(username).child("Next refresh").setValue(refreshDate).addOnFailureListener(onFailureListener);
        myRef.child(username).child("Withdraw history").setValue("none").addOnFailureListener(onFailureListener);
        myRef.child(username).child("My group").setValue("none").addOnFailureListener(onFailureListener);
        myRef.child(username).child("Notification token").setValue(notificationToken).addOnFailureListener(onFailureListener);
        myRef.child(username).child("Messages").setValue("").addOnFailureListener(onFailureListener);
        // referralArray holds the referrer's username, the typed code and the new user's code at
        // indexes 0 to 2, so it has three entries whenever it is non-empty.
        if (referralArray.size() > 0) {
            myRef.child(username).child("Parent Referral Code").setValue(referralArray.get(1)).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Referral code").setValue(referralArray.get(2)).addOnFailureListener(onFailureListener);
            // Adds the new user to the referrer's 'My group' map, keyed by the new username with
            // the new user's code as value; retrieveGroup later reads that map.
            myRef.child(referralArray.get(0)).child("My group").child(username).setValue(referralArray.get(2)).
                    addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Going offline waits for this last write; the earlier writes were queued
                    // before it.
                    FirebaseDatabase.getInstance().goOffline();
                }
            });
        } else {
            // Without referrer data the parent code is whatever the referral field holds, and a
            // freshly generated code becomes the user's own.
            myRef.child(username).child("Parent Referral Code").setValue(referralCodeEditText.getText().toString()).addOnFailureListener(onFailureListener);
            myRef.child(username).child("Referral code").setValue(createReferralCodeForUser()).addOnFailureListener(onFailureListener).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    FirebaseDatabase.getInstance().goOffline();
                }
            });
        }
    }

    /**
     * Third, optional step of sign-up: finds the record whose 'Referral code' equals the typed
     * code, stores the referrer data in referralArray and starts verification for the register
     * number; no match clears signUp and marks the field.
     */
    private void queryReferralCode(final String inputReferralCode) {
        FirebaseDatabase.getInstance().goOnline();
        Query referralCodeQuery = myRef.orderByChild("Referral code")
                .equalTo(inputReferralCode);
        referralCodeQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // Each matching record appends three entries and starts a verification
                    // request.
                    for (DataSnapshot child : data) {
                        referralArray.add(child.child("Username").getValue(String.class));
                        referralArray.add(inputReferralCode);
                        referralArray.add(createReferralCodeForUser());
                        startPhoneNumberVerification(phoneNumberRegisterEditText.getText().toString());
                    }
                } else {
                    // An unknown code ends the sign-up attempt and brings the register panel back
                    // with the error on the code field.
                    signUp = false;
                    if (bigProgressBar.isShown()) {
                        bigProgressBar.setVisibility(View.INVISIBLE);
                        registerPanel.setVisibility(View.VISIBLE);
                        registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                    }
                    referralCodeEditText.setError("Referral code not found");
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query ends the sign-up attempt and shows the database error text.
                signUp = false;
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                    registerPanel.setVisibility(View.VISIBLE);
                    registerPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                }
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the code again to the same prefixed number, passing the resend token from onCodeSent
     * so Firebase sends a new SMS; results arrive in mCallbacks.
     */
    private void resendVerificationCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        phoneNumberString = phoneNumber.charAt(0) == '0' ? "+2" + phoneNumber : "+91" + phoneNumber;
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumberString,        // Phone number to verify
                60,                 // Timeout duration
                TimeUnit.SECONDS,   // Unit of timeout
                this,               // Activity (for callback binding)
                mCallbacks,         // OnVerificationStateChangedCallbacks
                token);             // ForceResendingToken from callbacks
    }

    /**
     * Builds a 10-character code, each character drawn with java.util.Random from a 62-character
     * alphabet of digits, upper-case and lower-case letters; indexes 0, 10 and 36 give '0', 'A'
     * and 'a'.
     */
    private String createReferralCodeForUser() {
        String characters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int charCount = characters.length();
        Random rand = new Random();
        String str = "";
        for (int i = 0; i < 10; i++)
            str += characters.charAt(rand.nextInt(charCount));
        return str;
    }

    /**
     * Deletes the anonymous account when the screen pauses, provided anonymous still carries the
     * uid recorded for it.
     */
    @Override
    protected void onPause() {
        // anonymousUID is set together with anonymous on every path that sets anonymous, so equals
        // always has a value to compare.
        if (anonymous != null && anonymousUID.equals(anonymous.getUid())) {
            anonymous.delete();
        }
        super.onPause();
    }

    /**
     * Uses whoever is currently signed in with no credential; called for INITIALIZED and
     * CODE_SENT.
     */
    private void updateUI(int uiState) {
        updateUI(uiState, mAuth.getCurrentUser(), null);
    }

    /**
     * Chooses the start state from the current user. A non-empty phone number marks a signed-in
     * user and goes to STATE_SIGNIN_SUCCESS with that number; an empty number keeps the user as
     * anonymous; a null number records only the uid; with no user an anonymous sign-in is started.
     * All but the first end in STATE_INITIALIZED.
     */
    private void updateUI(FirebaseUser user) {
        if (user != null) {
            if (user.getPhoneNumber() != null) {
                if (!user.getPhoneNumber().equals("")) {
                    userSignedIn = true;
                    // The number from Firebase carries a leading '+', the same form
                    // startPhoneNumberVerification builds, so retrieveUserData can drop that
                    // character.
                    phoneNumberString = user.getPhoneNumber();
                    updateUI(STATE_SIGNIN_SUCCESS, user);
                } else {
                    // A user with an empty phone number is kept as the anonymous user that onPause
                    // deletes.
                    anonymous = mAuth.getCurrentUser();
                    anonymousUID = mAuth.getCurrentUser().getUid();
                    Log.d(TAG, "updateui: " + anonymous);
                    updateUI(STATE_INITIALIZED);
                }
            } else {
                // Only the uid is recorded here; anonymous stays unset, so onPause skips the
                // delete.
                anonymousUID = mAuth.getCurrentUser().getUid();
                updateUI(STATE_INITIALIZED);
            }
        } else {
            // The anonymous sign-in is asynchronous; its user is stored only if it succeeds.
            mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        anonymous = mAuth.getCurrentUser();
                        anonymousUID = mAuth.getCurrentUser().getUid();
                        Log.d(TAG, "onComplete : " + anonymous);
                    }
                }
            });
            // The login flow is shown at once, before the anonymous sign-in completes.
            updateUI(STATE_INITIALIZED);
        }
    }

    /**
     * Shorthand overloads that pass null for the missing user or credential.
     */
    private void updateUI(int uiState, FirebaseUser user) {
        updateUI(uiState, user, null);
    }

    private void updateUI(int uiState, PhoneAuthCredential cred) {
        updateUI(uiState, null, cred);
    }

    /**
     * Single dispatcher for the screen states; each case either animates in a panel, shows
     * verification, logs a verified credential or loads the signed-in user's record.
     */
    private void updateUI(int uiState, FirebaseUser user, PhoneAuthCredential cred) {
        switch (uiState) {
            case STATE_INITIALIZED:
                // The first INITIALIZED plays the intro and opens on the login panel; later calls
                // reset every view and then show lastShownPanel at full size.
                if (!animationDone) {
                    fade(false);
                    lastShownPanel = "login";
                    animationDone = true;
                } else {
                    setInitialUIStatus();
                    setNewUIStatus();
                }
                break;
            case STATE_CODE_SENT:
                // The progress bar was shown by whichever form started verification; it is hidden
                // before the verification panel grows in.
                if (bigProgressBar.isShown()) {
                    bigProgressBar.setVisibility(View.INVISIBLE);
                }
                loginPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                loginPanel.setVisibility(View.INVISIBLE);
                registerPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
                registerPanel.setVisibility(View.INVISIBLE);
                verificationPanel.setVisibility(View.VISIBLE);
                verificationPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                lastShownPanel = "verification";
                break;
            case STATE_VERIFY_SUCCESS:
                Log.d(TAG, "Successful verified " + user + " and sms code is " + cred);
                break;
            case STATE_SIGNIN_SUCCESS:
                // Hides everything first, so the only thing left visible is the no-connection
                // panel or, for a user signed in at startup, the logos and progress bar.
                noConnectionPanel.setVisibility(View.INVISIBLE);
                logoPart1.setVisibility(View.INVISIBLE);
                logoPart2.setVisibility(View.INVISIBLE);
                loginPanel.setVisibility(View.INVISIBLE);
                bigProgressBar.setVisibility(View.INVISIBLE);
                registerPanel.setVisibility(View.INVISIBLE);
                forgotPasswordPanel.setVisibility(View.INVISIBLE);
                verificationPanel.setVisibility(View.INVISIBLE);
                // Offline, the no-connection panel appears and its tap handler calls
                // retrieveUserData again, unless onStart was set earlier.
                if (!dataConnectionAvailable(getApplicationContext())) {
                    noConnectionPanel.setVisibility(View.VISIBLE);
                } else {
                    // Only a user found signed in at startup gets the logo replay; a fresh sign-in
                    // keeps the screen hidden while the record loads.
                    if (userSignedIn) {
                        logoPart1.setVisibility(View.VISIBLE);
                        logoPart2.setVisibility(View.VISIBLE);
                        logoPart1.setTranslationY(0);
                        logoPart2.setTranslationY(0);
                        fade(true);
                    }
                    retrieveUserData();
                }
                break;
        }
    }

    /**
     * Loads the record whose 'Phone number' equals phoneNumberString without its '+', joins its
     * fields with '#', updates the stored notification token when it differs and starts
     * MainActivity with the string, finishing this activity.
     */
    private void retrieveUserData() {
        FirebaseDatabase.getInstance().goOnline();
        // substring(1) drops the '+', so '+919876543210' is queried as '919876543210', the form
        // written at sign-up.
        Query phoneNumberQuery = myRef.orderByChild("Phone number")
                .equalTo(phoneNumberString.substring(1));
        phoneNumberQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                FirebaseDatabase.getInstance().goOffline();
                if (dataSnapshot.getValue() != null) {
                    Iterable<DataSnapshot> data = dataSnapshot.getChildren();
                    // With several matches retrievedData is rebuilt for each one, so the last
                    // match is the one sent.
                    for (DataSnapshot child : data) {
                        // Fields are joined in a fixed order: Username, Referral code, Security
                        // question, Own balance, Referral balance, Charge, tasks, withdraw values
                        // and keys, group values and keys, token and next refresh. A fresh record
                        // gives 'name#code#question#0#0#0#none#none#none#none#none#token#date'; a
                        // missing String field becomes the text 'null' through concatenation.
                        retrievedData = child.child("Username").getValue(String.class) + "#";
                        retrievedData += child.child("Referral code").getValue(String.class) + "#";
                        retrievedData += child.child("Security question").getValue(String.class) + "#";
                        retrievedData += child.child("Own balance").getValue(String.class) + "#";
                        retrievedData += child.child("Referral balance").getValue(String.class) + "#";
                        retrievedData += child.child("Charge").getValue(String.class);
                        // A missing section appends nothing and shifts every later field left; a
                        // String value, such as the initial 'none', stands for an empty section.
                        if (child.child("Tasks").getValue() != null) {
                            if (child.child("Tasks").getValue() instanceof String) {
                                retrievedData += "#none";
                            } else {
                                retrievedData += "#" + retrieveTasks(child);
                            }
                        }
                        if (child.child("Withdraw history").getValue() != null) {
                            if (child.child("Withdraw history").getValue() instanceof String) {
                                // Two slots keep the count equal to retrieveWithdrawHistory's
                                // 'values#keys' form.
                                retrievedData += "#none#none";
                            } else {
                                retrievedData += "#" + retrieveWithdrawHistory(child);
                            }
                        }
                        if (child.child("My group").getValue() != null) {
                            if (child.child("My group").getValue() instanceof String) {
                                // Two slots again, matching retrieveGroup's 'values#keys' form.
                                retrievedData += "#none#none";
                            } else {
                                retrievedData += "#" + retrieveGroup(child);
                            }
                        }
                        String savedNotificationToken = child.child("Notification token").getValue(String.class);
                        // With a known local token that differs from the stored one, the new token
                        // is written back and sent on; with an equal token the stored one is sent;
                        // with no local token the slot is left out.
                        if (notificationToken != null) {
                            if (!notificationToken.equals(savedNotificationToken)) {
                                // onDataChange took the database offline, so the write needs
                                // goOnline; its success listener goes offline again.
                                FirebaseDatabase.getInstance().goOnline();
                                myRef.child(child.child("Username").getValue(String.class))
                                        .child("Notification token").setValue(notificationToken)
                                        .addOnFailureListener(onFailureListener)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                FirebaseDatabase.getInstance().goOffline();
                                            }
                                        });
                                retrievedData += "#" + notificationToken;
                            } else {
                                retrievedData += "#" + child.child("Notification token").getValue(String.class);
                            }
                        }
                        // The next-refresh date is always the last field, even when earlier
                        // sections were left out.
                        String nextRefresh = child.child("Next refresh").getValue(String.class);
                        retrievedData += "#" + nextRefresh;
                    }
                    Log.d(TAG, retrievedData);
                    Log.d(TAG, "user in landing act: " + FirebaseAuth.getInstance().getCurrentUser().getUid());
                    Intent mainIntent = new Intent(LandingActivity.this, MainActivity.class);
                    mainIntent.putExtra("data", retrievedData);
                    // When the screen was opened from a notification that carried a 'title' extra,
                    // its 'message' extra is forwarded as 'notification_message'.
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        if (bundle.getString("title") != null) {
                            mainIntent.putExtra("notification_message", bundle.getString("message"));
                        }
                    }
                    startActivity(mainIntent);
                    // finish keeps the landing screen out of the back stack once the main screen
                    // opens.
                    finish();
                } else {
                    // An unknown number only shows a toast; the screen stays as it is.
                    Toast.makeText(LandingActivity.this, phoneNumberString.substring(1) + " doesn't exist", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled query returns to the login panel and shows the database error text.
                bigProgressBar.setVisibility(View.INVISIBLE);
                loginPanel.setVisibility(View.VISIBLE);
                loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
                Toast.makeText(LandingActivity.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Turns the 'My group' map of member username to referral code into 'codes#usernames'. Both
     * lists come from the same HashMap, so positions line up; for example {u1=Ab12, u2=Cd34} gives
     * 'Ab12,Cd34#u1,u2', or the same pairs in another order.
     */
    private String retrieveGroup(DataSnapshot child) {
        HashMap<String, String> hm = (HashMap<String, String>) child.child("My group").getValue();
        ArrayList<String> values = null;
        ArrayList<String> keys = null;
        if (hm != null) {
            values = new ArrayList<String>(hm.values());
            keys = new ArrayList<>(hm.keySet());
        }
        // toString gives '[Ab12, Cd34]'; removing spaces and brackets leaves 'Ab12,Cd34'. Spaces
        // inside values are removed as well.
        return values != null ? (values.toString() + "#" + keys.toString()).replace(" ", "").replace("]", "").replace("[", "") : "";
    }

    /**
     * Same 'values#keys' format as retrieveGroup, with the two lists filled by
     * WithdrawHistory.read from the 'Withdraw history' map.
     */
    private String retrieveWithdrawHistory(DataSnapshot child) {
        HashMap<String, Object> hm = (HashMap<String, Object>) child.child("Withdraw history").getValue();
        ArrayList<String> values = null;
        ArrayList<String> keys = null;
        if (hm != null) {
            values = new ArrayList<String>();
            keys = new ArrayList<>();
            WithdrawHistory.read(hm, keys, values);
        }
        return values != null ? (values.toString() + "#" + keys.toString()).replace(" ", "").replace("]", "").replace("[", "") : "";
    }

    /**
     * Reads eight fixed entries, 'Task 1' to 'Task 8', joining seven fields of each with '@' and
     * the tasks with ','. An entry with numbers 3, 10, 5, 20 and texts S, R, T gives
     * '3@10@5@20@S@R@T'; a missing value prints as 'null'.
     */
    private String retrieveTasks(DataSnapshot child) {
        ArrayList<String> arrayList = new ArrayList<>();
        // The loop runs from 1 to 8 inclusive because the entries are named 'Task 1' to 'Task 8'.
        for (int i = 1; i <= 8; i++) {
            arrayList.add(String.valueOf(child.child("Tasks").child("Task " + i).child("Clicks").getValue(Long.class)) + "@" +
                    String.valueOf(child.child("Tasks").child("Task " + i).child("Impressions").getValue(Long.class)) + "@" +
                    String.valueOf(child.child("Tasks").child("Task " + i).child("Max Clicks").getValue(Long.class)) + "@" +
                    String.valueOf(child.child("Tasks").child("Task " + i).child("Max Impressions").getValue(Long.class)) + "@" +
                    child.child("Tasks").child("Task " + i).child("State").getValue(String.class) + "@" +
                    child.child("Tasks").child("Task " + i).child("Read Topics").getValue(String.class) + "@" +
                    child.child("Tasks").child("Task " + i).child("Time Stamp").getValue(String.class));
        }
        // Stripping spaces and brackets from the list text leaves the eight entries separated by
        // commas.
        return arrayList.toString().replace(" ", "").replace("]", "").replace("[", "");
    }

    /**
     * Used once the intro has played: the login panel is moved back from its slide-in offset to
     * translation 0 and hidden at scale 0, then the panel named by lastShownPanel is shown at full
     * size without animation.
     */
    private void setNewUIStatus() {
        loginPanel.setTranslationY(0);
        loginPanel.setScaleX(0);
        loginPanel.setScaleY(0);
        loginPanel.setVisibility(View.INVISIBLE);

        // 'verification' and any unknown value fall to the default and show the verification
        // panel.
        switch (lastShownPanel) {
            case "login":
                loginPanel.setVisibility(View.VISIBLE);
                loginPanel.setScaleX(1);
                loginPanel.setScaleY(1);
                break;
            case "forgot":
                forgotPasswordPanel.setVisibility(View.VISIBLE);
                forgotPasswordPanel.setScaleX(1);
                forgotPasswordPanel.setScaleY(1);
                break;
            case "register":
                registerPanel.setVisibility(View.VISIBLE);
                registerPanel.setScaleX(1);
                registerPanel.setScaleY(1);
                break;
            default:
                verificationPanel.setVisibility(View.VISIBLE);
                verificationPanel.setScaleX(1);
                verificationPanel.setScaleY(1);
                break;
        }
    }

    /**
     * Offline, every panel is hidden behind the no-connection panel and the onStart flag makes its
     * tap rerun setupThings; online, setup runs straight away.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!dataConnectionAvailable(getApplicationContext())) {
            onStart = true;
            logoPart1.setVisibility(View.INVISIBLE);
            logoPart2.setVisibility(View.INVISIBLE);
            loginPanel.setVisibility(View.INVISIBLE);
            bigProgressBar.setVisibility(View.INVISIBLE);
            registerPanel.setVisibility(View.INVISIBLE);
            forgotPasswordPanel.setVisibility(View.INVISIBLE);
            verificationPanel.setVisibility(View.INVISIBLE);
            noConnectionPanel.setVisibility(View.VISIBLE);
        } else {
            setupThings();
        }
    }

    /**
     * Runs startup against the current auth user through updateUI, then resumes verification or
     * sign-in that was pending when the activity was recreated, using the flags restored in
     * onCreate.
     */
    private void setupThings() {
        // Check if user is signed in (non-null) and update UI accordingly.
        mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);

        // Check if mVerificationInProgress is true, then start verification
        if (mVerificationInProgress) {
            // Resumed verification uses the register number when it is valid, otherwise the login
            // number.
            if (validatePhoneNumber(phoneNumberRegisterEditText.getText().toString())) {
                startPhoneNumberVerification(phoneNumberRegisterEditText.getText().toString());
            } else {
                startPhoneNumberVerification(phoneNumberLoginEditText.getText().toString());
            }
        } else if (mSigningInProgress && currentUser == null) {
            // An unfinished sign-in with no signed-in user resubmits any typed code, then also
            // requests a new verification for whichever phone field is filled.
            if (verificationCodeEditText.getText().toString().length() != 0)
                verifyPhoneNumberWithCode(mVerificationId, verificationCodeEditText.getText().toString());
            if (phoneNumberLoginEditText.getText().toString().length() == 0)
                startPhoneNumberVerification(phoneNumberRegisterEditText.getText().toString());
            else
                startPhoneNumberVerification(phoneNumberLoginEditText.getText().toString());
        }
    }

    /**
     * Saves the flow flags and the last panel so a recreated activity resumes in the same place;
     * onCreate reads them back before onStart.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key_verify_in_progress", mVerificationInProgress);
        outState.putBoolean("signing_in_progress", mSigningInProgress);
        outState.putBoolean("sign_up", signUp);
        outState.putBoolean("animation_done", animationDone);
        outState.putBoolean("registered_phone_check_executed", registeredPhoneCheckExecuted);
        outState.putBoolean("registered_phone", registeredPhone);
        outState.putString("last_shown_panel", lastShownPanel);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mVerificationInProgress = savedInstanceState.getBoolean("key_verify_in_progress");
        mSigningInProgress = savedInstanceState.getBoolean("signing_in_progress");
        signUp = savedInstanceState.getBoolean("sign_up");
        animationDone = savedInstanceState.getBoolean("animation_done");
        registeredPhoneCheckExecuted = savedInstanceState.getBoolean("registered_phone_check_executed");
        registeredPhone = savedInstanceState.getBoolean("registered_phone");
        // lastShownPanel comes back null when it was never set before saving.
        lastShownPanel = savedInstanceState.getString("last_shown_panel");
    }

    /**
     * Re-registers this instance with both static setters each time the screen returns to the
     * foreground.
     */
    @Override
    protected void onResume() {
        MyFirebaseInstanceIdService.setOnTokenRefreshedListener(this);
        FirebaseMessaging.setOnMessageReceivedListener(this);
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // A panel counts as shown only at full scale, so during a grow or shrink animation the
        // press falls through to the default back action.
        if (registerPanel.getScaleX() == 1) {
            // The register and forgot-password panels both lead back to the login panel; any other
            // state leaves the screen with the default back action.
            loginPanel.setVisibility(View.VISIBLE);
            loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
            forgotPasswordPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
            forgotPasswordPanel.setVisibility(View.INVISIBLE);
            registerPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
            registerPanel.setVisibility(View.INVISIBLE);
            verificationPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
            verificationPanel.setVisibility(View.INVISIBLE);
            lastShownPanel = "login";
        } else if (forgotPasswordPanel.getScaleX() == 1) {
            loginPanel.setVisibility(View.VISIBLE);
            loginPanel.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500);
            forgotPasswordPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
            forgotPasswordPanel.setVisibility(View.INVISIBLE);
            registerPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
            registerPanel.setVisibility(View.INVISIBLE);
            verificationPanel.animate().scaleX(0.0f).scaleY(0.0f).setDuration(500);
            verificationPanel.setVisibility(View.INVISIBLE);
            lastShownPanel = "login";
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Treats the device as online when an active network exists and its state is neither
     * DISCONNECTED nor DISCONNECTING. Each offline outcome shows its own snackbar, so callers only
     * decide what to do with the false result.
     */
    public boolean dataConnectionAvailable(Context context) {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            // The two disconnect states get separate messages; a missing active network is handled
            // in the outer else.
            if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                // not connected to the internet
                Snackbar.make(findViewById(android.R.id.content), "Internet Disconnected", Snackbar.LENGTH_SHORT).show();
            } else if (activeNetwork.getState() == NetworkInfo.State.DISCONNECTING) {
                // not connected to the internet
                Snackbar.make(findViewById(android.R.id.content), "Internet is disconnecting", Snackbar.LENGTH_SHORT).show();
            } else {
                // Connected, connecting and any other state count as available.
                connected = true;
            }
        } else {
            Snackbar.make(findViewById(android.R.id.content), "No internet access.", Snackbar.LENGTH_SHORT).show();
        }
        return connected;
    }

    /**
     * Hides the soft keyboard using the window token of the tapped view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Stores the new messaging token; it is written to the database the next time retrieveUserData
     * finds it different from the saved one.
     */
    @Override
    public void onTokenRefreshed(String token) {

        notificationToken = token;
    }

    /**
     * Incoming messages are only logged on this screen.
     */
    @Override
    public void onMessageReceived(String message) {
        Log.d(TAG, "Message aheeee:  " + message);
    }
}
