/*
 * Stand-in for the Firebase Realtime Database Query: orderByChild(key).equalTo(value) over the children of
 * a location of the in-process database of FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderKey;
    private final boolean filtered;
    private final String equalValue;

    Query(FirebaseDatabase database, List<String> path, String orderKey, boolean filtered, String equalValue) {
        this.database = database;
        this.path = path;
        this.orderKey = orderKey;
        this.filtered = filtered;
        this.equalValue = equalValue;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, false, null);
    }

    /** Children whose orderByChild key equals value; a null value matches children that lack the key. */
    public Query equalTo(String value) {
        return new Query(database, path, orderKey, true, value);
    }

    /** The last key of the location, or null at the root. */
    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        Object value = database.read(path);
        if (filtered) {
            HashMap<String, Object> matches = new HashMap<>();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                    Object childKeyValue = child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderKey) : null;
                    if (equalValue == null ? childKeyValue == null : equalValue.equals(childKeyValue)) {
                        matches.put(String.valueOf(child.getKey()), child.getValue());
                    }
                }
            }
            value = matches.isEmpty() ? null : matches;
        }
        final DataSnapshot snapshot = new DataSnapshot(key(), value);
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }
}
