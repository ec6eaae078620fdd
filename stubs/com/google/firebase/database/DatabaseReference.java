package com.google.firebase.database;

/**
 * STAND-IN for Firebase's DatabaseReference: a path in the in-memory FirebaseDatabase.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        // No check: Firebase's child throws on '.', '#', '$', '[' or ']'.
        String trimmed = childPath.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? trimmed : path + "/" + trimmed);
    }

    /**
     * A new child under a key that is unique and sorts in creation order.
     */
    public DatabaseReference push() {
        // Not Firebase's 20-character push ids.
        return child(database.nextPushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Stores a String, Boolean, Number, Map or an object's public fields; null deletes.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.forget(listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.forget(listener);
    }
}
