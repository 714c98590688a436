// A stand-in for the outside ad SDK, which can't be had here: only what the banner parts call.
package com.appnext.core.webview;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Fetches scripts over HTTP off the main thread and keeps their text by url. */
public class AppnextWebView {
    private static final AppnextWebView INSTANCE = new AppnextWebView();

    private final Map<String, String> scripts = new ConcurrentHashMap<>();

    public interface ScriptListener {
        void onScriptLoaded(String script);

        void error(String reason);
    }

    public static AppnextWebView getInstance(Context context) {
        return INSTANCE;
    }

    public void loadScript(final String url, final ScriptListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text;
                try {
                    text = fetch(url);
                } catch (Throwable t) {
                    if (listener != null) {
                        listener.error(String.valueOf(t));
                    }
                    return;
                }
                scripts.put(url, text);
                if (listener != null) {
                    listener.onScriptLoaded(text);
                }
            }
        }).start();
    }

    public String getScript(String url) {
        return scripts.get(url);
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
