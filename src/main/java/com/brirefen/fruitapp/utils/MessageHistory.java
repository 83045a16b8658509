package com.brirefen.fruitapp.utils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

/**
 * Appends one entry to a user's stored "Messages" in a transaction, so an entry that another screen or
 * device stored meanwhile is kept. Entries are joined by "@_%@_#$", with none before the first.
 */
public class MessageHistory {

    public static Task<Void> append(DatabaseReference messages, final String entry) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        messages.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                String stored = (String) mutableData.getValue();
                mutableData.setValue(stored == null || stored.equals("") ? entry : stored + "@_%@_#$" + entry);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                if (databaseError != null) {
                    source.setException(new Exception(databaseError.getMessage()));
                } else {
                    source.setResult(null);
                }
            }
        });
        return source.getTask();
    }
}
