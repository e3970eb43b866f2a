// Stand-in for the Hoot HTTP library (com.twotoasters.android.hoot.Hoot): a base URL that
// creates requests, with one shared OkHttp client doing the transport.
package com.twotoasters.android.hoot;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

public class Hoot {
    static final OkHttpClient client = new OkHttpClient();
    static final ExecutorService executor = Executors.newCachedThreadPool();

    final String baseUrl;

    private Hoot(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static Hoot createInstanceWithBaseUrl(String baseUrl) {
        return new Hoot(baseUrl);
    }

    public HootRequest createRequest() {
        return new HootRequest(this);
    }
}
