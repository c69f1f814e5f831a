/*
 * Runs a podcast episode list screen that plays, streams, downloads and shares episodes through
 * two bound services: an audio playback service and an audio cache service. The playlist is either
 * built at once from resource arrays or requested from the playlist manager service, which loads,
 * expands or saves it and reports back by local broadcast to PlaylistManagerReceiver. onStart
 * binds both services and registers four local receivers; onStop saves the playlist and cache,
 * unbinds and unregisters, so the service fields are usable only between those two calls. List
 * taps, context-menu groups and toolbar buttons become intents or direct calls on the services,
 * and CacheSyncTask reconciles cache entries with stored files and with what the service is
 * playing after each connection or cache load. Setting a ringtone goes through a write-settings
 * step and then a storage permission step, with pendingPermissionRequest and
 * pendingPermissionAction carrying the choice across dialogs and result callbacks.
 */
package com.mivorio.dev661033.app945972;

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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity is its own click, item-click, context-menu and adapter listener, so the adapter
 * built in refreshAdapter receives this instance three times and routes row events back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Podcast36454 extends MivorioActivity implements View.OnClickListener, EpisodeListener.ItemClickListener, EpisodeListener.ItemContextMenuListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Shared by every instance; while true, onCreateItemContextMenu may add the download-and-play
     * and download entries for remote tracks that are not yet cached.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * string "material".
     */
    private static MivorioActivity.ParentReachabilityChecker activityHelper = new MivorioActivity.ParentReachabilityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceStarted becomes true as soon as bindService is requested, serviceBound only once
     * onServiceConnected runs; onStop unbinds when either is set, so a binding still in flight is
     * released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Same requested-versus-connected pair as above, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    /**
     * Set in onCreate before onStart runs, because onStart registers all four receivers through it
     * and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each connection or LOADED broadcast replaces this with a new task; onStop cancels only the
     * task still held here.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheListener audioCacheList;
    /**
     * -1 means not yet looked up; onCreate resolves it once, and the share actions use it to build
     * fallback text naming the app.
     */
    int appNameResId = -1;
    /**
     * Holds the action code of the pending ringtone request (1 ringtone, 2 notification, 3 alarm),
     * which also serves as the permission request code; -1 means nothing pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Despite its name this holds the track index the pending ringtone action applies to; it is
     * always reset to -1 together with pendingPermissionRequest.
     */
    private int pendingPermissionAction = -1;
    /**
     * Re-read from the podcast preferences in every onStart; only the DOWNLOAD value changes what
     * the play button does.
     */
    private PlayMode playerType = PlayMode.STREAM;
    private Playlist playlist;
    /**
     * Created once and reused by setRepeatMode, so a quick series of repeat-mode taps replaces the
     * shown text instead of queuing several toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private int lastSeekPosition = -536870913;
    private int lastTrackPosition = -536870913;
	/**
	 * The three flags gate context-menu groups 1 to 3; while one is false its selection does
	 * nothing and onContextItemSelected still returns true.
	 */
	private boolean ringtonePermitted = false;
	private boolean notificationPermitted = false;
	private boolean alarmPermitted = false;
	/**
	 * Gates both the share entry added to each row's context menu and the handling of group 4 when
	 * it is chosen.
	 */
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item stays, pinned as an action
	 * with an icon, or is removed.
	 */
	private boolean shareMenuVisible = true;
    /**
     * Flipped after each blink tick, so successive ticks alternate the time view between visible
     * and invisible.
     */
    private boolean blinkVisible = false;
    private TextView timeCurrentView;
    /**
     * Created while the activity is constructed, so runnables posted to it from the info task
     * callbacks run on that same thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation captured at the end of onCreate; -1 means the display could not be
     * obtained.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * refreshAdapter or onServiceConnected sees it first with a service bound consumes it and
     * resets it.
     */
    private int pendingAutoPlayTrack = -1;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Kept apart from the view so onSaveInstanceState can store it and onCreate can put it back
     * after recreation.
     */
    private String statusText;
    /**
     * The trackInfo fields are the snapshot that dialog 2 displays; onPrepareDialog reads them and
     * onSaveInstanceState stores them, so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; also decides
     * whether the scroll offset is captured on save.
     */
    boolean showingTrackInfo;
    /**
     * The item whose information is being fetched; while non-null it is saved as
     * "GettingTrackInfo", so after recreation dialog 3 starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running information fetch; the progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it when the result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * URL of the last live stream for which no metadata was found; isNewHtml compares against it
     * so dialog 3 does not fetch the same stream again and shows only the title.
     */
    volatile String lastBadHtml;
    /**
     * On connect this decides which side's playlist wins, starts a cache sync and performs any
     * one-shot auto-play from the launch intent.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// The binder carries a reference to the service; the null check just below covers a
        	// reference that yields nothing.
        	audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
        	serviceBound = true;
            if (playlist != null && audioService != null) {
            	Playlist servicePlaylist = audioService.getPlaylist();
            	// If the service holds a non-empty list that isSamePlaylist ours, the activity adopts
            	// the service's object so both share one current index and state. If it holds a
            	// different non-empty list, neither side changes and the service keeps its own
            	// list.
            	if (servicePlaylist != null && servicePlaylist.size() != 0) {
                	// Take over the service's playlist when it is the same one
                	if (playlist.isSamePlaylist(servicePlaylist)) {
                		playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                        	adapter.setPlaylist(servicePlaylist);
                        }
                	}
            	}
            	else {
                    // The service holds no list or an empty one, so it is given this activity's
                    // list outright.
                    audioService.setPlaylist(playlist);
            		audioService.playerType = 2;
                    audioService.setAutoStart(true);
            	}
                // Cache statuses depend on what the service is playing, so they are reconciled
                // again now that the service is known.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
               	// A track from the launch intent wins over autoPlayOnStart. Both are cleared after
               	// one play so a later reconnect does not start playback again.
               	// As in refreshAdapter, playback starts only when the service is stopped or paused on
               	// another playlist.
               	boolean startPlaying = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
               	if (pendingAutoPlayTrack >= 0) {
               		if (startPlaying) {
               			playTrack(pendingAutoPlayTrack);
               		}
               		pendingAutoPlayTrack = -1;
               		autoPlayOnStart = false;
               	}
                else if (autoPlayOnStart) {
               		if (startPlaying) {
               			playTrack(0);
               		}
               		autoPlayOnStart = false;
               	}
            }
            // Rebuilds the options menu so goto_current_track can become visible now that the
            // service is bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the flag drops and audioService keeps its value; serviceStarted stays true, so
        	// onStart does not bind again until onStop has reset both flags.
        	serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Same binder pattern as the audio connection; the returned service is used directly
        	// here without a null check.
        	audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        	cacheBound = true;
        	// The shared cache file is selected before this activity's own cache file is loaded,
        	// in the same order onStart uses when the service is already bound; the LOADED
        	// broadcast for either name later triggers a resync.
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.loadFromStorage("Podcast36454_cache.dat");
        	// The auto-start flag is set only when the service is playing this activity's list.
        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        		audioService.setAutoStart(true);
        	}
            // Giving the adapter the cache service as its listener lets rows show download and
            // cache state.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// The adapter stops querying the disconnected cache service; audioCacheService itself
        	// is left as it is until onStop clears it.
        	cacheBound = false;
        	audioCacheList = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListener(null);
            }
        }
    };
    /**
     * Each tick shows or hides the current-time view according to blinkVisible and then flips the
     * flag; nothing happens before the view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
        	if (timeCurrentView != null) {
        		timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        		blinkVisible = !blinkVisible;
        	}
		}
    });

	/**
	 * Copies the service's position into the seek bar and time label, then schedules itself again
	 * one second later, but only while the service is playing, so the chain ends at the first tick
	 * after playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
    	public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					// A position of -1 means the service has none; the bar is still given the
					// value and the label shows "0:00" rather than a formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						if (timeCurrentView == null) {
				        	// The label is looked up lazily and cached, since it may not exist
				        	// when the activity is created.
				        	timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatMillis(progress));
						}
					}
					else {
						seekBar.setProgress(progress);
						if (timeCurrentView == null) {
				        	timeCurrentView = (TextView)findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Posting through the seek bar uses that view's message queue, so the next
						// tick runs on the UI thread.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
    };
    
    /**
     * Builds a service PendingIntent that starts AudioService with the PLAY action for one track;
     * the intent carries the playlist id and manager prefix plus a nested PendingIntent that asks
     * the playlist manager to load the saved playlist file.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position, String displayName, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", position);
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
        	intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_MANAGER_PREFIX", Podcast36454_PlaylistManager.getActionPrefix());
        // The title extra is added only for a non-empty name, so an untitled track carries no
        // TITLE extra at all.
        if (displayName != null && !displayName.isEmpty()) {
            intent.putExtra("com.mivorio.dev661033.app945972.extra.TITLE", displayName);
        }
        Intent loadPlaylistIntent = Podcast36454_PlaylistManager.createLoadIntent(context, "Podcast36454_playlist.json");
    	intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds the share line for a track: without a title it is just the URL, otherwise the title,
     * optional details in parentheses, a space and the URL, all wrapped by the listening_to
     * string.
     */
    private String getNowPlayingText(AudioItem item) {
    	String value = "";
    	if (item != null) {
    		String title = item.title;
			if (title == null || title.length() == 0) {
	    		String uri = item.url;
	    		if (uri != null && uri.length() > 0) {
	    			value = item.url;
	    		}
			}
			else {
    			String album = item.album;
    			String genre = item.genre;
    			String year = item.date;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasGenre = genre != null && genre.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
                // Details join with ", " in the order album, genre, date; e.g. title "Ep 1", album
                // "Show", genre "News", no date and URL "u" give "Ep 1 (Show, News) u".
                if (hasAlbum || hasGenre || hasYear) {
                	title += " (";
                	if (hasAlbum) {
                		title += album;
                		if (hasGenre) {
                			title += ", " + genre;
                		}
                		if (hasYear) {
                			// The date string is parsed first and then formatted as a short
                			// localized date with abbreviated names.
                			Date date = DateParser.parse(year);
                			title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                		}
                	}
                	else if (hasGenre) {
            			title += genre;
                		if (hasYear) {
                			Date date = DateParser.parse(year);
                			title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                		}
                	}
                	else if (hasYear) {
            			Date date = DateParser.parse(year);
            			title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                	}
        			title += ")";
                }
                // The title is non-empty in this branch, so a single space always separates it
                // from the URL.
                if (title.length() > 0) {
                	title += " ";
                }
                value = title + item.url;
			}
    	}
    	return getString(R.string.listening_to, value);
    }

    /**
     * Records the action and track, then asks for external storage write access; the outcome
     * arrives in onRequestPermissionsResult with the action as request code, which maps 1, 2 and 3
     * to ringtone, notification and alarm.
     */
    private void requestPermissionsFor(int action, int track) {
        pendingPermissionRequest = action;
        pendingPermissionAction = track;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again from the dialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                		// Positive button
                		new DialogInterface.OnClickListener() {
                			@Override
                			public void onClick(DialogInterface dialog, int which) {
                				switch (which){
                				case DialogInterface.BUTTON_POSITIVE:
                					// The request code is the action stored at entry, so the
                					// result callback can tell which sound type was wanted.
                					ActivityCompat.requestPermissions(Podcast36454.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                					break;
                				case DialogInterface.BUTTON_NEGATIVE:
                					// No button clicked
                					pendingPermissionRequest = -1;
                					pendingPermissionAction = -1;
                					break;
                				default:
                					pendingPermissionRequest = -1;
                					pendingPermissionAction = -1;
                					break;
                				}
                			}
                		},
                		// Cancellation
        				new DialogInterface.OnCancelListener() {
    						@Override
    						public void onCancel(DialogInterface dialog) {
            					pendingPermissionRequest = -1;
            					pendingPermissionAction = -1;
    						}
        				});
            } else {
                // No explanation needed, we can request the permission.
            	ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } 
        else {
            // Access is already granted, so the action runs at once; any code other than 1, 2 or 3
            // does nothing, and the pending pair is cleared either way.
            switch (action) {
            case 1:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
            	break;
            case 2:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
            	break;
            case 3:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
            	break;
            }
        	pendingPermissionRequest = -1;
        	pendingPermissionAction = -1;
        }
    	
    }
    
    /**
     * Asks the playlist manager service to load the saved playlist file; the answer comes as
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand the list
     * from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast36454_PlaylistManager.class);
    
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36454_playlist.json");
        // The callers pass 86400000 ms, which is 24 hours, or 0 when track information is being
        // shown or fetched after recreation.
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

	/**
	 * Called with the fetched result for an item; clearing the task and pending item first means a
	 * rotation after this point will not restart the fetch, and the dialog work is posted to the
	 * handler.
	 */
	private void showTrackInfo(final AudioItem item, final AudioResult info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		
	    if (handler != null) {
	    	handler.post(new Runnable() {
				@Override
				public void run() {
					// Remove the progress dialog
				    removeDialog(3);
				    
				    // Update the info dialog with the result (if any)
					String shoutcast = "";
					// AudioResult.empty() is compared by identity: it is the placeholder passed
					// for a stream already known to lack metadata, so only the item title is
					// shown.
					if (info != null && info != AudioResult.empty()) {
			    		String crlf = System.getProperty("line.separator");
			    		if (info.getSongTitle().length() > 0) {
			    			trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
			    		}
			    		else {
			    			trackInfoTitle = item.title;
			    		}
			            // A non-zero streamStatus selects the online text, followed on separate
			            // lines by current and unique listeners, peak, maximum and bitrate.
			            shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
			                    + crlf + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
			                    + crlf + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
			                    + crlf + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
			                    + crlf + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
					}
					else {
						trackInfoTitle = item.title;
					}
		            // Artist, album and year are blanked so onPrepareDialog hides those sections
		            // for every result shown through this path.
		            trackInfoShoutcast = shoutcast;
		            trackInfoArtist = "";
		            trackInfoAlbum = "";
		            trackInfoYear = "";

		            trackInfoDescription = item.description;
		            trackInfoScrollY = 0;
		            
					showingTrackInfo = true;
	                // showDialog(2) leads to onPrepareDialog, which copies the fields just set
	                // into the info view.
	                showDialog(2);
					
	                isNewHtml(item.url);
				}
	      	});
	    }
	}
	
    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener dialogClickListener,
    		DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok,
        		dialogClickListener).setNegativeButton(android.R.string.cancel,
        				dialogClickListener).setOnCancelListener(cancelListener).create().show();
    }

	/**
	 * False for a null URL or for the URL that last yielded no metadata; e.g. with lastBadHtml
	 * "a", the URL "a" gives false and dialog 3 shows the title only.
	 */
	private boolean isNewHtml(String url) {
		return url != null && ! url.equals(lastBadHtml);
	}
	
	/**
	 * Keeps the text for saving and writes it to the title view, looking the view up again
	 * whenever playTrack or onStop has dropped the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
    /**
     * Same pending-pair bookkeeping as requestPermissionsFor, but the positive button opens the
     * system screen for modifying system settings; its return lands in onActivityResult with
     * request code 50.
     */
    private void requestWriteSettings(int action, int track) {
        pendingPermissionRequest = action;
        pendingPermissionAction = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
        		// Positive button
        		new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which){
        				case DialogInterface.BUTTON_POSITIVE:
            				// Positive button, ask user to grant permission
            		         Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            		         // The settings screen takes a package URI naming this app, so the
            		         // user sees this app's toggle directly.
            		         intent.setData(Uri.parse("package:com.mivorio.dev661033.app945972"));
            		         startActivityForResult(intent, 50);
        					break;
        				case DialogInterface.BUTTON_NEGATIVE:
        					// No button clicked
        					pendingPermissionRequest = -1;
        					pendingPermissionAction = -1;
        					break;
        				default:
        					pendingPermissionRequest = -1;
        					pendingPermissionAction = -1;
        					break;
        				}
        			}
        		},
        		// Cancellation
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
    					pendingPermissionRequest = -1;
    					pendingPermissionAction = -1;
					}
				});	
    }
	
    /**
     * Sets the playlist index before anything else, so the index moves even when the method then
     * returns early for a missing row or an unbound service.
     */
    private void playTrack(int trackIndex) {

        // Set the play position
       	if (playlist != null) {
	        playlist.setCurrentIndex(trackIndex);
       	}
    	
        // Get the item to be played
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item == null || audioService == null) {
			return;
		}
    	// The service receives this list before the play intent is sent, so the track index in the
    	// intent refers to this activity's list.
    	audioService.setPlaylist(playlist);
    	audioService.playerType = 2;
        audioService.setAutoStart(true);
        // Start the service
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
           // A non-negative saved position for the track's URL is sent as SEEK_TO, so playback
           // resumes where the cache service last recorded it; negative values send nothing.
           int progress = audioCacheService.getProgress(item.url);
           if (progress >= 0) {
               intent.putExtra("com.mivorio.dev661033.app945972.extra.SEEK_TO", progress);
           }
        }
	    startService(intent);
		// Dropping the cached title view makes setStatusText look it up again.
		trackTitleView = null;
        // Bind to the service
		if (! serviceBound) {
			serviceStarted = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}    	
    }

    /**
     * Checks run in a fixed order, storage mounted, playlist present, valid index, not a live
     * stream, phone present for ringtones, and the first failure shows a toast and returns; only
     * then does SetRingtoneService receive the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
	    if (!"mounted".equals(Environment.getExternalStorageState())) {
	        // SD card not mounted
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	        return;
	    }
	    
	    if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        return;
	    }
	    
	    AudioItem selectedItem = null;
	    if (playlist.isValidIndex(trackIndex)) {
	    	selectedItem = playlist.getItem(trackIndex);
	    }
	    if (selectedItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        return;
	    }
	    
	    if (selectedItem.type.isLiveStream()) {
	    	String message = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	        return;
	    }
	    
    	// A ringtone can only be set on a device with a phone
	    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	    // A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
	    // blocks the ringtone type; notification and alarm sounds pass on such devices.
	    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	        return;
	    }
    	
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    
    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, and the callers pass only the three types handled here.
     */
    private String getTypeName(int ringtoneType) {
    	int id = 0;
    	switch (ringtoneType) {
    	case RingtoneManager.TYPE_RINGTONE:
    		id = R.string.ringtone;
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		id = R.string.notification_sound;
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		id = R.string.alarm_sound;
    		break;
    	default:
    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return getString(id); 	
    }
    
    /**
     * Yields "podcast_event".
     */
    static private String getEventName() {
		return "Podcast".toLowerCase() + "_event";
    }
	
    /**
     * Menu entries are built with the action as group id and the row position as item id, so the
     * position comes back here as getItemId; an id of -1 or an unknown group goes to super.
     */
    @Override 
    public boolean onContextItemSelected(MenuItem item) { 
	    int position = item.getItemId();
	    if (position != -1) {
		    int groupId = item.getGroupId(); 
	    	switch(groupId) {
            case 1:
            	// When allowed, the write-settings step comes first: if it is already granted the
            	// flow goes straight to the storage permission, otherwise through the settings
            	// dialog.
            	if (ringtonePermitted) {
	    		    if (canWriteSettings()) {
	    		    	requestPermissionsFor(1, position);
	    		    	return true;
	    		    }
	    		    requestWriteSettings(1, position);
	    		    return true;
            	}
            	break;
            case 2:
            	if (notificationPermitted) {
            		if (canWriteSettings()) {
            			requestPermissionsFor(2, position);
            			return true;
            		}
            		requestWriteSettings(2, position);
            		return true;
            	}
            	break;
            case 3:
              	if (alarmPermitted) {
            		if (canWriteSettings()) {
            			requestPermissionsFor(3, position);
            			return true;
            		}
            		requestWriteSettings(3, position);
            		return true;
              	}
            	break;
			// Shares the chosen row's text rather than the playing track's; an empty text is
			// replaced by the listening line naming the app, and a missing track or playlist shows
			// a toast instead.
			case 4:
				if (shareEnabled) {
                    Intent sharingIntent = null;
					int resultId = 0;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                    	if (track != null) {
                            String title = getNowPlayingText(track);
                            if (title.length() == 0) {
                            	title = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                    	}
                    	else {
                    		resultId = R.string.error_could_not_get_selected_item;
                    	}
                    }
                    else {
                		resultId = R.string.error_no_playlist;
                    }
                    if (resultId != 0) {
                		Toast.makeText(this, resultId, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    	return true;
                    }
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem clickedItem = playlist.getItem(position);
					if (clickedItem != null) {
						clickedItem.type.isLiveStream();
		                // Storing the item before showDialog(3) lets onPrepareDialog start the
		                // matching information fetch for it.
		                pendingTrackItem = clickedItem;
		                showDialog(3);
					}
				}
				break;
			// Download and play: the pending intent plays this position once the download
			// finishes; the direct call is used when the cache service is bound, otherwise a
			// DOWNLOAD intent with AUTOPLAY set starts the service.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
						if (track != null && track.isRemote()) {
							// Downloading is not possible for live streams
							if (! track.type.isLiveStream()) {
								// A new request code per download keeps this pending intent
								// separate from ones built earlier for other tracks.
								int requestCode = RequestCodes.next();
								PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, position, track.title, requestCode);
								if (pendingIntent != null) {
						        	if (audioCacheService != null) {
										 audioCacheService.startDownload(track.url, false, true, pendingIntent);
										 getEventName();
										 getActivityTitleForAnalytics();
										 return true;
						        	}
							        Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD",
							                null,
							                getApplicationContext(),
							                AudioCacheService.class);
							        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", track.url);
							        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", true);
							        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", pendingIntent);
							        startService(downloadIntent);
							        getEventName();
							        getActivityTitleForAnalytics();
							        return true;
								}
						    	// No pending intent could be built, so nothing is downloaded and
						    	// the user gets an error toast.
						    	Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						    	return true;
							}
						}
				}
				break;
			// Download only: the same two routes as above, but without autoplay and without a
			// pending intent.
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
						if (track != null && track.isRemote()) {
							// Downloading is not possible for live streams
							if (! track.type.isLiveStream()) {
					        	if (audioCacheService != null) {
					        		audioCacheService.queueDownload(track.url, false);
									 return true;
					        	}
						        Intent downloadIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD",
						                null,
						                getApplicationContext(),
						                AudioCacheService.class);
						        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", track.url);
						        downloadIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
						        startService(downloadIntent);
						        return true;
							}
						}
				}
				break;
			// Cancelling needs the bound cache service; without it the selection falls through and
			// is still consumed.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						audioCacheService.cancelDownload(track.url);
						return true;
				    }
				}
				break;
			// Stream and play entries both go through playTrack, which resumes from any saved
			// cache position.
			case 14:
			case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the service is playing this list and this row is its
			// current index, so a stale menu for another row does nothing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setAutoStart(true);
			        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			        return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
			        audioService.setAutoStart(true);
			    	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			        return true;
				}
				break;
			// Rewinding the playing row seeks the service to 0 and clears its saved position; for
			// any other row only the saved position is cleared, which needs the cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					boolean rewound = false;
					if (isPlayingItem) {
						audioService.playerType = 2;
		        		audioService.setAutoStart(true);
				        audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.urlAt(position), 0);
						}
						rewound = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.urlAt(position), 0);
						rewound = true;
					}
					if (rewound) {
				        // The list is refreshed so the row no longer shows the old progress.
				        RecyclerView.Adapter adapter = recyclerView.getAdapter();
				        if (adapter != null) {
				        	adapter.notifyDataSetChanged();
				        	return true;
				        }
					}
				}
				break;
			// Removes the cached copy directly when the cache service is bound, otherwise through
			// a DELETE intent to it.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(track.url);
							return true;
						}
				        Intent deleteIntent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.DELETE",
				                null,
				                getApplicationContext(),
				                AudioCacheService.class);
				        deleteIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", track.url);
				        startService(deleteIntent);
				        return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
	    	}
	    	// Every handled group ends here, so the selection counts as consumed even when its
	    	// action did nothing.
	    	return true;
    	}
	    
        return super.onContextItemSelected(item); 
    } 
    
    /**
     * Request code 50 is the return from the system write-settings screen; if access was granted
     * and a pair is pending, the flow continues to the storage permission, otherwise the pending
     * pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
        	if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionAction != -1) {
                    requestPermissionsFor(pendingPermissionRequest, pendingPermissionAction);
                }       		
        	}
        	else {
            	pendingPermissionRequest = -1;
            	pendingPermissionAction = -1;
        	}
        	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Toolbar buttons: play hands the service this list and plays its current index, pause and
     * stop forward to the service, prev and next either drive the service or move the local index,
     * and repeat cycles the mode.
     */
    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}
    	switch(view.getId()) {
       	case R.id.play:
       		if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.playerType = 2;
    	        // Start the service
    	        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    	        // Without a playlist the play intent asks for index 0.
    	        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		        intent.putExtra("com.mivorio.dev661033.app945972.extra.TRACK_INDEX", trackIndex);
		        intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
    		    AudioItem ai = playlist != null ? playlist.getCurrentItem() : null;
    		    // In DOWNLOAD mode a stopped player gets a remote track downloaded first, then plays it
    		    // from the file.
    		    if (playerType == PlayMode.DOWNLOAD && audioService.isStopped() && ai != null && ai.isRemote() && audioCacheService != null && !audioCacheService.isCached(ai.url)) {
    		    	// The track is downloaded with a pending intent that plays it from the file
    		    	// afterwards, so no play intent is sent now.
    		    	audioCacheService.startDownload(ai.url, false, true, createPlayPendingIntent(this, playlist, trackIndex, ai.title, RequestCodes.next()));
    		    }
    		    else {
    		    	startService(intent);
    		    }
                getEventName();
                getActivityTitleForAnalytics();
       		}
       		break;
       	case R.id.pause:
       		if (audioService != null) {
       			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
       		}
       		break;
       	case R.id.stop:
       		if (audioService != null) {
       			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
       		}
       		break;
       	case R.id.prev:
       		// When the service plays this list it moves tracks itself; otherwise only the local
       		// index moves and the list is redrawn to show the new current row.
       		if (isPlayingPlaylist()) {
       			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
       		}
       		else if (playlist != null){
       			playlist.previous();
       			RecyclerView.Adapter adapter = recyclerView.getAdapter();
       			if (adapter != null) {
       				adapter.notifyDataSetChanged();
       			}
       		}
       		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       		}
       		break;
       	case R.id.next:
       		if (isPlayingPlaylist()) {
       			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
       		}
       		else if (playlist != null){
       			// MANUAL is passed as the advance mode, marking the step as user-driven.
       			playlist.next(Playlist.AdvanceMode.MANUAL);
       			RecyclerView.Adapter adapter = recyclerView.getAdapter();
       			if (adapter != null) {
       				adapter.notifyDataSetChanged();
       			}
       		}
       		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
       		}
       		break;
       	case R.id.indicator_shuffle:
       		Playlist.ShuffleMode shuffleMode = getShuffleMode();
       		if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
       			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
       			String message = getString(R.string.audio_shuffle_is_on);
       		}
       		else {
       			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
       			String message = getString(R.string.audio_shuffle_is_off);
       		}
       		break;
       	case R.id.indicator_repeat:
       		// The mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
       		// counts as OFF, so the first tap selects ONE_TRACK and shows its message.
       		Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
       		int id = R.string.repeat_is_off;
       		switch (repeatMode) {
       		case OFF:
	       		repeatMode = Playlist.RepeatMode.ONE_TRACK;
	       		id = R.string.repeating_current_song;
	       		this.setRepeatMode(repeatMode, getString(id));
       			break;
       		case ONE_TRACK:
	       		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
	       		id = R.string.repeating_all_songs;
	       		this.setRepeatMode(repeatMode, getString(id));
       			break;
       		case ALL_TRACKS:
	       		repeatMode = Playlist.RepeatMode.OFF;
	       		id = R.string.repeat_is_off;
	       		this.setRepeatMode(repeatMode, getString(id));
       			break;
       		}
       		break;
    	}    	  
    }
    
    /**
     * Restores saved state, reads the launch intent, then either leaves the playlist to the
     * manager's broadcasts or builds it in place from resources; receivers are registered later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Get the proxy for access to broadcast receivers (one's that only receive from our own code)
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    	setToolbarTitle(R.string.Podcast36454_activity_title);
    	
    	this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
            	
		if (appNameResId == -1) {
			appNameResId = ResourceNames.getAppNameResId(this);
		}
		
        // Restoring?
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo is true when the info dialog was open or a fetch was pending at
            // save time.
            gettingTrackInfo = this.showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
    		if (this.statusText != null) {
    			setStatusText(statusText);
    		}
    		
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsMenuIcons = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Was the activity started from a notification?
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
        	this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play applies only to a fresh launch not opened from a notification; e.g. after a
        // rotation savedInstanceState is non-null, so it is false.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification ? true : false;

     	// While the manager is already loading, the list will arrive by broadcast, so no new
     	// request is made here.
     	if (! Podcast36454_PlaylistManager.isLoading(this)) {
	    	// An expandable playlist is produced by the manager service; otherwise the resource
	    	// arrays are turned into a playlist right here.
	    	this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36454_track_types, R.array.Podcast36454_track_files);
	        if (this.playlistExpandable) {
	        	// The playlist will be filled in when the playlist manager broadcasts to us
	            this.needsMenuIcons = true;
	            // Load playlist from cache, at most one day old unless track info is shown
	            long maxAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
	            loadPlaylist(maxAge);
	        }
			else {
		    	// The expander id must match the one in expandPlaylist so isSamePlaylist treats
		    	// both builds as the same list.
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    	
			    expander.id = "Podcast36454/podcast_playlist_945972_661033_36454";
	            expander = expander.addTracks(this,
	                		R.array.Podcast36454_track_files,
	                		R.array.Podcast36454_track_titles,
	                		R.array.Podcast36454_track_descriptions,
	                		R.array.Podcast36454_track_types);
	            expander.expandMode = Playlist.ExpandMode.MANUAL;
	            expander.shuffleMode = getShuffleMode();
	            expander.repeatMode = Playlist.RepeatMode.OFF;
	            expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36454_Episode";
	            this.playlist = expander.build();
	            // refreshAdapter also performs any pending auto-play, but only once the audio
	            // service is bound; before that the flags stay set for onServiceConnected.
	            refreshAdapter();
			}
     	}
     	else {
     		// On a fresh start the expandable flag is computed here as well, because the branch
     		// above that normally sets it is skipped.
     		if (savedInstanceState == null) {
     			this.needsMenuIcons = this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36454_track_types, R.array.Podcast36454_track_files);
     		}
     		// If the manager is expanding, the refresh spinner starts or is deferred until the
     		// menu exists.
     		if (Podcast36454_PlaylistManager.isExpanding(this)) {
     			startRefreshProgress();
     		}
     	}

        // Control the media volume via the volume control(s)
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Start the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);

        // Remember the current rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
	}

    /**
     * Dialog 2 shows track information and dialog 3 is the progress spinner shown while it is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
        case 2:
    		LayoutInflater inflater = LayoutInflater.from(this);
    		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll offset.
    		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    		return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				showingTrackInfo = false;
    			}
    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				showingTrackInfo = false;
    			}
    		}).create();
    	case 3:
    		ProgressDialog progressDialog = new ProgressDialog(Podcast36454.this);
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog)
    			{
    				// Cancelling the spinner stops the fetch and forgets the item, so a rotation
    				// will not restart it; removeDialog makes the next showDialog(3) build a fresh
    				// dialog.
    				if (trackInfoTask != null) {
    					trackInfoTask.cancel(true);
    					trackInfoTask = null;
    					pendingTrackItem = null;
    					removeDialog(3);
    				}
    			}
    		});
    		return progressDialog;
    	
    	default:
    		return super.onCreateDialog(id);
    	}
    }
    
    /**
     * Inflates the list menu; the refresh item is kept only when needsMenuIcons is set, and a
     * refresh started before the menu existed is applied to it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
        	if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
        	}
        }
        else {
        	menu.removeItem(R.id.share);
        }
        
        if (needsMenuIcons) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshSpinning is set by startRefreshProgress when no menu item existed yet;
            // starting again here installs the spinner and clears the flag.
            if (refreshSpinning) {
                this.startRefreshProgress();
            }
		}
		else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the ad into the same layout once the delayed ad load is ready.
     */
    @Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout);
	}
    
	/**
	 * Cancels any running information fetch and drops the service reference; the binding itself
	 * was released in onStop.
	 */
	@Override
	protected void onDestroy() {
	    if (trackInfoTask != null) {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
		pendingTrackItem = null;
	    audioService = null;
		super.onDestroy();
	}
    
    /**
     * Items it does not handle set found to false and are passed to super; any handled item
     * returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = true;
        switch (item.getItemId()) {
            // Opens the episode screen on the service's current track only when the service plays
            // this list; the list is handed over through the playlist manager's current playlist.
            case R.id.goto_current_track:
            	boolean opened = false;
            	if (playlist != null && audioService != null) {
        			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        	        int currentIndex = playlist.getCurrentIndex();
        	        if (playingPlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast36454_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                	    Podcast36454_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                		opened = true;
        	        }
            	}
            	if (!opened) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	}
				break;
			case R.id.refresh:
		        // The scroll position is saved before the list is expanded again, so
		        // refreshAdapter can restore it when PLAYLIST_EXPANDED arrives.
		        savePlaybackState();
	            expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				break;
            case R.id.shuffle_mode_on: {
            	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            	found = false;
            	break;
            }
            case R.id.shuffle_mode_off: {
            	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            	found = false;
            	break;
            }
            // The repeat items need a playlist and pass no message, so no toast appears; without a
            // playlist they go to super.
            case R.id.repeat_mode_all:
           		if (playlist != null) {
           			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
           		}
           		else {
           			found = false;
           		}
            	break;
            case R.id.repeat_mode_single:
           		if (playlist != null) {
           			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
           		}
           		else {
           			found = false;
           		}
            	break;
            case R.id.repeat_mode_off:
           		if (playlist != null) {
           			setRepeatMode(Playlist.RepeatMode.OFF, null);
           		}
           		else {
           			found = false;
           		}
            	break;
            case R.id.stop:
	            if (audioService != null) { 
	              	startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	            }
	            break;
				case R.id.preferences:
					Intent intent = new Intent(this, PodcastPreferences.class);
					startActivity(intent);
					break;
				// The share text prefers the service's now-playing text plus its current URL, then
				// this list's current track, and finally the listening line naming the app.
				case R.id.share:
				    String shareText = "";
					boolean isActive = audioService != null && audioService.hasTrack();
	                if (isActive) {
				    	String nowPlaying = audioService.getNowPlayingText();
				    	// The service's "no track" placeholder is not shared as a title.
				    	if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
				    		shareText = getString(R.string.listening_to, nowPlaying);
				    	}
				    	AudioItem shareTrack = audioService.getCurrentItem();
				    	if (shareTrack != null) {
				    		if (shareText.length() > 0) {
				    			shareText += " ";
				    		}
				    		shareText += shareTrack.url;
				    	}
	                }
	                else if (playlist != null && playlist.getCurrentIndex() != -1) {
	                    AudioItem track = playlist.getCurrentItem();
                		shareText = getNowPlayingText(track);
	                }
		            if (shareText.length() == 0) {
		            	shareText = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
	                }
				    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				    sharingIntent.setType("text/plain");
				    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				    startActivity(sharingIntent);
					break;
            default:
            	found = false;
            	break;
        }
        
        if (!found) {
        	if (super.onOptionsItemSelected(item)) {
        		return true;
        	}
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position and player state on every pause; retainingInstance is set again
     * only when a configuration change retains the instance.
     */
    @Override
	protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }
	
    /**
     * Dialog 2 is filled from the trackInfo fields, and preparing dialog 3 starts the information
     * fetch for pendingTrackItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case 2: {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
	        		// An empty or missing title falls back to the "track has no title" string.
	        		titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

	            View header = this.trackInfoView.findViewById(R.id.artist_heading);
	            View divider = this.trackInfoView.findViewById(R.id.artist_line);
	            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
	        	// Each section's heading, divider and text are shown together when its text is
	        	// non-empty and hidden with GONE otherwise, so empty sections take no space.
	        	if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
	                if (header != null) {
	                    header.setVisibility(View.VISIBLE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.VISIBLE);
	                }
	                if (textView != null) {
	                    textView.setText(this.trackInfoArtist);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (header != null) {
	                    header.setVisibility(View.GONE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.GONE);
	                }
	                if (textView != null) {
	                    textView.setVisibility(View.GONE);
	                }
	            }
	            
	            header = this.trackInfoView.findViewById(R.id.album_heading);
	            divider = this.trackInfoView.findViewById(R.id.album_line);
	            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
	        	if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
	                if (header != null) {
	                    header.setVisibility(View.VISIBLE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.VISIBLE);
	                }
	                if (textView != null) {
	                    textView.setText(this.trackInfoAlbum);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (header != null) {
	                    header.setVisibility(View.GONE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.GONE);
	                }
	                if (textView != null) {
	                    textView.setVisibility(View.GONE);
	                }
	            }
	            
	            header = this.trackInfoView.findViewById(R.id.year_heading);
	            divider = this.trackInfoView.findViewById(R.id.year_line);
	            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
	        	if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
	                if (header != null) {
	                    header.setVisibility(View.VISIBLE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.VISIBLE);
	                }
	                if (textView != null) {
	                    textView.setText(this.trackInfoYear);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (header != null) {
	                    header.setVisibility(View.GONE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.GONE);
	                }
	                if (textView != null) {
	                    textView.setVisibility(View.GONE);
	                }
	            }
	            
	            header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
	            divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
	            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
	        	if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
	                if (header != null) {
	                    header.setVisibility(View.VISIBLE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.VISIBLE);
	                }
	                if (textView != null) {
	                    textView.setText(this.trackInfoShoutcast);
	                    textView.setVisibility(View.VISIBLE);
	                }
	            }
	            else {
	                if (header != null) {
	                    header.setVisibility(View.GONE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.GONE);
	                }
	                if (textView != null) {
	                    textView.setVisibility(View.GONE);
	                }
	            }
	            
	            header = this.trackInfoView.findViewById(R.id.description_heading);
	            divider = this.trackInfoView.findViewById(R.id.description_line);
	            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
	        	if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
	                if (header != null) {
	                    header.setVisibility(View.VISIBLE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.VISIBLE);
	                }
	                if (textView != null) {
	                    textView.setText(this.trackInfoDescription);
	                    textView.setVisibility(View.VISIBLE);

	                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null) {
    			            // The scroll is posted so it runs after the text has been laid out;
    			            // trackInfoScrollY restores the offset saved before a rotation.
    			            scrollView.post(new Runnable() { 
    			            	@Override
    			                public void run() { 
    			                	scrollView.scrollTo(0, trackInfoScrollY ); 
    			                } 
    			            });
	        			}
	                 }
	            }
	            else {
	                if (header != null) {
	                    header.setVisibility(View.GONE);
	                }
	                if (divider != null) {
	                    divider.setVisibility(View.GONE);
	                }
	                if (textView != null) {
	                    textView.setVisibility(View.GONE);
	                }
	            }
			}
    		break;
    	}
    	case 3: {
    		final AudioItem item = this.pendingTrackItem;
    		if (item != null) {
		    	// Live streams are fetched with HtmlFetchTask unless the URL already failed once,
		    	// in which case the title alone is shown without a fetch.
		    	if (item.type.isLiveStream()) {
		    		if (isNewHtml(item.url)) {
		        	    this.pendingTrackItem = item;
		        	    InfoTask.Listener completion = new InfoTask.Listener() {
	
							@Override
							public void onInfoLoaded(AudioResult result) {
								// A null result counts as no information.
								if (result == null) onInfoNoInfo(item.url); else showTrackInfo(item, result);
							}
	
							public void onInfoError(String currentMediaUri,
									String errorMessage) {
								setStatusText(errorMessage);
								removeDialog(3);
							}

							public void onInfoNoInfo(String currentMediaUri) {
								// Recording the failing URL makes the next request for this stream
								// skip the fetch.
								lastBadHtml = currentMediaUri;
								removeDialog(3);
			                    setStatusText(getString(R.string.metadata_not_found));
							}
                		};
		    			HtmlFetchTask task = new HtmlFetchTask(completion);
		    			trackInfoTask = task;
		    			task.execute(item.url);
		    		}
		    		else {
	    				showTrackInfo(item, AudioResult.empty());
		    		}
		    	}
		    	else {
	        	    this.pendingTrackItem = item;
                   	InfoTask.Listener completion = new InfoTask.Listener() {

						@Override
						public void onInfoLoaded(AudioResult result) {
							if (result == null) onInfoNoInfo(item.url); else showTrackInfo(item, result);
						}

						public void onInfoError(String currentMediaUri,
								String errorMessage) {
							setStatusText(errorMessage);
							removeDialog(3);
						}

						public void onInfoNoInfo(String currentMediaUri) {
		                    // The no-info message is shown through the handler, and the spinner is
		                    // removed in the same posted runnable.
		                    final String title = getString(item.type.isLiveStream() ? R.string.stream_has_no_metadata : R.string.track_has_no_metadata);
		                    
		                    if (handler != null) {
		                    	handler.post(new Runnable(){
									@Override
									public void run() {
			                    	    removeDialog(3);
			                    	    setStatusText(title);
				                    }                    	
		                    	});
		                    }
						}
	        		};
        	    	// Bundled assets are read by AssetInfoLoader from a file descriptor; every
        	    	// other item goes to RemoteInfoLoader with its URL.
        	    	if (item.isAsset()) {
        	            AssetInfoLoader task = new AssetInfoLoader(completion);
        	            trackInfoTask = task;
        	            
        	        	String folder = playlist != null ? playlist.folder : null;
        	        	String uri = item.url;
        	            // The playlist folder prefixes the asset path; e.g. folder "audio" and URL
        	            // "ep1.mp3" open "audio/ep1.mp3", while an empty or missing folder leaves
        	            // the URL as it is.
        	            if (folder != null && ! "".equals(folder)) {
        	            	uri = folder + "/" + uri;
        	            }
        	        	AssetFileDescriptor assetFileDescriptor = null;
        	        	boolean error = false;
        	        	try {
        	        		assetFileDescriptor = getAssets().openFd(uri);
        	        	}
        	            catch (IOException ex) {
        	                ex.printStackTrace();
        	                error = true;
        	            }
        	            if (! error) {
        	            	task.execute(assetFileDescriptor);
        	                // The loader now owns the result, so the error path below is skipped.
        	                return;
        	            }
                		// Opening the asset failed: the task and item are dropped so a rotation
                		// does not retry, and the no-metadata message replaces the spinner.
                		trackInfoTask = null;
            		    pendingTrackItem = null;
                	    if (handler != null) {
                	    	handler.post(new Runnable() {
								@Override
								public void run() {
				                    final String title = getString(item.type.isLiveStream() ? R.string.stream_has_no_metadata : R.string.track_has_no_metadata);
				                    removeDialog(3);
				                    setStatusText(title);
								}		                    	    
                	    	});
                	    }
        	    	}
	        	    else {
    	                RemoteInfoLoader task = new RemoteInfoLoader(completion);
    	                trackInfoTask = task;
    	                task.execute(item.url);
	        	    }
		    	}
    		}
    		else {
	    		// There is no item to fetch, for instance when the dialog was prepared without a
	    		// pending item, so the spinner is dismissed with the no_track status.
	    		if (handler != null) {
	    			handler.post(new Runnable() {
						@Override
						public void run() {
							// Something went wrong
							removeDialog(3);
							setStatusText(getString(R.string.no_track));
						}	    				
	    			});
	    		}
    		}
    		break;
    	}}  
	}

    /**
     * goto_current_track is visible under the same condition its handler checks: the service plays
     * this list and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem item = menu.findItem(R.id.goto_current_track);
    	if (item != null) {
    		boolean show = false;
    		if (playlist != null && audioService != null) {
    			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    	        int currentIndex = playlist.getCurrentIndex();
    	        if (playingPlaylist && currentIndex != -1) {
	        		show = true;
    	        }
    		}
    		item.setVisible(show);
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; pendingPermissionAction
     * supplies the track index, and an empty result array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
	    }
    	
    	// The pending pair is cleared after every result, granted or not.
    	pendingPermissionRequest = -1;
    	pendingPermissionAction = -1;
    }
  
    /**
     * Only for manager-built playlists: a list left EXPANDED is expanded again and a SAVED one is
     * reloaded if at most 24 hours old; any other status does nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
	        AdLoader.reset();
	        PlaylistStatus status = Podcast36454_PlaylistManager.getStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();        			
	        }
	    	else if (status == PlaylistStatus.SAVED) {
	            loadPlaylist(86400000L);
	    	}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
	protected void onResume() {
		super.onResume();
    }
	
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();    	
    }

    /**
     * The keys written here are the ones onCreate reads, so a name changed on one side only loses
     * that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
       super.onSaveInstanceState(outState);
       
       // Don't lose this across rotations...
       if (this.pendingTrackItem != null) {
           outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);       	
       }
       outState.putString("LastBad7Html", this.lastBadHtml);
       outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
       // The scroll offset is stored only while the info dialog is showing; otherwise the key is
       // absent and onCreate falls back to 0.
       if (this.showingTrackInfo && trackInfoView != null) {
           View scrollView = trackInfoView.findViewById(R.id.scrollview);
           if (scrollView != null) {
	           	this.trackInfoScrollY = scrollView.getScrollY();
	           	outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
           }
       }
       outState.putString("TrackInfoTitle", this.trackInfoTitle);
       outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
       outState.putString("TrackInfoArtist", this.trackInfoArtist);
       outState.putString("TrackInfoYear", this.trackInfoYear);
       outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
       outState.putString("TrackInfoDescription", this.trackInfoDescription);
       outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
       outState.putBoolean("NeedRefreshAction", this.needsMenuIcons);
       outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
       outState.putString("StatusText", this.statusText);
    }
    	
    /**
     * Binds to the audio service and starts and binds the cache service, then registers each
     * receiver that onStop has left null.
     */
    @Override
	protected void onStart() {
        super.onStart();

        // Re-read on every start so a play-mode change made in the preferences screen applies on
        // return.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
        // Bind to the audio service so that we can play back music
    	if (! serviceBound && ! serviceStarted ) {
    		this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev661033.app945972.audio.action.START", null, this, AudioService.class);
       	    intent.putExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 2);
   		    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	 
        // Start and bind to the audio cache so that we can cache music
    	if (! cacheBound && ! cacheStarted) {
    		// The cache service is started as well as bound, so it keeps running when the binding
    		// is released in onStop.
    		cacheStarted = true;
	        Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	        startService(intent);
	        bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	}
    	else if (cacheBound && audioCacheService != null) {
        	audioCacheService.selectFile("audio_cache.dat");
        	audioCacheService.loadFromStorage("Podcast36454_cache.dat");
    	}

    	// Each receiver is created and registered only while its field is null; onStop unregisters
    	// it and resets the field, so no receiver is registered twice.
    	if (cacheReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
        	filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new AudioCacheServiceReceiver();
        	if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
        	}
    	}
    	
    	if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED");
        	filter.addAction("com.mivorio.dev661033.app945972.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED");
        	filter.addAction("com.mivorio.dev661033.app945972.broadcast.TRACK_CHANGED");
        	filter.addAction("com.mivorio.dev661033.app945972.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
        	}
    	}
    		
    	// Create set ringtone receiver and register it with the broadcast manager
    	if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	ringtoneReceiver = new SetRingtoneReceiver(); 
        	if (ringtoneReceiver != null) {
            	broadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
    	}
    	
    	if (playlistReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	playlistReceiver = new PlaylistManagerReceiver();
        	if (playlistReceiver != null) {
        		broadcastManager.registerReceiver(playlistReceiver, filter);
        	}
    	}
    }

    /**
     * Teardown order matters: the playlist is saved, the sync task stopped, the audio binding
     * released, and the cache saved while audioCacheService is still set, before that binding is
     * released and the receivers removed.
     */
    @Override
	protected void onStop() {
    	super.onStop();
    	// A save already in progress is not started a second time.
    	if (playlistExpandable && !Podcast36454_PlaylistManager.isSaving(this)) {
    		savePlaylist();
    	}

    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
    	if (serviceBound || serviceStarted) {
    		unbindService(audioServiceConnection);
    		serviceBound = false;
    		serviceStarted = false;
    	}
    	
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
        	adapter.setCacheListener(null);
        }
    	
        AudioCacheService.saveCache(this, audioCacheService);
		
    	if (cacheBound || cacheStarted) {
    		unbindService(cacheServiceConnection);
    		cacheBound = false;
    		cacheStarted = false;
    		audioCacheService = null;
    	}
    	
    	if (cacheReceiver != null) {
    		broadcastManager.unregisterReceiver(cacheReceiver);
    		cacheReceiver = null;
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
    	
    	// Return resources...
    	this.trackTitleView = null;
    	this.seekBar = null;
    	// Clears the spinner and the deferred-start flag, so a refresh still running does not
    	// leave the spinner set for the next menu.
    	this.stopRefreshProgress();
    }

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchType) {
		// -1 means no swatch colour was found, so the previous toolbar colour is kept.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    protected void setContentView()
    {
        // Inflate our UI from its XML layout description.
        setContentView(R.layout.audio_main);	
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36454_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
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

	@Override
	protected boolean isParentReachable() {
		// The parent check is made with the shared checker and the string "material".
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Opens the episode screen for the tapped row; FLAG_ACTIVITY_CLEAR_TOP reuses an existing
	 * episode screen in the task, and the list is handed over through the playlist manager before
	 * AdLoader launches the intent.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		
        Intent intent = new Intent(this, Podcast36454_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast36454_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.launch(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds a row's menu with the action as group id and the position as item id, the form
	 * onContextItemSelected decodes; every entry except share requires the bound cache service.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu, int position) {
        // Get the currently selected track
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

    	if (audioCacheService != null) {
            // Remote tracks with no local copy get download, cancel and stream entries; local or
            // already cached tracks get play, pause, stop, rewind and delete instead.
            if (item != null && item.isRemote() && ! item.isLocalFile() && ! audioCacheService.isCached(item.url)) {
            	if (downloadMenuEnabled) {
					String mediaUri = item.url;
					boolean download = false;
					if (audioCacheService != null) {
						CacheItem.CacheStatus status = audioCacheService.getState(mediaUri);
						// Download is offered unless the track is queued, downloading, downloaded
						// or playing.
						if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
							download = true;
						}
					}
					if (download) {
						// Download and play is not offered while streaming
						if (audioCacheService.getState(item.url) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
					}
            	}
				boolean cancel = false;
				String uri = item.url;
				if (audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING) {
					cancel = true;
				}
				if (cancel) {
					menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				boolean stream = false;
				String mediaUri_2 = item.url;
				if (audioCacheService != null) {
					CacheItem.CacheStatus status = audioCacheService.getState(mediaUri_2);
					// Stream is offered unless the track is streaming, downloading, downloaded or
					// playing.
					if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
						stream = true;
					}
				}
				if (stream) {
					menu.add(14, position, Menu.NONE, R.string.audio_context_menu_stream);
				}
				
				// The row is the playing item only when the service plays this list and this
				// position is its current index.
				boolean isPlayingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                
                if (isPlayingItem && audioService.isPlaying()) {
	            	menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                }
            	if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
            		menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            		// Rewind appears only when the service reports a position past the start.
            		if (audioService != null && audioService.getPosition() > 0) {
            			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            		}
            	}
            	else {
            		// Show rewind if there is a cached saved position
                	if (audioCacheService.getProgress(item.url) > 0) {
            			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                	}
            	}
            }
            else {
				boolean isPlayingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // The state comes from the playlist, which setCurrentPlaylistFrom fills from the
                // service.
                AudioService.PlaybackState state = playlist.playerState;
                
                // Play is offered unless this row is the current item and the state is Playing.
                if (! isPlayingItem || state != AudioService.PlaybackState.Playing) {
	            	menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
                }
            	if (isPlayingItem) {
	                // Pause is offered while Playing or Preparing, and stop in any state except
	                // Stopped.
	                if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
		            	menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
	                }
	                
	            	if (state != AudioService.PlaybackState.Stopped) {
	            		menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
	            	}
	            	
            		if (audioService != null && audioService.getPosition() > 0) {
            			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            		}	                	
            	}
            	else {
            		// Show rewind if there is a cached saved position
                	if (audioCacheService.getProgress(item.url) > 0) {
            			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
                	}
            	}								
				
	            // Delete appears only for a track the cache holds.
	            if (item != null && audioCacheService.isCached(item.url)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
	            }
            }
    	}

    	if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    	}
		
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if(shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}		
			else if (audioService != null){
				return audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	// Hands the given playlist to the service, keeping the service's current track
	private void setCurrentPlaylistFrom(Playlist sourceList) {
		// When the service's list is not ours but isSamePlaylist sourceList, its current track is
		// carried over. Its own index is used while it still points at the service's current item.
		// Otherwise the item is looked up in sourceList, first by identity and then by uri, and -1
		// leaves sourceList's index unchanged.
		if (audioService != null && sourceList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// With servicePlaylist and playlist the same object, none of the index repair
				// below runs, only the state copy.
				Playlist.sync();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.isSamePlaylist(sourceList)) {
						return;
					}
					// e.g. the service's list holds index 3 but its current item sits at index 5
					// of sourceList, found by identity or else by URL; sourceList then gets index
					// 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = sourceList.indexOf(current);
							if (index == -1) {
								index = sourceList.indexOf(current.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (sourceList.isValidIndex(index)) {
						sourceList.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied into the list so the context menu can
				// read it without querying the service.
				sourceList.playerState = audioService.getState();
			}
			audioService.setPlaylist(sourceList);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the playlist, persists its enum name as "REPEAT_MODE" in
	 * a shared preferences file, and shows the optional message in the reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev661033.app945972.SoundBoardActivity", 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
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
	 * Every broadcast is ignored unless the service is playing this activity's list, so another
	 * list's state, position or errors never reach this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!isPlayingPlaylist()) {
    			return;
    		}
    		// A state change redraws all rows so their play, pause and cache indicators update.
    		if ("com.mivorio.dev661033.app945972.broadcast.STATE_CHANGED".equals(action)) {
    			intent.getStringExtra("com.mivorio.dev661033.app945972.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev661033.app945972.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
    		}
    		else if ("com.mivorio.dev661033.app945972.broadcast.POSITION_CHANGED".equals(action)) {
    			// Position updates reach the UI only while a seek bar is present; the label shows
    			// the formatted time.
    			if (seekBar != null) {
    				int seek = intent.getIntExtra("com.mivorio.dev661033.app945972.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seek);
					if (timeCurrentView == null) {
			        	timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(TimeFormatter.formatMillis(seek));
					}
    			}
        		return;
    		}
    		else if ("com.mivorio.dev661033.app945972.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
    		}
        }
    }

	/**
	 * Refreshes rows on cache status changes, reports deletions of this list's tracks, resyncs
	 * after a cache file load and shows error messages as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
    		}
    		else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && playlist != null) {
    				playlist.indexOf(fromUri);
    			}
    		}
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
    			if (fromUri != null && fromUri.length() > 0 && playlist != null) {
    				// The deletion toast appears only when the URL belongs to a track in this
    				// list.
    				if (playlist.indexOf(fromUri) != -1) {
	    				Toast.makeText(Podcast36454.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
    				}
    			}
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity selects and loads trigger a new
                    // CacheSyncTask and a list redraw.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast36454_cache.dat")) {
                    	cacheSyncTask = new CacheSyncTask();
                    	if (cacheSyncTask != null) {
                            cacheSyncTask.execute();                    		
                    	}
                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }        	            
                    }
                }
            }
            else if ("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast36454.this, message, Toast.LENGTH_LONG).show();
				}
            }
        }
    }

    /**
     * Registered in onStart for the two results SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev661033.app945972.SetRingtoneService.RINGTONE_SET".equals(action)) {
        	}
        	else if ("com.mivorio.dev661033.app945972.SetRingtoneService.ERROR".equals(action)) {
        	}
        }
    }

    /**
     * Adopts the manager's list when a load or expand finishes, falls back to expanding when
     * loading fails, and stops the refresh spinner after an expand or an expand error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            	// sync is computed before playlist is replaced, because it compares the service's
            	// list with the old one; e.g. a service with no list gives true.
            	boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        	    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        	    Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist newList = Podcast36454_PlaylistManager.getCurrentPlaylist();
        		if (newList != null) {
        			// The new list gets repeat OFF and the current shuffle mode, takes over the
        			// service's current track, is shown, and is saved back to the file.
        			playlist = newList;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			setCurrentPlaylistFrom(playlist);
        			refreshAdapter();
        			savePlaylist();
        			if (sync) {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
        			}
                    supportInvalidateOptionsMenu(); // Need to look for the current track
        		}
        	}
        	else if ("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
        	}
        	else if ("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            	// Same steps as a load, except nothing is saved here, since the expand request
            	// asked the manager to save afterwards.
            	boolean sync = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        	    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        	    Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		Playlist newList = Podcast36454_PlaylistManager.getCurrentPlaylist();
        		if (newList != null) {
        			playlist = newList;
        			playlist.repeatMode = repeatMode;
        			playlist.shuffleMode = shuffleMode;
        			setCurrentPlaylistFrom(playlist);
        			refreshAdapter();
        			if (sync) {
	        			audioService.setPlaylist(playlist);
	        			audioService.playerType = 2;
        			}
                    supportInvalidateOptionsMenu(); // Need to look for the current track
        		}
                stopRefreshProgress();
        	}
        	else if ("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws IllegalArgumentException for a string that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_SAVING:
			        		break;
						case ERROR_LOADING:
			        		break;
						case ERROR_EXPANDING:
			            	// Only an expand error stops the spinner; saving and loading errors
			            	// leave it alone.
			            	stopRefreshProgress();
			        		break;
						default:
							break;
					}
				}
        	}
        }
    }
    
    /**
     * Below API level M there is no runtime check, so the result is true; from M on the system
     * setting decides.
     */
    private boolean canWriteSettings() {
    	boolean result = true;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = Settings.System.canWrite(this);
    	}
    	return result;
    }
    
	/**
	 * With the menu item present the spinner layout is installed and the deferred flag cleared;
	 * otherwise the flag makes onCreateOptionsMenu start it, and it is also saved across rotation.
	 */
	private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            this.refreshSpinning = false;
        }
        else {
            // Start the progress once the menu item exists
            this.refreshSpinning = true;
        }
	}
	
	private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
	}
	
	/**
	 * The intent carries only the file name; the list itself is published through
	 * setCurrentPlaylist just before the service is started.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast36454_PlaylistManager.class);
    
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME", "Podcast36454_playlist.json");
        Podcast36454_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	} 
	
    /**
     * Publishes an empty skeleton with the fixed id and modes, then asks the manager to fill it
     * from the resource arrays and save it afterwards; PLAYLIST_EXPANDED later makes the filled
     * list this activity's playlist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev661033.app945972.Podcast36454.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast36454_PlaylistManager.class);
    
	    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    expander.id = "Podcast36454/podcast_playlist_945972_661033_36454";
	    expander.expandMode = Playlist.ExpandMode.MANUAL;
	    expander.shuffleMode = getShuffleMode();
	    expander.repeatMode = Playlist.RepeatMode.OFF;
	    expander.itemClassName = "com.mivorio.dev661033.app945972.Podcast36454_Episode";
	    Podcast36454_PlaylistManager.setCurrentPlaylist(expander.build());
	        
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Podcast36454_track_files);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Podcast36454_track_titles);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Podcast36454_track_descriptions);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Podcast36454_track_types);
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.FILENAME",
                "Podcast36454_playlist.json");
        intent.putExtra("com.mivorio.dev661033.app945972.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        // The spinner starts here, or is deferred until the menu exists, and PLAYLIST_EXPANDED or
        // an expand error stops it.
        startRefreshProgress();
    }
    
	/**
	 * Creates the adapter on the first call and updates it afterwards, restores the scroll
	 * position saved by savePlaybackState, then performs any one-shot auto-play once the service
	 * is bound.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}
        if (this.recyclerView.getAdapter() == null) {
        	this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, this.audioCacheService, R.layout.podcast_list_row_podcast36454));
        }
        else {
    		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
                if (this.audioCacheService != null) {
                	adapter.setCacheListener(audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
            	layoutManager.scrollToPosition(position);
            }
        }
        if (playlist == null || this.audioService == null) {
			return;
		}
        if (this.pendingAutoPlayTrack >= 0) {
        	boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        	// Playback starts only when the service is stopped, or paused on another list; a pause
        	// on this list is left alone.
        	if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
        		playTrack(pendingAutoPlayTrack);
        	}
        	this.pendingAutoPlayTrack = -1;
		}
        else {
        	if (!autoPlayOnStart) {
        		return;
        	}
        	boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
    		if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
			    playTrack(0);
			}
        }
        // Both triggers are cleared once acted on, so a later refresh or reconnect does not
        // restart playback.
        this.autoPlayOnStart = false;
	} 
	
	/**
	 * Stores the first fully visible row as "listIndex", plus the player state and current track
	 * when a playlist exists; NO_POSITION, e.g. for an empty list, is stored as 0.
	 */
	private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
        	SharedPreferences preferences = getPreferences(0);
        	if (preferences != null) {
        		SharedPreferences.Editor editor = preferences.edit();
        		if (editor != null) {
        			editor.putInt("listIndex", position);
        			if (playlist!=null) {
        				editor.putString("playerState", playlist.playerState.name());
        				editor.putInt("currentTrack", playlist.getCurrentIndex());
        			}
        			editor.commit();
        		}		
        	}
        }
	} 
	
	/**
	 * True only when both service and playlist exist and the service's list is the same playlist
	 * as this one.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The cache service maps the stored file name to a path; a null or empty name counts as no
	 * file.
	 */
	private boolean cachedFileExists(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
    
    /**
     * True when the playlist comes from the playlist manager rather than being built in onCreate;
     * it is saved across rotation and gates onRestart's reload and onStop's save.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch and cleared after the first auto-play decision.
     */
    private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private View trackInfoView;
    /**
     * The refresh toolbar item, or null when the menu does not show it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists and saved across
	 * rotation.
	 */
	private boolean needsMenuIcons;
    

    /**
     * Reconciles each cache entry of this list with its file on storage and with what the service
     * is playing, off the UI thread, and reports whether anything changed so onPostExecute can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The three references are read once, so onStop nulling the fields mid-run does not
            // affect this pass.
            final Playlist playlist = Podcast36454.this.playlist;
            final AudioService audioService = Podcast36454.this.audioService;
            final AudioCacheService audioCacheService = Podcast36454.this.audioCacheService;
            boolean changesMade = false;
            if (playlist != null && audioCacheService != null) {
                boolean canCache = StorageUtils.isExternalStorageAllowed();
                boolean autoDownload = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list the placeholder item stands in for the
                    // current track; the branches that need the current track are skipped anyway
                    // because playingPlaylist is false.
                    AudioItem playing = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // The loop checks isCancelled on every track, so onStop's cancel stops the
                    // pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem editTrack = playlist.getItem(i);
                        if (editTrack != null) {
                            String uri = editTrack.url;
                            boolean isCurrentTrack = editTrack.isSameAs(playing);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.saved) {
                                	// A saved entry whose file is missing, or whose storage may
                                	// not be used, is marked unsaved.
                                	if (!(canCache && cachedFileExists(audioCacheService, item.fileName))) {
                                		audioCacheService.setSaved(uri, false);
                                		changesMade = true;
                                	}
                                }
                                else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                	if (canCache && cachedFileExists(audioCacheService, item.fileName)) {
                                		audioCacheService.setSaved(uri, true);
                                	}
                                	else {
                                		audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                	}
                                	changesMade = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // With storage available, queued downloads are queued again,
                                // except for local tracks and live streams.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                	if (editTrack.isRemote() && ! editTrack.type.isLiveStream()) {
                                		audioCacheService.queueDownload(editTrack.url, false);
                                	}
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A track still marked playing or streaming that the service
                                    // is no longer playing is set to STOPPED.
                                    if (! playingPlaylist || ! isCurrentTrack) {
                                        // Not played by the service any more, force a change of status
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused; a stopped service changes nothing here.
                            if (playingPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                    	audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                    	audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changesMade = true;
                                }
                                else if (audioService.isPaused()) {
                                	audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else { // There is no Audio Service
                    // Without a service only the saved-file checks run, and every entry that
                    // reaches the end of an iteration counts as a change.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem editTrack = playlist.getItem(i);
                        if (editTrack != null) {
                            String uri = editTrack.url;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem item = audioCacheService.getItem(uri);
                                if (item.saved) {
                                	if (canCache && cachedFileExists(audioCacheService, item.fileName)) {
                                		continue;
                                	}
                                	audioCacheService.setSaved(uri, false);
                                }
                                else {
                                	if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                		continue;
                                	}
                                	if (canCache && cachedFileExists(audioCacheService, item.fileName)) {
                                		audioCacheService.setSaved(uri, true);
                                	}
                                	else {
                                		audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                	}
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
            }
            return changesMade;
        }

        @Override
        protected void onPostExecute(Boolean changesMade) {
            // Runs on the UI thread; the list is redrawn only for an uncancelled pass that changed
            // something.
            if (!isCancelled() && changesMade && recyclerView != null) {
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }        	            
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
