/*
 * Shows one screen's track list with play controls. Playback runs through a bound AudioService,
 * and per-track download state comes from a bound AudioCacheService. onStart binds both services
 * and registers receivers for player, ringtone and playlist-manager broadcasts, and onStop unbinds
 * and unregisters them again. The playlist is either built from string-array resources in onCreate
 * or, when expandable, requested from Audio294450_PlaylistManager, whose LOADED or EXPANDED
 * broadcast replaces the playlist field and offers it to the service through syncServicePlaylist.
 * Setting a sound parks its group and track index in two fields across the write-settings and
 * storage permission prompts, and track details pass from progress dialog 3 to info dialog 2.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.Manifest;
import android.app.Dialog;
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

import com.elsadex.suarakutilangpikat2018.offline.Playlist.RepeatMode;
import com.elsadex.suarakutilangpikat2018.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio294450 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * One checker shared by every instance of this screen. isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last toolbar swatch painted behind the controls by onToolbarSwatchReady. A swatch of -1
     * never reaches this field, so it keeps the previous color.
     */
    private int swatchColor;
    /**
     * True when the track resources can be expanded by the playlist manager. In that case the list
     * arrives by broadcast, onRestart reloads or expands it, and onStop saves it. It survives
     * rotation as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or setupTrackList starts track 0. onServiceConnected
     * always clears it after playing; setupTrackList clears it once a playlist and service are
     * both present, whether or not it played. onCreate resets it to false.
     */
    private boolean pendingScrollToTrack;
    private boolean retainingInstance;
    /**
     * Remembers that a refresh animation was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once it finds the item, and the flag is saved
     * across rotation.
     */
    private boolean progressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item. Only an expandable playlist turns this on,
     * and onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * Null until the menu is built with a refresh item. While null, start and stop of the refresh
     * animation only change progressWhenActionReady.
     */
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Last text passed to setStatusText. It is kept even while the title view is dropped, saved as
     * StatusText across rotation, and compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Content view of info dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved only while the dialog shows,
     * reapplied by a posted scrollTo, and set to 0 whenever new track info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the info dialog. A null or empty value hides its section, and all of them
     * are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 until onCreate asks ResourceLabels for it. The id goes to ResourceLabels.labelFor to
     * build the fallback share text.
     */
    int sourceLabelId = -1;
    /**
     * Group of a sound request waiting for a permission answer, or -1 when nothing waits. It is
     * set together with pendingItemIndex and reset together with it on every answer, denial or
     * cancel.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Track whose details are being fetched. It must be set before showDialog(3), is saved across
     * rotation as GettingTrackInfo, and is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Bound cache service, set in its onServiceConnected. Several context actions fall back to
     * sending an intent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast and the metadata error, so successive messages replace the
     * text of the same toast.
     */
    private Toast toast = null;
    /**
     * activeTint colors the main controls and an enabled shuffle or repeat indicator; inactiveTint
     * colors an indicator that is off. applyToolbarColors recomputes both.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and a disconnect or unbind. audioService itself keeps
     * its reference after that until onDestroy.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. It keeps onStart from binding a second time and tells
     * onStop there is a binding to undo.
     */
    private boolean bindRequested = false;
    /**
     * Switches for which long-press entries appear and which are acted on in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick gives the current-time text. It flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread with the activity, so runnables posted here run on the main
     * thread on a later pass of the message loop.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    /**
     * Background fetch behind dialog 3. It is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before fetching its details. An equal uri skips the fetch.
     * It is volatile, so a write made on another thread is seen here.
     */
    volatile String lastErrorHtml;
    /**
     * True while info dialog 2 should be up. updateWakeLock reads it to keep the screen on, and it
     * survives rotation as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Binding callbacks for AudioService, used by the bind in onStart and by the one playTrackAt
     * makes when not yet bound.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is the service's LocalBinder, and serviceReference.get() yields the
            // AudioService instance.
            Audio294450.this.audioService = (AudioService) ((LocalBinder) iBinder).serviceReference.get();
            Audio294450.this.serviceBound = true;
            Audio294450.this.updateSeekBar();
            // A paused player blinks the time.
            if (Audio294450.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if (Audio294450.this.blinkHelper != null) {
                    Audio294450.this.blinkHelper.startBlink();
                }
            }
            // Three cases follow. An empty service gets this screen's playlist without being told
            // to play. A service already holding a list isSameAs this one keeps its copy, which
            // then becomes this screen's playlist and the adapter's, so both sides work on one
            // object. A service playing another screen's list is left alone.
            if (Audio294450.this.playlist != null && Audio294450.this.audioService != null) {
                Playlist servicePlaylist = Audio294450.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio294450.this.audioService.setPlaylist(Audio294450.this.playlist);
                    Audio294450.this.audioService.startPosition = 0;
                    Audio294450.this.audioService.setPlayWhenReady(false);
                } else if (Audio294450.this.playlist.isSameAs(servicePlaylist)) {
                    Audio294450.this.playlist = servicePlaylist;
                    Audio294450.this.audioService.startPosition = 0;
                    Audio294450.this.audioService.setPlayWhenReady(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio294450.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Playing track 0 here needs the playlist handover above to have happened first.
                if (Audio294450.this.pendingScrollToTrack) {
                    Audio294450.this.playTrackAt(0);
                    Audio294450.this.pendingScrollToTrack = false;
                }
            }
            // Icons follow the stored modes rather than the service's, since both load methods
            // read the preference file first.
            Audio294450.this.updateShuffleIcon(Audio294450.this.loadShuffleMode());
            Audio294450.this.updateRepeatIcon(Audio294450.this.loadRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy.
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio294450.this.serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService. On connect it loads the cache file and starts a
     * CacheSyncTask, which needs audioCacheService set.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio294450.this.audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceReference.get();
            Audio294450.this.cacheServiceBound = true;
            // Loads this screen's cache data file before the first sync pass reads the cache
            // entries.
            Audio294450.this.audioCacheService.requestLoad("Audio294450_cache.dat");
            Audio294450.this.startCacheSync();
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            Audio294450.this.cacheServiceBound = false;
            // cacheLoader is dropped together with the connection.
            Audio294450.this.cacheLoader = null;
        }
    };
    /**
     * Drives the paused-state blink of the current time. The service connection, the playlist
     * receiver and the state receiver start and stop it.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick. INVISIBLE keeps the time text's space in the layout, so the
        // controls do not shift.
        public final void run() {
            if (Audio294450.this.currentTimeView != null) {
                if (Audio294450.this.blinkVisible) {
                    Audio294450.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio294450.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio294450.this.blinkVisible = !Audio294450.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time once a second while the service plays. It reposts
     * itself only while isPlaying is true, so a pause ends the loop, and updateSeekBar or a
     * Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (Audio294450.this.audioService != null && Audio294450.this.seekBar != null) {
                int position = Audio294450.this.audioService.getPosition();
                // -1 means the service has no position. The bar still gets -1, which ProgressBar
                // clamps to its minimum, and the text shows 0:00.
                if (position != -1) {
                    Audio294450.this.seekBar.setProgress(position);
                    Audio294450.this.setCurrentTime(TimeFormatter.format(position));
                } else {
                    Audio294450.this.seekBar.setProgress(position);
                    Audio294450.this.setCurrentTime("0:00");
                }
                // Posted on the seek bar, so it runs on the main thread. onStop nulls seekBar, so
                // the next tick exits without reposting.
                if (Audio294450.this.audioService.isPlaying()) {
                    Audio294450.this.seekBar.postDelayed(Audio294450.this.progressUpdater, 1000);
                }
            }
        }
    };

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294450_activity_title);
    }

    /**
     * "Audio" lower-cased gives "audio", so the result is always "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Class names of screens that count as parents, read from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected void onUserLeaveHint() {
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves list scroll, player state and current track every time the screen leaves the
     * foreground, then clears retainingInstance.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 are the context-menu groups that applySoundWithPermission passed as
     * request code, each mapped to its RingtoneManager type. The stored pendingItemIndex is used
     * because the result carries no track. Both pending fields are cleared afterwards whatever the
     * outcome, even for codes passed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied, and the request is then dropped without
                // a message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is over at this point whether it was granted, denied or unrelated.
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Request 50 is the system write-settings screen opened by askForWriteSettings. Its resultCode
     * is ignored; canWriteSettings is checked again instead.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // Still not allowed: the parked request is dropped. Allowed: it moves on to the
                // storage permission step with the same group and index.
                if (!canWriteSettings()) {
                    this.permissionRequestCode = -1;
                    this.pendingItemIndex = -1;
                } else if (this.permissionRequestCode != -1 && this.pendingItemIndex != -1) {
                    applySoundWithPermission(this.permissionRequestCode, this.pendingItemIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Label for messages about a sound type. Any value other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Both buttons share onClickListener, which tells them apart by its which argument. Back or a
     * tap outside goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Here index is the playlist index of the chosen track and type a RingtoneManager type. Callers
     * keep that index in pendingItemIndex. Every failure ends in a toast, and nothing is sent to
     * SetRingtoneService.
     */
    private void setRingtoneForItem(int index, int type) {
        // Without external storage no sound of any type is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An index kept across a permission dialog may no longer fit the playlist, so it
                // is checked with isValidIndex before itemAt.
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.itemAt(index) : null;
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The setting itself is done by SetRingtoneService from the item, the
                        // playlist folder and the type. Its outcome comes back as RINGTONE_SET or
                        // ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the controls, wires their clicks, restores saved dialog and refresh state, and then
     * either asks the playlist manager for the list or builds it from resources at once. Service
     * binding waits for onStart, so audioService is still null throughout this method.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio294450_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            // onToolbarSwatchReady looks them up as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are looked up once and cached, because updatePlayPauseButtons toggles
        // them often.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        // Prev, stop, next and the two indicators are not cached; only their click listener is set
        // here.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip relayout of its own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Kept if already set, so it is looked up only once per instance.
        if (this.sourceLabelId == -1) {
            this.sourceLabelId = ResourceLabels.themeIndexFor(this);
        }
        // The local flag also turns true while a fetch is pending, so the playlist request below
        // uses max age 0 when info shows or is being fetched, and 24 hours otherwise.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastErrorHtml = bundle.getString("LastBad7Html");
            // A saved pending item means dialog 3 was up; onPrepareDialog reads this field to
            // start its fetch again.
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The restored title is put back into the view at once, since no service broadcast may
            // arrive to set it.
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.progressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.pendingScrollToTrack = false;
        // While the manager is still loading, no new request is sent. A fresh start only works out
        // expandability, and an expansion in progress restarts the refresh animation. The result
        // still arrives as a broadcast to the receiver registered in onStart.
        if (Audio294450_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294450_track_types, R.array.Audio294450_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio294450_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Not loading: an expandable list is requested from the manager, while a fixed list is
            // built here from the four string arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294450_track_types, R.array.Audio294450_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                loadPlaylistIfStale(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storagePath = "Audio294450/playlist_776270_245788_294450";
                builder = builder.withResources(this, R.array.Audio294450_track_files, R.array.Audio294450_track_titles, R.array.Audio294450_track_descriptions, R.array.Audio294450_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the preference file, so a rebuilt list keeps the user's shuffle
                // and repeat choices.
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                // The class name lets goto_current_track come back to this screen from the
                // service's playlist.
                builder.className = getClass().getName();
                this.playlist = builder.build();
                setupTrackList();
            }
        }
        // The volume keys change media volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout of this layout.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies an accent
        // color.
        applyToolbarColors(-1);
    }

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the playlist manager to load Audio294450_playlist.json, with maxAgeMillis as the max
        // age. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.LOAD", null, this, Audio294450_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME", "Audio294450_playlist.json");
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Only expandable lists are refreshed here. An EXPANDED status runs the expansion again and a
     * SAVED one asks for a load no older than 24 hours; any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus playlistStatus = Audio294450_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000);
            }
        }
    }

    /**
     * Reads the player type, binds both services once, registers the three receivers if onStop
     * cleared them, and refreshes the seek bar from whatever service state is already known.
     */
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the one bindRequested flag, and onStop unbinds both under
        // it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
            // later on the main thread, so audioService can still be null for the rest of onStart.
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match too;
            // broadcasts with no category match either way.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service connects on a first start, so it then only disables the bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves, cancels and unbinds in that order, then unregisters every receiver and drops cached
     * views, so no broadcast or tick reaches the screen while it is stopped.
     */
    protected void onStop() {
        super.onStop();
        // No second save is started while the manager is already saving.
        if (this.playlistExpandable && !Audio294450_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // cancel(true) may interrupt the background pass, and its loop also checks isCancelled on
        // each track.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags, so onStart binds again. A bind still pending, or one whose
        // service disconnected, is undone too; onStart bound both services.
        if (this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the title view makes the next updateSeekBar set the title from the service
        // again. Nulling seekBar ends the progress loop at its next tick.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * cancel(true) keeps onPostExecute of the fetch from running. The pending item and service
     * reference are dropped with it.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        // toolbarSwatch is the color for the controls background and accentSwatch the tint. -1 in
        // toolbarSwatch leaves the background as it is.
        if (toolbarSwatch != -1) {
            this.swatchColor = toolbarSwatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(accentSwatch);
    }

    private void applyToolbarColors(int accentSwatchDefault) {
        // -1 takes the toolbar theme's primary color. If the theme attribute does not resolve,
        // activeTint keeps its previous value. Both tints start at 0xDFFFFFFF.
        if (accentSwatchDefault == -1) {
            int toolbarTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeTint = ThemeAttrs.primaryColorFromStyle(ThemeAttrs.resolveThemeStyle(this, toolbarTheme));
            }
        } else {
            this.activeTint = accentSwatchDefault;
        }
        // The inactive tint starts equal to the active one and becomes the theme's accent color
        // when the toolbar theme resolves, with activeTint passed as the fallback.
        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveTint = ThemeAttrs.accentColorFromStyle(ThemeAttrs.resolveThemeStyle(this, toolbarTheme), this.activeTint);
        }
        // SRC_IN keeps each icon's shape and fills it with the tint. Play, pause, prev, next and
        // the texts take activeTint, and the shuffle and repeat indicators take inactiveTint until
        // their update methods set a tint for the mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeTint);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as a toolbar icon when enabled; otherwise it is removed from the
        // menu.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists. A refresh asked for before the menu
        // was built starts its animation now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                RepeatMode repeatMode = loadRepeatMode();
                // An unknown repeat mode checks the off entry, as OFF does.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The shuffle items leave handled false, so the superclass also sees them.
        switch (item.getItemId()) {
            // Jumps to the track the service is on. A track of this screen's list is scrolled into
            // view, and one from another screen opens that screen.
            case R.id.goto_current_track:
                handled = true;
                // The playing playlist's className names the screen that shows it.
                Playlist currentPlaylist = (this.audioService != null && this.audioService.hasTrack()) ? this.audioService.getPlaylist() : null;
                if (currentPlaylist == null || currentPlaylist.currentIndex() == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else if (getClass().getName().equals(currentPlaylist.className)) {
                    // An offset of 0 puts the current row at the top of the list.
                    this.layoutManager.scrollToPositionWithOffset(currentPlaylist.currentIndex(), 0);
                } else {
                    // The service playlist's className is an activity class name, started by name
                    // within this package.
                    startActivity(new Intent().setClassName(this, currentPlaylist.className));
                }
                break;
            // Saves the scroll position and rebuilds the list through the manager's EXPAND action.
            // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Repeat changes need a playlist here. Without one, handled stays false and the
            // superclass also gets the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            // Share text comes first from the service's current track, then from the local current
            // item, then from the source label. Example: service title "Song" with a uri "u" that
            // showsUri allows gives the listening_to text for "Song", then a space and "u".
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getCurrentTitle();
                    // A title equal to the no_track text counts as no title, so only the uri, if
                    // shown, is shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // The uri is appended only when showsUri allows it for this item.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    shareText = formatTrackLabel(this.playlist.currentItem());
                }
                // Fallback: the source label from ResourceLabels fills the listening_to text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceLabels.labelFor(this, this.sourceLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle changes from the menu pass no message, so no toast is shown.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Stop goes to the service through its own stop action. Without a service nothing
            // happens, yet the item still counts as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the listening_to text for one item. A titled item becomes "title (artist, album,
     * year)" with empty parts left out, then its uri if showsUri allows. Example: title "T",
     * artist "A", no album, year "Y" gives "T (A, Y)"; with a shown uri "u" it becomes "T (A, Y)
     * u".
     */
    private String formatTrackLabel(AudioItem audioItem) {
        String text;
        if (audioItem == null) {
            text = "";
        } else {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year, the title stands alone without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String label = text + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    text = label + ")";
                }
                // The uri is added after the parenthesised part, separated by a space.
                if (audioItem.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                // Without a title the uri alone is the text, whatever showsUri says; with neither,
                // the text is empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Managed dialogs opened with showDialog: 2 is the track info box and 3 the progress shown
     * while details load. Both ways of closing dialog 2 clear showingTrackInfo and release the
     * keep-screen-on flag.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // trackInfoView is kept so onPrepareDialog can refill it on every showDialog(2).
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio294450.this.showingTrackInfo = false;
                        Audio294450.this.updateWakeLock();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio294450.this.showingTrackInfo = false;
                        Audio294450.this.updateWakeLock();
                    }
                }).create();
                break;
            case 3:
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only when a task exists. It stops the task, drops the item and
                // removes dialog 3, so the next showDialog(3) builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio294450.this.trackInfoTask != null) {
                            Audio294450.this.trackInfoTask.cancel(true);
                            Audio294450.this.trackInfoTask = null;
                            Audio294450.this.pendingTrackItem = null;
                            Audio294450.this.removeDialog(3);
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
     * Runs on every showDialog. For dialog 2 it fills the info box from the trackInfo fields; for
     * dialog 3 it starts the fetch that suits pendingTrackItem, whose listener later leads to
     * dialog 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        View heading;
        TextView text;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title text; the title line itself is
                    // never hidden.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(this.trackInfoTitle);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // An empty field hides its heading, divider line and text.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        // The early returns only skip the scroll step, which is needed only when a
                        // description is shown.
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text is laid out. ScrollView
                    // clamps scrollTo to its content, so scrolling before layout would stay at 0.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, Audio294450.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // dialog 3 needs pendingTrackItem set beforehand; with none, the branch at the end
            // closes the dialog.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastErrorHtml is not fetched. The info dialog
                    // opens at once with empty stream info, so only the item's title and
                    // description show.
                    if (isDifferentFromLastError(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(new Audio294450TrackInfoLoaderListener(this, audioItem));
                        // The task is kept in trackInfoTask so cancelling dialog 3 or destroying
                        // the screen can stop it.
                        this.trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Non-stream items use an asset task or a remote task depending on isAsset.
                    // Both report to the same ready listener.
                    this.pendingTrackItem = audioItem;
                    TrackMetadataCallback localInfoListener = new Audio294450TrackInfoReadyListener(this, audioItem);
                    // Assets are opened as a file descriptor here on the main thread, and the task
                    // reads from that descriptor.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoLoader = new AssetTrackInfoTask(localInfoListener);
                        this.trackInfoTask = assetTrackInfoLoader;
                        try {
                            // Asset path example: folder "f" and uri "a.mp3" give "f/a.mp3", while
                            // a null or empty folder leaves "a.mp3". After a rotation the playlist
                            // may still be loading; it lives in this screen's folder.
                            String path = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Audio294450/playlist_776270_245788_294450";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws an IOException when the asset is missing, and also
                            // when it is stored compressed in the APK.
                            assetTrackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On a failed open, the task and item are cleared. Dialog 3 is then
                            // replaced with the info dialog from the item's own title and
                            // description on a later pass of the message loop.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio294450BasicTrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        // Remote tracks are read from their uri in the background.
                        RemoteTrackInfoTask remoteTrackInfoLoader = new RemoteTrackInfoTask(localInfoListener);
                        this.trackInfoTask = remoteTrackInfoLoader;
                        remoteTrackInfoLoader.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // Without a pending item there is nothing to fetch, so the dialog is closed with
                // an error toast.
                this.handler.post(new Runnable() {
                    public final void run() {
                        Audio294450.this.lastErrorHtml = null;
                        Audio294450.this.removeDialog(3);
                        // The list is redrawn with the dialog gone so rows reflect the ended
                        // fetch.
                        RecyclerView.Adapter adapter = Audio294450.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (Audio294450.this.handler != null) {
                            // The toast goes in a second post, so it is shown after this runnable
                            // has removed dialog 3.
                            Audio294450.this.handler.post(new Runnable() {
                                public final void run() {
                                    if (Audio294450.this.toast == null) {
                                        Audio294450.this.toast = Toast.makeText(Audio294450.this, "", Toast.LENGTH_LONG);
                                    }
                                    if (Audio294450.this.toast != null) {
                                        Audio294450.this.toast.setText(R.string.metadata_error);
                                        Audio294450.this.toast.show();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Handles the control buttons. Transport actions are sent to the service as start intents
     * carrying its own action names; shuffle and repeat change stored modes.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service, replacing whatever it held, then
            // starts it.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
                    // The start index is the local current index, or 0 when there is no playlist.
                    intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.actionPause(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it holds this same list. Otherwise
                // they move the local selection and redraw the rows without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.actionPrevious(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.actionNext(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each tap flips between SEQUENTIAL and SHUFFLE and shows the new state in a
                // toast.
                if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local and service playlists, updates the icon, saves it and shows
     * message if one is given. SHUFFLE reshuffles the local list at once; SEQUENTIAL only sets the
     * mode field.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is reshuffled only when there is no local list or matchesTracks
            // reports a mismatch with it.
            if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.matchesTracks(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                // commit() writes synchronously, so loadShuffleMode calls right after this see the
                // new name.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service through its setter and on the local playlist field, updates the
     * icon, and saves the name under REPEAT_MODE in the same preference file as the shuffle mode.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and any other non-shuffle mode reset the drawable and take inactiveTint; SHUFFLE
     * only changes the tint to activeTint and keeps the drawable.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. OFF and ALL_TRACKS share the plain repeat drawable
     * and differ only by tint, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * getPhoneType returns PHONE_TYPE_NONE on devices without a phone radio.
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Builds the long-press menu for row i. Each entry's id is the row index and its group names
     * the action, which onContextItemSelected decodes. An invalid index gets no entries at all,
     * and the info entry (group 6) also needs an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(i)) {
                AudioItem item = this.playlist.itemAt(i);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check in
                // setRingtoneForItem.
                if (this.ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        // -1 cannot be a row index, so such items are left to the superclass.
        if (menuItem.getItemId() == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;
        // The group id selects the action and the item id is the playlist index, so the groups
        // must match those in onCreateItemContextMenu. handled starts as true, so known groups
        // report the item as handled even when a check below skips the action.
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3: with write-settings access the request goes to the storage permission
            // step; without it the user is first asked to open system settings.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, menuItem.getItemId());
                        break;
                    } else {
                        askForWriteSettings(1, menuItem.getItemId());
                        break;
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, menuItem.getItemId());
                        break;
                    } else {
                        askForWriteSettings(2, menuItem.getItemId());
                        break;
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, menuItem.getItemId());
                        break;
                    } else {
                        askForWriteSettings(3, menuItem.getItemId());
                        break;
                    }
                }
                break;
            // Shares one row's formatted label as plain text; a missing playlist or item shows an
            // error toast instead.
            case 4:
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.itemAt(menuItem.getItemId());
                        if (item != null) {
                            String shareText = formatTrackLabel(item);
                            // Same source-label fallback as the toolbar share.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceLabels.labelFor(this, this.sourceLabelId));
                            }
                            Intent intent2 = new Intent(Intent.ACTION_SEND);
                            intent2.setType("text/plain");
                            intent2.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = intent2;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // pendingTrackItem must be set before showDialog(3), because onPrepareDialog reads it
            // to start the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.itemAt(menuItem.getItemId());
                    if (item2 != null) {
                        this.pendingTrackItem = item2;
                        showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            // Groups 11 and 12 queue a download of a remote, non-stream track. With no bound cache
            // service the request goes by intent to AudioCacheService; that path sends AUTOPLAY
            // true for 11 and false for 12.
            case 11:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.itemAt(menuItem.getItemId());
                    if (item3 != null && item3.isRemote()) {
                        if (!item3.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item3.uri, false, true);
                            } else {
                                Intent intent3 = new Intent("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", item3.uri);
                                intent3.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", true);
                                startService(intent3);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                }
                break;
            // Same as group 11, with autoplay off.
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.itemAt(menuItem.getItemId());
                    if (item4 != null && item4.isRemote()) {
                        if (!item4.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item4.uri, false, false);
                            } else {
                                Intent intent4 = new Intent("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", item4.uri);
                                intent4.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", false);
                                startService(intent4);
                            }
                            break;
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent path.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item5 = this.playlist.itemAt(menuItem.getItemId());
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both play the row through playTrackAt.
            case 14:
                playTrackAt(menuItem.getItemId());
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(menuItem.getItemId());
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, like stop in group 17, acts only when the service holds this list and the row
            // is selectable. Before sending the action it resets startPosition and turns off
            // play-when-ready.
            case 16:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(menuItem.getItemId())) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.actionPause(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            // Stops the service under the same conditions as pause in group 16.
            case 17:
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(menuItem.getItemId())) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        startService(new Intent(this.audioService.actionStop(), null, this, this.audioService.getClass()));
                        break;
                    }
                }
                break;
            // Resets a row. If the service holds this list it seeks to 0 first; the cache count
            // for the row's uri is set to 0 when the cache service is bound. Rows are redrawn only
            // when one of these happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    RecyclerView.Adapter adapter;
                    boolean updateIndicator;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(menuItem.getItemId())) {
                        this.audioService.startPosition = 0;
                        this.audioService.setPlayWhenReady(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemCount(this.playlist.itemUriAt(menuItem.getItemId()), 0);
                        }
                        updateIndicator = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemCount(this.playlist.itemUriAt(menuItem.getItemId()), 0);
                        updateIndicator = true;
                    } else {
                        updateIndicator = false;
                    }
                    if (updateIndicator) {
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound cache service or a DELETE intent to
            // AudioCacheService.
            case 19:
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.itemAt(menuItem.getItemId());
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(item6.uri);
                            break;
                        }
                        Intent intent5 = new Intent("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", item6.uri);
                        startService(intent5);
                        break;
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }
        return handled;
    }

    /**
     * Saves the track-info and refresh state that onCreate restores.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastErrorHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark again.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void playTrackAt(int index) {
        // The local index is set even if nothing else happens. Playback needs an adapter item at
        // index and a connected service.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The item comes from the adapter, so a list not yet given to setupTrackList cannot be
        // played.
        AudioItem audioItem = adapter != null ? adapter.itemAt(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.actionPlay(), null, this, this.audioService.getClass());
            intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updateSeekBar fetch the new track's title.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // If not bound, binds with the play intent, and onServiceConnected then updates
                // the seek bar.
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Row taps from PlaylistAdapter. Negative indexes, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public void onItemSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause shows only when asked for and the service holds this same list; otherwise play shows.
     * With both buttons present, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (!showPause || !isCurrentPlaylistPlaying()) {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // When no row is fully visible the result is -1, which is stored as 0.
            // getPreferences is this activity's private file, separate from the AudioActivity
            // mode file.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then scrolls to the row
     * saved by savePlaylistState. The adapter receives this activity three times, which implements
     * both adapter listener interfaces.
     */
    private void setupTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio294450));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // listIndex is 0 when nothing was saved, so a first start shows the top of the list.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Track 0 starts only when the service is stopped, or paused on a different list.
            if (this.pendingScrollToTrack && this.playlist != null && this.audioService != null) {
                boolean sameAsService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService)) {
                    playTrackAt(0);
                }
                this.pendingScrollToTrack = false;
            }
        }
    }

    /**
     * The playlist itself goes to the manager through the static setCurrentPlaylist before the
     * SAVE intent; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.SAVE", null, this, Audio294450_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME", "Audio294450_playlist.json");
        Audio294450_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The stored name wins. RepeatMode.valueOf throws IllegalArgumentException for a name that is
     * no constant, and a missing key yields OFF's name. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            // The default passed to getString makes a first run read OFF.
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, with key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences sharedPreferences = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            shuffleMode = ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Checks only that the service holds a list isSameAs this one; the player state is not checked
     * here. A null local playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * A null uri gives false, so it is never fetched.
     */
    private boolean isDifferentFromLastError(String uri) {
        return uri != null && !uri.equals(this.lastErrorHtml);
    }

    /**
     * False without a bound cache service or with a null or empty uri. Otherwise the cache service
     * maps the uri to a path and the file's existence decides.
     */
    private boolean isCachedFileExisting(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
    }

    // Hands the loaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // If the service list equals this one, no index is moved and only the player state
                // is copied. If it is not even isSameAs the new list, the service keeps its own
                // list and nothing is handed over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.currentIndex();
                    // The service's index is trusted only if it points at the item really playing.
                    // Otherwise that item is looked up by identity, then by uri. Example: the
                    // service is at index 3 but plays the item now at 5; 3 fails the match,
                    // indexOf finds 5, and the new list's index becomes 5.
                    if (currentIndex == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A track that is not found leaves -1, which isValidIndex rejects, so the new
                    // list keeps its own index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list carries the service's player state, so list rows show the same
                // state as the player.
                playlist.playerState = this.audioService.getPlayerState();
            }
            // startPosition is reset to 0 on every handover, as at the other setPlaylist calls.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }

    private void applySoundWithPermission(int group, int index) {
        // group is the context-menu group (1 ringtone, 2 notification, 3 alarm) and also serves as
        // the permission request code; index is the track index. Both are stored because the
        // answer arrives later, in onRequestPermissionsResult or in the dialog listener.
        this.permissionRequestCode = group;
        this.pendingItemIndex = index;
        // Any result but PERMISSION_GRANTED means writing to storage is not yet allowed.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer but the positive button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio294450.this.permissionRequestCode = -1;
                                Audio294450.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio294450.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio294450.this.permissionRequestCode);
                                return;
                            default:
                                Audio294450.this.permissionRequestCode = -1;
                                Audio294450.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio294450.this.permissionRequestCode = -1;
                        Audio294450.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system prompt comes at once; its answer reaches
                // onRequestPermissionsResult with group as the code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // Permission already held: the sound is set now and the pending fields cleared. Other
            // groups do nothing.
            switch (group) {
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Parks the request and asks the user to open system settings. Any answer but the positive
     * button, and cancelling, drops the request.
     */
    private void askForWriteSettings(int group, int index) {
        this.permissionRequestCode = group;
        this.pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio294450.this.permissionRequestCode = -1;
                        Audio294450.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write-settings screen for this package with request code 50,
                        // answered in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.elsadex.suarakutilangpikat2018.offline"));
                        Audio294450.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio294450.this.permissionRequestCode = -1;
                        Audio294450.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                Audio294450.this.permissionRequestCode = -1;
                Audio294450.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Clears the finished fetch, so cancelling the progress dialog finds nothing to abort.
     */
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Keeps the screen on while the track info dialog shows.
     */
    void updateWakeLock() {
        if (this.showingTrackInfo) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The info fields hold a new track, so the dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Entry point for stream info from the fetch listener; showTrackInfo does the work.
     */
    void showShoutcastInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        showTrackInfo(audioItem, shoutcastInfo);
    }

    /**
     * Starts a new cache pass, replacing one still running.
     */
    private void startCacheSync() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        // activity must be set before execute, since doInBackground reads it without a null check.
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * Keeps the text in statusText even when the title view is missing, so it can be saved and
     * applied later.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * With the item present the action view is expanded at once; otherwise the request is
     * remembered in progressWhenActionReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenActionReady = false;
            return;
        }
        this.progressWhenActionReady = true;
    }

    /**
     * Clears the remembered request too, so a later menu build does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenActionReady = false;
    }

    /**
     * Hands the manager a playlist built with this screen's storage path, modes and class name,
     * then sends the four resource array ids with SAVE_AFTER_EXPANDING set. The result returns as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh animation runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294450_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storagePath = "Audio294450/playlist_776270_245788_294450";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.className = getClass().getName();
        // The playlist goes through the static setter; the intent carries only ids and flags.
        Audio294450_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294450_track_files);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294450_track_titles);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294450_track_descriptions);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294450_track_types);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME", "Audio294450_playlist.json");
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Re-finds the seek bar and enables it only while the service holds this screen's list. With a
     * track it sets the range, position and total time, and starts the one-second loop if playing.
     * The play and pause buttons are brought in line last.
     */
    private void updateSeekBar() {
        boolean playing = false;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service or on another screen's list the bar is only disabled; the listener
            // and buttons are left as they were.
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // Position is used directly as progress against this max, so getPosition and
                // getDuration share one unit.
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setStatusText(this.audioService.getCurrentTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on every call, replacing the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags seek, and only on this screen's list; the time text follows the
                // drag either way.
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio294450.this.audioService != null) {
                        if (Audio294450.this.isCurrentPlaylistPlaying()) {
                            Audio294450.this.audioService.seekTo(progress);
                        }
                        Audio294450.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            // The buttons show pause only for a service that is playing this list.
            if (this.audioService != null && isCurrentPlaylistPlaying()) {
                playing = this.audioService.isPlaying();
            }
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Looks the view up once and caches it; later calls reuse it.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Used when stream info arrives or is skipped. The fetch state is cleared right away, then on
     * the main thread dialog 3 closes and dialog 2 opens. Artist, album and year are always blank
     * here.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    Audio294450.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // The empty info is recognised by identity with ShoutcastInfo.empty(), so only
                    // that shared instance counts as empty.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio294450.this.trackInfoTitle = audioItem.title;
                        Audio294450.this.trackInfoShoutcast = "";
                    } else {
                        // A station name is added after a blank line, giving "title", two line
                        // separators, then "station".
                        if (shoutcastInfo.stationName().length() > 0) {
                            Audio294450.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.stationName();
                        } else {
                            Audio294450.this.trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline, current and unique listeners,
                        // peak, maximum, and bitrate.
                        Audio294450.this.trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    Audio294450.this.trackInfoArtist = "";
                    Audio294450.this.trackInfoAlbum = "";
                    Audio294450.this.trackInfoYear = "";
                    // The description comes from the item, so it shows even when no stream info
                    // was fetched.
                    Audio294450.this.trackInfoDescription = audioItem.description;
                    Audio294450.this.trackInfoScrollY = 0;
                    Audio294450.this.showingTrackInfo = true;
                    Audio294450.this.showDialog(2);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's results. LOADED and EXPANDED both take the manager's
     * current playlist, reapply the stored modes, offer it to the service and rebuild the list.
     * Only LOADED saves it again and restarts the blink; only EXPANDED stops the refresh
     * animation. NOT_LOADED falls back to expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlaying;
                // Decided before the playlist is replaced: true when the service is bound and
                // holds either no list or one isSameAs the old local list.
                if (Audio294450.this.audioService == null || (Audio294450.this.audioService.getPlaylist() != null && !Audio294450.this.audioService.getPlaylist().isSameAs(Audio294450.this.playlist))) {
                    startPlaying = false;
                } else {
                    startPlaying = true;
                }
                RepeatMode repeatMode = Audio294450.this.loadRepeatMode();
                ShuffleMode shuffleMode = Audio294450.this.loadShuffleMode();
                Playlist currentPlaylist = Audio294450_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The new list replaces the field before syncServicePlaylist, which compares
                    // the service list against it.
                    Audio294450.this.playlist = currentPlaylist;
                    Audio294450.this.playlist.repeatMode = repeatMode;
                    Audio294450.this.playlist.shuffleMode = shuffleMode;
                    Audio294450.this.syncServicePlaylist(Audio294450.this.playlist);
                    Audio294450.this.setupTrackList();
                    Audio294450.this.updateShuffleIcon(Audio294450.this.loadShuffleMode());
                    Audio294450.this.updateRepeatIcon(Audio294450.this.loadRepeatMode());
                    // Saves right away, so the next start can load this list from the file.
                    Audio294450.this.savePlaylist();
                    // In that case the new list replaces the service's list directly, even if
                    // syncServicePlaylist returned early.
                    if (startPlaying) {
                        Audio294450.this.audioService.setPlaylist(Audio294450.this.playlist);
                        Audio294450.this.audioService.startPosition = 0;
                    }
                    Audio294450.this.updateSeekBar();
                    if (Audio294450.this.audioService != null && Audio294450.this.isCurrentPlaylistPlaying()
                            && Audio294450.this.audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (Audio294450.this.blinkHelper != null) {
                            Audio294450.this.blinkHelper.startBlink();
                        }
                    }
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from resources.
                Audio294450.this.expandPlaylist();
            } else if ("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlaying;
                if (Audio294450.this.audioService == null || (Audio294450.this.audioService.getPlaylist() != null && !Audio294450.this.audioService.getPlaylist().isSameAs(Audio294450.this.playlist))) {
                    startPlaying = false;
                } else {
                    startPlaying = true;
                }
                RepeatMode repeatMode = Audio294450.this.loadRepeatMode();
                ShuffleMode shuffleMode = Audio294450.this.loadShuffleMode();
                Playlist currentPlaylist = Audio294450_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio294450.this.playlist = currentPlaylist;
                    Audio294450.this.playlist.repeatMode = repeatMode;
                    Audio294450.this.playlist.shuffleMode = shuffleMode;
                    Audio294450.this.syncServicePlaylist(Audio294450.this.playlist);
                    Audio294450.this.setupTrackList();
                    Audio294450.this.updateShuffleIcon(Audio294450.this.loadShuffleMode());
                    Audio294450.this.updateRepeatIcon(Audio294450.this.loadRepeatMode());
                    if (startPlaying) {
                        Audio294450.this.audioService.setPlaylist(Audio294450.this.playlist);
                        Audio294450.this.audioService.startPosition = 0;
                    }
                }
                // The animation stops whether or not the manager had a playlist.
                Audio294450.this.stopRefreshAnimation();
            } else if ("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.elsadex.suarakutilangpikat2018.offline.Audio294450.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING
                    // changes the screen.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio294450.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player for this screen's controls and rows. Every broadcast is ignored unless
     * the service holds this screen's list, so another screen's playback leaves these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs before any action is read, so even errors from another list are not
            // shown here.
            if (!Audio294450.this.isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.elsadex.suarakutilangpikat2018.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.STATE");
                // The STATE extra must be a PlayerState name; a null or unknown name throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title, shows pause and restarts the time at 0:00
                    // with blinking stopped.
                    case Preparing:
                        if (Audio294450.this.audioService != null) {
                            Audio294450.this.setStatusText(Audio294450.this.audioService.getCurrentTitle());
                        }
                        Audio294450.this.updatePlayPauseButtons(true);
                        if (Audio294450.this.blinkHelper != null && Audio294450.this.currentTimeView != null) {
                            Audio294450.this.blinkHelper.stopBlink();
                            Audio294450.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Audio294450.this.seekBar != null) {
                            Audio294450.this.seekBar.setProgress(0);
                        }
                        Audio294450.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio294450.this.updateSeekBar();
                        Audio294450.this.updatePlayPauseButtons(true);
                        if (Audio294450.this.blinkHelper != null && Audio294450.this.currentTimeView != null) {
                            Audio294450.this.blinkHelper.stopBlink();
                            Audio294450.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Blinking runs only while paused. Preparing, playing and stopped stop it.
                    case Paused:
                        Audio294450.this.updatePlayPauseButtons(false);
                        if (Audio294450.this.blinkHelper != null) {
                            Audio294450.this.blinkHelper.startBlink();
                        }
                        break;
                    // Stopped looks the bar up again, since onStop may have nulled it, then resets
                    // time and buttons.
                    case Stopped:
                        if (Audio294450.this.seekBar == null) {
                            Audio294450.this.seekBar = (SeekBar) Audio294450.this.findViewById(R.id.seekbar);
                        }
                        if (Audio294450.this.seekBar != null) {
                            Audio294450.this.seekBar.setProgress(0);
                        }
                        Audio294450.this.setCurrentTime("0:00");
                        Audio294450.this.updatePlayPauseButtons(false);
                        if (Audio294450.this.blinkHelper != null && Audio294450.this.currentTimeView != null) {
                            Audio294450.this.blinkHelper.stopBlink();
                            Audio294450.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already reads no_track.
                        if (Audio294450.this.statusText != null && !Audio294450.this.statusText.equals(Audio294450.this.getString(R.string.no_track))) {
                            Audio294450.this.setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn and, with the cache service bound, a
                // new CacheSyncTask replaces the running one.
                RecyclerView.Adapter adapter = Audio294450.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (Audio294450.this.audioCacheService != null) {
                    Audio294450.this.startCacheSync();
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar and time to the position the service reports, 0 if the extra is
                // missing.
                if (Audio294450.this.seekBar != null) {
                    int position = intent.getIntExtra("com.elsadex.suarakutilangpikat2018.offline.extra.SEEK_POSITION", 0);
                    Audio294450.this.seekBar.setProgress(position);
                    Audio294450.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.elsadex.suarakutilangpikat2018.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string.
                String text = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio294450.this.getString(R.string.no_track);
                } else {
                    boolean blankText;
                    // While stopped, a new text is blanked unless nothing was shown yet or the
                    // title already reads no_track. This keeps a stopped player's line empty after
                    // the Stopped case cleared it.
                    if (Audio294450.this.audioService == null || Audio294450.this.audioService.getPlayerState() != AudioService.PlayerState.Stopped || Audio294450.this.statusText == null || Audio294450.this.statusText.equals(Audio294450.this.getString(R.string.no_track))) {
                        blankText = false;
                    } else {
                        blankText = true;
                    }
                    if (blankText) {
                        text = "";
                    }
                }
                Audio294450.this.setStatusText(text);
            } else if ("com.elsadex.suarakutilangpikat2018.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.elsadex.suarakutilangpikat2018.offline.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the title; a null message changes nothing.
                String errorMessage = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio294450.this.setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute and read from the background thread.
         */
        Audio294450 activity;

        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per pass, so a change takes effect on the next pass.
                boolean verifyFiles = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean sameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent is only acted on together with sameAsService, so its value does
                    // not matter for another list.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled for each item. changed records whether any cache
                    // entry changed.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matchesItem(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry stays cached only when auto-delete is on and its
                                // file exists; in every other case it is marked uncached.
                                if (cacheItem.cached && !(verifyFiles && activity.isCachedFileExisting(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries download when auto-download is on, for remote
                                // non-stream tracks only. Otherwise an entry marked playing or
                                // streaming that is not the service's current track becomes
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAsService || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row of the service's list then gets STREAMING, PLAYING
                            // or PAUSED to match the player. A stopped player leaves that row as
                            // it is.
                            if (sameAsService && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are checked; playing states are left
                    // alone.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.itemAt(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).cached && !(verifyFiles && activity.isCachedFileExisting(uri))) {
                                activity.audioCacheService.setCached(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when some entry changed and the pass was not cancelled.
         */
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
