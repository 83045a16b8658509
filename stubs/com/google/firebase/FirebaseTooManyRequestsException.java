/* Stand-in for com.google.firebase.FirebaseTooManyRequestsException (an SMS quota error). */
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
