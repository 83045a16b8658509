/*
 * Stand-in for the Firebase Realtime Database DatabaseReference: a location in the in-process database of
 * FirebaseDatabase. Writes are applied at once; their tasks and transaction results complete later on the
 * main thread.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference extends Query {
    private static final AtomicLong PUSHED = new AtomicLong();

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, false, null);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(String.format("-%013d%06d", System.currentTimeMillis(), PUSHED.incrementAndGet()));
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        database.post(new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    public void runTransaction(final Transaction.Handler handler) {
        database.post(new Runnable() {
            @Override
            public void run() {
                Object stored;
                synchronized (database.lock) {
                    Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
                    database.write(path, result.getData().getValue());
                    stored = database.read(path);
                }
                handler.onComplete(null, true, new DataSnapshot(key(), stored));
            }
        });
    }
}
