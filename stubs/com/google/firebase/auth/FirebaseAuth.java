package com.google.firebase.auth;

/**
 * STAND-IN for Firebase Authentication, a sign-in service that can't be reached here: every
 * sign-in is accepted and nothing is kept, so signing out has nothing to forget.
 */
public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public void signIn(String provider, String email) {
    }

    /**
     * Empty here; Firebase's signOut clears the signed-in user.
     */
    public void signOut() {
    }
}
