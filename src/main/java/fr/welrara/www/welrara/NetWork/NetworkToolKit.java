package fr.welrara.www.welrara.NetWork;

import android.content.Context;
import android.util.JsonReader;
import android.util.Log;

import fr.welrara.www.welrara.Globals;
import fr.welrara.www.welrara.UrlPostParams;
import fr.welrara.www.welrara.WelraRaApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Runs one request for its owner: startNetworkAccess sets the mode and calls requestQuery, which
 * posts with downloadUrl; a 200 reply is handed to parseInputStream_hook.
 */
public abstract class NetworkToolKit {
    /** The reply was read and parsed. */
    public static final int RESULT_OK = 0;
    /** No network, no answer, or a reply that could not be read. Any other code is the HTTP status. */
    public static final int RESULT_FAILED = 1;

    protected Context context;
    public int mode;
    private SSLSocketFactory sslSocketFactory;

    public NetworkToolKit(Context context) {
        this.context = context;
    }

    protected abstract Integer requestQuery(Hashtable<String, String> options);

    protected abstract boolean parseInputStream_hook(InputStream in);

    /**
     * HTTPS trusts what the platform trusts, and nothing more. The platform's context is built
     * once, so a request does not load the trusted certificates again.
     */
    public void initTrustManager() {
        try {
            sslSocketFactory = SSLContext.getDefault().getSocketFactory();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * params are (Integer mode, Hashtable options); options may be null. No request is tried
     * without a network.
     */
    public Integer startNetworkAccess(Object... params) {
        mode = (Integer) params[0];
        Hashtable<String, String> options = new Hashtable<>();
        if (params.length > 1 && params[1] != null) {
            options = (Hashtable<String, String>) params[1];
        }
        if (!((WelraRaApp) context.getApplicationContext()).connectionPresent()) {
            Log.d("mydebug", "no network");
            return RESULT_FAILED;
        }
        return requestQuery(options);
    }

    public int downloadUrl(String myurl, UrlPostParams post) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        if (conn instanceof HttpsURLConnection && sslSocketFactory != null) {
            ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
        }
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(post.stringify().getBytes("UTF-8"));
            out.close();

            int code = conn.getResponseCode();
            Log.d("mydebug", myurl + " : " + code);
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            InputStream in = conn.getInputStream();
            try {
                return parseInputStream_hook(in) ? RESULT_OK : RESULT_FAILED;
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The keys any reply may carry; an unknown key's value is skipped.
     */
    public void parseInputStream_regular(String key, JsonReader reader, String tag) throws IOException {
        switch (key) {
            case "user_id":
                Globals.user_id = reader.nextInt();
                break;
            case "friends_number":
                Globals.friends_number = reader.nextInt();
                break;
            case "lastAppRelease":
                Globals.lastAppRelease = reader.nextInt();
                break;
            case "androidMinVersion":
                Globals.androidMinVersion = reader.nextInt();
                break;
            default:
                Log.d("mydebug", tag + " : " + key + " : " + reader.peek().toString());
                reader.skipValue();
        }
    }
}
