/*
 * Stand-in for the Firebase Realtime Database client: a small working database kept in this process.
 * The tree lives in memory for the whole process; results and listeners arrive later on the main thread,
 * as with the real client. goOnline and goOffline have nothing to connect, so they change nothing.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the tree as nested HashMaps under one lock, so a write is in place before its task
 * completes, whereas the Realtime Database client completes the task only once the server confirms
 * the write.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    final Object lock = new Object();
    private HashMap<String, Object> root = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** A copy of the value at path: a HashMap for a node, the leaf value, or null. */
    Object read(List<String> path) {
        synchronized (lock) {
            Object value = root;
            for (String key : path) {
                if (!(value instanceof Map)) {
                    return null;
                }
                value = ((Map<?, ?>) value).get(key);
            }
            return copy(value);
        }
    }

    void write(List<String> path, Object value) {
        synchronized (lock) {
            Object normalized = normalize(value);
            if (path.isEmpty()) {
                root = normalized instanceof HashMap ? castNode(normalized) : new HashMap<String, Object>();
                return;
            }
            List<HashMap<String, Object>> parents = new ArrayList<>();
            HashMap<String, Object> node = root;
            for (String key : path.subList(0, path.size() - 1)) {
                parents.add(node);
                Object next = node.get(key);
                if (!(next instanceof HashMap)) {
                    if (normalized == null) {
                        return;
                    }
                    next = new HashMap<String, Object>();
                    node.put(key, next);
                }
                node = castNode(next);
            }
            String last = path.get(path.size() - 1);
            if (normalized == null) {
                node.remove(last);
                // a node left empty no longer exists
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            } else {
                node.put(last, normalized);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> castNode(Object node) {
        return (HashMap<String, Object>) node;
    }

    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            HashMap<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        // Any other value, such as a List or a model object, is stored as it is, whereas Firebase
        // turns a list into indexed children and an object into a node of its fields.
        return value;
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                node.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            }
            return node;
        }
        return value;
    }
}
