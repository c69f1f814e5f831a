/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * broadcasts each outcome through LocalBroadcastManager. A cancel request is caught in
 * onStartCommand on the main thread, which sets volatile flags and cancels the live loader or
 * expander while a queued job may still be running. Each state change is written by setStatus to
 * SharedPreferences, so the static readStatus helpers can answer without a service instance. The
 * loaded or expanded playlist is kept in the static currentPlaylist, which a later EXPAND or SAVE
 * intent reads as its input.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev661033.app945972.Playlist.PlaylistExpander;
import com.mivorio.dev661033.app945972.Playlist.PlaylistLoader;
import com.mivorio.dev661033.app945972.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio505505_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; savePlaylist also replaces loader, so it may hold a saver rather
     * than a loader.
     */
    private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static so it outlives one service instance and can be shared through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent it stays true for the life of this instance, and every later
	 * load or expand in the queue reports as cancelled.
	 */
	private volatile boolean cancelled;
	
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.LOAD", null, context,
                Audio505505_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets 86400000 ms, one day, in onHandleIntent.
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    public Audio505505_PlaylistManager() {
        super("Audio505505_PlaylistManager");
    }
    
    public static String getActionPrefix() {
		return "com.mivorio.dev661033.app945972.Audio505505.PlaylistManager" + ".";
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Handled here because onHandleIntent runs queued intents one after another, so a cancel
    	// queued behind a running load would only be seen after it ended; the intent still goes to
    	// super and reaches the empty CANCEL branch below.
    	if (intent != null && "com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelMode = CancelMode.CANCEL; 
	        }
			if (expander != null) {
				expander.cancel();
			}
			// Ends the service, which leads to onDestroy and its own cancellation checks.
			stopSelf();
		}
    	
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel a pending load or save
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = CancelMode.CANCEL;
	    }

		// If expansion is not complete, cancel it
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles PlaylistManager actions specified in Intent commands passed to this service
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
                final long timeoutMillisecs = intent.getLongExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS",
                		86400000L);
                
                // A null or empty filename skips loading and is reported as ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, timeoutMillisecs);
					// Checked after loadPlaylist returns, because a cancel from the main thread
					// can land at any point during the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
		    				final Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The static playlist is replaced only on success, so a failed load
		    				// leaves the previous playlist in place for EXPAND and SAVE.
		    				currentPlaylist = playlist;
		    				broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
		    				broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    				localBroadcastManager.sendBroadcast(broadcastIntent);
		    			}
					} else {
						final Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
	    				// so receivers can tell why nothing was loaded.
	    				broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name());
	    				broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
	    				localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// currentPlaylist is read once into playlistParam, so the whole expansion works
            	// from one playlist even if the static field changes meanwhile.
            	Playlist playlist = null, playlistParam = currentPlaylist;
            	if (playlistParam != null) {
            		final String playlistId = playlistParam.id;
                	// Each resource id defaults to 0 when the extra is absent and is passed to
                	// getStringArray as is.
                	final int filesResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID", 0);
	                final int titlesResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID", 0);
	                final int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                final int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                // A null filename also passes the empty-string test; savePlaylist then rejects
	                // it and reports ERROR_SAVING.
	                final boolean saveAfterExpanding = (! "".equals(intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME"))) &&
	                		intent.getBooleanExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistParam.id);
						return;
					} else if (playlistParam != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlistParam.id, playlistParam.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
					        	// Metadata is copied from the source playlist so the expanded
					        	// playlist keeps its folder, media type, parent and source path.
					        	expander.folder = playlistParam.folder;
					        	expander.mediaType = playlistParam.mediaType;
					        	expander.parentId = playlistParam.parentId;
					        	expander.sourcePath = playlistParam.sourcePath;
					    		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand returns, because onStartCommand or onDestroy can cancel
					// the expander from the main thread.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
	    				return;
					}
	                
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
		    				final Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				currentPlaylist = playlist;
		    				broadcastIntent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    				localBroadcastManager.sendBroadcast(broadcastIntent);
	    				}
						// Saving comes after the EXPANDED broadcast and writes the new playlist,
						// which is now also currentPlaylist.
						if (saveAfterExpanding) {
		    				savePlaylist(playlist, filename);
						}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
            	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
        	    
            } else if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.SAVE".equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
            	// savePlaylist reports ERROR_SAVING if no playlist has been loaded or expanded
            	// yet.
            	final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            	
            } else if ("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.action.CANCEL".equals(action)) {
            	
            	// Cancelling is handled in onStartCommand()
            	
            }
            
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; a stale, missing, failed or
     * cancelled load returns null and sets the matching status, except that a cancel leaves
     * LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long timeoutMillisecs) {

        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The time is taken before load, so load time does not add to the file's age.
            long epochTimeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            
            if (loader.isCancelled() || loader.hasFailed()) {
            	if (!loader.isCancelled()) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	return playlist;
            }
            
	        long ageMillisecs =  epochTimeMillisecs - loader.timestamp;
	        // With a max age of 86400000 and a timestamp 90000000 ms before now, age exceeds the
	        // limit and the file is STALE; a negative age, meaning a timestamp ahead of the clock,
	        // is stale too; a max age of 0 or less skips the check.
	        if (timeoutMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > timeoutMillisecs)) {
	            setStatus(PlaylistStatus.STALE);
	        } else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about fresh playlists, before the LOADED broadcast is
                // sent.
                AudioService.onPlaylistLoaded(playlist);
	        }
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
        	e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes; with no stored value it
     * returns UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final String SHARED_PREFERENCES_KEY = "com.mivorio.dev661033.app945972.Audio505505.PlaylistManager";
        final String STATUS_KEY = "STATUS";
        final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = defaultValue;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
        	status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, defaultValue.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
                
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
                
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
                
	}

    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	    
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with one built from the playlist, so onDestroy's check sees this
			// save; status is SAVING first so onDestroy leaves it running.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
		        return;
		    }
		    
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
		        intent.setAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(intent);
				// Returns early so only the failure paths reach the ERROR_SAVING broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	final String SHARED_PREFERENCES_KEY = "com.mivorio.dev661033.app945972.Audio505505.PlaylistManager";
        final String STATUS_KEY = "STATUS";
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor prefEditor = prefs.edit();
	        if (prefEditor != null) {
	        	prefEditor.putString(STATUS_KEY, status.name());
	        	// commit() writes before it returns, so a readStatus call right after sees the new
	        	// value.
	        	prefEditor.commit();
	        }
        }
        return;
    }
    
    private void broadcastError(String filename, String playlistId) {
    	final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app945972.Audio505505.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status name so receivers can tell which step failed; filename and
        // playlist id are added only when non-null.
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		localBroadcastManager.sendBroadcast(intent);
	}

}
