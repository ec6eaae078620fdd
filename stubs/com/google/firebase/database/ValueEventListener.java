package com.google.firebase.database;

/**
 * STAND-IN for Firebase's ValueEventListener: hears a location's whole value, now and after each change.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
