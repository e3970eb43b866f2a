// Stand-in for the Hoot HTTP library's request (com.twotoasters.android.hoot.HootRequest): one
// HTTP call built on a Hoot's base URL, run by OkHttp on a worker thread with retries on I/O
// failure, its listener called back on the main thread.
package com.twotoasters.android.hoot;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HootRequest {

    public interface HootRequestListener {
        void onRequestStarted(HootRequest request);
        void onSuccess(HootRequest request, HootResult result);
        void onFailure(HootRequest request, HootResult result);
        void onCancelled(HootRequest request);
        void onRequestCompleted(HootRequest request);
    }

    /** Code reported when no HTTP reply came (connection or I/O failure). */
    private static final int NO_RESPONSE = -1;
    // Used unless setSuccessfulResponseCodes names others; 204 counts only where a list names it.
    private static final List<Integer> DEFAULT_SUCCESSFUL_CODES = Arrays.asList(200, 201, 202);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Hoot hoot;
    private String resource;
    private int numRetries;
    private Properties headers;
    private Map<String, String> queryParameters;
    private List<Integer> successfulResponseCodes = DEFAULT_SUCCESSFUL_CODES;
    private Object tag;
    private String method = "GET";
    private RequestBody body;
    private HootRequestListener listener;
    private volatile boolean cancelled;
    private volatile Call call;

    HootRequest(Hoot hoot) {
        this.hoot = hoot;
    }

    public HootRequest setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public HootRequest setNumRetries(int numRetries) {
        this.numRetries = numRetries;
        return this;
    }

    public HootRequest setHeaders(Properties headers) {
        this.headers = headers;
        return this;
    }

    public HootRequest setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
        return this;
    }

    public HootRequest setSuccessfulResponseCodes(List<Integer> codes) {
        this.successfulResponseCodes = codes;
        return this;
    }

    public HootRequest setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public HootRequest get() {
        return setMethod("GET", null);
    }

    public HootRequest delete() {
        return setMethod("DELETE", null);
    }

    /** The body goes out without a media type of its own, so a Content-Type header applies. */
    public HootRequest post(String data, String charset) throws UnsupportedEncodingException {
        return setMethod("POST", RequestBody.create(data.getBytes(charset)));
    }

    /** Form post (application/x-www-form-urlencoded) of the given fields. */
    public HootRequest post(Map<String, String> fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            form.add(field.getKey(), field.getValue());
        }
        return setMethod("POST", form.build());
    }

    public HootRequest put(String data, String charset) throws UnsupportedEncodingException {
        return setMethod("PUT", RequestBody.create(data.getBytes(charset)));
    }

    private HootRequest setMethod(String method, RequestBody body) {
        this.method = method;
        this.body = body;
        return this;
    }

    public HootRequest bindListener(HootRequestListener listener) {
        this.listener = listener;
        return this;
    }

    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) running.cancel();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Builds the request now (a bad URL throws here) and sends it on a worker thread. On the main
     * thread the listener then hears onRequestStarted, one of onSuccess / onFailure / onCancelled,
     * and onRequestCompleted.
     */
    public HootRequest execute() {
        HttpUrl.Builder url = HttpUrl.get(hoot.baseUrl).newBuilder().addEncodedPathSegments(resource);
        if (queryParameters != null) {
            for (Map.Entry<String, String> param : queryParameters.entrySet()) {
                url.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(url.build()).method(method, body);
        if (headers != null) {
            for (String name : headers.stringPropertyNames()) {
                builder.header(name, headers.getProperty(name));
            }
        }
        final Request request = builder.build();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRequestStarted(HootRequest.this);
            }
        });
        Hoot.executor.execute(new Runnable() {
            @Override
            public void run() {
                deliver(send(request));
            }
        });
        return this;
    }

    private HootResult send(Request request) {
        for (int attempt = 0; attempt <= numRetries && !cancelled; attempt++) {
            call = Hoot.client.newCall(request);
            try (Response response = call.execute()) {
                return new HootResult(response.code(), response.body().string());
            } catch (IOException e) {
                // no reply: try again while retries are left
            }
        }
        return new HootResult(NO_RESPONSE, null);
    }

    private void deliver(final HootResult result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (cancelled) {
                    listener.onCancelled(HootRequest.this);
                } else if (successfulResponseCodes.contains(result.getResponseCode())) {
                    listener.onSuccess(HootRequest.this, result);
                } else {
                    listener.onFailure(HootRequest.this, result);
                }
                listener.onRequestCompleted(HootRequest.this);
            }
        });
    }
}
