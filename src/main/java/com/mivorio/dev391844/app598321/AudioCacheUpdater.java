package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A foreground service that records, for SET_DOWNLOADED, the download of KEY at PATH in the cache
 * file AUDIO_CACHE_FILENAME, which is not the current one: in its registered map, or else in the
 * file, which is then written back. A file that is neither registered nor stored any more is left
 * alone (CANCELLED). Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev391844.app598321.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                map.load(this, filename);
            }
            map.setPath(key, intent.getStringExtra("com.mivorio.dev391844.app598321.extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (FileNotFoundException e) {
            result = "CANCELLED";
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
