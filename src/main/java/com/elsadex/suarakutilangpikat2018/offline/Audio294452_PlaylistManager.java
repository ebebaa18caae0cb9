/*
 * Runs playlist load, expand, save and cancel requests on the worker thread of an IntentService
 * and reports each outcome as a broadcast. Every phase is recorded in a status that is kept both
 * in a field and in a private SharedPreferences file, so other components can poll it through the
 * static helpers. A successful load or expand publishes its result in the static current playlist,
 * which later expand and save requests read. Cancel requests are acted on in onStartCommand on the
 * main thread, which sets flags on the running loader or builder that the worker checks once its
 * call returns.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio294452_PlaylistManager extends IntentService {
    // ===========================================================
    // Constants
    // ===========================================================
    // Actions
    private static final String ACTION_EXPAND = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.EXPAND";
    /**
     * Each action string selects one branch of onHandleIntent, while the cancel action takes
     * effect earlier, in onStartCommand.
     */
    private static final String ACTION_SAVE = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.action.CANCEL";

    // Extras
    public static final String EXTRA_FILES_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILES_RES_ID";
    /**
     * These four extras name string-array resources that the expand branch reads with
     * getStringArray, and a missing one reads as 0.
     */
    public static final String EXTRA_TITLES_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the status name on error and not-loaded broadcasts, so receivers can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.STATUS";
    /**
     * A long that defaults to 86400000 when absent, and a value of 0 or below turns off the age
     * check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elsadex.suarakutilangpikat2018.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Broadcasts
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager.broadcast.ERROR";
    /**
     * This preference file and key hold the name of the last status set by setStatus, which
     * loadStatus reads back.
     */
    private static final String PLAYLIST_MANAGER_PREF_FILE = "com.elsadex.suarakutilangpikat2018.offline.Audio294452.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREF_STATUS_KEY = "STATUS";
    // ===========================================================
    // Fields
    // ===========================================================

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder in use are kept in fields so that a cancel request or onDestroy can
     * reach the running operation.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Only onStartCommand assigns this flag, setting it to true, so after one cancel it stays true
     * for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder builder;

    // This is shared among instances of this class and outside components
    private static Playlist currentPlaylist;

    // ===========================================================
    // Constructors
    // ===========================================================
    public Audio294452_PlaylistManager() {
        // Names the worker thread on which onHandleIntent runs.
        super("Audio294452_PlaylistManager");
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preference file or key is absent, and otherwise converts the stored
     * name back with valueOf, which would throw IllegalArgumentException for a name that is not a
     * constant of the enum.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (pref != null && pref.contains(PLAYLIST_MANAGER_PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(pref.getString(PLAYLIST_MANAGER_PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading here as well.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // sometimes saving is part of expanding
    }

    // ===========================================================
    // Methods
    // ===========================================================
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so a missing or empty filename
                // still ends as ERROR_LOADING with an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours

                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is tested before the result, so a cancelled load is reported as
                    // CANCELLED_LOADING even though loadPlaylist returned null.
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast goes out, so
                            // receivers calling getPlaylist see the new playlist, and the status
                            // stays FRESH as loadPlaylist set it.
                            setPlaylist(loadedPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expanding needs a playlist that is already loaded, and without one the else
                // branch reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist loadedPlaylist = getPlaylist();
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra is true and the filename is not empty,
                    // and a null filename passes this test, in which case savePlaylist ends with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder starts from the loaded playlist's id and title, then
                            // copies its metadata, so the expanded playlist keeps them and gains
                            // the tracks from the four arrays.
                            builder = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);

                            if (builder != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);


                                builder.dateCreated = loadedPlaylist.dateCreated;
                                builder.description = loadedPlaylist.description;
                                builder.version = loadedPlaylist.version;
                                builder.composer = loadedPlaylist.composer;
                                builder.className = loadedPlaylist.className;

                                // Assigning the builder to the field beforehand lets a cancel
                                // request during addTracks or build reach it, and a null result is
                                // handled below.
                                playlist  = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled build is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING, and only once.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null && !cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The expanded playlist replaces the current one before the broadcast,
                        // which carries the playlist id.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // so EXPANDED does not remain the stored status when a save follows.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever playlist is current, and if none has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist( getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This is handled in onStartCommand()
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING, and otherwise writes
     * through a loader that wraps the playlist. A successful write yields SAVED and a saved
     * broadcast, while any IOException falls through to ERROR_SAVING and an error broadcast naming
     * the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Replacing the storage field makes onDestroy see this save, and onDestroy leaves it
        // running while the status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
            return;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then the preference is written with commit, which writes
     * synchronously, so a component that polls loadStatus after a broadcast sees the status the
     * broadcast reports.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREF_FILE, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREF_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the file is young
     * enough. The outcome is recorded as FRESH, STALE, NOT_FOUND or ERROR_LOADING, and a cancelled
     * load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return null;
        }
        try {
            // The time is taken before the load, so age is measured from when the request began.
            long now = System.currentTimeMillis();
            storage.load( this, filename);

            // A cancelled load returns null and leaves the status unchanged, at LOADING when
            // called from onHandleIntent; a failed one returns null with ERROR_LOADING.
            if (storage.hasFailed() && !storage.isCancelled()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if (!storage.isCancelled()) {
                // For example, with now at 1,000,000 and dateCreated at 900,000, the age is
                // 100,000, which does not exceed the default of 86,400,000, so the result is
                // FRESH. A dateCreated later than now gives a negative age and counts as STALE.
                long ageOfFile = (now - storage.dateCreated);
                if (maxAgeMillisec > 0) {
                    if (ageOfFile < 0 || ageOfFile > maxAgeMillisec) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else {
                    playlist = storage.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Sends the current status name with every error, and adds the filename or playlist id only
     * when it is not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread even while the worker is busy, so cancellation has to act here
        // rather than wait for its turn in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    // Setting the operation to CANCEL is how the running loader is told to stop,
                    // and isCancelled later reflects it.
                    storage.operation = Playlist.PlaylistLoader.StorageOperation.CANCEL;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // The intent is still passed to super below, so it is queued as well and does
                // nothing when onHandleIntent reaches it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished storage operation unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.operation = Playlist.PlaylistLoader.StorageOperation.CANCEL;
        }
        // A builder that is pending or running is cancelled whatever the status is, unlike
        // storage, which is spared during a save.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
}
