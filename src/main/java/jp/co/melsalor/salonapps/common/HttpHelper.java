/*
 * Sends a form-encoded POST request and returns the response body as text.
 */
package jp.co.melsalor.salonapps.common;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class HttpHelper {

    /** Posts the pairs as a UTF-8 form; returns the response body, or null when the request fails. */
    public static String getData(String url, List<NameValuePair> nameValuePairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : nameValuePairs) {
                // An '&' goes only between pairs, so one pair gives "a=b" and an empty list posts
                // an empty body.
                if (form.length() > 0) {
                    form.append('&');
                }
                // URLEncoder turns a space into '+', so the name "app id" becomes "app+id". A null
                // name or value throws a NullPointerException, which the IOException catch does
                // not cover.
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);
            // Closing the output stream ends the request body before the response is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws an IOException for an HTTP error status, so error responses
            // also return null.
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
