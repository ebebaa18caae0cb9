/*
 * Shows one playlist of audio tracks in a list above a playback strip, and drives playback by
 * sending intents to AudioService, which it also binds to so it can read position, state and the
 * service's own playlist. onStart binds the player and cache services and registers three
 * receivers, and onStop undoes both. Player broadcasts update the seek bar, title and play/pause
 * buttons, and playlist-manager broadcasts swap in a loaded or expanded playlist. Shuffle and
 * repeat choices live in shared preferences. Row context menus lead through permission checks to
 * ringtone setting, cache actions, sharing and a track info dialog, and a background task keeps
 * cache states in line with the list.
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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elsadex.suarakutilangpikat2018.offline.AudioService.PlayerState;
import com.elsadex.suarakutilangpikat2018.offline.CacheItem.CacheState;
import com.elsadex.suarakutilangpikat2018.offline.Playlist.RepeatMode;
import com.elsadex.suarakutilangpikat2018.offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control strip and as the adapter's row click and
 * long-click listener, so every user action on the list or controls arrives in this class.
 */
public class Audio294452 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ItemLongClickListener {
    /**
     * Theme index used for the fallback share label; -1 means not resolved yet, and onCreate fills
     * it from ResourceLabels once, so a value set earlier is kept.
     */
    int themeIndex = -1;

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent screen can
     * be reached from this activity.
     */
    private static AndromoActivity.ParentChecker
        parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Swatch colour painted on the control strip; it is only assigned when onToolbarSwatchReady
     * gets a value other than -1.
     */
    private int toolbarColor;

    /**
     * Last text put in the title view, kept even when the view is not found; saved and restored
     * with instance state and compared against the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;

    /**
     * Reference taken from the LocalBinder when the player service connects; null before the first
     * connection and after onDestroy, so nearly every use checks it first. A disconnect leaves the
     * reference in place and only clears serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache service's connect and disconnect callbacks or onStop's unbind.
     */
    private boolean cacheBound;
    /**
     * Set from the cache binder on connect; when null, download and delete actions fall back to
     * sending intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one reconciliation pass is kept here; startCacheSync cancels the previous one before
     * replacing it, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once when dialog 2 is first created; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog; 0 for a freshly fetched track, the saved value after
     * recreation, applied by a posted scrollTo when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the dialog text between the fetch and each showing, and are saved
     * and restored so an open dialog can be rebuilt after recreation; an empty or null field hides
     * its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog 3 is up; saved as a parcelable
     * so the fetch can restart after rotation, and cleared once results arrive or the dialog is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch for track info; kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri compared in hasNewErrorHtml: a live stream whose uri equals it skips the network fetch
     * and shows empty stream info. Declared volatile, so a write made on another thread is seen
     * here; it is saved under the "LastBad7Html" key.
     */
    volatile String lastErrorHtml;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
     * permission answer; -1 in either means nothing is pending, and every outcome path resets both
     * to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * True when the playlist is built by Audio294452_PlaylistManager rather than straight from
     * resources; gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and clears the
     * flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Refresh action item; null when the menu has not been built or refresh was removed, in which
     * case spinner requests are held in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu shows the
     * spinner when it sees this set, and it survives recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set only for expandable playlists.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; it can be a different object from the service's playlist, and
     * isSameAs comparisons decide whether controls act on the service or only on this list.
     */
    private Playlist playlist;

    private AudioCacheStore cacheLoader;

