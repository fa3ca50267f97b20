/*
 * An audio player screen that shows a playlist built from app resources and drives playback
 * through a bound AudioService, with downloads handled through a bound AudioCacheService. onCreate
 * either builds the playlist directly from resource arrays or asks Audio243525_PlaylistManager to
 * load or expand it; the manager's result comes back as a local broadcast. onStart binds both
 * services and registers four local receivers, and onStop undoes all of it after saving the
 * playlist. The `playlist` field is shared with the service: the player connection either adopts
 * the service's matching playlist or hands this one over. Row context menus route ringtone, share,
 * track-info, download and transport actions through onContextItemSelected, and shuffle and repeat
 * modes are kept in shared preferences.
 */
package com.mivorio.dev677517.app724106;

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

import com.mivorio.dev677517.app724106.AudioService.PlaybackState;
import com.mivorio.dev677517.app724106.CacheItem.CacheState;
import com.mivorio.dev677517.app724106.Playlist.AdvanceReason;
import com.mivorio.dev677517.app724106.Playlist.PlaylistMode;
import com.mivorio.dev677517.app724106.Playlist.PlaylistRepeatMode;
import com.mivorio.dev677517.app724106.Playlist.PlaylistShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the mode indicators, and
 * its own row-click and row-context-menu listener for PlaylistAdapter, so all user input arrives
 * through onClick, onItemClick, onCreateRowContextMenu and onContextItemSelected.
 */
