/*
 * Runs each POST on a new thread. request form-encodes the parameters, sends them as UTF-8 and
 * reads the whole reply as a UTF-8 string. A network error, or any status other than 200, becomes
 * onFailure; otherwise result receives the body. Both callbacks run on the worker thread, so
 * callers must post any UI work to the main thread.
 */
package http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 网络请求: a form POST on its own thread; the callback runs on that thread.
 */
public class HttpUtils {

    public interface callback {
        void result(String json);

        void onFailure();
    }

    public static void post(Context context, String url, callback callback) {
        // Same request with no fields, so the body is empty.
        post(context, url, callback, new HashMap<String, String>());
    }

    public static void post(Context context, final String url, final callback callback, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json;
                try {
                    json = request(url, params);
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure();
                    return;
                }
                // Called outside the try, so an exception thrown inside the caller's result
                // handler is never reported as onFailure.
                callback.result(json);
            }
        }).start();
    }

    private static String request(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // The separator goes before every pair but the first, in the map's iteration order:
            // {tel=138, uid=7} becomes tel=138&uid=7.
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // 5 s to connect and 10 s per read; a timeout raises an IOException and so ends in
            // onFailure.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Error statuses become an IOException carrying the URL and the status code, so
            // callers see them as onFailure too.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
