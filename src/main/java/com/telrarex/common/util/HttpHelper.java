/*
 * Sends one form-encoded POST and reduces every outcome to a string, so callers treat an empty
 * result as failure.
 */
package com.telrarex.common.util;

import org.apache.http.NameValuePair;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class HttpHelper {

    /**
     * POSTs the form (its values already URL-encoded) and returns the reply's body, or "" when the
     * request fails.
     */
    public static String post(String url, List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // Joins pairs as name=value with & between them: [(a,1),(b,2)] gives a=1&b=2. Names
            // and values go in unchanged.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(pair.getName()).append('=').append(pair.getValue());
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 15 s to connect and 30 s per read; a timeout throws and ends up as ""
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200, even another 2xx, counts as failure and its body is
            // dropped.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            return FileUtils.readText(connection.getInputStream());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Runs on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
