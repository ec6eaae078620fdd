package com.google.firebase.database;

/**
 * STAND-IN for Firebase's DatabaseError. The in-memory database never cancels a listener.
 */
public class DatabaseError {
}
