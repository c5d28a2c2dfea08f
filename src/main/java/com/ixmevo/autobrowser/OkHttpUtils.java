/*
 * Sends GET or JSON POST requests asynchronously through one shared OkHttpClient, and OkHttp runs
 * the OkHttpCallback on its own worker thread rather than the main thread. Both public methods
 * only build the request and hand it to enqueue, which adds the optional headers before starting
 * the call.
 */
package com.ixmevo.autobrowser;

import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpUtils {

    private static final OkHttpClient client = new OkHttpClient();

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static void get(String url, Map<String, String> headers, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url), headers, callback);
    }

    public static void post(String url, Map<String, String> headers, String json, OkHttpCallback callback) {
        enqueue(new Request.Builder().url(url).post(RequestBody.create(json, JSON)), headers, callback);
    }

    private static void enqueue(Request.Builder builder, Map<String, String> headers, OkHttpCallback callback) {
        if (headers != null) {
            // A null map adds no headers, and a given map replaces whatever headers the builder
            // already had.
            builder.headers(Headers.of(headers));
        }
        client.newCall(builder.build()).enqueue(callback);
    }
}
