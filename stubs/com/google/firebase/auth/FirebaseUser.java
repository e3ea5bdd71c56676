// Stand-in for Firebase Authentication (not served at the API this code calls): a signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return Integer.toHexString(email.hashCode());
    }
}
