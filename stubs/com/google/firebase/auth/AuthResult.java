// Stand-in for Firebase Authentication (not served at the API this code calls): the result of a sign-in.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
