package com.mivorio.dev391844.app598321;

import android.os.Environment;

/**
 * The state of the external storage that holds the episode cache: readable to check cached files,
 * writable to download into it or delete from it.
 */
public class ConnectivityUtil {
    public static boolean isCacheReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
