// Stand-in of Firebase Realtime Database's DatabaseReference for this project: reads and writes the
// in-memory tree of FirebaseDatabase; completion listeners are called later on the main thread.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path + "/" + path);
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        FirebaseDatabase.write(path, value);
        done(listener);
    }

    public void updateChildren(Map<String, Object> values) {
        updateChildren(values, null);
    }

    public void updateChildren(Map<String, Object> values, CompletionListener listener) {
        for (Map.Entry<String, Object> e : values.entrySet()) FirebaseDatabase.write(path + "/" + e.getKey(), e.getValue());
        done(listener);
    }

    private void done(final CompletionListener listener) {
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
