package com.zalvador.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zalvador.newsongs.Playlist.PlaylistExpander;
import com.zalvador.newsongs.Playlist.PlaylistLoader;
import com.zalvador.newsongs.Playlist.PlaylistLoader.LoaderState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * onHandleIntent runs one intent at a time on a worker thread, while onStartCommand runs on the
 * main thread. A cancel can therefore set the volatile flags while a load, expand or save is
 * running. The status is mirrored in shared preferences so the static queries can read it through
 * any context.
 */
public class Audio547323_PlaylistManager extends IntentService
{

  /** The action ID prefix */
  private static final String BASE_ACTION_ID                                   = "com.zalvador.newsongs.Audio547323.PlaylistManager.";

  /** The extra ID prefix */
  private static final String BASE_EXTRA_ID                                    = "com.zalvador.newsongs.PlaylistManager.";

  /** The filename extra ID */
  private static final String FILENAME_EXTRA_ID                                = BASE_EXTRA_ID
                                                                                 + "extra.FILENAME";

  /** The broadcast playlist loaded action ID */
  private static final String BROADCAST_PLAYLIST_LOADED_ACTION_ID              = BASE_ACTION_ID
                                                                                 + "broadcast.PLAYLIST_LOADED";

  /** The playlist ID extra ID */
  private static final String PLAYLIST_ID_EXTRA_ID                             = BASE_EXTRA_ID
                                                                                 + "extra.PLAYLIST_ID";

  /** The broadcast error action ID */
  private static final String BROADCAST_ERROR_ACTION_ID                        = BASE_ACTION_ID
                                                                                 + "broadcast.ERROR";

  /** The load playlist action ID */
  private static final String LOAD_ACTION_ID                                   = BASE_ACTION_ID
                                                                                 + "action.LOAD";

  /** The max age milliseconds extra ID */ 
  private static final String MAX_AGE_MILLISECS_EXTRA_ID = BASE_EXTRA_ID + "extra.MAX_AGE_MILLISECS";

  /** The save playlist action ID */
  private static final String SAVE_ACTION_ID = BASE_ACTION_ID + "action.SAVE";

  /** The expand playlist action ID */
  private static final String EXPAND_ACTION_ID = BASE_ACTION_ID + "action.EXPAND";

  /** The cancel action ID */
  private static final String CANCEL_ACTION_ID = BASE_ACTION_ID + "action.CANCEL";

  /** The broadcast playlist not loaded action ID */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION_ID = BASE_ACTION_ID
                                                                         + "broadcast.PLAYLIST_NOT_LOADED";
  /** The broadcast playlist expanded action ID */
  private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION_ID = BASE_ACTION_ID + "broadcast.PLAYLIST_EXPANDED";

  /** The broadcast playlist saved action ID */
  private static final String BROADCAST_PLAYLIST_SAVED_ACTION_ID = BASE_ACTION_ID + "broadcast.PLAYLIST_SAVED";

  /** The status extra ID */
  private static final String STATUS_EXTRA_ID = BASE_EXTRA_ID + "extra.STATUS";

  /** The playlist loader */
  private volatile PlaylistLoader                    loader;

  /** The playlist expander */
  private volatile PlaylistExpander                  expander;

  /** Flag will be set to cancel the current operation */
  private volatile boolean                           cancelled;

  /** The local broadcast manager */
  private LocalBroadcastManager broadcaster;

  /** The playlist manager status */
  private volatile PlaylistStatus                    status                    = PlaylistStatus.UNKNOWN;

  /** The shared preferences name */
  private static final String SHARED_PREFERENCES_NAME = BASE_ACTION_ID.substring(0, BASE_ACTION_ID.length() - 1);

  /** The current playlist */
  private static Playlist currentPlaylist = null;

  /** The files resource ID extra ID */
  private static final String FILES_RES_ID_EXTRA_ID = BASE_EXTRA_ID + "extra.FILES_RES_ID";

  /** The titles resource ID extra ID */
  private static final String TITLES_RES_ID_EXTRA_ID = BASE_EXTRA_ID + "extra.TITLES_RES_ID";

  /** The descriptions resource ID extra ID */
  private static final String DESCRIPTIONS_RES_ID_EXTRA_ID = BASE_EXTRA_ID + "extra.DESCRIPTIONS_RES_ID";

  /** The track types resource ID extra ID */
  private static final String TRACK_TYPES_RES_ID_EXTRA_ID = BASE_EXTRA_ID + "extra.TRACK_TYPES_RES_ID";

  /** The save after expanding extra ID */
  private static final String SAVE_AFTER_EXPANDING_EXTRA_ID = BASE_EXTRA_ID + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Indicates whether the playlist manager is already in the state of expanding the
   * playlist and false otherwise.
   * 
   * @return True if an expand operation is running. False otherwise.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether the playlist manager is already loading a playlist and false
   * otherwise.
   * 
   * @return True if a load operation is running. False otherwise.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so both report true during an
    // expansion.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Indicates whether the playlist manager is already saving a playlist and
   * false otherwise.
   * 
   * @return True if a save operation is running. False otherwise.
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Create a new playlist manager
   */
  public Audio547323_PlaylistManager()
  {
    super("Audio547323_PlaylistManager");
  }

