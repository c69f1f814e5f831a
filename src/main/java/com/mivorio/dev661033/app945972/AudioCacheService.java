/*
 * Keeps one selected audio cache map, starts the background services that download files and save,
 * load or update cache files, and listens for their local broadcasts to update entry statuses and
 * re-announce the results to the rest of the app. Requests arrive as start intents
 * (onStartCommand) or as direct calls through the binder. Results come back through the four
 * receivers that onCreate registers. The receivers and the start methods share the selected map,
 * currentFileName, the saving and loading file names, pendingDownloads and activeDownloads. The
 * change and save timestamps decide whether a save is needed, and onDestroy unregisters the
 * receivers before it makes a last save of unsaved changes.
 */
package com.mivorio.dev661033.app945972;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev661033.app945972.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Its CacheListener queries (state, progress, path, cached flag) are answered from the selected
 * cacheMap and fall back to neutral values when no map is set. All replies to the app go out
 * through the process-local broadcast manager.
 */
public class AudioCacheService extends Service implements CacheListener
{

	// The file currently being loaded in the background
	private String loadingFileName;
	
	// The file currently being saved in the background
	private String savingFileName;
	
	// Cache maps registered by file name
	private static Map<String,AudioCacheMap> cacheMaps;
	
	// The counter of currently active downloads
	private int activeDownloads;
	
	// The set of downloads currently queued or active
	private Set<String> pendingDownloads;
	
	// The local broadcast manager handle
	LocalBroadcastManager localBroadcast;
	
	// For showing download notifications
	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update rewrites the same notification instead of
	 * creating a new one.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered. onDestroy relies
	 * on this to unregister only what onCreate registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	// The currently loaded cache file
	private String currentFileName = "";
	
	// A cache file to load once the current save operation ends
	private String pendingLoadFileName = "";

	// The time stamp at which the last completed save was started
	private long lastSaveTime;

	// The time stamp at which the save in progress was started
	private long savingStartTime;

	// The time stamp of the last change to the cache
	private long lastChangeTime;

