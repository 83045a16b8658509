/*
 * Stand-in for Firebase Auth's PhoneAuthProvider, part of the sign-in stand-in FirebaseAuth. Where a phone
 * would get the SMS, the random 6-digit code is written to the log under the tag "PhoneAuthProvider".
 */
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Issues a random code for each request and checks it later in phoneNumberFor; the timeout,
 * activity and resend token are ignored, and onVerificationCompleted is never called, whereas
 * Firebase can verify by itself through instant or automatic SMS retrieval.
 */
public class PhoneAuthProvider {
    private static final String TAG = "PhoneAuthProvider";
    private static PhoneAuthProvider instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> sentCodes = new HashMap<>();

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static synchronized PhoneAuthProvider getInstance() {
        if (instance == null) {
            instance = new PhoneAuthProvider();
        }
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public synchronized void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                               final OnVerificationStateChangedCallbacks callbacks,
                                               ForceResendingToken token) {
        if (phoneNumber == null || !phoneNumber.matches("\\+[0-9]+")) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                            "The format of the phone number provided is incorrect."));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(verificationId, new String[]{phoneNumber, code});
        Log.i(TAG, "SMS to " + phoneNumber + ": your verification code is " + code);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    /** The phone number the credential's code was sent to, or null when the code is not that one. */
    synchronized String phoneNumberFor(PhoneAuthCredential credential) {
        String[] sent = sentCodes.get(credential.verificationId);
        // A code stays valid for as long as the process runs and can be used more than once,
        // whereas a Firebase code expires.
        return sent != null && sent[1].equals(credential.code) ? sent[0] : null;
    }
}