  /**
   * Builds an intent which can be used to launch the playlist manager to load
   * the specified playlist file.
   * 
   * @param c
   *          The current context
   * @param fileName
   *          The fileName
   * @return Returns the Intent
   */
  static Intent createLoadIntent(Context c, String fileName)
  {
    Intent loadIntent = new Intent(LOAD_ACTION_ID,
                                   null,
                                   c,
                                   Audio547323_PlaylistManager.class);

    loadIntent.putExtra(FILENAME_EXTRA_ID, fileName);
    // 0 turns the age check off. Without this extra, onHandleIntent would default to one day.
    loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA_ID, 0L);

    return loadIntent;
  }

  /**
   * Load a file and return the corresponding playlist.
   * 
   * @param fileName
   *          The name of the file
   * @param maxAgeMilliseconds
   *          The oldest accepted age, or 0 to accept any age
   * @return The loaded Playlist or null if no playlist was loaded
   */
  private Playlist loadPlaylist(String fileName,
                                long maxAgeMilliseconds)
  {
    // A cancelled load returns null and leaves the status as set by the caller; a failed one
    // returns null with ERROR_LOADING.
    Playlist returnPlaylist = null;
    loader = new PlaylistLoader();

    if (loader != null)
    {
      try
      {
        // Try to load the playlist
        long startTime = System.currentTimeMillis();

        // The loader field is shared with onStartCommand and onDestroy, which may set its state to
        // CANCELLED from another thread.
        loader.load(this, fileName);

        // Only go on if the load was neither cancelled nor failed
        if (!loader.isCancelled()
            && loader.state != LoaderState.FAILED)
        {
          // Check that the playlist has not aged more than the oldest
          // accepted age
          long playlistAge = startTime - loader.timestamp;

          // E.g. with a max age of 86400000 and a timestamp one hour before the start, the age is
          // 3600000 and the playlist is accepted. A timestamp after the start gives a negative age
          // and counts as stale.
          if (maxAgeMilliseconds <= 0
              || !(playlistAge < 0 || playlistAge > maxAgeMilliseconds))
          {
            // Create a new playlist from the loaded data
            returnPlaylist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is only told about playlists that passed the age check.
            AudioService.onPlaylistLoaded(returnPlaylist);
          }
          else
          {
            // The playlist is too old
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.state == LoaderState.FAILED)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }
    return returnPlaylist;
  }

  /**
   * Return the last status of the playlist manager
   * 
   * @return The status
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The preferences name is the action prefix without its trailing dot.
    SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (preferences != null && preferences.contains("STATUS"))
    {
      // valueOf throws IllegalArgumentException if the stored text is not a constant name, e.g.
      // after a constant is renamed.
      status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                            PlaylistStatus.UNKNOWN.name()));

    }
    return status;

  }

  /**
   * Return the action ID prefix
   * 
   * @return The action ID prefix
   */
  public static String getActionPrefix()
  {
    return BASE_ACTION_ID;
  }

  /**
   * Define the current playlist
   * @param playlist
   *  The current playlist
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    // This is static, so it is shared by every service instance in the process.
    currentPlaylist = playlist;
  }

  /**
   * Save a playlist under the file name. If the file name already exists
   * the file is overwritten
   * @param playlist
   * @param fileName
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name goes straight to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && fileName != null && !"".equals(fileName))
    {
      // Save the current list to a file
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);

      if (loader == null)
      {
        return;
      }

      try
      {
        DataOutputStream out = null;

        // Save the playlist
        loader.state = PlaylistLoader.LoaderState.SAVING;
        try
        {
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName,
                                                                             MODE_PRIVATE)));
          loader.save(out);
          loader.state = PlaylistLoader.LoaderState.DONE;
        }
        catch (IOException e)
        {
          loader.state = PlaylistLoader.LoaderState.FAILED;
          // Rethrown so the outer catch logs it and the method ends in ERROR_SAVING. The finally
          // block still flushes and closes, and an exception there also ends in ERROR_SAVING.
          throw e;
        }
        finally
        {
          // Flush the output file
          if (out != null)
          {
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION_ID);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA_ID, fileName);
        broadcaster.sendBroadcast(intent);
        // Returning here keeps the success path away from the error status below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Set the current status of the associated playlist manager and store
   * it in shared preferences
   * @param newStatus
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // The field is set first because broadcastError and the not-loaded broadcast read it. commit
    // writes synchronously, so getStatus sees the new value once this returns.
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();

      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Broadcast an error message
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR_ACTION_ID);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status must be set before calling, since this extra carries its name.
    intent.putExtra(STATUS_EXTRA_ID, status.name());

    if (fileName != null)
    {
      intent.putExtra(FILENAME_EXTRA_ID, fileName);
    }

    if (playlistId != null)
    {
      intent.putExtra(PLAYLIST_ID_EXTRA_ID, playlistId);
    }

    broadcaster.sendBroadcast(intent);
  }

  /**
   * Return the current playlist
   * @return
   *  The current playlist
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path uses this, so onCreate must run before any intent is handled.
    broadcaster = LocalBroadcastManager.getInstance(this);    
  }

  /**
   * 
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy()
  {
    // Stop the loading of the play list
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.state == LoaderState.LOADING || loader.state == LoaderState.SAVING))
    {
      // Skipped while the status is SAVING, so destroying the service does not mark a running save
      // as cancelled.
      loader.state = LoaderState.CANCELLED;
    }

    // Stop the expansion of the play list
    if (expander != null && (expander.state == PlaylistExpander.ExpanderState.EXPANDING || expander.state == PlaylistExpander.ExpanderState.BUILDING))
    {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * 
   * @see android.app.IntentService#onHandleIntent(Intent)
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Load a playlist?
      if (LOAD_ACTION_ID.equals(action))
      {
        // Load the selected playlist
        setStatus(PlaylistStatus.LOADING);

        String fileName = intent.getStringExtra(FILENAME_EXTRA_ID);
        // Defaults to one day when the extra is absent. createLoadIntent always sends 0.
        long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA_ID,
                                                DateUtils.DAY_IN_MILLIS);

        if (fileName == null || "".equals(fileName))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        
        Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

        // Is the service being destroyed?
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        else if (playlist == null)
        {
          // The status sent here is the one left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
          Intent result = new Intent();
          result.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION_ID);
          result.addCategory(Intent.CATEGORY_DEFAULT);
          result.putExtra(STATUS_EXTRA_ID, status.name());
          result.putExtra(FILENAME_EXTRA_ID, fileName);
          broadcaster.sendBroadcast(result);
          return;
        }
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_LOADED_ACTION_ID);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before broadcasting, so receivers calling getCurrentPlaylist get the new playlist.
        currentPlaylist = playlist;
        result.putExtra(FILENAME_EXTRA_ID, fileName);
        result.putExtra(PLAYLIST_ID_EXTRA_ID, playlist.id);
        broadcaster.sendBroadcast(result);

      }
      // Expand the current playlist from definitions
      else if (EXPAND_ACTION_ID.equals(action))
      {
        // Get the current playlist id and resource IDs
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // This is a snapshot of the static field, so a change to it during expansion does not
        // affect this run.
        Playlist expList = currentPlaylist;

        // Nothing to expand
        if (expList == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String expListPlId = expList.id;

        // 0 is not a valid resource ID, so getStringArray throws Resources.NotFoundException when
        // any of these extras is missing.
        int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA_ID, 0);
        int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA_ID, 0);
        int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA_ID,
                                                   0);
        int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA_ID,
                                                 0);
        String fileName = intent.getStringExtra(FILENAME_EXTRA_ID);
        // A null file name passes this check, and savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA_ID,
                                                            false)
                                     && !"".equals(fileName);

        // Has the operation been aborted?
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expList.id);
          return;
        }
        else if (expList != null)
        {
          Resources resources = getResources();

          if (resources != null)
          {
            // Init the expander
            expander = new PlaylistExpander(expList.id,
                                            expList.entries);

            if (expander != null)
            {
              // Expand the playlist from the specified arrays
              String[] files = null;
              String[] titles = null;
              String[] descriptions = null;
              String[] trackTypes = null;

              files = resources.getStringArray(filesResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(trackTypesResId);

              // Copy the existing data of the current playlist
              expander.files = expList.files;
              expander.descriptions = expList.descriptions;
              expander.titles = expList.titles;
              expander.trackTypes = expList.trackTypes;

              // Expand from the arrays and build the resulting playlist
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // Is the service being destroyed?
        if (expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expListPlId);
          return;
        }
        else if (playlist != null)
        {
          // When saving follows, the status moves on to SAVED or ERROR_SAVING, so EXPANDED is kept
          // only when no save is requested.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null)
          {
            // Broadcast the resulting playlist
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION_ID);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            result.putExtra(PLAYLIST_ID_EXTRA_ID, playlist.id);
            broadcaster.sendBroadcast(result);
          }

          // Save the list
          if (saveAfterExpanding)
          {
            // Save the current list to the file
            savePlaylist(playlist, fileName);
          }
        }
        // Something went wrong
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, expListPlId);
        }
      }
      // Save the current playlist
      else if (SAVE_ACTION_ID.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null current playlist or file name ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA_ID));
      }
      // Cancelling is handled in onStartCommand
      else if (CANCEL_ACTION_ID.equals(action))
      {
      }
    }

  }

  /**
   * Sets the cancelled flag and stops the operation if running
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      // Cancel an existing load or startup process?
      if (CANCEL_ACTION_ID.equals(intent.getAction()))
      {
        // This runs on the main thread before the cancel intent is queued, so a running operation
        // sees the flag at once.
        cancelled = true;

        if (loader != null)
        {
          // Stop the loading of the playlist
          loader.state = LoaderState.CANCELLED;
        }

        if (expander != null)
        {
          // Stop the expander operation
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The cancel intent is still queued, and onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }

}
