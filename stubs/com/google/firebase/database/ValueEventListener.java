// Stand-in for Firebase Realtime Database (not served at the API this code calls): value listener.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
