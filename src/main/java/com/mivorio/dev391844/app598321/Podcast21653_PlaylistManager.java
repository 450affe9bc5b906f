/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one request at a
 * time. Progress is kept as a PlaylistStatus in a volatile field and copied into a private
 * SharedPreferences file, so other components can poll it through the static readStatus helpers
 * without a service instance. LOAD reads a stored playlist through loadFromStore and checks its
 * age. EXPAND rebuilds the static current playlist from string-array resources with a
 * PlaylistBuilder and can then save it, and SAVE writes the current playlist. Results go out as
 * local broadcasts, and CANCEL is handled early in onStartCommand on the main thread.
 */
package com.mivorio.dev391844.app598321;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21653_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  /**
   * Broadcasts send this field's name, so every path calls setStatus before broadcastError or a
   * not-loaded broadcast.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Store and builder of the running operation, kept in fields so onStartCommand and onDestroy can
   * reach them from the main thread to cancel them.
   */
  private volatile Playlist.PlaylistStore store;
  private volatile Playlist.PlaylistBuilder builder;


  public Podcast21653_PlaylistManager() {
    super("Podcast21653_PlaylistManager");
  }

  /**
   * Returns UNKNOWN when no status has been written yet; Enum.valueOf throws
   * IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        playlistStatus = PlaylistStatus.valueOf(statusStr);
      }
    }
    return playlistStatus;
  }

  static boolean isExpanding(ContextWrapper wrapper) {
    boolean result = false;
    PlaylistStatus status = readStatus(wrapper);
    result = (status == PlaylistStatus.EXPANDING);
    return result;
  }

  /**
   * EXPANDING also counts as loading here, so a caller waiting for a load also waits out an
   * expansion.
   */
  static boolean isLoading(ContextWrapper wrapper) {
    boolean result = false;
    PlaylistStatus status = readStatus(wrapper);
    result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    boolean result = false;
    PlaylistStatus status = readStatus(wrapper);
    result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    return result;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.";
  }

  /**
   * A max age of 0 turns off the staleness check in loadFromStore, which only applies when the age
   * limit is above zero; without this extra the one-day default applies.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.LOAD", null, context, Podcast21653_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    boolean cancel = false;
    if (intent != null) {
      String action = intent.getAction();
      cancel = ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.CANCEL".equals(action));
    }
    if (cancel) {
      cancelled = true;
      if (store != null) {
        store.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
      }
      if (builder != null) {
        builder.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only a store that is reading or writing during another
    // status is cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (store != null) {
        if (store.isReading() || store.isWriting()) {
          store.mode = Playlist.PlaylistStore.PlaylistStoreMode.CANCELLED;
        }
      }
    }
    if (builder != null) {
      if (builder.isPending() || builder.isRunning()) {
        builder.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
        // defaults to one day
        long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null filename is left out of the error broadcast, while an empty one is still sent as
        // the FILENAME extra.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlistLoaded = loadFromStore(filename, maxAgeMilliSecs);
          if (cancelled || (store != null && store.isCancelled()) || (builder != null && builder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlistLoaded != null) {
              if (playlistLoaded != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before sending so receivers can fetch the playlist with
                // getCurrentPlaylist; the broadcast itself only carries its id.
                Podcast21653_PlaylistManager.setCurrentPlaylist(playlistLoaded);
                broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
                broadcastManager.sendBroadcast(broadcast);
              }
            } else {
              // Covers the cases where nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING. The
              // STATUS extra tells them apart.
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
        }
      } else if ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        String playlistId = null;
        Playlist playlist = currentPlaylist;
        Playlist playlistExpanded = null;
        if (playlist != null) {
          playlistId = playlist.id;
          // Each resource id defaults to 0, and Resources.getStringArray throws
          // Resources.NotFoundException for an id that does not exist.
          int filesResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
          // Only an empty filename turns saving off here; a null filename with the flag set still
          // reaches savePlaylist, which then sets ERROR_SAVING after the EXPANDED broadcast.
          boolean saveAfterExpansion = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                // Assigned to the field before building so a CANCEL arriving during addTracks or
                // build can call builder.cancel.
                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                if (builder != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] types = res.getStringArray(trackTypesResId);
                  Playlist.PlaylistBuilder playlistBuilder = builder;
                  // Mode, play order, repeat mode and detail activity are copied over, so only the
                  // track list comes from the resources.
                  playlistBuilder.mode = playlist.mode;
                  playlistBuilder.playOrder = playlist.playOrder;
                  playlistBuilder.repeatMode = playlist.repeatMode;
                  playlistBuilder.detailActivityClassName = playlist.detailActivityClassName;
                  Playlist playlistBuilt = playlistBuilder.addTracks(files, titles, descriptions, types).build();
                  playlistExpanded = playlistBuilt;
                }
              }
            }
          }
          // a request cancelled while its playlist was being built is reported here
          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            if (playlistExpanded != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              if (playlistExpanded != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Podcast21653_PlaylistManager.setCurrentPlaylist(playlistExpanded);
                broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                broadcastManager.sendBroadcast(broadcast);
              }
              // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
              // ERROR_SAVING, so readStatus shows the save's outcome.
              if (saveAfterExpansion) {
                savePlaylist(playlistExpanded, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current at the time the request runs; if none has been loaded
        // or expanded, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);

      } else if ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Rejects a null playlist or a null or empty filename before touching storage. The store goes
   * into the field so a CANCEL can set its mode, while onDestroy leaves it running because the
   * status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    store = new Playlist.PlaylistStore(playlist);
    if (store == null) {
      return;
    }
    try {
      store.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Returns the playlist only when the store opens without cancel or failure and the data is
   * fresh; otherwise it returns null and leaves the reason in status. A cancelled store leaves
   * status at LOADING, and the caller detects the cancel through store.isCancelled.
   */
  private Playlist loadFromStore(String filename, long maxAgeMilliSecs) {
    Playlist playlistLoaded = null;
    store = new Playlist.PlaylistStore();
    if (store != null) {
      try {
        // The time is taken before opening, so time spent opening the store does not add to the
        // measured age.
        long now = System.currentTimeMillis();
        store.open(this, filename);
        if (!store.isCancelled() && !store.isFailed()) {
          long age = (now - store.timestamp);
          // For example, with the one-day limit 86400000 and a timestamp 90000000 ms before now,
          // age exceeds the limit and the result is STALE; a timestamp in the future gives a
          // negative age and is also STALE.
          if (maxAgeMilliSecs > 0 && ((age < 0) || (age > maxAgeMilliSecs))) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlistLoaded = store.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlistLoaded);
          }
        } else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlistLoaded;
  }

  /**
   * Updates the in-memory field used by broadcasts and the stored copy read by the static helpers,
   * in that order.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusPref("STATUS", status);
  }

  private void saveStatusPref(String prefName, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefName, status.name());
        // commit writes synchronously, so the status is stored before the following broadcast is
        // sent and readStatus in a receiver sees it.
        editor.commit();
      }
    }
  }

  /**
   * Null filename or playlist id extras are left out, so receivers can tell an absent value from
   * an empty one.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }
}
