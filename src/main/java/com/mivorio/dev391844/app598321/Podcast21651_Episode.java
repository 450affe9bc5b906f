/*
 * Shows one podcast episode picked by index from a playlist and lets the user play, pause, seek,
 * stream, download, delete and share it. The playlist comes from Podcast21651_PlaylistManager or,
 * when the page has none, from the bound audio service; trackIndex picks the item and showTrack
 * fills the views from it. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop saves the cache, unbinds and unregisters them. Commands reach
 * the services by direct calls when bound, otherwise by startService intents. Broadcasts flow back
 * to refresh the status line, seek bar, download bar and menus.
 */
package com.mivorio.dev391844.app598321;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Most methods read the shared fields trackIndex, playlist, audioService and cacheService. Each
 * service field is null until its connection callback runs and is null again after onStop, so most
 * callers test it or go through isPlaylistPlaying or isPlayingCurrentTrack first.
 */
public class Podcast21651_Episode extends MivorioActivity {

  /**
   * -1 means the activity index has not been looked up yet; onCreate resolves it once, and
   * showTrack uses it to build the analytics category name.
   */
  int appIndex = -1;

  /**
   * Static, so it is shared by every instance of this activity; it gates the download entries in
   * both the options menu and the context menu.
   */
  private static boolean showDownloadOptions = true;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private LocalBroadcastManager localBroadcastManager;
  /**
   * -1 means no episode is shown, in which case getCurrentUri returns an empty string and no
   * broadcast URI can match it. The value is saved under the key "Track" in onSaveInstanceState
   * and read back in onCreate.
   */
  private int trackIndex = -1;
  private boolean shareEnabled = true;
  /**
   * Replaced in each onStart by the preference default; the play button and the context-menu play
   * entry pass it to startPlayback, where only STREAM lets an uncached remote episode play without
   * downloading it first.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Playlist playlist;
  private AudioService audioService;
  /**
   * True only after audioServiceConnection has received a service; audioBindRequested is set as
   * soon as bindService is called, so onStart does not bind twice and onStop can unbind even if
   * the callback never arrived.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheService cacheService;
  /**
   * Same pairing as audioBound and audioBindRequested, for the cache service binding.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Created on the main thread, so the delayed status refresh posted by the DELETED broadcast
   * handler runs on the UI thread.
   */
  private final Handler handler = new Handler();
  private MenuItem gotoCurrentTrackItem;
  private MenuItem downloadItem;
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View buttonsView;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  /**
   * Flipped by the blinker on each run, so the current-time label alternates between visible and
   * invisible while paused.
   */
  private boolean blinkVisible;
  private TextView statusView;
  private ProgressBar downloadProgress;
  /**
   * Tint for the play and pause icons and for the time, status, track and date texts; it keeps
   * this starting value when no swatch text colour arrives and the theme lacks a toolbar_theme
   * attribute.
   */
  private int toolbarColor = 0xdfffffff;
  /**
   * Background colour from the last swatch callback, applied to the controls bar and the episode
   * header.
   */
  private int swatchColor;
  private final PlayClickListener playClickListener = new PlayClickListener();
  private final PauseClickListener pauseClickListener = new PauseClickListener();

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The four items are cached in fields so that onPrepareOptionsMenu, updateGotoItem and
    // updateMenuItems can toggle their visibility later without searching the menu again.
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    // When sharing is enabled the share item is pinned to the action bar with its icon; otherwise
    // it is removed from the menu entirely.
    if (shareEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The goto item shows only when the service holds this same playlist, the playlist has a
    // current index and that index differs from the shown one. For example, with the service on
    // index 3 and this page showing index 5 it is visible; with the page showing index 3 it is
    // hidden.
    if (gotoCurrentTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
      } else {
        gotoCurrentTrackItem.setVisible(false);
      }
    }

