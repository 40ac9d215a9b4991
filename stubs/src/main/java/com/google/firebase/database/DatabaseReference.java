// Stand-in for Firebase Realtime Database: a path in the in-memory tree of FirebaseDatabase.
// Values are stored as the database would: numbers as Long or Double, maps as child nodes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String[] mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path.replaceAll("^/+|/+$", "").split("/+");
    }

    /** Replaces the value at this path; null removes it. */
    @SuppressWarnings("unchecked")
    public Task<Void> setValue(Object value) {
        synchronized (mDatabase.mRoot) {
            Map<String, Object> node = mDatabase.mRoot;
            for (int i = 0; i < mPath.length - 1; i++) {
                Object child = node.get(mPath[i]);
                if (!(child instanceof Map)) {
                    child = new HashMap<String, Object>();
                    node.put(mPath[i], child);
                }
                node = (Map<String, Object>) child;
            }
            Object stored = toStored(value);
            if (stored == null) {
                node.remove(mPath[mPath.length - 1]);
            } else {
                node.put(mPath[mPath.length - 1], stored);
            }
        }
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /** Delivers the value at this path once, on the main thread. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(read());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private Object read() {
        synchronized (mDatabase.mRoot) {
            Object node = mDatabase.mRoot;
            for (String key : mPath) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<String, Object>) node).get(key);
            }
            return toStored(node);
        }
    }

    /** A deep copy, with numbers widened the way the database keeps them. */
    private static Object toStored(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toStored(e.getValue());
                if (child != null) {
                    copy.put(String.valueOf(e.getKey()), child);
                }
            }
            return copy.isEmpty() ? null : copy;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        return value;
    }
}
