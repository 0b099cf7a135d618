package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database, which no registry serves: the database is a local JSON
 * file named by the system property "firebase.database.file", read at each single-value fetch.
 * Only the members the app calls.
 */
public class FirebaseDatabase {
    static final String FILE_PROPERTY = "firebase.database.file";

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /**
     * The path is split at '/', so "/version" and "version" name the same node.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }
}
