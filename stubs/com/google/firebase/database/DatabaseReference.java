// Stand-in for Firebase Realtime Database (not served at the API this code calls): a location in the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseReference extends Query {
    private static final AtomicLong PUSH_COUNTER = new AtomicLong();

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path, null, null);
    }

    static String normalise(String path) {
        return String.join("/", parts(path));
    }

    static List<String> parts(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        return parts;
    }

    public DatabaseReference child(String child) {
        return new DatabaseReference(db, normalise(path + "/" + child));
    }

    public DatabaseReference push() {
        // Push keys here are a dash, the time and a counter, not the 20-character IDs Firebase
        // generates; both still sort by creation.
        return child(String.format("-%013d%06d", System.currentTimeMillis(), PUSH_COUNTER.incrementAndGet()));
    }

    public String getKey() {
        int slash = path.lastIndexOf('/');
        return path.isEmpty() ? null : path.substring(slash + 1);
    }

    public void keepSynced(boolean keep) {
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        db.write(path, Values.toTree(value));
        if (listener != null) FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    public void removeValue() {
        setValue(null, null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }
}
