/*
 * Shows an episode list, either built from bundled resource arrays or loaded by a playlist manager
 * from a saved JSON file, and controls playback through a bound player service and downloads
 * through a bound cache service. onStart binds both services and registers four local broadcast
 * receivers. onStop saves the playlist, cancels the cache sync task, unbinds both services and
 * unregisters the receivers, in that order. When the player connects, the screen either adopts the
 * service's matching playlist or hands over its own, then runs a CacheRefreshTask and may start an
 * auto-play track. Context menu picks and toolbar taps become service intents or direct service
 * calls, and ringtone actions pass through write-settings and storage permission prompts that keep
 * the waiting request in two fields.
 */
package com.mivorio.dev391844.app598321;

import android.Manifest;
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
import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own listener. onClick handles the transport button ids, and onEpisodeClick and
 * onCreateEpisodeContextMenu are the list callbacks it receives. The same instance is passed to
 * the PlaylistAdapter constructor in updateEpisodeList.
 */
public class Podcast27485 extends MivorioActivity implements
                                View.OnClickListener,
                                ItemListener.EpisodeClickListener,
                                ItemListener.EpisodeMenuListener,
                                PlaylistAdapter.AdapterClickListener,
                                PlaylistAdapter.AdapterContextListener {
    /**
     * Static, so one value covers every instance of this activity. When it is false,
     * onCreateEpisodeContextMenu leaves out the download and download-and-play entries but still
     * offers cancel, stream and the playback entries.
     */
    private static boolean cacheMenuEnabled = true;
    /**
     * Shared checker that isParentReachable queries with the key "material". Being static, one
     * instance serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog. The info dialog
     * is refilled from the trackInfo fields on every prepare, so the same dialog instance can be
     * reused for a new track.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * The waiting dialog starts its fetch in onPrepareDialog. showTrackInfo discards it with
     * removeDialog once results arrive, so each later showDialog builds a new one.
     */
    static final int DIALOG_WAIT_FOR_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * ringtone request that was waiting on that grant.
     */
    private static final int REQUEST_PROMPT_FOR_WRITE_SETTINGS = 50;
    /**
     * The three REQUEST_SP codes serve both as pendingRequestType values and as runtime permission
     * request codes. requestStoragePermission and onRequestPermissionsResult turn them into
     * ringtone types 1, 2 and 4, so code 3 becomes type 4.
     */
    private static final int REQUEST_SP_SET_RINGTONE = 1;
    private static final int REQUEST_SP_SET_NOTIFICATION = 2;
    private static final int REQUEST_SP_SET_ALARM = 3;
    /**
     * Maximum age passed to the playlist manager's LOAD action by onCreate and onRestart. onCreate
     * passes 0 instead while a track info dialog is shown or being fetched.
     */
    private static final long LOAD_PLAYLIST_AGE_MAX = 86400000L; // One day in milliseconds
    /**
     * Position value the player service reports when it has none. progressUpdater then shows 0:00
     * instead of a formatted time.
     */
    private static final int INVALID_SEEK_POSITION = -1;

    // Context menu group ids
    private static final int TRACK_SET_RINGTONE = 1;
    private static final int TRACK_SET_NOTIFICATION = 2;
    private static final int TRACK_SET_ALARM = 3;
    private static final int TRACK_SHARE = 4;
    private static final int TRACK_INFO = 6;
    /**
     * The download entries (11 to 13) and stream (14) are built only for remote, non-local items
     * the cache does not yet have. Play (15) and delete (19) are built only for the other items.
     */
    private static final int TRACK_ADD_TO_CACHE_AND_PLAY = 11;
    private static final int TRACK_ADD_TO_CACHE = 12;
    private static final int TRACK_CANCEL_ADD_TO_CACHE = 13;
    private static final int TRACK_STREAM = 14;
    private static final int TRACK_PLAY = 15;
    private static final int TRACK_PAUSE = 16;
    private static final int TRACK_STOP = 17;
    private static final int TRACK_REWIND = 18;
    private static final int TRACK_DELETE_FROM_CACHE = 19;

    /**
     * Launch extra naming a track index to start once the player service is ready. onCreate reads
     * it into autoPlayTrack, with -1 when it is absent.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Extra that carries the chosen row index to the episode detail activity.
     */
    private static final String EXTRA_TRACK_INDEX = "TRACK_INDEX";
    /**
     * Keys for onSaveInstanceState, read back in onCreate. They let the status line, the info
     * dialog contents and scroll, an in-flight info request and the refresh menu state survive
     * recreation.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO_BAD = "LastBad7Html";
    /**
     * One file name shared by the load, save and expand requests to the playlist manager and by
     * the reload intent nested in play intents, so all of them address the same saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Podcast27485_playlist.json";
    /**
     * Folder set on built playlists. onPrepareDialog prefixes asset track names with it, and
     * SetRingtoneService receives it with each request.
     */
    private static final String AUDIO_FOLDER = "Podcast27485/podcast_playlist_15";
    /**
     * Class name stored as each built playlist's detail activity.
     */
    private static final String AUDIO_ITEM_CLASS = "com.mivorio.dev391844.app598321.Podcast27485_Episode";

    /**
     * Last text shown on the track title line. It is kept so onSaveInstanceState can restore an
     * error message after recreation.
     */
    private String statusText;
    /**
     * Player service instance taken from the binder. Only onDestroy clears it, so after onStop it
     * can still point at the service while serviceConnected is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment cacheConnection connects until onStop. audioCacheBindPending is set as
     * soon as onStart asks to bind, so a second onStart before the connection arrives does not
     * bind again. onStop unbinds when either flag is set.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindPending;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop. So each start and stop pair registers it once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager for all four receivers. onCreate obtains it before onStart registers
     * them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Newest cache reconciliation task. startCacheSync overwrites this field on each call, so
     * onStop cancels only the latest task.
     */
    private CacheRefreshTask cacheRefreshTask;
    /**
     * Root of the info dialog layout, inflated in onCreateDialog. onPrepareDialog fills its views,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's content. It is set to 0 for a new track and
     * restored after recreation.
     */
    int trackInfoScrollY;
    /**
     * Info dialog contents. fillTrackInfo writes them, onSaveInstanceState saves them and
     * onPrepareDialog reads them. They are package-private so the static helpers can write them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the waiting dialog is fetching. It is set before
     * showDialog(DIALOG_WAIT_FOR_INFO), saved across recreation, and cleared when results are
     * shown or the wait is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so that cancelling the waiting dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URL that isNewBadHtml compares against, restored from the saved state. It is volatile, so a
     * write on any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager. In that case the
     * playlist arrives by broadcast, onRestart reloads or re-expands it, and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once the player service is ready. onCreate sets it false, and
     * updateEpisodeList or the player connection clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the framework retains a non-configuration instance, and set false again in
     * onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView episodeList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item. It exists only when onCreateOptionsMenu kept it because needsRefresh
     * was set; otherwise it is null and showRefreshSpinner only records the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the menu existed. onCreateOptionsMenu then starts
     * it.
     */
    private boolean refreshSpinning;
    /**
     * Set when the playlist comes from the manager, so the options menu keeps its refresh action.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog should show content. Its OK button or a cancel clears it, and
     * onPrepareDialog leaves the views untouched when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Playlist this list shows. After the player connects it can be the very object the service
     * holds, so index and state changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects or through clearCacheSource.
     */
    private CacheController cacheSource;
    /**
     * These views are looked up lazily and dropped in onStop (trackTitleView also in playTrack),
     * so the next use finds them in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppInitializer.getAppNameResId. It is later passed to
     * AppInitializer.getAppName for the share fallback text.
     */
    int themeColor = -1;
    /**
     * Ringtone request waiting on a permission step, -1 when there is none. It is kept across the
     * explanation dialog, the system settings screen and the permission callback, and reset to -1
     * when the request finishes or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode, read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reused toast, so repeated repeat-mode taps replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;
    private int defaultPositionA = -536870913;
    private int defaultPositionB = -536870913;
    /**
     * serviceConnected follows the player connection callbacks. serviceBindRequested is set at
     * each bindService call and keeps onStart from binding again; onStop unbinds whenever it is
     * set.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for context menu actions. onContextItemSelected ignores the ringtone, notification,
     * alarm and share actions while their flag is false, and onCreateOptionsMenu removes the share
     * action when showShareAction is false.
     */
    private boolean allowSetRingtone = false;
    private boolean allowSetNotification = false;
    private boolean allowSetAlarm = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Next visibility that titleBlinker applies to the time view; each run flips it.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so posting to it moves track-info work from
     * task callbacks onto the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, or -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Track to play once, taken from the launch intent, or -1 when none. The player connection or
     * updateEpisodeList uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the player service. Binds made from onStart and from playTrack both arrive
     * here.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder yields the service object. The playlist handover below runs only when
            // both it and a local playlist exist.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is logically the same replaces the local one,
                // so the list shows the service's live index and state. A different non-empty
                // service playlist is left alone, and nothing is handed over.
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) episodeList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it takes this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // Cache states depend on what the player is doing, so a reconciliation pass runs
                // now that the service is known.
                startCacheSync(Podcast27485.this);
                // A launch-intent track takes precedence over autoPlayPending, and both are
                // cleared so the start happens once. Unlike updateEpisodeList, this path plays
                // without checking whether the service is already stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu recomputes the go-to-current-track
            // item.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference, and onStart will not
            // bind again until onStop has reset serviceBindRequested.
            serviceConnected = false;
        }
    };

    /**
     * Connection to the cache service bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // Makes the shared cache file current and merges the screen-specific file into it.
            // onStart repeats both calls when the service is still bound from an earlier start.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast27485_cache.dat");
            // If the player is already on this playlist, autoplay is switched back on.
            if ((audioService != null) && (playlist != null)
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // The adapter reads each row's cache state through this controller.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) episodeList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheController(audioCacheService);
            }
            // The reconciliation pass does nothing without the cache service, so one runs as soon
            // as the service is reachable.
            startCacheSync(Podcast27485.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself stays set until onStop, but the adapter stops reading cache
            // state now.
            audioCacheBound = false;
            cacheSource = null;
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) episodeList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setCacheController(null);
            }
        }
    };

    /**
     * Flips the time view between visible and invisible on every run, starting with invisible
     * because titleVisible begins false. DelayedRunnable decides when it runs.
     */
    private DelayedRunnable titleBlinker = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the player once a second while it plays. Each run shows the current position and
     * re-posts itself on the progress bar; scheduling stops once the player is not playing or the
     * bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // A valid position is shown formatted. For -1 the value is still written to
                    // the bar, but the time text reads 0:00.
                    if (seekPosition != INVALID_SEEK_POSITION) {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(Podcast27485.this, formatTime(seekPosition));
                    } else {
                        progressBar.setProgress(seekPosition);
                        setCurrentTimeText(Podcast27485.this, "0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-posting through the view ties the timer to the bar. onStop clears
                        // progressBar, so a run after that does nothing and schedules nothing.
                        progressBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent with flags 0. With flags 0, the platform
     * returns an existing PendingIntent, old extras included, when the request code and intent
     * match. Callers therefore pass a fresh code from RequestCodeGenerator so this track's extras
     * are kept.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(
                context,
                requestCode,
                createPlayIntent(context, playlist, trackIndex, title),
                0);
    }

    /**
     * Builds a PLAY intent for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the manager's action prefix, an optional title, and a
     * nested PendingIntent that starts the manager's load of PLAYLIST_FILENAME.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast27485_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", title);
        }
        Intent playlistManagerIntent = Podcast27485_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        // The nested load intent also gets its own request code, so it never reuses another
        // PendingIntent's extras.
        intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                context,
                RequestCodeGenerator.next(),
                playlistManagerIntent,
                0));
        return intent;
    }

    /**
     * Builds share text of the form "title (artist, album, date) url" and wraps it in the
     * listening_to resource. For title "Ep 1", artist "Ann", album "Show", no date and URL u, the
     * text is "Ep 1 (Ann, Show) u". Without a title only the URL is used; with neither, an empty
     * string is formatted into the resource.
     */
    private String describeTrack(final AudioItem item) {
        String desc = "";
        if (item != null) {
            String desc2 = item.title;
            if (desc2 != null && desc2.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.date;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail is present, and each
                // detail after the first is joined with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    desc2 += " (";
                    if (hasArtist) {
                        desc2 += artist;
                        if (hasAlbum) {
                            desc2 += ", " + album;
                        }
                        if (hasYear) {
                            // DateParser parses the date field, which is then shown as a short
                            // date with abbreviated month in the device locale.
                            final Date date = DateParser.parse(year);
                            desc2 += ", " + DateUtils.formatDateTime(Podcast27485.this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if (hasAlbum) {
                        desc2 += album;
                        if (hasYear) {
                            final Date date = DateParser.parse(year);
                            desc2 += ", " + DateUtils.formatDateTime(Podcast27485.this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                        }
                    } else if (hasYear) {
                        final Date date = DateParser.parse(year);
                        desc2 += DateUtils.formatDateTime(Podcast27485.this, date.getTime(), (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
                    }
                    desc2 += ")";
                }
                if (desc2.length() > 0) {
                    desc2 += " ";
                }
                desc = desc2 + item.url;
            } else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    desc = item.url;
                }
            }
        }
        return (getString(R.string.listening_to, desc));
    }

    /**
     * First step of a ringtone, notification or alarm request once writing settings is allowed.
     * The request is stored in the pending fields. Without storage permission, an explanation
     * dialog or the system prompt follows and onRequestPermissionsResult finishes the job; with
     * permission, the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The system says an explanation is due, so the rationale is shown first. OK raises
            // the prompt with the stored type as request code; any other choice drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case (DialogInterface.BUTTON_POSITIVE):
                                        ActivityCompat.requestPermissions(Podcast27485.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the app asks directly. The answer comes back in
                // onRequestPermissionsResult under this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Request types 1, 2 and 3 map to ringtone types 1, 2 and 4. Any other type does
            // nothing but still clears the pending request.
            switch (requestType) {
                case REQUEST_SP_SET_RINGTONE:
                    setAsRingtone(trackIndex, 1);
                    break;
                case REQUEST_SP_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, 2);
                    break;
                case REQUEST_SP_SET_ALARM:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is no older than maxAgeMillis.
     * The outcome arrives at PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and NOT_LOADED triggers a fresh expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent loadIntent = new Intent(
                "com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.action.LOAD", null, this,
                Podcast27485_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the pending fetch first, so a state save during the handoff no longer records it. The
     * display work is then posted to the main thread, because task callbacks may arrive on other
     * threads.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is discarded rather than dismissed, so the next request
                    // creates a fresh one. The fields are then filled, the scroll reset to the
                    // top, and the info dialog shown with those values through onPrepareDialog.
                    removeDialog(DIALOG_WAIT_FOR_INFO);
                    fillTrackInfo(Podcast27485.this, item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, stores the enum name under
     * REPEAT_MODE, and shows toastString when it is non-empty. Options menu callers pass null, so
     * only the toolbar cycle shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Opens a preferences file by name rather than through getPreferences, so the key is
        // shared by any screen that opens that name. commit writes synchronously before returning.
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev391844.app598321.SoundBoardActivity",
                MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            if ((toastString != null) && (toastString.length() > 0)) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the info dialog fields for one item. With real stream metadata, the title gains the
     * current song after a blank line, and a five-line status block lists online state, current
     * and unique listeners, peak, maximum and bitrate. Otherwise the title stands alone and the
     * status is empty. Artist, album and year are always blanked, so onPrepareDialog hides those
     * rows.
     */
    static void fillTrackInfo(Podcast27485 podcast, AudioItem item, StreamMetadata metadata) {
        String shoutcastInfo;
        // Compared by reference, so only the exact empty() instance counts as no metadata. A
        // non-zero streamStatus reads as online.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            final String lineSeparator = System.getProperty("line.separator");
            podcast.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(podcast.getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(lineSeparator)
                    .append(podcast.getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            podcast.trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        podcast.trackInfoShoutcast = shoutcastInfo;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
    }

    /**
     * One listener serves both buttons and must tell them apart by whichButton. Back or an outside
     * tap reaches onCancelListener instead.
     */
    private void showPermissionDialog(final String permissionRequest,
                                      final DialogInterface.OnClickListener onDecision,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, onDecision)
                .setNegativeButton(android.R.string.cancel, onDecision)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    static boolean isDebugEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists. With the service gone, every file counts as missing.
     */
    static boolean isCachedFilePresent(Podcast27485 podcast, String fileName) {
        return podcast.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(podcast.audioCacheService.getFilePath(fileName)).exists();
    }

    // Shared value keeps track-info tasks from fetching the same item twice.
    private boolean isNewBadHtml(final String badHtml) {
        // True for a non-null URL that differs from lastBadHtml. A null URL gives false, so a live
        // stream without a URL skips the network fetch and shows empty metadata.
        return ((badHtml != null) && !badHtml.equals(lastBadHtml));
    }

    static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Used when the app may not write system settings. The request is stored and explained; OK
     * opens the system screen for this package with REQUEST_PROMPT_FOR_WRITE_SETTINGS, and
     * onActivityResult picks the request up again. Any other choice, or a cancel, clears it.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case (DialogInterface.BUTTON_POSITIVE):
                                Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
                                startActivityForResult(goToSettings, REQUEST_PROMPT_FOR_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Static bridge that lets callers outside this class reach the private showTrackInfo.
     */
    static void showTrackInfoFor(Podcast27485 podcast, AudioItem item, StreamMetadata metadata) {
        podcast.showTrackInfo(item, metadata);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the player service while keeping its place.
     * If the service holds a different object that is logically the same playlist, the playing
     * position carries over. The service playlist's current index is kept when its item matches
     * the service's current item; otherwise the new playlist is searched for that item, then for
     * its URL. The player state is copied too.
     */
    static void syncServicePlaylist(Podcast27485 podcast, Playlist playlist) {
        if (podcast.audioService != null && playlist != null) {
            Playlist currentPlaylist = podcast.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                if (!currentPlaylist.equals(podcast.playlist)) {
                    // The service is on another playlist, and returning here keeps that playlist
                    // from being replaced.
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service playlist's index is -1, but the service plays an item
                    // whose URL sits at position 4 of the new list. indexOf finds 4, and the new
                    // playlist's current index becomes 4. An invalid result leaves the index
                    // alone.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                            podcast.audioService.getCurrentItem())) {
                        AudioItem item = podcast.audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = playlist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOf(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playerState = podcast.audioService.getState();
            }
            // Also reached when the service has no playlist, so the service then receives this
            // one.
            podcast.audioService.setPlaylist(playlist);
            podcast.audioService.playerType = 2;
        }
    }

    /**
     * Records the text for saving and shows it on the title line. The view is found lazily because
     * playTrack and onStop drop the reference.
     */
    private void setStatusText(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static boolean isNowPlayingTextEnabled() {
        return false;
    }

    /**
     * Starts a track through the player service. The playlist moves to the index, the service gets
     * the playlist with autoplay on, and a play intent carries the index plus SEEK_TO with the
     * cache's saved progress when that is 0 or more. Saved progress 90000 sends SEEK_TO 90000; -1
     * sends no seek. Nothing is sent when the adapter has no item there or the service is not
     * bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter, which wraps the same playlist once updateEpisodeList
        // has run.
        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) episodeList.getAdapter();
        AudioItem item = playlistAdapter != null
                ? (AudioItem) playlistAdapter.getItem(trackIndex)
                : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent =
                    new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                final int progress = audioCacheService.getProgress(item.url);
                if (progress >= 0) {
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The same play intent is used to bind, so a bind made here is undone in onStop like
            // the one from onStart.
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, a valid item, an item that is
     * not a live stream, and for type 1 a device with telephony; each failure shows its own toast.
     * After that, SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back to ringtoneReceiver by broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    static boolean isAutoStartEnabled() {
        return true;
    }

    static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives a resource name for types 1, 2 and 4 only; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of those three.
     */
    private String ringtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    /**
     * Clears the pending request type and returns the cleared value, giving code outside the class
     * a way to reset the private field.
     */
    static int resetPendingRequestType(Podcast27485 podcast) {
        podcast.pendingRequestType = -1;
        return -1;
    }

    static boolean isPlaylistDebugEnabled() {
        return false;
    }

    /**
     * Same pattern as above, for the pending track index.
     */
    static int resetPendingTrackIndex(Podcast27485 podcast) {
        podcast.pendingTrackIndex = -1;
        return -1;
    }

    /**
     * Yields "podcast_event"; the lowercase conversion uses the default locale.
     */
    private static String getAnalyticsEventName() {
        return ("Podcast".toLowerCase() + "_event");
    }

    /**
     * Resets the saved info dialog scroll to the top and returns 0.
     */
    static int resetTrackInfoScrollY(Podcast27485 podcast) {
        podcast.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager's EXPAND action. An empty
     * playlist goes into the manager's shared slot with this folder, manual mode, the default
     * order, repeat off and the detail class. The intent names the four arrays and asks for a save
     * after expanding. The spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void refreshPlaylist() {
        final Intent expandIntent =
                new Intent("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Podcast27485_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.folder = AUDIO_FOLDER;
        pb.mode = Playlist.PlaylistMode.MANUAL;
        pb.playOrder = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.detailActivityClassName = AUDIO_ITEM_CLASS;
        // The shared slot is filled before the intent is sent. PlaylistManagerReceiver reads the
        // expanded result back from the same slot.
        Podcast27485_PlaylistManager.setCurrentPlaylist(pb.build());
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast27485_track_files);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast27485_track_titles);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast27485_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast27485_track_types);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Drops the item the waiting dialog would fetch and returns null.
     */
    static AudioItem clearPendingInfoItem(Podcast27485 podcast) {
        podcast.pendingItem = null;
        return null;
    }

    /**
     * Binds the list to the current playlist, restores the saved scroll row, then handles any
     * pending auto-play. The adapter is created once, with this activity as context and listener;
     * later calls only give it the new playlist and cache controller.
     */
    private void updateEpisodeList() {
        if (episodeList == null) {
            return;
        }
        if (episodeList.getAdapter() == null) {
            episodeList.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService,
                            R.layout.podcast_list_row_podcast27485));
        } else {
            final PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter) episodeList.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheController(audioCacheService);
                }
            }
        }

        restoreScrollPosition();

        // Auto-play needs both a playlist and the service. The requested track starts only if the
        // service is stopped, or paused on a different playlist, so a track already playing or
        // paused in this list is not interrupted. Example: with the service paused on this same
        // playlist and autoPlayTrack 2, nothing plays and autoPlayTrack is reset to -1.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean samePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    final boolean samePlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !samePlaylist) {
                        playTrack(0);
                    }
                } else {
                    // Nothing was pending, so autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Returns SEQUENTIAL, the value it starts with.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * Drops the reference to the running info task and returns null. The task itself is not
     * cancelled.
     */
    static TrackInfoTask clearTrackInfoTask(Podcast27485 podcast) {
        podcast.pendingTask = null;
        return null;
    }

    /**
     * Scrolls to the row stored under listIndex in this activity's own preferences, or to 0 when
     * nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int itemPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPosition);
            }
        }
    }

    static void setCurrentTimeText(Podcast27485 podcast, String text) {
        if (podcast.currentTimeView == null) {
            podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
        }
        if (podcast.currentTimeView != null) {
            podcast.currentTimeView.setText(text);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. Alongside it go the
     * playlist's player state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int playbackPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (playbackPosition == RecyclerView.NO_POSITION) {
                playbackPosition = 0;
            }
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", playbackPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound to a logically same playlist, whatever its play state. Prev,
     * next and AudioServiceReceiver use it to decide whether the service is acting for this list.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the setting is granted at install, so the result is true. From API 23,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Starts a new reconciliation pass. On API 11 and later, AsyncTask.execute runs tasks one
     * after another on the serial executor, so passes do not overlap. Only the newest task is kept
     * for onStop to cancel.
     */
    static void startCacheSync(Podcast27485 podcast) {
        podcast.cacheRefreshTask = podcast.new CacheRefreshTask();
        if (podcast.cacheRefreshTask != null) {
            podcast.cacheRefreshTask.execute();
        }
    }

    /**
     * Treats a missing TelephonyManager as telephony present; otherwise any phone type except
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which excludes read-only mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it records refreshSpinning,
     * so onCreateOptionsMenu expands the view once the menu is built.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if there is one and forgets any recorded request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Places the playlist in the manager's shared slot and asks the manager to write
     * PLAYLIST_FILENAME. PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED reply.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent =
                new Intent("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.action.SAVE", null, this,
                        Podcast27485_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast27485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Cancels a launch-requested track and returns -1.
     */
    static int resetAutoPlayTrack(Podcast27485 podcast) {
        podcast.autoPlayTrack = -1;
        return -1;
    }

    /**
     * Cancels a pending play of track 0 and returns false.
     */
    static boolean clearAutoPlayPending(Podcast27485 podcast) {
        podcast.autoPlayPending = false;
        return false;
    }

    /**
     * Drops the cache source and returns null.
     */
    static CacheController clearCacheSource(Podcast27485 podcast) {
        podcast.cacheSource = null;
        return null;
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. The detail activity gets
     * the playlist through the manager's shared slot and the row index as an extra. CLEAR_TOP
     * brings back an instance already on the back stack and closes those above it, and the launch
     * waits for AdManager's interstitial step.
     */
    @Override
    public final void onEpisodeClick(final int position) {
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast27485_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        Podcast27485_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new IntentLaunchAction(this, intent));
    }

    /**
     * Builds the row's context menu, with the track index as item id and the action as group id.
     * Apart from share, entries appear only while the cache service is bound. Remote items the
     * cache does not yet have get download and stream entries chosen by their cache state. All
     * other items get play, pause, stop and rewind chosen by the playlist's stored player state,
     * plus delete when cached.
     */
    @Override
    public final void onCreateEpisodeContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                if ((currentItem != null) && currentItem.isRemote() && !currentItem.isLocalFile()
                        && !audioCacheService.isAvailable(currentItem.url)) {
                    if (cacheMenuEnabled) {
                        final CacheItem.CacheState state = audioCacheService.getItemState(currentItem.url);
                        // Download is offered in any state except queued, downloading, downloaded
                        // or playing, for example NONE, STOPPED or STREAMING. Download-and-play is
                        // also withheld while streaming.
                        final boolean canDownload = (state != CacheItem.CacheState.QUEUED)
                                && (state != CacheItem.CacheState.DOWNLOADING)
                                && (state != CacheItem.CacheState.DOWNLOADED)
                                && (state != CacheItem.CacheState.PLAYING);
                        if (canDownload) {
                            if (audioCacheService.getItemState(currentItem.url) != CacheItem.CacheState.STREAMING) {
                                menu.add(TRACK_ADD_TO_CACHE_AND_PLAY, position, Menu.NONE,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(TRACK_ADD_TO_CACHE, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is active.
                    if (audioCacheService.getItemState(currentItem.url) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(TRACK_CANCEL_ADD_TO_CACHE, position, Menu.NONE,
                                R.string.audio_context_menu_cancel_download);
                    }
                    final CacheItem.CacheState streamState = audioCacheService.getItemState(currentItem.url);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing, so a queued item can still be streamed.
                    final boolean canStream = (streamState != CacheItem.CacheState.STREAMING)
                            && (streamState != CacheItem.CacheState.DOWNLOADING)
                            && (streamState != CacheItem.CacheState.DOWNLOADED)
                            && (streamState != CacheItem.CacheState.PLAYING);
                    if (canStream) {
                        menu.add(TRACK_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    // The current-track tests here use the live service state. The rewind entry
                    // needs a service position past 0, or for other tracks a saved cache progress
                    // past 0.
                    final boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(TRACK_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(TRACK_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(TRACK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(currentItem.url) > 0) {
                        menu.add(TRACK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // In this branch the player state comes from playlist.playerState, which
                    // syncServicePlaylist copies from the service, not from the service itself.
                    final boolean isCurrent = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    final AudioService.PlayerState playerState = playlist.playerState;
                    // Play is offered unless this exact track is playing. Pause is offered while
                    // it is playing or preparing, and stop in any state but stopped.
                    if (!isCurrent || (playerState != AudioService.PlayerState.Playing)) {
                        menu.add(TRACK_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if ((playerState == AudioService.PlayerState.Playing)
                                || (playerState == AudioService.PlayerState.Preparing)) {
                            menu.add(TRACK_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlayerState.Stopped) {
                            menu.add(TRACK_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(TRACK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(currentItem.url) > 0) {
                        menu.add(TRACK_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears when the cache reports the item's URL as available.
                    if ((currentItem != null) && audioCacheService.isAvailable(currentItem.url)) {
                        menu.add(TRACK_DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (allowShare) {
                menu.add(TRACK_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast27485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is not read; the
     * permission is checked again instead. When it is granted, a stored request moves on to the
     * storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PROMPT_FOR_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play, pause and stop go to the player service whenever it is
     * bound. Previous and next go to the service only while it is on this playlist; otherwise they
     * just move the local playlist's index and redraw the list.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        // The service receives this playlist before the play intent. The intent
                        // asks for the list's current index, or 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        final Intent playIntent =
                                new Intent(audioService.getPlayAction(), null, this,
                                        audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX",
                                ((playlist != null) ? playlist.getCurrentIndex() : 0));
                        playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                        startService(playIntent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Podcast", "Play", "Podcast27485");
                    }
                }
                break;

                case R.id.pause: {
                    if (audioService != null) {
                        final Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

                case R.id.stop: {
                    if (audioService != null) {
                        final Intent stopIntent =
                                new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        final Intent prevIntent =
                                new Intent(audioService.getRewindAction(), null, this,
                                        audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        final Intent nextIntent =
                                new Intent(audioService.getSkipAction(), null, this,
                                        audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                }
                break;

                case R.id.indicator_repeat: {
                    // The current mode is read from the playlist, or taken as OFF without one.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and
                    // back to OFF, and toasts the new mode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Context menu items carry the track index as item id and the action as group id (see
        // onCreateEpisodeContextMenu).
        int trackIndex = item.getItemId();
        // An item id of -1 marks items this menu did not create, which the base class handles.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info is handled before the switch. The waiting dialog is shown, and its onPrepareDialog
        // starts the fetch for pendingItem.
        if (groupId == TRACK_INFO) {
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    pendingItem = currentItem;
                    showDialog(DIALOG_WAIT_FOR_INFO);
                }
            }
            return true;
        }

        // Each branch either acts directly or builds serviceIntent, which is started after the
        // switch. logPlay adds one analytics event for play actions.
        Intent intent = null;
        Intent serviceIntent = null;
        boolean logPlay = false;

        switch (groupId) {
            case TRACK_SET_RINGTONE:
                // Ringtone-style actions pass through up to three steps: the write-settings
                // screen, the storage permission, then setAsRingtone. A step is skipped when its
                // grant is already in place.
                if (allowSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SP_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SP_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case TRACK_SET_NOTIFICATION:
                if (allowSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SP_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SP_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case TRACK_SET_ALARM:
                if (allowSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SP_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SP_SET_ALARM, trackIndex);
                    }
                }
                break;
            case TRACK_SHARE:
                if (allowShare) {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null) {
                            String desc = describeTrack(currentItem);
                            // Falls back to text naming the app if the description came out empty.
                            if (desc.length() == 0) {
                                desc = getString(R.string.listening_to, AppInitializer.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play applies only to remote items that are not live streams. A play
            // PendingIntent with a fresh request code goes to the cache service, either directly
            // or, when the service is not bound, as the AUTOPLAY_INTENT extra of a DOWNLOAD
            // intent.
            case TRACK_ADD_TO_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        final int requestCode = RequestCodeGenerator.next();
                        final PendingIntent streamIntent =
                                createPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
                        if (streamIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        currentItem.url, false, true, streamIntent);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI",
                                        currentItem.url);
                                serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", streamIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download follows the same item rules, with autoplay off.
            case TRACK_ADD_TO_CACHE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if ((currentItem != null) && currentItem.isRemote() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI",
                                    currentItem.url);
                            serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadAutoplay(currentItem.url, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case TRACK_CANCEL_ADD_TO_CACHE:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.url);
                    }
                }
                break;
            case TRACK_STREAM:
            // Stream and play both start the track through playTrack.
            case TRACK_PLAY:
                playTrack(trackIndex);
                logPlay = true;
                break;
            case TRACK_PAUSE:
                // Pause and stop act only on this playlist's current track. Autoplay is re-enabled
                // before the intent is built.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                }
                break;
            case TRACK_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;
            // Rewind on the current track seeks the player to 0 and zeroes the saved cache
            // progress. On any other track only the saved progress is zeroed, so a later playTrack
            // sends SEEK_TO 0. For a non-current track nothing changes when the cache service is
            // gone.
            case TRACK_REWIND:
                if ((audioService != null) && (playlist != null)) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting uses the bound service or a DELETE intent. The DELETED broadcast then shows
            // a toast if the URL belongs to this playlist.
            case TRACK_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            serviceIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI",
                                    currentItem.url);
                        } else {
                            audioCacheService.deleteCachedFile(currentItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (serviceIntent != null) {
            startService(serviceIntent);
        }
        if (logPlay) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Play", "Podcast27485");
        }
        return true;
    }

    /**
     * Sets up the list, restores saved fields, reads the auto-play extra, then picks the playlist
     * source. An expandable playlist is loaded through the manager unless a load is already
     * running. A fixed playlist is built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast27485_activity_title);

        episodeList = (RecyclerView) findViewById(R.id.recycler);
        episodeList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        episodeList.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInitializer.getAppNameResId(this);
        }

        // showTrackInfo also becomes true when a fetch was in flight, so the load below uses age 0
        // in either case.
        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_GETTING_TRACK_INFO_BAD);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_REFRESH_SPINNING);
            needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // A load that is already running, as after recreation, is not repeated; its broadcast will
        // deliver the playlist.
        if (!Podcast27485_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast27485_track_types,
                    R.array.Podcast27485_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Passes age 0 while info is shown or being fetched, and LOAD_PLAYLIST_AGE_MAX
                // otherwise.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? LOAD_PLAYLIST_AGE_MAX : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = AUDIO_FOLDER;
                builder = builder.fromResources(this,
                        R.array.Podcast27485_track_files,
                        R.array.Podcast27485_track_titles,
                        R.array.Podcast27485_track_descriptions,
                        R.array.Podcast27485_track_types);
                builder.mode = Playlist.PlaylistMode.MANUAL;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = AUDIO_ITEM_CLASS;
                // A fixed playlist needs no manager, so the list is filled here. updateEpisodeList
                // handles auto-play only once the service is bound; otherwise the connection
                // callback does it.
                playlist = builder.build();
                updateEpisodeList();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they came from the saved
            // state.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast27485_track_types, R.array.Podcast27485_track_files);
            }
            if (Podcast27485_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and both its OK button and a cancel mark the info as no longer shown. The
     * waiting dialog is indeterminate; when it is cancelled with a task running, it cancels the
     * task, clears the pending item and discards itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_FOR_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list menu. Share is forced into the toolbar with its icon, or removed when
     * disabled. The refresh item is kept only when needsRefresh is set, and a spinner requested
     * earlier starts now. Without it, refreshMenuItem is nulled so later spinner calls only record
     * state.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its result is not delivered after the screen is gone, then drops
     * the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // Opens the detail screen for the service's current track when the service is on this
            // playlist and an index is set. onPrepareOptionsMenu uses the same rule for
            // visibility. Otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
                processed = true;
                boolean successful = false;
                if ((playlist != null) && (audioService != null)) {
                    final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    final int currentTrack = playlist.getCurrentIndex();
                    if (samePlaylist && (currentTrack != -1)) {
                        successful = true;
                        final Intent intent = new Intent(this, Podcast27485_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra(EXTRA_TRACK_INDEX, currentTrack);
                        Podcast27485_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!successful) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.preferences: {
                processed = true;
                final Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
            }
            break;

            // The scroll row is saved first, so updateEpisodeList can return to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                processed = true;
                saveScrollPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast27485");
                break;

            // Repeat modes chosen from the menu need a playlist and show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    processed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            // Share text prefers the service's now-playing text, unless it is the no_track
            // placeholder, followed by the current item's URL. Without a service track it
            // describes the playlist's current item. An empty result falls back to the app name.
            case R.id.share: {
                processed = true;
                String desc = "";
                if ((audioService != null) && audioService.hasNowPlaying()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    desc = describeTrack(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(R.string.listening_to, AppInitializer.getAppName(this, themeColor));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);
            }
            break;

            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
            break;

            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
            }
            break;

            case R.id.stop:
                processed = true;
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                break;
        }

        // Items not handled above fall through to the base class.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list row on every pause, so a later updateEpisodeList restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configurationChanging = false;
    }

    /**
     * Fills the dialogs just before they show. The info dialog shows each of its five sections,
     * with heading and divider line, only when its text is non-empty, and hides it with GONE
     * otherwise; the title falls back to track_has_no_title. The waiting dialog starts the fetch
     * that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Skipped when showingTrackInfo is false, which leaves the views as they were.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll offset once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_WAIT_FOR_INFO: {
                // Live streams fetch stream metadata unless isNewBadHtml rejects the URL, in which
                // case empty metadata is shown at once. Bundled assets are read through a file
                // descriptor, and other items through LocalTrackInfoTask with the URL. Each task
                // is stored in pendingTask so that cancelling the dialog can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            pendingItem = item;
                            Podcast27485MetadataResultListener listener = new Podcast27485MetadataResultListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Podcast27485TrackInfoReceiver listener = new Podcast27485TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String assetName = item.url;
                                String path = playlist.folder;
                                // Assets live under the playlist folder. With folder
                                // Podcast27485/podcast_playlist_15 and URL ep1.mp3, the asset
                                // opened is Podcast27485/podcast_playlist_15/ep1.mp3. A null or
                                // empty folder leaves the name unchanged.
                                if ((path != null) && !"".equals(path)) {
                                    assetName = path + "/" + assetName;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Podcast27485ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // Without a pending item, the error runnable is posted instead.
                    if (mainHandler != null) {
                        mainHandler.post(new Podcast27485TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Shows go-to-current-track only when the service is on this playlist and the playlist has
        // a current index.
        final MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrackItem != null) {
            boolean visibility = false;
            if ((playlist != null) && (audioService != null)) {
                final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                visibility = samePlaylist && (currentTrack != -1);
            }
            goToCurrentTrackItem.setVisible(visibility);
        }
        return (super.onPrepareOptionsMenu(menu));
    }

    /**
     * The request code is the stored request type. When the first result is granted, the sound is
     * set for pendingTrackIndex. The pending fields are cleared afterwards in every case, even for
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case REQUEST_SP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case REQUEST_SP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's status decides how to catch up. EXPANDED starts
        // a new expand, SAVED reloads the file with the one-day age limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast27485_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(LOAD_PLAYLIST_AGE_MAX);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause sets the flag back to
        // false.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the info fields and flags, the live scroll offset of the open info dialog is copied
     * into trackInfoScrollY first, so onPrepareDialog can scroll back to it after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_GETTING_TRACK_INFO_BAD, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH, needsRefresh);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binds the player service unless a bind is outstanding, starts and binds the cache
        // service, and registers the four receivers once each.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent =
                    new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, this,
                            AudioService.class);
            // The START intent uses player type 2, the same type this class assigns to
            // audioService.playerType throughout.
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
            final Intent intent = new Intent(
                    "com.mivorio.dev391844.app598321.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT marks it as important to this client while bound.
            startService(intent);
            bindService(intent, cacheConnection, BIND_IMPORTANT | BIND_AUTO_CREATE);
        } else if (audioCacheBound && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast27485_cache.dat");
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter phil =
                    new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            phil.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            phil.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            phil.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            phil.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            phil.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, phil);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Tears down in a fixed order: save an expandable playlist unless a save is running,
        // cancel the reconciliation, unbind the player, detach the adapter from the cache service,
        // save the cache, unbind the cache service, unregister every receiver, drop cached views
        // and stop the spinner.
        if (playlistExpandable && !Podcast27485_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelled here so a pass does not keep using the cache service after it is unbound.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds whenever a bind was made, even if the service has since disconnected. Both
        // flags are reset so onStart binds again.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }

        PlaylistAdapter playlistAdapter =
                (PlaylistAdapter) episodeList.getAdapter();
        if (playlistAdapter != null) {
            // The adapter is detached before the cache service is unbound, so its rows no longer
            // ask the service for state.
            playlistAdapter.setCacheController(null);
        }

        // Saving needs the service, so it runs before the reference is cleared below.
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheBound || audioCacheBindPending) {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped so lookups after the next start use the current layout.
        trackTitleView = null;
        progressBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int bodyColor) {
        // -1 means no header colour, so the previous toolbarColor is kept.
        if (headerColor != -1) {
            toolbarColor = headerColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED both adopt the manager's playlist
     * with repeat off and the default order, sync it with the service, and refresh the list and
     * the menu; LOADED also writes it back to file, and EXPANDED stops the spinner. NOT_LOADED
     * falls back to expanding from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||, so the service is skipped when it is unbound, or when
                // it holds some playlist other than the current one. The test runs before the
                // playlist is replaced, so it compares against the old playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist loadedPlaylist = Podcast27485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(Podcast27485.this, playlist);
                    updateEpisodeList();
                    // Written back after a load. The EXPANDED branch skips this because its
                    // request already asked for a save after expanding.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist expandedPlaylist = Podcast27485_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(Podcast27485.this, playlist);
                    updateEpisodeList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshSpinner();
                return;
            }
            // Only ERROR is acted on here; SAVED needs nothing.
            if (!"com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev391844.app598321.Podcast27485.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must be the name of a PlaylistStatus constant; valueOf
                    // throws IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to cache service broadcasts. A status change redraws the list. A deleted file
            // that belongs to this playlist gets a toast. A loaded cache file of either name
            // starts a reconciliation pass and a redraw. An error shows its message, and a
            // cancellation needs no action.
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null
                            && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast27485.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                    // Both the shared cache file and the screen-specific file count, matching the
                    // two names used when the service connects.
                    if (fileName != null
                            && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast27485_cache.dat"))) {
                        startCacheSync(Podcast27485.this);
                        RecyclerView.Adapter adapter = episodeList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast27485.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOf(uri);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to player broadcasts only while the service is on this playlist. A state
            // change redraws the list, a position change updates the bar and time text when the
            // bar exists, and an error appears on the status line.
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position comes from the broadcast and defaults to 0 when the extra is
                    // missing.
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(Podcast27485.this, formatTime(seekPosition));
                }
                return;
            }
            if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                final String message =
                        intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
        public CacheRefreshTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Checks every playlist item against the cache and, when the player is bound, against
            // the player. A cached item whose downloaded flag disagrees with the file on disk is
            // corrected. Queued remote non-live items have their download restarted when storage
            // allows. Items marked playing or streaming that the player is not on become STOPPED,
            // and the player's current item gets STREAMING, PLAYING or PAUSED. The result says
            // whether anything changed.
            boolean listChanged = false;
            // onStop and onDestroy may clear the services and a load may replace the playlist while
            // this pass runs, so each is read once.
            final AudioCacheService audioCacheService = Podcast27485.this.audioCacheService;
            final Playlist playlist = Podcast27485.this.playlist;
            final AudioService audioService = Podcast27485.this.audioService;
            if ((playlist != null) && (audioCacheService != null)) {
                final boolean allowCache = ConnectivityUtil.isCacheReadable();
                final boolean allowDownload = ConnectivityUtil.isExternalStorageAvailable();
                if (audioService != null) {
                    final boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current one, and the inPlaylist test below keeps the player's state off this
                    // list either way.
                    final AudioItem currentItem = (inPlaylist) ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    final int trackCount = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel stops the pass
                    // between items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.url;
                        final boolean match = item.isSameItem(currentItem);
                        if (audioCacheService.isCached(uri)) {
                            final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            // A set flag with no readable file clears the flag. An item in state
                            // DOWNLOADED without the flag gains the flag when the file exists, or
                            // drops back to NONE.
                            if (cacheItem.downloaded) {
                                if (!(allowCache && isCachedFilePresent(Podcast27485.this, cacheItem.fileName))) {
                                    audioCacheService.setItemFlag(uri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && isCachedFilePresent(Podcast27485.this, cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            final CacheItem.CacheState cacheState = cacheItem.state;
                            if (allowDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadAutoplay(item.url, false);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                    || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!inPlaylist || !match)) {
                                // A playing or streaming mark on an item the player is not on is
                                // replaced with STOPPED.
                                audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // Example: the player streams this playlist's item 2, so item 2 becomes
                        // STREAMING. If it is paused, the item becomes PAUSED. If it is stopped,
                        // the item and listChanged are left unchanged.
                        if (inPlaylist && match) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the flag and file checks run. Consistent items hit
                    // continue, so listChanged is not set for them.
                    final int trackCount = playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.url;
                        if (audioCacheService.isCached(uri)) {
                            final CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (allowCache && isCachedFilePresent(Podcast27485.this, cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCache && isCachedFilePresent(Podcast27485.this, cacheItem.fileName)) {
                                    audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean modified) {
            // Runs on the main thread. The list is redrawn only when the pass changed something
            // and was not cancelled.
            if (!isCancelled() && modified && (episodeList != null)) {
                RecyclerView.Adapter adapter = episodeList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
