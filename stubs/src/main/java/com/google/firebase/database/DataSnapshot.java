// Stand-in for Firebase Realtime Database: the value at a path when it was read.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object mValue;

    DataSnapshot(Object value) {
        mValue = value;
    }

    /** The value; child nodes come as a Map. Null when nothing is stored here. */
    public Object getValue() {
        return mValue;
    }

    /** The value if it is of the given type, else null. */
    public <T> T getValue(Class<T> valueType) {
        return valueType.isInstance(mValue) ? valueType.cast(mValue) : null;
    }

    public DataSnapshot child(String key) {
        return new DataSnapshot(mValue instanceof Map ? ((Map<?, ?>) mValue).get(key) : null);
    }
}
