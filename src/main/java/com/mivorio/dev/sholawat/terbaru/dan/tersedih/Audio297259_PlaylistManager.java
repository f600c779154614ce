/*
 * Runs playlist loading, expanding and saving on the background worker of an IntentService, one
 * queued intent at a time, chosen by the intent's action. Results go out as local broadcasts, and
 * each change of progress is written to SharedPreferences so activities can query it through the
 * static status helpers. The static shared playlist carries data between steps: a load or
 * setSharedPlaylist fills it, expand reads it and replaces it with the expanded result, and save
 * writes it to a file. A cancel intent is caught in onStartCommand on the main thread, so it can
 * flag and stop work that is already running on the worker.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio297259_PlaylistManager extends IntentService
{

  /**
   * setStatus drops the trailing dot from this prefix to name its preferences file, which gives
   * exactly DEFAULT_PREFERENCE_FILENAME, the file getStatus reads; changing either string breaks
   * that match.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

  static final String EXTRA_FILENAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_STATUS = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS";
  static final String EXTRA_FILES_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String DEFAULT_PREFERENCE_FILENAME = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";


  /**
   * The loader and expander are written on the worker thread but read and cancelled on the main
   * thread in onStartCommand and onDestroy, so they are volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * The in-memory status is what broadcastError and onDestroy read, so setStatus must run before
   * either depends on it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set only by a cancel intent and not cleared anywhere in this class, so once it is set it stays
   * set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it is shared with activities in the same process; it is replaced on each successful
   * load or expand.
   */
  private static Playlist sharedPlaylist;

  public Audio297259_PlaylistManager()
  {
    super("Audio297259_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio297259_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
    // is read.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }

  // Load a Playlist from storage.
  // Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING.
  // @param filename: Name of file containing saved playlist.
  // @param maxAgeMillisecs: 0 (=disabled) or an acceptable max age past which the
  //    result will not be returned, only PlaylistStatus.STALE and null.
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {

      try
      {
        // The clock is sampled before open, and open provides loader.timestamp.
        long currentTime = System.currentTimeMillis();
        loader.open(this, filename);
        // Nothing is returned when the loader was cancelled or failed; a failure is ERROR_LOADING.
        if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if (loader.isCancelled() || loader.isFailed()) return playlist;
        // With maxAgeMillisecs of 86,400,000 and a file saved two days ago, elapsedMillis is
        // 172,800,000, so the status becomes STALE and null is returned. A timestamp later than
        // the clock gives a negative value and also counts as stale.
        long elapsedMillis = currentTime - loader.timestamp;
        if ((maxAgeMillisecs > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillisecs)))
        {
          setStatus(PlaylistStatus.STALE);
        }
        else
        {
          playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only on a fresh read; a stale, missing or failed file leaves it
          // untouched.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static PlaylistStatus getStatus(ContextWrapper activity)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    String status;
    // Values are written by setStatus as enum names, so valueOf turns them back into the same
    // constant; with no stored value the result is UNKNOWN.
    SharedPreferences mySharedPrefs = activity.getSharedPreferences(DEFAULT_PREFERENCE_FILENAME, Context.MODE_PRIVATE);
    if ((mySharedPrefs != null) && mySharedPrefs.contains(PREFS_STATUS))
    {
      status = mySharedPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
      result = PlaylistStatus.valueOf(status);
    }
    return result;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Lets an activity supply the playlist that a later EXPAND or SAVE intent will work on.
   */
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * @param playlist Playlist being saved.
   * @param filename Name to save playlist to.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A missing playlist, for example a SAVE before anything is loaded, or a null or empty
    // filename is reported as ERROR_SAVING with no attempt to write.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_SAVED_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
      // This return keeps a successful save from falling through to the error status and broadcast
      // below, which run only after an IOException.
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREFS_STATUS, status.name());
        // commit writes synchronously, so an activity calling getStatus right after sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId)
  {
      Intent intent = new Intent();
      intent.setAction(PLAYLIST_ERROR_ACTION);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status sent is whatever setStatus stored last, which is why every caller sets an error
      // status first.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
  }

  /**
   * As this is a global reference to facilitate object communication between Activities
   * it is not guaranteed against returning a null. So check to see that playlist element has
   * been populated before using it.
   * @return global variable that is a Playlist
   */
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the service fields, so an activity can
   * check progress without a reference to the service.
   */
  static boolean isExpanding(ContextWrapper activity)
  {
    return getStatus(activity) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper activity)
  {
    PlaylistStatus status = getStatus(activity);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper activity)
  {
    PlaylistStatus status = getStatus(activity);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast path uses this manager, so it must be created here before any intent is
    // handled.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While saving, the loader is left alone; otherwise a load that is running or pending is
    // marked cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, so a long load or expansion does not block the caller, and
    // intents are handled one after another.
    if (intent == null) return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      Playlist playlist;
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // One day applies only when the intent has no max-age extra;
      // createLoadIntent always sends 0.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      if (filename != null && !"".equals(filename))
      {
        playlist = loadPlaylist(filename, maxAgeMillis);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A cancel can arrive from the main thread at any point during loadPlaylist, so the flag and
      // the loader or expander state are checked after it returns and before any result is
      // broadcast.
      if (cancelled ||
          ((loader != null) && loader.isCancelled()) ||
          ((expander != null) && expander.isCancelled()))
      {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
      }
      else
      {
         if (playlist != null)
         {
           if (playlist != null)
           {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is set before the broadcast goes out, so a receiver that calls
              // getSharedPlaylist finds the new playlist.
              sharedPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
           }
         }
         else
         {
           Intent broadcastIntent = new Intent();
           broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
           // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
           broadcastIntent.putExtra(EXTRA_STATUS, status.name());
           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
           broadcastManager.sendBroadcast(broadcastIntent);
         }
      }
    }
    else if (ACTION_EXPAND.equals(action))
    {
        Playlist expanded = null;
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion works on the playlist left by a prior load or by setSharedPlaylist; without
        // one it ends at once with ERROR_EXPANDING.
        Playlist playlist = sharedPlaylist;
        String playlistId = null;
        final int filesResId;
        final int titlesResId;
        final int descriptionsResId;
        final int trackTypesResId;
        final String filename;
        final boolean saveAfterExpanding;
        if (playlist != null)
        {
          playlistId = playlist.id;
          // Each resource id defaults to 0 when absent, and getStringArray then throws
          // Resources.NotFoundException, so the caller must supply all four array ids.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off whatever the flag says; a null filename leaves it
          // on, and savePlaylist then reports ERROR_SAVING.
          saveAfterExpanding = !"".equals(filename) &&
                               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Expand playlist
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (expander != null)
            {
              // The four string arrays are passed together to addTracks, and the artist, genre,
              // album and artwork are copied from the source playlist onto the expander.
              String[] mp3Files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] mp3Types = resources.getStringArray(trackTypesResId);
              expander.artist = playlist.artist;
              expander.genre = playlist.genre;
              expander.album = playlist.album;
              expander.artwork = playlist.artwork;
              expanded = expander.
                  addTracks(mp3Files, titles, descriptions, mp3Types).build();
            }
          }
        }
        // The expander's cancelled state is checked before its result is used, because
        // onStartCommand may cancel it during build.
        if ((expander != null) && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (expanded != null)
          {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is replaced by the expanded one before broadcasting, so
              // receivers and a following SAVE intent see the expanded tracks.
              sharedPlaylist = expanded;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcastIntent);
          }


          if (saveAfterExpanding)
          {
            // Saving runs on the same worker after the expanded broadcast, so receivers get
            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
            savePlaylist(expanded, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
    }
    else if (ACTION_SAVE.equals(action))
    {
      // savePlaylist sets SAVING again itself, or sets ERROR_SAVING if the shared playlist or the
      // filename is missing.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(sharedPlaylist, filename);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      ;  // Handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as each intent arrives, before it is queued, so a cancel
    // reaches the loader or expander while another intent is still being handled on the worker.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (expander != null) expander.cancel();
      this.stopSelf();
   }
    // The cancel intent is still passed to super, so it is queued and later reaches the empty
    // ACTION_CANCEL branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