	/**
	 * Both timestamps start at 0, so a fresh instance reports no changes until a status change or
	 * a load stamps lastChangeTime. Example: a save starts at 1000, an entry changes at 1500 and
	 * SAVED arrives at 2000. lastSaveTime becomes 1000, and 1500 > 1000 keeps the cache marked
	 * unsaved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	/**
	 * Every map this service selects gets this listener. It turns a delete result into a DELETED
	 * broadcast, or into an ERROR broadcast with a message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDeleteResult(final String fromUri, final String path, boolean result)
		{
			if (result)
			{
				broadcastDeleted(fromUri, path);
			}
			else
			{
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// The currently selected cache. All additions and changes are written to this cache.
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance, through which callers reach
		// the public methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}

	/**
	 * Every status change in the selected map stamps lastChangeTime, so the next saveIfChanged
	 * writes the file. It then broadcasts STATUS_CHANGE with the status name and url, and finally
	 * forwards the change to statusListener if one is set.
	 */
	private CacheListener.StatusListener internalStatusListener = new CacheListener.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheStatus status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev661033.app945972.extra.FILE", fromUri);
			localBroadcast.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained before any receiver is registered, because all four registrations and every
		// reply go through this manager.
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
		// Create the notification manager
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Create the notification channel
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			// This channel id must match the one in getNotificationBuilder, or notifications built
			// there on newer Android versions have no channel to post to.
			final String channelId = "audio_cache";
			final String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Writes must never go to the shared EMPTY instance, so a real map is created here.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(deleteListener);
		}
		// Attaching the listener here makes every status change stamp the change time and
		// broadcast, even before any cache file is selected.
		cacheMap.statusListener = internalStatusListener;

		if (downloaderReceiver == null)
		{
			// Create the FileDownloaderReceiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null)
		{
			// Create the AudioCacheSaverReceiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcast.registerReceiver(saverReceiver, filter);
				// Cleared together with registration so that no stale name blocks the first save.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			// Create the AudioCacheLoaderReceiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcast.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null)
		{
			// Create the AudioCacheUpdaterReceiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first so that no late reply touches the map while it is being
	 * torn down. savingFileName is cleared first as well, so startSaver's duplicate check cannot
	 * skip the final save. saveIfChanged must run before cacheMap is nulled, because startSaver
	 * returns early on a null map.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null)
		{
			// The map may stay reachable through the static cacheMaps, so its listeners are
			// detached to stop it calling back into a destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}

		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	/**
	 * With a live instance the save runs directly. Otherwise a SAVE_CACHE start intent with
	 * ONLY_IF_CHANGED set is sent to the service, so nothing is written unless that instance sees
	 * unsaved changes. A null context does nothing.
	 */
	static void saveCache(final Context context, final AudioCacheService service)
	{
		if (context == null)
			return;

		if (service != null)
		{
			service.saveIfChanged();
		}
		else
		{
			final Intent intent = new Intent("com.mivorio.dev661033.app945972.AudioCache.action.SAVE_CACHE",
				null, context.getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.ONLY_IF_CHANGED", true);
			context.startService(intent);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string. START and SET_ITEM only ensure the service is running,
		// while SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE map onto the matching methods below.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev661033.app945972.AudioCache.action.START"))
		{
			// Nothing to do
		}
		else if (action.equals("com.mivorio.dev661033.app945972.AudioCache.action.SAVE_CACHE"))
		{
			// A missing or empty FILENAME falls back to the selected file. If that is empty too,
			// startSaver ignores the empty name and nothing is saved.
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			// With ONLY_IF_CHANGED, the save is skipped unless the change timestamp is newer than
			// the last completed save.
			if (intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.ONLY_IF_CHANGED", false))
			{
				if (hasUnsavedChanges())
				{
					startSaving(fileName);
				}
			}
			else
			{
				startSaving(fileName);
			}
		}
		else if (action.equals("com.mivorio.dev661033.app945972.AudioCache.action.LOAD_CACHE"))
		{
			// The same fallback to currentFileName applies here, and startLoad ignores an empty
			// result.
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0)
				&& currentFileName != null && currentFileName.length() > 0)
				fileName = currentFileName;
			startLoad(fileName);
		}
		else if (action.equals("com.mivorio.dev661033.app945972.AudioCache.action.SET_ITEM"))
		{
			// Nothing to do
		}
		else if (action.equals("com.mivorio.dev661033.app945972.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
		}
		else if (action.equals("com.mivorio.dev661033.app945972.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// Not sticky: the system will not recreate the service after killing it unless new start
		// intents are pending.
		return START_NOT_STICKY;
	}

	private StatusListener statusListener;

	/**
	 * Lazily creates an ongoing, silent download notification on the "audio_cache" channel.
	 * Callers set the text and progress on the shared builder before each build.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			final String channelId = "audio_cache";

			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Sends a generic ERROR with an empty FILE extra and no message, for failures that carry no
	 * detail.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app945972.extra.FILE", "");
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * Like broadcastError, but names the url or file and includes a user-readable message.
	 */
	void broadcastErrorFor(String fileName, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev661033.app945972.extra.FILE", fileName);
		localBroadcast.sendBroadcast(intent);
	}
	
	/**
	 * Returns null for a null or empty key, and before any map has been registered.
	 */
	public static AudioCacheMap getCacheMap(String cacheKey)
	{
		return (cacheKey == null || cacheKey.length() == 0 || cacheMaps == null) ? null : cacheMaps.get(cacheKey);
	}
	
	// The downloaded file of a url in the shared cache the screens select, or null without one
	static String getCachedFilePath(String fromUri)
	{
		// Reads the map registered under the fixed "audio_cache.dat" key. A url counts only if
		// that map marks it as cached.
		AudioCacheMap map = getCacheMap("audio_cache.dat");
		return (map != null && map.isCached(fromUri)) ? map.getFilePath(fromUri) : null;
	}
	
	/**
	 * A null map removes the key and an empty key is ignored. Registering under a name that
	 * already has a map replaces that map.
	 */
	public static void registerCacheMap(String cacheKey, AudioCacheMap cacheMap)
	{
		if (cacheKey == null || cacheKey.length() <= 0)
			return;
		
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		if (cacheMaps == null)
			return;
		
		if (cacheMap != null)
			cacheMaps.put(cacheKey, cacheMap);
		else
			cacheMaps.remove(cacheKey);
	}
	
	// Save the cache if it has changed
	private void saveIfChanged()
	{
		// Saves under currentFileName. startSaver ignores an empty name or a save of that file
		// that is already running.
		if (hasUnsavedChanges())
		{
			long now = System.currentTimeMillis();
			startSaver(currentFileName, cacheMap);
		}
	}
	
	// Starts saving the current cache to the given file in the background
	private void startSaving(String rootFileName)
	{
		// Saves the selected map without checking for changes.
		startSaver(rootFileName, cacheMap);
	}

	// Make a note that this file should not be loaded again
	private static void markNotFound(Context context, String fileName)
	{
		// Writes "notfound_" + fileName = true to the "AudioCacheService" preferences.
		// loadFromStorage reads the same key to skip the file. apply() writes asynchronously.
		if (fileName == null || fileName.length() <= 0)
			return;

		SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		String key = "notfound_" + fileName;
		editor.putBoolean(key, true);
		editor.apply();
	}
	
	// Start the background task that saves the given CacheMap
	private void startSaver(String fileName, AudioCacheMap cacheMap)
	{
		// The map is registered under the same name that the saver intent carries. savingStartTime
		// is recorded so that a later SAVED reply can set lastSaveTime to the moment the data was
		// captured.
		if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		
		// Register the map to be accessible with this key
		registerCacheMap(fileName, cacheMap);
		
		// Schedule the save action
		intent.putExtra("com.mivorio.dev661033.app945972.extra.FILENAME", fileName);
		
		savingFileName = fileName;
		savingStartTime = System.currentTimeMillis();

		// Started as a foreground service through ContextCompat, which uses startForegroundService
		// on Android versions that require it.
		ContextCompat.startForegroundService(this, intent);
	}

	// Start the background task that loads the given cache file
	void startLoad(String fileName)
	{
		// Refuses an empty name and a second load of the file already loading. Starting a load
		// clears pendingLoadFileName when it names the same file.
		if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev661033.app945972.extra.FILENAME", fileName);
		loadingFileName = fileName;
		startService(intent);
		if (fileName.equals(pendingLoadFileName))
			pendingLoadFileName = "";
	}
	
	// The cache associated with the specified key is selected, either a pre-existing one
	// (if it has already been loaded earlier) or a new (empty) one will be created.
	// When a new (empty) one is selected, a background load is scheduled that will populate
	// that cache with the stored contents.
	//
	// When merge is true, the entries of the previously selected cache are merged into
	// the pre-existing one.
	private void selectCache(String fileName, boolean merge)
	{
		// An unregistered name gets a new empty map, which is registered at once and filled by a
		// background load, and the merge flag is not used. A registered map gets this service's
		// listeners, and with merge set it absorbs the old map's entries unless it is the same
		// object. Either way, the name becomes currentFileName.
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null)
		{
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = internalStatusListener;
			registerCacheMap(fileName, cacheMap);
			startLoad(fileName);
		}
		else
		{
			newMap.deleteListener = deleteListener;
			newMap.statusListener = internalStatusListener;
			if (merge && cacheMap != null && newMap != cacheMap)
				newMap.merge(cacheMap);
			cacheMap = newMap;
		}
		currentFileName = fileName;
	}
	
	/**
	 * Example: "/sdcard/x/song.mp3" gives "song.mp3". A backslash is searched only when no slash
	 * exists, a path with neither is returned unchanged, and null gives "".
	 */
	private static String fileNameOf(String path)
	{
		if (path == null)
			return "";
		int n = path.lastIndexOf('/');
		if (n < 0)
			n = path.lastIndexOf('\\');
		if (n >= 0)
			path = path.substring(n + 1);
		return path;
	}
	
	/**
	 * Each downloader event is applied only if it belongs to the selected cache file or the
	 * selected map already has an entry for the url. Otherwise only DOWNLOADED acts, through the
	 * updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Verify this is for the "current" cache
			String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.AUDIO_CACHE_FILENAME");
			// startDownload stamps each download with the cache file selected at that time. If
			// another file has been selected since, this is false.
			boolean isCurrentContent = fileName != null && fileName.equals(currentFileName);

			if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				// The url is added to the pending set here as well, and the ArraySet ignores a
				// duplicate if startDownload already added it.
				if (fromUri != null && fromUri.length() > 0 && (isCurrentContent || cacheMap.hasEntry(fromUri)))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADING);
					addPending(fromUri);
					
					// Let listeners know the download has started
					
					Intent replyIntent = new Intent();
					
					replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADING");
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
					replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.TO_PATH", toPath);
					
					localBroadcast.sendBroadcast(replyIntent);
				}
			}
			else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				// The entry is marked cached before its status changes, so listeners reacting to
				// DOWNLOADED already see it as cached.
				if (isCurrentContent || cacheMap.hasEntry(fromUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.TO_PATH");
					cacheMap.setCached(fromUri, true);
					cacheMap.setStatus(fromUri, CacheStatus.DOWNLOADED);

					boolean playOnSuccess = intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
					if (playOnSuccess)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								// A cancelled PendingIntent only skips playback; the download is
								// still recorded and announced.
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// This is computed before removePending, which would make isPending false.
					// onDownloadFinished must run only for downloads counted in activeDownloads.
					boolean needOnDownloadFinished = isCurrentContent || isPending(fromUri);
					removePending(fromUri);
					broadcastDownloaded(fromUri, toPath);
					if (needOnDownloadFinished) {
						onDownloadFinished();
					}
				}

				// The download belongs to a cache file that is not selected, so update that file
				if (!isCurrentContent) {
					String toPath = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.TO_PATH");
					startUpdater(fileName, fromUri, toPath, intent);
				}
			}
			else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentContent || cacheMap.hasEntry(fromUri)))
				{
					// Both values are cast to int for the notification, so byte counts above
					// 2147483647 wrap. Missing extras default to 0, which shows an empty bar.
					long progress = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.PROGRESS_BYTES", 0L);
					long max = intent.getLongExtra("com.mivorio.dev661033.app945972.extra.TOTAL_BYTES", 0L);
					String text = "";
					
					String toPath = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.TO_PATH");
					text = (toPath != null) ? fileNameOf(toPath) : "";

					final Notification notification = getNotificationBuilder()
							.setContentText(text)
							.setProgress((int)max, (int)progress, false)
							.build();

					// Uses the same id as startForeground, so this updates the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentContent || cacheMap.hasEntry(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheStatus.CANCELLED);
					// Only downloads this instance counted are finished, which keeps
					// activeDownloads balanced.
					if (isCurrentContent || isPending(fromUri)) {
						removePending(fromUri);
						onDownloadFinished();
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrentContent || cacheMap.hasEntry(fromUri)))
				{
					cacheMap.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE");
					// Given a message, the error is re-broadcast with the url. Otherwise a generic
					// error with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent replyIntent = new Intent();
						replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ERROR");
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
						replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.ERROR_MESSAGE", errorMessage);
						localBroadcast.sendBroadcast(replyIntent);
					} else {
						AudioCacheService.this.broadcastError();
					}
					if (isCurrentContent || isPending(fromUri)) {
						removePending(fromUri);
						onDownloadFinished();
					}
				}
			}

		}

	}

	/**
	 * Each of the three replies is ignored unless it names the file currently being saved. Each
	 * one clears savingFileName and then starts the deferred load, if any.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
				// Only a successful save moves lastSaveTime, and it moves it to the start of the
				// save; see the field comment.
				lastSaveTime = savingStartTime;
				
				// Save operation has completed
				Intent replyIntent = new Intent();
				
				replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.SAVED");
				replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FILENAME", fileName);
				
				localBroadcast.sendBroadcast(replyIntent);
    
				// Cleared after the SAVED broadcast, so listeners reacting to it still see this
				// save as in progress.
				savingFileName = "";
				
				// Start the pending load operation, if any
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
				broadcastCancelled(fileName);

				savingFileName = "";

				// Start pending load operations, if any
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}

			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				if (fileName == null || !fileName.equals(savingFileName))
					return;
				// Report the error
				broadcastError();

				savingFileName = "";

				// Start pending load operations, if any
				if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
				{
					startLoad(pendingLoadFileName);
					pendingLoadFileName = "";
				}
			}
		}
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DELETED");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
		replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(replyIntent);

	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.DOWNLOADED");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
		replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(replyIntent);
	}

	void broadcastLoaded(String fileName)
	{
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.LOADED");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FILENAME", fileName);
		localBroadcast.sendBroadcast(replyIntent);
	}

	void broadcastCancelled(String fileName)
	{
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.CANCELLED");
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra("com.mivorio.dev661033.app945972.extra.FILENAME", fileName);
		localBroadcast.sendBroadcast(replyIntent);
	}

	/**
	 * MERGE_AND_DELETE marks replies to loadFromStorage, whose data is merged and the file then
	 * removed. Other replies answer an ordinary startLoad.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					if (intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.MERGE_AND_DELETE", false)) {
						// A merge changes the selected map, so the change time is stamped and the
						// merged entries are written on the next save.
						if (mergeCache(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A load whose file is no longer selected is ignored, so a late reply
						// cannot replace the selected cache.
						if (fileName.equals(currentFileName))
						{
							// Passing true folds entries recorded in the meantime into the map now
							// registered for this file, unless that map is the selected one.
							selectCache(fileName, true);

							if (fileName.equals(pendingLoadFileName))
								pendingLoadFileName = "";

							lastChangeTime = System.currentTimeMillis();

							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					broadcastCancelled(fileName);

					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				// A missing merge source is remembered so that loadFromStorage does not try it
				// again. No error is broadcast for it.
				if (intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName))
					{
						// Report the error
						broadcastError();

						loadingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.FILENAME");
				// Errors on the merge path are ignored. Only errors for the file being loaded
				// produce an ERROR broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName))
					{
						// Report the error
						broadcastError();

						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * startUpdater puts the download url under KEY. It is read back here and checked against
	 * pendingDownloads, which holds urls, to decide whether this instance counted the download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String newFileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.KEY");
				if (newFileName == null || newFileName.length() <= 0)
					return;
				String newFilePath = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.PATH");
				
				boolean playOnSuccess = intent.getBooleanExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", false);
				if (playOnSuccess)
				{
					PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null)
					{
						try
						{
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}
				}

				// A counted download is removed from the pending set and finished, which can
				// trigger the save and drop the notification. An uncounted one is only announced.
				if (isPending(newFileName)) {
					removePending(newFileName);
					broadcastDownloaded(newFileName, newFilePath);

					onDownloadFinished();
				} else {
					broadcastDownloaded(newFileName, newFilePath);
				}
			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.KEY");
				if (fileName == null || fileName.length() <= 0)
					return;

				if (isPending(fileName)) {
					removePending(fileName);

					onDownloadFinished();
				}

			}
			else if ("com.mivorio.dev661033.app945972.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev661033.app945972.extra.KEY");
				if (fileName == null || fileName.length() <= 0)
					return;

				if (isPending(fileName)) {
					removePending(fileName);

					onDownloadFinished();
				}
			}
		}
	}

	/**
	 * Starts the updater that writes a finished download into a cache file that is not selected.
	 * All three values must be non-empty.
	 */
	private void startUpdater(final String fileName, final String fromUri, final String toPath, final Intent intent)
	{
		if (fileName == null || fileName.isEmpty())
			return;
		if (fromUri == null || fromUri.isEmpty())
			return;
		if (toPath == null || toPath.isEmpty())
			return;

		Intent newIntent = new Intent("com.mivorio.dev661033.app945972.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			// Copies every extra of the downloader broadcast, including AUTOPLAY and its
			// PendingIntent, so the updater reply can start playback. The three extras below then
			// override any copies.
			newIntent.putExtras(intent.getExtras());
		}
		newIntent.putExtra("com.mivorio.dev661033.app945972.extra.AUDIO_CACHE_FILENAME", fileName);
		newIntent.putExtra("com.mivorio.dev661033.app945972.extra.KEY", fromUri);
		newIntent.putExtra("com.mivorio.dev661033.app945972.extra.PATH", toPath);

		// Started as a foreground service, like the saver.
		ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
	}

	// Loads the given cache file to be merged into the current cache and then deleted
	public void loadFromStorage(final String fileName) {
		// fileName must not be null. The file is skipped when it was marked not found or is the
		// selected file, which mergeCache also refuses.
		if (fileName.length() > 0) {
			// Skip files that are already marked as not found
			boolean notFound = false;
			if (fileName.length() > 0) {
				SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				String key = "notfound_" + fileName;
				notFound = (settings == null) ? false : settings.getBoolean(key, false);
			}
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev661033.app945972.extra.FILENAME", fileName);
				intent.putExtra("com.mivorio.dev661033.app945972.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	// Called when a file download finishes, successfully or not.
	private void onDownloadFinished()
	{
		--activeDownloads;
		if (activeDownloads <= 0)
		{
			activeDownloads = 0;

			// Save the cache when all pending downloads finish
			saveIfChanged();

			// Also remove the user notification
			stopForeground(true);
		}
	}

	public void setSaved(String fromUri, boolean saved)
	{
		if (cacheMap != null)
			cacheMap.setCached(fromUri, saved);
	}

	/**
	 * Queues without overwriting and without a PendingIntent to start playback.
	 */
	public boolean queueDownload(String fromUri, boolean autoplay)
	{
		return startDownload(fromUri, false, autoplay, null);
	}

	/**
	 * Returns true when the url is already pending, already cached with its file on disk, or newly
	 * queued. Returns false when there is no map, the url is null or empty, or external storage is
	 * unavailable. The notification is built before these checks.
	 */
	public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Already being downloaded
		if (isPending(fromUri))
			return true;

		// Display the download notification
		final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// If the entry is marked cached but its file is gone, control falls through and the
			// file is downloaded again.
			if (!overwrite && cacheMap.isCached(fromUri))
			{
				String toPath = cacheMap.getFilePath(fromUri);
				File toFile = new File(toPath);
				if (toFile.exists())
				{
					cacheMap.setStatus(fromUri, CacheStatus.READY);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev661033.app945972.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev661033.app945972.extra.TO_PATH", toPath);
					localBroadcast.sendBroadcast(intent);
					return true;
				}
			}
			if (StorageUtils.isExternalStorageAvailable())
			{
				cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
				
				// Ensure directory exists
				File cacheDir = new File(cacheMap.getFolderPath());
				// mkdirs returns false when the folder already exists, and that result is not
				// checked.
				cacheDir.mkdirs();
				
				String toPath = cacheMap.createFileName(fromUri);
				
				// The map records the generated name first, and TO_PATH is then read back through
				// getFilePath, so the downloader writes to the path the map will later resolve.
				cacheMap.setFileName(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev661033.app945972.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev661033.app945972.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY", autoplay);
				// Ties this download to the cache selected now. FileDownloaderReceiver compares it
				// with currentFileName when results arrive.
				intent.putExtra("com.mivorio.dev661033.app945972.extra.AUDIO_CACHE_FILENAME", currentFileName);

				intent.putExtra("com.mivorio.dev661033.app945972.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("com.mivorio.dev661033.app945972.extra.AUTOPLAY_INTENT", autoplayIntent);
				// The overwrite argument only bypasses the cached check above. The downloader
				// intent always carries false.
				intent.putExtra("com.mivorio.dev661033.app945972.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// text/html is listed as a type the downloader must not accept.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev661033.app945972.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				// The count rises and the service goes foreground before the downloader starts.
				// The url is then marked pending, so a repeat request returns early.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	public boolean deleteCachedFile(final String fromUri)
	{
		// Returns false when there is no map, no url or no external storage, and also when the url
		// is not marked cached.
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !StorageUtils.isExternalStorageAvailable())
			return false;
		if (cacheMap.isCached(fromUri))
		{
			final String path = cacheMap.getFilePath(fromUri);
			if (path != null && path.length() > 0)
			{
				File targetFile = new File(path);
				if (targetFile.exists())
				{
					// The callback reads the cacheMap field when it runs, so it updates whichever
					// map is selected at that point.
					new FileDeleteTask(new FileDeleteTask.ResultCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri, CacheStatus.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
					return true;
				}
				else {
					// A file that is already gone only resets the entry, without a DELETED
					// broadcast. An empty path leaves the entry unchanged but still returns true.
					cacheMap.setCached(fromUri, false);
					cacheMap.setStatus(fromUri, CacheStatus.READY);
				}
			}
			return true;
		}
		return false;
	}

	public void setState(String fromUri, CacheStatus cacheStatus)
	{
		if (cacheMap != null)
			cacheMap.setStatus(fromUri, cacheStatus);
	}

	public CacheItem getItem(String fromUri)
	{
		// With no map, callers get CacheItem.empty() rather than null.
		return (cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty();
	}

	public void setProgressState(String fromUri, int progress, CacheStatus state)
	{
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress, state);
	}
	
	public void setProgress(String fromUri, int progress)
	{
		if (cacheMap != null)
			cacheMap.setProgress(fromUri, progress);
	}
	
	public @Override int getProgress(String fromUri)
	{
		// -1 means no map is selected.
		return (cacheMap != null) ? cacheMap.getProgress(fromUri) : -1;
	}
	
	public boolean hasEntry(String fromUri)
	{
		return (cacheMap != null) ? cacheMap.hasEntry(fromUri) : false;
	}
	
	public boolean isCached(String fromUri)
	{
		return (cacheMap != null) ? cacheMap.isCached(fromUri) : false;
	}
	
	public String getFilePath(String fromUri)
	{
		return (cacheMap != null) ? cacheMap.getFilePath(fromUri) : "";
	}
	
	public @Override CacheStatus getState(String fromUri)
	{
		return (cacheMap != null) ? cacheMap.getStatus(fromUri) : CacheStatus.NONE;
	}
	
	public void cancelDownload(String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
			return;
		CacheStatus status = cacheMap.getStatus(fromUri);
		// Only queued or running downloads are cancelled. The downloader's CANCELLED reply then
		// updates the status and balances the download count.
		if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
		{
			Intent intent = new Intent("com.mivorio.dev661033.app945972.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev661033.app945972.extra.TIMESTAMP", System.currentTimeMillis());
			// Carries the selected file name, so the CANCELLED reply is matched to the cache that
			// is selected now.
			intent.putExtra("com.mivorio.dev661033.app945972.extra.AUDIO_CACHE_FILENAME", currentFileName);

			startService(intent);
		}
	}

	// Marks a download as being pending
	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	// Removes a download from pending
	private void removePending(String fromUri)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	// Returns true if a download is pending or is currently being downloaded
	boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	// Switches to the cache stored in the given file, saving the current cache first
	public void selectFile(String fileName)
	{
		// fileName must not be null, and an empty name is ignored.
		if (fileName.length() <= 0)
			return;

		if (cacheMap != null) {
			if (fileName.equals(currentFileName)) {
				return;
			}
			// With a file selected, the current map is registered and saved under its old name,
			// and the new file is selected without merging. With no file selected, merging applies
			// only if a map is already registered under the new name. Otherwise selectCache starts
			// a new empty map and loads the file.
			if (currentFileName != null && currentFileName.length() > 0) {
				// Save the current file, if there were changes made
				registerCacheMap(currentFileName, cacheMap);
				startSaving(currentFileName);
			} else {
				// No file selected yet: keep the entries of the current cache
				selectCache(fileName, true);
				return;
			}
		}

		selectCache(fileName, false);
	}

	// Merges the current cache into the cache loaded from the given file, makes that cache
	// the current one and deletes the file.
	private boolean mergeCache(String fileName)
	{
		// Refuses an empty name and the selected file, and returns false when nothing is
		// registered under the name.
		if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName))
			return false;

		AudioCacheMap newCache = AudioCacheService.getCacheMap(fileName);
		if (newCache != null) {
			// Merge changes from the old cache into the new one
			if (newCache != null) {
				newCache.deleteListener = deleteListener;
				newCache.statusListener = internalStatusListener;

				if (newCache != cacheMap && cacheMap != null) {
					newCache.merge(cacheMap);
				}
				cacheMap = newCache;
				// The merged map takes the key of the selected file. registerCacheMap ignores this
				// when no file is selected.
				registerCacheMap(currentFileName, cacheMap);
			}
			// Delete the file in the background
			File cacheFile = getFileStreamPath(fileName);
			String path = cacheFile.getAbsolutePath();
			if (cacheFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.ResultCallback() {
					@Override
					public void onResult(boolean success) {
						// The result is ignored
					}
				}).execute(path);
			}
			// Make a note in SharedPreferences that this file was at least attempted deleted
			markNotFound(this, fileName);

			// Now finish removing it from the cache map enumeration
			if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
				// The loaded file's key is dropped, so getCacheMap no longer returns its map under
				// that name.
				cacheMaps.remove(fileName);
			}
			return true;
		}
		return false;
	}

}
