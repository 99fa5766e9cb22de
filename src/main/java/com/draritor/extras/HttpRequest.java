package com.draritor.extras;

import com.draritor.vp.MainActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URI;

/**
 * All requests of the app go through one client, which keeps the cookies of MainActivity's
 * cookie store.
 */
public class HttpRequest {

    /**
     * A Java system property, unset on a phone. When it is set, every request goes to this base
     * URL instead, keeping its path and query.
     */
    public static final String SERVER_PROPERTY = "vp.server";

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare();
        client.get(target(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        prepare();
        client.post(target(url), params, responseHandler);
    }

    private static void prepare() {
        if (MainActivity.cs != null) {
            client.setCookieStore(MainActivity.cs);
        }
    }

    private static String target(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url);
        return server + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
    }
}