    /**
     * Views looked up lazily with findViewById; onStop nulls trackTitleView and seekBar so they
     * are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast so rapid messages replace the text instead of queueing.
     */
    private Toast toast = null;
    /**
     * ARGB white with 0xDF alpha until applyToolbarColors resolves theme or swatch colours;
     * primary tints the play controls and text, accent tints the shuffle and repeat indicators.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int accentTint = 0xDFFFFFFF;

    /**
     * bindService marks serviceBindRequested, and only the connection callback sets serviceBound;
     * onStart binds only when both are false, and onStop unbinds whenever a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gate the context-menu entries and their handlers; all start true here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retainingConfig;

    /**
     * Visibility the next blink tick applies to the current time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built it; used to move
     * dialog changes out of the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks are ignored until the time view has been looked up; the flag flips after each
            // tick, so starting from false the first tick hides the text, the second shows it, and
            // so on.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final void onItemSelected(int index) {
        // A negative index such as RecyclerView.NO_POSITION (-1) is ignored instead of being
        // passed to playTrackAt.
        if(index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share sentence for one track. With a title, non-empty artist, album and year
     * follow in brackets in that order, comma separated; without a title the uri stands alone and
     * no metadata is added. Example: title "Song", artist "Ann", empty album, year "1999" gives
     * "Song (Ann, 1999)", and if showsUri is true a space and the uri follow. A null item formats
     * listening_to with an empty string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if(item != null) {
            s = item.title;
            if(s == null || s.length() == 0) {
                s = item.uri;
                if(s == null || s.length() == 0) {
                    s = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = (artist != null && artist.length() > 0);
                boolean includeAlbum = (album != null && album.length() > 0);
                boolean includeYear = (year != null && year.length() > 0);
                if(includeArtist || includeAlbum || includeYear) {
                    s += " (";
                    if(includeArtist) {
                        s += artist;
                        if(includeAlbum) {
                            s += ", " + album;
                        }
                        if(includeYear) {
                            s += ", " + year;
                        }
                    } else if(includeAlbum) {
                        s += album;
                        if(includeYear) {
                            s += ", " + year;
                        }
                    } else if(includeYear) {
                        s += year;
                    }
                    s += ")";
                }
                if(item.showsUri()) {
                    if(s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null) {
            if(playlist.isValidIndex(index)) {
                AudioItem item = playlist.itemAt(index);
                if(item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if(notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if(alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if(shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if(index != ListView.INVALID_POSITION) {
            switch(item.getGroupId()) {
                // Groups 14 and 15 both start playback of the chosen row exactly as a row tap
                // does.
                case 14:
                {
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15:
                {
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // Stop (17) and pause (16) act only when the service is playing this same playlist
                // and the row is its current track; startPosition and play-when-ready are reset
                // before the intent is sent.
                case 17:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 16:
                    if(audioService != null && playlist != null) {
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds the current track to the start and zeroes its cache count; for another
                // row only the count is reset, and only when the cache service is bound. The list
                // is redrawn whenever a count changed, so row indicators show the change.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean updateIndicator;
                        if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.setItemCount(playlist.itemUriAt(index), 0);
                            }
                            updateIndicator = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.setItemCount(playlist.itemUriAt(index), 0);
                            updateIndicator = true;
                        } else {
                            updateIndicator = false;
                        }
                        if(updateIndicator) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Queues a download of a remote, non-live track without autoplay, directly when
                // the cache service is bound, otherwise through a DOWNLOAD intent carrying the uri
                // and an AUTOPLAY extra of false; local files and live streams are skipped.
                case 12:
                    if(playlist != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if(item2 != null) {
                            if(item2.isRemote()) {
                                if(!item2.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.download(item2.uri, false, false);
                                    } else {
                                        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Same as group 12 but asks the cache to start playing once downloaded: the direct
                // call passes true as its last argument and the intent's AUTOPLAY extra is true.
                case 11:
                    if(playlist != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if(item2 != null) {
                            if(item2.isRemote()) {
                                if(!item2.type.isLiveStream()) {
                                    if(audioCacheService != null) {
                                        audioCacheService.download(item2.uri, false, true);
                                    } else {
                                        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", item2.uri);
                                        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if(playlist != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if(item2 != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // for this group.
                case 13:
                    if(playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if(item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                // Remembers the row and shows progress dialog 3; its onPrepareDialog starts the
                // actual fetch for pendingTrackItem.
                case 6:
                    if(playlist != null) {
                        AudioItem item2 = playlist.itemAt(index);
                        if(item2 != null) {
                            pendingTrackItem = item2;
                            showDialog(3);
                        }
                    }
                    break;
                // Setting a system sound needs write-settings access first (granted on a system
                // screen from Android 6.0 on) and then storage permission;
                // handleSettingsPermission leads to that screen and onActivityResult resumes with
                // the storage step.
                case 1:
                    if(ringtoneAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            handleSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if(notificationAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            handleSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if(alarmAllowed) {
                        if(canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            handleSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares a plain-text description of the row; if describeItem produced nothing,
                // the app's theme label is used instead. No chooser is wrapped around the send
                // intent.
                case 4:
                    if(shareAllowed) {
                        Intent intent = null;
                        AudioItem item2 = null;
                        if(playlist != null) {
                            item2 = playlist.itemAt(index);
                            if(item2 != null) {
                                String statusText = describeItem(item2);
                                if(statusText.length() == 0) {
                                    statusText = getString(R.string.listening_to, ResourceLabels.labelFor(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Stores the group and row, then either applies the sound at once when storage permission is
     * already granted, or asks for it. The group number doubles as the permission request code, so
     * onRequestPermissionsResult maps codes 1 to 3 back to the same sound types.
     */
    private void handleStoragePermission(final int group, int item) {
        pendingPermissionRequest = group;
        pendingItemIndex = item;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a confirm dialog explains why first; only its
            // positive button makes the request, and any other button or cancel clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field value at click time, which still holds the group
                                // recorded above.
                                ActivityCompat.requestPermissions(Audio294452.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, group);
            }
        } else {
            // A group outside 1 to 3 applies nothing but still clears the pending fields.
            switch(group) {
                case 1:
                    setItemAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if(grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if(grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending group and row, then on OK opens the system write-settings screen for
     * this package with request code 50; onActivityResult picks up from there.
     */
    private void handleSettingsPermission(final int group, int item) {
        pendingPermissionRequest = group;
        pendingItemIndex = item;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        String packageName = "com.elsadex.suarakutilangpikat2018.offline";
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 write-settings access comes with the install, so the check only applies
     * from API 23 on.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if(request == 50) {
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1) {
                    if(pendingItemIndex != -1) {
                        handleStoragePermission(pendingPermissionRequest, pendingItemIndex);
                    }
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelListener covers back presses and touches outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Counts the device as a phone when no TelephonyManager is returned; only a phone type of
     * NONE, as on a Wi-Fi-only tablet, yields false.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telService != null) {
            int phoneType = telService.getPhoneType();
            telephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephony;
    }

    /**
     * Checks that external storage is mounted, the row exists and is not a live stream, then hands
     * the item, the playlist folder and the sound type to SetRingtoneService, which does the
     * copying and registering. Each failed check shows a toast instead.
     */
    private void setItemAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(index)) {
                    item = playlist.itemAt(index);
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String label = getSoundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, label);

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed on any device.
                        if(hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String label = getSoundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, label);

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other value throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        String label;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294452_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected boolean isParentReachable() {
        // The decision is left to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean toolbarEnabled = true;
        return toolbarEnabled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio294452_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); // one day
            }
        }
    }

    /**
     * Pause shows only while playing and the service's playlist is the shown one; otherwise play
     * shows. Exactly one of the two is visible, and each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = true;
        if(!playing || !isPlayingCurrentPlaylist()) {
            showPause = false;
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        state.putString("LastBad7Html", lastErrorHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    state.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * False for a null uri or one equal to lastErrorHtml, in which case dialog 3 shows empty
     * stream info instead of fetching.
     */
    private boolean hasNewErrorHtml(String uriString) {
        return (uriString != null && !uriString.equals(lastErrorHtml));
    }

    /**
     * Fills the dialog fields for a live stream. The empty sentinel is compared by identity, so
     * only ShoutcastInfo.empty() itself counts as no data. Example: title "Radio" with station "X"
     * becomes "Radio", two line breaks, then "X". The stream block lists online or offline,
     * current and unique listeners, peak, maximum and bitrate on separate lines; artist, album and
     * year are blanked so their sections hide.
     */
    private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        String nl = System.getProperty("line.separator");
        if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if(shoutcastInfo.stationName().length() > 0) {
                trackInfoTitle = trackItem.title + nl + nl + shoutcastInfo.stationName();
            } else {
                trackInfoTitle = trackItem.title;
            }
            trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    + nl + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
            ;
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Clears the fetch fields first so the progress dialog's cancel listener has nothing to abort.
     * The rest is posted to the handler, which runs it on the activity's thread, where the
     * progress dialog is removed before the info dialog is filled and shown from the top.
     */
    private void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only when bound and the service's playlist is the shown one by isSameAs; many controls
     * use this to choose between driving the service and changing just the shown list.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isCurrentlyShowing = false;
        if(audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            isCurrentlyShowing = playlist.isSameAs(audioPlaylist);
        }
        return isCurrentlyShowing;
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                    // Falls back to track 0 when no playlist is loaded yet.
                    int trackIndex = 0;
                    if(playlist != null) {
                        trackIndex = playlist.currentIndex();
                    }
                    intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.actionPause(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if(id == R.id.prev) {
                // With the service on this playlist, previous and next go to the service;
                // otherwise only the shown selection moves and the list is redrawn, without
                // starting playback.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.actionPrevious(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.actionNext(), null, this, audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles from the stored preference rather than the playlist field, so the button
                // follows what the menu shows.
                ShuffleMode current = getShuffleModePref();
                if(current == ShuffleMode.SEQUENTIAL) {
                    String msg = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(ShuffleMode.SHUFFLE, msg);
                } else {
                    String msg = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, msg);
                }
            } else if(id == R.id.indicator_repeat) {
                RepeatMode current = getRepeatModePref();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                switch(current) {
                    case OFF:	setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK: setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use the accent tint; SHUFFLE keeps
     * the current drawable and switches to the primary tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the shown playlist and shuffles it when turning shuffle on. The service's
     * playlist gets the same mode but is shuffled here only when there is no shown playlist or its
     * tracks do not match the shown one, so a matching list is not shuffled a second time.
     */
    private void setPlaylistMode(ShuffleMode shuffleMode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if(audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                boolean forceShuffle = false;
                if(playlist != null) {
                    forceShuffle = !audioPlaylist.matchesTracks(playlist);
                } else {
                    forceShuffle = true;
                }
                if(forceShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Stored with commit, so the write finishes before the toast; getShuffleModePref reads
        // this key back.
        SharedPreferences prefs = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so they change the mode without a toast.
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and unknown modes use the plain icon with the
     * accent tint, ALL_TRACKS the plain icon with the primary tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service and the shown playlist, refreshes the indicator and stores the mode name
     * under REPEAT_MODE, so all three stay in step.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reuses one Toast and resets its text before showing it, so quick successive taps replace the
     * message instead of stacking toasts.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before any connection callback, so on a first start it finds no service and
        // disables the seek bar; connection later refreshes it.
        updateSeekBar();
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service hands itself out through the LocalBinder's reference, so calls below go
            // straight to the service object.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            // A paused service makes the time text blink as soon as the screen reconnects.
            if(audioService.getPlayerState() == PlayerState.Paused) {
                startBlink();
            }
            // If the service already holds a non-empty playlist that is the shown one, the
            // activity adopts the service's object so both share index and modes; if the service
            // holds none or an empty one, it receives the shown playlist. A different non-empty
            // playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayWhenReady(false);
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators follow stored preferences, not the playlist objects.
            ShuffleMode shuffleMode = getShuffleModePref();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = getRepeatModePref();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Loading the cache index file comes before the first sync pass, which reads cache
            // entries through this service.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestLoad("Audio294452_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio294452_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is undone too; onStart bound
        // both services.
        if(serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these cached views makes the next updateSeekBar and title update look them up
        // again; hiding the spinner also clears any spinner request still waiting for the menu.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio294452_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own layout file instead of
            // taking a new one.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value already set is kept.
        if(themeIndex == -1) {
            themeIndex = ResourceLabels.themeIndexFor(this);
        }
        boolean restoreTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An open or pending info dialog counts as track info to restore, which later changes
            // the load's maximum age.
            restoreTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // When the manager is already loading, typically after a rotation, no second load starts;
        // expandability is computed only on a fresh launch, and the spinner shows if the manager
        // is expanding.
        if(Audio294452_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294452_track_types, R.array.Audio294452_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio294452_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // An expandable list is loaded from the saved file, accepted if under one day old
            // (86,400,000 ms); with track info to restore the maximum age passed is 0 instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294452_track_types, R.array.Audio294452_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 24 * 60 * 60 * 1000L; // one day
                if(showingTrackInfo || restoreTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A fixed list is built from the file, title, description and type arrays and
                // stored under this screen's folder, taking its modes from preferences and
                // recording this class name so goto_current_track can return here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storagePath = "Audio294452/playlist_776270_245788_294452";
                builder = builder.withResources(this, R.array.Audio294452_track_files, R.array.Audio294452_track_titles, R.array.Audio294452_track_descriptions, R.array.Audio294452_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModePref();
                builder.repeatMode = getRepeatModePref();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch yet, so tints come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Hands the manager a playlist holding only settings (folder, modes, class name) through its
     * static setter, then sends EXPAND with the resource array ids and the JSON file name.
     * SAVE_AFTER_EXPANDING asks for a save afterwards; the result arrives as a PLAYLIST_EXPANDED
     * or ERROR broadcast, which hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294452_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storagePath = "Audio294452/playlist_776270_245788_294452";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.className = getClass().getName();
        Audio294452_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294452_track_files);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294452_track_titles);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294452_track_descriptions);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294452_track_types);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME", "Audio294452_playlist.json");
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * saved by savePlaybackState (0 when none was saved).
     */
    private void refreshPlaylistView() {
        if(recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294452);
                recyclerView.setAdapter(listAdapter);
           } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences stateInfo = getPreferences(Context.MODE_PRIVATE);
            if (stateInfo != null) {
                int listIndex = stateInfo.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A requested refresh starts track 0 only when the service is stopped, or paused on a
            // different playlist; a service playing or paused on this list is left alone.
            if (pendingRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private RepeatMode getRepeatModePref() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatModePref for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getShuffleModePref() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.elsadex.suarakutilangpikat2018.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the playlist's player
     * state and current index in this activity's own preferences, which refreshPlaylistView reads
     * back for scrolling.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int curListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curListIndex == RecyclerView.NO_POSITION) {
                curListIndex = 0;
            }
            SharedPreferences stateInfo = getPreferences(Context.MODE_PRIVATE);
            if(stateInfo != null) {
                SharedPreferences.Editor editor = stateInfo.edit();
                if(editor != null) {
                    editor.putInt("listIndex", curListIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the JSON file if it is within maxAgeMillis and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver turns the latter into an expand.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.LOAD", null, this, Audio294452_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME", "Audio294452_playlist.json");
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here means the scroll position is kept whichever way the screen is left.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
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
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null) {
                MenuItem shuffleOptionItem = null;
                ShuffleMode shuffleMode = getShuffleModePref();
                if(shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleOptionItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleOptionItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if(shuffleOptionItem != null) {
                    shuffleOptionItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                MenuItem repeatModeItem = null;
                RepeatMode repeatMode = getRepeatModePref();
                switch(repeatMode) {
                    case OFF:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    default:
                        repeatModeItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // The playing playlist's className names the screen that shows it.
                Playlist currentPlaylist = (audioService != null && audioService.hasTrack()) ? audioService.getPlaylist() : null;
                if(currentPlaylist == null || currentPlaylist.currentIndex() == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else if(getClass().getName().equals(currentPlaylist.className)) {
                    // Scrolls the current track to the top of the list, offset 0.
                    layoutManager.scrollToPositionWithOffset(currentPlaylist.currentIndex(), 0);
                } else {
                    // The current track belongs to another screen, which is opened by the class
                    // name stored in its playlist.
                    startActivity(new Intent().setClassName(this, currentPlaylist.className));
                }
                handled = true;
                break;
            case R.id.share:
                // Share text is built from the service's current title unless it is empty or the
                // no_track placeholder; otherwise from the shown playlist's current item;
                // otherwise from the theme label.
                String statusText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getCurrentTitle();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if(item2 != null) {
                        if(item2.showsUri()) {
                            if(statusText.length() > 0) {
                                statusText += " ";
                            }
                            statusText +=item2.uri;
                        }
                    }
                } else if(playlist != null && playlist.currentIndex() != -1) {
                    AudioItem item2 = playlist.currentItem();
                    statusText = describeItem(item2);
                }
                if(statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ResourceLabels.labelFor(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so the base class also gets the item after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Handled even without a bound service, so stop never reaches the base class.
            case R.id.stop:
                if(audioService != null) {
                    Intent intent2 = new Intent(audioService.actionStop(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int item) {
                        // OK and cancel both clear the flag and drop keep-screen-on.
                        showingTrackInfo = false;
                        updateWakeLock();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        showingTrackInfo = false;
                        updateWakeLock();
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancels only a running fetch; with no task the dialog closes without
                        // side effects.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // An empty title still shows a placeholder rather than hiding the title
                        // row.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // right away could clamp against the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For id 3 the fetch starts here. Live streams use TrackInfoLoader unless the uri
            // matches lastErrorHtml; other tracks read tags from the bundled asset or the remote
            // file, and the listener fills the fields and opens dialog 2.
            final AudioItem trackItem = pendingTrackItem;
            if(trackItem != null) {
                if(trackItem.type.isLiveStream()) {
                    if(hasNewErrorHtml(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        TrackInfoLoader trackInfoLoader = new TrackInfoLoader(new Audio294452TrackInfoLoaderListener(this, trackItem));
                        trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackMetadataCallback listener = new TrackMetadataCallback() {
                        @Override
                        public void onMetadataRead(TrackMetadata metadata) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // A null metadata result is treated as empty tags, so the title and
                            // description fall back to the playlist item's own values.
                            TrackMetadata tags = metadata != null ? metadata : new TrackMetadata();
                            // A non-empty tag title wins over the item title; artist, album and
                            // year come straight from the tags and may be null, which hides their
                            // sections.
                            trackInfoTitle = (tags.title != null && tags.title.length() > 0) ? tags.title : trackItem.title;
                            trackInfoArtist = tags.artist;
                            trackInfoAlbum = tags.album;
                            trackInfoYear = tags.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = (tags.description != null && tags.description.length() > 0) ? tags.description : trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask trackInfoLoader = new AssetTrackInfoTask(listener);
                        trackInfoTask = trackInfoLoader;
                        try {
                            String assetPath = trackItem.uri;
                            // After a rotation the playlist may still be loading; it lives in this folder.
                            String folder = playlist != null ? playlist.folder : "Audio294452/playlist_776270_245788_294452";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            trackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // A missing asset ends the fetch and posts
                            // Audio294452BasicTrackInfoTask for this track to the handler instead
                            // of leaving the progress dialog up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio294452BasicTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask trackInfoLoader = new RemoteTrackInfoTask(listener);
                        trackInfoTask = trackInfoLoader;
                        trackInfoLoader.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Without a pending item, for example when the progress dialog is restored after
                // its fetch ended, the dialog is simply removed again.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        if(toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            final LinearLayout controlStrip = (LinearLayout)findViewById(R.id.music_controls);
            if(controlStrip != null) {
                controlStrip.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentSwatch);
    }

    /**
     * With -1 the primary tint comes from the toolbar theme's primary colour, otherwise from the
     * swatch. The accent tint starts as the primary and is replaced by the theme's accent colour,
     * with the primary passed as its fallback; both then tint every control in the strip.
     */
    private void applyToolbarColors(int accentSwatchDefault) {
        if(accentSwatchDefault == -1) {
            int resId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
            if(resId != 0) {
                primaryTint = ThemeAttrs.primaryColorFromStyle(ThemeAttrs.resolveThemeStyle(this, resId));
            }
        } else {
            primaryTint = accentSwatchDefault;
        }
        accentTint = primaryTint;
        int resId = ThemeAttrs.resolveThemeRes(this, R.attr.toolbar_theme);
        if(resId != 0) {
            accentTint = ThemeAttrs.accentColorFromStyle(ThemeAttrs.resolveThemeStyle(this, resId), primaryTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleIcon = (TextView)findViewById(R.id.track_title);
        if(titleIcon != null) {
            titleIcon.setTextColor(primaryTint);
        }
        TextView currentIcon = (TextView)findViewById(R.id.time_current);
        if(currentIcon != null) {
            currentIcon.setTextColor(primaryTint);
        }
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalIcon = (TextView)findViewById(R.id.time_total);
        if(totalIcon != null) {
            totalIcon.setTextColor(primaryTint);
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Clears the finished fetch, so cancelling the progress dialog finds nothing to abort.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Keeps the screen on while the track info dialog shows.
     */
    void updateWakeLock() {
        if(showingTrackInfo) {
            // The flag sits on the activity window, so it lasts until this method runs again with
            // showingTrackInfo false.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The info fields hold a new track, so the dialog opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Goes through showTrackInfo, which posts its work to the handler, so stream info delivered
     * from any thread is shown on the activity's thread.
     */
    void showShoutcastInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Starts a new cache pass, replacing one still running.
     */
    private void startCacheSync() {
        // cancel(true) asks a running pass to stop; its loops check isCancelled on each row and
        // its result is skipped.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The pass reads the playlist and both services through this field.
        cacheSyncTask.instance = this;
        cacheSyncTask.execute();
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state still has the latest
        // title.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the shown playlist to the row, then takes the item from the adapter, so a row the
     * adapter cannot return starts nothing. The shown playlist is given to the service and a play
     * intent carries the index.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.itemAt(index);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(audioService.actionPlay(), null, this, audioService.getClass());
                intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.extra.TRACK_INDEX", index);
                startService(intent);

                // Forgetting the title view lets updateSeekBar set the new track's title.
                trackTitleView = null;
                // If the connection has dropped, the play intent is also used to bind again;
                // otherwise the seek bar refreshes from the live service.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise the request is remembered
     * for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlink() {
        if(blinkTimer != null) {
            blinkTimer.startBlink();
        }
    }

    /**
     * Stopping needs the time view, and it is forced visible afterwards so a stop mid-cycle does
     * not leave the time hidden.
     */
    private void stopBlink() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stopBlink();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False when the cache service is unbound or the uri is null or empty; otherwise the file at
     * the cache's path for the uri is checked on disk.
     */
    private boolean cacheFileExists(String uriString) {
        return audioCacheService != null && uriString != null && uriString.length() > 0 && new File(audioCacheService.getPath(uriString)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.trace();
                // When the service's list already equals the shown one, only the player state is
                // copied. A list that is not the same as the new one makes the method return
                // without handing it over.
                if(!servicePlaylist.isEqualTo(playlist)) {
                    if(!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    // When the service has no index, or its index no longer points at the item it
                    // is playing, the item is searched in the new list, first as an item and then
                    // by uri; for example, a track at index 3 that moved to index 5 selects 5.
                    if(index == -1 || !AudioItem.isSameItem(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's own selection.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the rows show playing or paused for the right track.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks up the seek bar on every call and enables it only when the service plays the shown
     * playlist. With a track loaded, the bar's maximum is the duration and both time labels are
     * set, using "0:00" when position or duration is -1; while playing, a progress tick is
     * scheduled one second later.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only user drags seek, and only when the
                // service is on this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The buttons are updated only in the enabled branch; a disabled bar leaves them
                // as they were.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and time label once per second and reschedules itself only while playing, so a
     * pause ends the chain and updateSeekBar restarts it. A -1 position is passed to setProgress,
     * which clamps to 0, with "0:00" shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Ignores every broadcast while the service plays a different playlist, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(isPlayingCurrentPlaylist()) {
                if ("com.elsadex.suarakutilangpikat2018.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.STATE");

                    // The state extra is parsed with valueOf, so it must name a PlayerState
                    // constant exactly.
                    switch(PlayerState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        // Preparing shows the new title and the pause button and resets the bar
                        // and time to zero before playback begins.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // A stop blanks the title unless it already shows the no_track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Each state change redraws the rows and starts a new cache pass so row
                    // indicators match the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    if(audioCacheService != null) {
                        startCacheSync();
                    }
                } else if("com.elsadex.suarakutilangpikat2018.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if(seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int pos = intent.getIntExtra("com.elsadex.suarakutilangpikat2018.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if("com.elsadex.suarakutilangpikat2018.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string; while stopped, a title other than
                    // no_track is replaced by an empty one.
                    if(nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if(audioService != null) {
                            if (audioService.getPlayerState() == PlayerState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }  else if("com.elsadex.suarakutilangpikat2018.offline.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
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
            if ("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.elsadex.suarakutilangpikat2018.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the shown one, takes
     * the stored shuffle and repeat modes, is matched up with the service and redrawn. A missing
     * saved file leads to an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean startPlaying = false;
            String action = intent.getAction();
            if("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                startPlaying = true;
                // Decided against the old shown playlist before it is replaced: the new list goes
                // to the service only when it is bound and holds no playlist or this same one.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlaying = false;
                }

                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();

                Playlist loadedPlaylist = Audio294452_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // A loaded list is written back through the manager; the expanded branch does
                    // not do this because the expand request already asked for a save.
                    savePlaylist();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the seek bar and restarts the blink if the service is paused on
                    // this list.
                    updateSeekBar();
                    if(audioService != null && isPlayingCurrentPlaylist()) {
                        if(audioService.getPlayerState() == PlayerState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                startPlaying = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlaying = false;
                }

                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();

                Playlist loadedPlaylist = Audio294452_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            } else if("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.STATUS");
                if(errorStatus != null) {
                    // The status extra is parsed with valueOf; only ERROR_EXPANDING has an effect,
                    // hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch(playlistStatus) {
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

    /**
     * The playlist travels through the manager's static setter rather than the intent, and is
     * written to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.SAVE", null, this, Audio294452_PlaylistManager.class);
        intent.putExtra("com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME", "Audio294452_playlist.json");
        Audio294452_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Compares each playlist row with its cache entry off the main thread and reports whether
     * anything changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio294452 instance;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean modified = false;
            if(instance.playlist != null && instance.audioCacheService != null) {
                // Both settings are read once per pass.
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                Playlist pl = instance.playlist;
                if (instance.audioService != null) {
                    boolean isCurrentlyPlaying = pl.isSameAs(instance.audioService.getPlaylist());
                    // The empty item stands in when the service plays another list, so no row
                    // matches it.
                    AudioItem currentItem = AudioItem.empty();
                    if (isCurrentlyPlaying) {
                        currentItem = instance.audioService.getCurrentItem();
                    }
                    boolean matches = false;
                    int size = pl.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = pl.itemAt(i);
                        if (item != null) {
                            String uriString = item.uri;
                            matches = item.matchesItem(currentItem);
                            if (instance.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = instance.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    // A cached flag stays set only when auto-delete is on and the
                                    // file exists; with auto-delete off, every cached entry is
                                    // marked not cached.
                                    boolean exists = autoDelete && instance.cacheFileExists(uriString);
                                    if (!exists) {
                                        instance.audioCacheService.setCached(uriString, false);
                                        modified = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // A QUEUED entry with auto-download on starts a download when the
                                // track is remote and not live. Otherwise a PLAYING or STREAMING
                                // entry that is not the current track of this playing list is set
                                // back to STOPPED.
                                if (!autoDownload || state != CacheState.QUEUED) {
                                    if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                        if (!isCurrentlyPlaying || !matches) {
                                            instance.audioCacheService.setStatus(uriString, CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                } else {
                                    if (item.isRemote()) {
                                        if (!item.type.isLiveStream()) {
                                            instance.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                            }
                            // The current track's status mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentlyPlaying && matches) {
                                if (instance.audioService.isPlaying()) {
                                    if (instance.audioService.isStreaming()) {
                                        instance.audioCacheService.setStatus(uriString, CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        instance.audioCacheService.setStatus(uriString, CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (instance.audioService.isPaused()) {
                                    instance.audioCacheService.setStatus(uriString, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only cached flags are checked, since there is no
                    // current track to compare with.
                    int size = pl.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = pl.itemAt(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (instance.audioCacheService.contains(uriString)) {
                                CacheItem cacheItem = instance.audioCacheService.getItem(uriString);
                                if (cacheItem.cached) {
                                    boolean exists = autoDelete && instance.cacheFileExists(uriString);
                                    if (!exists) {
                                        instance.audioCacheService.setCached(uriString, false);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (instance.playlist != null) {
                    AudioCacheService cacheService = instance.audioCacheService;
                }
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // A cancelled pass or one that changed nothing leaves the list as drawn.
            if(!isCancelled() && modified && instance.recyclerView != null) {
                RecyclerView.Adapter adapter = instance.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