    // Download entries need a bound cache service and a playlist. downloadingEnabled is true only
    // for a remote item that is not yet in the cache; download then also needs canDownload, cancel
    // needs the item queued or downloading, and delete needs a remote item that is already cached.
    if (showDownloadOptions && cacheService != null && playlist != null) {

      String currentUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadingEnabled = (item != null && item.isRemote() && !cacheService.isAvailable(currentUri));

      if(downloadItem != null) {
        downloadItem.setVisible(downloadingEnabled && canDownload(currentUri));
      }
      if(cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(downloadingEnabled && isQueued(currentUri));
      }
      if(deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && cacheService.isAvailable(getCurrentUri()));
      }
    }
    else {
      // Download functions are disabled or not available
      if(downloadItem != null) {
        downloadItem.setVisible(false);
      }
      if(cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(false);
      }
      if(deleteItem != null) {
        deleteItem.setVisible(false);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {

      // Jumps to the playlist's current index through showTrack, which also updates the trackIndex
      // field; the local variable only shadows it. A toast explains why nothing happened when
      // there is no playlist or no current track.
      case R.id.goto_current_track: {
        int message = -1;
        if (playlist != null) {
          int trackIndex = playlist.getCurrentIndex();
          if (trackIndex != -1) {
            showTrack(trackIndex);
            return true;
          } else {
            message = R.string.no_current_track;
          }
        } else {
          message = R.string.error_no_playlist;
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        return true;
      }

      // When the cache service is bound the download starts directly without autoplay; otherwise
      // the same request goes out as a DOWNLOAD intent with the URI and autoplay flag as extras,
      // so the option works before the binding completes.
      case R.id.download: {
        if (cacheService != null) {
          cacheService.downloadAutoplay(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
          startService(intent);
        }
        return true;
      }
      // Cancelling needs the bound service; there is no intent fallback, so before the connection
      // callback this entry does nothing.
      case R.id.cancel_download: {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        return true;
      }
      case R.id.delete: {
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        return true;
      }

      // Stop is sent whenever the service holds this playlist, whichever track of it is playing.
      case R.id.stop: {
        if (isPlaylistPlaying()) {
          startService(new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null,
              getApplicationContext(), AudioService.class));
        }
        return true;
      }
      // Seeks the service's current track to zero and stores zero as the saved progress of the
      // playlist's current item. The on-screen bar and time are reset only when that track is the
      // one shown here.
      case R.id.rewind: {
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getCurrentItem();
            if (audioItem != null) {
              cacheService.setProgress2(audioItem.url, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      }


      case R.id.preferences: {
        startActivity(new Intent(this, PodcastPreferences.class));
        return true;
      }
      // Builds the shared text from the item's title, an optional parenthesised list of author,
      // publisher and formatted date, and the URL. For example, title "Ep 1", author "Ann" and
      // publisher "Radio" with no date give "Ep 1 (Ann, Radio) " followed by the URL; a date that
      // DateParser cannot parse is left out.
      case R.id.share: {
        String uri = "";
        String title = getTitle().toString();

        // Without a playlist the activity title is shared with no URL; with a playlist but no item
        // at trackIndex the text becomes empty.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            uri = audioItem.url;
            String s = audioItem.title;
            String author = audioItem.artist;
            String publisher = audioItem.album;
            String date = audioItem.date;

            boolean hasAuthor = (author != null && author.length() > 0);
            boolean hasPublisher = (publisher != null && publisher.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);

            if (hasAuthor || hasPublisher || hasDate) {
              s += " (";

              if (hasAuthor) {
                s += author;
                if (hasPublisher) {
                  s += ", " + publisher;
                }
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    s += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasPublisher) {
                s += publisher;
                if (hasDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    s += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
              } else if (hasDate) {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null) {
                  s += DateUtils.formatDateTime(this, parsedDate.getTime(),
                      DateUtils.FORMAT_SHOW_DATE |
                          DateUtils.FORMAT_ABBREV_ALL);
                }
              }
              s += ")";
            }

            title = s + " ";
            title += uri;
          } else {
            title = "";
          }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The built text is passed as the argument of the listening_to format string and sent as
        // plain text to any app that accepts ACTION_SEND.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
        startActivity(intent);
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts from the audio, cache and download services
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast21651_activity_title);

    // The episode controls are inflated into the stub; -1 equals View.NO_ID, so the stub does not
    // give the inflated root a new id. If inflation returns nothing the stub is hidden.
    ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (playerViewStub != null) {
      playerViewStub.setLayoutResource(R.layout.episode_controls);
      playerViewStub.setInflatedId(-1);
      if (playerViewStub.inflate() == null) {
        playerViewStub.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up only if not already set, the same lazy lookup updateControls uses.
    // All three are registered for the context menu so a long press opens onCreateContextMenu.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);
      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if(buttonsView != null) {
      registerForContextMenu(buttonsView);
    }

    // Resolved only once per instance while appIndex is still -1.
    if(appIndex == -1) {
      appIndex = AppInitializer.getActivityIndex(this, "com.mivorio.dev391844.app598321.Podcast21651");
    }

    // Restores the shown index after recreation; the track is shown here only if a playlist
    // already exists, otherwise onStart loads the playlist and shows the saved index then.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");

      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // With a playlist but no saved index, the TRACK_INDEX extra of the launch intent picks the
    // episode and the playlist is refreshed from the manager first. A missing extra gives -1,
    // which showTrack ignores because getItem yields no item.
    if (playlist != null && trackIndex == -1) {
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast21651_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    // We want the media volume used
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 tells applyColors there is no swatch colour yet, so it uses the theme's accent colour.
    applyColors(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchBackground, int swatchText) {
    // -1 is treated as no swatch background; the header and controls keep their colours then,
    // while the text colour is still applied.
    if (swatchBackground != -1) {
      swatchColor = swatchBackground;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
      layout = (LinearLayout) findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }

    applyColors(swatchText);
  }

  /**
   * Picks the tint and applies it to the play and pause icons with SRC_IN, which keeps each icon's
   * shape but replaces its colour, and to five text views.
   */
  private void applyColors(int swatchColor) {
    int color = swatchColor;
    if (color != -1) {
      this.toolbarColor = color;
    } else {
      int themeAttr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      // A zero attribute means the theme defines no toolbar_theme, so toolbarColor keeps its
      // previous value.
      if (themeAttr != 0) {
        toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeAttr));
      }
    }
    ImageView imageView;
    TextView textView;

    imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }

    textView = (TextView) findViewById(R.id.status_text);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }

    textView = (TextView) findViewById(R.id.track_text);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }

    textView = (TextView) findViewById(R.id.date_text);
    if (textView != null) {
      textView.setTextColor(toolbarColor);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu == null)
      return;

    // Only the header title is set when the cache service or playlist is missing, because every
    // entry below depends on both.
    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService != null && playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isRemote() && !cacheService.isAvailable(getCurrentUri())) {
        // The item is downloadable and not yet available locally

        if (showDownloadOptions && canDownload(getCurrentUri())) {
          // Download entries appear only when download options are enabled and the cache state
          // allows a new download; addMenuItem skips ids already in the menu.
          addMenuItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
        }

        // Show options to cancel a download
        if (isQueued(getCurrentUri())) {
          // Shown while the episode is queued or downloading.
          addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
        }

        // Show stream option
        if (getCacheState(getCurrentUri()) != CacheItem.CacheState.STREAMING &&
            getCacheState(getCurrentUri()) != CacheItem.CacheState.DOWNLOADING &&
            getCacheState(getCurrentUri()) != CacheItem.CacheState.DOWNLOADED &&
            getCacheState(getCurrentUri()) != CacheItem.CacheState.PLAYING &&
            getCacheState(getCurrentUri()) != CacheItem.CacheState.PAUSED) {
          // Streaming is offered only when the cache state is none of streaming, downloading,
          // downloaded, playing or paused.
          addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
        }

        // Pause and stop need the service to be on this very episode, playing or, for stop,
        // paused.
        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
          addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
        }
      } else {
        // The item is not downloadable or is already available locally

        if (audioService == null) {
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
          }
        } else {
          // For a local or already cached episode, play is offered unless this episode is
          // currently playing, and pause and stop follow the same player checks as above.
          if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
            addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
          }

          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
          }

          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
            addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
          }
        }
      }

      // Rewind is offered only when the bar has moved past zero.
      if (seekBar != null && seekBar.getProgress() > 0) {
        addMenuItem(menu, MENU_ITEM_GOTO_BEGINNING, R.string.audio_context_menu_rewind);
      }

      // Show the menu item for deleting the track file from the cache
      if (cacheService.isAvailable(getCurrentUri())) {
        addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
      }

    }
  }

  /**
   * Adds the entry only if its id is not already present, so building the menu cannot list an
   * entry twice; entries keep the order they were added in.
   */
  private static void addMenuItem(final ContextMenu menu, int id, int item) {
    if (menu.findItem(id) == null) {
      menu.add(Menu.NONE, id, Menu.NONE, item);
    }
  }

  /**
   * Context-menu ids private to this activity; they are all distinct, so onContextItemSelected can
   * tell them apart, and any other id falls through to the superclass.
   */
  private static final int MENU_ITEM_GOTO_BEGINNING = 18;
  private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_ITEM_DOWNLOAD = 12;
  private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
  private static final int MENU_ITEM_DELETE = 19;
  private static final int MENU_ITEM_PLAY = 15;
  private static final int MENU_ITEM_PAUSE = 16;
  private static final int MENU_ITEM_STOP = 17;
  private static final int MENU_ITEM_STREAM = 14;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // Same steps as the rewind option in onOptionsItemSelected.
      case MENU_ITEM_GOTO_BEGINNING: {
        if (isPlaylistPlaying()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem ai = playlist.getCurrentItem();
            if (ai != null) {
              cacheService.setProgress2(ai.url, 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      }
      case MENU_ITEM_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(trackIndex);
          if (item2 != null) {
            // A fresh request code keeps this PendingIntent from being matched with an earlier
            // one, since PendingIntents with equal intents and request codes are treated as the
            // same. The cache service receives it so it can start playback once the file is
            // downloaded.
            int requestCode = RequestCodeGenerator.next();
            PendingIntent pi = Podcast21651.createPlayPendingIntent(this,
                playlist,
                trackIndex,
                item2.title,
                requestCode);
            if (cacheService != null) {
              cacheService.download(getCurrentUri(), false, true, pi);
            } else {
              Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUri());
              intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
              intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", pi);
              // Fallback when the cache service is not bound: the DOWNLOAD intent carries autoplay
              // true and the play PendingIntent as extras.
              startService(intent);
            }
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast21651");
          }
        }
        break;
      }
      case MENU_ITEM_DOWNLOAD: {
        if (cacheService != null) {
          cacheService.downloadAutoplay(getCurrentUri(), false);
        } else {
          Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUri());
          intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
          startService(intent);
        }
        break;
      }
      case MENU_ITEM_DELETE: {
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentUri());
        } else {
          Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", getCurrentUri());
          startService(intent);
        }
        break;
      }
      case MENU_ITEM_CANCEL_DOWNLOAD: {
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        break;
      }
      case MENU_ITEM_STREAM: {
        // Forces streaming whatever the default play mode is, so startPlayback plays the remote
        // file without downloading it first.
        startPlayback(PlayerType.STREAM);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21651");
        break;
      }
      case MENU_ITEM_PLAY: {
        // Uses the default play mode from preferences.
        startPlayback(playerType);
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast21651");
        break;
      }
      case MENU_ITEM_PAUSE: {
        // Pausing only applies when the service is on this episode; pausePlayback repeats that
        // check.
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        break;
      }
      case MENU_ITEM_STOP: {
        // Same rule as the stop option menu: the stop intent goes out only when the service holds
        // this playlist.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);
          startService(intent);
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Behaves like the context-menu play entry: plays in the default mode and logs the play event.
   */
  private class PlayClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View arg0) {
      startPlayback(playerType);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast21651");
    }
  }

  private class PauseClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View arg0) {
      pausePlayback();
    }
  }

  /**
   * Handles cache service broadcasts; every branch except LOADED acts only when the broadcast's
   * URI equals the shown episode's URI, so events for other episodes are ignored.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
        // Only reloads of the two cache files this page works with, the ones it sets and merges on
        // connection, refresh the menu.
        if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast21651_cache.dat"))) {
          updateMenuItems();
        }
      } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          if (fromUri.equals(getCurrentUri())) {
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          if (fromUri.equals(getCurrentUri())) {
            // Completion, or finding the file already cached, hides the download bar, refreshes
            // the menus, shows the downloaded status and stores that state, together with the
            // playback position when the service is on this episode.
            hideDownloadProgress();
            updateMenuItems();
            setStatusText(CacheItem.CacheState.DOWNLOADED);
            updateCacheProgress(fromUri, CacheItem.CacheState.DOWNLOADED);
          }
        }
      } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          if (fromUri.equals(getCurrentUri())) {
            // Shows the deleted message for 4500 ms (1500 * 3), then replaces it with the player's
            // playing or paused state or, failing that, the cache state, and refreshes the menus.
            setStatusMessage(context.getString(R.string.status_deleted));
            if(handler != null) {
              handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                  if (audioService != null) {
                    if (audioService.isPlaying()) {
                      setStatusText(CacheItem.CacheState.PLAYING);
                    } else if (audioService.isPaused()) {
                      setStatusText(CacheItem.CacheState.PAUSED);
                    } else if (cacheService != null) {
                      setStatusText(cacheService.getItemState(getCurrentUri()));
                    }
                  } else if (cacheService != null) {
                    setStatusText(cacheService.getItemState(getCurrentUri()));
                  }
                  updateMenuItems();
                }
              }, 1500 * 3);
            }
            Toast.makeText(Podcast21651_Episode.this,
                context.getString(R.string.downloaded_file_deleted),
                Toast.LENGTH_LONG).show();
          }
        }
      } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          if (fromUri.equals(getCurrentUri())) {
            setStatusText(CacheItem.CacheState.CANCELLED);
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          if (fromUri.equals(getCurrentUri())) {
            // A non-empty error text from the service is shown inside the error_message format;
            // otherwise the generic error label is used.
            String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, message));
            } else {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        String fileUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
        if (fileUri != null && fileUri.length() > 0) {
          if (fileUri.equals(getCurrentUri())) {
            // The status extra must be the exact name of a CacheItem.CacheState constant, because
            // valueOf throws IllegalArgumentException for any other string.
            String status = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATUS");
            if (status != null) {
              CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
              setStatusText(state);
              updateMenuItems();
            }
          }
        }
      }
    }
  }

  /**
   * Handles downloader broadcasts for the shown episode: progress, cancellation and errors update
   * the status line, the download bar and the menus.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {

          if (fromUri.equals(getCurrentUri())) {
            long progress = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.PROGRESS_BYTES", 0L);
            long total = intent.getLongExtra("com.mivorio.dev391844.app598321.extra.TOTAL_BYTES", 0L);
            // With a known total the text shows both sizes and the bar is updated; with a total of
            // zero only the bytes received so far are shown and the bar is left as it was.
            if (total > 0) {
              setStatusMessage(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
              // Both long byte counts go through the same toProgressValue call to give the int value
              // and max of the bar.
              setDownloadProgress(TimeFormatter.toProgressValue(progress), TimeFormatter.toProgressValue(total));
            } else {
              setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string
                  .downloading_x_bytesize)));
            }
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fileUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0) {
          if (fileUri.equals(getCurrentUri())) {
            setStatusText(CacheItem.CacheState.CANCELLED);
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      } else if ("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR".equals(action)) {
        String fileUri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0) {
          if (fileUri.equals(getCurrentUri())) {
            String error = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
            if (error != null && error.length() > 0) {
              setStatusMessage(context.getString(R.string.error_message, error));
            } else {
              setStatusText(CacheItem.CacheState.ERROR);
            }
            hideDownloadProgress();
            updateMenuItems();
          }
        }
      }
    }
  }

  private void startPlayback(final PlayerType playerType) {
    // Needs a playlist and a valid trackIndex. When the audio service is bound it first receives
    // this playlist with the player type value 2 and autoplay on.
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
      }

      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        // Local files and assets always play through a PLAY intent carrying the track index,
        // player type 2 and the seek bar position as SEEK_TO; the same position is also saved in
        // the cache so later pages resume from it.
        if (item.isLocalFile() || item.isAsset()) {
          // The item is local or playable
          Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);

          intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);

          intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);

          int progress = getSeekProgress();
          intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
          if (cacheService != null) {
            cacheService.setProgress2(item.url, progress);
          }

          setStatusText(CacheItem.CacheState.PLAYING);

          startAndBind(intent);

        } else if (item.isLiveStream()) {
          // Do nothing
        } else if (item.isRemote()) {
          // The item is downloadable but not available locally
          if (cacheService != null) {
            // Remote items play through a PLAY intent when already cached, or when the mode is
            // STREAM; otherwise a download with autoplay starts when canDownload allows it. Live
            // streams are left alone, and without the cache service a toast reports the cache is
            // unavailable.
            if (cacheService.isAvailable(item.url)) {
              Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);

              intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);

              intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);

              int progress = getSeekProgress();
              intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
              cacheService.setProgress2(item.url, progress);

              // The label is STREAMING only when the bound service is already on this episode's
              // URL and is streaming it; otherwise PLAYING.
              setStatusText(audioService != null &&
                  isNowPlaying(audioService.getCurrentItem().url) &&
                  audioService.isStreaming() ?
                  CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);

              startAndBind(intent);

            } else if (playerType == PlayerType.STREAM) {
              Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null,
                  getApplicationContext(), AudioService.class);

              intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);

              intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);

              int progress = getSeekProgress();
              intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
              cacheService.setProgress2(item.url, progress);

              // Here the default is STREAMING, and PLAYING is shown only when the service is
              // already on this URL and playing it from the cache.
              setStatusText(audioService != null &&
                  isNowPlaying(audioService.getCurrentItem().url) &&
                  audioService.isPlayingFromCache() ?
                  CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);

              startAndBind(intent);

            } else if (canDownload(item.url)) {
              String uri = item.url;
              if (uri != null && uri.length() > 0) {
                // The download needs external storage; the current seek position is saved first so
                // playback starts there once the file is ready, and a false result from
                // downloadAutoplay shows an error toast.
                if (ConnectivityUtil.isExternalStorageAvailable()) {
                  cacheService.setProgress2(item.url, getSeekProgress());
                  if (!cacheService.downloadAutoplay(uri, true)) {
                    Toast.makeText(this, R.string.error_unable_to_start_download,
                        Toast.LENGTH_LONG).show();
                  }
                } else {
                  Toast.makeText(this, R.string.error_external_storage_not_available,
                      Toast.LENGTH_LONG).show();
                }
              }
            }
          } else {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  private void startAndBind(Intent intent) {
    // Start the service, then bind to it if not already bound
    startService(intent);

    // startService keeps the service running on its own; binding happens only once, and when
    // already bound the seek bar is refreshed at once because no connection callback will follow.
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    } else {
      bindSeekBar();
    }
  }

  private void showTrack(int trackIndex) {
    if (playlist != null) {
      // When getItem gives no item nothing changes, not even trackIndex; otherwise the index is
      // stored and every view is filled from that item.
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        this.trackIndex = trackIndex;

        String title = item.title;
        String description = item.description;
        String dateString = "";
        String author = "";

        // A parsable date is shown relative to now with a minute resolution and abbreviated units;
        // an unparsable one is shown as the raw string.
        if (item.date != null && item.date.length() > 0) {
          Date date = DateParser.parse(item.date);
          Date now = new Date();
          if (date != null) {
            dateString = DateUtils.getRelativeTimeSpanString(date.getTime(),
                now.getTime(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateString = item.date;
          }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
          textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
          // Shown as one-based position and playlist size; index 0 of a 12-item playlist passes 1
          // and 12 to the x_of_y format.
          String track = getString(R.string.x_of_y,
              this.trackIndex + 1,
              playlist.size());
          if (textView != null) {
            textView.setText(track);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (dateString != null && dateString.length() > 0) {
          if (textView != null) {
            textView.setText(dateString);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
          // A null description is replaced by the no_description text; an empty one is shown as
          // is.
          if (description == null) {
            description = getString(R.string.no_description);
          }

          textView.setText(description);
        }

        textView = (TextView) findViewById(R.id.artist_heading);
        View view = findViewById(R.id.artist_line);
        TextView authorText = (TextView) findViewById(R.id.artist_text);
        if (author.length() > 0) {
          if (textView != null) {
            textView.setVisibility(View.VISIBLE);
          }
          if (view != null) {
            view.setVisibility(View.VISIBLE);
          }
          if (authorText != null) {
            authorText.setText(author);
            authorText.setVisibility(View.VISIBLE);
          }
        } else {
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
          if (view != null) {
            view.setVisibility(View.GONE);
          }
          if (authorText != null) {
            authorText.setVisibility(View.GONE);
          }
        }

        // The status line shows the cache state, the download bar is hidden unless the episode is
        // downloading, and restoreDownloadProgress puts the saved playback position on the seek
        // bar.
        updateCacheState(item.url);

        if (getCacheState(item.url) != CacheItem.CacheState.DOWNLOADING) {
          hideDownloadProgress();
        }
        restoreDownloadProgress(item.url);

        // Duration is in seconds and the seek bar works in milliseconds, so 90 seconds gives a
        // maximum of 90000; a zero or negative duration leaves the total time and bar maximum
        // unchanged.
        if (item.duration > 0) {
          String duration = TimeFormatter.formatSeconds(item.duration);
          setTotalTime(duration);
          if (getSeekBar() != null) {
            seekBar.setMax(item.duration * 1000);
          }
        }

        updateGotoItem();

        updateMenuItems();
        updatePlaybackUi();

        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast (" +
                AppInitializer.getActivityName(this, appIndex) + ")",
            "Show Track", title);
      }
    }
  }


  @Override
  public void onNewIntent(Intent intent) {
    if (intent != null) {
      // setIntent makes later getIntent calls, such as the one in onStart, see the new extras; the
      // playlist is replaced only when the manager has one, and the track only when an index is
      // given.
      setIntent(intent);

      Playlist p = Podcast21651_PlaylistManager.getCurrentPlaylist();
      if (p != null) {
        playlist = p;
      }

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // The playlist is loaded only once per instance; the stored index wins over the intent's, so
    // returning to the page keeps the episode last shown.
    if (playlist == null) {
      playlist = Podcast21651_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);

      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1) {
            showTrack(trackIndex);
          }
        }
      }
    }

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bound without startService; BIND_AUTO_CREATE creates the audio service if needed, and the
    // START action with player type 2 is the intent delivered to its bind.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound, so it keeps running after this page unbinds,
    // and BIND_IMPORTANT raises its priority while bound.
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;

      Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);
      startService(intent);

      bindService(intent, cacheServiceConnection,
          Context.BIND_AUTO_CREATE |
              Context.BIND_IMPORTANT);
    } else if (cacheBound) {
      if (cacheService != null) {
        // Same cache file selection and merge as in the cache connection callback, applied when
        // the binding already exists.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeAndDeleteFile("Podcast21651_cache.dat");
      }
    }

    // Receivers are created only if absent; onStop unregisters them and clears the fields, so each
    // start registers a fresh set. LocalBroadcastManager delivers only broadcasts sent inside this
    // app's process.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (fileDownloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null) {
        localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
      }
    }

    // Before the audio service connects this only finds the seek bar view; the connection callback
    // calls it again to fill it.
    bindSeekBar();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onStop() {
    super.onStop();

    // The cache is saved before cacheService is cleared below, since the save needs the service
    // reference.
    AudioCacheService.saveCacheIfChanged(this, cacheService);
    stopBlink();

    // Unbinds also when only a request was made, since bindService already registered the
    // connection; clearing the fields keeps later code from using a service this page no longer
    // holds.
    if (audioBound || audioBindRequested) {
      unbindService(audioServiceConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (cacheReceiver != null) {
      localBroadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // The cached views are cleared so the next lookup fetches them afresh.
    statusView = null;
    seekBar = null;
  }

  private void bindSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // Nothing more is done until the audio service is bound. When the service has this episode
    // prepared, the bar shows the live position and duration; otherwise it shows the progress
    // saved in the cache, or zero.
    if (seekBar != null && audioService != null) {
      boolean isPlaylistPlaying =
          playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
      boolean isCurrentTrack =
          isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());

        int progress = audioService.getPosition();
        String time;
        if (progress > 0) {
          seekBar.setProgress(progress);
          time = TimeFormatter.formatMillis(progress);
        } else {
          seekBar.setProgress(0);
          time = "0:00";
        }
        setCurrentTime(time);

        int duration = audioService.getDuration();
        time = duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00";
        setTotalTime(time);

        // While playing, progressRunnable refreshes the bar once a second.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000 /* 1 secs */);
        }
      } else {
        AudioItem item = null;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        }

        if (cacheService != null && item != null) {
          int progress = cacheService.getProgress(item.url);
          String time;
          if (progress > 0) {
            seekBar.setProgress(progress);
            time = TimeFormatter.formatMillis(progress);
          } else {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);

        } else {
          seekBar.setProgress(0);
        }
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags count. The service seeks only if it is on this episode, but the label
          // and the saved cache progress always follow, so a later play starts from the dragged
          // position because startPlayback reads the bar.
          if (fromUser && audioService != null) {
            boolean isPlaylistPlaying =
                playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack =
                isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

            if (isCurrentTrack) {
              audioService.seekTo(progress);
            }

            setCurrentTime(TimeFormatter.formatMillis(progress));

            if (cacheService != null) {
              cacheService.setProgress2(getCurrentUri(), progress);
            }
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          // Nothing to do here
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          // Nothing to do here
        }
      });

      // The pause button shows only while the service is playing this very episode.
      updateControls(audioService.isPlaying() && isCurrentTrack);
    }
  }

  /**
   * Maps a player state onto the controls, blinking and status line. Playing and Stopped show the
   * cache state when it is not NONE, for example DOWNLOADED rather than PLAYING; Paused always
   * shows PAUSED; Preparing shows buffering only for a remote uncached item; any other state
   * leaves the status unchanged.
   */
  private void applyPlayerState(AudioService.PlayerState state) {
    updateControls(state == AudioService.PlayerState.Playing);
    CacheItem.CacheState newCacheStatus;
    if (state == AudioService.PlayerState.Playing) {
      bindSeekBar();
      stopBlink();
      newCacheStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
    } else if (state == AudioService.PlayerState.Paused) {
      startBlink();
      newCacheStatus = CacheItem.CacheState.PAUSED;
    } else if (state == AudioService.PlayerState.Stopped) {
      resetSeekBar();
      stopBlink();
      newCacheStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
    } else if (state == AudioService.PlayerState.Preparing) {
      stopBlink();

      if (playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          if (item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.url))) {
            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
      return;
    } else {
      return;
    }
    setStatusText(newCacheStatus);
  }

  private void resetSeekBar() {
    // The view is looked up again if onStop cleared it; the time label is reset even when no bar
    // exists.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private void updateCacheState(String uri) {
    if (cacheService != null) {
      setStatusText(cacheService.getItemState(uri));
    }
  }

  /**
   * Stores logicState for the URI, together with the current playback position when the service is
   * on this episode.
   */
  private void updateCacheProgress(String fromUri, CacheItem.CacheState logicState) {
    if (fromUri == null || cacheService == null || playlist == null) {
      return;
    }

    int progress = -1;
    if (isPlayingCurrentTrack()) {
      progress = audioService.getPosition();
    }

    // -1 marks that the audio service is not on this track; only the state is stored then.
    if (progress != -1) {
      cacheService.setProgressAndState(fromUri, progress, logicState);
    } else {
      cacheService.setItemState(fromUri, logicState);
    }
  }

  /**
   * True when the service holds this playlist at this index, whether it is playing, paused or
   * stopped.
   */
  private boolean isPlayingCurrentTrack() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex;
  }

  /**
   * Compares with the shown episode's URI, not the service's; null or empty never matches, so the
   * empty URI returned when nothing is shown cannot match.
   */
  private boolean isNowPlaying(String uri) {
    return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
  }

  /**
   * A new download is allowed in any state except queued, downloading, downloaded or playing, and
   * never without the cache service.
   */
  private boolean canDownload(String uri) {
    if (cacheService == null) {
      return false;
    } else {
      CacheItem.CacheState state = cacheService.getItemState(uri);
      return (state != CacheItem.CacheState.QUEUED &&
          state != CacheItem.CacheState.DOWNLOADING &&
          state != CacheItem.CacheState.DOWNLOADED &&
          state != CacheItem.CacheState.PLAYING);
    }
  }

  /**
   * Counts both waiting and active downloads as queued.
   */
  private boolean isQueued(String uri) {
    if (cacheService == null) {
      return false;
    } else {
      CacheItem.CacheState state = cacheService.getItemState(uri);
      return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING);
    }
  }

  private boolean isDownloading(String uri) {
    if (cacheService == null) {
      return false;
    } else {
      CacheItem.CacheState state = cacheService.getItemState(uri);
      return (state == CacheItem.CacheState.DOWNLOADING);
    }
  }

  /**
   * True whenever the service holds this playlist, whichever track and state it is in.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Checks the playlist's own current index, not the service's.
   */
  private boolean isCurrentTrack() {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private void pausePlayback() {
    if (audioService != null && playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist()) &&
        audioService.currentTrackIndex == trackIndex) {
      // The PAUSED state is stored in the cache before the PAUSE intent is sent.
      if (cacheService != null) {
        cacheService.setItemState(getCurrentUri(), CacheItem.CacheState.PAUSED);
      }
      Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);
      startService(intent);
    }
  }

  /**
   * Returns the cache state unless it is NONE or the cache is unbound, then the given alternative;
   * for example a DOWNLOADED item stays DOWNLOADED, while an unknown one gives the alternative,
   * such as PLAYING.
   */
  private CacheItem.CacheState resolveCacheState(String uri, CacheItem.CacheState alternativeState) {
    CacheItem.CacheState logicState = CacheItem.CacheState.NONE;
    if (cacheService != null) {
      logicState = cacheService.getItemState(uri);
    }
    if (logicState != CacheItem.CacheState.NONE) {
      return logicState;
    } else {
      return alternativeState;
    }
  }

  /**
   * NONE when the cache service is not bound.
   */
  private CacheItem.CacheState getCacheState(String uri) {
    if (cacheService != null) {
      return cacheService.getItemState(uri);
    }
    return CacheItem.CacheState.NONE;
  }

  /**
   * Handles audio service broadcasts. State changes are applied only when they concern this page's
   * current episode; otherwise the page is shown as stopped.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
        int playerTypeValue = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
        AudioItem currentAudioItem = intent.getParcelableExtra("com.mivorio.dev391844.app598321.extra.CURRENT_ITEM");
        // Applied only for player type 2, when the shown index is the playlist's current index and
        // the broadcast item is that same item; the state name must be a PlayerState constant name
        // or valueOf throws.
        if (playerTypeValue == 2 && playlist != null &&
            currentAudioItem != null && playlist.getCurrentIndex() == trackIndex &&
            currentAudioItem.isSameItem(playlist.getCurrentItem())) {
          AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
          applyPlayerState(state);
          if (AudioService.PlayerState.valueOf(stateName) == AudioService.PlayerState.Playing) {
            updateGotoItem();
          }
        } else {
          resetSeekBar();
          updateControls(false);
          stopBlink();
        }

      } else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is applied only when the broadcast file is the shown episode, and it is
        // also saved as that episode's cache progress.
        String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILE");
        if (isNowPlaying(uri)) {
          int progress = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          }
          if(cacheService != null) {
            cacheService.setProgress2(uri, progress);
          }
        }

      } else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The now-playing text is not shown on this page

      } else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {
        // The local index shadows the field, hence the qualified access below.
        int trackIndex = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", -1);
        // Redraws only when the service holds this playlist and its index differs from the one shown.
        if (isPlaylistPlaying() && trackIndex != Podcast21651_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }

      } else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
        // The error label is shown only while the audio service is bound.
        if (audioService != null) {
          setStatusText(CacheItem.CacheState.ERROR);
        }
      }
    }
  }

  private void startBlink() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlink() {
    // Besides stopping the blink, the label is made visible so it is not left hidden mid-blink;
    // nothing happens if the time view was never found.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Same mapping as applyPlayerState, but it reads the state straight from the bound service;
   * showTrack calls it so a newly shown episode gets the controls and status at once.
   */
  private void updatePlaybackUi() {
    if (audioService != null) {
      updateControls(audioService.isPlaying());
      AudioService.PlayerState state = audioService.getState();
      CacheItem.CacheState newCacheStatus;
      if (state == AudioService.PlayerState.Playing) {
        bindSeekBar();
        stopBlink();
        newCacheStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.PLAYING);
      } else if (state == AudioService.PlayerState.Paused) {
        startBlink();
        newCacheStatus = CacheItem.CacheState.PAUSED;
      } else if (state == AudioService.PlayerState.Stopped) {
        resetSeekBar();
        stopBlink();
        newCacheStatus = resolveCacheState(getCurrentUri(), CacheItem.CacheState.STOPPED);
      } else if (state == AudioService.PlayerState.Preparing) {
        stopBlink();

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            if (item.isRemote() && (cacheService == null || !cacheService.isAvailable(item.url))) {
              setStatusMessage(getString(R.string.buffering));
            }
          }
        }
        return;
      } else {
        return;
      }
      setStatusText(newCacheStatus);
    }
  }

  // Toggles the current time view on and off while playback is paused
  private final DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
    @Override
    public void run() {
      // Runs only once the time view has been found; each run shows or hides the label and flips
      // the flag.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The field is refilled on first use after onStop cleared it.
   */
  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /**
   * Returns the shown item's URL, or an empty string when there is no playlist or no item at
   * trackIndex.
   */
  private String getCurrentUri() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        return item.url;
      }
    }
    return "";
  }

  /**
   * Position in milliseconds from the bar, or 0 when the bar view is missing.
   */
  private int getSeekProgress() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  private void setCurrentTime(String progressString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(progressString);
    }
  }

  private void setTotalTime(String durationString) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(durationString);
    }
  }

  private void setStatusMessage(String statusMessage) {
    if (statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if (statusView != null) {
      statusView.setText(statusMessage);
    }
  }

  private void setStatusText(CacheItem.CacheState status2) {
    if(statusView == null) {
      statusView = (TextView) findViewById(R.id.status_text);
    }
    if(statusView != null) {
      // STOPPED and READY clear the status line; every other state shows its label.
      if(status2 == CacheItem.CacheState.STOPPED || status2 == CacheItem.CacheState.READY) {
        statusView.setText("");
      } else {
        statusView.setText(status2.getLabel(this));
      }
    }
  }

  private void updateGotoItem() {
    if (gotoCurrentTrackItem != null) {
      boolean visible = gotoCurrentTrackItem.isVisible();
      // Shown when the service holds this playlist and a track is shown that is not the playlist's
      // current one. The menu is rebuilt only when the visibility actually changes, so repeated
      // broadcasts do not cause constant rebuilds.
      boolean shouldShow = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
      if (visible != shouldShow) {
        gotoCurrentTrackItem.setVisible(shouldShow);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void updateMenuItems() {

    // Applies the download, cancel and delete rules and rebuilds the menu only if at least one
    // item changed; here cancel shows only while the episode is actively downloading.
    if (cacheService != null && playlist != null) {

      String uri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean downloadingEnabled = (item != null && item.isRemote() && !cacheService.isAvailable(uri));
      boolean invalidate = false;

      if(downloadItem != null) {
        boolean visible = downloadItem.isVisible();
        boolean shouldShow = downloadingEnabled && canDownload(uri);
        if (visible != shouldShow) {
          downloadItem.setVisible(shouldShow);
          invalidate = true;
        }
      }
      if(cancelDownloadItem != null) {
        boolean visible = cancelDownloadItem.isVisible();
        boolean shouldShow = downloadingEnabled && isDownloading(uri);
        if (visible != shouldShow) {
          cancelDownloadItem.setVisible(shouldShow);
          invalidate = true;
        }
      }
      if(deleteItem != null) {
        boolean visible = deleteItem.isVisible();
        boolean shouldShow = item != null && item.isRemote() && cacheService.isAvailable(getCurrentUri());
        if (visible != shouldShow) {
          deleteItem.setVisible(shouldShow);
          invalidate = true;
        }
      }
      if (invalidate) {
        supportInvalidateOptionsMenu();
      }

    } else {
      // Without the cache service or a playlist, every visible download entry is hidden.
      boolean invalidate = false;
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        invalidate = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        invalidate = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        invalidate = true;
      }
      if(invalidate) {
        supportInvalidateOptionsMenu();
      }
    }

  }

  /**
   * While playing, the pause button shows and a tap on the buttons area pauses; otherwise the play
   * button shows and a tap plays.
   */
  private void updateControls(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if(buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    if(buttonsView != null) {
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  private void setDownloadProgress(int value, int max) {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null) {
      // Maximum is set before progress so the value is not clamped against the old maximum; the
      // bar hides once value reaches max, so 500 of 1000 is visible and 1000 of 1000 is hidden.
      downloadProgress.setMax(max);
      downloadProgress.setProgress(value);
      downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Puts the playback position saved in the cache for the URI on the seek bar and time label; zero
   * or no cache service leaves them unchanged.
   */
  private void restoreDownloadProgress(String uri) {
    if (cacheService == null) {
      return;
    }

    int progress = cacheService.getProgress(uri);
    if (progress > 0 && getSeekBar() != null) {
      seekBar.setProgress(progress);
      setCurrentTime(TimeFormatter.formatMillis(progress));
    }
  }

  private final Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Updates the bar only while the service is on this episode, and posts itself again only
      // while playing, so the one-second loop ends on pause or stop; bindSeekBar restarts it.
      if (seekBar != null && audioService != null &&
          (audioService.isPlaying() || audioService.isPaused())) {
        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isCurrentTrack = isPlaylistPlaying && audioService.currentTrackIndex == trackIndex;

        if (isCurrentTrack) {
          int progress = audioService.getPosition();
          if (progress > 0) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000 /* 1 secs */);
        }
      }
    }
  };

  private final ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // The binder holds the service through a reference; if it yields nothing, the page stays
      // unbound.
      audioService = (AudioService) binder.serviceRef.get();
      if (audioService == null) {
        return;
      }
      audioBound = true;

      bindSeekBar();

      // With its own playlist, the page hands it to a service that has none; if the service
      // already holds the same playlist the page adopts the service's object so both share one
      // instance.
      if (playlist != null) {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0) {
          // The service does not have a playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        } else {
          // The service has a playlist
          if (playlist.isSamePlaylist(p)) {
            playlist = p;
          } else if (p.playerState != AudioService.PlayerState.Preparing &&
              p.playerState != AudioService.PlayerState.Playing &&
              p.playerState != AudioService.PlayerState.Paused) {
            // The service's playlist is idle, so load this page's playlist into it
            audioService.setPlaylist(playlist);
            // The service's other playlist is replaced only when its state is not preparing,
            // playing or paused, so active playback of another playlist is not interrupted.
            audioService.playerType = 2;
          }
        }
        supportInvalidateOptionsMenu();

        if(audioService != null) {
          // Starts blinking when the service is paused on this page's current episode.
          if(playlist.getCurrentIndex() == trackIndex &&
              audioService.state == AudioService.PlayerState.Paused) {
            AudioItem ai = playlist.getCurrentItem();
            if(ai != null) {
              if(ai.isSameItem(audioService.getCurrentItem())) {
                Podcast21651_Episode.this.startBlink();
              }
            }
          }
        }

      } else {
        // The current page does not have a playlist; take the service's one if it belongs to this page
        Playlist p = audioService.getPlaylist();
        // Without a playlist, the page takes the service's non-empty one only for player type 2
        // and when it names this class as its detail activity or this class name contains the
        // playlist id; it then shows that playlist's current track.
        if (p != null && p.size() > 0 && audioService.getPlayerType() == 2) {
          String className2 = getClass().getName();
          if (className2.equals(p.detailActivityClassName) || className2.contains(p.id)) {
            playlist = p;
            showTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // audioBindRequested stays true, so onStart does not bind again and onStop still unbinds.
      audioBound = false;
      audioService = null;
    }
  };

  private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      // Marked bound even when the reference yields nothing; the remaining setup needs a service.
      cacheBound = true;
      if (cacheService != null) {
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.mergeAndDeleteFile("Podcast21651_cache.dat");

        if (playlist != null) {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheState(item.url);

            boolean isPlayingCurrentTrack = (audioService != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
            // The saved progress is restored only when the service is not on this episode, since
            // bindSeekBar shows the live position otherwise.
            if (!isPlayingCurrentTrack) {
              restoreDownloadProgress(item.url);
            }
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheService = null;
    }
  };

  @Override
  public String[] getParentClassNamesArray() {
    // Class names of this page's parent activities come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // The checker is static, so all instances share it.
    return parentChecker.isReachable(this,"material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast21651_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast Episode";
  }

  @Override
  public void onBackPressed() {
    finish();
    super.onBackPressed();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Read back under the same key in onCreate.
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

}
