// Stand-in for Firebase Authentication (not served at the API this code calls): a plain sign-in stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {
    private static final Map<String, FirebaseAuth> INSTANCES = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        return INSTANCES.computeIfAbsent(app.getName(), k -> new FirebaseAuth());
    }

    public static FirebaseAuth getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    /**
     * Ignores the password and always succeeds, unlike Firebase, which checks the credentials and
     * can fail.
     */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        currentUser = new FirebaseUser(email);
        FirebaseUser user = currentUser;
        return Tasks.forResult(() -> user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return signInWithEmailAndPassword(email, password);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
