// Stand-in for Firebase Performance Monitoring: URL connection timing; here a plain pass-through.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }

    /** Returns the connection it was given. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
