/* Stand-in for the Firebase Realtime Database Transaction: its Handler and the success result. */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData mutableData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot);
    }

    public static class Result {
        private final MutableData data;

        Result(MutableData data) {
            this.data = data;
        }

        MutableData getData() {
            return data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
