// Stand-in for Firebase Realtime Database (not served at the API this code calls): a read of a path, optionally filtered.
package com.google.firebase.database;

import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderBy;
    private final Object equal;

    Query(FirebaseDatabase db, String path, String orderBy, Object equal) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equal = equal;
    }

    public Query orderByChild(String child) {
        return new Query(db, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    public Query equalTo(long value) {
        return new Query(db, path, orderBy, value);
    }

    public Query equalTo(boolean value) {
        return new Query(db, path, orderBy, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    DataSnapshot snapshot() {
        Object value = Values.copy(db.read(path));
        if (orderBy != null && equal != null && value instanceof Map) {
            Map<String, Object> kept = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderBy) : null;
                // Compares as text, so a string "1" matches equalTo(1); Firebase keeps types apart
                // and would not match them.
                if (child != null && String.valueOf(child).equals(String.valueOf(equal))) {
                    kept.put((String) e.getKey(), e.getValue());
                }
            }
            value = kept.isEmpty() ? null : kept;
        }
        return new DataSnapshot(getRef(), value);
    }

    void deliver(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot()));
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        deliver(listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        synchronized (db) {
            db.lasting.add(new Object[]{this, listener});
        }
        deliver(listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        synchronized (db) {
            // Removes the listener from every query, not just this one as Firebase does.
            db.lasting.removeIf(entry -> entry[1] == listener);
        }
    }
}
