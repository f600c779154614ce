/*
 * Runs one playlist screen: it lists the tracks in a RecyclerView, mirrors the bound playback
 * service in a control strip, and turns taps, menu picks and context-menu actions into service
 * intents for playback, caching and setting a track as a system sound, or into a share intent.
 * onStart binds the playback and cache services and registers three local receivers, and onStop
 * unbinds and unregisters them. The list comes either straight from resource arrays or from the
 * playlist manager's load and expand broadcasts, which replace the playlist field. Auto-play
 * requests, permission round trips and track-info fetches wait in fields until their other half
 * arrives.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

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
import android.text.format.DateUtils;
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

/**
 * Listens to its own control buttons and, through the adapter, to row taps and row context menus;
 * refreshPlaylistView builds the adapter and passes this activity for each listener.
 */
public class Audio360898
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * Static, so one helper is shared by every instance; in the shown code only isParentReachable
   * asks it anything.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Set by onToolbarSwatchReady when the swatch supplies a background other than -1, and painted
   * onto the music_controls layout there.
   */
  private int controlsBackgroundColor;
  /**
   * Last text placed in the title line, saved across recreation and compared with "no track" by
   * the receivers.
   */
  private String statusText;
  /**
   * Assigned in onServiceConnected and nulled only in onDestroy, so it may still point at a
   * service after onServiceDisconnected or onStop; every caller checks it for null first.
   */
  private AudioService audioService;
  /**
   * Non-null exactly while registered: onStart registers a new receiver only when the field is
   * null, and onStop unregisters it and nulls the field, so a restart never registers twice. The
   * ringtone and playlist receivers below follow the same rule.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Tracks the cache bind separately from the audio bind; onStart binds only while it is false,
   * and onStop unbinds only while it is true.
   */
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained in onCreate, before onStart registers any receiver through it.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A fresh task is created on every cache-service connection and cancelled in onStop, so the
   * field holds only the latest one.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated when dialog 2 is first created and reused afterwards; onPrepareDialog fills its
   * sections and onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog. It is saved in the bundle, reset to 0 for every newly
   * shown result, and reapplied in a posted runnable by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The six track fields feed the info dialog. onPrepareDialog hides each section whose field is
   * null or empty, and all six are saved across recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  /**
   * The item whose info is being fetched. It is saved as a parcelable, and a restored value makes
   * onCreate treat the screen as restoring track info, so the reshown progress dialog starts the
   * fetch again.
   */
  AudioItem pendingTrackItem;
  /**
   * Only one fetch is tracked. Each completion or failure path nulls it, as do the progress
   * dialog's cancel and onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a write from any thread is seen by the next read on the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays need expanding through the playlist manager. It decides whether
   * onRestart reloads or re-expands the list and whether onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first track is played once both the playlist and the service are available;
   * onServiceConnected and refreshPlaylistView each consume it.
   */
  private boolean pendingAutoPlay;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh action
   * is removed; the spinner methods skip it while null.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the menu existed. startRefreshAnimation sets it,
   * stopRefreshAnimation clears it, and it is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set true for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefreshAction;
  /**
   * True from showing the info dialog until its OK button or a cancel. It is saved, and a
   * recreated activity that sees it loads the playlist with a maximum age of 0.
   */
  boolean showingTrackInfo;
  /**
   * The list shown on this screen. onServiceConnected can replace it with the service's own
   * instance, and the playlist receiver replaces it with the manager's loaded or expanded list.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaybackListener cacheServiceHandle;
  /**
   * The views below are looked up lazily on first use and cached; onStop drops trackTitleView and
   * seekBar so they are found again after the next start.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate replaces it with AppNameProvider.getAppNameResId; both share actions pass it
   * to AppNameProvider.getAppName for their fallback text.
   */
  int accentColor = -1;
  /**
   * -1 in the two pending fields means no set-as request is in progress.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused, so a new message replaces the text of one still showing instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * The active and dimmed tints start equal; applyControlColor replaces both from the theme in
   * onCreate and again when the toolbar swatch is ready.
   */
  private int controlColor = 0xDFFFFFFF;
  private int dimmedControlColor = 0xDFFFFFFF;
  /**
   * serviceBound turns true in onServiceConnected and false on disconnect or onStop.
   * serviceBinding is set with each bindService call and cleared only in onStop, so while the
   * activity is started it stays true even after the connection completes.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag is checked both when the context menu is built and when its action is chosen, so
   * turning one off removes the entry and refuses the action.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Keeps the share item in the action bar; when false, onCreateOptionsMenu removes it.
   */
  private boolean shareActionVisible = true;
  /**
   * The visibility the next blink tick applies; it flips on every tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created during construction on the main thread, so runnables posted to it from task callbacks
   * run where dialogs and views may be changed.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded once in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Index from the launching intent to play once the playlist and service are both ready; -1 means
   * none.
   */
  private int autoPlayTrack = -1;
  /**
   * Callbacks for the playback service bind made in onStart or playTrack.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Runs once the bind from onStart or playTrack completes. If the service already holds a
      // non-empty list equal to ours, its instance is adopted so both sides share one current
      // index and state. Otherwise our list is pushed to the service. autoPlayCount = 0 and
      // setAutoPlay(false) keep the service from starting playback on its own.
      Audio360898.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Audio360898.this.serviceBound = true;
      // Runs before any playlist adoption, so the controls follow the service as soon as the
      // reference is set.
      Audio360898.this.refreshPlayerState();
      // A service that is already paused on this playlist resumes the blinking time label, the
      // same cue the Paused broadcast sets.
      if (Audio360898.this.audioService != null && Audio360898.this.isCurrentPlaylistPlaying() && Audio360898.this.audioService.getState() == AudioService.PlaybackState.Paused) {
        Audio360898.this.startBlinking();
      }
      // With no playlist yet, as while a load is still running, syncing waits for the playlist
      // receiver, which pushes the list once it arrives.
      if (Audio360898.this.playlist != null && Audio360898.this.audioService != null)
      {
        Playlist servicePlaylist = Audio360898.this.audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (Audio360898.this.playlist.isSamePlaylist(servicePlaylist)) {
            Audio360898.this.playlist = servicePlaylist;
            Audio360898.this.audioService.autoPlayCount = 0;
            Audio360898.this.audioService.setAutoPlay(false);
            // The adapter switches to the adopted instance as well, so row markers follow the
            // index the service moves.
            PlaylistAdapter adapter = (PlaylistAdapter) Audio360898.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // An empty or missing service list is always replaced with this screen's list, whatever
          // it held before.
          Audio360898.this.audioService.setPlaylist(Audio360898.this.playlist);
          Audio360898.this.audioService.autoPlayCount = 0;
          Audio360898.this.audioService.setAutoPlay(false);
        }
        // A track index from the launching intent wins over the generic auto-play flag. Both are
        // consumed here so a later reconnect does not replay them.
        if (Audio360898.this.autoPlayTrack >= 0) {
          Audio360898.this.playTrack(Audio360898.this.autoPlayTrack);
          Audio360898.this.autoPlayTrack = -1;
          Audio360898.this.pendingAutoPlay = false;
        } else if (Audio360898.this.pendingAutoPlay) {
          Audio360898.this.playTrack(0);
          Audio360898.this.pendingAutoPlay = false;
        }
      }
      // Both icons are redrawn from the modes stored in preferences.
      Audio360898.this.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      Audio360898.this.serviceBound = false;
    }
  };
  /**
   * Callbacks for the cache service bind made in onStart.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // As with the audio binder, the reference is read from serviceRef; the next lines call it
      // without a null check.
      Audio360898.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Audio360898.this.cacheServiceBound = true;
      // Both file names are passed to the service before the sync task is created, so the task's
      // first queries reach a service that has already been given them.
      Audio360898.this.cacheService.selectFile("audio_cache.dat");
      Audio360898.this.cacheService.preloadFile("Audio360898_cache.dat");
      // The task reads its activity field in both doInBackground and onPostExecute, so the field
      // is set before execute().
      Audio360898.this.cacheSyncTask = new CacheSyncTask();
      Audio360898.this.cacheSyncTask.activity = Audio360898.this;
      Audio360898.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio360898.this.cacheServiceBound = false;
      // The handle is dropped together with the bound flag; onStart binds again on the next start.
      Audio360898.this.cacheServiceHandle = null;
    }
  };
  // Toggles the current time label while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // Alternates between visible and invisible. Invisible keeps the label's space, so the
    // layout does not shift while blinking.
    @Override
    public final void run()
    {
      // The null check covers ticks that arrive before the time label has been looked up.
      if (Audio360898.this.currentTimeView != null) {
        if (Audio360898.this.blinkVisible) {
          Audio360898.this.currentTimeView.setVisibility(View.VISIBLE);
        } else {
          Audio360898.this.currentTimeView.setVisibility(View.INVISIBLE);
        }
        Audio360898.this.blinkVisible = !Audio360898.this.blinkVisible;
      }
    }
  });
  /**
   * First scheduled by refreshPlayerState, one second after it sees the service playing.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Re-posts itself every 1000 ms only while the service reports it is playing. Pausing or
      // stopping ends the chain, and refreshPlayerState starts it again. A position of -1 means
      // the service has none, and the label then shows 0:00.
      if (Audio360898.this.audioService != null) {
        if (Audio360898.this.seekBar != null) {
          // The bar's max is the service duration set in refreshPlayerState, so the thumb sits at
          // position divided by duration; for example position 30000 with duration 120000 puts it
          // a quarter of the way.
          int position = Audio360898.this.audioService.getPosition();
          if (position != -1) {
            Audio360898.this.seekBar.setProgress(position);
            Audio360898.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Audio360898.this.seekBar.setProgress(position);
            Audio360898.this.setCurrentTimeText("0:00");
          }
          if (Audio360898.this.audioService.isPlaying()) {
            // The playing check comes after the update, so the last position is still drawn on the
            // tick that ends the chain.
            Audio360898.this.seekBar.postDelayed(Audio360898.this.progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text. For example title "T", album "A" and year "Y" give "T (A, Y)", title
   * "T" with artist "B" gives "T (B)", and a bare title stays "T". Remote items get " " and their
   * uri appended. An empty title falls back to the uri alone. The result is always wrapped in the
   * listening_to string.
   */
  private String buildListeningText(AudioItem item)
  {
    // Stays empty when the item is null or has neither title nor uri, and listening_to is then
    // formatted with an empty argument.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details are built only when at least one of album, artist and year is non-empty. For
        // example title "T" with year "Y" alone gives "T (Y)", and album "A", artist "B" and year
        // "Y" give "T (A, B, Y)".
        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            String withAlbum = details + album;
            // The artist is added only when an album is present; with no album it is handled by
            // the last branch.
            details = hasArtist ? withAlbum + ", " + artist : withAlbum;
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasArtist) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + artist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // A remote item's uri follows after one space, so the text "T (B)" and uri "u" give "T (B)
        // u"; a local item keeps only the title text.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Stores the pending request because the permission answer arrives later in
   * onRequestPermissionsResult, which reads pendingTrackIndex. Every path that ends without a
   * request resets both fields to -1.
   */
  private void requestStorageThenSet(int requestCode, int trackIndex)
  {
    // Stored before any check, so both the rationale dialog and the permission answer can read
    // them later.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for a rationale, the request waits for the user's answer to the
      // explanation dialog; its positive button requests the permission with the stored code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is the positive button and -2 the negative one; anything else, or a cancel, drops
            // the pending request.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio360898.this.pendingRequestCode = -1;
                Audio360898.this.pendingTrackIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio360898.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio360898.this.pendingRequestCode);
                return;
              default:
                Audio360898.this.pendingRequestCode = -1;
                Audio360898.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio360898.this.pendingRequestCode = -1;
            Audio360898.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Otherwise the request is made directly. The pending fields stay set, because
      // onRequestPermissionsResult reads pendingTrackIndex and then clears both.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // With storage access granted the request runs at once. Request codes 1, 2 and 3 map to the
    // ringtone, notification sound and alarm sound types, as in getSetAsLabel.
    switch (requestCode) {
      case 1:
        startSetAsService(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetAsService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetAsService(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  private void loadPlaylist(long maxAgeMillis)
  {
    // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the playlist
    // receiver expands the list on the latter.
    Intent intent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.action.LOAD", null, this, Audio360898_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio360898_playlist.json");
    // The age limit goes to the manager as given: onCreate passes one day or 0, and onRestart one
    // day.
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the info dialog fields from a stream lookup result; showTrackInfo shows dialog 2 right
   * after.
   */
  private void fillTrackInfo(AudioItem item, AudioItemResult result)
  {
    String shoutcastText;
    // Identity comparison with AudioItemResult.empty() marks the no-metadata case. Then only the
    // item's own title and description are used and the Shoutcast section stays empty, which hides
    // it in onPrepareDialog.
    if (result != null && result != AudioItemResult.none()) {
      // line.separator is the platform line separator, a newline on Android.
      String lineSeparator = System.getProperty("line.separator");
      // Non-empty metadata text is appended to the title after a blank line, giving "Title", an
      // empty line, and then the description.
      this.trackTitle = result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
      // The status block has five lines: online or offline by whether streamStatus is non-zero,
      // then current and unique listeners, peak listeners, maximum listeners and bitrate, each
      // formatted by its own string resource.
      shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
        + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator
        + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator
        + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator
        + getString(R.string.metadata_bitrate, result.bitrate);
    } else {
      this.trackTitle = item.title;
      shoutcastText = "";
    }
    this.trackShoutcast = shoutcastText;
    // Artist, album and year are always cleared here, so their sections are hidden in the info
    // dialog.
    this.trackArtist = "";
    this.trackAlbum = "";
    this.trackYear = "";
    // The description always comes from the playlist item, never from the lookup result.
    this.trackDescription = item.description;
  }

  private void showTrackInfo(final AudioItem item, final AudioItemResult result)
  {
    // The task and pending item are cleared first, so a save in the meantime does not store an
    // item that would restart the fetch after recreation.
    this.trackInfoTask = null;
    this.pendingTrackItem = null;
    // Posted because the callback may arrive from a task completion. Dialog 3 (progress) is
    // removed before dialog 2 (track info) is shown, and the scroll position is reset for the new
    // content.
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // Removing dialog 3 discards the managed progress dialog, so the next fetch builds a new
          // one in onCreateDialog.
          Audio360898.this.removeDialog(3);
          Audio360898.this.fillTrackInfo(item, result);
          Audio360898.this.trackInfoScrollY = 0;
          Audio360898.this.showingTrackInfo = true;
          Audio360898.this.showDialog(2);
          Audio360898.this.differsFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and unknown modes draw the plain shuffle icon in the dimmed tint; SHUFFLE keeps
   * whatever icon is set and only switches to the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.dimmedControlColor;
          break;
        case SHUFFLE:
          color = this.controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.dimmedControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The activity's list is reshuffled when shuffle turns on. The service's list is reshuffled too,
   * unless its content matches the activity's list, so that list is not shuffled a second time.
   * The choice is committed synchronously to preferences so a recreated activity reads the same
   * mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Turning shuffle off only sets the mode field here; no reorder is called for either list.
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      // With no activity playlist, the service playlist is always reshuffled.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.matches(this.playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // The enum name is stored and read back with valueOf in getShuffleMode, so renaming a
        // constant makes a stored value unreadable.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously on this thread, before the toast below appears.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF and unknown modes dim the icon, and ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK
   * and ALL_TRACKS both end tinted with controlColor, applied after the switch, so they differ by
   * drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.dimmedControlColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = this.controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.dimmedControlColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service, the local list, the icon and the preferences all take the new mode; a null or
   * empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      // The service gets the mode through its setter, while the local list's field is written
      // directly.
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // Stored by name like the shuffle mode, so getRepeatMode can parse it back with valueOf.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons and tells them apart by its which argument; the cancel
    // listener covers back presses and taps outside the dialog.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only while playing from this playlist; otherwise the play button shows.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    // isCurrentPlaylistPlaying is false while the service plays another list, so this screen then
    // shows play even though audio is running.
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * A cache path counts only when the cache service is bound and the resolved file exists; null or
   * empty paths never count.
   */
  private boolean isCachedFileAvailable(String path)
  {
    // getPath resolves the stored file name to a full path before the existence check. The check
    // touches the disk, and CacheSyncTask calls it off the main thread.
    return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getPath(path)).exists();
  }

  /**
   * A null uri never counts as different, so it skips the lookup.
   */
  private boolean differsFromLastBadHtml(String uri)
  {
    // A uri equal to the stored value makes callers skip the stream lookup and show an empty
    // result instead.
    return uri != null && !uri.equals(this.lastBadHtml);
  }

  /**
   * Sends the user to the system "modify system settings" screen with request code 50.
   * onActivityResult checks the grant again and then goes on to the storage permission step.
   */
  private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
  {
    // Stored because the answer returns through onActivityResult after the settings screen closes,
    // not through this dialog.
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio360898.this.pendingRequestCode = -1;
            Audio360898.this.pendingTrackIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
          {
            // Opens the system screen for this package; 50 is the request code onActivityResult
            // matches.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev.sholawat.terbaru.dan.tersedih"));
            Audio360898.this.startActivityForResult(intent, 50);
            return;
          }
          default:
            Audio360898.this.pendingRequestCode = -1;
            Audio360898.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio360898.this.pendingRequestCode = -1;
        Audio360898.this.pendingTrackIndex = -1;
      }
    });
  }

  // Hands the new playlist to the service, keeping the track the service is currently on
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Hands a freshly loaded or expanded playlist to the service. When the service is on a
    // different list that still counts as the same playlist, the service's current track is
    // carried into the new list. When the service plays an unrelated list, the method returns
    // without touching it.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verify();
        // When the service already holds a list equal to the activity's, the index carry-over is
        // skipped and only the state and list are handed over.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // First trust the service's own index, but only while it still points at the item the
          // service is actually on. Otherwise look the item up in the new list, first as an equal
          // item and then by uri alone, because a reloaded list may hold new objects for the same
          // tracks. A lookup that fails leaves -1, and isValidIndex stops it from being applied.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The player state is copied even when the index step was skipped, so the list shows the
        // right play or pause marker for the current row.
        newPlaylist.playerState = this.audioService.getState();
      }
      // Every call that passes the early return hands the new list to the service and resets
      // autoPlayCount to 0, as every other place that pushes a list does.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.autoPlayCount = 0;
    }
  }

  /**
   * Null or empty messages show nothing. The toast is created once with empty text and reused for
   * later messages.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * -1 means "derive from the toolbar theme": the primary text colour becomes the control colour.
   * Without a toolbar theme the previous controlColor stays. The dimmed colour, used for inactive
   * shuffle and repeat, is the theme's secondary colour derived from it.
   */
  private void applyControlColor(int color)
  {
    if (color == -1) {
      int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getBackgroundColor(this, themeResId));
        this.controlColor = color;
      }
    } else {
      this.controlColor = color;
    }
    // The dimmed tint starts as a copy of the active one, so without a toolbar theme inactive
    // shuffle and repeat icons look the same as active ones.
    this.dimmedControlColor = this.controlColor;
    int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      this.dimmedControlColor = ThemeUtils.getSecondaryColor(ThemeUtils.getBackgroundColor(this, themeResId), this.controlColor);
    }
    // Every control is looked up and tinted on its own; a view missing from the inflated layout is
    // skipped.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.controlColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      // Shuffle and repeat get the dimmed tint here, until the next updateShuffleIcon or
      // updateRepeatIcon tints them by mode.
      shuffle.setColorFilter(this.dimmedControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.dimmedControlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(this.controlColor);
    }
  }

  /**
   * Setting a sound needs mounted external storage, a playlist and a valid index. Live streams are
   * refused, and the ringtone type is refused on devices without telephony. Each refusal shows
   * its own toast.
   */
  private void startSetAsService(int trackIndex, int type)
  {
    // Environment reports "mounted" when external storage is readable and writable; any other
    // state refuses the request with its own toast.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null) {
        AudioItem item;
        // An index the playlist rejects yields no item, and the could-not-get-item toast follows.
        if (this.playlist.isValidIndex(trackIndex)) {
          item = this.playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The item, the playlist folder and the sound type go to the set-as service, whose
          // outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Lazy lookup as in setCurrentTimeText; a missing view leaves the text unset.
   */
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * The list's current index is updated even when the service is not bound yet. The service is
   * started with the requested index, and is bound here if onStart's bind has not completed.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      // The index moves before any check, so the list's selection changes even when nothing ends
      // up playing.
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
    // Playback is requested only when the adapter has an item at index and audioService is set;
    // otherwise only the list's index has moved.
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
      // The activity's list is pushed first so the TRACK_INDEX extra refers to it, and auto-play
      // is switched off before the play command.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.autoPlayCount = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlayerState look it up again, and its null
      // check then lets the service's track title replace the old text.
      this.trackTitleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        // The play intent doubles as the bind intent; with BIND_AUTO_CREATE the service exists
        // while it is bound.
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // Already bound, so the controls are refreshed at once rather than waiting for
      // onServiceConnected.
      refreshPlayerState();
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  /**
   * Lowercasing "Audio" gives "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or alarm
   * throws IllegalArgumentException, so callers must pass one of the three.
   */
  private String getSetAsLabel(int type)
  {
    int labelId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
          labelId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          labelId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else {
      labelId = R.string.alarm_sound;
    }
    return getString(labelId);
  }

  private void setTrackTitle(String text)
  {
    // The text is stored before the view lookup, so it is kept and saved even when the title view
    // is missing.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }

  private void expandPlaylist()
  {
    // The intent goes through the application context. The expander's built list is placed in the
    // manager's static slot before the service starts, so the manager finds it there rather than
    // in the intent.
    Intent intent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio360898_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio360898/playlist_779293_688754_360898";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio360898_PlaylistManager.setCurrentPlaylist(expander.build());
    // The four arrays are passed by resource id, so the manager reads files, titles, descriptions
    // and types from resources itself.
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio360898_track_files);
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio360898_track_titles);
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio360898_track_descriptions);
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio360898_track_types);
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio360898_playlist.json");
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the playlist
    // receiver, or until onStop stops it.
    startRefreshAnimation();
  }

  /**
   * The adapter is created once and afterwards only given the new list, so the row layout and
   * listeners stay attached.
   */
  private void refreshPlaylistView()
  {
    // The recycler is assigned in onCreate, so this returns early only when called before that.
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      // The activity is passed as context and as both the click and the context menu listener.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio360898));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    // Scrolls back to the row saved by saveListState; it defaults to 0.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      // The saved row position is applied only after the adapter has the current list.
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play needs both the list and the service; while either is missing the requests stay
    // pending for onServiceConnected.
    if (this.playlist != null && this.audioService != null) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Auto-play starts when the service is stopped, or when it is paused on a different
        // playlist. The expression reads isStopped() || (isPaused() && !samePlaylist), since &&
        // binds tighter than ||. A service paused on this same list is left paused. autoPlayTrack
        // is reset to -1 either way so the request fires at most once.
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      } else {
        // With no auto-play pending the method ends here, leaving pendingAutoPlay as it is.
        if (!this.pendingAutoPlay) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
          playTrack(0);
        }
      }
      // Cleared even when the service state meant nothing was played.
      this.pendingAutoPlay = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // Shuffle and repeat modes live in this named file, apart from the activity's own preferences
    // that hold the list row.
    return getSharedPreferences("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * valueOf throws when the stored name is not a RepeatMode constant. The fallbacks to the
   * playlist, the service and finally OFF apply only when preferences are unavailable.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      // The default name makes a missing key read as OFF.
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same rules as getRepeatMode: an unknown stored name throws, and the playlist, service and
   * SEQUENTIAL fallbacks apply only without preferences.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * The first fully visible row is stored as the restore position. -1, when no row is fully
   * visible, is stored as 0 so scrollToPosition gets a valid index.
   */
  private void saveListState()
  {
    if (this.layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen, for
      // example with an empty list.
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (this.playlist != null) {
            // The player state and current track index are stored alongside the scroll row, all
            // committed synchronously.
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isCurrentPlaylistPlaying()
  {
    // False when the service or the activity list is missing; otherwise isSamePlaylist decides.
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Writing system sound settings needs an explicit user grant from API 23 on; earlier versions
   * always allow it.
   */
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23, so the version check also keeps older devices
    // from calling it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as having telephony. Only a phone type of 0 (none) hides the
   * ringtone option and refuses setting a ringtone.
   */
  private boolean hasTelephony()
  {
    // "phone" is the telephony system service name.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * If the options menu does not exist yet, the request is remembered and onCreateOptionsMenu
   * starts the spinner once the refresh item is found.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    // setActionView swaps the refresh icon for the refresh_progress layout, which draws the
    // spinner.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    } else {
      pending = true;
    }
    // The flag ends true only when the menu item was missing.
    this.startProgressWhenReady = pending;
  }

  private void resetProgress()
  {
    // Resets the bar to 0 and the label to 0:00 without touching the total time.
    if (this.seekBar == null) {
      this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      // Removing the action view brings back the plain refresh icon.
      MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
    }
    this.startProgressWhenReady = false;
  }

  /**
   * Brings the seek bar, time labels, title and buttons in line with the service. It runs on
   * start, on connect, after play requests, after a playlist load and on Playing broadcasts.
   */
  private void refreshPlayerState()
  {
    // Looked up fresh every time because onStop drops the cached bar.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      // The seek bar and labels follow the service only while it plays this activity's playlist.
      // Any other case resets the controls to zero and the "no track" title and stops the blink.
      if (this.audioService != null && isCurrentPlaylistPlaying()) {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared()) {
          // The bar's max is the service duration, so progress and position share one unit.
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is overwritten only when nothing meaningful is shown yet. This keeps
          // now-playing text that arrived by broadcast from being replaced with the plain track
          // title.
          if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String positionText;
          if (position != -1) {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          } else {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          // A duration of -1 means the service has none, and the total label then shows 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // The first progress tick is scheduled one second out. progressUpdater then re-posts
          // itself each second while the service keeps playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          // An unprepared service leaves the bar enabled at 0 and the time labels as they were.
          this.seekBar.setProgress(0);
        }
        // The listener is replaced on every refresh, so only the newest one is attached.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only when the service is on this playlist. The time label
            // follows the thumb in every case so the drag gives feedback.
            if (fromUser && Audio360898.this.audioService != null) {
              if (Audio360898.this.isCurrentPlaylistPlaying()) {
                Audio360898.this.audioService.seekTo(progress);
              }
              Audio360898.this.setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        // The pause button appears only if the service is playing right now.
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      // Rows are redrawn so their play markers clear when the service leaves this playlist.
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void savePlaylist()
  {
    // The list travels through the manager's static slot, set just before the service starts; the
    // intent carries only the file name.
    Intent intent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.action.SAVE", null, this, Audio360898_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio360898_playlist.json");
    Audio360898_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (this.blinker != null) {
      // BlinkTimer is started only here and stopped only in stopBlinking.
      this.blinker.start();
    }
  }

  /**
   * The label is forced visible after stopping, in case the blink ended on the hidden phase.
   */
  private void stopBlinking()
  {
    if (this.blinker != null && this.currentTimeView != null) {
      this.blinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both icons take their modes from getShuffleMode and getRepeatMode, which read the preferences
   * first.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  /**
   * Called by the adapter with the tapped row's position.
   */
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions come from rows without an adapter position and are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Built per long-pressed row; a position the list rejects gets no entries.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    // Each action is added with the row position as its item id, which onContextItemSelected reads
    // back. The track info entry is offered only when the row has an item.
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // menu.add takes group id, item id, order and title. The group id names the action and the
        // item id carries the row, so row 5 gives item id 5 for every entry of that row.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Devices whose phone type is none never see the ringtone entry.
      if (this.ringtoneMenuEnabled && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // The offline cache: a remote file is downloaded (and played when done), its download
      // cancelled, and once cached it is played, rewound or deleted. The track that plays is
      // paused, resumed, stopped or rewound.
      boolean currentTrack = isCurrentPlaylistPlaying() && this.playlist.isCurrentIndex(position);
      boolean cached = false;
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Without a bound cache service the state counts as NONE and cached as false, so a
        // downloadable row offers download-and-play and download.
        CacheItem.CacheState state = this.cacheService != null ? this.cacheService.getItem(item.uri).state : CacheItem.CacheState.NONE;
        cached = this.cacheService != null && this.cacheService.isCached(item.uri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cached) {
          menu.add(14, position, 0, R.string.audio_context_menu_play);
          menu.add(19, position, 0, R.string.audio_context_menu_delete);
        } else {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
      // Pause or resume and stop appear only for the row the service is on in this playlist.
      if (currentTrack) {
        menu.add(16, position, 0, R.string.audio_context_menu_pause_resume);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
      }
      // Rewind also appears for a cached row that is not playing, where it resets the saved cache
      // position.
      if (currentTrack || cached) {
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // The analytics title is the same string as the toolbar title.
    return getString(R.string.Audio360898_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent class names come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // "material" is passed to the shared helper as given.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings round trip. The storage step is resumed only when both pending
    // values survived. A refusal clears them.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both values must still be set; a recreated activity starts with -1 in each and drops the
        // request.
        if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
          requestStorageThenSet(this.pendingRequestCode, this.pendingTrackIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    // The superclass sees every result, code 50 included.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Every control button reports here. Each branch returns once handled, and a button whose action
   * needs a missing service does nothing.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          // The activity's list replaces the service's before play, so the current index refers to
          // this screen's tracks.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.autoPlayCount = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Play resumes from the list's current index, or index 0 without a playlist.
          intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          // PLAYER_TYPE 0 matches the value the bind intent in onStart sends.
          intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return;
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          // Pause and stop reach the service as start commands, and the resulting state comes back
          // as a STATE_CHANGED broadcast.
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          return;
        }
      } else {
        if (id == R.id.prev) {
          // When the service plays another list, previous and next only move this list's selection
          // and redraw the rows; nothing starts playing.
          if (isCurrentPlaylistPlaying()) {
            // audioService is non-null here because isCurrentPlaylistPlaying checked it.
            startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null) {
            // The redraw shows the row that previous or next made current.
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next) {
          if (isCurrentPlaylistPlaying()) {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
          }
          if (this.playlist != null) {
            this.playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle) {
          // The mode is read from preferences, so the toggle follows the stored choice even when
          // the list holds another one.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        // Each tap cycles the repeat mode: OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        if (id == R.id.indicator_repeat) {
          // An OFF tap leads to ONE_TRACK, for example, with a toast naming the new mode.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              return;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              return;
            default:
              return;
          }
        }
      }
    }
  }

  /**
   * Dispatches the row context menu choices built in onCreateContextMenu.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the row position set in onCreateContextMenu.
    int itemId = item.getItemId();
    // The menu item id carries the track position (see onCreateContextMenu) and the group id the
    // action. Group 6 is track info and groups 1 to 4 are the set-as and share actions. Groups 11
    // to 19 control download, playback and cache for that position.
    if (itemId != -1) {
      int groupId = item.getGroupId();
      if (groupId != 6) {
        Intent shareIntent = null;
        // The label lets inner cases leave both switches at once with break outer.
        outer:
        switch (groupId) {
          case 1:
            // Set-as actions go through the write-settings check first when the platform requires
            // it, then the storage permission check.
            if (this.ringtoneMenuEnabled) {
              if (canWriteSettings()) {
                // The group id doubles as the request code, 1 to 3, that requestStorageThenSet
                // maps to a sound type.
                requestStorageThenSet(1, itemId);
                return true;
              }
              requestWriteSettingsThenSet(1, itemId);
              return true;
            }
            break;
          case 2:
            if (this.notificationMenuEnabled) {
              if (canWriteSettings()) {
                requestStorageThenSet(2, itemId);
                return true;
              }
              requestWriteSettingsThenSet(2, itemId);
              return true;
            }
            break;
          case 3:
            if (this.alarmMenuEnabled) {
              if (canWriteSettings()) {
                requestStorageThenSet(3, itemId);
                return true;
              }
              requestWriteSettingsThenSet(3, itemId);
              return true;
            }
            break;
          case 4:
            if (this.shareMenuEnabled) {
              if (this.playlist != null) {
                // The row position is used directly as the list index.
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                  String text = buildListeningText(selected);
                  // listening_to with the app name is the fallback when the built text is empty.
                  String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNameProvider.getAppName(this, this.accentColor)) : text;
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (shareIntent != null) {
                startActivity(shareIntent);
                return true;
              }
            }
            break;
          default:
            switch (groupId) {
              case 11:
                if (this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    // Download-then-play. The play intent carries the playlist id and a pending
                    // load intent so the service can reload the list when the download finishes.
                    // Each PendingIntent gets its own request code from RequestCodeGenerator so a new one
                    // is not matched to an earlier pending intent.
                    int requestCode = RequestCodeGenerator.next();
                    // The first generated code is kept for the play PendingIntent; the load
                    // PendingIntent below takes a second one.
                    Playlist currentPlaylist = this.playlist;
                    String title = selected.title;
                    // The play intent names AudioService as its component, since audioService may
                    // not be bound when the download finishes.
                    Intent playIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_MANAGER_PREFIX", Audio360898_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio360898_PlaylistManager.buildLoadIntent(this, "Audio360898_playlist.json");
                    // The load request is wrapped in a PendingIntent of its own and carried inside
                    // the play intent.
                    playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent trackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (trackIntent != null) {
                      // A bound cache service takes the request directly. Otherwise the same
                      // download is sent as a start command.
                      if (this.cacheService != null) {
                        // The direct call hands the uri together with the play PendingIntent;
                        // break then leads to the analytics event and true.
                        this.cacheService.startDownload(selected.uri, false, true, trackIntent);
                        break;
                      }
                      Intent downloadIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", selected.uri);
                      downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT", trackIntent);
                      startService(downloadIntent);
                      break;
                    }
                    // A null PendingIntent leaves nothing to fire after the download, so no
                    // download starts and a toast reports it.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break outer;
              case 12:
                if (this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                    if (this.cacheService != null) {
                      // The plain download carries no play intent; the start command instead sets
                      // AUTOPLAY to false explicitly.
                      this.cacheService.download(selected.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break outer;
              case 13:
                if (this.playlist != null && this.cacheService != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null) {
                    // Cancelling needs a bound cache service; without one the choice leaves the
                    // switch with no effect.
                    this.cacheService.cancelDownload(selected.uri);
                    return true;
                  }
                }
                break outer;
              case 14:
              case 15:
                // Cached rows play through playTrack, just like a tap on the row.
                playTrack(itemId);
                // Falling out of the inner switch with break records the analytics event and
                // reports the item as handled. break outer skips both.
                break;
              case 16:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; any other row falls through unhandled.
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  // Auto-play is switched off before pausing or stopping from the menu.
                  this.audioService.autoPlayCount = 0;
                  this.audioService.setAutoPlay(false);
                  startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break outer;
              case 17:
                if (this.audioService != null && this.playlist != null
                    && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                  this.audioService.autoPlayCount = 0;
                  this.audioService.setAutoPlay(false);
                  startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                  return true;
                }
                break outer;
              case 18:
                if (this.audioService != null && this.playlist != null) {
                  boolean reset = false;
                  // Restarting from zero also resets the saved cache position, so a later resume
                  // does not jump back. A row that is not playing can still be reset when the
                  // cache service is bound.
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.autoPlayCount = 0;
                    this.audioService.setAutoPlay(false);
                    // seekTo(0) restarts the playing track, and the saved cache position is reset
                    // to 0 as well.
                    this.audioService.seekTo(0);
                    if (this.cacheService != null) {
                      this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                    }
                    reset = true;
                  } else if (this.cacheService != null) {
                    this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                    reset = true;
                  }
                  if (reset) {
                    // Rows are redrawn so their markers show the reset.
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break outer;
              case 19:
                if (this.playlist != null) {
                  AudioItem selected = this.playlist.getItem(itemId);
                  if (selected != null) {
                    if (this.cacheService != null) {
                      this.cacheService.deleteCache(selected.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", selected.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break outer;
              default:
                // Unknown groups are left to the superclass.
                return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (this.playlist != null) {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          // The stream check has no effect here; the stream and asset split is made later in
          // onPrepareDialog.
          selected.type.isLiveStream();
          this.pendingTrackItem = selected;
          // showDialog(3) leads to onPrepareDialog, which reads pendingTrackItem and starts the
          // fetch.
          showDialog(3);
        }
      }
      // Every path that leaves the outer switch or the info branch, break outer included, arrives
      // here and reports the item as handled.
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the control strip from its ViewStub, wires the buttons, restores saved fields, then
   * either builds the list at once or asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // Obtained first, because onStart registers the receivers through it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio360898_activity_title);
    // With NO_ID as the inflated id, the inflated root keeps the id from the music_controls layout
    // instead of taking the stub's.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(ViewStub.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // Used without a null check, so the audio_main layout must contain the recycler.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Tells the recycler its own size does not depend on the adapter's contents, so content
    // changes need no relayout of the recycler itself.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Replaced only while still at its initial -1.
    if (this.accentColor == -1) {
      this.accentColor = AppNameProvider.getAppNameResId(this);
    }
    boolean restoringTrackInfo;
    // Restores the track-info state, so a fetch or info dialog that was open before recreation
    // comes back. A saved pending item alone is enough to count as restoring.
    if (bundle != null) {
      // An info dialog that was open at save time counts as restoring.
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      // The key is read exactly as onSaveInstanceState writes it.
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      this.trackTitle = bundle.getString("TrackInfoTitle");
      this.trackAlbum = bundle.getString("TrackInfoAlbum");
      this.trackArtist = bundle.getString("TrackInfoArtist");
      this.trackYear = bundle.getString("TrackInfoYear");
      this.trackShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      // A saved title is put back into the title view at once, before the service reconnects.
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is the launching intent's track index, -1 when absent.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // A load or expansion already running in the playlist manager is not started again. On a fresh
    // start only the expandable flags are recomputed, and the spinner is restarted if an expansion
    // is running.
    if (!Audio360898_PlaylistManager.isLoadingOrExpanding(this)) {
      // Computed from the type and file arrays; when true the list is loaded through the manager
      // rather than built here.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio360898_track_types, R.array.Audio360898_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The maximum age is one day. It drops to 0 while track
        // info is showing or being restored.
        loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        // A playlist that needs no expansion is built straight from the resource arrays and shown
        // at once, without a round trip through the playlist manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio360898/playlist_779293_688754_360898";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio360898_track_files, R.array.Audio360898_track_titles, R.array.Audio360898_track_descriptions, R.array.Audio360898_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        this.playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      if (bundle == null) {
        // Only on a fresh start, since a restored bundle already supplied both flags.
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio360898_track_types, R.array.Audio360898_track_files);
      }
      if (Audio360898_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys adjust playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // The content ad is requested here and again from onDelayedAdLoad.
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 asks applyControlColor to derive the control colour from the toolbar theme.
    applyControlColor(-1);
  }

  /**
   * Managed dialogs: each id is created once here and reused, with onPrepareDialog called before
   * every show.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id) {
      case 2:
        // Kept in a field because onPrepareDialog and onSaveInstanceState read it after creation.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // OK and cancel both clear the flag, so a later save records the dialog as closed.
            Audio360898.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio360898.this.showingTrackInfo = false;
          }
        }).create();
      case 3:
      {
        // Indeterminate because the fetch reports no progress, only a single result.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          // Cancelling the progress dialog also cancels the running fetch, so its result does not
          // open the info dialog afterwards.
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if (Audio360898.this.trackInfoTask != null) {
              Audio360898.this.trackInfoTask.cancel(true);
              Audio360898.this.trackInfoTask = null;
              Audio360898.this.pendingTrackItem = null;
              // removeDialog drops the managed instance, so the next showDialog(3) calls
              // onCreateDialog again.
              Audio360898.this.removeDialog(3);
            }
          }
        });
        return progressDialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is forced into the action bar with its own icon, or removed when
    // shareActionVisible is false.
    if (this.shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh action exists only for expandable playlists; otherwise the item is removed and
    // the reference dropped, so the spinner calls do nothing.
    if (this.needRefreshAction) {
      // Found only when the refresh action is kept, and a spinner requested before now starts
      // here.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument superclass overload finishes the menu.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    // A delayed ad load also refreshes this screen's content ad.
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The fetch is cancelled so its callback does not post dialogs to a destroyed activity.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    stopBlinking();
    // Only the reference is dropped; unbinding already happened in onStop.
    this.audioService = null;
    super.onDestroy();
  }

  /**
   * Options menu choices. Shuffle items are handled here and also passed on to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This choice always answers with the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll row is saved before expansion, so refreshPlaylistView can restore it when
        // PLAYLIST_EXPANDED arrives.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat changes from the menu need a playlist and show no toast, since the message is
        // null; without a playlist the superclass gets the item.
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        // Sharing prefers the service's current track and appends the uri for remote items.
        // Without a service track it uses the list's current item, and with nothing at all it
        // falls back to the app name.
        String text = "";
        // The service is used only when prepared, and its now-playing text is ignored when it
        // equals the no-track placeholder.
        if (this.audioService != null && this.audioService.isPrepared()) {
          String title = this.audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + currentItem.uri;
          }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = buildListeningText(this.playlist.getCurrentItem());
        }
        // An empty text falls back to listening_to with the app name.
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppNameProvider.getAppName(this, this.accentColor)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // The shuffle choices also pass through to the superclass, because handled stays false.
      case R.id.shuffle_mode_off:
        // Menu shuffle changes show no toast, because the message is null.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null) {
          // Stop is sent whenever a service reference exists, even one playing another playlist.
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    // Unhandled items go to the superclass, whose answer is returned.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // The list row is saved on every pause, so returning to the screen scrolls back to it.
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * Called before every showing of a managed dialog, including re-shows after recreation.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Skipped when the flag is false, which leaves the previous content in place.
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title shows the track_has_no_title text instead.
          titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        // Each section has a heading, a divider line and a text view, shown or hidden together by
        // whether its field has text.
        if (this.trackArtist != null && this.trackArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackArtist);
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
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackAlbum);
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
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackYear != null && this.trackYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackYear);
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
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackShoutcast);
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
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackDescription != null && this.trackDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll offset is applied in a posted runnable because the ScrollView has no
            // content height until the new text has been laid out.
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio360898.this.trackInfoScrollY);
                }
              });
            }
            // The scroll offset is applied only when a description section is shown.
            return;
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
    } else if (id == 3) {
      // Starts the metadata fetch for the item chosen from the context menu. Streams use the
      // Shoutcast lookup, assets read the bundled file, and everything else is fetched remotely.
      // Each path swaps this progress dialog for the info dialog, or for a toast when a stream's
      // server gives no status.
      final AudioItem item = this.pendingTrackItem;
      if (item != null) {
        // Streams, assets and other items take different lookups, and all three end in dialog 2 or
        // a toast.
        if (item.type.isLiveStream()) {
          // A stream whose uri equals lastBadHtml skips the lookup and shows the info
          // dialog with an empty result.
          if (differsFromLastBadHtml(item.uri)) {
            // Set again so a save during the lookup stores the item and the fetch restarts after
            // recreation.
            this.pendingTrackItem = item;
            StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoTask.Listener()
            {
              @Override
              public void onResult(AudioItemResult result)
              {
                Audio360898.this.showTrackInfo(item, result);
              }

              // No status from the stream's server. Only codes -3 and -1 keep the stream in
              // lastBadHtml, so it is not asked again; the progress dialog gives way to a toast.
              @Override
              public void onError(String html, int code)
              {
                if (code == -3 || code == -1) {
                  Audio360898.this.lastBadHtml = html;
                }
                // Both fields are cleared on this path too, so a save after a failure does not
                // restart the lookup.
                Audio360898.this.trackInfoTask = null;
                Audio360898.this.pendingTrackItem = null;
                if (Audio360898.this.handler != null) {
                  Audio360898.this.handler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      Audio360898.this.removeDialog(3);
                      Toast.makeText(Audio360898.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            });
            this.trackInfoTask = shoutcastTask;
            // The stream uri is the task's only parameter.
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          // AudioItemResult.none() takes fillTrackInfo's no-metadata branch, so only the item's
          // title and description appear.
          showTrackInfo(item, AudioItemResult.none());
          return;
        }
        this.pendingTrackItem = item;
        // One callback serves both the asset lookup and the file lookup.
        TrackInfoCallback listener = new TrackInfoCallback()
        {
          @Override
          public void onTrackInfo(final TrackInfo trackInfo)
          {
            // Dialog 3 is replaced by dialog 2. Without track info, artist, album and year are
            // cleared, while title and description always come from the item.
            Audio360898.this.trackInfoTask = null;
            Audio360898.this.pendingTrackItem = null;
            if (Audio360898.this.handler != null) {
              Audio360898.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio360898.this.removeDialog(3);
                  Audio360898.this.trackTitle = item.title;
                  Audio360898.this.trackArtist = trackInfo != null ? trackInfo.artist : "";
                  Audio360898.this.trackAlbum = trackInfo != null ? trackInfo.album : "";
                  Audio360898.this.trackYear = trackInfo != null ? trackInfo.year : "";
                  Audio360898.this.trackShoutcast = "";
                  Audio360898.this.trackDescription = item.description;
                  // Scroll resets to the top for the new content.
                  Audio360898.this.trackInfoScrollY = 0;
                  Audio360898.this.showingTrackInfo = true;
                  Audio360898.this.showDialog(2);
                }
              });
            }
          }
        };
        // Assets are opened through the app's asset manager; every other item goes to FileInfoTask
        // by uri.
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are relative to the playlist folder when one is set. For example folder
            // "audio" and uri "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            // openFd throws IOException when the path cannot be opened as a file descriptor, which
            // the catch below handles.
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          } catch (IOException e) {
            // On failure the dialog still opens through the posted showTrackInfo, with only the
            // item's own title and description.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio360898.this.showTrackInfo(item, AudioItemResult.none());
                }
              });
            }
            return;
          }
        }
        // Items that are neither streams nor assets are looked up by uri in the background.
        FileInfoTask remoteTask = new FileInfoTask(listener);
        this.trackInfoTask = remoteTask;
        remoteTask.execute(new String[] { item.uri });
        return;
      }
      // No pending item means there is nothing to fetch. After a restore this can happen if the
      // fetch had already finished, so the progress dialog is removed on the next loop pass.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio360898.this.removeDialog(3);
          }
        });
      }
    }
  }

  /**
   * Marks the checked entries in both submenus from the stored modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF and unknown modes check the off entry.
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Answers the storage request made by requestStorageThenSet.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // An empty grantResults array counts as not granted. The pending values are cleared on every
    // path, so a stale index cannot leak into a later request.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // pendingTrackIndex still holds the row that requestStorageThenSet stored.
          startSetAsService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetAsService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetAsService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        // Other request codes belong to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to the screen, an expanded playlist is expanded again and a saved one is reloaded
    // if older than one day.
    if (this.playlistExpandable) {
      // AdHelper.reset runs only for expandable playlists.
      AdHelper.reset();
      // The manager's status decides: EXPANDED expands again, SAVED reloads with a one-day maximum
      // age, and any other status does nothing.
      PlaylistStatus status = Audio360898_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    // Restoration itself happens in onCreate from the same bundle.
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks a configuration-change restart; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // The flag is set before returning the superclass's retained object.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the track-info and menu state that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The pending item is saved only while a fetch is in progress.
    if (this.pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The live scroll offset is captured only while the dialog is showing; otherwise no offset
        // is written.
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackTitle);
    bundle.putString("TrackInfoAlbum", this.trackAlbum);
    bundle.putString("TrackInfoArtist", this.trackArtist);
    bundle.putString("TrackInfoYear", this.trackYear);
    bundle.putString("TrackInfoShoutcast", this.trackShoutcast);
    bundle.putString("TrackInfoDescription", this.trackDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    // StatusText restores the title line in onCreate.
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // Read on every start so a changed preference applies after returning.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding guards against a second bindService while the first is still connecting.
    // BIND_AUTO_CREATE creates the service if it is not running.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      // The cache bind has no in-progress flag; only cacheServiceBound is checked.
      bindService(new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioReceiver == null) {
      // The five service actions all go to one receiver, which first filters on
      // isCurrentPlaylistPlaying.
      IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Runs before the bind completes, with whatever audioService still holds; onServiceConnected
    // refreshes again once connected.
    refreshPlayerState();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (this.playlistExpandable && !Audio360898_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync task is cancelled before the cache service is unbound, so it stops between items.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding and dropping the receivers here pairs with onStart, which rebinds and
    // re-registers. The cached views are released so the next refreshPlayerState looks them up
    // again.
    if (this.serviceBound || this.serviceBinding) {
      // A bind that is still pending is unbound as well.
      unbindService(this.audioServiceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    // The spinner is stopped on every stop; onCreateOptionsMenu restarts it only when a request is
    // recorded.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // -1 means the swatch has no background colour, so the controls keep their layout background.
    if (backgroundColor != -1) {
      this.controlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        // The controls layout is found by id after the ViewStub inflation in onCreate.
        layout.setBackgroundColor(this.controlsBackgroundColor);
      }
    }
    // The toolbar's text colour becomes the control colour; -1 makes applyControlColor derive it
    // from the theme instead.
    applyControlColor(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the set-as service's success and error actions, and unregistered in
   * onStop.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the manager's load, save, expand and error broadcasts for this screen's playlist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Loaded and expanded lists take the same path, except that a load also saves, refreshes the
      // controls and resumes blinking, while an expansion stops the spinner.
      boolean loaded = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean syncService = true;
      // Whether to push the new list to the service is decided before the field is replaced. It
      // compares the service's list with the old activity list, so a service playing some other
      // playlist is not switched over. A service holding no list at all is still updated.
      if (loaded) {
        if (Audio360898.this.audioService == null
            || Audio360898.this.audioService.getPlaylist() != null && !Audio360898.this.audioService.getPlaylist().isSamePlaylist(Audio360898.this.playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = Audio360898.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio360898.this.getShuffleMode();
        // The loaded list is read from the manager's static slot, not from the intent, and the
        // repeat and shuffle modes stored in preferences are reapplied to it. A null slot leaves
        // the current list in place.
        Playlist newPlaylist = Audio360898_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio360898.this.playlist = newPlaylist;
          Audio360898.this.playlist.repeatMode = repeatMode;
          Audio360898.this.playlist.shuffleMode = shuffleMode;
          // syncServicePlaylist runs before the view refresh, so the rows are drawn with the
          // service's current index already carried over.
          Audio360898.this.syncServicePlaylist(Audio360898.this.playlist);
          Audio360898.this.refreshPlaylistView();
          Audio360898.this.updateModeIcons();
          // A successful load is written back through the manager at once, so the saved file
          // follows any mode changes applied above.
          Audio360898.this.savePlaylist();
          if (syncService) {
            Audio360898.this.audioService.setPlaylist(Audio360898.this.playlist);
            Audio360898.this.audioService.autoPlayCount = 0;
          }
          // The controls are refreshed for the new list, and a service paused on it starts the
          // blink.
          Audio360898.this.refreshPlayerState();
          if (Audio360898.this.audioService != null && Audio360898.this.isCurrentPlaylistPlaying()
              && Audio360898.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Audio360898.this.startBlinking();
          }
        }
        return;
      }
      // A missing or unreadable saved playlist is rebuilt from the resource arrays by expanding
      // it.
      if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expansion starts the spinner; PLAYLIST_EXPANDED or an expansion error stops it.
        Audio360898.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (Audio360898.this.audioService == null
            || Audio360898.this.audioService.getPlaylist() != null && !Audio360898.this.audioService.getPlaylist().isSamePlaylist(Audio360898.this.playlist)) {
          syncService = false;
        }
        Playlist.RepeatMode repeatMode = Audio360898.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio360898.this.getShuffleMode();
        Playlist newPlaylist = Audio360898_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          Audio360898.this.playlist = newPlaylist;
          Audio360898.this.playlist.repeatMode = repeatMode;
          Audio360898.this.playlist.shuffleMode = shuffleMode;
          Audio360898.this.syncServicePlaylist(Audio360898.this.playlist);
          Audio360898.this.refreshPlaylistView();
          Audio360898.this.updateModeIcons();
          if (syncService) {
            Audio360898.this.audioService.setPlaylist(Audio360898.this.playlist);
            Audio360898.this.audioService.autoPlayCount = 0;
          }
        }
        // The spinner stops even when the slot was empty.
        Audio360898.this.stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts with a status extra are acted on. An expansion error stops the
      // refresh spinner; save and load errors change nothing. PlaylistStatus.valueOf throws on a
      // status name that is not one of its constants.
      if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio360898.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusExtra = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS");
        if (statusExtra != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio360898.this.stopRefreshAnimation();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  /**
   * Receives the playback broadcasts registered in onStart.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored while the service plays another playlist, so this screen's controls
      // never show a foreign track.
      if (!Audio360898.this.isCurrentPlaylistPlaying()) {
        return;
      }
      // Every state branch ends with a row redraw, so the play markers follow the state.
      if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.STATE");
        intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
        // valueOf throws when the state extra is missing or unknown, so the service must always
        // send a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (Audio360898.this.audioService != null) {
              Audio360898.this.setTrackTitle(Audio360898.this.audioService.getNowPlayingText());
            }
            // Preparing already shows the pause button and resets the time to 0:00.
            Audio360898.this.updatePlayPauseButtons(true);
            Audio360898.this.stopBlinking();
            if (Audio360898.this.seekBar != null) {
              Audio360898.this.seekBar.setProgress(0);
            }
            Audio360898.this.setCurrentTimeText("0:00");
            break;
          // Stopping clears the title unless it already shows "no track". This keeps a stop
          // broadcast from wiping that placeholder.
          case Stopped:
            Audio360898.this.resetProgress();
            Audio360898.this.updatePlayPauseButtons(false);
            Audio360898.this.stopBlinking();
            if (Audio360898.this.statusText != null
                && !Audio360898.this.statusText.equals(Audio360898.this.getString(R.string.no_track))) {
              Audio360898.this.setTrackTitle("");
            }
            break;
          case Playing:
            // Playing re-runs refreshPlayerState, which sets the bar's max and schedules
            // progressUpdater.
            Audio360898.this.refreshPlayerState();
            Audio360898.this.updatePlayPauseButtons(true);
            Audio360898.this.stopBlinking();
            break;
          case Paused:
            Audio360898.this.updatePlayPauseButtons(false);
            // Paused shows the play button and starts the blinking time label.
            Audio360898.this.startBlinking();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Audio360898.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED".equals(action)) {
        if (Audio360898.this.seekBar != null) {
          // A position missing from the broadcast reads as 0.
          int position = intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.SEEK_POSITION", 0);
          Audio360898.this.seekBar.setProgress(position);
          Audio360898.this.setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // A null extra counts as empty.
        String nowPlaying = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.NOW_PLAYING_TEXT");
        if (nowPlaying != null && nowPlaying.length() != 0) {
          // Empty now-playing text falls back to "no track". Non-empty text that arrives after the
          // service has stopped is blanked, unless the title still shows the "no track"
          // placeholder.
          if (Audio360898.this.audioService != null && Audio360898.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Audio360898.this.statusText != null
              && !Audio360898.this.statusText.equals(Audio360898.this.getString(R.string.no_track))) {
            nowPlaying = "";
          }
        } else {
          nowPlaying = Audio360898.this.getString(R.string.no_track);
        }
        Audio360898.this.setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED needs no handling here; only ERROR shows its message in the title line, and
      // only when one is supplied.
      if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The error text replaces the title only when supplied, and stays until the next state
          // or text broadcast.
          Audio360898.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player state
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute(); doInBackground and onPostExecute both dereference it without a
     * null check.
     */
    Audio360898 activity;

    /**
     * AsyncTask runs this on a background thread; changed starts false and turns true whenever a
     * record is rewritten.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Reconciles every playlist item's cache record with the files on disk and with the player.
      // This branch runs when the audio service is bound, so it can also mark the item the service
      // is on as playing, streaming or paused. The loop checks isCancelled() on each pass, so a
      // cancel from onStop ends it between items. It reads activity fields without locking, so it
      // relies on them not being swapped while it runs.
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && this.activity.cacheService != null) {
        // Both CachePreferences flags are read once per run.
        boolean storageAvailable = CachePreferences.isCacheEnabled();
        boolean canDownload = CachePreferences.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          // Computed once per run, so the service switching playlists mid-run is not seen until
          // the next run.
          boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // For another playlist the comparison item is AudioItem.empty(); the live-status block
          // below needs isCurrentPlaylist in any case.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = this.activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              // matches compares the row with the service's current item; only matching rows get a
              // live status.
              boolean isCurrentItem = audioItem.matches(currentItem);
              if (this.activity.cacheService.hasEntry(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                // A record marked downloaded is demoted when storage is unmounted or its file is
                // gone. A record whose status is DOWNLOADED but whose flag is not set is either
                // promoted (file present) or reset to NONE. Either change sets changed so
                // onPostExecute redraws the list.
                if (cacheItem.downloaded) {
                  if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                    this.activity.cacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                    this.activity.cacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading only when CachePreferences allows it, and never for
                // live streams. A PLAYING or STREAMING status left on an item the service is no
                // longer on is demoted to STOPPED, so only one row shows as active.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    this.activity.cacheService.download(audioItem.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The item the service is on gets its live state written every pass. When the
              // service is neither playing nor paused the item is left untouched, and continue
              // skips to the next item.
              if (isCurrentPlaylist && isCurrentItem) {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    service = this.activity.cacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    service = this.activity.cacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.cacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                // The status is rewritten on every run, so changed is true and the list redraws
                // whenever a row matches the service's item while it plays or is paused.
                service.setStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the disk reconciliation runs; play states are left
          // as they are because there is nothing to compare them with.
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem audioItem = this.activity.playlist.getItem(index);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (this.activity.cacheService.hasEntry(uri)) {
                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                if (cacheItem.downloaded) {
                  if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                    // A downloaded record whose file is present needs nothing, and the loop moves
                    // on.
                    continue;
                  }
                  this.activity.cacheService.setDownloaded(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    // Records that are neither downloaded nor in the DOWNLOADED state are left as
                    // they are.
                    continue;
                  }
                  if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                    this.activity.cacheService.setDownloaded(uri, true);
                  } else {
                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // The result is boxed because the untyped AsyncTask hands an Object to onPostExecute, which
      // casts it back and redraws the list only when something changed and the task was not
      // cancelled.
      return changed;
    }

    /**
     * A cancelled task ends here instead of in onPostExecute, so nothing is redrawn.
     */
    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result)
    {
      // The Boolean boxed by doInBackground is unboxed here.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
