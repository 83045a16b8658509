/*
 * Stand-in for the Firebase Realtime Database DatabaseError. The in-process database of FirebaseDatabase
 * has no server to fail, so it never reports one.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;
    private final String details;

    DatabaseError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
