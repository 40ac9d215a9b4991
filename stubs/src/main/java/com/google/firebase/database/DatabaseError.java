// Stand-in for Firebase Realtime Database: why a read failed.
package com.google.firebase.database;

public class DatabaseError {
    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public RuntimeException toException() {
        return new RuntimeException("Firebase Database error: " + mMessage);
    }
}
