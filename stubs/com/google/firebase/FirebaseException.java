/* Stand-in for com.google.firebase.FirebaseException, the base of the sign-in stand-in's errors. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
