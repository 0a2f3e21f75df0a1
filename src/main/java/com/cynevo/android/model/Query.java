/*
 * Runs one HTTP GET or POST through a shared Apache client that setHttpClient must install first,
 * either as an AsyncTask or synchronously through executeInThread. makeRequest builds the request,
 * asks for gzip, reads the body and decompresses it when the server reports gzip. It then rejects
 * statuses above 299 and stores the unescaped text as result. On the async path, progress goes to
 * a QueryCallbackProgress callback, and the finished body, or null on failure, goes to onFinished.
 */
package com.cynevo.android.model;

import android.os.AsyncTask;
import android.util.Log;

import com.cynevo.android.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Query extends AsyncTask<Void, Integer, String> {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    /**
     * Shared by every Query; makeRequest uses it directly, so it must be set before any request
     * runs.
     */
    private static DefaultHttpClient httpClient;
    private String queryUrl;
    private String result;
    private String method;
    private QueryCallback callback;
    private List<BasicNameValuePair> postArgs;

    /**
     * Carries every failure out of makeRequest; statusCode holds the HTTP status for responses
     * above 299 and stays 0 for all other failures.
     */
    public class ConnectionException extends Exception {
        public int statusCode;

        public ConnectionException() {
        }

        public ConnectionException(int statusCode) {
            this.statusCode = statusCode;
        }
    }

    public static void setHttpClient(DefaultHttpClient client) {
        httpClient = client;
    }

    public Query(String queryUrl, String method, QueryCallback callback) {
        this.queryUrl = queryUrl;
        this.method = method;
        this.callback = callback;
    }

    /**
     * Form arguments are built only for POST, and for any other method the map is ignored. Pair
     * order follows the HashMap's key order.
     */
    public Query(String queryUrl, String method, QueryCallback callback, HashMap<String, String> postArgsMap) {
        this(queryUrl, method, callback);
        if (method.equals(METHOD_POST)) {
            postArgs = new ArrayList<>();
            Set<String> keys = postArgsMap.keySet();
            for (String key : keys) {
                postArgs.add(new BasicNameValuePair(key, postArgsMap.get(key)));
            }
        }
    }

    public String getResult() {
        return result;
    }

    /**
     * Runs the request on the caller's thread and returns the body, or throws ConnectionException;
     * progress is published only when the callback is a QueryCallbackProgress.
     */
    public String executeInThread() throws ConnectionException {
        return makeRequest(callback != null && callback instanceof QueryCallbackProgress);
    }

    private String makeRequest(boolean publishProgress) throws ConnectionException {
        Log.d("HTTP", "Making Query: " + queryUrl);
        HttpUriRequest request = null;
        // Any method string other than METHOD_POST is sent as a GET.
        if (method.equals(METHOD_POST)) {
            HttpPost r = new HttpPost(queryUrl);
            try {
                r.setEntity(new UrlEncodedFormEntity(postArgs, "UTF-8"));
                request = r;
            } catch (UnsupportedEncodingException e) {
                Log.d("HTTP", e.toString());
                // An encoding failure returns null instead of throwing.
                return null;
            }
        }
        else {
            request = new HttpGet(queryUrl);
        }
        // Asks the server for a gzip body; the Content-Encoding check below decides whether to
        // inflate what comes back.
        request.addHeader("Accept-Encoding", "gzip");
        try {
            HttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            // getContentLength reports -1 when the length is unknown, and readStream then skips
            // progress because it needs a positive length.
            int length = (int) entity.getContentLength();
            InputStream is = entity.getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // Only a Content-Encoding value of gzip, in any letter case, wraps the stream in a
            // GZIPInputStream.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }
            String content = readStream(is, length, publishProgress);
            // The body has already been read in full and the stream closed, so error responses
            // are consumed before the status is checked.
            is.close();
            // Any status from 300 upward becomes a ConnectionException that carries the code.
            if (response.getStatusLine().getStatusCode() > 299) {
                throw new ConnectionException(response.getStatusLine().getStatusCode());
            }
            StringBuffer buf = new StringBuffer(content);
            System.gc();
            // The body goes through Util.unescapeUtf before it is stored, so getResult and the
            // callback both see the converted text.
            content = Util.unescapeUtf(buf);
            result = content;
        } catch (Exception e) {
            Log.d("HTTP", e.toString());
            if (e instanceof ConnectionException) {
                throw new ConnectionException(((ConnectionException) e).statusCode);
            } else {
                throw new ConnectionException();
            }
        }
        return result;
    }


    /**
     * Reads the stream as UTF-8 in chunks of up to 1024 chars. Progress is the running char total
     * as a percentage of length: with length 4096, after 2048 chars it publishes 50.
     */
    private String readStream(InputStream is, int length, boolean publishProgress) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        StringWriter writer = new StringWriter();
        char[] buffer = new char[1024];
        int total = 0, len;
        while ((len = reader.read(buffer)) > 0) {
            writer.write(buffer, 0, len);
            if (publishProgress && length > 0) {
                total += len;
                publishProgress((total * 100) / length);
            }
        }
        return writer.toString();
    }

    @Override
    protected String doInBackground(Void... unused) {
        String s = null;
        try {
            s = makeRequest(callback != null && callback instanceof QueryCallbackProgress);
        } catch (ConnectionException e) {
            // a failed request yields a null result
        }
        return s;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the percentage computed in readStream.
        if (callback != null && callback instanceof QueryCallbackProgress) {
            ((QueryCallbackProgress) callback).onProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        this.result = result;
        if (callback != null) {
            callback.onFinished(this.result);
        }
    }
}
