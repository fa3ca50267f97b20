/*
 * Runs a playlist screen: a RecyclerView of tracks with a player control strip, bound to
 * AudioService for playback and to AudioCacheService for per-track download state. onCreate either
 * builds the playlist from resource arrays or asks Audio243528_PlaylistManager to load or expand
 * it; the manager replies with local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist field. onStart binds both services and registers four local receivers; onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds and unregisters in the reverse
 * direction. The playlist, audioService and audioCacheService fields are shared by every handler,
 * and shuffle and repeat modes are kept in a named SharedPreferences file so they outlive the
 * screen. Row context menus start the track-info dialogs, the ringtone permission chain or cache
 * and playback actions.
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
import java.lang.ref.WeakReference;

/**
 * Listens for clicks on the control strip, for taps on playlist rows and for row context menu
 * creation, all routed back into the handlers defined below.
 */
public class Audio243528 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean verbose = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 marks the app name resource as not yet resolved; onCreate resolves it once and the share
     * actions pass it to AppStrings.getAppName for their fallback text.
     */
    int appNameResId = -1;

    /**
     * Handles broadcasts from the player. The early return skips every broadcast while the player
     * holds a playlist other than this screen's, so playback started from elsewhere never moves
     * these controls or rewrites this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.mivorio.dev677517.app724106.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.STATE");
                // Enum valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the service must always send a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Preparing shows the service's now-playing text, the pause button and a
                    // zeroed position, and cancels a paused blink so the time text is visible
                    // while the new track loads.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // onStop clears the seekBar reference, so it is looked up again here before
                    // being reset; the title is cleared unless it already shows the no-track text,
                    // which is left in place.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // updateControls re-reads duration and position from the service and restarts
                    // the one-second progress updater, which stops by itself whenever the player
                    // is not playing.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause shows the play button and starts blinking the current time; every
                    // other state calls stopBlinking to end it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, whatever the state was; recyclerView is set
                // in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev677517.app724106.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same unit as the seekBar maximum, which
                // updateControls takes from audioService.getDuration; a missing extra reads as 0
                // and shows 0:00.
                if (seekBar != null) {
                    int value = intent.getIntExtra("com.mivorio.dev677517.app724106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            }
            else if ("com.mivorio.dev677517.app724106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no-track string. While the player is stopped, a
                // non-empty text is replaced by "" unless the title currently reads no-track: with
                // the title showing an old track name, a stopped player's text arrives as "" and
                // blanks the title.
                String value = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) value = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            value = "";
                    }
                }
                setTrackTitle(value);
            }
            else if (!"com.mivorio.dev677517.app724106.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev677517.app724106.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch, because the negated TRACK_CHANGED
                // test is already true for it; TRACK_CHANGED broadcasts match no branch and change
                // nothing. A broadcast without a message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Registered in onStart for the cache STATUS_CHANGE action and unregistered in onStop, so rows
     * only redraw for cache changes while the screen is started.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: its row shows the new one.
            if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
    /**
     * Reacts to the playlist manager's answers to loadPlaylist, expandPlaylist and savePlaylist;
     * the new playlist is read from the manager's static slot rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided before the playlist field is replaced: && binds tighter than ||, so this
                // is false when there is no player, or when the player holds a playlist that is
                // not the same as the old one; a player with no playlist gets the new one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                // Modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the current playlist's fields when preferences give nothing; the loaded
                // playlist then takes the screen's modes instead of whatever it was stored with.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243528_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the screen and the player unchanged.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService can return early when the player holds an unrelated
                    // playlist, so the explicit setPlaylist below still hands it over when the
                    // earlier check allowed it.
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now carrying the screen's modes, is written back
                    // through the manager, which also stores it in the manager's static slot.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // A player that was already paused on this playlist when the new list arrived
                    // resumes the blinking time display that updateControls may have stopped.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved JSON could be used, so the playlist is rebuilt from the resource arrays
                // by the manager.
                expandPlaylist();
            }
            else if ("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same takeover as PLAYLIST_LOADED but with no save, since the expand intent
                // already asks the manager to save after expanding, and no updateControls call;
                // the refresh spinner is collapsed even when no playlist was produced.
                boolean attachToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    attachToService = false;
                }
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio243528_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is excluded by the negated test and has no effect; for ERROR,
                // only the ERROR_EXPANDING status collapses the refresh action, and an unknown
                // status name makes valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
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
     * Volatile, so a write from another thread is visible to the UI thread; here it is restored
     * from and saved to the state bundle and compared by isDifferentFromLastBad to decide whether
     * a live stream's info is fetched.
     */
    volatile String lastBadHtml;
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started; both branches are empty, so neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev677517.app724106.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and invisible, with blinkVisible
     * holding the state the next run applies; the schedule belongs to BlinkController, and
     * stopBlinking forces the view back to visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, as cacheConnection does; the raw AsyncTask types box
         * the Boolean result into Object.
         */
        Audio243528 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // cacheAvailable decides whether files on disk count as cached; downloadAllowed
                // decides whether QUEUED entries start downloading in this pass.
                boolean cacheAvailable = NetworkState.isWifiConnected();
                boolean downloadAllowed = NetworkState.isMobileConnected();
                if (activity.audioService != null) {
                    // When the player holds another playlist, currentTrack is AudioItem.empty(),
                    // so isSameTrack cannot single out any row of this list as the current track.
                    boolean playingFromCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingFromCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each row, so the cancel(true) issued in onStop
                    // ends the loop early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameTrack(currentTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A cached entry loses its persistent mark when its file is gone
                                // or cacheAvailable is false; a present file with cacheAvailable
                                // true leaves it unchanged.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries download only with downloadAllowed true and for
                                // items that are cacheable and not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingFromCurrentPlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // player's current track of this playlist is left over from
                                    // earlier playback and becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // moves on and the stored status stays as it was.
                            if (playingFromCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the disk check runs: cached entries with a
                    // present file, and non-DOWNLOADED uncached entries, are skipped, and every
                    // other entry changes and sets the flag.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The result only drives the redraw in onPostExecute; it is false when nothing was
            // touched or no playlist and cache service were there.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; the list is redrawn once, and only when the
            // task was not cancelled and at least one entry changed.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * The track-info loader in flight, if any; the progress dialog's cancel and onDestroy cancel
     * it, and showTrackInfo clears it when the lookup finishes.
     */
    TrackInfoTask currentTask;
    /**
     * The row whose info is being fetched. It is put in the saved state as a parcelable, so a
     * recreated screen counts it as a track-info restore and the lookup runs again when dialog 3
     * is prepared.
     */
    AudioItem selectedItem;
    private View trackInfoView;
    /**
     * These fields hold the text shown by dialog 2; they are filled by fillTrackInfo and saved and
     * restored with the instance state, so a rotation redraws the same info without fetching it
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved from the dialog's scroll view in onSaveInstanceState and applied with a posted
     * scrollTo when the description section is shown.
     */
    int trackInfoScrollY;

    private int displayRotation = -1;
    private AudioCacheController cacheHelper;

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands this screen's playlist to the player and starts it at the playlist's current
        // index, or index 0 when there is no playlist; PLAYER_TYPE 0 matches the intent onStart
        // binds with.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Action strings come from the service instance and the intent targets its class, so
            // pause and stop reach the same service that is bound; with no player bound these
            // buttons do nothing.
            if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop) {
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev) {
            // While the player holds this playlist the service changes track; otherwise only the
            // local cursor moves and the rows redraw, so the next play starts from the new
            // position.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getActionPrevious(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    // MANUAL tells the playlist the step came from the user rather than from
                    // playback ending.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; any mode other than SEQUENTIAL counts as on and
            // turns it off.
            if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Obtained here because onStart registers every receiver through this manager and would
        // fail on a null reference.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio243528_activity_title);
        // The control strip lives in a ViewStub that is inflated once with the music_controls
        // layout; the stub is only found until it has been inflated.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
        }
        // Each button is null-checked so a layout without it still builds; the same listener
        // serves every control and onClick tells them apart by view id.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) imageButton.setOnClickListener(this);

        // Used below and in many handlers without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = AppStrings.getAppNameResId(this);

        boolean restoringTrackInfo;
        // A restore counts as a track-info restore when dialog 2 was showing or a lookup was
        // pending, which makes the playlist load below use a maximum age of 0 instead of one day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            selectedItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (selectedItem != null) restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            // Restored so onCreateOptionsMenu can re-expand the refresh action that was running
            // when the screen was destroyed.
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track to start; refreshAdapter or onServiceConnected plays the requested
            // index once a player is bound and then resets it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingRefresh = false;
        // Unless the manager is loading or expanding, the saved JSON is loaded (expandable) or the playlist built from the arrays.
        if (!Audio243528_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio243528_track_types, R.array.Audio243528_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the saved JSON's maximum
                // age; 0 is passed instead when a track-info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // so it needs no manager round trip; fromResources returns the filled expander
                // whose fields are set before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio243528/playlist_5";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio243528_track_files, R.array.Audio243528_track_titles, R.array.Audio243528_track_descriptions, R.array.Audio243528_track_types);
                filledExpander.mode = Playlist.PlaylistMode.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh start the expandable flag is worked out from the arrays; on a restore the
            // bundle already supplied it.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio243528_track_types, R.array.Audio243528_track_files);
            }
            // The manager's playlist shows until its load or expansion answers.
            playlist = Audio243528_PlaylistManager.getLoadedPlaylist();
            refreshAdapter();
            // The spinner shows only for an expansion in progress, not for a plain load.
            if (Audio243528_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) displayRotation = defaultDisplay.getRotation();
        // -1 makes applyThemeColors take the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * "Audio" lowercased gives "audio", so this always returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * The playlist goes into the manager's static slot before the SAVE request is sent, so the
     * manager has the list to write when it handles the intent; the PLAYLIST_SAVED broadcast it
     * may send changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.action.SAVE", null, this, Audio243528_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243528_playlist.json");
        Audio243528_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * True when the track arrays describe an expandable list; it enables the refresh menu item,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;

    /**
     * The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver, which replaces the playlist field.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.action.LOAD", null, this, Audio243528_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243528_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * The application context keeps the manager's intent free of this activity; the manager is
     * first given a playlist carrying only name, mode, shuffle, repeat and owner, since this
     * expander is built without arrays, while the four array IDs travel in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243528_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio243528/playlist_5";
        expander.mode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio243528_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243528_track_files);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243528_track_titles);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243528_track_descriptions);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243528_track_types);
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243528_playlist.json");
        intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu is not built yet, showRefreshAction records the request and
        // onCreateOptionsMenu applies it later.
        showRefreshAction();
    }

    private String statusText;
    /**
     * statusText mirrors the title so the receivers can compare it with the no-track text and the
     * state bundle can restore it; the view is looked up lazily because onStop clears titleView.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) titleView.setText(statusText);
    }
    /**
     * Maps the three RingtoneManager sound types to labels for the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }
    /**
     * The time views are looked up on first use, so calls made before the control strip is
     * inflated simply do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    /**
     * Set when cacheConnection connects; cacheBound also holds bindService's return value, so a
     * failed bind is retried on the next onStart.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, covering the gap before onServiceConnected, so
     * onStart does not bind twice and onStop still unbinds a connection that is pending.
     */
    private boolean serviceBinding = false;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Defaults to OFF when nothing is stored; a stored name that is not an enum constant makes
     * valueOf throw, and null is returned only when no preferences object exists.
     */
    private Playlist.PlaylistRepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistRepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.PlaylistRepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
        }
        return mode;
    }
    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private Playlist.PlaylistShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.PlaylistShuffleMode mode = null;
        if (preferences != null) {
            mode = Playlist.PlaylistShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * The stored preference wins; the playlist's field, then the player's mode, then OFF are used
     * only when loadRepeatMode returns null.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode() {
        Playlist.PlaylistRepeatMode mode = loadRepeatMode();
        if (mode == null) mode = playlist != null ? playlist.repeatMode : (audioService != null ? audioService.getRepeatMode() : Playlist.PlaylistRepeatMode.OFF);
        return mode;
    }
    /**
     * The new mode goes to the player, then to the local playlist, the indicator and the
     * preferences, committed synchronously; a null or empty toast, as the options menu passes,
     * shows nothing.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode repeatMode, String toast) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }
    private Playlist.PlaylistShuffleMode getShuffleMode() {
        Playlist.PlaylistShuffleMode mode = loadShuffleMode();
        if (mode == null) mode = playlist != null ? playlist.shuffleMode : (audioService != null ? audioService.getShuffleMode() : Playlist.PlaylistShuffleMode.SEQUENTIAL);
        return mode;
    }
    /**
     * The local playlist is reshuffled on every switch to SHUFFLE; the player's playlist is
     * shuffled only when its order differs from the freshly shuffled local one, which keeps the
     * two in step when they already share an order.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffleMode.SHUFFLE) {
                boolean shouldShuffle = true;
                if (playlist != null) shouldShuffle = !audioServicePlaylist.hasSameOrder(playlist);
                if (shouldShuffle) audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }
    /**
     * SEQUENTIAL draws the shuffle icon in activeColor and SHUFFLE keeps the current icon in
     * normalColor; the default branch applies its own filter and returns before the shared one.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = activeColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The color picked by each case is applied by the closing setColorFilter, so OFF ends in
     * activeColor while ONE_TRACK and ALL_TRACKS end in normalColor, ONE_TRACK with the repeat-one
     * icon.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = activeColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = normalColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    color = normalColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    private ImageButton playButton;
    private ImageButton pauseButton;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playback is on and the player holds this playlist; with isPlaying
        // true on another screen's playlist, the play button stays visible here.
        boolean playingThisPlaylist = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel handlers clear it, and it is
     * saved so a recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Holds a refresh-spinner request made before the menu item existed; showRefreshAction sets it
     * and hideRefreshAction clears it.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True whenever the player's playlist isSameAs this one, whether it is playing, paused or
     * stopped; a missing player or playlist gives false.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The seekbar is fetched on every call, and without one nothing is updated. A player holding
     * another playlist resets the strip to a disabled no-track state; otherwise position and
     * duration are shown, with -1 from the service shown as 0:00.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title is
                    // empty, missing or shows no-track, so text set by broadcasts is not
                    // overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String value = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        value = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(value);
                    value = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        value = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(value);
                    // The first progress tick is posted one second later; progressUpdater then
                    // re-posts itself while the player keeps playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is attached again on each call. A user drag seeks only when the
                // player holds this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Polls the player once a second while it plays: a valid position moves the bar and time text,
     * and -1 shows 0:00; the chain ends on the first tick after playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) return;
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };
    private void startBlinking() {
        if (blinker != null) blinker.start();
    }
    /**
     * Stops only once the current-time view has been looked up, and then forces it visible so a
     * pause blink cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Uses the activity's own preferences, not the shared file from getPrefs; the first fully
     * visible row is stored, and with no such row the index is 0.
     */
    private void saveListPosition() {
        if (layoutManager == null) return;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) index = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) editor.putString("playerState", playlist.state.name());
                if (playlist != null) editor.putInt("currentTrack", playlist.getCurrentIndex());
                editor.commit();
            }
        }
    }
    /**
     * This named file holds the REPEAT_MODE and PLAYLIST_MODE entries, so the modes are shared by
     * every screen opening the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev677517.app724106.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. With a bound player,
     * a pending autoPlayTrack is played when the player is stopped, or paused on another playlist,
     * and is reset either way; e.g. autoPlayTrack 3 with the player playing another list is
     * dropped unplayed.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243528));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    // Hands the given playlist to the player, keeping the current track if the player's playlist is compatible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // The compatibility check uses the playlist field, which both callers in this file have
        // already set to newPlaylist; a player playlist that matches it only gets the player state
        // copied before the handover.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.empty();
                if (!audioPlaylist.matches(playlist)) {
                    // A player holding an unrelated playlist is left alone and is not given the
                    // new one.
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's own index is trusted only when its item is the track the player
                    // reports as current; otherwise that track is looked up in the new playlist by
                    // item and then by URI, and an index of -1 leaves the new playlist's cursor
                    // alone.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                        } else index = -1;
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh here: an EXPANDED status re-runs the expansion, a
        // SAVED status reloads the JSON with the one-day maximum age, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio243528_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so the next refreshAdapter scrolls back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Playback mode is re-read on every start, so a preference changed elsewhere applies when
        // the user returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            // serviceBinding is set before bindService, so a second onStart before the connection
            // arrives does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev677517.app724106.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service serves the rows' download entries while the screen is started.
        if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, keeping one registration per start.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app724106.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev677517.app724106.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // bindService connects asynchronously, so this usually shows the no-track state until
        // onServiceConnected calls updateControls again.
        updateControls();
    }
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceReference; the null checks that
            // follow cover the case where it yields no service.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // When the player already holds the same playlist, the screen adopts the
                    // player's object, so both share one instance with the player's cursor and
                    // state.
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                }
                else {
                    // A player with no playlist, or an empty one, is given this screen's playlist;
                    // a player holding another non-empty playlist keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the starting intent wins; a pending refresh starts
                // from track 0; either request is cleared after use.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the player connection, the service object is used here without a null check.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The key is set before the screen's own cache file is merged, then the sync task
            // reconciles the merged entries with the files and the player.
            audioCacheService.setCurrentKey("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio243528_cache.dat");
            // The rows' cache states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio243528.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243528_activity_title);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved before the screen stops, unless the manager is saving or expanding it.
        if (playlistExpandable && !Audio243528_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops while
        // the service is still reachable.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Also unbinds a connection that is still pending, which serviceBinding tracks.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Cleared so the lazy lookups find fresh views after the next start.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * The cursor moves first even when nothing can play; the item is read through the adapter, and
     * without an adapter or player no playback is requested.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The same play intent both starts the service and, when no connection exists, binds
            // to it so the screen gets the player once it is up.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so setTrackTitle looks the title view up again on its next call.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else updateControls();
        }
    }

    private boolean hasPhoneRadio() {
        // A null TelephonyManager counts as having a radio; PHONE_TYPE_NONE gives false, which
        // hides the ringtone menu entry and refuses ringtone requests.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * One Toast is reused, so rapid mode toggles replace the message instead of queuing several;
     * null or empty messages are ignored.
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
     * False without a cache service or with a null or empty name; otherwise the service maps the
     * name to a path and the file must exist.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm; permissionRingtoneType holds the row
     * index passed on to setAsRingtoneOrSound. Both pending fields are cleared after any result,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(permissionRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRingtoneType = -1;
    }

    /**
     * Holds the activity weakly, so a runnable still queued on uiHandler does not keep a destroyed
     * screen reachable; it closes the progress dialog when there is no selected item.
     */
    static class NoSelectionRunnable implements Runnable {
        private WeakReference<Audio243528> activityRef;

        public NoSelectionRunnable(Audio243528 activity) {
            activityRef = new WeakReference<Audio243528>(activity);
        }

        @Override
        public void run() {
            Audio243528 activity = activityRef.get();
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Marks a configuration-change retention; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means no swatch color, leaving the control strip's background unchanged; the text color
     * always goes to applyThemeColors, where -1 also means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int toolbarColor;
    private Toast toast = null;
    /**
     * These initial colors are used until applyThemeColors runs at the end of onCreate.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    /**
     * These flags gate both the context-menu entries and the handlers for them, so a cleared flag
     * hides the entry and ignores its action.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    private void applyThemeColors(int normalAccent) {
        // -1 derives normalColor from the toolbar theme's control color; without a toolbar theme
        // attribute normalColor keeps its previous value.
        if (normalAccent == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalAccent = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                normalColor = normalAccent;
            }
        } else {
            normalColor = normalAccent;
        }
        // activeColor starts equal to normalColor and is replaced by the theme's secondary text
        // color when a toolbar theme exists; it tints the shuffle and repeat indicators, which the
        // update methods later retint per mode.
        activeColor = normalColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), normalColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        TextView timeText = (TextView)findViewById(R.id.track_title);
        if (timeText != null) timeText.setTextColor(normalColor);
        timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) timeText.setTextColor(normalColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        timeText = (TextView)findViewById(R.id.time_total);
        if (timeText != null) timeText.setTextColor(normalColor);
    }

    private boolean isDifferentFromLastBad(String url) {
        // A null url never counts as different.
        return url != null && !url.equals(lastBadHtml);
    }

    private void fillTrackInfo(AudioItem item, ShoutcastStats stats) {
        String shoutcastInfo;
        if (stats != null && stats != ShoutcastStats.empty()) {
            String separator = System.getProperty("line.separator");
            // With stats present, a non-empty song title is appended after two line separators;
            // e.g. title "Radio" and song "Tune" give "Radio", two separators, then "Tune".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // The stats block has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are blanked, so onPrepareDialog hides those three sections for
        // every track shown through this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
        // Both are cleared before the post, so a state save taken now no longer records a pending
        // lookup.
        currentTask = null;
        selectedItem = null;
        if (uiHandler != null) {
            // Posted to uiHandler so the dialog switch runs on the UI thread; the progress dialog
            // is removed first and the scroll is reset for the new content.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it loads.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, divider line and text are shown together when the text is
        // non-empty and hidden together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted because the scroll view has not laid out the new
                        // text yet; it is restored only when the description section is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The lookup starts every time dialog 3 is prepared; without a selected item a posted
            // NoSelectionRunnable closes the dialog.
            final AudioItem audioItem = selectedItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and shows
                    // the info at once with empty stats.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        selectedItem = audioItem;
                        BadHtmlLoader loader = new BadHtmlLoader(new Audio243528_TrackLookupListener(this, audioItem), new Audio243528_TrackInfoFailure(this));
                        currentTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastStats.empty());
                    }
                } else {
                    selectedItem = audioItem;
                    TrackInfoListener trackInfoHandler = new Audio243528_TrackInfoListener(this, audioItem);
                    // Asset tracks are opened through the AssetManager, prefixed with the playlist
                    // folder when one is set; other tracks are read from their URI by
                    // FileInfoLoader.
                    if (audioItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(trackInfoHandler);
                        currentTask = loader;
                        try {
                            String uriStr = audioItem.uri;
                            // A dialog restored before the playlist has loaded has no folder.
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uriStr : uriStr;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException exception) {
                            // A failed open clears the lookup state and posts a runnable for this
                            // item instead of leaving the progress dialog up.
                            exception.printStackTrace();
                            currentTask = null;
                            selectedItem = null;
                            if (uiHandler != null) uiHandler.post(new Audio243528_TrackInfoRunnable(this, audioItem));
                        }
                    } else {
                        FileInfoLoader loader = new FileInfoLoader(trackInfoHandler);
                        currentTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (uiHandler != null) uiHandler.post(new NoSelectionRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 inflates its view once and keeps it in trackInfoView for onPrepareDialog; both
        // OK and cancel clear showingTrackInfo so a recreated screen does not reopen it.
        if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).
                setTitle(R.string.track_info_dialog_title).
                setView(trackInfoView).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).
                setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
        } else if (id == 3) {
            ProgressDialog dialogBox = new ProgressDialog(this);
            dialog = dialogBox;
            dialogBox.setMessage(getString(R.string.getting_track_info));
            dialogBox.setIndeterminate(true);
            // Cancelling the progress dialog cancels the loader and removes the dialog, so the
            // next showDialog(3) builds a new one and prepares a fresh lookup.
            dialogBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (currentTask != null) {
                        currentTask.cancel(true);
                        currentTask = null;
                        selectedItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled and the service reference dropped before the base class tears
        // the screen down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (adapterPosition < 0) return;
        playTrackAt(adapterPosition);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int adapterPosition) {
        // The group id carries the action and the item id carries the row index, which
        // onContextItemSelected reads back; this menu adds groups 1 to 4 and 6, and the ringtone
        // entry needs a phone radio.
        if (playlist == null || !playlist.isValidIndex(adapterPosition)) return;
        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (showRingtoneItem && hasPhoneRadio()) {
            menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
        }
    }

    // Group ids: 1-3 set as ringtone/notification/alarm, 4 share, 6 track info, 11-19 cache and playback actions.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 cannot be a row index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    selectedItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound type first needs the write-settings permission; without it the settings
            // screen is shown and onActivityResult resumes with the storage permission step.
            case 1:
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                        break;
                    }
                    requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // An empty share text falls back to the listening-to text with the app
                            // name.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; the play
                        // intent carries the row index, playlist id, manager prefix, optional
                        // title and a PendingIntent that reloads the saved playlist JSON.
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev677517.app724106.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_MANAGER_PREFIX", Audio243528_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev677517.app724106.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio243528_PlaylistManager.createLoadIntent(this, "Audio243528_playlist.json");
                        // Each PendingIntent gets its own request code from IdGenerator.nextId().
                        // With flags 0, a matching earlier PendingIntent with the same code would
                        // be returned with its old extras instead of a new one.
                        playIntent.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service starts the download with the play intent
                            // directly; otherwise the DOWNLOAD action with AUTOPLAY true asks the
                            // service to start itself and play once done.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download is requested through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling works only through a bound cache service; otherwise the entry is
                // ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the row is the player's current track of this
                // playlist; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // On the current track the player seeks to 0 and the stored progress resets; on
                // any other row only the stored progress resets, and only with a bound cache
                // service; the rows redraw when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the row's cached file through the bound service, or through a
                        // DELETE intent when none is bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Refreshed from PodcastPreferences on each onStart.
     */
    PlaybackMode playbackMode = PlaybackMode.STREAM;
    private boolean blinkVisible = false;

    private String buildNowPlayingText(AudioItem item) {
        // Details follow the title in brackets, joined by ", "; e.g. title "Song", artist "A", no
        // album, year "1999" gives "Song (A, 1999)", and a remote item then gains a space and its
        // URI. An untitled item uses its URI or an empty string.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum) titleWithDetails = titleWithDetails + ", " + album;
                        if (hasYear) titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear) titleWithDetails = titleWithDetails + ", " + year;
                    }
                    else if (hasYear) titleWithDetails = titleWithDetails + year;
                    title = titleWithDetails + ")";
                }
                if (item.isRemote()) title = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                title = "";
                if (item.uri != null && item.uri.length() > 0) title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes a permanent toolbar action; refresh stays only for expandable playlists,
        // and its item is kept so showRefreshAction can expand it, including a request recorded
        // before the menu existed.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries mirror the stored shuffle and repeat modes every time the
        // menu opens.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                modeMenuItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) modeMenuItem.setChecked(true);
            }
        }
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeMenuItem = subMenu.findItem(resId);
                if (modeMenuItem != null) modeMenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled;
        int itemId = item.getItemId();
        // Repeat entries need a playlist and report the item as handled; the shuffle entries
        // report it as unhandled, so the base class also receives them.
        if (itemId == R.id.repeat_mode_off) {
            wasHandled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            wasHandled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            wasHandled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                wasHandled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
            wasHandled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
            wasHandled = false;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            wasHandled = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved before the expansion, whose new playlist reaches
            // refreshAdapter and scrolls back to it.
            saveListPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            wasHandled = true;
        } else if (itemId == R.id.share) {
            String shareText = "";
            // With a loaded player the share text uses its now-playing text, skipping no-track,
            // and appends the URI of a remote current item; otherwise the playlist's current item
            // is described, and the app name is the last fallback.
            if (audioService != null && audioService.isLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) shareText = shareText + " ";
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) shareText = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            wasHandled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            wasHandled = true;
        } else {
            wasHandled = false;
        }
        if (wasHandled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; the scroll position is read from the live dialog only
        // while dialog 2 is showing.
        if (selectedItem != null) outState.putParcelable("GettingTrackInfo", selectedItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The first argument is the playlist row index and the second the RingtoneManager type.
     * Storage must be mounted, the row valid, the item not a live stream, and a ringtone needs a
     * phone radio; otherwise a toast explains why.
     */
    private void setAsRingtoneOrSound(int ringtoneType, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(ringtoneType)) {
                    audioItem = playlist.getItem(ringtoneType);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // SetRingtoneService gets the item, the playlist folder and the type,
                            // and reports back through broadcasts that SetRingtoneReceiver
                            // receives.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * With the menu item ready the action view is expanded now; without it the request is
     * recorded, e.g. an expansion in onCreate before the menu is built leaves refreshInProgress
     * true for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The pending sound request: code 1 to 3 and the row index; both survive the rationale dialog,
     * the permission request and the settings screen, and -1 means none is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRingtoneType = -1;

    private void requestRingtonePermission(int permissionRequestCode, int ringtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = ringtoneType;

        // Without storage permission, either a rationale dialog precedes the request or the
        // request is made at once; the answer returns in onRequestPermissionsResult with the same
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio243528.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio243528.this.permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio243528.this.permissionRequestCode = -1;
                                        Audio243528.this.permissionRingtoneType = -1;
                                        break;
                                    default:
                                        Audio243528.this.permissionRequestCode = -1;
                                        Audio243528.this.permissionRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio243528.this.permissionRequestCode = -1;
                                Audio243528.this.permissionRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // With permission already granted the sound is set at once and the pending request is
            // cleared.
            switch (permissionRequestCode) {
                case 1:
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionRingtoneType = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant; the
     * cancel listener covers dismissing with back.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) no write-settings grant exists, so this always returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettingsPermission(int permissionRequestCode, int ringtoneType) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRingtoneType = ringtoneType;

        // The positive button opens the system write-settings screen for this package with request
        // code 50; the pending fields stay set so onActivityResult can continue the request.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev677517.app724106"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio243528.this.permissionRequestCode = -1;
                            Audio243528.this.permissionRingtoneType = -1;
                            break;
                        default:
                            Audio243528.this.permissionRequestCode = -1;
                            Audio243528.this.permissionRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    Audio243528.this.permissionRequestCode = -1;
                    Audio243528.this.permissionRingtoneType = -1;
                }
            });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from that settings screen resumes a pending request with the storage
        // permission step when the grant was given, and drops it otherwise; every result is also
        // passed to the base class.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRingtoneType != -1) {
                    requestRingtonePermission(permissionRequestCode, permissionRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
