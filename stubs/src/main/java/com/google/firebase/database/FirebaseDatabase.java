// Stand-in for Firebase Realtime Database: one in-memory tree of values for the process. It starts
// with the data file that the system property standin.firebase.data names (a resource kept with
// the stand-ins; the start sets it to standin/firebase/database.json), else empty. A test puts
// values in with getReference(path).setValue(value) (a Map makes child nodes); the app reads them
// back through its listeners.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FirebaseDatabase {
    private static final String DATA_FILE_PROPERTY = "standin.firebase.data";

    private static FirebaseDatabase sInstance;

    final Map<String, Object> mRoot = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
            String dataFile = System.getProperty(DATA_FILE_PROPERTY);
            if (dataFile != null) {
                sInstance.load(dataFile);
            }
        }
        return sInstance;
    }

    /** path is slash-separated, e.g. "server_noti/show_noti". */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** Puts in the data file's values: a JSON object, whose objects make child nodes. */
    private void load(String dataFile) {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream(dataFile)) {
            if (in == null) {
                throw new IOException("not found");
            }
            JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                getReference(key).setValue(node(data.get(key)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("database data file " + dataFile + ": " + e, e);
        }
    }

    private static Object node(Object value) throws JSONException {
        if (!(value instanceof JSONObject)) {
            return value;
        }
        JSONObject object = (JSONObject) value;
        Map<String, Object> children = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            children.put(key, node(object.get(key)));
        }
        return children;
    }
}
