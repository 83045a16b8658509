/* Stand-in for the Firebase Realtime Database MutableData: the current value handed to a transaction. */
package com.google.firebase.database;

public class MutableData {
    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
