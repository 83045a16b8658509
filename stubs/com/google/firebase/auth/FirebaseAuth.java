/*
 * Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: users live in this process.
 * An anonymous session, or a phone user signed in with the SMS code that PhoneAuthProvider sent; the same
 * phone number gives the same user again. Results and listeners arrive later on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps users only in memory and completes each task later on the main thread; signInAnonymously
 * always makes a new user, whereas Firebase Auth returns the anonymous user who is already signed
 * in.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Map<String, FirebaseUser> usersByPhone = new HashMap<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void addAuthStateListener(final AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public Task<AuthResult> signInAnonymously() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString());
        setCurrentUser(user);
        return complete(new AuthResult(user), null);
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        return signIn(null, credential);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    /** Signs in with a phone credential; a given user (linking) takes the number unless another user has it. */
    synchronized Task<AuthResult> signIn(FirebaseUser linking, PhoneAuthCredential credential) {
        String phoneNumber = PhoneAuthProvider.getInstance().phoneNumberFor(credential);
        if (phoneNumber == null) {
            return complete(null, new FirebaseAuthInvalidCredentialsException(
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        FirebaseUser user = usersByPhone.get(phoneNumber);
        if (user == null) {
            // If the number already belongs to another user, a link switches to that user and
            // succeeds, whereas Firebase Auth's linkWithCredential fails with a user-collision
            // error.
            user = linking != null ? linking : new FirebaseUser(UUID.randomUUID().toString());
            user.phoneNumber = phoneNumber;
            usersByPhone.put(phoneNumber, user);
        }
        setCurrentUser(user);
        return complete(new AuthResult(user), null);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (user.getPhoneNumber() != null) {
            usersByPhone.remove(user.getPhoneNumber());
        }
        if (user == currentUser) {
            setCurrentUser(null);
        }
        return complete(null, null);
    }

    private synchronized void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(final AuthStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private <T> Task<T> complete(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    source.setResult(result);
                } else {
                    source.setException(error);
                }
            }
        });
        return source.getTask();
    }
}
