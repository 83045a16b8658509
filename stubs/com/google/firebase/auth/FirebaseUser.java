/*
 * Stand-in for Firebase Auth's FirebaseUser, a user of the sign-in stand-in FirebaseAuth: anonymous
 * (no phone number) or signed in by phone.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {
    private final String uid;
    String phoneNumber;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** E.164 with its '+', null for an anonymous user. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public Task<Void> delete() {
        return FirebaseAuth.getInstance().delete(this);
    }

    public Task<AuthResult> linkWithCredential(PhoneAuthCredential credential) {
        return FirebaseAuth.getInstance().signIn(this, credential);
    }
}