public class Audio243525 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These three values serve three purposes at once: context-menu group ids for the ringtone
     * actions, runtime-permission request codes, and the value held in pendingRequestCode while a
     * permission flow is open, so they must stay distinct from the other group ids (4, 6 and 11 to
     * 19).
     */
    private static final int CHANGE_RINGTONE = 1;
    private static final int CHANGE_NOTIFICATION_SOUND = 2;
    private static final int CHANGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * ringtone request that was waiting on that permission.
     */
    private static final int ACTIVITY_REQUEST_CODE_SETTINGS_UPDATED = 50;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills a dialog for each of them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; despite its name, this one stores
     * refreshPending, the flag that restarts the refresh animation once the menu exists.
     */
    private static final String EXTRA_START_PLAYER_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION_ITEM = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";

    /**
     * Preference keys for the shuffle and repeat modes, whose values are stored as enum name()
     * strings and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean fallbackEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * The last text given to setTitleText, kept even when the title view is missing so that
     * onSaveInstanceState can store it and the "no track" comparisons in the receivers have
     * something to check.
     */
    private String statusText;
    /**
     * Filled in by playerConnection and cleared in onDestroy; nearly every method checks it for
     * null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * only unbinds when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started when the cache service connects and cancelled in onStop; it reads this activity's
     * fields from a background thread.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Inflated in onCreateDialog for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the track-info dialog. fillTrackInfo fills them, onPrepareDialog
     * shows them, and they travel through the instance bundle so the dialog looks the same after
     * the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set when the track-info menu entry is chosen,
     * consumed in onPrepareDialog, saved as "GettingTrackInfo", and cleared once the result is
     * shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by hasNewBadHtml to decide whether stream statistics must be
     * fetched again; volatile because it may be written from a thread other than the main one.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available;
     * refreshAdapter and the player connection reset it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, whose action view is expanded while the manager expands the
     * playlist. It is null when the menu has not been created yet or when the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a start request for the refresh animation made before the menu existed;
     * onCreateOptionsMenu honours it.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept at all; it is true only for an expandable playlist.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; it is cleared by the dialog's OK and cancel
     * handlers and saved across recreation so the dialog can come back.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheController cacheMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the resource id of the app name has not been looked up yet; onCreate fills it once.
     */
    int appNameResId = -1;
    /**
     * Ringtone request waiting on a permission: the CHANGE_* code and the track position, both -1
     * when nothing is pending. They survive the rationale dialog, the runtime-permission prompt
     * and the trip to the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the playback controls; applyThemeColors replaces this initial value once
     * the toolbar theme or swatch is known.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true while connected; bindRequested is true from the bindService call
     * onwards. Together they keep onStart from binding twice before the connection arrives and let
     * onStop unbind a bind that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean progressBlinkOn = false;
    /**
     * Created with the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on that thread, where dialogs can be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is played
     * once by refreshAdapter or the player connection and then reset to -1 so it is not replayed.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to the player service and reconciles the two playlists before any
     * auto-play runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder only carries a reference to the service, so the result of get() can be
            // null, which is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateProgressUi();
            // A service paused on this playlist makes the current time blink, just as a Paused
            // broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
                startTimeBlink();
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. A non-empty one
                // equal to this one (isSameAs) is adopted instead, so the activity and the service
                // share one object with the service's current index and state. A different
                // non-empty playlist in the service is left alone.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // The rows are rebound to the adopted object so the current-row highlight
                        // follows the service's copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the intent takes precedence over the general auto-play
                // flag; both are cleared so a reconnect after onStop and onStart does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when the service reference is null, because the modes come from
            // preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, loads its saved data, and starts a pass that reconciles row
     * cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The key is set before loadAndMerge runs, so the merge works against
            // "audio_cache.dat" when it reads this screen's own cache file.
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.loadAndMerge("Audio243525_cache.dat");
            // The rows' cache states are brought in line with the files and the player.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio243525.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the cache monitor together with the bound flag; cacheService itself is not
            // cleared here.
            cacheMonitor = null;
        }
    };

    /**
     * Each tick flips the current-time view. Starting with progressBlinkOn false, the first tick
     * hides the view and the next shows it again, giving a blink while playback is paused.
     */
    private BlinkController blinkTicker = new BlinkController(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and current-time text to the player's position, then reposts itself after
     * 1000 ms for as long as the service reports playing, so the loop ends by itself when playback
     * stops or pauses.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // -1 means no position is available: the bar gets -1, which the progress bar
                // clamps to its minimum, and the text shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" from whichever parts are non-empty,
     * appends the URI for remote items, and wraps the result in the listening_to string. Example:
     * title "Song", album "Live", no artist, year "1999" gives "Song (Live, 1999)". An item
     * without a title falls back to its URI, and a null item gives an empty insert.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String track = item.title;
            boolean haveAlbum = item.album != null && item.album.length() > 0;
            boolean haveArtist = item.artist != null && item.artist.length() > 0;
            boolean haveYear = item.year != null && item.year.length() > 0;
            // The parenthesis is added only if at least one of album, artist and year is present;
            // the nested branches keep the ", " separators only between parts that exist.
            if (haveAlbum || haveArtist || haveYear) {
                track += " (";
                if (haveAlbum) {
                    track += item.album;
                    if (haveArtist)
                        track += ", " + item.artist;
                    if (haveYear)
                        track += ", " + item.year;
                }
                else if (haveArtist) {
                    track += item.artist;
                    if (haveYear)
                        track += ", " + item.year;
                }
                else if (haveYear) {
                    track += item.year;
                }
                track += ")";
            }
            // Remote items get their URI after a space so the shared text points at the stream.
            if (item.isRemote())
                nowPlaying = (track.length() > 0) ? track + " " + item.uri : track + item.uri;
            else
                nowPlaying = track;
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second stage of a ringtone request, reached once write-settings access is available. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, first through a rationale dialog when the platform
     * advises one, and stops; onRequestPermissionsResult then finishes the job using
     * pendingRequestTrack. With the permission granted it calls setRingtone right away.
     */
    private void setRingtoneWithPermission(int requestCode, int track)
    {
        // Stored before any dialog opens because the answer arrives later in a separate callback
        // that has only the request code.
        pendingRequestCode = requestCode;
        pendingRequestTrack = track;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // "Should show" usually means the user has previously denied the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter; it holds the same code
                                // unless another request replaced it meanwhile.
                                ActivityCompat.requestPermissions(Audio243525.this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                                break;
                            default:
                                // Any button other than OK, meaning Cancel here, abandons the
                                // request.
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };
                // Returns without requesting; the permission is requested only if the user
                // confirms the rationale.
                showConfirmDialog(prompt, onClickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case CHANGE_RINGTONE:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case CHANGE_NOTIFICATION_SOUND:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CHANGE_ALARM_SOUND:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist from "Audio243525_playlist.json",
     * passing the maximum allowed age in milliseconds. The outcome comes back as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter triggers an
     * expansion from resources.
     */
    private void loadPlaylist(long maxPlaylistAgeInMillis)
    {
        Intent intent = new Intent("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.action.LOAD", null, this, Audio243525_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243525_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeInMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a track that has no tag lookup. With real stream statistics,
     * the title gets the stream's current song after a blank line and the statistics text gets
     * five lines (status, current and unique listeners, peak, maximum, bitrate); otherwise only
     * the item title is used. Artist, album and year are set to empty, so onPrepareDialog hides
     * those sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStats stats)
    {
        String shoutcast;
        // The empty placeholder is recognised by identity with ShoutcastStats.empty(), so an equal
        // but separate object counts as real statistics.
        if (stats != null && stats != ShoutcastStats.empty()) {
            String sep = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0)
                trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
            shoutcast += getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep;
            shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep;
            shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners) + sep;
            shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a track-info lookup. Clearing the task and pendingItem first means a recreation
     * from now on neither saves nor restarts the lookup. The dialog work is posted to the handler
     * so it runs on the handler's thread whichever thread calls this.
     */
    void showTrackInfoAsync(final AudioItem item, final ShoutcastStats stats)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next lookup gets
                    // a freshly built one; the fields are filled before showDialog because
                    // onPrepareDialog reads them.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    // A new result starts at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted secondary colour, SHUFFLE tints the existing
     * icon with the primary colour, and any other value falls back to the muted look and returns
     * early.
     */
    private void updateShuffleIndicator(final PlaylistShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    //noinspection deprecation
                    shuffleIndicator.setImageDrawable (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then updates
     * the indicator, stores the mode and optionally toasts. Turning shuffle on reshuffles the
     * activity's playlist; the service's copy is reshuffled only when there is no activity
     * playlist or hasSameOrder reports that the orders differ.
     */
    private void setShuffleMode(final PlaylistShuffleMode shuffleModeToSet, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleModeToSet;
            if (shuffleModeToSet == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleModeToSet;
            if (shuffleModeToSet == PlaylistShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist)))
                svcPlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleModeToSet);
        // commit writes synchronously, so getShuffleMode already reads the new value when it is
        // called right after this.
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio243525.PREF_PLAYLIST_MODE, shuffleModeToSet.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the muted colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the primary tint applied at the end; an unknown value
     * falls back to the muted look.
     */
    private void updateRepeatIndicator(final PlaylistRepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    //noinspection deprecation
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its setter, while the activity's playlist gets it by
     * direct field assignment; the mode is then shown and saved, as with shuffle.
     */
    private void setRepeatMode(final PlaylistRepeatMode repeatModeToSet, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatModeToSet);
        if (playlist != null)
            playlist.repeatMode = repeatModeToSet;
        updateRepeatIndicator(repeatModeToSet);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(Audio243525.PREF_REPEAT_MODE, repeatModeToSet.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Keeps exactly one of play and pause visible: pause shows only when `refresh` is true and the
     * service holds this playlist. The views are looked up once and cached in the fields.
     */
    private void updatePlayPauseButtons(boolean refresh)
    {
        boolean controlPlaying = refresh && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (controlPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (controlPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml, so a null lastBadHtml counts every
     * URL as new.
     */
    private boolean hasNewBadHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * First stage of a ringtone request when the app cannot modify system settings. After the user
     * confirms, the system write-settings page for this package opens; onActivityResult with
     * ACTIVITY_REQUEST_CODE_SETTINGS_UPDATED checks again and continues through
     * setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackIndex;

        String prompt = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev677517.app724106"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_SETTINGS_UPDATED);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };
        showConfirmDialog(prompt, onClickListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            final Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.empty();
                // If the service's playlist does not match the activity's old playlist, it is only
                // replaced when it is the same playlist (isSameAs) as the freshly loaded one;
                // otherwise the method returns and the service keeps what it plays.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist))
                        return;
                    // Carries the service's current track into the new playlist. The service
                    // playlist's own index is used when it points at the track the service reports
                    // as current; otherwise the track is searched in the new playlist by item and
                    // then by URI. Example: service index -1, current item found at position 5 of
                    // the new playlist, so the new playlist's current index becomes 5.
                    int resIndex = svcPlaylist.getCurrentIndex();
                    if (resIndex == -1 || !AudioItem.areSameTrack(svcPlaylist.getItem(resIndex), audioService.getCurrentItem())) {
                        AudioItem svcCurrentTrack = audioService.getCurrentItem();
                        if (svcCurrentTrack != null) {
                            resIndex = newPlaylist.indexOf(svcCurrentTrack);
                            if (resIndex == -1)
                                resIndex = newPlaylist.indexOfUri(svcCurrentTrack.uri);
                        }
                        else
                            resIndex = -1;
                    }
                    // Only an index the new playlist accepts is applied, so a track that is absent
                    // from the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(resIndex))
                        newPlaylist.setCurrentIndex(resIndex);
                }
                // The new playlist takes the service's playback state so rows and controls show
                // the right play or pause state.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service had no playlist; the retry counter starts over for the
            // new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reuses one Toast and changes its text instead of creating one per message, so quick
     * successive messages replace each other; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets primaryColor and secondaryColor and tints the controls. A defaultColor of -1 means
     * "derive it from the toolbar_theme attribute"; if that attribute is also missing,
     * primaryColor keeps its previous value. The secondary colour is derived from the primary one
     * for the shuffle and repeat indicators; play, pause, previous, next, title and both times use
     * the primary.
     */
    private void applyThemeColors(int defaultColor)
    {
        if (defaultColor == -1) {
            int playerTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (playerTheme != 0) {
                defaultColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, playerTheme));
                primaryColor = defaultColor;
            }
        }
        else {
            primaryColor = defaultColor;
        }
        secondaryColor = primaryColor;
        int playControlsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (playControlsTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, playControlsTheme), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null)
            titleLabel.setTextColor(primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid track, not a live stream,
     * and telephony available for a ringtone specifically. The first failure shows a long toast.
     * If all pass, SetRingtoneService receives the item, the playlist folder and the type, and
     * reports back by broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int track, int type)
    {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        else {
            AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (item == null)
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Looks the view up lazily because onStop does not keep it and the layout can lack it.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Plays a track of this playlist. The current index is set first, and the item is read from
     * the adapter, so nothing happens without an adapter or an item at that position. The playlist
     * goes to the service before the play intent carries TRACK_INDEX, and a missing bind is
     * started with the same intent so the connection callback refreshes the UI.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(track) : null;
        if (item == null)
            return;
        // Without a service reference only the local current index changes; nothing plays until
        // the connection arrives.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", track);
            startService(intent);
            // Forgets the cached title view so the next setTitleText looks it up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateProgressUi();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException, and setRingtone only passes these three.
     */
    private String getRingtoneTypeLabel(int ringtoneType)
    {
        int labelRes;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(labelRes);
    }

    private void setTitleText(String status)
    {
        statusText = status;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A playlist
     * built from the expander with the current shuffle and repeat modes is installed as the
     * manager's current playlist first, and the manager is told to save to the JSON file
     * afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243525_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio243525/playlist_4";
        playlistExpander.mode = PlaylistMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Audio243525_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243525_track_files);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243525_track_titles);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243525_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243525_track_types);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243525_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Service will send broadcast when done
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the rows, creating the adapter on first use, restores the saved scroll
     * position, then handles any pending auto-play. A track plays only if the service is stopped,
     * or paused on a different playlist. Example: autoPlayTrack 2 while the service is paused on
     * this same playlist plays nothing, but the request is still consumed and reset to -1.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_audio243525));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();
        // Without a playlist or service the auto-play requests stay pending, so the player
        // connection can act on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(svcPlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                }
                else
                    return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for the modes, separate from the per-activity preferences that hold
     * the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev677517.app724106.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode wins. Because readSavedRepeatMode falls back to OFF when nothing is saved,
     * the playlist's or the service's mode is consulted only when getPrefs returns null.
     */
    private PlaylistRepeatMode getRepeatMode()
    {
        PlaylistRepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            mode = (playlist != null)
                    ? playlist.repeatMode
                    : (audioService != null) ? audioService.getRepeatMode() : PlaylistRepeatMode.OFF;
        }
        return mode;
    }

    private PlaylistShuffleMode getShuffleMode()
    {
        PlaylistShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            mode = (playlist != null)
                    ? playlist.shuffleMode
                    : (audioService != null) ? audioService.getShuffleMode() : PlaylistShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistRepeatMode
     * name.
     */
    private PlaylistRepeatMode readSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        if (preferences == null)
            return null;
        String value = preferences.getString(Audio243525.PREF_REPEAT_MODE, PlaylistRepeatMode.OFF.name());
        return PlaylistRepeatMode.valueOf(value);
    }

    /**
     * Same as for repeat: the default is SEQUENTIAL, and an unknown stored name makes valueOf
     * throw.
     */
    private PlaylistShuffleMode readSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        if (preferences == null)
            return null;
        String value = preferences.getString(Audio243525.PREF_PLAYLIST_MODE, PlaylistShuffleMode.SEQUENTIAL.name());
        return PlaylistShuffleMode.valueOf(value);
    }

    /**
     * Scrolls to the row saved by saveListState under "listIndex", or to row 0 when nothing was
     * saved.
     */
    private void restoreListScroll()
    {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible, together
     * with the playlist's state name and current index, in the activity's own preferences.
     */
    private void saveListState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the start of the track: bar at 0 and time 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever the playback
     * state, so paused and stopped count as well; callers use it to decide whether service
     * broadcasts and transport actions concern this screen.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 modifying system settings needs the user's grant, which Settings.System.canWrite
     * reports; below that it is always allowed.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true; // Prior to Marshmallow, no runtime permission necessary
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE have no calls, so a ringtone makes no sense
     * there; the context menu and setRingtone both rely on this.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // No TelephonyManager so assume OK
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the paused-state blink of the current time.
     */
    private void startTimeBlink()
    {
        if (blinkTicker != null)
            blinkTicker.start();
    }

    /* Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation()
    {
        // If the menu item doesn't exist yet, remember to start the animation when the menu gets created.
        if (refreshItem != null) {
            // Expands the refresh item's action view to show that work is in progress.
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * Collapses the refresh action view if it exists and drops any pending start request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshPending = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * again every time because onStop clears the field. When the service holds another playlist or
     * none, the controls show an empty, disabled state. Otherwise a loaded track sets the bar
     * maximum to the duration, fills both times, and starts the one-second progress loop while
     * playing.
     */
    private void updateProgressUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        boolean playingCurrentPlaylist = (audioService != null) && this.isCurrentPlaylistPlaying();
        if (!playingCurrentPlaylist) {
            // The player belongs to another playlist, so leave its track alone.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isLoaded()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // Only replaces the title when none has been shown yet or it still says "no track", so
            // error or stream texts from broadcasts are not overwritten.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTitleText(audioService.getNowPlayingText());
            String timeText;
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                timeText = TimeFormatter.format(seekPosition);
            }
            else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            // The duration is read again for the total time; -1 means unknown and shows 0:00.
            duration = audioService.getDuration();
            timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(timeText);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
        else
            seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar sbar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sbar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar sbar, int progress, boolean fromUser)
            {
                // Only user drags seek the player, and only when the service plays this playlist;
                // the time text follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isCurrentPlaylistPlaying())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
        });
        // Passing the playing flag as `refresh` shows the pause button only while the track
        // actually plays.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Installs the activity's playlist as the manager's current one and asks it to write the JSON
     * file; the PLAYLIST_SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.action.SAVE", null, this, Audio243525_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243525_playlist.json");
        Audio243525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
        // Service will send broadcast when done
    }

    /**
     * Shows the modes from getShuffleMode and getRepeatMode, so preferences rather than the
     * playlist decide what the indicators display.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stops the blink and forces the time visible so a blink stopped in its hidden phase does not
     * leave the time invisible; nothing happens until the time view has been looked up.
     */
    private void resetTimeBlink()
    {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack, which also checks
     * the adapter.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry's group id is the action and its item id is the row
     * position, which onContextItemSelected reads back. Group 6 (track info) needs a real item,
     * the ringtone entry also needs telephony, and the other entries depend on their allowed
     * flags.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneAllowed && hasTelephony())
                    menu.add(CHANGE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    menu.add(CHANGE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(CHANGE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio243525_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Checks reachability of the parent screen with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Coming back from the write-settings page, the stored ringtone request continues if the grant
     * was given and both pending values are set; otherwise it is dropped. Continuing goes through
     * setRingtoneWithPermission, which also checks storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == ACTIVITY_REQUEST_CODE_SETTINGS_UPDATED) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
            }
            else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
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
     * Transport and mode buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service only when it holds this
     * playlist; otherwise they just move the local cursor and redraw the rows without playing.
     * Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == PlaylistShuffleMode.SEQUENTIAL)
                setShuffleMode(PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as the row position. An item id of -1 and
     * unknown groups go to the superclass; every handled group returns true even when its guard
     * did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case CHANGE_RINGTONE:
                if (ringtoneAllowed) {
                    final int requestCode = CHANGE_RINGTONE;
                    // Write-settings access is checked before storage permission; each missing
                    // grant starts its own prompt, and the request resumes after the answers.
                    boolean canDo = canWriteSettings();
                    if (canDo)
                        setRingtoneWithPermission(requestCode, itemId);
                    else
                        requestWriteSettingsPermission(requestCode, itemId);
                }
                break;
            case CHANGE_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    final int requestCode = CHANGE_NOTIFICATION_SOUND;
                    boolean canDo = canWriteSettings();
                    if (canDo)
                        setRingtoneWithPermission(requestCode, itemId);
                    else
                        requestWriteSettingsPermission(requestCode, itemId);
                }
                break;
            case CHANGE_ALARM_SOUND:
                if (alarmAllowed) {
                    final int requestCode = CHANGE_ALARM_SOUND;
                    boolean canDo = canWriteSettings();
                    if (canDo)
                        setRingtoneWithPermission(requestCode, itemId);
                    else
                        requestWriteSettingsPermission(requestCode, itemId);
                }
                break;
            // Share: formats the row's track as text for ACTION_SEND, and falls back to the app
            // name when the formatted text is empty.
            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlaying = formatNowPlaying(item);
                            if (nowPlaying.length() == 0) {
                                // There isn't a track playing. Let's link up the whole activity.
                                nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;
            // Track info: the item is remembered and the progress dialog is shown; onPrepareDialog
            // then starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download and play: builds a PLAY intent for AudioService with the track, playlist
            // id, manager prefix, optional title, and a pending intent that reloads the playlist
            // file, then wraps it in a PendingIntent for the cache service to fire once the
            // download is done. Each PendingIntent gets a fresh IdGenerator request code so it is
            // not merged with an earlier one built from an equal intent.
            case 11 : {
                boolean started = false;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    boolean canCache = (item != null) && item.isCacheable();
                    if (canCache && !item.type.isLiveStream()) {
                        int uniqueId = IdGenerator.nextId();
                        String msgTitle = item.title;
                        Intent intent = new Intent("com.mivorio.dev677517.app724106.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_MANAGER_PREFIX", Audio243525_PlaylistManager.getActionPrefix());
                        if (msgTitle != null && !msgTitle.isEmpty())
                            intent.putExtra("com.mivorio.dev677517.app724106.extra.TITLE", msgTitle);
                        Intent playlistLoadIntent = Audio243525_PlaylistManager.createLoadIntent(this, "Audio243525_playlist.json");
                        intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent localPendingIntent = PendingIntent.getService(this, uniqueId, intent, 0);
                        // With the cache service bound, the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true starts the service, and the result
                        // arrives by broadcast.
                        if (localPendingIntent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(item.uri, false, true, localPendingIntent);
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT", localPendingIntent);
                                startService(downloadIntent);
                                // Wait for broadcast.
                            }
                            started = true;
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                if (started) {
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            // Download only: same path as above but without auto-play; live streams and items that
            // are not cacheable are skipped.
            case 12 : {
                if (playlist != null) {
                    boolean canCache;
                    AudioItem item = playlist.getItem(itemId);
                    canCache = (item != null) && item.isCacheable();
                    if (canCache && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", false);
                            startService(intent);
                            // Wait for broadcast.
                        }
                        else
                            cacheService.download(item.uri);
                    }
                }
                break;
            }
            // Cancel download works only while the cache service is bound, since no intent
            // fallback exists here.
            case 13 : {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                        cacheService.cancelDownload(item.uri);
                }
                break;
            }
            // Two groups that both simply play the row.
            case 14 :
            case 15 :
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and restart act on the player only when the service holds this playlist
            // and the row is its current track.
            case 16 :
                if (audioService != null && playlist != null) {
                    boolean playingCurrentSong = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playingCurrentSong) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17 :
                if (audioService != null && playlist != null) {
                    boolean playingCurrentSong = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (playingCurrentSong) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Restart: for the playing row the player seeks to 0; in both cases the cache
            // service's stored progress for the URI is reset to 0 if it is bound, and the rows are
            // redrawn if anything changed.
            case 18 :
                if (audioService != null && playlist != null) {
                    boolean playingCurrentSong = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    int potentialCacheAdapterIndex = -1;
                    if (playingCurrentSong) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        potentialCacheAdapterIndex = itemId;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            potentialCacheAdapterIndex = itemId;
                        }
                    }
                    if (potentialCacheAdapterIndex != -1) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Delete the cached file, directly through the bound service or through a DELETE
            // intent whose result arrives by broadcast.
            case 19 : {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", item.uri);
                            startService(intent);
                            // Wait for broadcast.
                        }
                        else
                            cacheService.deleteCache(item.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up controls and the list, restores dialog and refresh state from the bundle, and
     * obtains the playlist. If the manager is idle, an expandable playlist is loaded from its
     * file, otherwise one is built straight from the resource arrays; if the manager is busy, its
     * current playlist is shown and the refresh animation resumes during an expansion. Theme
     * colours are applied last, once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio243525_activity_title);
        // The controls stub must be inflated before the button lookups below; NO_ID keeps the
        // inflated layout's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1)
            appNameResId = AppStrings.getAppNameResId(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved pendingItem means a lookup was still running, so it counts as restoring the
            // dialog too; that choice affects the playlist age passed to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must match onSaveInstanceState exactly, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null)
                setTitleText(statusText);
            refreshPending = savedInstanceState.getBoolean(EXTRA_START_PLAYER_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        else
            restoringTrackInfo = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // Only the explicit track from the intent starts playback at launch; the general flag
        // starts out false.
        autoPlayPending = false;
        if (!Audio243525_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243525_track_types, R.array.Audio243525_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normally accepts a saved playlist up to 86400000 ms, which is 24 hours, old;
                // while the track-info dialog is being restored it passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio243525/playlist_4";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio243525_track_files,
                        R.array.Audio243525_track_titles, R.array.Audio243525_track_descriptions, R.array.Audio243525_track_types);
                resourceExpander.mode = PlaylistMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio243525_track_types, R.array.Audio243525_track_files);
            // The manager's playlist shows until its load or expansion answers.
            playlist = Audio243525_PlaylistManager.getCurrentPlaylist();
            refreshAdapter();
            if (Audio243525_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Builds the two dialogs. The track-info dialog clears showingTrackInfo on OK or cancel so a
     * recreation does not reopen it. The progress dialog's cancel cancels the running lookup and
     * removes itself; with no task running, cancel leaves the lookup state as it is.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Pins the share action with its icon when sharing is enabled. The refresh item stays only for
     * expandable playlists; now that it exists, a start requested earlier is honoured. The final
     * call goes to a superclass overload with extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the ad again when the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference so late callbacks find nothing to
     * use.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. The refresh action saves the list position before expanding so the
     * rows can scroll back after reloading. The shuffle entries apply their mode but report false,
     * so the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            // Share prefers the service's now-playing text when a track is loaded, skipping the
            // "no track" placeholder and adding the URI for remote items; without a loaded track
            // it formats the playlist's current item. An empty result falls back to "listening to"
            // plus the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying = nowPlaying + " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId)) : nowPlaying;
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Fills the dialogs each time they are shown. For track info, each of artist, album, year,
     * statistics and description shows its heading, divider and text only when non-empty, and the
     * title falls back to a placeholder. For the progress dialog, the lookup for pendingItem
     * starts here, so it also restarts after a recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams have no tags: statistics are fetched only when hasNewBadHtml says
                // the URI is new, and otherwise the dialog opens at once with empty statistics.
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        BadHtmlLoader statsTask = new BadHtmlLoader(new AudioTrackLookupListener(this, item), new AudioTrackInfoFailure(this));
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfoAsync(item, ShoutcastStats.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener metadataListener = new AudioTrackInfoListener(this, item);
                // Bundled assets are opened as file descriptors under the playlist folder. If
                // opening fails, the lookup state is cleared and AudioTrackInfoRunnable is posted
                // to the handler instead of running a task.
                if (item.isAsset()) {
                    AssetInfoLoader assetTask = new AssetInfoLoader(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        // A dialog restored before the playlist has loaded has no folder.
                        String folder = (playlist != null) ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AudioTrackInfoRunnable(this, item));
                        }
                    }
                    return;
                }
                // Anything else is read by URI on a FileInfoLoader task.
                FileInfoLoader urlTask = new FileInfoLoader(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] { item.uri });
                return;
            }
            // No pending item means nothing to look up, for example after a finished lookup, so
            // the progress dialog is removed on the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; repeat falls back to "off" for any mode other than single or all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                PlaylistRepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. Only a first result equal to PERMISSION_GRANTED sets
     * the ringtone; an empty result array, as happens when the request is interrupted, counts as
     * denied. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case CHANGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case CHANGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CHANGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For an expandable playlist, a screen coming back reacts to the manager's last status:
     * EXPANDED triggers a new expansion, and SAVED reloads the file with the 24-hour limit; any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio243525_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the lookup and dialog state read back in onCreate. The dialog's scroll offset is read
     * from the live view so it survives rotation, and refreshPending goes under the key named
     * EXTRA_START_PLAYER_WHEN_READY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean(EXTRA_START_PLAYER_WHEN_READY, refreshPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION_ITEM, needRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent unless already bound or binding, binds the cache
     * service, and registers each local receiver once; onStop undoes all of this. The final UI
     * update shows the empty state until the player connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev677517.app724106.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service serves the rows' download entries while the screen is started.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app724106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateProgressUi();
    }

    /**
     * Mirror of onStart. The cache task is cancelled before the cache service is unbound, and its
     * loop checks isCancelled between rows. The player is unbound even when the bind is still
     * pending. The cached views are cleared so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not saving it already.
        if (playlistExpandable && !Audio243525_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

    /**
     * A bottomColor of -1 leaves the controls' background unchanged; rgbColor goes to
     * applyThemeColors, where -1 means "use the theme colour".
     */
    @Override
    protected void onToolbarSwatchReady(int bottomColor, int rgbColor)
    {
        if (bottomColor != -1) {
            toolbarColor = bottomColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(rgbColor);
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
     * Receives the results of SetRingtoneService for RINGTONE_SET and ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone has been set.
            } else if ("com.mivorio.dev677517.app724106.SetRingtoneService.ERROR".equals(action)) {
                // Errors are ignored.
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's one
     * and gets the modes from preferences, so the file's modes are overridden. It is synced with
     * the service and shown; only a loaded playlist is saved again. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced: the new playlist goes to the service
                // directly only when the service exists and either has no playlist or holds one
                // equal to the old activity playlist. Example: the service playing another
                // screen's playlist gives false, so that playback is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio243525_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // After a load the controls are refreshed, and a paused service on this
                    // playlist starts the blink, as after a fresh connection.
                    updateProgressUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused)
                        startTimeBlink();
                }
            }
            else if ("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for a loaded playlist, using the playlist shown before the
                // expansion.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;
                PlaylistRepeatMode repeatMode = getRepeatMode();
                PlaylistShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio243525_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager has no current playlist, so the animation always
                // stops.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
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
     * Any cache status broadcast redraws every row; the broadcast content itself is not read.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A track's cache state changed: its row shows the new one.
            if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Applies player broadcasts, ignoring all of them while the service holds another playlist.
     * STATE_CHANGED updates buttons, blink, time and title per state and then redraws the rows.
     * POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playlistPlaying = isCurrentPlaylistPlaying();
            if (!playlistPlaying)
                return;
            if ("com.mivorio.dev677517.app724106.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (PlaybackState.valueOf(value)) {
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        // The title is cleared on stop unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev677517.app724106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev677517.app724106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev677517.app724106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While the player is stopped, new text is replaced
                // by an empty title unless the title currently reads "no track".
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTitleText(text);
            }
            else if (!"com.mivorio.dev677517.app724106.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev677517.app724106.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    /**
     * Reconciles each row's cache entry with the files on disk and with the player, off the main
     * thread. Cached entries whose file check fails lose persistence. DOWNLOADED entries become
     * persistent when the file check passes and NONE otherwise. With a player present, QUEUED
     * downloads start when canWrite allows, PLAYING or STREAMING marks on rows other than the
     * current track become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. Any
     * change redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute; every read goes through it from the
         * background thread.
         */
        Audio243525 activity;

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean changed = false;
            final Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.cacheService != null) {
                // canRead is true only while NetworkState reports Wi-Fi, and canWrite only while
                // it reports mobile data. Example: a cached entry checked without Wi-Fi fails the
                // file check and is marked non-persistent.
                boolean canRead = NetworkState.isWifiConnected();
                boolean canWrite = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    boolean currentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty(), and the !currentPlaylistPlaying test below already covers
                    // those rows.
                    AudioItem playingItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops early once the task is cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(canRead && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPersistent(itemUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (canRead && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setPersistent(itemUri, true);
                                    else
                                        activity.cacheService.setStatus(itemUri, CacheState.NONE);
                                    changed = true;
                                }
                                // Reads the state from the cacheItem fetched above, so a status
                                // set earlier in this pass may not be reflected in it.
                                CacheState cacheState = cacheItem.state;
                                if (canWrite && cacheState == CacheState.QUEUED) {
                                    // Process pending download requests
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri);
                                }
                                else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!currentPlaylistPlaying || !isPlayingItem)) {
                                    activity.cacheService.setStatus(itemUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is written on every pass while it plays or
                            // is paused, so this alone makes `changed` true.
                            if (currentPlaylistPlaying && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState cacheState;
                                    if (activity.audioService.isStreaming())
                                        cacheState = CacheState.STREAMING;
                                    else
                                        cacheState = CacheState.PLAYING;
                                    activity.cacheService.setStatus(itemUri, cacheState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the file checks run; rows whose entries already
                    // agree with the disk are skipped with continue and do not set `changed`.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    if (canRead && activity.cacheFileExists(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setPersistent(itemUri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheState.DOWNLOADED)
                                        continue;
                                    if (canRead && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setPersistent(itemUri, true);
                                    else
                                        activity.cacheService.setStatus(itemUri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread; nothing is redrawn if the task was cancelled, nothing changed,
         * or the list is gone.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
