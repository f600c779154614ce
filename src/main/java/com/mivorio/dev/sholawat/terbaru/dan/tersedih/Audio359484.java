/*
 * Drives a playlist screen for one fixed set of tracks: it builds or loads the playlist, shows it
 * in a RecyclerView, and turns button presses, list clicks and context menu choices into Intents
 * for the playback, cache, ringtone and playlist manager services. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop unbinds and
 * unregisters all of them, so live service access is tied to the started state. Playback changes
 * come back as broadcasts that AudioServiceReceiver turns into seek bar, title, button and blink
 * updates. Loaded or expanded playlists arrive through PlaylistManagerReceiver and are merged into
 * the service, while CacheSyncTask reconciles each track's cache state in the background after the
 * cache service connects.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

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
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistAdapter, so row clicks come back through onItemClick and long presses through
 * onCreateContextMenu(ContextMenu, int).
 */
public class Audio359484
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether a parent can be reached for the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    
    private int toolbarColor;
    private String statusText;
    
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. It is not cleared in
     * onServiceDisconnected, so code keys off both this field and serviceBound, and every use here
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    
    /**
     * True between the cache service connecting and onStop unbinding it. onStart binds the cache
     * only while this is false, so a second bind is not issued while one is live.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; null until cacheConnection connects. Menu actions that need it fall
     * back to sending DOWNLOAD or DELETE Intents to AudioCacheService when it is still null.
     */
    private AudioCacheService audioCacheService;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Created anew on each cache connection and cancelled and dropped in onStop, so at most one
     * task started here is referenced at a time.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position, so both do nothing while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. Saved only while that dialog shows and restored by
     * a post in onPrepareDialog; reset to 0 each time new info is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the content of dialog 2. They are filled by fillTrackInfo or the
     * TrackInfoCallback, saved in onSaveInstanceState and read back in onCreate, so the dialog can
     * be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    /**
     * Track whose info is being fetched; non-null from the menu choice until a result, error or
     * cancel. onPrepareDialog for dialog 3 removes the dialog when this is null, and
     * onSaveInstanceState stores it so a rebuilt screen still knows the pending track.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it;
     * each result or error path sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last stream whose status request failed with code -3 or -1; such a stream is
     * shown with empty stream info instead of being asked again. Volatile gives writes from the
     * task listener visibility to other threads.
     */
    volatile String lastBadHtml;
    
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true the playlist
     * comes from the playlist manager (load, expand, save); when false it is built directly from
     * resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is started once both the playlist
     * and the service are available; whichever of onServiceConnected or refreshPlaylistAdapter
     * plays it clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The refresh action item, or null when the menu is not built yet or needRefreshAction removed
     * it; startRefreshAnimation needs it to show the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the menu existed; onCreateOptionsMenu
     * replays it and the flag is saved across configuration changes.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists and saved in
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be shown; the dialog's OK and cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    
    private Playlist playlist;
    private PlaybackListener playbackListener;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Resource id of the app name, looked up lazily in onCreate while it is -1; used as the share
     * text fallback.
     */
    int appNameResId = -1;
    
    /**
     * Ringtone request parked across an asynchronous permission or settings round trip: the menu
     * type 1, 2 or 3 and the playlist position. -1 in either means nothing is pending, and every
     * outcome path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one
     * instead of stacking another toast.
     */
    private Toast toast = null;
    
    /**
     * Both tints start equal; applyColorTheme recomputes them from the toolbar colours. Active
     * tint marks enabled modes and main controls, inactive tint marks modes that are off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    
    /**
     * serviceBound is true once AudioService is connected; serviceBindRequested is true from the
     * bind call until onStop. Checking both in onStart and playTrack keeps a second bind from
     * being issued while the first is still connecting, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;
    
    private boolean blinkVisible = false;
    
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted here
     * from task callbacks update dialogs and views on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, -1 for none. It takes
     * precedence over autoPlayPending and is cleared once it has been acted on.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Connection to AudioService. On connect it shares one Playlist object between screen and
     * service, restores the blink and mode indicators, and performs any auto play that was waiting
     * for the service.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; get() may give null, which the
            // following checks tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            // The UI refresh runs before the playlist reconciliation below, so it reflects
            // whatever playlist the service already held.
            updatePlayerUi();

            // A track paused on this same playlist is signalled by blinking the current time, as
            // the PlaylistManagerReceiver also does after a load.
            if (audioService != null &&
                isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            
            // Reconcile playlists: if the service has a non-empty list that isSamePlaylist
            // matches, the screen adopts the service's object so current index and order stay in
            // step; otherwise the service gets the screen's list. Both paths reset autoPlayCount
            // to 0 and turn auto play off.
            if (playlist != null &&
                audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Apakah playlist dari layanan sesuai dengan daftar putar?
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // Ganti daftar putar
                        playlist = serviceList;
                        
                        audioService.autoPlayCount = 0;
                        audioService.setAutoPlay(false);
                        
                        PlaylistAdapter adapter =
                            (PlaylistAdapter) playlistView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.autoPlayCount = 0;
                    audioService.setAutoPlay(false);
                }
                
                // Lakukan pemutaran otomatis.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending)
                {
                    playTrack(0);
                    
                    autoPlayPending = false;
                }
            }

            // Periksa status mode acak dan pengulangan, perbarui tombol.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last reference and is dropped in
        // onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }        
    };

    /**
     * Connection to AudioCacheService. The cache sync starts here rather than in onStart because
     * CacheSyncTask reads audioCacheService and reports no changes while it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio359484_cache.dat");
            
            // The task gets this activity through its field before execute, since doInBackground
            // reads the playlist and both services from it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio359484.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // playbackListener belongs with the cache connection and is dropped with it.
            playbackListener = null;
        }
    };
    
    // Mengedipkan tampilan waktu saat pemutaran dijeda
    private BlinkTimer blinkController = new BlinkTimer(
        new Runnable()
    {
        // Each tick swaps the current time view between visible and invisible; stopBlinking forces
        // it back to visible so a stopped blink never leaves the time hidden.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    
    /**
     * Polls the service once a second while playing: it copies the position to the seek bar and
     * time label, then reposts itself only if the service still reports playing, so the loop ends
     * by itself on pause or stop and updatePlayerUi starts it again.
     */
    private Runnable seekRunnable =
        new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }
            
            if (seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            
            // -1 means no position is known; the label then shows "0:00" and the bar is handed -1
            // as it stands.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else
            {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(seekRunnable, 1000L);
            }
        }
    };

    // Dapatkan teks yang cocok dengan judul dan informasi artis, album, tahun
    private String getListeningText(AudioItem item)
    {
        // Builds "title (artist, album, year)" with empty parts left out, then wraps it in the
        // listening_to string. A null item gives the format applied to an empty string.
        String listening = "";

        if (item != null)
        {
            String title = item.title;
            
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;
                
                // Examples traced through the branches: title T with artist A and album B gives "T
                // (A, B)"; title T with only year Y gives "T (Y)"; title T alone gives "T". Album
                // follows artist after a comma, and year follows whichever came before it.
                if (useArtist || useAlbum || useYear)
                {
                    listening += title + " (";
                        
                    if (useArtist)
                    {
                        listening += artist;
                            
                        if (useAlbum)
                        {
                            listening += ", " + album;
                        }
                            
                        if (useYear)
                        {
                            listening += ", " + year;
                        }
                    } else
                    {
                        if (useAlbum)
                        {
                            listening += album;
                                
                            if (useYear)
                            {
                                listening += ", " + year;
                            }                                
                        } else
                        {
                            if (useYear)
                            {
                                listening += year;
                            }                                
                        }
                    }
                        
                    listening += ")";
                } else
                {
                    listening = title;
                }
                
                // For a remote item the uri is appended after a space, so a shared text names the
                // stream address as well as the title.
                if (item.isRemote())
                {
                    listening = (listening.length() > 0 ? listening + " " : listening) + item.uri;
                }
            } else
            {
                // Without a title the item's uri stands in; with neither, the text stays empty.
                String audioURL = item.uri;
                
                if (audioURL != null && audioURL.length() > 0)
                {
                    listening = item.uri;
                }
            }
        }
        
        return getString(R.string.listening_to, listening);
    }

    // Periksa dan dapatkan izin untuk menulis penyimpanan
    private void ensureStoragePermission(int ringtoneType, int trackIndex)
    {
        // The request is parked in the fields first so it can be resumed by
        // onRequestPermissionsResult. The ringtone type 1, 2 or 3 doubles as the permission
        // request code, which is how that callback knows which sound to set.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Android reports a rationale is due when the user has declined before; the confirm
            // dialog explains the need, and only OK goes on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
            {
                // Berikan pengguna penjelasan tentang mengapa kami meminta izin ini
                // dan beri mereka kesempatan untuk mengaktifkannya
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field rather than the parameter, which holds the same
                                // value unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Audio359484.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            }

                            // Cancel, or any other button, abandons the parked request so a later
                            // permission result cannot set a sound.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else 
            {
                // Tidak perlu penjelasan, langsung minta izin
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else
        {
            // Permission is already held, so the sound is set at once. Menu types map 1 to
            // ringtone, 2 to notification and 3 to alarm; any other value sets nothing, and the
            // parked request is cleared either way.
            switch (ringtoneType)
            {
                // Izin penyimpanan eksternal sudah ada, langsung atur nada.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to read the saved playlist file. maxAgeMillis limits how
     * old that file may be; the screen asks for at most one day. The result arrives as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.action.LOAD",
            null,
            this,
                Audio359484_PlaylistManager.class);

        // The playlist file name is the same one that expandPlaylist, savePlaylist and the
        // download-and-play load Intent use, so all of them read and write one file.
        loadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio359484_playlist.json");
        loadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }
    
    // Isi kolom informasi trek dari hasil metadata aliran
    private void fillTrackInfo(AudioItem item, AudioItemResult result)
    {
        String shoutcast;
        
        // The comparison is by identity, so only the exact object from AudioItemResult.none()
        // counts as no result. With a song title S the dialog title becomes the item title, two
        // line separators, then S; an empty song title keeps the item title alone.
        if (result != null && result != AudioItemResult.none())
        {
            String crlf = System.getProperty("line.separator");
            
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                item.title + crlf + crlf 
              + result.getSongTitle() 
              : item.title;
            
            // One line per value: online or offline from a non-zero streamStatus, then current and
            // unique listeners, peak, maximum and bitrate, each formatted by its string resource.
            shoutcast = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
             + crlf
             + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
             + crlf + getString(R.string.metadata_peak_listeners, result.peakListeners)
             + crlf + getString(R.string.metadata_max_listeners, result.maxListeners)
             + crlf + getString(R.string.metadata_bitrate, result.bitrate);                    
        } else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        
        trackInfoShoutcast = shoutcast;
        // Stream results carry no artist, album or year, so these are emptied and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    // Munculkan informasi aliran dalam dialog
    private void showTrackInfo(final AudioItem trackItem, final AudioItemResult result)
    {
        // Clearing the task and pending item at once marks the fetch as finished even before the
        // posted runnable runs; the dialog work itself is posted to the main thread.
        infoTask = null;
        gettingTrackItem = null;
        
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before dialog 2 is shown so only one of the
                    // two is on screen; fillTrackInfo runs first so onPrepareDialog sees the new
                    // text.
                    removeDialog(3);
                    fillTrackInfo(trackItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(trackItem.uri);
                }
            });
        }
    }
    
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode)
    {
        // Tints the shuffle button for the given mode; SHUFFLE keeps the current drawable and only
        // switches it to the active tint.
        ImageButton indicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        
        if (indicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }            
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The screen's list is updated and shuffled first, so the service list below can be
        // compared with its new order.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        
        // The local variable shadows the field and holds the service's list; this.playlist still
        // refers to the screen's list.
        Playlist playlist = this.audioService != null ?
            this.audioService.getPlaylist() :
            null;
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when there is no screen list or hasSameOrder
                // says it does not match it, so a list the screen and service share is not
                // shuffled twice.
                if (this.playlist == null ||
                    !playlist.hasSameOrder(this.playlist))
                {
                    playlist.shuffle();
                }
            }
        }
 
        updateShuffleButton(shuffleMode);
        
        // The stored mode is what getShuffleMode reads back, so the preference, not the playlist
        // field, decides the mode shown by the button and menu.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode)
    {
        // OFF and the default show the plain repeat icon in the inactive tint, ONE_TRACK the
        // repeat-one icon in the active tint, and ALL_TRACKS the plain icon in the active tint.
        ImageView indicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        
        if (indicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ONE_TRACK:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
    
                    indicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                    
                default:
                    indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }            
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service is told first so the track that is playing follows the new mode, then the
        // screen's list is updated; the mode is stored as REPEAT_MODE for getRepeatMode.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatButton(repeatMode);
        
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, so each caller switches on which; the back key or
        // an outside touch instead reaches cancelListener.
        new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener)
          .setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
    }
    
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button shows only while playing this screen's own playlist; otherwise play
        // shows, even if the service plays another list, so exactly one of the two is visible when
        // both views exist.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private boolean isCachedFilePresent(String fileName)
    {
        // True only with a bound cache service, a non-empty name and an existing file at the
        // service's path for it. CacheSyncTask calls this from its background thread.
        return audioCacheService != null &&
            fileName != null &&
            fileName.length() > 0 &&
            new File(audioCacheService.getPath(fileName)).exists();
    }
    
    private boolean differsFromLastHtml(String html)
    {
        // True for a non-null uri that is not the remembered failing stream; a null uri counts as
        // not differing.
        return html != null &&
            !html.equals(lastBadHtml);
    }
    
    private void requestWriteSettings(int ringtoneType, int trackIndex)
    {
        // The request is parked before the dialog so onActivityResult can resume it when the user
        // returns from the system settings screen.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen that grants this package WRITE_SETTINGS;
                            // request code 50 is the value onActivityResult matches.
                            Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev.sholawat.terbaru.dan.tersedih"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }
    
    // Salin daftar putar yang dimuat ke layanan, dengan mempertahankan trek yang sedang diputar
    private void mergeLoadedPlaylist(Playlist loaded)
    {
        // Hands a freshly loaded list to the service while keeping the track that plays. Nothing
        // happens unless both the service and the loaded list exist.
        if (audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.verify();
                
                // When the service's list does not match the screen's, the loaded list is used
                // only if isSamePlaylist says it is the service's list under another object;
                // otherwise the merge stops and the service keeps its own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(loaded))
                    {
                        return;
                    }
                    
                    // Finds the playing track in the loaded list: the service's index if that
                    // entry is its current item, else the current item searched by identity and
                    // then by uri. Example: service index -1 with current item at position 4 of
                    // the loaded list gives index 4, which is set only if isValidIndex accepts it.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else
                        {
                            index = -1;
                        }
                    }
                    
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                
                // The loaded list takes over the service's playback state so saving it later
                // records what is playing.
                loaded.playerState = audioService.getState();
            }
            
            audioService.setPlaylist(loaded);
            audioService.autoPlayCount = 0;
        }
    }
    
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Made once with an empty text; showToast sets the real message on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    private void applyColorTheme(int textColor)
    {
        // -1 means no text colour was supplied, so the active tint is derived from the background
        // of the toolbar theme when that attribute resolves; with no toolbar theme the active tint
        // stays as it was.
        if (textColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getBackgroundColor(this, toolbarThemeId));
                activeTint = textColor;
            }
        } else
        {
            activeTint = textColor;
        }
        
        // The inactive tint starts as the active one and becomes a secondary colour derived from
        // the toolbar background and the active tint when the theme is known.
        inactiveTint = activeTint;
        
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            inactiveTint = ThemeUtils.getSecondaryColor(
                ThemeUtils.getBackgroundColor(this, toolbarThemeId), activeTint);
        }
        
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(activeTint);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null)
        {
            currentTimeTextView.setTextColor(activeTint);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeTint);
        }
    }
    
    private void setRingtone(int position, int ringtoneType)
    {
        AudioItem audioItem;
        
        // Checks run in order and each failure shows a toast and stops: external storage mounted,
        // a playlist present, a valid position, not a live stream, and for ringtones a
        // telephony-capable device. Only then is SetRingtoneService started with the item, folder
        // and RingtoneManager type.
        if (!Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
        }
        
        if (playlist == null)
        {
            Toast.makeText(
                this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            
            return;
        }
        
        if (playlist.isValidIndex(position))
        {
            audioItem = playlist.getItem(position);
        } else
        {
            audioItem = null;
        }
        
        if (audioItem == null)
        {
            Toast.makeText(
                this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            
            return;
        }
        
        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG).show();
            
            return;
        }
        
        if (!isTelephonyAvailable() &&
            ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(
                this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            
            return;
        }
        
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void setTotalTime(String totalTime)
    {
        // The view is looked up on first use and cached; onStop does not clear this one, unlike
        // the title view and seek bar.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int index)
    {
        // The current index is set before the service gets the list, so the service receives it
        // already pointing at the chosen track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        // The item comes from the adapter, not the playlist, so a position the adapter cannot
        // resolve starts nothing.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        
        AudioItem item = null;
        
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }
        
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.autoPlayCount = 0;
            audioService.setAutoPlay(false);

            // The index also travels as the TRACK_INDEX extra, so the service starts that track
            // regardless of the list's own current index.
            Intent playIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this, audioService.getClass());
            playIntent.putExtra(
                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX",
                index);
            
            startService(playIntent);

            // Clearing the cached title view makes updatePlayerUi refresh the title from the
            // service's now-playing text.
            trackTitleView = null;
            
            // If the service is not connected yet, the same Intent is used to bind;
            // onServiceConnected then updates the UI, so this path returns before updatePlayerUi.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            
            updatePlayerUi();
        }        
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }
    
    private static String getEventName()
    {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeLabel(int ringtoneType)
    {
        String label;

        // Maps RingtoneManager types to their label strings; any other value throws
        // IllegalArgumentException, so callers must pass one of the three RingtoneManager
        // constants.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                label = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                label = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                label = getString(R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return label;
    }
    
    private void setTrackTitle(String trackTitle)
    {
        // The text is recorded even when the view is missing, because updatePlayerUi and the
        // receivers compare it with the no_track string and onSaveInstanceState saves it.
        statusText = trackTitle;
        
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }
    
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
                Audio359484_PlaylistManager.class);

        // The expander describing this playlist is built here and handed to the manager through a
        // static setter; the EXPAND Intent carries only ids and options, so the setter must run
        // before startService.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.path = "Audio359484/playlist_779293_688754_359484";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio359484_PlaylistManager.setPendingPlaylist(expander.build());

        // The manager receives resource array ids for files, titles, descriptions and types rather
        // than the arrays themselves.
        expandIntent.putExtra(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio359484_track_files);
        
        expandIntent.putExtra(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio359484_track_titles);
        
        expandIntent.putExtra(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio359484_track_descriptions);
        
        expandIntent.putExtra(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio359484_track_types);
        
        expandIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio359484_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager also writes the file, which is why the
        // PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(expandIntent);

        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it.
        startRefreshAnimation();
    }
    
    private void refreshPlaylistAdapter()
    {
        boolean samePlaylist;
        
        if (playlistView == null)
        {
            return;
        }
        
        // Muat data daftar putar terbaru ke dalam daftar putar
        if (playlistView.getAdapter() == null)
        {
            // The first call creates the adapter with this screen's row layout; later calls swap
            // the playlist into the existing adapter.
            playlistView.setAdapter(
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio359484));
        } else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // These activity-private preferences hold the scroll row, player state and track written
        // by savePlaybackState; modes live in the shared file from getAppPreferences.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
        
        if (playlist == null ||
            audioService == null)
        {
            return;
        }
        
        // Auto play starts only if the service is stopped, or paused on a different playlist, so a
        // track already in progress on this list is not restarted. Example: service paused on this
        // same list with autoPlayTrack 2 plays nothing, but autoPlayTrack is still reset to -1.
        if (autoPlayTrack >= 0)
        {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            
            autoPlayTrack = -1;
        } else if (autoPlayPending)
        {
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            
            if (audioService.isStopped() ||
                (audioService.isPaused() && !samePlaylist))
            {
                playTrack(0);
            }
        } else
        {
            // With nothing to auto play the flags are left as they are.
            return;
        }
        
        autoPlayPending = false;
    }
    
    private SharedPreferences getAppPreferences()
    {
        // A named preferences file, so the shuffle and repeat choices are shared by every screen
        // that opens the same name.
        return getSharedPreferences(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioActivity",
            Context.MODE_PRIVATE);
    }
    
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAppPreferences();
        
        // The stored name wins and OFF is the default when the key is absent; valueOf throws
        // IllegalArgumentException if the stored text is not a RepeatMode constant name.
        Playlist.RepeatMode repeatMode =
            prefs != null ?
            Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
            
        // Without preferences the mode falls back to the screen's list, then to the service, then
        // to OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAppPreferences();
        
        // Same lookup as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode =
            prefs != null ?
            Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
        
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }
    
    private void savePlaybackState()
    {
        int position;
        
        if (layoutManager != null)
        {
            // The first fully visible row is stored so refreshPlaylistAdapter can scroll back to
            // it; -1, when no row is fully visible, becomes 0.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    
                    if (playlist != null)
                    {
                        // Player state and current index are written only when a playlist exists;
                        // the scroll row is written either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
         // True only when the service exists and its list matches this screen's list by
         // isSamePlaylist; most controls use it to decide between commanding the service and
         // changing the local list.
         return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean canWriteSettings()
    {
        boolean permissionGranted;
        
        // WRITE_SETTINGS needs a runtime grant from API 23 (M); below it the permission counts as
        // held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permissionGranted = Settings.System.canWrite(this);
        } else
        {
            permissionGranted = true;
        }         
        
        return permissionGranted;
    }
    
    // Perangkat tanpa modem tidak dapat memakai nada dering
    private boolean isTelephonyAvailable()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // A device whose phone type is NONE has no telephony; a missing TelephonyManager counts as
        // available.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        
        return true;
    }
    
    private void startRefreshAnimation()
    {
        boolean startAnimation;
        
        // The action item shows the refresh_progress layout while the manager works. Without a
        // menu yet the request is parked in progressPending and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startAnimation = false;
        } else
        {
            // Menu belum siap; mulai animasi setelah menu dibuat.
            startAnimation = true;
        }
        
        progressPending = startAnimation;
    }
    
    private void resetProgress()
    {
        // Resets the bar and the current time label to zero; used when the service reports
        // Stopped.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        
        setCurrentTime("0:00");
    }
    
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Removing the action view restores the plain refresh icon; the parked request is
            // dropped too.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        
        progressPending = false;
    }
    
    private void updatePlayerUi()
    {
        // The seek bar is looked up afresh on every call because onStop clears the cached
        // reference; without the view nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar == null)
        {
            return;
        }
        
        // Controls are live only when the service plays this screen's list; otherwise the bar is
        // disabled and zeroed, the time, total and title reset, blinking stopped and the rows
        // redrawn.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            
            // Length, position and title are read only after the service reports prepared; before
            // that the bar just sits at 0.
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
                
                // The title is taken from the service when the cached view was dropped, no title
                // was set yet, or it still reads no_track, so an error or status text already
                // shown is not overwritten.
                if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int position = audioService.getPosition();
                String currentTime;
                
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else
                {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                
                setCurrentTime(currentTime);
                
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                
                // The seek poller is started only while playing; it stops itself once playback
                // halts.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(seekRunnable, 1000L);
                }
            } else
            {
                seekBar.setProgress(0);
            }
            
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek, and only on this screen's list; the time label
                    // follows the drag either way.
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }
            });
            
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }
    
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.action.SAVE",
            null,
            this,
                Audio359484_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio359484_playlist.json");
        
        // As with expanding, the list is handed over through a static setter before the SAVE
        // Intent, which carries only the file name.
        Audio359484_PlaylistManager.setPendingPlaylist(playlist);
        
        startService(saveIntent);
    }
    
    private void startBlinking()
    {
        if (blinkController != null)
        {
            blinkController.start();
        }
    }

    private void stopBlinking()
    {
        // The time view is made visible again as the blink stops, so it cannot stay hidden on an
        // off tick.
        if (blinkController != null &&
            currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    private void updateModeIndicators()
    {
        // Both indicators are driven by the stored preferences, not by the playlist fields.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position has no row and is ignored.
        if (position < 0)
        {
            return;
        }
        
        playTrack(position);
        
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position)
    {
        // Each entry uses its group id as the action and the track position as the item id;
        // onContextItemSelected switches on the group and reads the position back. Groups 1, 2 and
        // 3 set ringtone, notification and alarm sounds, 4 shares and 6 shows track info.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(
                    6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }                

            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (ringtoneMenuEnabled &&
                isTelephonyAvailable()
            )
            {
                contextMenu.add(
                    1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
            }
            
            if (notificationMenuEnabled)
            {
                contextMenu.add(
                    2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmMenuEnabled)
            {
                contextMenu.add(
                    3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            
            // The offline cache: a remote file is downloaded (and played when done), its download
            // cancelled, and once cached it is played, rewound or deleted. The track that plays
            // is paused, resumed, stopped or rewound.
            boolean currentTrack = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            // Offline entries apply only to downloadable items that are not live streams: 13
            // cancels a queued or running download, 14 plays and 19 deletes a cached copy, and 11
            // or 12 start a download with or without playing afterwards.
            boolean cached = false;
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                CacheItem.CacheState state = audioCacheService != null ?
                    audioCacheService.getItem(item.uri).state :
                    CacheItem.CacheState.NONE;
                cached = audioCacheService != null && audioCacheService.isCached(item.uri);
                
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached)
                {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else
                {
                    contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
            
            // Pause/resume (16) and stop (17) are offered only for the track the service is
            // playing from this list.
            if (currentTrack)
            {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause_resume);
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            
            // Rewind (18) is offered for the playing track or for a cached copy, whose stored
            // position it clears.
            if (currentTrack || cached)
            {
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio359484_activity_title);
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
        // Asks the shared helper with this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the WRITE_SETTINGS screen: with the grant now held the parked request goes on
        // to the storage check, otherwise it is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 &&
                    pendingTrackIndex != -1)
                {
                    ensureStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    // Memutar trek menggunakan AudioService
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        
        int id = view.getId();

        // Play resumes the list's current index, or 0 without a list, after handing the screen's
        // list to the service.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.autoPlayCount = 0;

                Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
                playIntent.putExtra(
                    "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            // The pause button sends the service's pause action; stop sends its stop action, and
            // each is sent only when the service exists.
            if (audioService != null)
            {
                Intent toggleIntent =
                    new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                startService(toggleIntent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent =
                    new Intent(
                        audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev)
        {
            // With the service on this list, previous is a service command; otherwise only the
            // local selection moves and the rows are redrawn, without starting playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent prevIntent =
                    new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next)
        {
            // Next follows the same split as previous, with the local step marked as a MANUAL
            // advance.
            if (isPlayingCurrentPlaylist())
            {
                Intent nextIntent =
                    new Intent(
                        audioService.getNextAction(),
                        null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode: SEQUENTIAL turns shuffle on, any other mode turns
            // it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                }
                
                case ONE_TRACK:
                {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }        

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;
        
        // The item id is the track position that onCreateContextMenu passed to add(); -1 does not
        // belong to a row and goes to the superclass.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Ringtone, notification and alarm share one chain: a WRITE_SETTINGS grant first, then
            // the storage permission, then setRingtone; each step may leave the activity and
            // resume from a callback with the parked type and position.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, position);
                    } else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                
                break;
            }
            
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, position);
                    } else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                
                break;
            }
            
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, position);
                    } else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                
                break;
            }
            
            // The share text comes from getListeningText for the chosen row, falling back to the
            // app name only when that text is empty; missing items show a toast instead of
            // sharing.
            case 4:
            {
                if (shareMenuEnabled)
                {
                    intent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem resultItem = playlist.getItem(position);
                        if (resultItem != null)
                        {
                            String listening = getListeningText(resultItem);
                            
                            if (listening.length() == 0)
                            {
                                listening = getString(
                                    R.string.listening_to,
                                    AppNameProvider.getAppName(this, appNameResId));
                            }
                            
                            intent = new Intent(Intent.ACTION_SEND);
                            
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                
                break;
            }

            // Tampilkan informasi trek
            case 6:
            {
                // Picks the track and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for dialog 3, which reads gettingTrackItem.
                if (playlist != null)
                {
                    AudioItem resultItem = playlist.getItem(position);
                    if (resultItem != null)
                    {
                        resultItem.type.isLiveStream();
                        gettingTrackItem = resultItem;
                        
                        showDialog(3);
                    }
                }
                
                break;
            }

            // Unduh trek lalu putar otomatis
            case 11:
            {
                // Download and play: a PLAY Intent for AudioService with the position, playlist
                // id, manager prefix and title is wrapped in a PendingIntent that the cache
                // service fires once the download is done.
                if (playlist != null)
                {
                    AudioItem resultItem = playlist.getItem(position);
                    if (resultItem != null &&
                        resultItem.isDownloadable() &&
                        !resultItem.type.isLiveStream())
                    {
                        PendingIntent trackIntent;
                        
                        // Intent equality ignores extras, so the play and load PendingIntents each
                        // get their own RequestCodeGenerator request code. Without that, two downloads with
                        // the same action could share one PendingIntent and its first extras.
                        int uniqueId = RequestCodeGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = resultItem.title;
                        
                        Intent playIntent = new Intent(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.PLAY",
                            null,
                            this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
    
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio359484_PlaylistManager.getPrefix());
                        
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TITLE", title);
                        }
                        
                        // The PLAY Intent also carries a PendingIntent for loading this screen's
                        // playlist file, built by the manager.
                        Intent loadIntent = Audio359484_PlaylistManager.createLoadIntent(
                            this,
                            "Audio359484_playlist.json");
                        playIntent.putExtra(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_LOAD_INTENT", 
                            PendingIntent.getService(
                                this, 
                                RequestCodeGenerator.next(),
                                loadIntent,
                                0));
    
                        trackIntent = PendingIntent.getService(
                            this,
                            uniqueId,
                            playIntent,
                            0); 
                        
                        // A bound cache service is called directly; otherwise a DOWNLOAD Intent
                        // carries the same uri, AUTOPLAY flag and PendingIntent. A null
                        // PendingIntent shows an error toast, and the menu event counts as handled
                        // on both paths.
                        if (trackIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(
                                    resultItem.uri,
                                    false,
                                    true,
                                    trackIntent);
                            } else
                            {
                                Intent downloadIntent =
                                    new Intent(
                                        "com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI",
                                    resultItem.uri);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY",
                                    true);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT",
                                    trackIntent);
                                startService(downloadIntent);
                            }
        
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        
                        Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                
                break;
            }
            
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem resultItem = playlist.getItem(position);
                    if (resultItem != null &&
                        resultItem.isDownloadable() &&
                        !resultItem.type.isLiveStream())
                    {
                        // Download only; the unbound fallback sends DOWNLOAD with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(resultItem.uri);
                            return true;
                        }
                        
                        intent =
                            new Intent(
                                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI",
                            resultItem.uri);
                        intent.putExtra(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                
                break;
            }
            
            case 13:
            {
                // Cancelling needs the bound cache service; without it the case falls through to
                // the final return true.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem resultItem = playlist.getItem(position);
                    if (resultItem != null)
                    {
                        audioCacheService.cancelDownload(resultItem.uri);
                        return true;
                    }
                }
                
                break;
            }
            
            case 14:
            case 15:
            {
                // Both groups play the row through playTrack, the same path as a list click.
                playTrack(position);
                
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            
            case 16:
            {
                // Pause and stop act only on the track the service is playing from this list; auto
                // play is switched off first, as with other user actions.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.autoPlayCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                
                break;
            }
            
            case 17:
            {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.autoPlayCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                
                break;
            }
            
            case 18:
            {
                // Rewind seeks the playing track to 0 and also zeroes its stored cache position;
                // for any other row only the cache position is zeroed. The rows are redrawn when
                // something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.autoPlayCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        }
                        
                        changed = true;
                    } else if (audioCacheService != null)
                    {
                        audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            
                            return true;
                        }
                    }
                }
                
                break;
            }
            
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem resultItem = playlist.getItem(position);
                    if (resultItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE Intent with
                        // the uri goes to AudioCacheService.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(resultItem.uri);
                            return true;
                        }
                        
                        intent = new Intent(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(
                            "com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI",
                            resultItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                
                break;
            }
            
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group that breaks reaches here, so the event counts as consumed even when
        // its conditions failed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio359484_activity_title);
        
        // Pasang tata letak tombol kontrol musik.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's
            // own id, which onToolbarSwatchReady finds as R.id.music_controls.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            
            View controlsView = controlsStub.inflate();
            if (controlsView == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        
        // The list view and layout manager are set up before any playlist path below calls
        // refreshPlaylistAdapter.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        
        // Ukuran daftar tidak berubah karena isinya, jadi tata letak bisa dioptimalkan.
        playlistView.setHasFixedSize(true);

        // Gunakan pengelola tata letak linier.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppNameProvider.getAppNameResId(this);
        }

        boolean showTrackInfo;
        
        // Restores the dialog, title and refresh state saved by onSaveInstanceState; the keys must
        // match those written there. A saved pending track also counts as showing track info,
        // which selects the zero age limit in loadPlaylist below.
        if (savedInstanceState != null)
        {
            // Pulihkan informasi trek yang disimpan saat orientasi layar berubah.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                showTrackInfo = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");            
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
    
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
        {
            showTrackInfo = false;
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
            // A launch Intent may name a track to play once the playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;        

        // If the manager is not busy, an expandable list is loaded from the saved file (falling
        // back to expansion on PLAYLIST_NOT_LOADED), and a fixed list is built directly from the
        // resource arrays and shown at once.
        if (!Audio359484_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Cari tahu apakah kita perlu memperluas daftar putar.
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio359484_track_types,
                R.array.Audio359484_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Daftar putar tersimpan dipakai hingga berumur satu hari,
                // kecuali informasi trek sedang ditampilkan.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Buat daftar putar dari daftar file dan judul.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.path = "Audio359484/playlist_779293_688754_359484";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                    this,
                    R.array.Audio359484_track_files,
                    R.array.Audio359484_track_titles,
                    R.array.Audio359484_track_descriptions,
                    R.array.Audio359484_track_types);
                
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                
                refreshPlaylistAdapter();
            }
        } else
        {
            // The manager is already busy; its result arrives through PlaylistManagerReceiver, so
            // only the refresh state is set up here and the spinner started if it is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio359484_track_types,
                    R.array.Audio359484_track_files);
                
                needRefreshAction = playlistExpandable;
            }

            if (Audio359484_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        
        // Tombol volume hardware mengatur suara streaming audio, bukan dering
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
                
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        
        // The ad layout may be absent; the same call is repeated in onDelayedAdLoad.
        AdHelper.loadContentAd(this, contentAdLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        
        // -1 makes applyColorTheme derive the tints from the toolbar theme until
        // onToolbarSwatchReady supplies a real colour.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        
        // Dialog 2 shows the track info and clears showingTrackInfo on OK or cancel; dialog 3 is
        // the spinner shown while the info is fetched.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
    
                dialog = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                    setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                    create();
                
                break;
            }
            
            // Tampilkan dialog kemajuan selama pengambilan informasi trek
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the spinner stops the running fetch and forgets the
                            // track, then removes the dialog so it is rebuilt fresh next time.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                gettingTrackItem = null;
                                
                                removeDialog(3);
                            }
                        }
                    });
                
                dialog = progress;
                break;
            }
            
            default:
            {
                return super.onCreateDialog(id);
            }
        }
        
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate menu; ini menambahkan item ke bilah tindakan jika tersedia.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // When sharing is enabled the share item is forced onto the action bar with its icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
        
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for screens that can refresh; a parked animation request is
        // replayed now that the item is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending)
            {
                startRefreshAnimation();
            }                
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);
    }
    
    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled so its callbacks stop updating a dead screen.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        gettingTrackItem = null;
        stopBlinking();
        audioService = null;
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // This item always just shows the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast
                    .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
                
                handled = true;
                break;
            }
            
            case R.id.refresh:
            {
                // Simpan posisi saat ini, lalu perluas daftar putar.
                savePlaybackState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            }                
            
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.share:
            {
                // The share text prefers the service's now-playing text, skipping the no_track
                // text, plus the stream uri for a remote item; without a prepared service it uses
                // the list's current item, and as a last resort the app name.
                String listening = "";
                
                if (audioService != null &&
                    audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        listening = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem resultItem = audioService.getCurrentItem();
                    
                    if (resultItem != null && resultItem.isRemote())
                    {
                        if (listening.length() > 0)
                        {
                            listening += " ";
                        }
                        
                        listening += resultItem.uri;
                    }
                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1)
                {
                    listening = getListeningText(playlist.getCurrentItem());
                }
                
                if (listening.length() == 0)
                {
                    listening = getString(
                        R.string.listening_to,
                        AppNameProvider.getAppName(this, appNameResId));
                }
                
                Intent intent = new Intent(Intent.ACTION_SEND);
                
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening);
                
                startActivity(intent);
                handled = true;
                
                break;
            }
    
            case R.id.shuffle_mode_off:
            {
                // These two cases leave handled false, so after the change the item is also passed
                // to the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
    
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent =
                        new Intent(
                            audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                
                handled = true;
                break;
            }
        }
        
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            } else {
                return false;
            }
        }
        
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Runs on every pause so the scroll row and player state are stored before the screen may
        // be destroyed.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Each of the five sections is shown with its heading and divider only when its text is
        // non-empty, and hidden as a whole otherwise; the title falls back to track_has_no_title.
        if (id == 2)
        {
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }
            
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            
            if (titleView != null)
            {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title));
            }
                        
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }
            
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }
                        
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }
                        
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
                        
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    
                    // The scroll is posted so it runs after the dialog's layout, when the
                    // description height is known.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            } 
                        });
                    }
                }
            } else
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3)
        {
            // Preparing dialog 3 starts the fetch for the pending track, which also covers the
            // managed dialog being re-shown after a configuration change.
            final AudioItem trackItem = gettingTrackItem;
            
            if (trackItem == null)
            {
                // With nothing to fetch the spinner is removed; the removal is posted so it runs
                // after the current showDialog call completes.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            
            // Live streams ask the stream's server for status unless this uri failed before, in
            // which case the dialog opens with the empty result straight away.
            if (trackItem.type.isLiveStream())
            {
                if (differsFromLastHtml(trackItem.uri))
                {
                    gettingTrackItem = trackItem;
                    
                    StreamInfoTask streamInfoTask = new StreamInfoTask(
                        new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onResult(AudioItemResult result)
                            {
                                showTrackInfo(trackItem, result);
                            }

                            /**
                             * No status from the stream's server. Codes -3 and -1 mean a bad
                             * reply: the stream is remembered in lastBadHtml and not asked again.
                             */
                            @Override
                            public void onError(String streamUri, int code)
                            {
                                if (code == -3 || code == -1)
                                {
                                    lastBadHtml = streamUri;
                                }
                                
                                infoTask = null;
                                gettingTrackItem = null;
                                
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Audio359484.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackItem.uri});
                    return;
                }
                
                showTrackInfo(trackItem, AudioItemResult.none());
                return;
            }
            
            // Files and assets are read for their own tags; the callback fills title, album,
            // artist and year, falling back to the item's title when the tag has none.
            gettingTrackItem = trackItem;
            
            TrackInfoCallback listener = new TrackInfoCallback()
            {
                @Override
                public void onTrackInfo(final TrackInfo trackInfo)
                {
                    infoTask = null;
                    gettingTrackItem = null;
                    
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                
                                trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : trackItem.title;
                                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
            };
            
            // An asset is opened from the APK through AssetManager; with a non-empty playlist
            // folder the path is folder, slash and uri, for example folder f and uri x.mp3 give
            // f/x.mp3.
            if (trackItem.isAsset())
            {
                AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                infoTask = assetInfoTask;
                
                try
                {
                    String uri = trackItem.uri;
                    String folder = playlist != null ? playlist.folder : null;
                    
                    String path = folder != null && !"".equals(folder) ?
                        folder + "/" + uri :
                        uri;
                    
                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e)
                {
                    e.printStackTrace();
                    
                    infoTask = null;
                    gettingTrackItem = null;
                    
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                fillTrackInfo(trackItem, AudioItemResult.none());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                    return;
                }                
            }
            
            // Anything else is read by path through the item's uri.
            FileInfoTask fileInfoTask = new FileInfoTask(listener);
            infoTask = fileInfoTask;
            fileInfoTask.execute(new String[]{trackItem.uri});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            
            if (shuffleSubMenu != null)
            {
                // The checked entries follow the stored modes each time the menu opens; any repeat
                // mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                MenuItem shuffleModeItem = shuffleSubMenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    
                    if (shuffleModeItem != null)
                    {
                        shuffleModeItem.setChecked(true);
                    }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            
            if (repeatSubMenu != null)
            {
                int repeatResource = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        repeatResource = R.id.repeat_mode_single;
                        break;
                    }
                    
                    case ALL_TRACKS:
                    {
                        repeatResource = R.id.repeat_mode_all;
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
                
                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatResource);
                    
                    if (repeatModeItem != null)
                    {
                        repeatModeItem.setChecked(true);
                    }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults)
    {
        // Jika permintaan dibatalkan, array hasilnya kosong.
        switch (requestCode) {
            // Request codes 1, 2 and 3 are the ringtone types used by ensureStoragePermission; an
            // empty result array, as after cancelling, counts as a denial and sets nothing.
            case 1:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            }
            
            case 2:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            }
    
            case 3:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(
                        pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }
    
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        
        // The parked request is cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // On coming back, an expandable list is refreshed according to the manager's last status:
        // an EXPANDED status expands again, a SAVED one reloads the file with the one-day limit.
        if (playlistExpandable)
        {
            AdHelper.reset();
            
            PlaylistStatus status = Audio359484_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }        
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();        
    }
   
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retainingInstance is set here and reset to false in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        
        if (gettingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
  
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read live from the dialog only while it shows; otherwise the last
        // value is not written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type preference is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The START Intent binds AudioService with auto create; serviceBindRequested stops a
        // second bind while the first connection is still pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent startIntent = new Intent(
                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.START",
                null,
                this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The cache service is bound on every start while not connected; its connection starts
        // CacheSyncTask.
        if (!cacheBound)
        {
            bindService(
                new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // The service's state, position, now-playing text, track change and error broadcasts go to
        // AudioServiceReceiver; each receiver is created only when its field is null, so a second
        // onStart does not register it twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Brings the controls up to date with whatever the service reported while the screen was
        // stopped.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable &&
            !Audio359484_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        
        if (cacheSyncTask != null)
        {
            // Hentikan tugas sinkronisasi cache daftar putar di latar belakang
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means a bind was issued, so the connection is unbound even if it never
        // connected.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Dropping these cached views makes the next updatePlayerUi and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }    
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch colour; the controls background then keeps its colour, but the text
        // colour is still applied.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        
        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of
            // SetRingtoneService.
            String action = intent.getAction();
            
            if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the field is replaced, so it compares the service's list with
                // the previous screen list; a service without a list also counts as the same.
                boolean sameAsService =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                
                // The stored modes override whatever the loaded list carries, so the user's last
                // choice survives a reload.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist resultList =
                    Audio359484_PlaylistManager.getLoadedPlaylist();
                
                if (resultList != null)
                {
                    playlist = resultList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // After merging, the list is written back to the file through the manager.
                    savePlaylist();
                    
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoPlayCount = 0;
                    }
                    
                    updatePlayerUi();
                    
                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Tidak ada daftar putar tersimpan, jadi perluas daftar putar
                expandPlaylist();
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean sameAsService =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist resultList =
                    Audio359484_PlaylistManager.getLoadedPlaylist();
                
                if (resultList != null)
                {
                    playlist = resultList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    mergeLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    
                    if (sameAsService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.autoPlayCount = 0;
                    }
                }
                
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusName);
                    
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }    
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's playback does not change these controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED".equals(action))
            {
                String state =
                    intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.STATE");
                
                intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for other text and NullPointerException when it is
                // missing.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        
                        setCurrentTime("0:00");
                        
                        break;
                    }
                    
                    // On Stopped the bar and time reset, play shows, blinking stops and the title
                    // is blanked unless it already reads no_track.
                    case Stopped:
                    {
                        resetProgress();
                        
                        updatePlayPauseButtons(false);
                        
                        stopBlinking();
                        
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        
                        break;
                    }
                    
                    case Playing:
                    {
                        updatePlayerUi();
                        
                        updatePlayPauseButtons(true);
                        
                        stopBlinking();
                        
                        break;
                    }
                    
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        
                        startBlinking();
                        
                        break;
                    }
                    
                    default:
                    {
                        break;
                    }
                }
                
                // Every state change redraws the rows so the playing row's look follows the state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The service's position replaces the bar progress and time label at once.
                    int position =
                        intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.NOW_PLAYING_TEXT");
                
                // An empty now-playing text shows no_track.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else
                {
                    // Setelah berhenti, kosongkan teks kecuali sudah menampilkan "tidak ada trek".
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                
                setTrackTitle(text);
            } else if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED".equals(action) &&
                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Menyelaraskan status cache setiap trek dengan preferensi dan status pemutaran
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task reads the activity's playlist and
         * services from the background thread.
         */
        Audio359484 activity;
        
        @Override
        protected final Object doInBackground(Object[] input)
        {
            Playlist playlist = activity.playlist;
            boolean changes = false;
            
            // Nothing is reconciled without a playlist and a bound cache service, and the task
            // then reports no changes.
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // With the service present, the playing track is known: it is the service's
                    // current item when the service is on this list, else AudioItem.empty() stands
                    // in for no current track.
                    boolean isCurrentPlaylist = activity.playlist.
                        isSamePlaylist(activity.audioService.getPlaylist());
                    
                    AudioItem currentAudioItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    
                    int trackCount = activity.playlist.size();
                    changes = false;
                    
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        
                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.matches(currentAudioItem);
                        
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            
                            // An entry marked downloaded stays so only with the cache enabled and
                            // its file present; otherwise it is marked not downloaded.
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changes = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                
                                changes = true;
                            }
                            
                            CacheItem.CacheState state = cacheItem.state;
                            
                            // With auto download on, a QUEUED downloadable, non-live track is
                            // downloaded; a PLAYING or STREAMING mark on a track the service is
                            // not playing is reset to STOPPED.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isCurrentTrack))
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changes = true;
                            }
                        }
                        
                        // The playing track gets STREAMING or PLAYING from the service, or PAUSED;
                        // a track neither playing nor paused is skipped, leaving its state
                        // unchanged.
                        if (isCurrentPlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState playState;
                            
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if (!activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            
                            activity.audioCacheService.setStatus(uri, playState);
                            changes = true;
                        }
                    }
                } else
                {
                    // Without the service no track is known to play, so only the downloaded flags
                    // are reconciled, by the same rules as above.
                    int trackCount = activity.playlist.size();
                    changes = false;
                    
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                        {
                            continue;
                        }
                        
                        String uri = audioItem.uri;
                        
                        if (activity.audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            
                            if (cacheItem.downloaded)
                            {
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    continue;
                                }
                                
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                
                                if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            
                            changes = true;
                        }
                    }                
                }
            }
            
            // The flag becomes the task result, boxed as a Boolean for onPostExecute.
            return changes;
        }
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final void onPostExecute(Object result)
        {
            // The rows are redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            Boolean changes = (Boolean) result;
            
            if (!isCancelled() && changes && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
