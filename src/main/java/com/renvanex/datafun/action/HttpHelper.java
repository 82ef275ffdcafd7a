/*
 * Sends a byte body to a URL on a new thread and reports back through an HttpListener. On status
 * 200 the listener gets onComplete with the full response bytes. On any other status it gets
 * onError with that status and its message. If the request throws, onError gets the exception's
 * hash code and message. On a mobile network with a system default proxy set, the request goes
 * through that proxy. The listener is called on the worker thread, not the caller's.
 */
package com.renvanex.datafun.action;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

public class HttpHelper implements HttpCode {

    public static final int HTTP_METHOD_GET = 1;
    public static final int HTTP_METHOD_POST = 2;
    public static final int HTTP_REQ_LIMIT_TIME = 15 * 1000;
    /**
     * Read timeout in milliseconds, 25 seconds.
     */
    public static final int HTTP_RES_LIMIT_TIME = 25 * 1000;
    private Context context;
    /**
     * Method name, "POST" after construction; setMethod maps HTTP_METHOD_GET to "GET" and any
     * other value to "POST".
     */
    private String method;
    private String errorMsg;
    private int errorCode;

    public void setMethod(int method) {
        this.method = method == HTTP_METHOD_GET ? "GET" : "POST";
    }

    public boolean isGetMethod() {
        return method.equals("GET");
    }

    public HttpHelper(Context context) {
        this.context = context;
        method = "POST";
    }

    public void createHttpRequest(final String url, final byte[] postBytes, final HttpListener httpListener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                DataOutputStream out = null;
                try {
                    URL u = new URL(url);
                    con = (HttpURLConnection) u.openConnection();
                    // getProxy gives a connection through the carrier's default proxy, or null, in
                    // which case the direct connection opened above is kept.
                    if (getProxy(context, u) != null) {
                        con = getProxy(context, u);
                    }
                    con.setReadTimeout(HTTP_RES_LIMIT_TIME);
                    con.setConnectTimeout(30 * 1000);
                    con.setUseCaches(false);
                    con.setRequestProperty("Content-Type", "application/json,charset=UTF-8");
                    // Output must be enabled before getOutputStream is called, and writing the
                    // body this way makes HttpURLConnection send a POST.
                    con.setDoOutput(true);
                    con.setDoInput(true);
                    out = new DataOutputStream(con.getOutputStream());
                    out.write(postBytes);
                    out.flush();
                    out.close();
                    con.connect();
                    // Only status 200 counts as success; other 2xx codes such as 204 are reported
                    // through onError.
                    if (con.getResponseCode() == 200) {
                        httpListener.onComplete(getHttpResponse(con));
                    } else {
                        httpListener.onError(con.getResponseCode(), con.getResponseMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // This error code is the exception object's hash code, not an HTTP status, so
                    // its value differs from one failure to the next.
                    httpListener.onError(e.hashCode(), e.getMessage());
                } finally {
                    try {
                        if (con != null) {
                            con.disconnect();
                        }
                        if (out != null)
                            out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Copies the whole response body into memory in 512-byte chunks. It returns null when con is
     * null or when reading fails, because buf is assigned only after the loop ends.
     */
    public byte[] getHttpResponse(HttpURLConnection con) {
        if (con == null) return null;
        byte[] buf = null;
        InputStream in;//返回数据
        try {
            in = con.getInputStream();
            byte[] readByte = new byte[512];
            int len = 0;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while ((len = in.read(readByte)) != -1) {
                baos.write(readByte, 0, len);
            }
            buf = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            return buf;
        }
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return buf;
    }

    /**
     * Joins the body's lines with their line breaks dropped, so "a\nb" becomes "ab", decoding with
     * the platform default charset.
     */
    private static StringBuilder readResponse(InputStream inputStream)
            throws IOException, java.lang.NullPointerException {
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        return sb;
    }

    /**
     * Returns a proxied connection only when the active network is present, available and mobile,
     * and a default proxy host and port are both set; a port of -1 means none is configured. In
     * every other case, and when opening fails, it returns null.
     */
    public static HttpURLConnection getProxy(Context context, URL u) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String host = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            if (host == null || port == -1)
                return null;
            try {
                InetSocketAddress sa = new InetSocketAddress(host, port);
                java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, sa);
                return (HttpURLConnection) u.openConnection(proxy);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
