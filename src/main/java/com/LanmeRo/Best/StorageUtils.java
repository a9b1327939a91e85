package com.LanmeRo.Best;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/** The state of the external storage that holds the episode cache. */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** Mounted, at least for reading. */
    public static boolean isExternalStorageAvailable() {
        return isReadable();
    }

    public static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageWritable() {
        return isWritable();
    }

    /** Downloads into the cache are allowed: the storage can be written. */
    public static boolean canDownload() {
        return isWritable();
    }

    /** A Wi-Fi interface (wlan*) is up; queued downloads start only then. */
    public static boolean isWifi() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces != null) {
                for (NetworkInterface ni : Collections.list(interfaces)) {
                    if (ni.getName().startsWith("wlan") && ni.isUp())
                        return true;
                }
            }
        } catch (SocketException e) {
            // no interfaces to read: not on Wi-Fi
        }
        return false;
    }
}
