// Stand-in for Firebase Realtime Database: receives the value read at a path, or why it failed.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
