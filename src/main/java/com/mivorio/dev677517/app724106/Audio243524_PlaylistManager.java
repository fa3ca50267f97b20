package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio243524_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) reads these while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread. Nothing here resets
     * it, so once set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Created in onCreate, so the broadcast methods work only after it. Broadcasts stay inside
     * this process and reach only receivers registered with LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcaster;

    // Holds the current playlist.
    private static Playlist currentPlaylist;

    // Actions.
    // ########
    private static final String ACTION_PREFIX = "com.mivorio.dev677517.app724106.Audio243524.PlaylistManager.";
    /**
     * Clients build intents with these actions. ACTION_CANCEL takes effect in onStartCommand, not
     * in the worker queue.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts.
    // ##########
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Receivers must filter on these exact strings. Every broadcast also carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    // Extras.
    // #######
    private static final String EXTRA_PREFIX = "com.mivorio.dev677517.app724106.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions, without the "Audio243524." segment. Read
     * and write them only through these constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * If this extra is missing, onHandleIntent uses 86400000 ms (24 hours). A value of 0 turns the
     * age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Resource IDs of string arrays used by EXPAND. Send all four: a missing one reads as 0, which
     * names no resource.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    

    // Preferences.
    // ###########
    private static final String SHARED_PREFS_FILENAME = "com.mivorio.dev677517.app724106.Audio243524.PlaylistManager";
    /**
     * Holds a PlaylistStatus name(). storeStatus writes it and readStatus parses it back with
     * valueOf.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";    
    
    
    public Audio243524_PlaylistManager()
    {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio243524_PlaylistManager");
    }

    // Creates and returns an Intent to load a playlist.
    static Intent createLoadIntent(Context from, String playlistFilename)
    {
        // Create an Intent to load the playlist.
        Intent loadIntent = new Intent(ACTION_LOAD, null, from, Audio243524_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of zero disables the staleness check, so a playlist loaded through this intent
        // is never reported STALE.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        // Return the Intent.
        return loadIntent;
    }

    // Method:		loadPlaylist
    // Description: Loads the supplied playlist, providing the playlist is not too old.
    // Returns:		The loaded playlist, or null if the playlist fails to load, or is too old.
    private Playlist loadPlaylist(String playlistFile, long maxAgeMillis)
    {
        // Stays null on cancel, loader failure, staleness, a missing file or an I/O error.
        Playlist playlist = null;

        // Prepare to load the playlist.
        loader = new Playlist.PlaylistFileStore();

        boolean ageCheck = false;

        try
        {
            // Attempt to load the file and check the timestamp.
            long time = System.currentTimeMillis();
            loader.open(this, playlistFile);

            // On cancel no status is set here. The caller gets null and checks cancellation
            // itself.
            if ((!loader.isCancelled()) && (!loader.hasFailed()))
            {
                // Example: with maxAgeMillis 86400000 and a store stamped 25 hours ago,
                // ageRemoved is 90000000, so the playlist is STALE. A negative age (a stamp in
                // the future) also counts as stale.
                long ageRemoved = time - loader.timestamp;

                // Check the age of the data (if we are checking).
                if (maxAgeMillis > 0)

                    ageCheck = ((ageRemoved < 0) || (ageRemoved > maxAgeMillis));

                if (!ageCheck)
                {
                    // Data is within age limits. Try and load it.
                    playlist = loader.readPlaylist(this);
                    // AudioService receives the playlist here, before the caller broadcasts
                    // PLAYLIST_LOADED.
                    setStatus(PlaylistStatus.FRESH);

                    // Store this playlist in AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    // Playlist too old.
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (loader.hasFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException x)
        {
            // We end up here if we can't find the file. Set the status to NOT_FOUND and swallow the exception.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            // The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
            // ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Method:		readStatus
    // Description:	Reads the current status from file.
    // Returns:		The current status.
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	// Reads the stored copy, not the volatile field, so callers need no service instance.
    	// Returns UNKNOWN if nothing has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        // Using shared preferences to access data stored by the PlaylistManager.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains(SHARED_PREFS_KEY_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    // Method:		getActionPrefix
    // Description:	Returns the Action prefix for this playlist manager.
    // Returns:		The Action prefix for this playlist manager.
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    // Method:		setCurrentPlaylist
    // Description:	Sets the current playlist.
    static void setCurrentPlaylist(Playlist playlist)
    {
    	// EXPAND and SAVE both work on this static playlist, so set it before sending either
    	// action.
    	currentPlaylist = playlist;
    }

    // Method:		savePlaylist
    // Description: Saves the supplied playlist to the provided playlist filename.
    private void savePlaylist(Playlist playlistToSave, String playlistFilename)
    {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING.
        if (playlistToSave != null && playlistFilename != null && !"".equals(playlistFilename))
        {
            // Update the status to "SAVING".
            setStatus(PlaylistStatus.SAVING);

            // Attempt to save the file.
            loader = new Playlist.PlaylistFileStore(playlistToSave);


            try
            {
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                // Success returns here; every other path reaches the error broadcast below.
                broadcastPlaylistSaved(playlistFilename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    	// If we weren't able to save the playlist, broadcast an error.
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// The filename may be null; broadcastError then leaves that extra out.
    	broadcastError(playlistFilename, null);
    }

    // Method:		setStatus
    // Description: Sets the manager's status.
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field serves this instance's broadcasts and onDestroy. The stored copy serves the
        // static readers.
        status = newStatus;
        storeStatus(SHARED_PREFS_KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String playlistFilename)
    {
    	// 1. Create the Intent.
    	Intent intent = new Intent();

    	// 2. Set the action. 
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);

    	// 3. Set the Intent category. 
    	intent.addCategory(Intent.CATEGORY_DEFAULT);

    	// 4. Set any application-specific data. 
    	intent.putExtra(EXTRA_FILENAME, playlistFilename);

    	broadcaster.sendBroadcast(intent);
    }

    // Method:		storeStatus
    // Description:	Uses SharedPreferences to store the current state.
	private void storeStatus(String statusKey, PlaylistStatus newStatus)
	{
        // Storing data in the manager's shared preferences, which are accessible through the context.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(statusKey, newStatus.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                editor.commit();
            }
        }
	}

	// Method:		broadcastError
	// Description:	Broadcasts an error together with the current status.
	private void broadcastError(String filename, String id)
	{
		// 1. Create the Intent.
		Intent intent = new Intent();
		
		// 2. Set the action. 
		intent.setAction(BROADCAST_ERROR);
		
		// 3. Set the Intent category. 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// 4. Set any application-specific data.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// A null filename or id leaves its extra out instead of storing null.
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcaster.sendBroadcast(intent);
	}
	
	// Method:		getCurrentPlaylist
	// Description: Returns the current playlist.
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    static boolean isExpanding(ContextWrapper context)
    {
    	// Check if a playlist is currently being expanded.
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// If there is a loader object, cancel it.
        if (status != PlaylistStatus.SAVING)
        {
			// Reached only when the status is not SAVING, so a save in progress is left to finish.
			if (loader != null)
        	{
        		if ((loader.isPending ()) || (loader.isRunning()))
        		{
        			loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
        		}
        	}
        }
        
        // If there is an expander object, cancel it.
        if (expander != null)
        {
        	if ((expander.isPending ()) || (expander.isRunning()))
        	{
        		expander.cancel();
        	}
        }
        

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {

        // IntentService delivers intents one at a time on its worker thread, so LOAD, EXPAND and
        // SAVE never overlap within one service.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first so isLoadingOrExpanding reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sends 0. Only intents without this extra get the 24-hour
                // limit.
                final long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename stops here with ERROR_LOADING.
                if (filename == null || "".equals(filename))
                {
                	// No filename was found, set the status to ERROR_LOADING.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
                else
                {
	                Playlist playlist = loadPlaylist(filename, maxAgeInMilliseconds);

	                // If the playlist load operation has been cancelled, broadcast an error. Also check to see if the loader
	                // has been cancelled.
                    boolean localCancelled = false;

                    // Cancellation overrides a successful load: any one of the three flags turns
                    // the result into CANCELLED_LOADING.
                    localCancelled = localCancelled || (cancelled);
                    localCancelled = localCancelled || (loader != null && loader.isCancelled());
                    localCancelled = localCancelled || (expander != null && expander.isCancelled());

                    if (localCancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    }
                    else if (playlist != null)
	                {
                        // Broadcast the loaded playlist.
                        // 1. Create the Intent.
                        Intent broadcastIntent = new Intent();

                        // 2. Set the action.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

                        // 3. Set the Intent category.
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // 4. Set any application-specific data.
                        currentPlaylist = playlist;
                        // currentPlaylist is replaced before sending, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // 5. Broadcast the intent.
                        broadcaster.sendBroadcast(broadcastIntent);
	                }
	                else
	                {
	                	// Broadcast that the playlist has failed to be loaded.
	                    // 1. Create the Intent.
	                    Intent broadcastIntent = new Intent();
	                    
	                    // 2. Set the action. 
	                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                    
	                    // 3. Set the Intent category. 
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    
	                    // 4. Set any application-specific data.
	                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	                    // The status tells receivers why the load failed: STALE, NOT_FOUND or
	                    // ERROR_LOADING.
	                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	                    
	                    // 5. Broadcast the intent. 
	                    broadcaster.sendBroadcast(broadcastIntent);
	                }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored before the null check and is then replaced by an error
                // status when there is nothing to expand.
                setStatus(PlaylistStatus.EXPANDING);
                
            	// 1.  Load the Playlist that is provided.
            	Playlist loadedPlaylist = currentPlaylist;
            	
            	if (loadedPlaylist != null)
            	{
                    // Get a reference to the loaded playlist ID.
            		String playlistId = loadedPlaylist.id;
            	
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        		
            		String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// Saving needs the flag and a filename that is not empty. A null filename
            		// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
            		boolean saveAfterExpanding = ! "".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		
            		Playlist expandedPlaylist = null;
        		
            		// A CANCEL received earlier in this service instance skips expansion entirely.
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, loadedPlaylist.id);                   
            			return;
            		}
            		else
            		{
            			Resources res = getResources();

            			if (res != null)
            			{
            				// 2. Expand to a new playlist.
            				expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

            				String[] audioTrackMediaPlayerFiles = null;
            				String[] audioTrackTitles = null;
            				String[] audioTrackDescriptions = null;
            				String[] audioTrackShoutcastTypes = null;

            				// 2.1 Populate Arrays from Resources.
            				audioTrackMediaPlayerFiles = res.getStringArray(filesResId);
            				audioTrackTitles = res.getStringArray(titlesResId);
            				audioTrackDescriptions = res.getStringArray(descriptionsResId);
            				audioTrackShoutcastTypes = res.getStringArray(trackTypesResId);

            				// 2.2 Copy metadata to the expander.
            				expander.created = loadedPlaylist.created;
            				expander.modified = loadedPlaylist.modified;
            				expander.version = loadedPlaylist.version;
            				expander.source = loadedPlaylist.source;
            				expander.ownerClassName = loadedPlaylist.ownerClassName;

            				// Now perform the expansion and retrieve the built playlist.
            				expandedPlaylist = expander
            				.expand(audioTrackMediaPlayerFiles, audioTrackTitles, audioTrackDescriptions, audioTrackShoutcastTypes)
            				.build();                            

            			}
            		}

            		// If the expander was cancelled, broadcast an error.
            		if (expander != null && expander.isCancelled())
            		{
            			// Cancellation is checked before the result, so a cancelled expansion
            			// never broadcasts EXPANDED, even if a playlist was built.
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            		// Otherwise, broadcast that the playlist was expanded.
            		else if (expandedPlaylist != null)
            		{
            			// Populate the state with the updated playlist details.
            			setStatus(PlaylistStatus.EXPANDED);

            			// Store the playlist in AudioService.
            			AudioService.onPlaylistExpanded(expandedPlaylist);

            			// Broadcast the expanded playlist.
            			// 1. Create the Intent.
            			Intent broadcastIntent = new Intent();
                        
            			// 2. Set the action. 
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        
            			// 3. Set the Intent category. 
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
            			// 4. Set any application-specific data.
            			currentPlaylist = expandedPlaylist;
            			// As with loading, currentPlaylist is replaced before broadcasting, so
            			// a following SAVE writes the expanded playlist.
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        
            			// 5. Broadcast the intent. 
            			broadcaster.sendBroadcast(broadcastIntent);

            			if (saveAfterExpanding)
            			{
            				// Runs after EXPANDED is broadcast. savePlaylist then moves the status
            				// on to SAVED or ERROR_SAVING.
            				savePlaylist(expandedPlaylist, expandedFilename);
            			}
            		}
            		else
            		{
            			// Reached when getResources returned null or build produced no playlist.
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			broadcastError(null, playlistId);
            		}
            	}
            	else
            	{
            		// There is no playlist to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// No playlist id is sent because there was no playlist.
            		broadcastError(null, null);
            	}

            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and answers a null currentPlaylist or filename
                // with ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// reaches a load or expansion already running on the worker.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				// Cancel the loader if one is found.
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
				
				// Cancel the expander if one is found.
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		// A CANCEL intent is still queued here; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
