/*
 * Keeps an in-memory cache of audio entries keyed by source URI, recording each entry's status,
 * progress, downloaded flag and local path, and runs downloads through a FileDownloader service
 * while loading and saving the cache through AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services. Those helper services report back by local broadcasts. Four inner
 * receivers, registered in onCreate and unregistered in onDestroy, turn those reports into cache
 * updates, pending-download bookkeeping and rebroadcast AudioCache events. Cache maps pass between
 * services through the static cacheMaps registry, keyed by cache file name. savingFileName and
 * loadingFileName stop a second save or load of the same file from starting while one is running.
 * Each download start raises activeDownloadCount, and a matching finish, cancel or error lowers
 * it; at zero the cache is saved if it changed and the foreground notification is removed.
 */
package com.mivorio.dev391844.app598321;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The overridden CacheController methods (getItemState, getProgress) and the other public
 * accessors all read the single active map held in cache.
 */
public class AudioCacheService extends Service implements CacheController{
    LocalBroadcastManager localBroadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts showForegroundNotification calls not yet balanced by finishDownload; finishDownload
     * clamps it so it never stays below zero.
     */
    private int activeDownloadCount;
    /**
     * URIs handed to FileDownloader, or reported as downloading, whose final result has not
     * arrived yet. It is null rather than empty when nothing is pending, so isPending checks for
     * null first.
     */
    private Set<String> pendingDownloads;
    private CacheStatusListener listener;

    /**
     * Name of the cache file the active map belongs to; it stays empty until setCurrentFile picks
     * one, and downloads tag their intents with it.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * Name of the file whose load or save is in progress, or "" when none; loadFile and startSaver
     * use these to skip a duplicate request, and the receivers clear them when a result arrives.
     */
    private String loadingFileName;
    private String savingFileName;
    /**
     * isSaveNeeded compares these; lastChangeTime is set on every status change and after a load
     * or merge, lastSaveTime only when the saver confirms SAVED for the file being saved.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Fixed capacity of 1024 passed to every AudioCacheMap constructed in this class.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Every call raises the count and restarts foreground with the same notification id, so
     * concurrent downloads share one notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the check runs directly. Otherwise a SAVE_CACHE intent starts the
     * service; ONLY_IF_CHANGED makes onStartCommand save only when isSaveNeeded, and the missing
     * FILENAME extra makes it fall back to currentFileName.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService instance) {
        if (instance != null) {
            instance.saveIfChanged();
        } else {
            Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Accepts a null set; when the last URI is removed the set is dropped back to null, which is
     * the state isPending and addPendingDownload expect.
     */
    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2; the first result lowers it to 1 and nothing
     * else happens; the second lowers it to 0, saves the cache if it changed, and
     * stopForeground(true) removes the shared notification. A surplus call leaves the count at 0
     * instead of going negative.
     */
    private void finishDownload() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Records a finished download in a cache file that is not the current one. All extras of the
     * downloader broadcast, such as the autoplay flag and intent, are copied first, then the file
     * name, key and path are set explicitly. Nothing is started if any of the three strings is
     * null or empty.
     */
    private void startUpdater(String filename, String fromUri, String toPath, final Intent downloadIntent) {
        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent updateIntent = new Intent("com.mivorio.dev391844.app598321.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (downloadIntent != null) {
                updateIntent.putExtras(downloadIntent.getExtras());
            }
            updateIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUDIO_CACHE_FILENAME", filename);
            updateIntent.putExtra("com.mivorio.dev391844.app598321.extra.KEY", fromUri);
            updateIntent.putExtra("com.mivorio.dev391844.app598321.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Process-wide registry shared by every service instance; it is created lazily on the first
     * put and is never cleared as a whole.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry for the name, and a null or empty name is ignored; the
     * ConcurrentHashMap lets other services read and write entries while this one does.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, when no map is registered under it, or when nothing was
     * ever registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Registers the active map under the current name and starts a save of it; setCurrentFile
     * calls this before switching away so the old file's entries are persisted.
     */
    private void saveCurrentFile() {
        putCacheMap(currentFileName, cache);
        saveFile(currentFileName);
    }

    /**
     * Reads a per-file flag stored in the private preferences file "AudioCacheService" under
     * "notfound_" plus the file name; an empty name or missing key gives false.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }
    /**
     * Sets the flag that makes mergeAndDeleteFile skip this file from then on; apply() writes the
     * change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Passed to every AudioCacheMap created here and reattached whenever a map becomes active; it
     * turns deletion results from the map into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String href, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(href, path);
            } else {
                broadcastErrorMessage(href, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The active map. The field initializer runs before onCreate, which attaches statusListener.
     * selectFile and finishMerge replace it and onDestroy nulls it, which is why the public
     * accessors check for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteListener);
    /**
     * Each status change stamps lastChangeTime, so isSaveNeeded becomes true, then broadcasts
     * STATUS_CHANGE with the state's enum name and finally forwards the change to listener if one
     * is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.STATUS", newStatus.name());
            intent.putExtra("com.mivorio.dev391844.app598321.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * Returns without doing anything when a save of the same file is already running. The map is
     * registered before the saver starts so the saver can find it by file name, and the saver is
     * started as a foreground service on newer platforms through ContextCompat. The saver receiver
     * clears savingFileName when a result arrives.
     */
    private void startSaver(String filename, AudioCacheMap data) {
        if (filename != null && filename.length() > 0) {
            if (data != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, data);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.FILENAME", filename);
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map is made active, registered and
     * loaded asynchronously; the loader's LOADED result calls selectFile again, which then finds
     * whatever map is registered under the name. If a map exists, listeners are attached, the
     * previous active map's entries are merged into it when merge is true, and it becomes active.
     * Either way the name becomes current.
     */
    private void selectFile(String filename, boolean merge) {
        AudioCacheMap data = getCacheMap(filename);
        if (data == null) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            data.deleteListener = deleteListener;
            data.statusListener = statusListener;
            if (merge && cache != null && data != cache) {
                data.merge(cache);
            }
            cache = data;
        }
        currentFileName = filename;
    }

    private void saveFile(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Skips a file that is already loading. Clearing pendingFileName when it names this file
     * prevents the saver receiver from requesting the same load again after a save finishes.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev391844.app598321.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }
    /**
     * filename must not be null, since its length is read first. Selecting the current file does
     * nothing. When no file has been selected yet, entries gathered so far, such as downloads
     * started earlier, are merged into the new file's map. Otherwise the old file is saved first
     * and the switch is made without merging. With a null cache (after onDestroy) the file is
     * selected directly.
     */
    public final void setCurrentFile(String filename){
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectFile(filename, true);
                    return;
                }
                saveCurrentFile();
            }
            selectFile(filename, false);
        }
    }

