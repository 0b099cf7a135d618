package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError: why a fetch was cancelled (here, the JSON file could not
 * be read).
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
