// Stand-in for Firebase Realtime Database: one in-memory tree of values for the process. The host
// or a test puts values in with getReference(path).setValue(value) (a Map makes child nodes);
// the app reads them back through its listeners.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    final Map<String, Object> mRoot = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** path is slash-separated, e.g. "server_noti/show_noti". */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
