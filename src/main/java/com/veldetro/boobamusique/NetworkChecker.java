/*
 * Answers static questions about connectivity from Android's ConnectivityManager, using a context
 * saved once by init and shared by every check. isOnline, canCache and canDownload all look at the
 * one active network and differ only in which network types they accept. isWifiEnabled and
 * isCellularEnabled instead ask about one network type, whether or not it is active.
 */
package com.veldetro.boobamusique;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks of the active network. init must be called with any Context first (AudioCacheService
 * does so in onCreate); until then every check returns false.
 */
public final class NetworkChecker
{
    /**
     * Volatile so that a context set by init on one thread is seen by checks made on other
     * threads.
     */
    private static volatile Context appContext;

    private NetworkChecker()
    {
    }

    public static void init(Context context)
    {
        // A null context is ignored, so any context saved earlier stays in use.
        if (context != null)
        {
            Context app = context.getApplicationContext();
            // The application context is kept rather than the caller's own; the caller's is used
            // only when getApplicationContext returns null.
            appContext = app != null ? app : context;
        }
    }

    // the active network if it is connected, or null
    private static NetworkInfo connectedNetwork()
    {
        // The field is copied into a local once, so a concurrent init cannot change it between the
        // null test and its use.
        Context context = appContext;
        if (context == null)
            return null;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return null;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is present but still connecting counts as no network, so every check
        // built on this returns false for it.
        return info != null && info.isConnected() ? info : null;
    }

    // true when any network is connected
    public static boolean isOnline()
    {
        return connectedNetwork() != null;
    }

    // true when connected over Wi-Fi or Ethernet, where cached files are kept
    public static boolean canCache()
    {
        NetworkInfo info = connectedNetwork();
        // Mobile data is left out here, so a phone on cellular alone gets false from canCache but
        // true from canDownload.
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    // true when connected over Wi-Fi, Ethernet or a mobile network, so queued downloads may run
    public static boolean canDownload()
    {
        NetworkInfo info = connectedNetwork();
        return info != null && (info.getType() == ConnectivityManager.TYPE_WIFI
                || info.getType() == ConnectivityManager.TYPE_ETHERNET
                || info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    // true when the Wi-Fi network is available, connected or not
    public static boolean isWifiEnabled()
    {
        return isAvailable(ConnectivityManager.TYPE_WIFI);
    }

    // true when the mobile data network is available, connected or not
    public static boolean isCellularEnabled()
    {
        return isAvailable(ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isAvailable(int type)
    {
        Context context = appContext;
        if (context == null)
            return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when the device has no network of that type, which is
        // reported as false.
        NetworkInfo info = cm != null ? cm.getNetworkInfo(type) : null;
        return info != null && info.isAvailable();
    }
}
