/*
 * Sends form-encoded POST requests and returns the reply as text. A process-wide cookie store lets
 * a session cookie set by one reply go out with later requests. The body is built from the map in
 * its iteration order and sent with a fixed length. The connection is disconnected in finally,
 * even when writing or reading throws.
 */
package com.wellario.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HTTPUtil {
    static {
        // The server's session cookie is kept for the process.
        if (CookieHandler.getDefault() == null) {
            // Set only when no handler is installed yet, so an existing default handler is kept.
            CookieHandler.setDefault(new CookieManager());
        }
    }

    /**
     * Sends the params as a form-encoded UTF-8 POST and returns the response body; throws
     * IOException when the server can't be reached.
     */
    public static String performPostRequest(String url, Map<String, String> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            // A null value is sent as empty text. For example, a → "x y" followed by b → null
            // gives a=x+y&b=.
            body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        byte[] data = body.toString().getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is the UTF-8 byte count, not the character count, so multi-byte text is
            // sized correctly.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();

            // For HTTP error statuses such as 404 or 500, getInputStream throws an IOException, so
            // callers get those as exceptions too.
            InputStream in = conn.getInputStream();
            try {
                return IOUtils.toString(in, "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
