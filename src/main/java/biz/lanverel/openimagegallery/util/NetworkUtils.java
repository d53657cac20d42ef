/*
 * Opens URL connections and checks connectivity. For an HTTPS connection, openConnection installs
 * a socket factory from an SSLContext built around a new DelegatingTrustManager. If that context
 * cannot be built, the error is logged and the connection keeps its default factory.
 * isNetworkConnected asks a ConnectivityManager, which is fetched once and kept in a static field.
 */
package biz.lanverel.openimagegallery.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class NetworkUtils {
    /**
     * Taken from the first Context passed in; later calls reuse it whatever context they pass.
     */
    private static ConnectivityManager connectivityManager;

    public static URLConnection openConnection(String url) throws IOException {
        URL url_ = new URL(url);
        // openConnection does not connect yet, so the socket factory can still be set before use.
        URLConnection connection = url_.openConnection();
        if (connection instanceof HttpsURLConnection) {
            try {
                SSLContext context = SSLContext.getInstance("SSL");
                TrustManager[] trustManagers = new TrustManager[]{
                        new DelegatingTrustManager()
                };
                context.init(null, trustManagers, null);
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            } catch (NoSuchAlgorithmException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (KeyManagementException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
        return connection;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
        // Null means no active network; only the CONNECTED state counts, so a network that is
        // still connecting gives false.
        return networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

}
