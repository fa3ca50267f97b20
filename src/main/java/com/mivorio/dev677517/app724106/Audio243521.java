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

import com.mivorio.dev677517.app724106.Playlist.PlaylistRepeatMode;
import com.mivorio.dev677517.app724106.Playlist.PlaylistShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio243521 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about reachability with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet; onCreate looks the id up once through AppStrings, and both share
     * paths pass it to AppStrings.getAppName for their fallback text.
     */
    int appNameResId = -1;
    /**
     * Scroll offset of the track info dialog's description; onSaveInstanceState reads it from the
     * live view, onPrepareDialog scrolls back to it, and showTrackInfo resets it to 0 for each new
     * track.
     */
    int trackInfoScrollY;
    /**
     * The track info fields that follow are what dialog 2 displays: showTrackInfo fills them or
     * onCreate restores them, and onPrepareDialog hides each section whose field is null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Row whose details are being fetched while progress dialog 3 shows. It is saved under
     * "GettingTrackInfo", so a recreated activity prepares dialog 3 again for the same row, and it
     * counts as a pending lookup when onCreate picks the playlist's maximum age.
     */
    AudioItem pendingTrackItem;
    /**
     * Lookup running for dialog 3; cancelling that dialog or destroying the activity cancels it,
     * and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isDifferentFromLastHtml before a live stream lookup and saved across recreation;
     * volatile makes a write from any thread visible at once to the main thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is on screen; its OK and cancel handlers clear it, it
     * survives recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Created each time the cache service connects and cancelled in onStop, so no sync keeps
     * running after the cache binding ends.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated layout of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    /**
     * When set and no explicit track was asked for, the next service connection or refreshList
     * starts track 0; onCreate leaves it false.
     */
    private boolean autoPlayPending;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored across recreation and compared with the no_track string to decide whether the title
     * should be replaced.
     */
    private String statusText;
    /**
     * Found lazily; playTrack and onStop set it back to null, which also makes refreshPlaybackUi
     * treat the title as missing and load the service's now-playing text again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand; it decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; the controls check it
     * for null before using it.
     */
    private AudioService audioService;
    /**
     * Sound kind waiting on a permission answer, 1 ringtone, 2 notification, 3 alarm, which also
     * serves as the storage permission request code; -1 when nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index waiting on the same answer; reset to -1 together with permissionRequestCode
     * whenever a request is answered, declined or cancelled.
     */
    private int pendingSetType = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so successive mode changes update the same toast's text.
     */
    private Toast toast = null;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last toolbar colour other than -1 from onToolbarSwatchReady; it is also painted on the
     * control bar.
     */
    private int toolbarColor;
    /**
     * Start at a fixed colour until applyToolbarColor derives them from the toolbar theme; play,
     * pause, skip and time views use iconColor, and the shuffle and repeat indicators use
     * accentColor when their mode is off.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    private AudioCacheService cacheService;
    /**
     * bindRequested stops a second bindService while a bind is already asked for; onStop unbinds
     * when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Holds what bindService returned for the cache service, so onStop only unbinds a binding that
     * was accepted.
     */
    private boolean cacheBound;
    /**
     * These four flags gate both the context menu entries and their handlers, so an action
     * switched off here is also ignored if selected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareOptionEnabled = true;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner once the item is there.
     */
    private boolean refreshSpinning;
    /**
     * The refresh menu item is kept only while this is set, which onCreate ties to the playlist
     * needing expansion.
     */
    private boolean needRefreshAction;
    /**
     * Chooses the elapsed time's visibility on each blink tick and is flipped right after.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted from showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the first
     * service connection or refreshList that sees it consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController trackInfoCache;
    /**
     * Receives the AudioService binding that onStart or playTrack asks for.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            // The binder is this app's ServiceBinder, whose serviceReference yields the running
            // service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are redrawn only after serviceBound is set, because the service's
            // playlist and state are now readable.
            refreshPlaybackUi();

            // A paused session of this playlist blinks the elapsed time as soon as the screen
            // reconnects.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                // A service with no tracks takes this screen's playlist without starting playback,
                // and its retryCount goes back to 0 for the new list.
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Audio243521.this.playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (Audio243521.this.playlist.isSameAs(playlist)) {
                    Audio243521.this.playlist = playlist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayPending; both are
                // used up here so refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn now because getShuffleMode and getRepeatMode can fall back to
            // the service, which has only just become available.
            PlaylistShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            PlaylistRepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService made in onStart; each connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current key is set first, then loadAndMerge is given this screen's own cache
            // file; the sync task started next asks the service about each track's uri.
            cacheService.setCurrentKey("audio_cache.dat");
            cacheService.loadAndMerge("Audio243521_cache.dat");
            // The rows' cache states are brought in line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this field, so it has to be
            // set before execute.
            cacheSyncTask.activity = Audio243521.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag and cached controller are reset here; onStop checks cacheBound before
            // unbinding.
            cacheBound = false;
            trackInfoCache = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the elapsed time between visible and invisible; stopBlinking stops
            // the blinker and forces the view visible so it is not left hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays: each run moves the seek bar and elapsed
     * time, then posts itself again only if playback continues, so a pause ends the loop until
     * refreshPlaybackUi starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (Audio243521.this.seekBar != null) {
                AudioService audioService = Audio243521.this.audioService;
                int position = audioService.getCurrentPosition();

                // The service reports -1 when it has no position; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the text for sharing a row: the title, then album, artist and year in brackets,
     * joined by commas and skipping empty ones, then the uri for remote tracks, all passed through
     * the listening_to string. For title "Song", no album, artist "Band" and year "1999" the label
     * is "Song (Band, 1999)". A row without a title uses its uri alone, and with neither the empty
     * label is still formatted through listening_to.
     */
    private String buildTrackLabel(AudioItem trackItem) {
        String label = "";

        if (trackItem != null) {
            String title = trackItem.title;

            if (title != null && title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";

                    if (haveAlbum) {
                        title += album;

                        if (haveArtist) {
                            title += ", " + artist;
                        }

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;

                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote tracks get their uri after a space so the shared text names the stream;
                // local tracks do not.
                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += trackItem.uri;
                }

                label = title;
            } else {
                String uri = trackItem.uri;

                if (uri != null && uri.length() > 0) {
                    label = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, label);
    }

    /**
     * Storage permission step of setting a sound. The sound kind and row index are stored first
     * because the answer arrives later in onRequestPermissionsResult, which receives the kind as
     * request code. Without the permission a rationale dialog comes first when Android asks for
     * one; with it, kinds 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
     * types, and any other kind does nothing.
     */
    private void setRingtoneWithPermission(int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingSetType = trackIndex;

        int ret = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (ret != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK drops the pending request, so nothing
                                // is left waiting on a permission answer.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        String[] perms = new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        };

                                        ActivityCompat.requestPermissions(Audio243521.this, perms,
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        pendingSetType = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingSetType = -1;
                            }
                        });
            } else {
                String[] perms = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, perms, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // The request is finished here, so the pending fields go back to -1.
            permissionRequestCode = -1;
            pendingSetType = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; maxAge is in milliseconds, the
     * 86400000 passed elsewhere being 24 hours, while onCreate passes 0 when a track info dialog
     * was open or loading.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.action.LOAD", null,
                this, Audio243521_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243521_playlist.json");
        loadIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Reached when a track lookup finishes; the work is posted to the main handler, where it
     * removes progress dialog 3, fills the track info fields and shows dialog 2. Stats other than
     * ShoutcastStats.empty() add the stream's current song under the title and a block of status,
     * listener, peak, maximum and bitrate lines. Artist, album and year are cleared, so those
     * sections stay hidden on this path.
     */
    void showTrackInfo(final AudioItem trackItem, final ShoutcastStats stats) {
        // Cleared at once, so a cancel of dialog 3 arriving after this point finds no task to
        // cancel and leaves the dialogs alone.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    if (stats != null && stats != ShoutcastStats.empty()) {
                        final String sep = System.getProperty("line.separator");
                        String title = stats.getSongTitle();

                        // With a song title "Live set" the dialog title reads the track title, two
                        // line separators, then "Live set"; an empty song title leaves the track
                        // title alone.
                        if (title.length() > 0) {
                            trackTitle = trackItem.title + sep + sep + stats.getSongTitle();
                        } else {
                            trackTitle = trackItem.title;
                        }

                        // Any non-zero status counts as online.
                        String status = stats.status != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);

                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);

                        String maxListeners = getString(R.string.metadata_max_listeners,
                                stats.maxListeners);

                        String bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                        shoutcast = status + sep + listeners + sep
                                + peakListeners + sep + maxListeners + sep + bitrate;
                    } else {
                        trackTitle = trackItem.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle mode on its toggle: sequential sets the shuffle icon in accentColor,
     * shuffle keeps the current icon in iconColor, and any other value falls back to the
     * sequential look.
     */
    private void updateShuffleIndicator(PlaylistShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = iconColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switches shuffle mode on this screen's playlist and on the service's, shuffling each when
     * turning shuffle on, then redraws the toggle, stores the mode under "PLAYLIST_MODE" and
     * toasts a non-empty message. The options menu passes null for a silent change.
     */
    private void setShuffleMode(PlaylistShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist activePlaylist;

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        } else {
            activePlaylist = null;
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            // The service's copy is shuffled only when its order differs from ours, so when both
            // refer to one already shuffled instance it is not shuffled a second time.
            if (shuffleMode == PlaylistShuffleMode.SHUFFLE
                    && (playlist == null || !activePlaylist.hasSameOrder(playlist))) {
                activePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference file before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode on its toggle: off uses the repeat icon in accentColor, one track the
     * repeat-one icon in iconColor, all tracks the repeat icon in iconColor, and any other value
     * falls back to the off look.
     */
    private void updateRepeatIndicator(PlaylistRepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, redraws the toggle,
     * stores the mode under "REPEAT_MODE" and toasts a non-empty message; the options menu passes
     * null.
     */
    private void setRepeatMode(PlaylistRepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by its which argument, and the cancel
     * listener covers back presses and other cancels, so every way out of the dialog reaches one
     * of the two.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this screen's playlist, play otherwise. The buttons are looked up lazily because the
     * controls come from an inflated stub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean forPlaylist = playing && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            if(forPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            if(forPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A null uri counts as not different, so a live stream without a uri skips the lookup and
     * shows empty stats.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step for a sound when the app may not change system settings: after the user confirms,
     * the system write-settings screen opens for this package with request code 50, and
     * onActivityResult picks the pending kind and row up again.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingSetType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri selects this app on the settings screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev677517.app724106"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingSetType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingSetType = -1;
                    }
                });
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist the new one goes in directly. Otherwise, if the
        // service's list no longer matches this screen's old one, it must be the same playlist as
        // the new one or the service keeps what it has; the playing row is then carried over, by
        // the service's own index while that row is still its current item, else by finding the
        // current item in the new list, first as an item and then by uri.
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();

            if (activePlaylist != null) {
                Playlist.empty();

                if (!activePlaylist.matches(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int current = activePlaylist.getCurrentIndex();

                    if (current == -1 || !AudioItem.areSameTrack(
                            activePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem activeTrack = audioService.getCurrentItem();

                        if (activeTrack != null) {
                            current = newPlaylist.indexOf(activeTrack);

                            if (current == -1) {
                                current = newPlaylist.indexOfUri(activeTrack.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // Copied so the new list's rows show playing or paused as the service is.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages show nothing.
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
     * Recolours the controls. -1 asks for the toolbar theme's control colour; without a toolbar
     * theme iconColor keeps its value. accentColor then becomes the theme's secondary text colour
     * derived from iconColor, or iconColor itself without a theme, and goes only to the shuffle
     * and repeat indicators.
     */
    private void applyToolbarColor(int color) {
        Context context = Audio243521.this;

        if (color == -1) {
            int currentTheme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);

            if (currentTheme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(context, currentTheme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }

        accentColor = iconColor;

        int currentTheme = ThemeUtils.getAttrResourceId(context, R.attr.toolbar_theme);

        if (currentTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(context, currentTheme),
                    iconColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(iconColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, the row exists, it is not a live stream
     * and, for ringtones only, that the device has telephony, toasting the reason and stopping at
     * the first failure. Otherwise SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type, and reports back through broadcasts that SetRingtoneReceiver listens
     * for.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (!Audio243521.isExternalStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist != null) {
            AudioItem trackItem = null;

            if(playlist.isValidIndex(index)) {
                trackItem = playlist.getItem(index);
            }

            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony()) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent setRingtone = new Intent(this, SetRingtoneService.class);
                setRingtone.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.AUDIO_ITEM", trackItem);
                setRingtone.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtone.putExtra("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtone);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves this screen's cursor to the row, then hands the playlist to the service with auto play
     * off and sends the service's play action with the index. Nothing is sent when the adapter has
     * no item there or the service is not bound; if the connection flag is down the same intent
     * also binds, and the controls refresh on connect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

        final AudioItem currentTrack = adapter != null
                ? (AudioItem)adapter.getItem(index) : null;

        if(currentTrack != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                Intent play = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                play.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", index);
                startService(play);

                // Forces the next refresh to look the title view up and load the new now-playing
                // text.
                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label string, and throws IllegalArgumentException for any
     * type other than ringtone, notification or alarm.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    labelId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            labelId = R.string.alarm_sound;
        }

        return getString(labelId);
    }

    /**
     * Negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action, 6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, and its item id carries the row index that onContextItemSelected reads back; the
     * ringtone entry also needs telephony, and track info appears only for a non-null item.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243521_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared checker whether the parent is reachable for the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Audio243521.helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the app may now write
     * settings and a sound is still pending, the storage permission step follows; otherwise the
     * pending request is dropped. For an alarm on row 4 the fields hold 3 and 4, so
     * setRingtoneWithPermission(3, 4) runs.
     */
    @Override
    public void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingSetType != -1)) {
                    setRingtoneWithPermission(permissionRequestCode, pendingSetType);
                }
            } else {
                permissionRequestCode = -1;
                pendingSetType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and sends its current index,
     * or 0 without a playlist; pause and stop go straight to the service. Previous and next go
     * through the service when it holds this playlist, else they only move this screen's cursor
     * and redraw the rows. Shuffle toggles between sequential and shuffle, and repeat cycles off,
     * one track, all tracks and back to off.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent play = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    play.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", index);
                    // Player type 0 is the same value onStart and the download-and-play intent
                    // send.
                    play.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
                    startService(play);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pause);
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }
            } else if(viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent back = new Intent(audioService.getActionPrevious(),
                            null, this, audioService.getClass());
                    startService(back);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent ahead = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(ahead);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                PlaylistShuffleMode playlistMode = getShuffleMode();

                if (playlistMode == PlaylistShuffleMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                PlaylistRepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(PlaylistRepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK: {
                        setRepeatMode(PlaylistRepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS: {
                        setRepeatMode(PlaylistRepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                    } break;
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id the action, as set up for the row's context
     * menu; -1 and unknown groups go to super. Every handled group returns true, even when its own
     * guard stops it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if(index != -1) {
            int type = item.getGroupId();

            switch (type) {
                // Set as ringtone
                case 1: {
                    if (ringtoneAllowed) {
                        // Setting a system sound needs write-settings access before storage
                        // permission; without the first the user is sent to the system screen.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                } break;

                // Set as notification sound
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                } break;

                // Set as alarm sound
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                } break;

                // Share
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if(playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String share = buildTrackLabel(trackItem);

                                if (share.length() == 0) {
                                    share = getString(R.string.listening_to,
                                            AppStrings.getAppName(this, appNameResId));
                                }

                                // The row's label goes out as plain text to any app accepting
                                // ACTION_SEND; a row missing from the playlist toasts instead.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                } break;

                // Track info
                case 6: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            // Stores the row and opens progress dialog 3, whose preparation starts
                            // the lookup.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                } break;

                // Download and play when done
                case 11: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Separate ids keep the two PendingIntents apart, since PendingIntents
                            // that differ only in their extras are treated as the same one.
                            int requestCode = IdGenerator.nextId();
                            String trackTitle = trackItem.title;

                            // The play intent carries the row index, player type, playlist id,
                            // manager prefix, title and a pending load intent for the playlist
                            // file, and is itself wrapped in a PendingIntent handed to the
                            // download as its auto-play action.
                            Intent play = new Intent("com.mivorio.dev677517.app724106.audio.action.PLAY",
                                    null, this, AudioService.class);
                            play.putExtra("com.mivorio.dev677517.app724106.extra.TRACK_INDEX", index);
                            play.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);

                            play.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_ID",
                                    playlist.id);

                            play.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio243521_PlaylistManager.getPrefix());

                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                play.putExtra("com.mivorio.dev677517.app724106.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio243521_PlaylistManager
                                    .createLoadIntent(this, "Audio243521_playlist.json");

                            play.putExtra("com.mivorio.dev677517.app724106.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent pending = PendingIntent.getService(this, requestCode,
                                    play, 0);

                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            trackItem.uri, false, true, pending);
                                } else {
                                    Intent startDownload = new Intent(
                                            "com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    startDownload.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI",
                                            trackItem.uri);
                                    startDownload.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", true);
                                    startDownload.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT",
                                            pending);
                                    startService(startDownload);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } break;

                // Download without playing
                case 12: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Download without playing follows the same pattern, with auto play
                            // off and no play intent.
                            if (cacheService == null) {
                                Intent startDownload = new Intent(
                                        "com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                startDownload.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI",
                                        trackItem.uri);
                                startDownload.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", false);
                                startService(startDownload);
                            } else {
                                cacheService.download(trackItem.uri);
                            }
                        }
                    }
                } break;

                // Cancel download
                case 13: {
                    // Cancelling works only through a bound cache service.
                    if(playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                } break;

                // Start track
                case 14:
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;

                // Pause track
                case 16: {
                    // Pause and stop act only on the row the service is currently on in this same
                    // playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pause = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pause);
                    }
                } break;

                // Stop track
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stop = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stop);
                    }
                } break;

                // Rewind track to the start
                case 18: {
                    // The playing row is sought to 0 and its saved progress cleared; any other row
                    // only has its saved progress cleared, which needs the cache service. The rows
                    // redraw only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;

                // Delete downloaded track
                case 19: {
                    if(playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            // Deleting goes to a bound cache service directly, or as a DELETE
                            // intent otherwise.
                            if (cacheService == null) {
                                Intent delete = new Intent(
                                        "com.mivorio.dev677517.app724106.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI",
                                        trackItem.uri);
                                startService(delete);
                            } else {
                                cacheService.deleteCache(trackItem.uri);
                            }
                        }
                    }
                } break;

                default: {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the control stub, wires the buttons, sets up the list, restores
     * saved fields, reads the auto-play extra and then chooses where the playlist comes from. If
     * the manager service is idle, an expandable playlist is loaded from its file, at most one day
     * old, or with age 0 when a track info dialog was open or loading; any other playlist is built
     * straight from the resource arrays. If the manager is busy, its current playlist shows
     * meanwhile and the spinner runs while it expands.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio243521_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if(controlsView == null) {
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

        ImageButton backButton = (ImageButton)findViewById(R.id.prev);

        if(backButton != null) {
            backButton.setOnClickListener(this);
        }

        ImageButton aheadButton = (ImageButton)findViewById(R.id.next);

        if(aheadButton != null) {
            aheadButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // Rows are fixed size, so adapter changes do not resize the RecyclerView.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppStrings.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restored before the playlist is chosen, because showingTrackInfo and the pending
            // item decide the load's maximum age.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if(pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if( intent != null) {
            // Read on every creation; -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        if(!Audio243521_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio243521_track_types,
                    R.array.Audio243521_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built from the file, title, description and type
                // arrays in automatic mode with the current shuffle and repeat modes, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio243521/playlist_1";
                expander = expander.fromResources(this,
                        R.array.Audio243521_track_files,
                        R.array.Audio243521_track_titles,
                        R.array.Audio243521_track_descriptions,
                        R.array.Audio243521_track_types);
                expander.mode = Playlist.PlaylistMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a first creation while the manager is busy the expandability is worked out again,
            // since no saved state holds it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio243521_track_types,
                        R.array.Audio243521_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The manager's playlist shows until its load or expansion answers.
            playlist = Audio243521_PlaylistManager.getPlaylist();
            refreshList();

            if(Audio243521_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adWrapper = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads load into contentAdLayout here and again from onDelayedAdLoad.
        AdLoader.loadAd(this, adWrapper);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if(display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default colours until the toolbar swatch is ready
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog around trackInfoView, 3 the indeterminate
     * progress shown while a lookup runs. Cancelling 3 cancels the lookup and removes the dialog,
     * so the next showDialog(3) builds and prepares a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        Context context = this;

        switch( id ) {
            // Track info
            case 2: {
                trackInfoView = LayoutInflater.from(
                        context).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            // Getting track info
            case 3: {
                ProgressDialog progress = new ProgressDialog(context);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Pins share to the toolbar or removes it, keeps refresh only while needRefreshAction is set,
     * and replays a spinner request made before the refresh item existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adWrapper = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adWrapper);
    }

    /**
     * The lookup is cancelled and the service reference dropped before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true without reaching super, except the shuffle entries, which
     * leave handled false so super also sees them. Share prefers the service's now-playing text,
     * skipping the no_track placeholder, plus the uri of a remote track; without a loaded service
     * it uses the current row's label, and with nothing at all the app name.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();

        switch(index) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(PlaylistShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(PlaylistShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.share: {
                String share = "";

                if (audioService != null && audioService.isLoaded()) {
                    String trackTitle = audioService.getNowPlayingText();
                    String entryTitle = getString(R.string.no_track);

                    if ((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && (!trackTitle.equals(entryTitle))) {
                        share = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();

                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }

                        share += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = buildTrackLabel(playlist.getCurrentItem());
                }

                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppStrings.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
                handled = true;
            } break;

            case R.id.refresh: {
                // The scroll position is saved before expansion rebuilds the list.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stop);
                }

                handled = true;
            } break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they show. For 2, each of artist, album, year, stream stats and
     * description shows its heading, rule and text only when non-empty. For 3 it starts the lookup
     * that fits the pending row, whose listener later leads to showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int index, final Dialog dialog) {
        super.onPrepareDialog(index, dialog);

        switch (index) {
            // Track info
            case 2: {
                if((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        String title = trackTitle;

                        // A missing title shows the track_has_no_title string.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackArtist != null)
                            && (trackArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackArtist);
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

                    if ((trackAlbum != null)
                            && (trackAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackAlbum);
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

                    if ((trackYear != null)
                            && (trackYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackYear);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);

                    if ((trackShoutcast != null)
                            && (trackShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(
                            R.id.description_text);

                    if ((trackDescription != null)
                            && (trackDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text is laid out;
                                // scrolling at once would be limited by the old content height.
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

                    return;
                }
            } break;

            // Getting track info
            case 3: {
                final AudioItem finalTrack = pendingTrackItem;

                if (finalTrack != null) {
                    // Live streams are queried with BadHtmlLoader unless the uri equals
                    // lastBadHtml, in which case the dialog opens with empty stats.
                    if (finalTrack.type.isLiveStream()) {
                        String path = finalTrack.uri;

                        if (isDifferentFromLastHtml(path)) {
                            pendingTrackItem = finalTrack;

                            BadHtmlLoader task = new BadHtmlLoader(new Audio243521_TrackLookupListener(this, finalTrack), new Audio243521_TrackInfoFailure(this));
                            trackInfoTask = task;
                            task.execute(new String[]{path});
                            return;
                        }

                        showTrackInfo(finalTrack, ShoutcastStats.empty());
                        return;
                    }

                    pendingTrackItem = finalTrack;

                    TrackInfoListener callback = new Audio243521_TrackInfoListener(this, finalTrack);

                    // Asset rows are read through a file descriptor from the app's assets; if
                    // opening fails the lookup is dropped and a runnable posted to the main
                    // handler takes over.
                    if (finalTrack.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(callback);
                        trackInfoTask = task;

                        try {
                            String filename = finalTrack.uri;
                            // Assets sit under the playlist's folder when one is set. Folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            // A dialog restored before the playlist has loaded has no folder.
                            String folder = (playlist != null) ? playlist.folder : null;

                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio243521_TrackInfoRunnable(this, finalTrack));
                            }
                        }
                        return;
                    }

                    // Any other row is looked up by its uri.
                    FileInfoLoader task = new FileInfoLoader(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{finalTrack.uri});
                    return;
                }

                // With no pending row, dialog 3 is removed on a later pass of the main loop, after
                // this preparation has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            } break;
        }
    }

    /**
     * Ticks the submenu entries for the current shuffle and repeat modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                PlaylistShuffleMode playlistMode = getShuffleMode();
                int shuffleModeId = playlistMode == PlaylistShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleSubItem = shuffleModeSubMenu.findItem(shuffleModeId);

                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                PlaylistRepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                    } break;

                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                    } break;

                    default:
                        break;
                }

                MenuItem repeatSubItem = repeatModeSubMenu.findItem(repeatModeId);

                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setRingtoneWithPermission and the row comes
     * from pendingSetType; a denial does nothing. The pending fields are cleared after any answer,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSetType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSetType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingSetType, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } break;
        }

        permissionRequestCode = -1;
        pendingSetType = -1;
    }

    /**
     * For expandable playlists the ad is refreshed and the manager's status decides: an expanded
     * playlist is expanded again, a saved one is loaded with a one-day maximum age, and any other
     * status leaves the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdLoader.refresh();

            android.content.ContextWrapper context = this;
            PlaylistStatus status = Audio243521_PlaylistManager.getStatus(context);

            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info fields, the pending lookup row, the spinner and refresh flags,
     * expandability and the title text. The description's scroll position is saved only while the
     * dialog shows and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Rebinds and re-registers everything onStop released: the audio service with its START action
     * and player type 0, the cache service, and four local receivers, each only when not already
     * in place. The controls refresh last so they show whatever the service is doing.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent play = new Intent("com.mivorio.dev677517.app724106.audio.action.START",
                    null, this, AudioService.class);
            play.putExtra("com.mivorio.dev677517.app724106.extra.PLAYER_TYPE", 0);
            bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service serves the rows' download entries while the screen is started.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev677517.app724106.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev677517.app724106.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev677517.app724106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Releases what onStart set up, after saving an expandable playlist unless the manager is
     * already saving or expanding it. The cached title and seek bar views are dropped, so they are
     * looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio243521_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch colour of -1 leaves the control bar alone; the body text colour always goes to
     * applyToolbarColor, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
            int bodyTextColor) {
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives the adapter the current playlist, creating it on the first call, and restores the
     * scroll. With a bound service it then uses up any auto-play request, starting the track only
     * when the service is stopped or paused on another playlist, so a session of this playlist is
     * not restarted.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio243521));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared whether or not playback started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(activePlaylist);

                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                   playTrack(0);
                }
            } else {
               return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named private file, apart from the activity's own
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        String name = "com.mivorio.dev677517.app724106.AudioActivity";
        int mode = MODE_PRIVATE;
        SharedPreferences prefs = getSharedPreferences(name, mode);

        return prefs;
    }

    private PlaylistRepeatMode getRepeatMode() {
        // The saved setting takes precedence over the playlist and the service
        PlaylistRepeatMode repeatMode = loadSavedRepeatMode();

        // The saved value is null only when there are no preferences; then the playlist's value,
        // the service's, and finally OFF are tried in turn.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = PlaylistRepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private PlaylistShuffleMode getShuffleMode() {
        // The saved setting takes precedence over the playlist and the service
        PlaylistShuffleMode shuffleMode = loadSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A missing key reads as OFF; a stored name that is no constant of PlaylistRepeatMode makes
     * valueOf throw IllegalArgumentException.
     */
    private PlaylistRepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        PlaylistRepeatMode repeatMode = null;

        if (prefs != null) {
            String key = "REPEAT_MODE";
            String defaultValue = PlaylistRepeatMode.OFF.name();
            String repeatModeName = prefs.getString(key, defaultValue);
            repeatMode = PlaylistRepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Same as the repeat mode, with SEQUENTIAL as default and the "PLAYLIST_MODE" key.
     */
    private PlaylistShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        PlaylistShuffleMode shuffleMode = null;

        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String defaultValue = PlaylistShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = prefs.getString(key, defaultValue);
            shuffleMode = PlaylistShuffleMode.valueOf(shuffleModeName);
        }

        return shuffleMode;
    }

    /**
     * Scrolls back to the row saved under "listIndex" in the activity's own preferences, or to the
     * top when none is saved.
     */
    private void restoreListPosition() {
        int index = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Besides the top row it stores the playlist's state name and current index; nothing is
     * written before the layout manager exists.
     */
    private void saveListPosition() {
        int index = 0;

        // Remembers the topmost fully visible row
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // With no fully visible row, for example an empty list, 0 is saved.
            if(index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and isSameAs reports its playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return playingThis;
    }

    /**
     * Settings.System.canWrite exists only from API 23; on older versions the check counts as
     * passed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a device reporting
     * PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, does not.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        String externalState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalState);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise refreshSpinning keeps
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;

        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    /**
     * Clears the pending request even when there is no item to collapse.
     */
    private void stopRefreshSpinner() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinning = false;
    }

    /**
     * Re-reads the seek bar and rebuilds the controls from the service. With the service holding
     * this playlist the bar is enabled, scaled to the track's duration and set to the position,
     * the title is reloaded when missing or showing the placeholder, and the once-a-second updater
     * starts while playing. Otherwise the bar is disabled and zeroed, both times read 0:00, the
     * title shows no_track, blinking stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enabled = audioService != null && isPlayingThisPlaylist();

            if (enabled) {
                seekBar.setEnabled(true);
                boolean loaded = audioService.isLoaded();

                if (loaded) {
                    seekBar.setMax(audioService.getDuration());
                    String title = statusText;
                    String noTrackText = getString(R.string.no_track);
                    // Also true while titleView has not been found yet, so a fresh view gets the
                    // now-playing text.
                    boolean hasNoTitle = (titleView == null) || title == null
                            || title.equals(noTrackText);

                    if (hasNoTitle) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only user drags seek, and only on the service's track of this playlist;
                        // the label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);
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
     * Zeroes the bar and the elapsed time only; the total time stays.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * statusText is set even without a view, so refreshPlaybackUi and the saved state still see
     * the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager service to expand the playlist from the resource arrays named by id in the
     * intent and to save it to the playlist file afterwards. The manager is first given a playlist
     * built without those arrays but carrying the name and current modes; the spinner runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio243521_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio243521/playlist_1";

        expander.mode = Playlist.PlaylistMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio243521_PlaylistManager.setPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio243521_track_files);

        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio243521_track_titles);

        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio243521_track_descriptions);

        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio243521_track_types);

        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243521_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        startRefreshSpinner();
    }

    /**
     * The playlist reaches the manager through its static setter, since the intent carries only
     * the file name.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.action.SAVE",
                null, this, Audio243521_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", "Audio243521_playlist.json");

        Audio243521_PlaylistManager.setPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Only acts once the elapsed time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Follows AudioService broadcasts, but only while the service holds this screen's playlist;
     * broadcasts while another playlist plays change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (Audio243521.this.isPlayingThisPlaylist()) {
                if ("com.mivorio.dev677517.app724106.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.STATE");
                    AudioService.PlaybackState state;
                    // valueOf throws for a null or unknown state name; the switch sets title,
                    // buttons, blinking and progress for the new state, and the rows redraw after
                    // any state.
                    state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Preparing: {
                            if (Audio243521.this.audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Pause shows while preparing, since playback is about to begin.
                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                        } break;

                        case Stopped: {
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            String noTrackText = getString(R.string.no_track);

                            // A real title is blanked on stop; the no_track placeholder stays.
                            if (statusText != null && !statusText.equals(noTrackText)) {
                                setTrackTitle("");
                            }
                        } break;

                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                        } break;

                        // Paused shows play and blinks the elapsed time until playback resumes or
                        // stops.
                        case Paused: {
                            updatePlayPauseButtons(false);

                            if (blinker != null) {
                                blinker.start();
                            }
                        } break;

                        default: {
                        } break;
                    }

                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev677517.app724106.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio243521.this.seekBar != null) {
                        // A missing position reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev677517.app724106.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev677517.app724106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.NOW_PLAYING_TEXT");

                    // Empty text shows the no_track placeholder; text arriving while the service
                    // is stopped and a real title is shown blanks the title instead.
                    if ((title != null) && (title.length() != 0)) {
                        String entryTitle = getString(R.string.no_track);

                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && (!statusText.equals(entryTitle))) {
                            title = "";
                        }
                    } else {
                        String entryTitle = getString(R.string.no_track);
                        title = entryTitle;
                    }

                    setTrackTitle(title);
                } else if (!"com.mivorio.dev677517.app724106.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev677517.app724106.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches this branch; its message replaces the title, and
                    // TRACK_CHANGED changes nothing here.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track's cache state changed: its row shows the new one.
            if (recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev677517.app724106.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev677517.app724106.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Follows the manager service. LOADED and EXPANDED both adopt the manager's playlist with this
     * screen's modes, pass it to the service and refresh the list and indicators; LOADED also
     * saves it, refreshes the controls and blinks for a paused session, while EXPANDED stops the
     * spinner. NOT_LOADED starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or holds the old one, and then the service gets the new one.
                boolean playingThis = Audio243521.this.audioService != null
                        && (Audio243521.this.audioService.getPlaylist() == null
                        || Audio243521.this.audioService.getPlaylist()
                        .isSameAs(Audio243521.this.playlist));

                PlaylistRepeatMode repeatMode = Audio243521.this.getRepeatMode();
                PlaylistShuffleMode shuffleMode = Audio243521.this.getShuffleMode();

                Playlist currentPlaylist = Audio243521_PlaylistManager
                        .getPlaylist();

                if(currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    // The modes read before the swap are applied, so the loaded list takes the
                    // saved shuffle and repeat choices rather than its own.
                    playlist.shuffleMode = shuffleMode;

                    Audio243521.this.syncServicePlaylist(playlist);
                    Audio243521.this.refreshList();
                    Audio243521.this.updateShuffleIndicator(Audio243521.this.getShuffleMode());
                    Audio243521.this.updateRepeatIndicator(Audio243521.this.getRepeatMode());
                    Audio243521.this.savePlaylist();

                    if (playingThis) {
                        Audio243521.this.audioService.setPlaylist(Audio243521.this.playlist);
                        Audio243521.this.audioService.retryCount = 0;
                    }

                    Audio243521.this.refreshPlaybackUi();

                    if (Audio243521.this.audioService != null
                            && Audio243521.this.isPlayingThisPlaylist()
                            && Audio243521.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThis = Audio243521.this.audioService != null
                        && (Audio243521.this.audioService.getPlaylist() == null
                        || Audio243521.this.audioService.getPlaylist()
                        .isSameAs(Audio243521.this.playlist));

                PlaylistRepeatMode repeatMode = Audio243521.this.getRepeatMode();
                PlaylistShuffleMode shuffleMode = Audio243521.this.getShuffleMode();

                Playlist currentPlaylist = Audio243521_PlaylistManager
                        .getPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stopped whether or not a playlist came back.
                stopRefreshSpinner();
            } else if(!"com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; an ERROR_EXPANDING status stops the spinner, and a
                // status name that is no PlaylistStatus constant makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus value = PlaylistStatus.valueOf(status);

                    switch (value) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio243521 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if ((playlist != null) && (activity.cacheService != null)) {
                // Network state is read once per run and applied to every row.
                boolean wifiConnected = NetworkState.isWifiConnected();
                boolean mobileConnected = NetworkState.isMobileConnected();

                // With the audio service bound, play states are brought in line too; without it
                // only download and persistence states are.
                if (activity.audioService != null) {
                    boolean playingThisPlaylist;
                    playingThisPlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is taken as the current
                    // track, and currentIsTrack is computed against it.
                    AudioItem currentTrack = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();

                    for (int t = 0; t < trackCount && !isCancelled(); t++) {
                        AudioItem trackItem = activity.playlist.getItem(t);

                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean currentIsTrack = trackItem.isSameTrack(currentTrack);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A cached entry stays persistent only on Wi-Fi with its file
                                // present; a cached track with Wi-Fi off, for example, loses
                                // persistence.
                                if (cacheItem.cached) {
                                    if (!(wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry becomes persistent on Wi-Fi with its file
                                    // present, and otherwise falls back to NONE.
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState;
                                cacheState = cacheItem.state;

                                // A queued track starts downloading once mobile data is connected.
                                if (mobileConnected && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Live streams are never downloaded
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentIsTrack)){
                                    // A row marked playing or streaming that is not the service's
                                    // current track of this playlist is marked stopped.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes the service's state: streaming or playing
                            // while it plays, paused while paused; any other service state leaves
                            // the row as it is.
                            if (playingThisPlaylist && currentIsTrack) {
                                CacheItem.CacheState cacheState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only persistence is reconciled, and rows already
                    // in the right state are skipped with continue, so only real changes set
                    // changed.
                    int trackCount = activity.playlist.size();

                    for (int t = 0; t < trackCount && !isCancelled(); t++) {
                        AudioItem trackItem = activity.playlist.getItem(t);

                        if(trackItem != null) {
                            String uri = trackItem.uri;

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setPersistent(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (wifiConnected && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setPersistent(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // Rows redraw only for a run that changed something and was not cancelled.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
