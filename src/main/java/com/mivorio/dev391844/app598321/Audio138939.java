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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for its own control buttons and implements the episode click and
 * episode menu interfaces as well as the two adapter listener interfaces; refreshAdapter passes
 * the activity three times to the ItemListener adapter it creates, once for each role that
 * constructor takes.
 */
public class Audio138939 extends MivorioActivity
        implements View.OnClickListener, ItemListener.EpisodeClickListener, ItemListener.EpisodeMenuListener,
            PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    /**
     * Intent extra naming a track index to start once the player service is bound. onCreate reads
     * it with -1 meaning none, and refreshAdapter or onServiceConnected consumes it and sets the
     * field back to -1.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * File name under which the playlist manager keeps the playlist. The same name goes into the
     * load, save and expand intents and into the reload intent attached to download-and-play, so
     * all of these must agree on it.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio138939_playlist.json";

    /**
     * When the cache service connects, cacheConnection first sets the current file to
     * CURRENT_CACHE_FILE_NAME and then merges this older file into the service and deletes it.
     */
    static final String CACHE_FILE_NAME = "Audio138939_cache.dat";
    private static final String CURRENT_CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Keys for the instance state bundle. onSaveInstanceState writes each of them and onCreate
     * reads them back, so a key added on one side needs the matching call on the other.
     */
    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String LAST_BAD_HTML = "LastBad7Html";
    private final static String START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH = "NeedRefreshAction";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String STATUS_TEXT = "StatusText";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Preference keys in the PREFS_NAME file that hold the enum name of the repeat mode and of the
     * play order. savedRepeatMode and savedPlayOrder feed the stored text to valueOf, so only
     * constant names may be written under them, as setRepeatMode and setPlayOrder do with name().
     */
    private final static String REPEAT_PREF = "REPEAT_MODE";
    private final static String SHUFFLE_PREF = "PLAYLIST_MODE";
    private final static String PREFS_NAME = "com.mivorio.dev391844.app598321.AudioActivity";
    /**
     * Keys in the activity's own getPreferences file, which is separate from PREFS_NAME.
     * saveListPosition writes all three, and restoreListPosition reads the list index back with 0
     * as default.
     */
    private final static String LIST_INDEX_KEY = "listIndex";

    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Context menu group ids. Every entry's item id carries the track position, so
     * onContextItemSelected switches on the group id and reads the track index from the item id;
     * the values therefore have to stay distinct from each other.
     */
    private static final int SET_RINGTONE_GROUP = 1;
    private static final int SET_NOTIFICATION_GROUP = 2;
    private static final int SET_ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_ITEM_INFO_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int CONTINUE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESTART_GROUP = 18;
    private static final int DELETE_DOWNLOAD_GROUP = 19;

    /**
     * Request codes for the storage permission request. The chosen code also waits in
     * pendingRequestCode across the write-settings detour, and checkStoragePermission and
     * onRequestPermissionsResult map each code to its TYPE_ value.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Sound kinds sent to SetRingtoneService as the RINGTONE_TYPE extra and turned into a display
     * name by getTypeName, which throws for any value other than these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request that was waiting.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * State of the track info dialog. showingTrackInfo marks it as open and the trackInfo fields
     * hold the texts onPrepareDialog writes into it. All of them go through the bundle so the
     * dialog content survives recreation, with trackInfoScrollY restoring the scroll offset of the
     * description.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The running track info task and the item it was started for. The info context action sets
     * pendingItem before showing LOADING_DIALOG; showTrackInfo, the loading dialog's cancel
     * handler, onDestroy and the static helpers below clear them again.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;

    /**
     * URL of a live stream whose metadata is not to be fetched again. isNewHtml compares against
     * it, and the field is volatile so a value written on another thread is seen by that check on
     * the main thread.
     */
    volatile String lastBadHtml;

    /**
     * App name resource id from AppInitializer, used for the fallback share text; it is -1 until
     * onCreate fills it.
     */
    int themeValue = -1;

    /**
     * needRefresh decides whether the refresh menu item is kept. progressPending remembers that
     * the refresh animation was asked for while no menu item existed yet, so onCreateOptionsMenu
     * can start it later; it also goes through the bundle.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private boolean progressPending;

    /**
     * autoPlayTrack comes from the launching intent and needsAutoPlay asks for track 0. Whichever
     * of refreshAdapter and onServiceConnected first runs with both a queue and a service uses the
     * request up, so a track starts at most once per request.
     */
    private boolean needsAutoPlay;
    private int autoPlayTrack = -1;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;

    private ImageButton playButton, pauseButton;
    /**
     * serviceBound is set in onServiceConnected and cleared in onServiceDisconnected or onStop;
     * playerType is reloaded from PodcastPreferences on each onStart.
     */
    private boolean serviceBound = false;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The cache service reference and its flag are set by cacheConnection and cleared in onStop;
     * cacheTask is the reconciliation pass started on each connection and cancelled in onStop.
     */
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheUpdateTask cacheTask;

    /**
     * The activity's playlist. It is replaced by the manager's playlist on load or expand
     * broadcasts and by the service's own instance in onServiceConnected when both describe the
     * same playlist, so code should read the field each time rather than keep an old reference.
     */
    private Playlist queue;

    private static boolean firstRun = true;
    /**
     * Keeps onStart from binding again while an earlier bind from onStart or playTrack has not
     * connected yet; onStop resets it, but only when the service was bound.
     */
    private boolean bindingInProgress = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static ParentChecker parentPolicy
            = new ParentChecker();

    /**
     * blinkVisible is the visibility the next blink step applies. Each run of blinkRunner flips
     * the current time label between shown and hidden while playback is paused, and does nothing
     * until that label has been looked up.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private DelayedRunnable blinkRunner = new DelayedRunnable(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private int lastRotation = -1;

    private MenuItem refreshItem;

    /**
     * The permission request still waiting to finish and, despite the name, the track index it is
     * for. Both are -1 when nothing is pending; they survive the permission dialogs and the
     * settings screen, but they are not put into the bundle.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * accentColor and iconColor start at a fixed default and are replaced by applyColors. The
     * accent tints the transport buttons, title and times and any active indicator; the icon color
     * tints the shuffle and repeat indicators when they are off.
     */
    private int toolbarColor;
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showDialog
     * with LOADING_DIALOG is what starts a track info fetch.
     */
    static final int INFO_DIALOG = 2;
    static final int LOADING_DIALOG = 3;

    private CacheController cacheController;

    /**
     * Static entry points for the task listener and runnable classes, which are handed this
     * activity. They reach the private showTrackInfo and the info fields, and each clearing helper
     * returns the value it just stored so a caller can use it inside an assignment.
     */
    static void showTrackInfoFor(Audio138939 audio, AudioItem item, StreamMetadata info) {
        audio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScrollY(Audio138939 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingInfoItem(Audio138939 audio) {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio138939 audio) {
        audio.infoTask = null;
        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio138939_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared ParentChecker, passing the string "material" as stored here.
     */
    @Override
    protected boolean isParentReachable() {
        boolean result = parentPolicy.isReachable(this, "material");
        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores track info and refresh state from the bundle,
     * then obtains the playlist. The services are bound later in onStart, so audioService is still
     * null for the whole of this method.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio138939_activity_title);
        // The controls live in a ViewStub; NO_ID leaves the inflated view with the id given in its
        // own layout instead of one set by the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Looked up only when still null, because updatePlayPauseButtons fills the same two fields
        // lazily and may already have done so.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout has to contain R.id.recycler, since the list setup here and several later
        // methods use it directly.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (themeValue == -1) {
            themeValue = AppInitializer.getAppNameResId(this);
        }
        boolean infoRequested;
        // On recreation the dialog and refresh state come back from the bundle. infoRequested
        // becomes true when the info dialog was open or an item was still waiting for its info,
        // which later keeps the playlist load from using a cached copy.
        if (bundle != null) {
            infoRequested = bundle.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = infoRequested;
            lastBadHtml = bundle.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                infoRequested = true;
            }
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            // A saved title is shown again at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean(START_PROGRESS_ON_ACTION_READY);
            needRefresh = bundle.getBoolean(NEED_REFRESH);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            infoRequested = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only an explicit track in the intent drives auto-play from a fresh create, because
        // needsAutoPlay starts as false here.
        needsAutoPlay = false;
        // Three paths: when the manager is idle and the playlist is expandable, a cached copy is
        // requested and arrives later by broadcast; when it is not expandable the playlist is
        // built here at once; when the manager is busy, the activity waits for its broadcast and
        // only recomputes the flags on a fresh start.
        if (!Audio138939_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio138939_track_types,
                    R.array.Audio138939_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Use a cached playlist for up to a day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !infoRequested ? 86400000L : 0L);
            } else {
                // Builds the playlist directly from the four parallel resource arrays. The folder
                // is the asset sub folder that onPrepareDialog prefixes to asset file names and
                // that setRingtone sends to SetRingtoneService.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio138939/playlist_8";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio138939_track_files,
                        R.array.Audio138939_track_titles,
                        R.array.Audio138939_track_descriptions,
                        R.array.Audio138939_track_types);
                // Order and repeat come from currentPlayOrder and currentRepeatMode, so the stored
                // preferences apply from the first build.
                trackBuilder.mode = Playlist.PlaylistMode.AUTOMATIC;
                trackBuilder.playOrder = currentPlayOrder();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.detailActivityClassName = getClass().getName();
                // refreshAdapter creates the list adapter here; with audioService still null its
                // auto-play branch is skipped, which leaves autoPlayTrack for onServiceConnected.
                queue = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // With a bundle the flags were already restored above, so they are only recomputed on
            // a fresh start; needRefresh and playlistExpandable then get the same value.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio138939_track_types,
                        R.array.Audio138939_track_files);
            }
            // refreshItem does not exist yet at this point, so this call only sets
            // progressPending, and onCreateOptionsMenu starts the animation once the menu is
            // built.
            if (Audio138939_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 tells applyColors to take the accent from the toolbar theme;
        // onToolbarSwatchReady may repaint later with a swatch color.
        applyColors(-1);
    }

    /**
     * Picks the accent color, derives the icon color and tints the controls. A value of -1 means
     * take the accent from the theme found at R.attr.toolbar_theme, keeping the previous accent if
     * that attribute resolves to 0; any other value becomes the accent directly. The icon color
     * starts as the accent and is adjusted by ThemeUtils when the theme exists.
     */
    private void applyColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.loadTheme(this, themeRes));
            }
        } else {
            accentColor = toolbarColor;
        }
        iconColor = accentColor;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getIconColor(
                    ThemeUtils.loadTheme(this, themeRes),
                    accentColor);
        }
        // Play, pause, prev, next, the title and both times get the accent; the shuffle and repeat
        // indicators get the icon color, which matches their off state in updateShuffleIndicator
        // and updateRepeatIndicator.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar background as it was; the icon swatch is passed to
     * applyColors, where -1 again falls back to the theme accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(iconSwatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * Builds the options menu: share is forced into the action bar or removed, and the refresh
     * item is kept and remembered in refreshItem only when needRefresh is set, so the refresh
     * animation has an item to show only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a refresh animation that was requested before the menu existed.
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat modes each time the menu is
     * about to show. Any order other than SEQUENTIAL marks shuffle as on, and any repeat mode
     * other than ONE_TRACK and ALL_TRACKS marks repeat as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int shuffleModeId = currentPlayOrder() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffle_mode = submenu.findItem(shuffleModeId);
                if (shuffle_mode != null) {
                    shuffle_mode.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                int repeatModeId;
                switch (currentRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeat_mode = submenu.findItem(repeatModeId);
                if (repeat_mode != null) {
                    repeat_mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions. Refresh saves the scroll position before re-expanding the playlist,
     * the repeat entries act only once a queue exists, share builds a text for the current track,
     * and stop sends the service its stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio138939");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio138939.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (queue != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (queue != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (queue != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text, in order of preference: the service's now-playing text unless empty
                // or the no-track placeholder, with the item URL appended when the item asks for
                // it; otherwise the queue's current track through listeningToText; and if the text
                // is still empty, a listening-to line with the app name.
                String listeningTo = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShowUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item2.url;
                    }
                } else if (queue != null && queue.getCurrentIndex() != -1) {
                    AudioItem item2 = queue.getCurrentItem();
                    listeningTo = listeningToText(item2);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppInitializer.getAppName(this, themeValue));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            // The stop request goes to the service as an intent carrying its own stop action,
            // addressed to its class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Negative positions are ignored; any other position starts through playTrack and records a
     * play event.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio138939");
    }

    /**
     * Offers actions only for a valid position, and every entry uses that position as its item id
     * so onContextItemSelected can read it back. The info entry needs a non-null track, the
     * ringtone entry also needs telephony, and each sound or share entry depends on its enabled
     * flag.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (queue != null && queue.isValidIndex(position)) {
            AudioItem track = queue.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(AUDIO_ITEM_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so such items are left to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Only records the item and shows the loading dialog; onPrepareDialog then starts the
            // fetch for pendingItem.
            case AUDIO_ITEM_INFO_GROUP:
                if (queue != null) {
                    AudioItem track = queue.getItem(trackIndex);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(LOADING_DIALOG);
                    }
                }
                break;
            // Ringtone, notification and alarm share one chain: write-settings access first, then
            // the storage permission through checkStoragePermission, and finally setRingtone with
            // the matching type.
            case SET_RINGTONE_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex);
                    }
                }
                break;
            case SET_NOTIFICATION_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case SET_ALARM_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the chosen track's text; a missing track or queue shows an error toast
            // instead, and no share activity starts.
            case SHARE_GROUP:
                if (shareEnabled) {
                    intent = null;
                    if (queue != null) {
                        AudioItem track = queue.getItem(trackIndex);
                        if (track != null) {
                            String listeningTo = listeningToText(track);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppInitializer.getAppName(this, themeValue));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play, for a remote track that is not a live stream: builds a play
            // intent for AudioService with the track index, playlist id, manager prefs name, title
            // and a PendingIntent that reloads the playlist file, wraps it in a PendingIntent and
            // gives it to the cache service as the autoplay intent for the download.
            case DOWNLOAD_AND_PLAY_GROUP:
                if (queue != null) {
                    AudioItem track = queue.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        // Each PendingIntent built here takes its own request code from
                        // RequestCodeGenerator.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist playlist = queue;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev391844.app598321.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio138939_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio138939_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                        playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // reaches the service as a DOWNLOAD intent with the URL, the autoplay
                            // flag set and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio138939");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download of a remote track that is not a live stream, either through the bound
            // service or with a DOWNLOAD intent whose autoplay flag is false.
            case DOWNLOAD_GROUP:
                if (queue != null) {
                    AudioItem track = queue.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadAutoplay(track.url, false);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case CANCEL_DOWNLOAD_GROUP:
                if (queue != null && cacheService != null) {
                    AudioItem track = queue.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            // Continue behaves like play and goes through playTrack with the same analytics event.
            case PLAY_GROUP:
            case CONTINUE_GROUP:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio138939");
                break;
            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so the menu of another row cannot halt what is playing.
            case PAUSE_GROUP:
                if (audioService != null && queue != null
                        && queue.isSamePlaylist(audioService.getPlaylist())
                        && queue.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_GROUP:
                if (audioService != null && queue != null
                        && queue.isSamePlaylist(audioService.getPlaylist())
                        && queue.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart: on the current track of this playlist it seeks to 0 and resets the stored
            // progress; for any other track it only resets the stored progress, and only with a
            // bound cache service. The list is redrawn when either of these happened.
            case RESTART_GROUP:
                if (audioService != null && queue != null) {
                    boolean refreshUi = false;
                    if (queue.isSamePlaylist(audioService.getPlaylist())
                            && queue.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(queue.getUri(trackIndex), 0);
                        }
                        refreshUi = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(queue.getUri(trackIndex), 0);
                        refreshUi = true;
                    }
                    if (refreshUi) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or with a DELETE intent carrying
            // the URL.
            case DELETE_DOWNLOAD_GROUP:
                if (queue != null) {
                    AudioItem track = queue.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev391844.app598321.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.extra.FROM_URI", track.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(track.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share line: the title with artist, album and year in brackets when any of them is
     * present, the URL appended when the item asks for it, or the bare URL when there is no title.
     * For title T, no artist, album A and year 1999 the inner text is T (A, 1999). The result is
     * wrapped in the listening_to string.
     */
    private String listeningToText(AudioItem track) {
        String listeningToText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningToText = title + " (";
                    if (hasArtist) {
                        listeningToText += artist;
                        if (hasAlbum) {
                            listeningToText += ", " + album;
                        }
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningToText += album;
                        if (hasYear) {
                            listeningToText += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningToText += year;
                    }
                    listeningToText += ")";
                } else {
                    listeningToText = title;
                }
                if (track.shouldShowUrl()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    listeningToText = track.url;
                }
            }
        }
        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * Below Android M there is no separate write-settings grant, so writing counts as allowed
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then asks the user. OK opens the system write-settings screen for
     * this package with WRITE_SETTINGS_REQUEST_CODE and the chain resumes in onActivityResult; the
     * cancel button, any other button or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev391844.app598321"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Stores the request first so the rationale dialog and onRequestPermissionsResult can use it.
     * Without the permission it either shows a rationale dialog whose OK asks for it or asks at
     * once; with it, setRingtone runs now and the pending request is cleared.
     */
    private void checkStoragePermission(int requestCode, int trackNum) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = trackNum;
        int type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain to the user why we need to write the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio138939.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted.
            switch (requestCode) {
                // Maps the request code to its sound type; an unknown code sets nothing but still
                // clears the pending state below.
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    type = TYPE_RINGTONE;
                    setRingtone(trackNum, type);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    type = TYPE_NOTIFICATION;
                    setRingtone(trackNum, type);
                    break;
                case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    type = TYPE_ALARM;
                    setRingtone(trackNum, type);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Handles the permission reply. Empty results mean the request was cancelled; on a grant
     * setRingtone runs with the stored track index. The pending request is cleared afterwards in
     * every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        int type;
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = TYPE_RINGTONE;
                    setRingtone(pendingRingtoneType, type);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = TYPE_NOTIFICATION;
                    setRingtone(pendingRingtoneType, type);
                }
                break;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = TYPE_ALARM;
                    setRingtone(pendingRingtoneType, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * chain continues to the storage check; if writing is still not allowed, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument; the cancel
     * listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder
                = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Handles the control buttons. Play hands the queue to the service and starts the queue's
     * current index, or 0 without a queue. Prev and next go to the service when it plays this
     * playlist and otherwise only move the queue's own position and redraw the list, or show a
     * toast without a queue.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(queue);
                    audioService.playerType = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = queue != null ? queue.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio138939");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (queue != null) {
                        queue.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (queue != null) {
                        queue.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle; the repeat button cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast naming the new
                // mode.
                Playlist.PlayOrder order = currentPlayOrder();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    setPlayOrder(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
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
                }
            }
        }
    }

    /**
     * Creates the managed dialogs once per id. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach it, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case INFO_DIALOG: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case LOADING_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog stops the task, clears the pending item and
                // removes the dialog so the next showDialog builds a new one; with no task running
                // the cancel changes none of these fields.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(LOADING_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For the info dialog each section's heading,
     * divider and text are visible only when its field is non-empty, and a missing title shows a
     * placeholder; for the loading dialog it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    // -- artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // -- album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // -- year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // -- shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    // -- description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the view has laid out its
                                // text, restoring the saved offset.
                                scrollView.post(new Runnable() {
                                    public void run() {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Chooses the fetch by item: live streams use MetadataFetchTask unless the URL equals
            // lastBadHtml, in which case the info shows with empty metadata; asset tracks use
            // AssetInfoTask on a descriptor opened from the assets; other tracks use
            // LocalTrackInfoTask with the URL. With no pending item an error runnable is posted
            // instead.
            case LOADING_DIALOG: {
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            Audio138939MetadataResultListener taskListener = new Audio138939MetadataResultListener(this, item);
                            MetadataFetchTask checker
                                    = new MetadataFetchTask(taskListener);
                            infoTask = checker;
                            checker.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio138939TrackInfoReceiver taskListener = new Audio138939TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask getInfo = new AssetInfoTask(taskListener);
                            infoTask = getInfo;
                            try {
                                // Asset names are relative to the playlist folder: folder
                                // Audio138939/playlist_8 and url a.mp3 open
                                // Audio138939/playlist_8/a.mp3, while an empty folder leaves the
                                // name unchanged.
                                String fileName = item.url;
                                String folder = queue.folder;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                getInfo.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the task state is cleared and the
                                // info shows from the item alone through a runnable posted to the
                                // handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio138939ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            LocalTrackInfoTask getInfo = new LocalTrackInfoTask(taskListener);
                            infoTask = getInfo;
                            getInfo.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio138939TrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Called when a fetch ends or is skipped. The task fields are cleared at once, while the
     * dialog work is posted to the main thread handler, which also covers calls from a task
     * callback. Artist, album and year are emptied for every item, the description comes from the
     * item, and the scroll offset restarts at 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @SuppressWarnings("deprecation")
                public void run() {
                    removeDialog(LOADING_DIALOG);
                    // Metadata counts as present only when it is not the object
                    // StreamMetadata.empty() returns, compared by reference. A song title is
                    // appended after a blank line, so Radio and Song give Radio, two line breaks,
                    // then Song; the stream block lists status, listeners, peak, maximum and
                    // bitrate on separate lines.
                    if (info != null && info != StreamMetadata.empty()) {
                        String NEWLINE = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NEWLINE + NEWLINE + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(
                                info.streamStatus != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + NEWLINE
                                + getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners)
                                + NEWLINE
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + NEWLINE
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + NEWLINE
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(INFO_DIALOG);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: mounted
     * external storage, a queue, a valid index with an item, a track that is not a live stream,
     * and telephony for ringtones. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int trackNum, int type) {
        if (hasExternalStorage()) {
            if (queue != null) {
                AudioItem track = null;
                if (queue.isValidIndex(trackNum)) {
                    track = queue.getItem(trackNum);
                }
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if (!hasTelephony() && type == TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.AUDIO_FOLDER",
                                    queue.folder);
                            intent.putExtra("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Maps a TYPE_ constant to its display string for the error toasts of setRingtone.
     */
    private String getTypeName(int type) {
        int id;
        switch (type) {
            case TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String result = getString(id);
        return result;
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Stopping also forces the label visible, so a stop in the hidden half of a blink does not
     * leave the time hidden; it needs the label to have been looked up.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis;
     * onCreate passes 0 while track info is being restored and onRestart passes one day.
     * PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.LOAD", null,
                this, Audio138939_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        loadIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the static
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.SAVE", null,
                this, Audio138939_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio138939_PlaylistManager.setCurrentPlaylist(queue);
        startService(saveIntent);
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs
                = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * savedRepeatMode returns OFF when nothing is stored, so the queue and service values are
     * reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode(); // Preferences take precedence
        if (mode == null) {
            if (queue != null) {
                mode = queue.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as currentRepeatMode: savedPlayOrder returns SEQUENTIAL when nothing is stored, so
     * the fallbacks apply only without preferences.
     */
    private Playlist.PlayOrder currentPlayOrder() {
        Playlist.PlayOrder order = savedPlayOrder(); // Preferences take precedence
        if (order == null) {
            if (queue != null) {
                order = queue.playOrder;
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else {
                order = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Reads the stored enum name with OFF as default; valueOf throws IllegalArgumentException for
     * text that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String repeatMode = prefs.getString(REPEAT_PREF,
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    private Playlist.PlayOrder savedPlayOrder() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlayOrder order = null;
        if (prefs != null) {
            String orderMode = prefs.getString(SHUFFLE_PREF,
                    Playlist.PlayOrder.SEQUENTIAL.name());
            order = Playlist.PlayOrder.valueOf(orderMode);
        }
        return order;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * queue's player state and current index; commit writes synchronously, so the values are in
     * place when the next restore reads them.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (queue != null) {
                        editor.putString(PLAYER_STATE_KEY, queue.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, queue.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service and a queue exist and the service's playlist is the same playlist;
     * most updates driven by the service depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThis = audioService != null && queue != null
                && queue.isSamePlaylist(audioService.getPlaylist());
        return isPlayingThis;
    }

    /**
     * Sequential sets the plain shuffle icon in the icon color; shuffle keeps the current drawable
     * and tints it with the accent.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton shuffleButton
                = (ImageButton) findViewById(R.id.indicator_shuffle);

        int resourceId;
        if (shuffleButton != null) {
            switch (order) {
                case SEQUENTIAL:
                    resourceId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(resourceId));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resourceId = R.drawable.ic_shuffle_black_24dp;
                    shuffleButton.setImageDrawable(getResources().getDrawable(resourceId));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist; in every other case
     * play shows, so playback of another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText keeps the shown title for the bundle and for the no-track checks elsewhere; the
     * view is looked up again after onStop clears it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Resets progress and the current time after a stop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Applies the order to the queue and to the service's playlist, shuffling each when the order
     * is shuffle; the service's playlist is shuffled only when it does not equal the queue, so one
     * shared object is not shuffled twice. The choice is then stored in preferences and the
     * indicator updated.
     */
    private void setPlayOrder(Playlist.PlayOrder order, String message) {
        if (queue != null) {
            queue.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                queue.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                boolean needsShuffle = queue != null ? !playlist.equals(queue) : true;
                if (needsShuffle) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_PREF, order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder: service, queue, indicator, preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (queue != null) {
            queue.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREF, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the icon color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both of these tinted with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton
                = (ImageView) findViewById(R.id.indicator_repeat);

        int resourceId;
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resourceId));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resourceId = R.drawable.ic_repeat_one_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resourceId));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resourceId));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor
                            (this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resourceId = R.drawable.ic_repeat_black_24dp;
                    repeatButton.setImageDrawable(getResources().getDrawable(resourceId));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty messages are skipped; the toast is created once with empty text and then reused with
     * each new message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves the queue to the track, then, only when the adapter returns an item and the service is
     * present, hands the queue to the service and sends a play intent for that index. Without a
     * service nothing plays, but the queue's index has still changed.
     */
    private void playTrack(int trackIndex) {

        if (queue != null) {
            queue.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        ItemListener adapter = (ItemListener) recycler.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(queue);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev391844.app598321.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView lets updateTrackUi replace the title with the new now-playing
            // text.
            titleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateTrackUi();
            }
        }

    }

    // Hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's playlist is not the queue, it is kept unless it is the same
                // playlist as the new one; in that case the new playlist's position is moved to
                // the service's current track.
                if (!current.equals((Object) queue)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The old playlist's index is kept if it still points at the service's current
                    // item; otherwise the item is searched in the new playlist, first as an item
                    // and then by its URL, and -1 means it was not found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist leaves its position as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist; then the new
                // playlist becomes the service's.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
        }
    }

    /**
     * On binding the player it stores the service, refreshes the UI and resumes blinking if paused
     * on this playlist, then settles which playlist object both sides use, runs any pending
     * auto-play, and finally repaints the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateTrackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (queue != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance, so position and state changes made by the service show in the
                    // list; an empty or missing service playlist receives the queue instead.
                    if (queue.isSamePlaylist(playlist)) {
                        queue = playlist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        ItemListener adapter = (ItemListener) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(queue);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent wins over the generic request for track 0, and
                // either request is consumed here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            updateShuffleIndicator(currentPlayOrder());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On binding the cache service it points the service at the current cache file, merges the
     * older file into it and starts a CacheUpdateTask pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(CURRENT_CACHE_FILE_NAME);
            cacheService.mergeAndDeleteFile(CACHE_FILE_NAME);
            cacheTask = new CacheUpdateTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Redraws the player area. The seek bar is looked up on every call, since onStop clears it.
     * When the service plays this playlist it fills duration, position, title and times and
     * attaches the seek listener; otherwise it disables the bar, resets the texts to no track and
     * stops blinking.
     */
    private void updateTrackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasNowPlaying()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when no view is cached, no text is stored or the
                    // stored text is the no-track placeholder, so a title already set stays.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String formattedPos;
                    // A position of -1 is shown as 0:00; the duration gets the same treatment
                    // below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPos = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        formattedPos = "0:00";
                    }
                    setCurrentTime(formattedPos);
                    duration = audioService.getDuration();
                    formattedPos = duration != -1
                            ? TimeFormatter.formatMillis(duration) : "0:00";
                    setTotalTime(formattedPos);
                    // Starts the one-second progress loop only while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count. The seek reaches the service only when it
                        // plays this playlist, but the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formattedPos
                                    = TimeFormatter.formatMillis(progress);
                            setCurrentTime(formattedPos);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates position and time once a second and reposts itself while the service is playing; a
     * null seek bar, as after onStop, ends the loop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String formattedPos;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        formattedPos = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(position);
                        formattedPos = "0:00";
                    }
                    setCurrentTime(formattedPos);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * Creates the adapter on first use or hands it the current queue, restores the scroll
     * position, then, with both a queue and a service, handles a pending auto-play request.
     */
    private void refreshAdapter() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new ItemListener(this,
                    this, this, queue, R.layout.audio_list_row_audio138939));
        } else {
            ItemListener adapter = (ItemListener) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(queue);
            }
        }
        restoreListPosition();
        if (queue != null && audioService != null) {
            // A requested auto-play track starts only if the service is stopped, or is paused on
            // another playlist. Either way the request is used up.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = queue.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any request the method returns here and leaves needsAutoPlay as it is.
                if (!needsAutoPlay) {
                    return;
                }
                boolean samePlaylist = queue.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }

    /**
     * Stops a running info task and drops the pending item and the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists the manager's status decides what happens on return: an expanded
     * playlist is expanded again, and a saved one is reloaded if it is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio138939_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields onCreate restores. The scroll offset is read from the live dialog view
     * only while the info dialog is showing, and pendingItem is stored only when an item is still
     * waiting for its info.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        bundle.putString(LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(START_PROGRESS_ON_ACTION_READY, progressPending);
        bundle.putBoolean(NEED_REFRESH, needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service with a START intent unless it is bound or a bind is pending, binds
     * the cache service through the application context, and registers the three local receivers
     * once each; onStop undoes all of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev391844.app598321.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev391844.app598321.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app598321.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the player area from whatever state exists before any connection arrives.
        updateTrackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache pass, unbinds both services, unregisters the receivers and drops cached views so
     * they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio138939_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED both replace the queue with the
     * manager's playlist, keep the current shuffle and repeat choices, sync it into the service
     * and refresh the list; LOADED also saves and redraws the player, NOT_LOADED starts an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before queue is replaced, since it compares the service's playlist with
                // the old queue; a service with no playlist also counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(queue));
                // Read before the swap so the new playlist takes the modes the screen already
                // uses.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayOrder playOrder = currentPlayOrder();
                Playlist tempQueue = Audio138939_PlaylistManager.getCurrentPlaylist();
                if (tempQueue != null) {
                    queue = tempQueue;
                    queue.repeatMode = repeatMode;
                    queue.playOrder = playOrder;
                    syncServicePlaylist(queue);
                    refreshAdapter();
                    updateShuffleIndicator(currentPlayOrder());
                    updateRepeatIndicator(currentRepeatMode());
                    // Saving right after a load writes the reloaded playlist back through the
                    // manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(queue);
                        audioService.playerType = 0;
                    }
                    updateTrackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(queue));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayOrder playOrder = currentPlayOrder();
                Playlist tempQueue = Audio138939_PlaylistManager.getCurrentPlaylist();
                if (tempQueue != null) {
                    queue = tempQueue;
                    queue.repeatMode = repeatMode;
                    queue.playOrder = playOrder;
                    syncServicePlaylist(queue);
                    refreshAdapter();
                    updateShuffleIndicator(currentPlayOrder());
                    updateRepeatIndicator(currentRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(queue);
                        audioService.playerType = 0;
                    }
                }
                // The animation stops after an expansion broadcast even when the manager handed
                // over no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusResult = intent.getStringExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.STATUS");
                if (statusResult != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusResult);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request waits in
     * progressPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * True only when the primary external storage state is mounted.
     */
    private static boolean hasExternalStorage() {
        boolean externalStorage
                = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return externalStorage;
    }

    /**
     * Counts the device as having telephony unless a TelephonyManager reports PHONE_TYPE_NONE; a
     * missing manager counts as present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        boolean hasTelephony
                = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist
     * carrying folder, mode, order, repeat and this class name is handed over through the static
     * setter, the resource ids travel in the intent, and saving after expanding is requested; the
     * refresh animation runs until the EXPANDED or error broadcast stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev391844.app598321.Audio138939.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio138939_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio138939/playlist_8";
        builder.mode = Playlist.PlaylistMode.AUTOMATIC;
        builder.playOrder = currentPlayOrder();
        builder.repeatMode = currentRepeatMode();
        builder.detailActivityClassName = getClass().getName();
        Audio138939_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio138939_track_files);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio138939_track_titles);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio138939_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio138939_track_types);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        expandIntent.putExtra("com.mivorio.dev391844.app598321.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Applies player broadcasts to the screen, but only while the service is playing this
     * playlist; any other broadcast is dropped before its action is examined.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev391844.app598321.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.STATE");
                intent.getIntExtra("com.mivorio.dev391844.app598321.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the seek bar resets and a real title is blanked, while the no-track
                    // placeholder is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateTrackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time until a playing, preparing or stopped
                    // state ends it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows can reflect the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app598321.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String formattedPos = TimeFormatter.formatMillis(position);
                    setCurrentTime(formattedPos);
                }
            } else if ("com.mivorio.dev391844.app598321.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track placeholder; while the player is stopped, new
                // text turns a real title into an empty string.
                String text = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev391844.app598321.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev391844.app598321.broadcast.ERROR".equals(action)) {
                // An error message from the player replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app598321.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app598321.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev391844.app598321.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each track of the queue with
     * the files on disk and with the player's state, then redraws the list in onPostExecute if any
     * record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Keeps the outer activity so the background pass reads its fields through one reference.
         */
        Audio138939 activity = Audio138939.this;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // onStop and onDestroy clear the services and a load replaces the queue while this
            // pass runs, so each is read once.
            final Playlist queue = activity.queue;
            final AudioCacheService cacheService = activity.cacheService;
            final AudioService audioService = activity.audioService;
            boolean updated = false;
            if (queue != null
                    && cacheService != null) {

                // wifiConnected gates every file-exists check below, and connected gates resuming
                // queued downloads.
                boolean wifiConnected = ConnectivityUtil.isCacheReadable();
                boolean connected = ConnectivityUtil.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean samePlaylist = queue.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist the empty item stands in for the
                    // current track, and isCurrentTrack is also combined with samePlaylist
                    // wherever it is used.
                    AudioItem currentTrack = samePlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = queue.size();
                    // isCancelled is checked on each step, so onStop's cancel ends the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = queue.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentTrack = item.isSameItem(currentTrack);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A record flagged as downloaded keeps the flag only when its file
                                // still exists; the file counts as present only if wifiConnected
                                // holds and the record names a non-empty file found at the
                                // service's path.
                                if (cacheItem.downloaded) {
                                    // Verify that the cached file still exists
                                    boolean cacheFound
                                            = wifiConnected
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFound) {
                                        cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled either way: a
                                    // found file gets the flag, a missing one falls back to NONE.
                                    boolean isCached
                                            = wifiConnected
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume for remote tracks that are not live
                                // streams while connected; a record left PLAYING or STREAMING for
                                // a track that is not the current one becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.downloadAutoplay(item.url, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setItemState(uri, state);
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run, with the same rules as
                    // above.
                    int count = queue.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = queue.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Verify that the cached file still exists
                                    boolean cacheFound
                                            = wifiConnected
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheFound) {
                                        cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFound
                                            = wifiConnected
                                            && cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (cacheFound) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (queue != null) {
                AudioCacheService service = cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The list is redrawn only when the pass was not cancelled and changed at least one
            // record.
            if (!isCancelled() && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
