/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every state change is also written to a private
 * SharedPreferences file, so other components can query it through the static getStatus,
 * isLoading, isExpanding and isSaving helpers. A load reads a file with Playlist.PlaylistLoader
 * and stores the result in the static current playlist. An expand starts from that current
 * playlist, builds a larger one from four string-array resources named in the intent, and can then
 * save it. Cancel requests reach the busy worker through onStartCommand and the volatile
 * cancelled, loader and expander fields.
 */
package com.mivorio.dev661033.app945972;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36448_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist outlives this service instance. onHandleIntent sets it only after a
	 * successful load or expand, and ACTION_EXPAND and ACTION_SAVE read it back.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * In-memory copy of the last value passed to setStatus. onDestroy reads it on the main thread,
	 * and broadcastError sends it in its status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save so that onStartCommand and onDestroy, which run on the main
	 * thread, can flag the operation in progress for cancelling.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by an ACTION_CANCEL intent. onHandleIntent checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.";
    }

    public Podcast36448_PlaylistManager() {
        super("Podcast36448_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();    	
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A loader that is saving is left running while status is SAVING, so destroying the
    	// service does not interrupt a write. Loads, and saves under any other status, are flagged
    	// for cancelling.
    	if (status != PlaylistStatus.SAVING &&
			loader != null) {
    		if (loader.isLoading() ||
				loader.isSaving()) {
    			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    		}
    	}
    	if (expander != null &&
			((expander.isPending()) ||
			(expander.isRunning()))) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    // this is called even if onHandleIntent is busy
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		// Cancel is handled here because intents queue behind the running onHandleIntent. The
    		// intent still goes to super and later reaches onHandleIntent, which ignores it.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAgeMillis > 0. An intent without this extra would instead get the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36448_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /**
     * Returns null when the load is cancelled, aborted, stale, missing or unreadable. Status is
     * set for stale, missing, unreadable and aborted; after a cancel it keeps the caller's value.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Stored in the field rather than a local variable so that a cancel arriving on the main
    	// thread can reach this loader.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// Captured before load, so the age is measured from when loading began.
    			long nowMillis = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() ||
    				loader.hasFailed())
    			{
    				if (!loader.isCancelled()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return null;
    			}
    			// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the
    			// age exceeds the limit and the result is STALE. A timestamp in the future gives a
    			// negative age and is also treated as stale.
    			long ageMillis = nowMillis - loader.timestamp;
    			if (maxAgeMillis > 0 &&
    				(ageMillis < 0 ||
    				ageMillis > maxAgeMillis))
    			{
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			}
    			playlist = loader.createPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
    			AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast. A
     * successful write sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null ||
        	filename == null ||
        	"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
    	}
    	setStatus(PlaylistStatus.SAVING);
    	// Replaces any earlier loader, so a later cancel or onDestroy targets this save.
    	loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
            intent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
            intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
            localBroadcastManager.sendBroadcast(intent);
            return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
        // commit writes synchronously, so a getStatus call made right after this returns sees the
        // new value.
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
        if (sharedPref != null) {
        	SharedPreferences.Editor editor = sharedPref.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name()); //$NON-NLS-1$
        		editor.commit();
        	}
        }
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException
     * for a string that is not a PlaylistStatus name. setStatus stores only enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
        if (sharedPref != null &&
            sharedPref.contains("STATUS")) { //$NON-NLS-1$
            String s = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()); //$NON-NLS-1$
            status = PlaylistStatus.valueOf(s);
        } 
        return status;
    }
    
    /**
     * The status extra carries whatever status was set last, so callers set the error status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
        intent.setAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
        intent.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
        if (filename != null) {
        	intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
        }
        if (playlistId != null) {
        	intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID", playlistId); //$NON-NLS-1$
        }
    	localBroadcastManager.sendBroadcast(intent);
    }
    
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    public static final String EXTRA_STATUS = "com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) ||
    		(status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) ||
    		(status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null ||
                	"".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Returns null with status STALE, NOT_FOUND or ERROR_LOADING. After a cancel the
                // status stays LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel overrides the result: even a playlist that loaded, with status FRESH,
                // is dropped and reported as CANCELLED_LOADING. A cancelled expander left over
                // from an earlier expand also triggers this.
                if (cancelled ||
                	(loader != null && loader.isCancelled()) ||
                	(expander != null && expander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
                }
                if (playlist != null) {
					if (playlist != null) {
	    	            Intent i = new Intent();
	    	            i.setAction(ACTION_PLAYLIST_LOADED);
	    	            i.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
	    	            // currentPlaylist changes only here on the load path, so a failed load
	    	            // keeps the previous playlist.
	    	            currentPlaylist = playlist;
	    	            i.putExtra(EXTRA_FILENAME, filename);
	    	            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    	            localBroadcastManager.sendBroadcast(i);
	    	        }
	    			return;
	            }
            	Intent i = new Intent();
            	i.setAction(ACTION_PLAYLIST_NOT_LOADED);
	            i.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
	            // Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING, as
	            // set by loadPlaylist.
	            i.putExtra(EXTRA_STATUS, status.name());
	            i.putExtra(EXTRA_FILENAME, filename);
	            localBroadcastManager.sendBroadcast(i);
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
        		// Expansion depends on an earlier successful load or expand having set
        		// currentPlaylist.
        		final Playlist unexpandedPlaylist = currentPlaylist;
        		if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
        		}
        		final String playlistId = unexpandedPlaylist.id;
	    		// Each missing id extra defaults to 0. Resources.getStringArray cannot resolve 0
	    		// and throws Resources.NotFoundException, so all four extras must be supplied.
	    		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	           	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    	        // An empty filename turns saving off. A null filename passes this test, and
    	        // savePlaylist then reports ERROR_SAVING.
    	        boolean doSave = !"".equals(filename) &&
    	        	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        		Playlist expandedPlaylist = null;
        		if (cancelled) {
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, unexpandedPlaylist.id);
	                return;
        		} else if (unexpandedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = unexpandedPlaylist.author;
							expander.album = unexpandedPlaylist.album;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.genre = unexpandedPlaylist.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
	    		// Cancellation is checked only after expand has returned, so a cancelled expansion
	    		// is discarded rather than interrupted here.
	    		if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                broadcastError(null, playlistId);
	                return;
				}
                if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                	// AudioService sees the expanded playlist before the broadcast, and
                	// currentPlaylist is then replaced by it.
                	AudioService.onPlaylistExpanded(expandedPlaylist);
                	if (expandedPlaylist != null) {
    		            Intent i = new Intent();
    		            i.setAction("com.mivorio.dev661033.app945972.Podcast36448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		            i.addCategory("android.intent.category.DEFAULT"); //$NON-NLS-1$
    		            currentPlaylist = expandedPlaylist;
    		            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    		            localBroadcastManager.sendBroadcast(i);
    		        }
                	// The save runs after the EXPANDED broadcast, so its SAVED or ERROR_SAVING
                	// status overwrites EXPANDED.
                	if (doSave) {
                		savePlaylist(expandedPlaylist, filename);
                	}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Saves whichever playlist was last loaded or expanded.
        		Playlist expandedPlaylist = currentPlaylist;
	           	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	           	savePlaylist(expandedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled by onStartCommand
            }
        }
    }
}
