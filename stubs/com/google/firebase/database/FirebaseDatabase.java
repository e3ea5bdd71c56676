// Stand-in for Firebase Realtime Database (not served at the API this code calls): an in-memory tree database.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();
    final Map<String, Object> root = new TreeMap<>();
    final List<Object[]> lasting = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), k -> new FirebaseDatabase());
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    /**
     * Does nothing and data stays in memory; Firebase persists to disk and throws if called after
     * the instance is first used.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalise(path));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String part : DatabaseReference.parts(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String path, Object value) {
        List<String> parts = DatabaseReference.parts(path);
        if (parts.isEmpty()) {
            root.clear();
            if (value instanceof Map) root.putAll((Map<String, Object>) value);
        } else {
            Map<String, Object> node = root;
            for (String part : parts.subList(0, parts.size() - 1)) {
                Object next = node.get(part);
                if (!(next instanceof Map)) {
                    next = new TreeMap<String, Object>();
                    node.put(part, next);
                }
                node = (Map<String, Object>) next;
            }
            String last = parts.get(parts.size() - 1);
            if (value == null) node.remove(last); else node.put(last, value);
        }
        for (Object[] entry : new ArrayList<>(lasting)) {
            Query query = (Query) entry[0];
            String p = query.path;
            // Listeners on overlapping paths fire on every write, even unchanged ones; Firebase
            // fires only on real changes.
            if (p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/") || p.isEmpty() || path.isEmpty()) {
                query.deliver((ValueEventListener) entry[1]);
            }
        }
    }
}
