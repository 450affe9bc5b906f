/*
 * Shows one podcast's episode list and connects it to three background services: an audio service
 * for playback, an audio cache service for downloads and saved positions, and a playlist manager
 * that loads, expands and saves the playlist as a JSON file. When the resource arrays describe a
 * plain list, the playlist is built directly from them. Otherwise it is requested from the
 * manager, which puts the result in a static shared slot and announces it with a local broadcast.
 * onStart binds both services and registers four local broadcast receivers, and onStop undoes all
 * of this, so every callback has to cope with a service reference that is still null. Per-episode
 * actions come from a context menu: the group id selects the action and the item id carries the
 * track index.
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
import android.media.RingtoneManager;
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
 * The activity is also its adapter's click and context-menu listener, so row taps end in
 * onEpisodeClick and row menus in onCreateEpisodeContextMenu.
 */
public class Podcast21652 extends MivorioActivity implements View.OnClickListener, ItemListener.EpisodeClickListener, ItemListener.EpisodeMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * -1 means "not yet computed"; onCreate fills it once from AppInitializer, and it is later
     * passed to AppInitializer.getAppName when share text has to fall back to the app name.
     */
    int defaultColor = -1;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
     * onActivityResult matches on it to continue the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These two fields carry a ringtone/notification/alarm request across the permission dialogs
     * and the system screens. -1 in either means nothing is pending, and every ending of the flow
     * (grant, denial, cancel) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    private static boolean downloadMenuEnabled = true;
    private boolean storageRingtonePermitted = false;
    private boolean storageNotificationPermitted = false;
    private boolean storageAlarmPermitted = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerType repeatPreference = PlayerType.STREAM;
    /**
     * A single Toast is reused by setRepeatMode, so quick successive mode changes replace the
     * visible text instead of queuing several toasts.
     */
    private Toast toast = null;
    private int lastBlinkColor = 0xDFFFFFFF, lastBlinkColor2 = 0xDFFFFFFF;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the asset-error path use it to move dialog changes off task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Vertical scroll offset of the track-info dialog: captured in onSaveInstanceState, reapplied
     * by a post in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * Track-info text fields: written by setTrackInfoText, read by onPrepareDialog, and saved and
     * restored so a recreated activity can redraw the dialog without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml compares against
     * it so the same stream is not queried again. It is saved under the key "LastBad7Html", which
     * must match in onCreate and onSaveInstanceState.
     */
    volatile String lastBadHtml;

    /**
     * Decides where the playlist comes from: true sends requests to the playlist manager, false
     * builds it directly from resources. It is restored from saved state so a recreation during a
     * load keeps its choice.
     */
    private boolean playlistExpandable;
    private boolean autoPlayTrack = false;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefresh;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can replay
     * the progress state once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;
    /**
     * May be replaced at three points: by the service's own instance in onServiceConnected, by the
     * manager's shared playlist on a LOADED or EXPANDED broadcast, or by a fresh build in
     * onCreate. Nearly every user null-checks it.
     */
    private Playlist playlist;

    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Non-null only between onServiceConnected and onDestroy; onServiceDisconnected does not clear
     * it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set on cache-service connect and cleared in onStop after unbinding; the menu, the sync task
     * and the download actions all branch on whether it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * "Started" means a bind has been requested and "bound" means the connection callback arrived.
     * onStart checks both so it does not bind twice while a connection is pending, and onStop
     * resets both so the next onStart binds again.
     */
    private boolean audioCacheBound;
    private boolean audioCacheStarted;

    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private TextView titleView, currentTimeView;
    private SeekBar seekBar;

    /**
     * The most recent cache reconciliation task; onStop cancels it so its onPostExecute returns
     * early.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheController infoTask;

    /**
     * Null before the options menu is created and whenever the refresh item is removed;
     * showRefreshAction and hideRefreshAction check it before touching it.
     */
    private MenuItem refreshMenuItem;
    /**
     * The inflated body of the track-info dialog, set in onCreateDialog; onPrepareDialog and
     * onSaveInstanceState look up child views through it.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be visible. It is persisted so the dialog reappears
     * after recreation, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * shows the progress dialog again and onPrepareDialog restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    TrackInfoTask pendingTask;
    /**
     * Last status or error shown in the title view; saved so it is reapplied after recreation.
     */
    private String statusText;

    private int toolbarColor;

    // Codes used when requesting runtime permissions.
    static final int RINGTONE_REQUEST_CODE = 1;
    static final int NOTIFICATION_REQUEST_CODE = 2;
    static final int ALARM_REQUEST_CODE = 3;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, by onServiceConnected or refreshAdapter, whichever sees both the service and the
     * playlist first, and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private int startRotation = -1;

    // Toggles the visibility of the current time label.
    private DelayedRunnable blinkTask = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and time label once a second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The PendingIntent flags are 0, so an existing PendingIntent with an equal intent and the
     * same request code would be returned instead of a new one. Extras do not count toward that
     * equality, so callers pass a fresh request code to keep one track's play request from being
     * matched to another's.
     */
    static PendingIntent buildPendingPlayIntent(Context context, Playlist playlist, int trackIndex, String contentTitle, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, trackIndex, contentTitle);
        return PendingIntent.getService(context, requestCode, intent, 0); // no flags
    }

    /**
     * Builds the service PLAY request for a track. It carries the track index, player type 2, the
     * playlist id when there is a playlist, the manager's prefix and an optional title. It also
     * carries a nested PendingIntent that, when sent, asks the playlist manager to load
     * "Podcast21652_playlist.json", so the receiving service has a ready load request for the
     * saved playlist.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String contentTitle) {
        Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
        }
        String managerPrefix = Podcast21652_PlaylistManager.getPrefix();
        intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);

        // An empty or null title is left out, so the extra is absent rather than blank.
        if (contentTitle != null && !contentTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", contentTitle);
        }
        Intent loadIntent = Podcast21652_PlaylistManager.buildLoadIntent(context, "Podcast21652_playlist.json");
        // The load PendingIntent takes its request code from RequestCodeGenerator instead of a
        // constant, for the same reason buildPendingPlayIntent's callers supply their own: equal
        // intents with an equal code would be reused.
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores the dialog and refresh state saved by onSaveInstanceState, reads
     * the auto-play extra, and then either builds the playlist at once or starts a manager
     * request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast21652_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Computed only while the -1 marker is still present, so the field keeps its first value.
        if (defaultColor == -1)
            defaultColor = AppInitializer.getAppNameResId(this);

        boolean gettingTrackInfo = false;
        // Without saved state every restored field keeps its default; gettingTrackInfo records
        // that an info fetch was under way before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status is written straight back to the title view so an earlier error
            // stays visible after rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the activity was not launched with an auto-play request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayTrack = false;

        // If the manager is already loading or expanding, a request from an earlier instance is in
        // flight and its broadcast will deliver the playlist, so a new request is not issued.
        if (!Podcast21652_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21652_track_types, R.array.Podcast21652_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Uses a maximum age of 0 instead of 24 hours (86,400,000 ms) while a track-info
                // dialog is shown or being fetched.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // For a non-expandable list the playlist is built synchronously from the four
                // resource arrays. The same id, modes and detail class are used by
                // expandPlaylist's template.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Podcast21652/podcast_playlist_12";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
                        R.array.Podcast21652_track_files,
                        R.array.Podcast21652_track_titles,
                        R.array.Podcast21652_track_descriptions,
                        R.array.Podcast21652_track_types
                );
                loadedBuilder.mode = Playlist.PlaylistMode.MANUAL;
                loadedBuilder.playOrder = currentShuffleMode();
                loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
                loadedBuilder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21652_Episode";
                playlist = loadedBuilder.build();
                // Creates or updates the adapter and may start auto-play if the service is already
                // bound.
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the saved value
            // is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21652_track_types, R.array.Podcast21652_track_files);
                needRefresh = playlistExpandable;
            }
            // While an expansion is running, the refresh progress is shown now, or deferred until
            // the menu exists.
            if (Podcast21652_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded into the content layout's ad container; onDelayedAdLoad repeats
        // this when the ad system asks.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.LOAD", null,
                this, Podcast21652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21652_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Returns "podcast_event".
     */
    private static String analyticsEventPrefix() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast21652_activity_title);
    }

    /**
     * Builds the share text for an item: the title, then any album, artist and date in
     * parentheses, then the uri. With no title only the uri is used, and with no item nothing is.
     * For example, title "Intro", artist "Band", no album or date gives "Intro (Band) " plus the
     * uri. The result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String dateStr = item.date;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveDate = dateStr != null && dateStr.length() > 0;
                title = name;
                // The parentheses appear only when at least one of album, artist or date is
                // present, and the entries are joined with ", " in the order album, artist, date.
                if (haveAlbum || haveArtist || haveDate) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveDate) {
                            Date date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveDate) {
                            Date date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (haveDate) {
                        Date date = DateParser.parse(dateStr);
                        title += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                // Here the title is never empty, so a single space always separates the text from
                // the uri.
                if (title.length() > 0)
                    title += " ";
                title += item.url;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * Second step of setting a sound: it records the pending request, then makes sure
     * WRITE_EXTERNAL_STORAGE is granted. When it is missing, the request goes to the system (after
     * a rationale dialog if the platform asks for one) and the outcome arrives in
     * onRequestPermissionsResult under the same request code. When it is already granted, the
     * sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking for it.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            // showConfirmDialog uses this one listener for both buttons, so the
                            // switch on the button id is what separates OK from Cancel.
                            @Override
                            public void onClick(DialogInterface paramDialogInterface,
                                                int paramInt) {
                                switch (paramInt) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, since the dialog
                                        // outlives this call and the result handler maps that code
                                        // back to a ringtone type.
                                        ActivityCompat.requestPermissions(Podcast21652.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or an outside tap abandons the
                            // request in the same way Cancel does.
                            @Override
                            public void onCancel(DialogInterface paramDialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
            switch (requestCode) {
                case RINGTONE_REQUEST_CODE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The up navigation is allowed only when the "material" setting is enabled in the shared
        // ParentChecker.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor) {
        // -1 means the palette gave no background colour, so the last known toolbar colour is
        // kept.
        if (swatchBackgroundColor != -1) {
            toolbarColor = swatchBackgroundColor;
        }
    }

    /**
     * Returning from the system write-settings screen: if the grant now holds, the stored request
     * continues to the storage-permission step; otherwise it is dropped. The write-settings check
     * always runs before the storage check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                        requestStoragePermissionThenSet(pendingRequestCode, pendingRequestTrack);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the transport buttons. Play and the service-backed branches do nothing until the
     * audio service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the activity's playlist to the service before starting it, so the service
            // plays this list from its current index (0 when there is no playlist).
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    analyticsEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast21652");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, the service moves to the previous
                // track. Otherwise only the local current index moves and the list is redrawn;
                // with no playlist a toast is shown.
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: the service advances when it is playing this list, otherwise
                // only the local index moves, with the MANUAL reason.
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlayOrder mode = currentShuffleMode();
                if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                    mode = Playlist.PlayOrder.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.PlayOrder.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    /**
     * Dispatches context-menu actions built by onCreateEpisodeContextMenu; returning true marks
     * the selection as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // We use the item's item ID field for the track index and the group ID field for the action.
        int trackIndex = item.getItemId();
        // Items with id -1 belong to other menus and go to the base class unchanged.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1: {
                if (storageRingtonePermitted) {
                    // When system settings can be written the flow goes straight to the
                    // storage-permission step; otherwise the write-settings screen is opened first
                    // and onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(RINGTONE_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            }
            case 2: {
                if (storageNotificationPermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(NOTIFICATION_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            }
            case 3: {
                if (storageAlarmPermitted) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(ALARM_REQUEST_CODE, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            }
            // Shares text for the selected track, not for the track that is playing. Lookup
            // failures give a toast and no share intent.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String contentText = buildNowPlayingText(audioItem);
                            if (contentText.length() == 0) {
                                String name = AppInitializer.getAppName(this, defaultColor);
                                contentText = getString(R.string.listening_to, name);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Stream (14) and Play (15) take the same path; playTrackAt resumes from any saved
            // position.
            case 15:
            case 14: {
                playTrackAt(trackIndex);
                analyticsEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast21652");
                break;
            }
            // Pause is sent only when the selected row is the current track of the playlist the
            // service is playing. Cache sync is enabled first, as in the other service actions
            // here.
            case 16: {
                boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                if (playingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Stop uses the same current-track test as pause.
            case 17: {
                boolean playingThisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex);

                if (playingThisPlaylist) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Rewind: for the track that is playing, the service seeks to 0 and the saved cache
            // position is set to 0. For any other track only the saved position is reset, so the
            // next playTrackAt sends no nonzero SEEK_TO. Either way the list is redrawn.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);

                    boolean needAdapterRefresh = false;
                    if (playingThisPlaylist) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        needAdapterRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        needAdapterRefresh = true;
                    }
                    if (needAdapterRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Download-and-play, only for remote items that are not live streams. A PendingIntent
            // that would play this track is passed with the download. When the cache service is
            // not bound, the same request is sent as a DOWNLOAD intent, which also starts the
            // service.
            case 11: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null && item1.isRemote() && !item1.type.isLiveStream()) {
                        // A fresh request code per download keeps each track's play PendingIntent
                        // from being matched to an earlier one.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pi = buildPendingPlayIntent(this, playlist, trackIndex, item1.title, requestCode);
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.url, false, true, pi);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", item1.url);
                                downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT", pi);
                                startService(downloadIntent);
                            }
                            analyticsEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast21652");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: AUTOPLAY is false and no play intent is attached, with the same
            // remote and not-live check and the same bound/unbound split.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadAutoplay(audioItem.url, false);
                        } else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; with none, the selection is consumed
            // silently.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Deletes the cached copy directly when the service is bound, otherwise through a
            // DELETE intent that starts the service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            final Intent actionDeleteIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            actionDeleteIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", audioItem.url);
                            startService(actionDeleteIntent);
                        }
                    }
                }
                break;
            }
            // Track info: the item is stored first because the fetch itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which reads pendingItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Fills a row's context menu. Each entry uses the action as its group id and the row position
     * as its item id, which is exactly what onContextItemSelected decodes. Without a bound cache
     * service only Share is offered.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist leave the menu empty.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean thisTrackIsCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);

            // This branch covers remote items not yet available from the cache; the offers follow
            // the item's cache state.
            if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isAvailable(item.url)) {
                if (downloadMenuEnabled) {
                    CacheItem.CacheState state = audioCacheService.getItemState(item.url);
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; download-and-play is also hidden while it is streaming.
                    boolean allowDownload = state != CacheItem.CacheState.QUEUED &&
                            state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED &&
                            state != CacheItem.CacheState.PLAYING;
                    if (allowDownload) {
                        if (audioCacheService.getItemState(item.url) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                CacheItem.CacheState state = audioCacheService.getItemState(item.url);
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                state = audioCacheService.getItemState(item.url);
                // Stream is offered unless the item is streaming, downloading, downloaded or
                // playing.
                boolean allowStreaming = state != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING
                        && state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING;
                if (allowStreaming) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                if (thisTrackIsCurrent && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // Stop appears while the current track is playing or paused. Rewind appears only
                // past position 0, or for another track that has a positive saved cache position.
                if (thisTrackIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // For local or cached items the decision uses the playlist's stored state, which
                // syncPlaylist copies from the service, instead of asking the service directly.
                AudioService.PlayerState state = playlist.playerState;
                // Play is hidden only when this row is the current track and the state is Playing.
                if (!thisTrackIsCurrent || state != AudioService.PlayerState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (thisTrackIsCurrent) {
                    if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getProgress(item.url) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete is offered only when the cache says a copy is available.
                if (item != null && audioCacheService.isAvailable(item.url)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Opens the episode detail screen. The playlist goes through the manager's static shared slot
     * rather than the intent, CLEAR_TOP reuses an existing detail screen, and the launch waits
     * until an interstitial has been shown.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast21652_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast21652_PlaylistManager.setSharedPlaylist(playlist);
        AdManager.runAfterInterstitial(this, new IntentLaunchAction(this, intent));
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when needRefresh is true,
     * and a progress request that arrived before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem shareItem;
        if (shareActionEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        // refreshMenuItem must be captured before showRefreshAction runs, otherwise the progress
        // would be deferred again.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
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
     * Cancels an in-flight info task and drops the pending item and the service reference before
     * the activity goes away.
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

    /**
     * Options-menu dispatch; items not marked processed fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent;
        switch (item.getItemId()) {

            // Opens the detail screen for the current track only when the service is playing this
            // playlist and an index is set; the break inside skips the toast that follows.
            case R.id.goto_current_track: {
                processed = true;
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist && trackIndex != -1) {
                        intent = new Intent(this, Podcast21652_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast21652_PlaylistManager.setSharedPlaylist(playlist);
                        startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder mode = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            // The repeat entries need a playlist and pass a null message, so no toast appears.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            }

            // The scroll position is saved before expanding so that refreshAdapter's
            // restoreListPosition returns the list to the same row once the expanded playlist
            // arrives.
            case R.id.refresh: {
                processed = true;
                saveListPosition();
                expandPlaylist();
                analyticsEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast21652");
                break;
            }

            case R.id.stop: {
                processed = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.preferences: {
                processed = true;
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            // Prefers the service's now-playing text (unless it is the no_track placeholder)
            // followed by the current item's uri. Without a service it describes the list's
            // current item, and the last fallback names the app. For example, service text "Ep 3"
            // gives listening_to("Ep 3"), a space, then the uri.
            case R.id.share: {
                processed = true;
                String contentText = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String radioName = audioService.getNowPlayingText();
                    if (radioName != null && radioName.length() > 0 &&
                            !radioName.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, radioName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (contentText.length() > 0)
                            contentText += " ";
                        contentText += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    contentText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (contentText.length() == 0) {
                    String name = AppInitializer.getAppName(this, defaultColor);
                    contentText = getString(R.string.listening_to, name);
                }
                Intent intent1 = new Intent(Intent.ACTION_SEND);
                intent1.setType("text/plain");
                intent1.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(intent1);
                break;
            }
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, so
     * restoreListPosition can reapply it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Completes an info fetch. The pending fields are cleared at once so a later recreation does
     * not restart the fetch, while the dialog change is posted to the handler because the callback
     * may arrive outside the normal UI flow.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoText(item, metadata);
                    // Fresh info always opens at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and to the playlist, stores its name under REPEAT_MODE
     * with a synchronous commit, and shows msg only when it is non-empty. Menu calls pass null and
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences p = getSharedPreferences("com.mivorio.dev391844.app598321.SoundBoardActivity", Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            if (msg != null && msg.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Fills the dialog fields. With real metadata (any object other than the
     * StreamMetadata.empty() instance, compared by identity) the title gains the stream name after
     * a blank line, and a five-line block lists status, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared, and the description always
     * comes from the item.
     */
    private void setTrackInfoText(AudioItem item, StreamMetadata metadata) {
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any nonzero online value counts as online.
            String info = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
            info += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
            info += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
            info += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = info;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs on every showDialog, including the automatic re-show after recreation, so it both
     * refreshes the track-info view and starts the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (heading, divider line, text) is shown only when its string is
            // non-empty; otherwise all three are set to GONE so no empty heading remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View v1 = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (v2 != null)
                        v2.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; an
                        // immediate scrollTo could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (v2 != null)
                        v2.setVisibility(View.GONE);
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, a uri that failed last time is not fetched again; the dialog
                // opens with empty metadata instead.
                if (item.type.isLiveStream()) {
                    String radioHtml = item.url;
                    boolean newRadioHtml = isNewHtml(radioHtml);
                    if (newRadioHtml) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataResultListener(this, item));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{radioHtml});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoReceiver(this, item);
                    // Assets are opened relative to the playlist folder: folder "audio" with uri
                    // "a.mp3" gives "audio/a.mp3", and a null or empty folder uses the uri alone.
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        String filename;
                        try {
                            filename = item.url;
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                path += "/";
                                path += filename;
                            } else {
                                path = filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetInfoTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                            return;
                        }
                    } else {
                        // Other items are looked up by their uri in a LocalTrackInfoTask.
                        LocalTrackInfoTask localTrackFetchTask = new LocalTrackInfoTask(callback);
                        pendingTask = localTrackFetchTask;
                        localTrackFetchTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast shown.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Builds the two managed dialogs. removeDialog is used elsewhere so that the progress dialog
     * is created fresh each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and forgets the item, so no result
                // dialog follows.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);

                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState work on it later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear the flag so the dialog is not restored
                            // after the next recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = b.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Shows "go to current track" only when the service is playing this playlist and a current
     * index exists, the same test onOptionsItemSelected applies.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem goToCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (goToCurrentTrack != null) {
            boolean isPlaying = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingThisPlaylist && trackIndex != -1) {
                    isPlaying = true;
                }
            }
            goToCurrentTrack.setVisible(isPlaying);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step by mapping the request code back to a sound type for
     * the stored track. The pending fields are cleared in every case, including denial and codes
     * handled by the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For an expandable list, the list is brought back in line with the manager's saved status:
     * EXPANDED re-runs expansion, SAVED reloads with a 24-hour maximum age, and any other status
     * leaves it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Podcast21652_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Only marks that the instance is being retained across a configuration change; onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is read from the live view only while the
     * dialog is showing; otherwise the key is not written and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the default play mode, binds the audio service, starts and binds the cache
     * service, and registers the four local receivers. Each step is guarded so it happens once per
     * start/stop cycle.
     */
    @Override
    public void onStart() {
        super.onStart();
        repeatPreference = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 2);
            // The audio service is only bound with auto-create here; playback intents elsewhere
            // start it.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound && !audioCacheStarted) {
            audioCacheStarted = true;
            Intent intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds it, and BIND_IMPORTANT raises its priority while bound.
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast21652_cache.dat");
        }
        // Every receiver is created only when the field is null; onStop unregisters it and nulls
        // the field, so a receiver is never registered twice.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen; transport
     * controls and the service receiver both depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Tears down what onStart set up. The playlist is saved unless the manager is already saving
     * or expanding. The cache is saved while the service reference is still valid, before
     * unbinding. The adapter loses its cache controller before that reference is nulled. Cached
     * views are dropped so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast21652_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        AudioCacheService.saveCacheIfChanged(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers pass only the three types.
     */
    private String ringtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * When the refresh item exists it is handed to MenuItemCompat and the deferred flag is
     * cleared; otherwise the flag is set so onCreateOptionsMenu replays the request.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu item, so a later menu build does not show
     * progress for a finished refresh.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The title view is looked up lazily and cached; onStop nulls the cache so the next call looks
     * it up again.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Plays a track. The playlist index is set first, then the item is read from the adapter and
     * the service is pointed at this playlist. A saved cache position is sent as SEEK_TO, so a
     * track last stopped at 90000 resumes there. If the service is not yet bound, binding starts
     * too.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                int savedPos = audioCacheService.getProgress(item.url);
                if (savedPos >= 0) {
                    playIntent.putExtra("com.mivorio.dev391844.app598321.extra.SEEK_TO", savedPos);
                }
            }
            startService(playIntent);
            // The cached title view is dropped so the next setStatusText looks it up again.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Reports whether the device has telephony; setRingtoneOrSound refuses only the ringtone type
     * when it does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            // Don't block setting a ringtone just because the telephony manager is unavailable.
            return true;
        }
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null uri is never new; any other uri is new unless it equals the last stream whose
     * metadata fetch failed.
     */
    private boolean isNewHtml(String radioHtml) {
        return radioHtml != null && !radioHtml.equals(lastBadHtml);
    }

    /**
     * On connect, the service and the activity agree on one playlist. An empty service receives
     * this list. A service already holding the same list lends its own instance so both share
     * index and state. Cache sync then starts and any pending auto-play index is played once. The
     * menu is rebuilt because the current-track item depends on the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            boolean syncReceived = false;
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                } else {
                    // When the service holds a different playlist, neither side is changed and no
                    // playback is redirected.
                    syncReceived = playlist.isSamePlaylist(serviceList);
                    if (syncReceived) {
                        playlist = serviceList;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                startCacheSync();

                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayTrack = false;
                } else if (autoPlayTrack) {
                    playTrackAt(0);
                    autoPlayTrack = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The playlist travels through the manager's static shared slot, and the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.SAVE", null,
                this, Podcast21652_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21652_playlist.json");
        Podcast21652_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a fresh reconciliation each call; it is called on service connect, cache connect and
     * cache LOADED broadcasts.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * On connect, the cache service is pointed at the shared cache file, this screen's file is
     * merged in, cache sync is enabled on the audio service when it plays this list, and the
     * adapter gets the cache controller before a sync runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Podcast21652_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }

            startCacheSync();
        }

        // On an unexpected disconnect the adapter loses its cache controller, so rows stop
        // querying a dead service.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            infoTask = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Starts a manager expansion. An empty template playlist with this screen's id, modes and
     * detail class goes into the shared slot, and the intent carries the four resource-array ids
     * and asks for a save afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21652_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast21652/podcast_playlist_12";
        builder.mode = Playlist.PlaylistMode.MANUAL;
        builder.playOrder = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev391844.app598321.Podcast21652_Episode";
        Podcast21652_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21652_track_files);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21652_track_titles);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21652_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21652_track_types);
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", "Podcast21652_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the saved scroll row. A pending auto-play runs only if the service is stopped, or paused on
     * a different playlist, so current playback is not interrupted; the request is consumed either
     * way.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast21652));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null)
            return;

        if (autoPlayTrackIndex >= 0) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayTrack = false;
        } else if (autoPlayTrack) {
            boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrackAt(0);
            }
            autoPlayTrack = false;
        }
    }

    private Playlist.PlayOrder currentShuffleMode() {
        Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.playOrder;
            else if (audioService != null)
                mode = audioService.getPlayOrder();
            else
                mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible, for example an empty list)
     * stored as 0, plus the playlist state and current index, in this activity's private
     * preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listPosition);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListPosition; with nothing stored it goes to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int listPosition = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Since API 23, changing system sounds needs the WRITE_SETTINGS special grant, which
     * Settings.System.canWrite reports; older versions need no such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * First step when settings cannot be written: the request is recorded, and after confirmation
     * the system write-settings page for this package opens with REQUEST_WRITE_SETTINGS so
     * onActivityResult can continue.
     */
    private void requestWriteSettingsThenSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                                        int paramInt) {
                        switch (paramInt) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface paramDialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * One click listener is used for both buttons, so callers must switch on the button id;
     * listener2 covers dismissal without a button.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener listener2) {
        AlertDialog.Builder b = new AlertDialog.Builder(Podcast21652.this);
        b.setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(listener2)
                .create().show();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type only, that the device has telephony.
     * On success the item, folder and type go to SetRingtoneService; each failure shows a toast
     * naming the sound type.
     */
    private void setRingtoneOrSound(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the player, then reports
     * whether the list needs redrawing. doInBackground runs off the UI thread on its own copies of the
     * playlist and service fields; onPostExecute redraws on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            final AudioCacheService audioCacheService = Podcast21652.this.audioCacheService;
            final Playlist playlist = Podcast21652.this.playlist;
            final AudioService audioService = Podcast21652.this.audioService;
            boolean needNotify = false;
            if (playlist != null && audioCacheService != null) {
                // Connectivity is read once per run, so every item in the pass uses the same Wi-Fi
                // and download settings.
                final boolean onWifi = ConnectivityUtil.isCacheReadable();
                final boolean enableDownloading = ConnectivityUtil.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() stands in
                    // for the playing item in the match below.
                    AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemUri = item.url;
                        boolean playingItemMatches = item.isSameItem(playingItem);
                        if (audioCacheService.isCached(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                            // A cached flag survives only while on Wi-Fi with the file present. A
                            // DOWNLOADED item without the flag is flagged under the same
                            // condition, and otherwise reset to NONE. For example, a downloaded
                            // file deleted from storage falls back to NONE.
                            if (cacheItem.downloaded) {
                                boolean availableAndNeeded = onWifi && isFileCached(cacheItem.fileName);
                                if (!availableAndNeeded) {
                                    audioCacheService.setItemFlag(itemUri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean availableAndNeeded = onWifi && isFileCached(cacheItem.fileName);
                                if (availableAndNeeded) {
                                    audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued remote, non-live items are resumed when downloading is
                            // enabled.
                            if (enableDownloading && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    audioCacheService.downloadAutoplay(item.url, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThis || !playingItemMatches) {
                                    audioCacheService.setItemState(itemUri,
                                            CacheItem.CacheState.STOPPED);
                                    needNotify = true;
                                }
                            }

                        }
                        // The item the service is playing takes its state from the live player:
                        // STREAMING or PLAYING while playing, PAUSED while paused.
                        if (playingThis && playingItemMatches) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                needNotify = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                needNotify = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached-flag reconciliation runs; no play
                    // states change.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String itemUri = item.url;

                        if (audioCacheService.isCached(itemUri)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.downloaded) {
                                boolean availableAndNeeded = onWifi && isFileCached(cacheItem.fileName);
                                if (!availableAndNeeded) {
                                    audioCacheService.setItemFlag(itemUri, false);
                                    needNotify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean availableAndNeeded = onWifi && isFileCached(cacheItem.fileName);
                                if (availableAndNeeded) {
                                    audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    audioCacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                }
                                needNotify = true;
                            }
                        }
                    }
                }
            }
            return needNotify;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run redraws nothing; otherwise the adapter is notified only when some
            // record changed.
            if (isCancelled())
                return;
            if (result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * path reported by the cache service exists.
     */
    private boolean isFileCached(String filename) {
        boolean available = false;
        if (audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                File file = new File(audioCacheService.getFilePath(filename));
                available = file.exists();
            }
        }
        return available;
    }

    /**
     * Reacts to audio-service broadcasts only while that service is playing this playlist, so
     * another screen's playback does not change this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist)
                return;
            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and time label follow the broadcast position while a seek bar
                // exists; onStop nulls it.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }

        }
    }

    /**
     * The time view is looked up lazily and cached.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Redraws rows on status changes, toasts deletions of this playlist's items and cache errors,
     * and restarts the sync when either cache file finishes loading.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev391844.app598321.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && Podcast21652.this.playlist != null) {
                    Podcast21652.this.playlist.indexOf(uri);
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (Podcast21652.this.playlist != null) {
                        int index = Podcast21652.this.playlist.indexOf(uri);
                        // The deletion toast appears only for uris that belong to this playlist.
                        if (index != -1) {
                            Toast.makeText(Podcast21652.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast21652.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev391844.app598321.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.FILENAME");
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast21652_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the shared playlist with
     * repeat OFF and the current play order, align it with the service, refresh the list, and hand
     * it to the service when the service had no list or the same list. NOT_LOADED starts an
     * expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playNow = false;
                // playNow is decided before the field is replaced, so it compares the service's
                // list with the old playlist.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playNow = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast21652_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is saved again; an expanded one is not, because the expand
                    // request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playNow = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        playNow = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Podcast21652_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev391844.app598321.Podcast21652.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, since valueOf throws for
                // any other name; only ERROR_EXPANDING ends the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service's position onto a replacement playlist. If the service plays a different
     * playlist, it returns without touching the service. Otherwise it keeps the service's index
     * when that index still points at the service's current item, or else finds that item in the
     * new list by identity and then by uri. Example: index -1 and the item found at 4 makes 4 the
     * new current index.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists are equal, so the new list
                // carries the service's state into context-menu decisions.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service holds no list or the same list, so the service always
            // ends up holding the new instance.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }
}
