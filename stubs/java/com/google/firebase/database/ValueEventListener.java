package com.google.firebase.database;

/**
 * Stand-in for Firebase's ValueEventListener: the answer to a fetch of DatabaseReference.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
