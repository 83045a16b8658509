/*
 * Stand-in for the Firebase Realtime Database DataSnapshot: an immutable copy of a value read from the
 * in-process database of FirebaseDatabase (a java.util.HashMap for a node).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds one key and value; getValue(Class) only casts, whereas Firebase maps a node onto an object
 * of that class.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object childValue = value;
        String childKey = key;
        for (String part : path.split("/")) {
            childKey = part;
            childValue = childValue instanceof Map ? ((Map<?, ?>) childValue).get(part) : null;
        }
        return new DataSnapshot(childKey, childValue);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(String.valueOf(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }
}
