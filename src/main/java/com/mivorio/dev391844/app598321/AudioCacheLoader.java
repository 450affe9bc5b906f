package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the private cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED (the read was
 * interrupted) or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            map.load(this, filename);
            AudioCacheService.putCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