    /**
     * Runs when a MERGE_AND_DELETE load of another cache file finishes. The active entries are
     * merged into that file's map, the merged map becomes active under the current name, and the
     * other file's stored copy, registry entry and future loads are then removed or blocked. It
     * returns true only when the file differs from the current one and its map was registered.
     */
    private boolean finishMerge(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(currentFileName)) {
                AudioCacheMap data = getCacheMap(filename);
                if (data != null) {
                    if (data != null) {
                        data.deleteListener = deleteListener;
                        data.statusListener = statusListener;
                        if (data != cache && cache != null) {
                            data.merge(cache);
                        }
                        cache = data;
                        putCacheMap(currentFileName, cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory; deletion runs in a DeleteFileTask and its callback reports the
                    // result with a null URI.
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean ok) {
                                if (ok) {
                                    AudioCacheService.this.broadcastDeleted(null, path);
                                } else {
                                    broadcastErrorMessage(null, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    }
                    // Marks the file as gone so a later mergeAndDeleteFile for it is skipped.
                    markNotFound(this, filename);
                    if (filename != null && filename.length() > 0) {
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                    }
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Both times start at 0, so a new instance needs no save until some change is recorded after
     * the last confirmed save.
     */
    private boolean isSaveNeeded() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * lastSaveTime is not stamped here; it changes only when the saver broadcasts SAVED, so until
     * then a later call can start another save.
     */
    private void saveIfChanged() {
        if (isSaveNeeded()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Like the other accessors below, this delegates to the active map and does nothing, or
     * returns a default, when cache is null after onDestroy.
     */
    public final void setProgress2(String fromUri, int progress){
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState newItem){
        if (cache != null) {
            cache.setStatus(fromUri, newItem);
        }
    }

    public final void setProgressAndState(String fromUri, int progress, CacheItem.CacheState newItem){
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, newItem);
        }
    }

    @Override
    public final CacheItem.CacheState getItemState(String fromUri){
        if (cache != null) {
            return cache.getStatus(fromUri);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Only reads the map's downloaded flag; it does not check that the file still exists on disk,
     * which download does before reporting ALREADY_IN_CACHE.
     */
    public final boolean isAvailable(String fromUri){
        if (cache != null) {
            return cache.isDownloaded(fromUri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri){
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final void setItemFlag(String fromUri, boolean flag){
        if (cache != null) {
            cache.setDownloaded(fromUri, flag);
        }
    }

    public final boolean isCached(String fromUri){
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    /**
     * Returns -1 when there is no active map, so callers can tell that case from a real progress
     * value of 0.
     */
    @Override
    public final int getProgress(String fromUri){
        if (cache != null) {
            return cache.getProgress(fromUri);
        }
        return -1;
    }

    /**
     * These path and name getters return "" when there is no active map.
     */
    public final String getFilePath(String fromUri){
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri){
        if (cache != null) {
            return cache.getFileName(fromUri);
        }
        return "";
    }
    public final String getCachePath(){
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Downloads without overwriting an existing file and without an autoplay PendingIntent; the
     * boolean result is that of download.
     */
    public final boolean downloadAutoplay(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A URI that is already pending returns true at once, without another notification. Otherwise
     * the count is raised first, so every path that ends without starting a downloader must call
     * finishDownload. A downloaded entry whose file exists is marked READY and reported as
     * ALREADY_IN_CACHE. Without external storage nothing starts and false is returned. After a
     * downloader starts, the count is lowered later by FileDownloaderReceiver or
     * AudioCacheUpdaterReceiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent){

        if (isPending(fromUri)) {
            return true;
        }

        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText("").build();
        AudioCacheService.this.showForegroundNotification(notification);

        boolean accepted = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // An entry flagged as downloaded whose file has disappeared falls through and is
            // downloaded again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                final String existingPath = cache.getPath(fromUri);
                if (new File(existingPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, existingPath);
                    finishDownload();
                    return true;
                }
            }
            if (ConnectivityUtil.isExternalStorageAvailable()) {
                // QUEUED is set before the downloader starts, which cancelDownload relies on to
                // allow cancelling before DOWNLOADING is reported.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String toPath = cache.createPath(fromUri);
                accepted = true;
                cache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev391844.app598321.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev391844.app598321.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFileName to decide whether the
                // result updates the active map directly or goes through the updater into another
                // cache file.
                intent.putExtra("com.mivorio.dev391844.app598321.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev391844.app598321.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev391844.app598321.extra.OVERWRITE", overwrite);
                ArrayList<String> rejectedMimeTypes = new ArrayList<String>();
                rejectedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev391844.app598321.extra.UNACCEPTABLE_MIME_TYPES",
                        rejectedMimeTypes);
                startService(intent);
                addPendingDownload(fromUri);
            }
        }
        // Balances the count raised above when no downloader was started, such as an empty URI, a
        // null cache or no external storage.
        if (!accepted) {
            finishDownload();
        }
        return accepted;
    }

    /**
     * Returns true whenever storage is available and the entry is flagged as downloaded, even if
     * the path is empty or the deletion later fails. The flag is cleared and the state set to
     * READY only after a successful delete, or at once when the file is already missing.
     * activeDownloadCount is not touched here.
     */
    public final boolean deleteCachedFile(final String fromUri){
        boolean accepted = false;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityUtil.isExternalStorageAvailable()) {
                if (cache.isDownloaded(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean ok) {
                                    if (ok) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    accepted = true;
                }
            }
        }
        return accepted;
    }

    /**
     * filename must not be null. The loader is asked to read another cache file with
     * MERGE_AND_DELETE; its LOADED result goes to finishMerge and FILE_NOT_FOUND marks the file.
     * The current file and files already marked are skipped.
     */
    public final void mergeAndDeleteFile(String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled, and the state is left unchanged here; the
     * downloader's CANCELLED broadcast later sets the state and balances the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev391844.app598321.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class );
                cancelIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev391844.app598321.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * All the broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process see them.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Unlike broadcastErrorMessage, this sends ERROR with an empty FILE extra and no message or
     * URI, for failures that cannot be tied to a single entry.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.TO_PATH", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename, String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        int importance;
        // On newer platforms notifications need their channel to exist first; this one is low
        // importance, hidden on the lock screen and shows no badge, lights or vibration. The
        // builder refers to it by the id "audio_cache".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the shared EMPTY one, so statusListener is never attached to
        // the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only when its field is null, and onDestroy nulls the fields
        // after unregistering, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The in-progress markers start empty so that the first save or load of any file
                // is not skipped.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The builder is created once and reused, so values such as content text and progress set in
     * one call stay in place for the next build unless overwritten; download resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Receivers are unregistered first so no further results change the state. Unsaved changes are
     * then handed to the saver, and after that listeners are detached and cache is nulled, which
     * makes the public accessors return their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only keep the service started; an unknown
        // action does nothing. START_NOT_STICKY stops the system from recreating the service with
        // a null intent after it is killed.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev391844.app598321.AudioCache.action.START")) {
        } else {
            if (action.equals("com.mivorio.dev391844.app598321.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                // With no FILENAME extra the current file is used. ONLY_IF_CHANGED skips the save
                // unless a change is newer than the last confirmed save.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                if (!intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
                    saveFile(filename);
                }
            } else {
                // A load request also falls back to the current file and is skipped if that file
                // is already loading.
                if (action.equals("com.mivorio.dev391844.app598321.AudioCache.action.LOAD_CACHE")) {
                    String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                        filename = currentFileName;
                    }
                    loadFile(filename);
                } else {
                    if (action.equals("com.mivorio.dev391844.app598321.AudioCache.action.SET_ITEM")) {
                    } else {
                        if (action.equals("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD")) {
                            download(intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI"),
                                    intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.OVERWRITE", false),
                                    intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false),
                                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT"));
                        } else {
                            if (action.equals("com.mivorio.dev391844.app598321.AudioCache.action.DELETE")) {
                                deleteCachedFile(intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI"));
                            }
                        }
                    }
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Extracts just the file name from a path
     * @param path The filename or the full path
     * @return The part after the last path separator, or "" for a null path
     */
    static String fileNameOf(String path) {
        String result = "";
        if (path != null) {
            // A backslash is searched for only when there is no slash. Example: "a/b\\c.mp3" gives
            // "b\\c.mp3", while "C:\\x\\y.mp3" gives "y.mp3", and a path with neither separator is
            // returned whole.
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0) {
                result = path.substring(pos + 1);
            } else {
                result = path;
            }
        }
        return result;
    }

    /**
     * Receives the results of saving a cache file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each outcome is acted on only when it names the file being saved, so late results
            // for other files are ignored. Only SAVED stamps lastSaveTime and rebroadcasts SAVED;
            // all three outcomes clear savingFileName and then start any load waiting on
            // pendingFileName.
            if ("com.mivorio.dev391844.app598321.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFileName)) {
                        lastSaveTime = System.currentTimeMillis();
                        Intent saveIntent = new Intent();
                        saveIntent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.SAVED");
                        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        saveIntent.putExtra("com.mivorio.dev391844.app598321.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(saveIntent);
                        savingFileName = "";
                        if (pendingFileName != null && pendingFileName.length() > 0) {
                            loadFile(pendingFileName);
                            pendingFileName = "";
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev391844.app598321.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                    if (filename != null) {
                        if (filename.equals(savingFileName)) {
                            broadcastCancelled(filename, null);
                            savingFileName = "";
                            if (pendingFileName != null && pendingFileName.length() > 0) {
                                loadFile(pendingFileName);
                                pendingFileName = "";
                            }
                        }
                    }
                } else {
                    // An error leaves lastSaveTime unchanged, so isSaveNeeded stays true and the
                    // next saveIfChanged tries again.
                    if ("com.mivorio.dev391844.app598321.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                        if (filename != null) {
                            if (filename.equals(savingFileName)) {
                                broadcastError();
                                savingFileName = "";
                                if (pendingFileName != null && pendingFileName.length() > 0) {
                                    loadFile(pendingFileName);
                                    pendingFileName = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of loading a cache file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Merge loads go to finishMerge and count as a change only if the merge happened.
            // Normal loads apply only if the file is still current; if the current file changed
            // while loading, the result is dropped.
            if ("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.MERGE_AND_DELETE", false)) {
                        if (finishMerge(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        if (filename.equals(currentFileName)) {
                            // Picks up the map registered under the name and merges into it any
                            // entries added to the active map since loading began, then stamps
                            // lastChangeTime so the merged result is saved later.
                            selectFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastCancelled(filename, null);
                        loadingFileName = "";
                    }
                } else {
                    // A missing file during a merge is marked so it is not tried again; for a
                    // normal load, an error is broadcast only if the report matches the file being
                    // loaded.
                    if ("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                        boolean merge = intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.MERGE_AND_DELETE", false);
                        if (merge) {
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if (filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    } else {
                        // Errors during merge loads are ignored, so no ERROR is broadcast for
                        // them.
                        if ("com.mivorio.dev391844.app598321.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                            boolean merge = intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.MERGE_AND_DELETE", false);
                            if (!merge && filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of marking a download in another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater is started only for downloads tagged with another cache file. When it
            // confirms, the autoplay intent is sent if one was requested and DOWNLOADED is
            // broadcast, and the count is lowered only if the URI was still pending here. A
            // CanceledException from send is ignored, so a withdrawn intent does not stop the
            // rest.
            if ("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    if (isPending(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else {
                // Cancel and error from the updater only release the pending URI and its count; no
                // event is rebroadcast.
                if ("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isPending(fromUri)) {
                            removePendingDownload(fromUri);
                            finishDownload();
                        }
                    }
                } else {
                    if ("com.mivorio.dev391844.app598321.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.KEY");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (isPending(fromUri)) {
                                removePendingDownload(fromUri);
                                finishDownload();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the progress and results of file downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // isCurrent is true when the result is tagged with the current cache file. Results are
            // applied to the active map when isCurrent is true or when the map already has the
            // URI, even if the result is tagged with another file name.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFileName);
            if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URI pending here means a later DOWNLOADED, CANCELLED or
                        // ERROR for it will call finishDownload.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev391844.app598321.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.TO_PATH");
                        // The downloaded flag and DOWNLOADED state are set before the broadcast,
                        // so listeners reading the cache see the finished entry.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Computed before removePendingDownload because removing the URI would
                        // make isPending false; the count is lowered only for downloads this
                        // instance was tracking or for the current file.
                        boolean wasAlreadyPending = isCurrent || isPending(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasAlreadyPending) {
                            finishDownload();
                        }
                    }
                    // For results tagged with another cache file, the download is also written
                    // into that file through the updater, whether or not the active map was
                    // updated above.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.TO_PATH");
                        startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else {
                if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (isCurrent || cache.contains(fromUri)) {
                            // Both sizes default to 0; with a maximum and progress of 0 and
                            // indeterminate false, NotificationCompat shows no progress bar.
                            long progressBytes = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0);
                            String caption = "";
                            String toPath = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.TO_PATH");
                            if (toPath != null) {
                                caption = fileNameOf(toPath);
                            }
                            Notification notification = AudioCacheService.this.getNotificationBuilder()
                                    .setContentText(caption)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build()
                                    ;
                            // Uses the same id as startForeground, so the shared foreground
                            // notification is updated in place instead of a second one being
                            // posted.
                            notificationManager.notify(R.id.audio_download_notification, notification);
                        }
                    }
                } else {
                    if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            if (isCurrent || cache.contains(fromUri)) {
                                // The state becomes CANCELLED before the broadcast, and the count
                                // is released only for tracked or current-file downloads, matching
                                // the DOWNLOADED branch.
                                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                                broadcastCancelled(filename, fromUri);
                                if (isCurrent || isPending(fromUri)) {
                                    removePendingDownload(fromUri);
                                    finishDownload();
                                }
                            }
                        }
                    } else {
                        if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
                            String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0) {
                                if (isCurrent || cache.contains(fromUri)) {
                                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                                    // The downloader's message is forwarded with the URI when
                                    // present; otherwise the generic broadcastError is sent.
                                    String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE", errorMessage);
                                        errorIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", fromUri);
                                        localBroadcastManager.sendBroadcast(errorIntent);
                                    } else {
                                        broadcastError();
                                    }
                                    // Releases the pending URI and its count so a failed download
                                    // still lets the foreground notification end.
                                    if (isCurrent || isPending(fromUri)) {
                                        removePendingDownload(fromUri);
                                        finishDownload();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
