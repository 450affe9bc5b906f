/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads, sharing, track-info
 * dialogs and ringtone setting for them. The Playlist is built from resource arrays, or loaded
 * from and saved to a JSON file by Podcast21653_PlaylistManager; that service's results arrive as
 * local broadcasts. onStart binds AudioService for playback and AudioCacheService for downloads
 * and registers four local receivers; onStop saves, unbinds and unregisters them in turn. The two
 * ServiceConnections, the receivers and the CacheSyncTask background pass all share the playlist,
 * audioService and audioCacheService fields and keep them in step. Ringtone requests go through a
 * write-settings grant first, then a storage-permission grant, with the pending choice held in
 * fields between the callbacks.
 */
package com.mivorio.dev391844.app598321;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is itself the row-click, row-context-menu and button listener, so PlaylistAdapter
 * rows and the player buttons all call back into the methods below.
 */
public class Podcast21653 extends MivorioActivity
  implements
    View.OnClickListener,
    ItemListener.EpisodeClickListener,
    ItemListener.EpisodeMenuListener,
    PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener
 {

  /**
   * Fields are set up here rather than in onCreate, so both ServiceConnections and both runnables
   * exist before onStart binds. The value -1 in the int fields means that nothing is pending or
   * known yet.
   */
  public Podcast21653()
  {
    swatchColor = -1;
    pendingPermissionGroup = -1;
    pendingTrackIndex = -1;
    playerMode = PlayerType.STREAM;
    toast = null;
    trackPositionCache = 0xdfffffff;
    trackDurationCache = 0xdfffffff;
    serviceBound = false;
    serviceBindRequested = false;
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareEnabled = true;
    shareMenuVisible = true;
    timeBlinkOn = false;
    mainHandler = new Handler();
    initialRotation = -1;
    autoPlayTrack = -1;
    // Connection to AudioService; on connect it either takes over the service's playlist or gives
    // the service this one, then runs any auto-play that was requested before the bind finished.
    playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder iservice)
      {
        // The binder carries a reference to the service, and get() reads it; if that yields null,
        // audioService stays null and the whole playlist block below is skipped.
        audioService = (AudioService)((ServiceBinder)iservice).serviceRef.get();
        serviceBound = true;
        updateSeekBar();
        if (playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null && servicePlaylist.size() != 0)
          {
            // When the service is already playing this same playlist, its copy replaces the local
            // one so the current index and player state shown match the ongoing playback, and the
            // adapter is pointed at that copy too.
            if (playlist.isSamePlaylist(servicePlaylist))
            {
              playlist = servicePlaylist;
              audioService.playerType = 2;
              audioService.setAutoPlay(refreshPlayerUi());
              refreshPlayerUi();
              PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
              if (adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          } else
          {
            // The service has no playlist or an empty one, so it is handed this activity's list
            // and player type 2, the same type every play intent in this file sends.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(refreshPlayerUi());
          }
          refreshPlayerUi();
          startCacheSync();
          // autoPlayTrack comes from the launching intent's AutoPlayTrack extra; it is played once
          // and reset to -1, so a later reconnect does not start it again.
          if (autoPlayTrack >= 0)
          {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayPending = false;
          } else
          if (autoPlayPending)
          {
            // autoPlayPending with no explicit track starts the first episode, index 0.
            playTrack(0);
            autoPlayPending = false;
          }
        }
        // The goto-current-track menu entry depends on audioService, so the options menu is
        // rebuilt after connecting.
        supportInvalidateOptionsMenu();
      }

      @Override
      public void onServiceDisconnected(ComponentName classname)
      {
        // Only the flag is cleared; the audioService reference is kept until onDestroy.
        serviceBound = false;
      }

    };
    // Connection to AudioCacheService; it points the service at the shared cache file and hands
    // the controller to the adapter.
    cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder iservice)
      {
        audioCacheService = (AudioCacheService)((ServiceBinder)iservice).serviceRef.get();
        audioCacheBound = true;
        // setCurrentFile must come before mergeAndDeleteFile so entries from
        // Podcast21653_cache.dat are merged into audio_cache.dat and the old file is then removed.
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.mergeAndDeleteFile("Podcast21653_cache.dat");
        refreshPlayerUi();
        // If the player service is already on this playlist, it is told to auto-play.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
          audioService.setAutoPlay(true);
        // The adapter reads each row's download state through this controller, so it gets the
        // service as soon as it is available.
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null)
          adapter.setCacheController(audioCacheService);
        // Connecting the cache is one of the points that starts a CacheSyncTask pass; the player
        // connection and the LOADED broadcast are the others.
        startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        // Dropping the controller from the adapter keeps rows from querying a service that is
        // gone.
        audioCacheBound = false;
        adapterSource = null;
        refreshPlayerUi();
        PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
        if (adapter != null)
          adapter.setCacheController(null);
      }

    };
    // Blink step: each run flips currentTimeView between VISIBLE (0) and INVISIBLE (4) and toggles
    // timeBlinkOn, so two runs make one full blink.
    blinkTimer = new DelayedRunnable(new Runnable() {

      @Override
      public void run()
      {
        if (currentTimeView != null)
        {
          TextView textView;
          int i;
          if (timeBlinkOn)
          {
            textView = currentTimeView;
            i = 0;
          } else
          {
            textView = currentTimeView;
            i = 4;
          }
          textView.setVisibility(i);
          timeBlinkOn = timeBlinkOn ^ true;
        }
      }
    });
    // Progress poll for the seek bar; it reposts itself every 1000 ms only while the service
    // reports playing, so it stops on its own after pause or stop.
    progressUpdater = new Runnable() {

      @Override
      public void run()
      {
        if (audioService != null)
        {
          if (seekBar != null)
          {
            int position = audioService.getPosition();
            // A position of -1 means the service has none to report; the bar is still set to it
            // and the time text falls back to "0:00".
            if (position != -1)
            {
              seekBar.setProgress(position);
              setCurrentTimeText(formatTime(position));
            } else
            {
              seekBar.setProgress(position);
              setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
              seekBar.postDelayed(progressUpdater, 1000L);
            return;
          }
          updateSeekBar();
        }
      }

    };
  }

  /**
   * Wraps the play intent as a service PendingIntent. Callers pass a fresh RequestCodeGenerator
   * value, because pending intents that differ only in extras would otherwise match an existing
   * one and reuse its extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
  {
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }

  /**
   * Builds a PLAY intent aimed at AudioService carrying the track index, player type 2, the
   * playlist id when there is a playlist, the manager's action prefix and a non-empty title.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
  {
    Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX", Podcast21653_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty())
      intent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", title);
    Intent loadIntent = Podcast21653_PlaylistManager.createLoadIntent(context, "Podcast21653_playlist.json");
    // A nested pending intent to load Podcast21653_playlist.json travels with the play request,
    // under its own fresh request code.
    intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0));
    return intent;
  }

  /**
   * Builds the share text for one item and always wraps it in the listening_to string. A null item
   * gives that string with an empty argument; an item with no title gives only its URL.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String nowPlaying = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.date;
        boolean haveArtist;
        boolean haveAlbum;
        boolean haveYear;
        if (artist != null && artist.length() > 0)
          haveArtist = true;
        else
          haveArtist = false;
        if (album != null && album.length() > 0)
          haveAlbum = true;
        else
          haveAlbum = false;
        if (year != null && year.length() > 0)
          haveYear = true;
        else
          haveYear = false;
        // Example: title "Ep 1", artist "Ann", album "Live", a date set gives "Ep 1 (Ann, Live,
        // <date>)". With only a date it gives "Ep 1 (<date>)". With no artist, album or date the
        // title is left bare, with no brackets.
        if (haveArtist || haveAlbum || haveYear)
        {
          String extra = title + " (";
          if (haveArtist)
          {
            String withArtist = extra + artist;
            extra = haveAlbum ? withArtist + ", " + album : withArtist;
            if (haveYear)
            {
              // The date string goes through DateParser and is formatted with a fixed DateUtils
              // flag set; the same flags are used in all three branches.
              Date date = DateParser.parse(year);
              extra = extra + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
            }
          } else
          if (!haveAlbum)
          {
            if (haveYear)
            {
              Date date = DateParser.parse(year);
              extra = extra + DateUtils.formatDateTime(this, date.getTime(), 524304);
            }
          } else
          {
            extra = extra + album;
            if (haveYear)
            {
              Date date = DateParser.parse(year);
              extra = extra + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
            }
          }
          title = extra + ")";
        }
        // The title built above is non-empty here, so a single space always separates it from the
        // item URL.
        nowPlaying = (title.length() > 0 ? title + " " : title) + item.url;
      } else
      {
        String uri = item.url;
        if (uri != null && uri.length() > 0)
          nowPlaying = item.url;
      }
    }
    return getString(R.string.listening_to, nowPlaying);
  }

  /**
   * Second stage of the ringtone flow, reached once writing system settings is allowed. The choice
   * (1 ringtone, 2 notification, 3 alarm) and the track are stored, so the permission callbacks
   * can finish the job after the user answers.
   */
  private void applyRingtoneWithPermission(int permissionChoice, int trackIndex)
  {
    pendingPermissionGroup = permissionChoice;
    pendingTrackIndex = trackIndex;
    // checkSelfPermission returns 0 when the permission is granted, so any other value means
    // storage write access still has to be asked for.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int whichButton)
          {
            // -2 is the negative button and -1 the positive one; only OK goes on to the system
            // request, and every other outcome clears the pending choice.
            switch (whichButton)
            {
            case -2:
              pendingPermissionGroup = -1;
              pendingTrackIndex = -1;
              return;

            case -1:
              // The request code is the choice, 1 to 3, which onRequestPermissionsResult maps back
              // to a sound type.
              ActivityCompat.requestPermissions(Podcast21653.this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
              }, pendingPermissionGroup);
              return;

            default:
              pendingPermissionGroup = -1;
              pendingTrackIndex = -1;
              return;
            }
          }

        }, new DialogInterface.OnCancelListener() {

          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionGroup = -1;
            pendingTrackIndex = -1;
          }

        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] {
        "android.permission.WRITE_EXTERNAL_STORAGE"
      }, permissionChoice);
      return;
    }
    // The permission group maps to the ringtone type passed to the service
    switch (permissionChoice)
    {
    case 1:
      applyRingtone(trackIndex, 1);
      break;

    case 2:
      applyRingtone(trackIndex, 2);
      break;

    // The alarm choice 3 becomes sound type 4, the value soundTypeName and the ringtone service
    // use for alarms; choices 1 and 2 keep their numbers.
    case 3:
      applyRingtone(trackIndex, 4);
      break;

    default:
      break;
    }
    // The pending values are cleared whether or not an action ran, so a stale choice never carries
    // over into a later flow.
    pendingPermissionGroup = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the JSON playlist. MAX_AGE_MILLISECS carries the
   * freshness limit; onCreate passes 86400000 ms, that is 24 × 60 × 60 × 1000 or one day, or 0
   * when a track-info dialog is being restored.
   */
  private void loadPlaylist(long freshnessPeriod)
  {
    Intent loadIntent = new Intent("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.LOAD", null, this, Podcast21653_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21653_playlist.json");
    loadIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessPeriod);
    startService(loadIntent);
  }

  /**
   * Finishes a track-info load: it clears the load state, then on the handler's thread swaps
   * progress dialog 3 for info dialog 2. The info dialog opens scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
  {
    loadTask = null;
    loadingItem = null;
    if (mainHandler != null)
    {
      // mainHandler was created in the constructor, so it is bound to that thread's looper and the
      // dialog calls run there.
      mainHandler.post(new Runnable() {

        @Override
        public void run()
        {
          removeDialog(3);
          setTrackInfo(item, metadata);
          trackInfoScrollY = 0;
          trackInfoShowing = true;
          showDialog(2);
          isNewBadHtml(item.url);
        }
      });
    }
  }

  /**
   * Sets repeat mode on the service and the playlist, and stores its enum name under REPEAT_MODE
   * in the SoundBoardActivity preferences file; commit writes synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String status)
  {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev391844.app598321.SoundBoardActivity", 0);
    if (sharedPref != null)
    {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (status != null && status.length() > 0 && status != null && status.length() > 0)
    {
      // A single Toast is created lazily and reused, so rapid taps change its text instead of
      // queuing several toasts.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(status);
        toast.show();
      }
    }
  }

  /**
   * Fills the fields that dialog 2 shows. Artist, album and year are always blanked, so those
   * sections are hidden when the dialog is prepared.
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata)
  {
    String status;
    // Null metadata, or the object StreamMetadata.empty() returns (compared by reference), gives
    // just the item title and an empty status block.
    if (metadata != null && metadata != StreamMetadata.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      // With a song title the heading is the item title, a blank line, then the song title.
      trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      // Five status lines, one per line separator: online or offline, current and unique
      // listeners, peak listeners, maximum listeners, then bitrate.
      status = new StringBuilder()
          .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    } else
    {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the button value; the cancel
   * listener covers dismissal by back key or by touching outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private static boolean updateSeekBar()
  {
    return false;
  }

  /**
   * True only when a cache service is bound, the name is non-empty and the file at the path the
   * service gives for it is on disk.
   */
  private boolean cacheFileExists(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * True for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to choose
   * between fetching stream metadata and showing empty metadata.
   */
  private boolean isNewBadHtml(String uri)
  {
    return uri != null && !uri.equals(lastBadHtml);
  }

  private static String formatTime(int millis)
  {
    return TimeFormatter.formatMillis(millis);
  }

  /**
   * First stage of the ringtone flow on systems that gate writing settings. After the user
   * confirms, the system settings screen opens for this package, and the answer comes back to
   * onActivityResult under request code 50.
   */
  private void requestWriteSettingsPermission(int permissionChoice, int trackIndex)
  {
    pendingPermissionGroup = permissionChoice;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int whichButton)
      {
        switch (whichButton)
        {
        case -2:
          pendingPermissionGroup = -1;
          pendingTrackIndex = -1;
          return;

        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          // The package: URI opens the write-settings page for this app in particular, not the
          // general list.
          intent.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
          startActivityForResult(intent, 50);
          return;

        default:
          pendingPermissionGroup = -1;
          pendingTrackIndex = -1;
          return;
        }
      }

    }, new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
      }

    });
  }

  /**
   * Static entry points that take the activity explicitly; each reaches one private piece of
   * track-info state and returns the value it cleared.
   */
  static void showTrackInfoFor(Podcast21653 podcast, AudioItem item, StreamMetadata metadata)
  {
    podcast.showTrackInfo(item, metadata);
  }

  static int resetTrackInfoScrollY(Podcast21653 podcast)
  {
    podcast.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingInfoItem(Podcast21653 podcast)
  {
    podcast.loadingItem = null;
    return null;
  }

  static TrackInfoTask clearTrackInfoTask(Podcast21653 podcast)
  {
    podcast.loadTask = null;
    return null;
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its place in the track list. If
   * the service holds a different playlist that is not the same one, the method returns and that
   * playback is left alone.
   */
  private void syncServicePlaylist(Playlist loaded)
  {
    if (audioService != null && loaded != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkConsistency();
        // When the service's copy is the very object the activity holds, no index needs mapping
        // and only the player state is copied.
        if (!servicePlaylist.equals((Object)playlist))
        {
          if (!servicePlaylist.isSamePlaylist(loaded))
            return;
          int current = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if its item matches the service's current
          // item; otherwise the current item is looked up in the loaded list, first as an item and
          // then by URL.
          if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              // Example: the service plays the episode that was at index 3 and the reloaded list
              // places it at 5, so indexOf returns 5 and the loaded playlist is set to index 5.
              current = loaded.indexOf(currentItem);
              if (current == -1)
                current = loaded.indexOf(currentItem.url);
            } else
            {
              current = -1;
            }
          }
          // An index of -1, or one outside the loaded list, leaves the loaded playlist's own
          // current index in place.
          if (loaded.isValidIndex(current))
            loaded.setCurrentIndex(current);
        }
        loaded.playerState = audioService.getState();
      }
      // The service always ends up with the loaded playlist whenever it is bound, whether or not
      // it had one before.
      audioService.setPlaylist(loaded);
      audioService.playerType = 2;
    }
  }

  /**
   * The text is kept in statusText so onSaveInstanceState can store it; the view is looked up
   * again after playTrack or onStop set titleView to null.
   */
  private void setStatusText(String status)
  {
    statusText = status;
    if (titleView == null)
      titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(status);
  }

  private static boolean updateNowPlayingText()
  {
    return false;
  }

  /**
   * Starts one episode: it sets the playlist index, gives the service the playlist and sends its
   * play action with the index. Nothing is sent when the adapter has no item at that index or the
   * service is not yet bound.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
    AudioItem item;
    if (adapter != null)
      item = (AudioItem)adapter.getItem(trackIndex);
    else
      item = null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
      if (audioCacheService != null)
      {
        // A saved playback position of 0 or more from the cache service is sent as SEEK_TO, so an
        // episode resumes where it was left; a negative value sends no seek.
        int position = audioCacheService.getProgress(item.url);
        if (position >= 0)
          playIntent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", position);
      }
      startService(playIntent);
      titleView = null;
      // If the activity is not bound yet, it binds with the same play intent, and playerConnection
      // then finishes the setup.
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid item, not a live
   * stream, and telephony for ringtones. Only then does it start SetRingtoneService with the item,
   * the playlist folder and the sound type; each failed check shows a long toast instead.
   */
  private void applyRingtone(int trackIndex, int soundType)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only type 1, the ringtone, needs phone service; notification and alarm sounds are set
          // on devices without telephony too.
          if (!hasPhoneService() && soundType == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent setIntent = new Intent(this, SetRingtoneService.class);
          setIntent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", item);
          setIntent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          setIntent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(setIntent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private static boolean refreshPlayerUi()
  {
    return true;
  }

  private static Playlist.RepeatMode getRepeatMode()
  {
    return Playlist.RepeatMode.OFF;
  }

  /**
   * Maps sound types 1, 2 and 4 to display names; any other value throws IllegalArgumentException,
   * and the shown callers pass only those three.
   */
  private String soundTypeName(int soundType)
  {
    int typeStringId;
    if (soundType != 4)
    {
      switch (soundType)
      {
      case 1:
        typeStringId = R.string.ringtone;
        break;

      case 2:
        typeStringId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
      }
    } else
    {
      typeStringId = R.string.alarm_sound;
    }
    return getString(typeStringId);
  }

  private static boolean updateTrackList()
  {
    return false;
  }

  private static String buildEventName()
  {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Refreshes the playlist from resources. It installs an empty template playlist (folder, manual
   * mode, play order, repeat off, detail activity) as the manager's current playlist, then sends
   * EXPAND with the file, title, description and type arrays.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21653_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Podcast21653/podcast_playlist_13";
    builder.mode = Playlist.PlaylistMode.MANUAL;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21653_Episode";
    Podcast21653_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21653_track_files);
    expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21653_track_titles);
    expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21653_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21653_track_types);
    expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21653_playlist.json");
    // SAVE_AFTER_EXPANDING makes the manager write the expanded list to
    // Podcast21653_playlist.json.
    expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    // The spinner stays until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with status
    // ERROR_EXPANDING, hides it.
    showRefreshSpinner();
  }

  /**
   * Attaches the playlist to the list view: it creates the adapter the first time with this
   * activity as every listener, and later swaps in the playlist and cache controller. It then
   * restores the saved scroll position.
   */
  private void refreshPlaylistView()
  {
    if (episodeList == null)
      return;
    if (episodeList.getAdapter() == null)
    {
      episodeList.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21653));
    } else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null)
          adapter.setCacheController(audioCacheService);
      }
    }
    restoreListPosition();
    // Auto-play runs here only if the service is already bound; otherwise playerConnection runs it
    // on connect.
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts a track only when the player is stopped, or is paused on another
        // playlist; otherwise the current playback is left alone.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else
      {
        // Nothing to auto-play, so it returns early; autoPlayPending is already false on this
        // path.
        if (!autoPlayPending)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  /**
   * Supplies the play order given to every playlist built or loaded here; the shuffle indicator
   * also compares against it.
   */
  private Playlist.PlayOrder getPlayOrder()
  {
    Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
    if (playOrder == null)
    {
      if (playlist != null)
        playOrder = playlist.playOrder;
      else
      if (audioService != null)
        playOrder = audioService.getPlayOrder();
      else
        playOrder = Playlist.PlayOrder.SEQUENTIAL;
    }
    return playOrder;
  }

  /**
   * Reads the row index that saveListPosition stored in this activity's private preferences,
   * defaulting to 0, the top of the list.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Saves the first fully visible row, plus the playlist's player state and current index. It runs
   * on pause and before a refresh, so restoreListPosition can return to the same row.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully shown, for example
      // with an empty list, so 0 is stored instead.
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True when the bound service's playlist is this activity's playlist; prev, next and the service
   * receiver all depend on it.
   */
  private boolean isPlayingPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // From API 23 writing system settings needs the user's grant; on older versions the manifest
    // permission is enough, so it returns true.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Each call creates and starts a new CacheSyncTask and overwrites the field, so onStop cancels
   * only the task stored last.
   */
  private void startCacheSync()
  {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null)
      cacheSyncTask.execute(new Void[0]);
  }

  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // Phone type 0 is PHONE_TYPE_NONE, a device without telephony; a missing TelephonyManager is
    // treated as having phone service.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh item's action view shows the spinner. Before the menu exists,
   * refreshSpinning records the request, and onCreateOptionsMenu calls this again once the item is
   * found.
   */
  private void showRefreshSpinner()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else
    {
      // No menu item yet; start the spinner once the menu is created
      pending = true;
    }
    refreshSpinning = pending;
  }

  private void hideRefreshSpinner()
  {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  /**
   * Installs the activity's playlist as the manager's current one, then asks the manager to write
   * it to the JSON file.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.action.SAVE", null, this, Podcast21653_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21653_playlist.json");
    Podcast21653_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Opens the episode detail screen for a row; negative positions are ignored. The playlist is
   * installed in the manager first, and the launch runs after AdManager's interstitial step.
   */
  @Override
  public final void onEpisodeClick(int position)
  {
    if (position < 0)
      return;
    Intent intent = new Intent(this, Podcast21653_Episode.class);
    // FLAG_ACTIVITY_CLEAR_TOP brings an existing detail screen in the task to the front and closes
    // the screens above it, instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    Podcast21653_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.runAfterInterstitial(this, new IntentLaunchAction(this, intent));
  }

  /**
   * Builds a row's context menu. The group id names the action and the item id carries the row
   * position; onContextItemSelected decodes both. Groups: 11 download and play, 12 download, 13
   * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share.
   */
  @Override
  public final void onCreateEpisodeContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Every playback and download entry needs the cache service, because item state comes from
      // it; without it only the share entry can appear.
      if (audioCacheService != null)
      {
        boolean isCurrent = true;
        // Remote items that are not local files and not yet cached get download and stream
        // entries; cached, local or null items get the play branch below.
        if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isAvailable(item.url))
        {
          if (downloadEnabled)
          {
            String uri = item.url;
            CacheItem.CacheState state;
            boolean canDownload;
            // Downloading is offered only when the item is not queued, downloading, downloaded or
            // playing; download-and-play is hidden as well while the item streams.
            if (audioCacheService != null && (state = audioCacheService.getItemState(uri)) != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
              canDownload = true;
            else
              canDownload = false;
            if (canDownload)
            {
              if (audioCacheService.getItemState(item.url) != CacheItem.CacheState.STREAMING)
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          String uri = item.url;
          if (audioCacheService != null && audioCacheService.getItemState(uri) == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          String streamUri = item.url;
          CacheItem.CacheState state;
          boolean canStream;
          // Streaming is offered only when the item is not streaming, downloading, downloaded or
          // playing.
          if (audioCacheService != null && (state = audioCacheService.getItemState(streamUri)) != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
              && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING)
            canStream = true;
          else
            canStream = false;
          if (canStream)
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          // isCurrent stays true only if the service plays this playlist and the row is its
          // current index; the audioService calls below run only in that case.
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
            isCurrent = false;
          if (isCurrent && audioService.isPlaying())
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          if (isCurrent && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          } else
          if (audioCacheService.getProgress(item.url) > 0)
          {
            // A non-current item with saved progress above 0 still gets a rewind entry, which
            // clears that progress.
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        } else
        {
          if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
            isCurrent = false;
          // This branch reads the player state copied into the playlist, not the service, so play,
          // pause and stop follow the last synced state.
          AudioService.PlayerState playerState = playlist.playerState;
          if (!isCurrent || playerState != AudioService.PlayerState.Playing)
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          if (isCurrent)
          {
            if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            if (playerState != AudioService.PlayerState.Stopped)
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0)
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          } else
          if (audioCacheService.getProgress(item.url) > 0)
          {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete is offered only for items the cache service reports as available.
          if (item != null && audioCacheService.isAvailable(item.url))
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
        }
      }
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast21653_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
   * writing is now allowed, the stored choice moves on to the storage-permission stage; otherwise
   * it is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingPermissionGroup != -1 && pendingTrackIndex != -1)
          applyRingtoneWithPermission(pendingPermissionGroup, pendingTrackIndex);
      } else
      {
        pendingPermissionGroup = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Player buttons. Play sends the current index, or 0 when there is no playlist; pause and stop
   * forward the service's actions; prev and next act on the service only while it plays this
   * playlist.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          buildEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast", "Play", "Podcast21653");
          return;
        }
      } else
      if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      } else
      if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      } else
      {
        if (id == R.id.prev)
        {
          if (isPlayingPlaylist())
          {
            startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            return;
          }
          // With the service on another playlist or unbound, prev and next only move this
          // playlist's index and redraw the rows; no playback starts.
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingPlaylist())
          {
            startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL)
          {
            Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
            getString(R.string.audio_shuffle_is_on);
            return;
          }
          Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a
          // toast at each step; without a playlist it counts as OFF, so the first tap gives
          // ONE_TRACK.
          Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (repeatMode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Handles a chosen context-menu entry. An item id of -1 carries no row position, so it goes to
   * the superclass. Every other entry uses the id as the playlist index.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Group 6 stores the item and opens progress dialog 3; onPrepareDialog then starts the info
    // load for loadingItem.
    if (groupId == 6)
    {
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          loadingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    boolean logPlay = false;
    switch (groupId)
    {
    // Groups 1 to 3 set ringtone, notification or alarm sounds, each gated by its allowed flag,
    // which the constructor sets false. Write-settings access is checked first, then storage
    // permission inside applyRingtoneWithPermission.
    case 1:
      if (ringtoneAllowed)
      {
        if (canWriteSettings())
        {
          applyRingtoneWithPermission(1, itemId);
          break;
        }
        requestWriteSettingsPermission(1, itemId);
      }
      break;

    case 2:
      if (notificationAllowed)
      {
        if (canWriteSettings())
        {
          applyRingtoneWithPermission(2, itemId);
          break;
        }
        requestWriteSettingsPermission(2, itemId);
      }
      break;

    case 3:
      if (alarmAllowed)
      {
        if (canWriteSettings())
        {
          applyRingtoneWithPermission(3, itemId);
          break;
        }
        requestWriteSettingsPermission(3, itemId);
      }
      break;

    case 4:
      if (shareEnabled)
      {
        Intent shareIntent = null;
        if (playlist != null)
        {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null)
          {
            String nowPlaying = describeNowPlaying(selected);
            // An empty description falls back to listening_to with the app name looked up through
            // swatchColor.
            String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInitializer.getAppName(this, swatchColor)) : nowPlaying;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
          } else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null)
          startActivity(shareIntent);
      }
      break;

    // Download and play for a remote, non-live item. The play pending intent gets a fresh request
    // code and is attached to the download; the download goes through the bound cache service if
    // there is one, or through a DOWNLOAD intent that starts the service.
    case 11:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
        {
          int requestCode = RequestCodeGenerator.next();
          PendingIntent playIntent = createPlayPendingIntent(this, playlist, itemId, selected.title, requestCode);
          if (playIntent != null)
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(selected.url, false, true, playIntent);
            } else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", selected.url);
              downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }
            logPlay = true;
          } else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;

    // Download only: AUTOPLAY false on the intent path, and downloadAutoplay with false on the
    // bound path.
    case 12:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null && selected.isRemote() && !selected.type.isLiveStream())
        {
          if (audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", selected.url);
            downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
            startService(downloadIntent);
          } else
          {
            audioCacheService.downloadAutoplay(selected.url, false);
          }
        }
      }
      break;

    case 13:
      if (playlist != null && audioCacheService != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
          audioCacheService.cancelDownload(selected.url);
      }
      break;

    // Stream and play both go through playTrack; any difference between them comes from the item's
    // cache state as the service sees it.
    case 14:
    case 15:
      playTrack(itemId);
      logPlay = true;
      break;

    case 16:
      // Pause and stop act only when the service plays this playlist and the row is its current
      // track, so another playlist's playback is never touched.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;

    case 17:
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
      {
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;

    case 18:
      if (audioService != null && playlist != null)
      {
        boolean rewound = false;
        // Rewinding the current track seeks the player to 0 and zeroes its saved progress; any
        // other track only has its saved progress zeroed, which needs the cache service.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 2;
          audioService.setAutoPlay(true);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
          rewound = true;
        } else
        if (audioCacheService != null)
        {
          audioCacheService.setProgress2(playlist.getUri(itemId), 0);
          rewound = true;
        }
        // The adapter is redrawn only when progress was actually reset, so rows drop their resume
        // marks.
        if (rewound)
        {
          RecyclerView.Adapter adapter = episodeList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;

    // Delete goes to the bound cache service directly, or is sent as a DELETE intent that starts
    // it.
    case 19:
      if (playlist != null)
      {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          if (audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", selected.url);
            startService(deleteIntent);
          } else
          {
            audioCacheService.deleteCachedFile(selected.url);
          }
        }
      }
      break;

    default:
      return super.onContextItemSelected(item);
    }
    // Only download-and-play, stream and play set logPlay, and they share one analytics event.
    if (logPlay)
    {
      buildEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Play", "Podcast21653");
    }
    return true;
  }

  /**
   * Sets up the list, restores dialog and status state from the bundle and reads AutoPlayTrack
   * from the intent. It then builds or requests the playlist unless the manager is already busy.
   * Service binding and receiver registration follow in onStart.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast21653_activity_title);
    episodeList = (RecyclerView)findViewById(R.id.recycler);
    episodeList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    episodeList.setLayoutManager(layoutManager);
    // -1 marks swatchColor as unset; it is filled once from AppInitializer and later passed back
    // to getAppName for the share fallback text.
    if (swatchColor == -1)
      swatchColor = AppInitializer.getAppNameResId(this);
    boolean trackInfoPending;
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      trackInfoShowing = trackInfoPending;
      lastBadHtml = bundle.getString("LastBad7Html");
      loadingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      // A track-info load that was under way counts as pending, so the playlist load below uses a
      // max age of 0.
      if (loadingItem != null)
        trackInfoPending = true;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);
      refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is idle: an expandable playlist is loaded from JSON, and the result comes
    // back through PlaylistManagerReceiver. Otherwise a fixed playlist is built from the resource
    // arrays and shown at once.
    if (!Podcast21653_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21653_track_types, R.array.Podcast21653_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // Example: a fresh start loads with 86400000 ms, one day; recreation with the info dialog
        // open or pending loads with 0.
        loadPlaylist(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
      } else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Podcast21653/podcast_playlist_13";
        Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Podcast21653_track_files, R.array.Podcast21653_track_titles,
            R.array.Podcast21653_track_descriptions, R.array.Podcast21653_track_types);
        filled.mode = Playlist.PlaylistMode.MANUAL;
        filled.playOrder = getPlayOrder();
        filled.repeatMode = Playlist.RepeatMode.OFF;
        filled.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21653_Episode";
        playlist = filled.build();
        refreshPlaylistView();
      }
    } else
    {
      // While the manager is busy, a fresh start works out the expandable and refresh flags again;
      // a restored instance keeps the values read from the bundle.
      if (bundle == null)
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21653_track_types, R.array.Podcast21653_track_files);
      if (Podcast21653_PlaylistManager.isExpanding(this))
        showRefreshSpinner();
    }
    // Makes the hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      initialRotation = defaultDisplay.getRotation();
  }

  /**
   * Managed dialogs: this runs once per id until removeDialog, while onPrepareDialog runs on every
   * show. Id 2 is the track-info dialog and id 3 the progress dialog of an info load.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
              // Clearing trackInfoShowing on OK or cancel keeps the dialog from being reopened
              // when the activity is restored.
              trackInfoShowing = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              trackInfoShowing = false;
            }
          }).create();
      break;

    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog stops the running load and removes dialog 3, so the
          // next show builds it again and onPrepareDialog starts a fresh load.
          if (loadTask != null)
          {
            loadTask.cancel(true);
            loadTask = null;
            loadingItem = null;
            removeDialog(3);
          }
        }
      });
      break;

    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  /**
   * Share is pinned as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS) or removed. The refresh
   * item is kept only while refreshNeeded is set, and a spinner requested before the menu existed
   * is started now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
        showRefreshSpinner();
    } else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running track-info load and drops the service reference before the activity goes
   * away.
   */
  @Override
  public void onDestroy()
  {
    if (loadTask != null)
    {
      loadTask.cancel(true);
      loadTask = null;
    }
    loadingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Options menu. goto-current-track opens the detail screen for the service's current index, or
   * shows a toast if there is none. Refresh saves the scroll position and expands. The repeat
   * items set the mode without a toast. Share builds a text to send.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      if (playlist != null && audioService != null)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int current = playlist.getCurrentIndex();
        if (samePlaylist && current != -1)
        {
          Intent intent = new Intent(this, Podcast21653_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", current);
          Podcast21653_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          return true;
        }
      }
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      return true;

    case R.id.preferences:
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;

    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      buildEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast", "Refresh", "Podcast21653");
      return true;

    // Without a playlist the repeat items break out and reach the superclass instead of reporting
    // the item handled.
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        return true;
      }
      break;

    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        return true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        return true;
      }
      break;

    case R.id.share:
      String nowPlaying = "";
      // Share prefers the service's text: now-playing "Song X" gives listening_to("Song X"), a
      // space, then the current item's URL. A text equal to the no_track string is skipped,
      // leaving just the URL.
      if (audioService != null && audioService.hasNowPlaying())
      {
        String nowPlayingText = audioService.getNowPlayingText();
        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
          nowPlaying = getString(R.string.listening_to, nowPlayingText);
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null)
        {
          if (nowPlaying.length() > 0)
            nowPlaying = nowPlaying + " ";
          // Without service text, the playlist's current item is described instead, and an empty
          // result becomes the app-name fallback.
          nowPlaying = nowPlaying + currentItem.url;
        }
      } else
      if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        nowPlaying = describeNowPlaying(playlist.getCurrentItem());
      }
      String text = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppInitializer.getAppName(this, swatchColor)) : nowPlaying;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);
      return true;

    case R.id.shuffle_mode_off:
      {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        break;
      }

    case R.id.shuffle_mode_on:
      {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
        break;
      }

    case R.id.stop:
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      return true;

    default:
      break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Saving the scroll position here means any way of leaving the screen keeps it; configChanging
    // is reset for the next rotation.
    saveListPosition();
    configChanging = false;
  }

  /**
   * Dialog 2 fills each section and hides its heading, divider and text when the value is empty.
   * Dialog 3 starts the right loader for loadingItem each time it is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (trackInfoShowing && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description text is laid out,
            // restoring trackInfoScrollY within the full content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable() {

                @Override
                public void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
        return;
      }
    } else
    if (id == 3)
    {
      AudioItem item = loadingItem;
      if (item != null)
      {
        // Live streams fetch stream metadata for the URL unless it equals lastBadHtml, in which
        // case the dialog opens with empty metadata.
        if (item.type.isLiveStream())
        {
          if (isNewBadHtml(item.url))
          {
            loadingItem = item;
            Podcast21653MetadataResultListener callback = new Podcast21653MetadataResultListener(this, item);
            MetadataFetchTask streamTask = new MetadataFetchTask(callback);
            loadTask = streamTask;
            streamTask.execute(new String[] {
              item.url
            });
            return;
          }
          showTrackInfo(item, StreamMetadata.empty());
          return;
        }
        loadingItem = item;
        Podcast21653TrackInfoReceiver callback = new Podcast21653TrackInfoReceiver(this, item);
        // Bundled assets are read through a file descriptor; any other item goes to
        // LocalTrackInfoTask with its URL.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(callback);
          loadTask = assetTask;
          try
          {
            String uri = item.url;
            String folder = playlist.folder;
            // Example: folder "Podcast21653/podcast_playlist_13" and URL "ep1.mp3" give
            // "Podcast21653/podcast_playlist_13/ep1.mp3"; a null or empty folder gives the URL
            // alone.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] {
              getAssets().openFd(assetPath)
            });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the load state is cleared and
            // Podcast21653ShowTrackInfoRunnable is posted with the item, so the dialog flow still
            // finishes.
            e.printStackTrace();
            loadTask = null;
            loadingItem = null;
            if (mainHandler != null)
              mainHandler.post(new Podcast21653ShowTrackInfoRunnable(this, item));
            return;
          }
        }
        LocalTrackInfoTask remoteTask = new LocalTrackInfoTask(callback);
        loadTask = remoteTask;
        remoteTask.execute(new String[] {
          item.url
        });
        return;
      }
      // No item to load, so Podcast21653TrackInfoErrorRunnable is posted to the handler.
      if (mainHandler != null)
        mainHandler.post(new Podcast21653TrackInfoErrorRunnable(this));
    }
  }

  /**
   * goto-current-track is visible under the same test its handler uses: the service plays this
   * playlist and it has a current index.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null)
    {
      Playlist current = this.playlist;
      boolean visible = false;
      if (current != null && audioService != null)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = this.playlist.getCurrentIndex();
        if (samePlaylist && currentIndex != -1)
          visible = true;
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the choices from applyRingtoneWithPermission and map to sound types
   * 1, 2 and 4. An empty grantResults array, as when the request is interrupted, counts as denied.
   * The pending values are always cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if (grantResults.length > 0 && grantResults[0] == 0)
        applyRingtone(pendingTrackIndex, 1);
      break;

    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0)
        applyRingtone(pendingTrackIndex, 2);
      break;

    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0)
        applyRingtone(pendingTrackIndex, 4);
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    pendingPermissionGroup = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist, the manager's saved status decides what happens on return:
   * EXPANDED expands again, SAVED reloads with a one-day max age, and any other status does
   * nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.onActivityRestart();
      PlaylistStatus status = Podcast21653_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Set while the activity is recreated for a configuration change; onPause resets it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Stores every key onCreate reads back, so "LastBad7Html" and the other names must match there.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (loadingItem != null)
      bundle.putParcelable("GettingTrackInfo", loadingItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
    // The dialog's live scroll position is saved only while it is showing; otherwise the last
    // stored value is written.
    if (trackInfoShowing && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Reads the default play mode, binds the player and cache services if not yet done, and
   * registers each of the four local receivers once. onStop undoes each step, so every start and
   * stop pair registers them exactly once.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerMode = PodcastPreferences.getDefaultPlayMode(this);
    // serviceBindRequested blocks a second bind in the gap before onServiceConnected sets
    // serviceBound.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent startIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!audioCacheBound && !audioCacheStarted)
    {
      audioCacheStarted = true;
      Intent cacheIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      // The cache service is started as well as bound, so it keeps running after this activity
      // unbinds; BIND_IMPORTANT raises its priority while bound.
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else
    if (audioCacheBound && audioCacheService != null)
    {
      // Already bound from an earlier start: the service is pointed at the shared cache file again
      // and the per-activity file merged in.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Podcast21653_cache.dat");
    }
    if (audioCacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
    }
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        localBroadcastManager.registerReceiver(audioReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * sync task, unbinds both services, unregisters the receivers and clears the views.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Podcast21653_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding also covers a bind that was requested but not yet connected, since bindService was
    // already called for it.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // The adapter drops the cache controller before the service reference is cleared below.
    PlaylistAdapter adapter = (PlaylistAdapter)episodeList.getAdapter();
    if (adapter != null)
      adapter.setCacheController(null);
    // The cache is saved while audioCacheService still holds the service, which is set to null a
    // few lines later.
    AudioCacheService.saveCacheIfChanged(this, audioCacheService);
    if (audioCacheBound || audioCacheStarted)
    {
      unbindService(cacheConnection);
      audioCacheBound = false;
      audioCacheStarted = false;
      audioCacheService = null;
    }
    if (audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if (audioReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * A swatch of -1 means none was found, and the previous value is kept.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int color)
  {
    if (swatch != -1)
      toolbarSwatch = swatch;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Static switch that shows or hides the download entries in the row context menu.
   */
  private static boolean downloadEnabled = true;
  private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean audioCacheBound;
  private boolean audioCacheStarted;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Track-info dialog state, saved in onSaveInstanceState and read back in onCreate.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is loading, and its task; both are cleared when the load finishes or is
   * cancelled.
   */
  AudioItem loadingItem;
  TrackInfoTask loadTask;
  /**
   * volatile, so a value written on one thread is seen on another; isNewBadHtml compares URLs with
   * it.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  /**
   * Set when the first track should start once the player service is ready.
   */
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView episodeList;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request made while refreshMenuItem was null.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh item stays in the options menu; it is set for expandable playlists.
   */
  private boolean refreshNeeded;
  boolean trackInfoShowing;
  /**
   * The playlist shown; it is replaced by the service's copy on connect and by the manager's
   * result on load or expand.
   */
  private Playlist playlist;
  private CacheController adapterSource;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private int toolbarSwatch;
  int swatchColor;
  /**
   * The ringtone choice (1 to 3) and track kept while permission dialogs are open; -1 means none
   * is pending.
   */
  private int pendingPermissionGroup;
  private int pendingTrackIndex;
  private PlayerType playerMode;
  private Toast toast;
  private int trackPositionCache;
  private int trackDurationCache;
  /**
   * serviceBound is set on connect; serviceBindRequested is set when bindService is called; onStop
   * clears both.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareEnabled;
  private boolean shareMenuVisible;
  private boolean timeBlinkOn;
  /**
   * Posts the track-info dialog steps to the thread that built the activity.
   */
  private final Handler mainHandler;
  private int initialRotation;
  /**
   * Track from the AutoPlayTrack intent extra, played once the service and playlist are both
   * ready; -1 means none.
   */
  private int autoPlayTrack;
  private ServiceConnection playerConnection;
  private ServiceConnection cacheConnection;
  private DelayedRunnable blinkTimer;
  private Runnable progressUpdater;

  public class SetRingtoneReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action);
    }

    public SetRingtoneReceiver()
    {
    }
  }


  /**
   * Handles playlist manager results: LOADED takes the manager's playlist and saves it back,
   * NOT_LOADED falls back to expanding from resources, EXPANDED takes the result and hides the
   * spinner, and an ERROR with status ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loadedAction = "com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean playNow = true;
      if (loadedAction)
      {
        // Checked against the old playlist before it is replaced: playNow becomes false when there
        // is no service, or when the service holds another playlist, so that playback is not taken
        // over.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          playNow = false;
        // The repeat mode and play order from these helpers replace whatever the loaded file held.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getPlayOrder();
        // getCurrentPlaylist hands over the manager's playlist; a null result leaves the current list in
        // place.
        Playlist loaded = Podcast21653_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The adopted playlist, with its new repeat mode and play order, is written back through
          // SAVE.
          savePlaylist();
          if (playNow)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          updateTrackList();
          updateSeekBar();
          refreshPlayerUi();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      if ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      if ("com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          playNow = false;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getPlayOrder();
        Playlist loaded = Podcast21653_PlaylistManager.getCurrentPlaylist();
        if (loaded != null)
        {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (playNow)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          refreshPlayerUi();
          supportInvalidateOptionsMenu();
        }
        hideRefreshSpinner();
        return;
      }
      if (!"com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev391844.app598321.Podcast21653.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // valueOf throws IllegalArgumentException for a status string that is not a
          // PlaylistStatus name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            hideRefreshSpinner();
            break;

          default:
            break;
          }
        }
      }
    }

    public PlaylistManagerReceiver()
    {
    }
  }


  /**
   * Cache broadcasts: STATUS_CHANGE redraws the rows, DELETED shows a toast only for URIs in this
   * playlist, LOADED of either cache file reruns the sync, and ERROR shows its message.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      refreshPlayerUi();
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if (!"com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action))
        {
          String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
          if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
            Toast.makeText(Podcast21653.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          return;
        }
        if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action))
        {
          String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
          // Both the shared file and the per-activity file count, since onStart and the cache
          // connection merge one into the other.
          if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast21653_cache.dat")))
          {
            startCacheSync();
            RecyclerView.Adapter adapter = episodeList.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          return;
        }
        if (!"com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action) && "com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            Toast.makeText(Podcast21653.this, errorMessage, Toast.LENGTH_LONG).show();
        }
        return;
      }
      String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && playlist != null)
        playlist.indexOf(fromUri);
    }

    public AudioCacheServiceReceiver()
    {
    }
  }


  /**
   * Player broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws
   * the rows, POSITION_CHANGED moves the seek bar and time text, and ERROR shows the message as
   * status text.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingPlaylist())
        return;
      if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The seek position defaults to 0 when the extra is missing, and the bar and time text
          // are set from it together.
          int seekTo = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekTo);
          setCurrentTimeText(formatTime(seekTo));
          return;
        }
        updateSeekBar();
        return;
      }
      if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        updateNowPlayingText();
        return;
      }
      if (!"com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action))
      {
        String error = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
        if (error != null)
          setStatusText(error);
      }
    }

    public AudioServiceReceiver()
    {
    }
  }


  /**
   * Background pass that brings the cache's per-item flags and states in line with the files on
   * disk and with the player. It returns whether anything changed, and onPostExecute redraws the
   * rows only then.
   */
  final class CacheSyncTask extends AsyncTask
  {

    public CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = playlist;
      // Local copies keep the loop on one playlist and one of each service while the fields change.
      Playlist playlist = currentPlaylist;
      // The services are read once from the fields, so a disconnect during the pass does not
      // switch objects part way through the loop.
      AudioCacheService audioCacheService = Podcast21653.this.audioCacheService;
      AudioService audioService = Podcast21653.this.audioService;
      boolean flagsChanged = false;
      if (currentPlaylist != null && audioCacheService != null)
      {
        // Both checks are read once before the loop and used for every item.
        boolean wifiOnly = ConnectivityUtil.isCacheReadable();
        boolean autoDownload = ConnectivityUtil.isExternalStorageAvailable();
        if (audioService != null)
        {
          boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          // When another playlist is playing, AudioItem.empty() is compared instead of the
          // service's current item.
          AudioItem currentItem = nowPlaying ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          flagsChanged = false;
          // isCancelled is tested on every iteration, so onStop's cancel stops a long list early.
          for (int ix = 0; ix < count && !isCancelled(); ix++)
          {
            AudioItem item = playlist.getItem(ix);
            if (item != null)
            {
              String audioUri = item.url;
              boolean isCurrent = item.isSameItem(currentItem);
              if (audioCacheService.isCached(audioUri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                if (cacheItem.downloaded)
                {
                  // An item marked downloaded loses that mark when the first check fails or its
                  // cached file is gone.
                  if (!(wifiOnly && cacheFileExists(cacheItem.fileName)))
                  {
                    audioCacheService.setItemFlag(audioUri, false);
                    flagsChanged = true;
                  }
                } else
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An item in state DOWNLOADED without the flag gets the flag if its file exists;
                  // otherwise it drops back to NONE.
                  if (wifiOnly && cacheFileExists(cacheItem.fileName))
                    audioCacheService.setItemFlag(audioUri, true);
                  else
                    audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                  flagsChanged = true;
                }
                CacheItem.CacheState oldCacheState = cacheItem.state;
                // Queued remote, non-live items start downloading when the second check allows it.
                if (autoDownload && oldCacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isRemote() && !item.type.isLiveStream())
                    audioCacheService.downloadAutoplay(item.url, false);
                } else
                if ((oldCacheState == CacheItem.CacheState.PLAYING || oldCacheState == CacheItem.CacheState.STREAMING) && (!nowPlaying || !isCurrent))
                {
                  // Example: episode A was PLAYING and the user switched to B, so A becomes
                  // STOPPED here and B is set from the player state below.
                  audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                  flagsChanged = true;
                }
              }
              // The current item mirrors the player: STREAMING when streaming, PLAYING when
              // playing a local or cached file, PAUSED when paused; a stopped player leaves the
              // state as it is.
              if (nowPlaying && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newCacheState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    service = audioCacheService;
                    newCacheState = CacheItem.CacheState.STREAMING;
                  } else
                  {
                    service = audioCacheService;
                    newCacheState = CacheItem.CacheState.PLAYING;
                  }
                } else
                {
                  if (!audioService.isPaused())
                    continue;
                  service = audioCacheService;
                  newCacheState = CacheItem.CacheState.PAUSED;
                }
                service.setItemState(audioUri, newCacheState);
                flagsChanged = true;
              }
            }
          }
        } else
        {
          // With no player service, only the flag and file checks run.
          int count = playlist.size();
          flagsChanged = false;
          for (int ix = 0; ix < count && !isCancelled(); ix++)
          {
            AudioItem item = playlist.getItem(ix);
            if (item != null)
            {
              String audioUri = item.url;
              if (audioCacheService.isCached(audioUri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(audioUri);
                if (cacheItem.downloaded)
                {
                  if (wifiOnly && cacheFileExists(cacheItem.fileName))
                    continue;
                  audioCacheService.setItemFlag(audioUri, false);
                } else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (wifiOnly && cacheFileExists(cacheItem.fileName))
                    audioCacheService.setItemFlag(audioUri, true);
                  else
                    audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                }
                flagsChanged = true;
              }
            }
          }
        }
      } else
      if (playlist != null)
      {
        AudioCacheService service = audioCacheService;
      }
      return flagsChanged;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean flagsChanged = (Boolean)result;
      // Runs on the UI thread; a cancelled task, or one whose list view is gone, does not touch
      // the adapter.
      if (!isCancelled() && flagsChanged && episodeList != null)
      {
        RecyclerView.Adapter adapter = episodeList.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
