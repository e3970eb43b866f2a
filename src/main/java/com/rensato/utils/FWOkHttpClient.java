package com.rensato.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class FWOkHttpClient {

    /**
     * Puts the app's User-Agent on every request of the client it is added to.
     */
    public static class RequestInterceptor implements Interceptor {
        private final String userAgent;

        public RequestInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
        }
    }
}
