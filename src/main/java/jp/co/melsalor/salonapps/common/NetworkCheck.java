/*
 * Reports whether the active network is connected, and can optionally show a toast with the
 * network_error text when it is not.
 */
package jp.co.melsalor.salonapps.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import jp.co.melsalor.salonapps.R;

public class NetworkCheck {

    public static boolean isNetworkConnected(Context context, boolean showMessage) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, and that counts as offline,
        // the same as a network that is not yet connected.
        boolean connected = info != null && info.isConnected();
        if (!connected && showMessage) {
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
