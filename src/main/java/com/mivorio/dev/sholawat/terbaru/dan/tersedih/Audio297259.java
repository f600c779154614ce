/*
 * Runs the playlist screen for one set of audio tracks. It builds or loads a playlist, lists it in
 * a RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * tracks offline copies. An expandable playlist comes from Audio297259_PlaylistManager:
 * start-service requests go out, local broadcasts come back, and the playlist itself passes
 * through the manager's static shared-playlist slot. onStart binds both services and registers the
 * receivers; onStop saves, cancels the cache sync, unbinds and unregisters, so every service path
 * checks audioService and cacheService for null. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local and the service playlist. Each row's context menu
 * picks an action by group id: ringtone setting behind permission checks, sharing, cache actions
 * or a track-info dialog.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.Manifest;
import android.app.Activity;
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
 * Implements the three listener interfaces so refreshList can pass this activity to
 * PlaylistAdapter as its click, item-click and context-menu listener at once.
 */
public class Audio297259 extends MivorioActivity 
		   implements View.OnClickListener,
		   			  PlaylistAdapter.ItemClickListener,
		   			  PlaylistAdapter.ContextMenuListener {

	/**
	 * Static helper consulted by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();  
	
	private static boolean enabled = true;
	/**
	 * The value -1 means the resource has not been looked up yet; onCreate fills it from
	 * AppNameProvider, and the share paths use it as the fallback text.
	 */
	int appNameResId = -1;
	
	/**
	 * The track whose details are being fetched. Group 6 of the context menu sets it,
	 * onPrepareDialog reads it to start the fetch, and the result or error callbacks clear it.
	 * onSaveInstanceState stores it under "GettingTrackInfo", so onCreate treats a non-null
	 * restored value as a fetch to resume.
	 */
	AudioItem pendingItem;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Assigned in onCreate and used by onStart and onStop to register and unregister the
	 * receivers, so it must be set before onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The screen's playlist. onServiceConnected may swap in the service's own instance when both
	 * are the same playlist, and the manager receiver replaces it when a load or expansion
	 * finishes.
	 */
	private Playlist playlist;
	private PlaybackListener playbackListener;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Mirrors the text last given to setTrackTitle, even when the title view is missing. Code
	 * compares it with the no_track string to decide whether to overwrite the title, and it is
	 * saved as "StatusText".
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
	 * again only while it is false.
	 */
	private boolean cacheBound;

	/**
	 * These two hold the context-menu group (1, 2 or 3) and the track index of a ringtone request
	 * while a permission dialog, the system settings screen or the permission callback is pending;
	 * -1 means nothing is pending.
	 */
	private int permissionRequest = -1;
	private int permissionIndex = -1;

	/**
	 * These switches gate which ringtone, notification, alarm and share entries the context menu
	 * and options menu offer; all start true here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Toggled by each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built during construction on the main thread, so runnables posted to it from the track-info
	 * callbacks run on the UI thread, where dialogs and fields may be touched.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. refreshList
	 * or onServiceConnected plays it once the playlist and service are both present, then resets
	 * it to -1 so it fires once.
	 */
	private int autoPlayIndex = -1;
	private int rotation = -1;
	
	// Shoutcast info dialog
	private View trackInfoView;
	
	/**
	 * Fields of the track-info dialog. showTrackInfo or the file-info callback fills them,
	 * setTrackInfoDialogContent displays them, and they survive recreation through
	 * onSaveInstanceState and onCreate.
	 */
	boolean trackInfoShowing;
	/**
	 * Uri of the last stream whose status request failed with code -3 or -1. isNewHtml compares
	 * against it so that stream is not asked again, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or in
	 * onDestroy, and cleared when a result or error arrives.
	 */
	TrackInfoTask infoTask;
	
	/**
	 * True when the playlist goes through the manager service. onCreate decides it from the track
	 * types and files, and it controls saving in onStop and reloading in onRestart.
	 */
	private boolean expandable;
	/**
	 * When true, refreshList and onServiceConnected start track 0 if the service is idle (or
	 * paused on another playlist, in refreshList), then clear it. onCreate resets it to false.
	 */
	private boolean resumePending;
	
	/**
	 * Set when a configuration-change instance is retained and cleared in onPause.
	 */
	private boolean retained;

	/**
	 * The refresh action exists only after onCreateOptionsMenu runs. progressActive remembers a
	 * spinner request made earlier so it can be replayed, and refreshNeeded decides whether the
	 * refresh item stays in the menu at all.
	 */
	private MenuItem refreshItem;
    private boolean progressActive;
    private boolean refreshNeeded;

    /**
     * With no menu item yet, the spinner request is only recorded; onCreateOptionsMenu calls this
     * again once refreshItem is set, which swaps in the progress layout and clears the flag.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.progressActive = false;
        }
        else {
            this.progressActive = true;
        }
    }

    /**
     * Clears the pending flag as well, so a spinner hidden before the menu exists is not shown
     * later.
     */
    private void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressActive = false;
    }

    /**
     * Rebuilds the playlist through the manager service. The expander, set up with the saved
     * shuffle and repeat modes, is built and placed in the manager's shared slot before the EXPAND
     * request starts. The intent names the resource arrays to expand from and the JSON file to
     * save into. The result comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and
     * PlaylistManagerReceiver hides the spinner shown at the end here.
     */
    private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.action.EXPAND", 
				null, 
				getApplicationContext(), 
				Audio297259_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio297259/playlist_779293_688754_297259";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		// The playlist must be in the shared slot before startService, because the request carries
		// only resource ids and file names, not the playlist.
		Audio297259_PlaylistManager.setSharedPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID", R.array.Audio297259_track_files);
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio297259_track_titles);
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio297259_track_descriptions);
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio297259_track_types);
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio297259_playlist.json"); 
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        showRefreshSpinner();
	}
	
	/**
	 * Asks the manager to read the saved JSON playlist if it is no older than maxAgeMilliseconds.
	 * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver turns into
	 * expandPlaylist. onCreate and onRestart pass 24*60*60*1000 = 86,400,000 ms, one day; onCreate
	 * passes 0 while track info is showing or being restored.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.action.LOAD", 
				null, 
				this, 
				Audio297259_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio297259_playlist.json");
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * Result handler for a stream status fetch. It drops the task and pending item at once, then
	 * posts the dialog work to uiHandler because fields and dialogs are updated on the UI thread.
	 */
	private void showTrackInfo(final AudioItem item, final AudioItemResult result) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					// The progress dialog is removed before the info dialog is shown, so the two
					// never stack.
					removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
					String eol = System.getProperty("line.separator");
					// AudioItemResult.none() is compared by reference, as the marker for "no
					// status"; both it and null give a title-only dialog.
					if (result != null && result != AudioItemResult.none()) {
						trackTitle = result.getSongTitle();
						// With item title "Radio" and song title "Song", the dialog title becomes
						// "Radio", two line separators, then "Song". An empty song title leaves
						// just "Radio".
						if (trackTitle.length() > 0) {
							trackTitle = item.title + eol + eol + trackTitle;
						} else {
							trackTitle = item.title;
						}
						// Five lines joined with the platform line separator: online or offline
						// status, current and unique listeners, peak, maximum, and bitrate.
						trackShoutcast =
							getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ eol
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
							+ eol
							+ getString(R.string.metadata_peak_listeners, result.peakListeners)
							+ eol
							+ getString(R.string.metadata_max_listeners, result.maxListeners)
							+ eol
							+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Streams carry no artist, album or year here, so those sections are blanked
					// and setTrackInfoDialogContent hides them.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(Dialogs.DIALOG_TRACK_INFO);
					Audio297259.this.isNewHtml(item.uri);
				}
			});
		}
	}

    /**
     * Reads the stored mode under "PLAYLIST_MODE", defaulting to SEQUENTIAL. The later fallbacks
     * (local playlist, then service, then SEQUENTIAL) run only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "PLAYLIST_MODE";
            String defaultName = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString(key, defaultName);
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // ShuffleMode name; setShuffleMode stores only name() values.
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
     * other value reset the drawable and use the inactive colour, both set by applyColors.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case SHUFFLE:
                shuffleButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist first, then to the service's playlist, updates the
     * icon, persists the name under "PLAYLIST_MODE" with a synchronous commit, and toasts only a
     * non-empty message. Menu calls pass null, so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { 
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is shuffled only when there is no local list or hasSameOrder
            // reports a different order from the just-shuffled local one, so a shared or matching
            // list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "PLAYLIST_MODE";
                String value = shuffleMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same scheme as getShuffleMode, using key "REPEAT_MODE" and default OFF. An unknown stored
     * name throws from valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String key = "REPEAT_MODE";
            String defaultName = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString(key, defaultName);
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * OFF and unknown values use the plain repeat drawable in the inactive colour; ONE_TRACK
     * switches to the repeat-one drawable; ALL_TRACKS uses the plain drawable in the accent
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Unlike the shuffle path, the mode goes to the service through setRepeatMode even when the
     * service is playing another playlist, then to the local playlist, the icon and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "REPEAT_MODE";
                String value = repeatMode.name();
                editor.putString(key, value);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when the service is connected, a local playlist exists, and isSamePlaylist matches
     * it with the service's playlist. Broadcast handling, button state, seeking and prev/next all
     * branch on this.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                result = playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return result;
    }

	/**
	 * False for a null uri or for the uri that last failed, which makes onPrepareDialog skip the
	 * network fetch and show title-only info.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Requires a connected cache service and a non-empty file name, then checks the path the cache
	 * service maps that name to. CacheSyncTask also calls this from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null
				&& fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

    /**
     * Saves to the activity's own preferences, separate from getPrefs: the first fully visible
     * row, player state and current track. refreshList reads "listIndex" back to restore the
     * scroll position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, so 0 is stored instead.
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the shared slot and asks the manager to write it to
     * the JSON file; the PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.action.SAVE", 
				null, 
				this, 
				Audio297259_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME", "Audio297259_playlist.json");
		Audio297259_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Shows the current playlist, restores the saved scroll row, and then uses any pending
	 * auto-play request.
	 */
	private void refreshList() {
		
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap the playlist, so row state and scroll are kept.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio297259));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // The auto-play index plays only when the service is stopped, or paused on another
        // playlist. Example: index 3 while the service plays or pauses this same list does
        // nothing, but the index is still reset to -1 so it is not retried.
        if (playlist != null && audioService != null) {
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(autoPlayIndex);
				}
				else if (audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
				resumePending = false;
			}
			else if (resumePending) {
				// Same rule for a pending resume, always starting from track 0.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()) {
					playTrack(0);
				}
				else if (audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				resumePending = false;
			}
        }
	}

    // Brings the service's playlist in line with a newly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The callers assign playlist = newPlaylist before calling, so matches compares against
        // the new list. If the service holds a different playlist, nothing changes. If it holds
        // this playlist but not a matching instance, the service's current track is carried over:
        // its own index if that still points at the current item, otherwise a search by item and
        // then by uri. The state is then copied and the service takes newPlaylist, with its
        // auto-play count reset.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.verify();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index is 2 but its current item is now another
                    // track found at position 5 of newPlaylist, so newPlaylist's index becomes 5.
                    // If neither search finds it, index stays -1 and isValidIndex leaves
                    // newPlaylist's own index unchanged.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows and controls read the state of the
                // list now shared with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all; it then adopts newPlaylist
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.autoPlayCount = 0;
        }
    }

	/**
	 * Background reconciliation between the playlist, the cache service's records and the files on
	 * disk. Each item's downloaded flag and state are corrected, queued downloads are started, and
	 * the state of the track the service is handling is recorded. The result tells onPostExecute
	 * whether rows need redrawing. The activity field must be set before execute, which
	 * cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio297259 activity;

		/**
		 * Runs off the UI thread and reads the activity's playlist and service fields directly.
		 */
		@Override protected final Boolean doInBackground(Void... ignored) {
			
			boolean cacheChanged = false;

			// Without a playlist or cache service there is nothing to reconcile, and false is
			// returned.
			if (activity.playlist != null && activity.cacheService != null) {
	            boolean cacheEnabled = CachePreferences.isCacheEnabled();
	            boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
	
	            // With the audio service connected, the loop also handles auto-download and
	            // playback state; the other branch only reconciles files.
	            if (activity.audioService != null) {
	                boolean playlistsMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                // When the service plays another list, an empty item is used as the current
	                // one, so no row here is treated as the playing track.
	                AudioItem current = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

	                final int itemCount = activity.playlist.size();
	                // Checks isCancelled on each pass, so the cancel issued in onStop stops the
	                // loop between items.
	                for (int index = 0; index < itemCount && !isCancelled(); index += 1) {
	                    AudioItem item = activity.playlist.getItem(index);
	                    if (item == null) {
	                    	continue;
	                    }
		            final String fromUri = item.uri;
		            final boolean isCurrent = item.matches(current);
		
		            // Items with no cache entry are skipped by this block but can still reach the
		            // current-track update below.
		            if (activity.cacheService.hasEntry(fromUri)) {
		                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
		                // A record flagged downloaded whose file is gone, or whose cache is
		                // disabled, is flagged not downloaded.
		                if (cacheItem.downloaded) {
		                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
		                        activity.cacheService.setDownloaded(fromUri, false);
		                        cacheChanged = true;
		                    }
		                }
		                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		                    // A record in DOWNLOADED state but not flagged is either promoted to
		                    // downloaded when the file exists, or reset to NONE; either way a
		                    // redraw is needed.
		                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
		                        activity.cacheService.setDownloaded(fromUri, true);                            
		                    }
		                    else {
		                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);   
		                    }
		                    cacheChanged = true;
		                }
		                
		                // Read from the record fetched before any update above.
		                final CacheItem.CacheState cacheState = cacheItem.state;
		                // Queued items start downloading only when auto-download is on and the
		                // item is downloadable and not a live stream.
		                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
		                    if (item.isDownloadable() && !item.type.isLiveStream()) {
		                        activity.cacheService.download(item.uri);
		                    }
		                }
		                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
		                         && (!playlistsMatch || !isCurrent)) {
		                    // A record still marked PLAYING or STREAMING for a track that is not
		                    // the service's current one is set to STOPPED.
		                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
		                    cacheChanged = true;
		                }
		            }
		            // For the service's current track, the state becomes STREAMING or PLAYING
		            // while playing, PAUSED while paused, and stays unchanged when neither.
		            if (playlistsMatch && isCurrent) {
		                CacheItem.CacheState status;
		                if (activity.audioService.isPlaying()) {
		                    if (activity.audioService.isStreaming()) {
		                        status = CacheItem.CacheState.STREAMING;
		                    } else {
		                        status = CacheItem.CacheState.PLAYING;
		                    }
		                } 
		                else {
		                    if (!activity.audioService.isPaused()) {
		                        continue;
		                    }
		                    status = CacheItem.CacheState.PAUSED;
		                }
		                activity.cacheService.setStatus(fromUri, status);
		                cacheChanged = true;
		            }
	                }
	            } else {
	                // Without the audio service, only the downloaded flag and DOWNLOADED state are
	                // reconciled against the files.
	                final int itemCount = activity.playlist.size();
	                for (int index = 0; index < itemCount && !isCancelled(); index += 1) {
	                    AudioItem item = activity.playlist.getItem(index);
	                    if (item == null) {
	                    	continue;
	                    }
		            final String fromUri = item.uri;
		
		            if (activity.cacheService.hasEntry(fromUri)) {
		                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
		                // An item whose downloaded file is present and cache enabled needs no
		                // change and skips the shared cacheChanged line below.
		                if (cacheItem.downloaded) {
		                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
		                        continue;
		                    }
		                    activity.cacheService.setDownloaded(fromUri, false);
		                }
		                else {
		                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
		                        continue;
		                    }
		                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
		                        activity.cacheService.setDownloaded(fromUri, true);
		                    }
		                    else {
		                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
		                    }
		                }
		                cacheChanged = true;
		            }
	                }
	            }
			}
			return cacheChanged;
	    }

		/**
		 * Runs on the UI thread and redraws every row only when the task was not cancelled,
		 * something changed and the list still exists.
		 */
		@Override protected final void onPostExecute(Boolean cacheChanged) {
			if (isCancelled()) {
				// Do nothing
			}
			else if (!cacheChanged) {
				// Do nothing
			}
			else if (activity.recyclerView == null) {
				// Do nothing
			}
			else {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override protected final void onCancelled() {
		}
	}

    /**
     * Created by each cache-service connection and cancelled, then cleared, in onStop.
     */
    private CacheSyncTask syncTask;

    @Override
	public void onClick(final View view) {
		
		if (view == null) {
			return;
		}

		// Dispatch by view id for the transport and mode buttons wired up in onCreate.
		final int id = view.getId();
		// Play hands the local playlist to the service and sends its play action for the
		// playlist's current index, or 0 without a playlist. The service class comes from the
		// connected instance.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.autoPlayCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), 
										   null, 
										   Audio297259.this, 
										   audioService.getClass());
				
				int index;
				
				if (playlist != null) {
				    index = playlist.getCurrentIndex();
				} else {
				    index = 0;
				}
				
				intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
            if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), 
						   				   null, 
						   				   Audio297259.this, 
						   				   audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
		    if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						   				   null, 
						   				   Audio297259.this, 
						   				   audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
		    // When the service plays this playlist, prev and next go to the service. Otherwise
		    // they only move the local cursor and redraw, without starting playback.
		    if (isPlayingThisPlaylist()) {
		        Intent intent = new Intent(audioService.getPreviousAction(), 
						   				   null, 
						   				   Audio297259.this, 
						   				   audioService.getClass());
                startService(intent);
			}
		    else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else {
			        // Dereferences recyclerView directly; onCreate sets it.
			        playlist.previous();
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), 
						   				   null, 
						   				   Audio297259.this, 
						   				   audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				else {
			        playlist.next(Playlist.AdvanceReason.MANUAL);
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
		    // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
		    Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced with a
			// toast.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
	            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
				
			case ONE_TRACK:
	            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
	            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
				
			default:
				break;
			}
		}
	}

    /**
     * Links the screen to the audio service. On connect: refresh the controls, restart the pause
     * blink if this playlist is paused, give the service this playlist or adopt its identical one,
     * then run any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service instance; get may yield null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            
            // An empty or missing service playlist simply takes the local one, with auto-play
            // switched off.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);                    
                    audioService.autoPlayCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioPlaylist); 
                    if (samePlaylist) {
                        // Adopting the service's instance means later index, shuffle and state
                        // changes on either side are seen by both.
                        playlist = audioPlaylist;
                        audioService.autoPlayCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                
                // Unlike refreshList, this plays the pending index without checking whether the
                // service is already busy.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    // A pending resume starts from the first track.
                    playTrack(0);
                    resumePending = false;
                }
            }
            
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * Null until the service connects and again after onDestroy; almost every method checks it
	 * before use.
	 */
	private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set by cacheConnection; CacheSyncTask, the context menu and the cache actions use it when
	 * present.
	 */
	private AudioCacheService cacheService;
    
	/**
	 * On connect the cache service is pointed at the shared cache file, this screen's cache file
	 * is preloaded, and a fresh CacheSyncTask is started against this activity.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Audio297259_cache.dat");

            syncTask = new CacheSyncTask();
            syncTask.activity = Audio297259.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackListener = null;
        }
    };
    
    /**
     * Flashes the current-time text while paused. blinkVisible starts false, so the first tick
     * hides the text and the next shows it again. stopBlink halts the timer and forces the text
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;                
            }
        }
    });

    /**
     * Handles broadcasts from the audio service. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so another list's events never change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.STATE");
                intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
                
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                // Stopped resets the seek bar and time and hides the pause button. The title
                // becomes empty unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                // Playing rebuilds the controls, which also restarts the progress updater.
                case Playing:
			        refreshControls();
                    updatePlayButtons(true);
                    stopBlink();
                    break;
                    
                // Paused starts the blink so the frozen position flashes.
                case Paused:
                    updatePlayButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a real text is
                // blanked unless the title currently shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getState(); 
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the shared playlist, reapply
     * the saved modes, sync the service and redraw. LOADED also writes the playlist back,
     * refreshes the controls and resumes the blink; EXPANDED and ERROR_EXPANDING hide the spinner.
     * NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced. The service is updated only if it is
                // connected and either has no playlist or holds the same playlist as the old local
                // one.
                boolean updateService = true; 

                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Read before the swap, so the new playlist gets the modes the user saved, not the
                // ones stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager left the loaded playlist in its shared slot before broadcasting;
                // null leaves the screen unchanged.
                Playlist newPlaylist = Audio297259_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service list is brought into line before the list is redrawn, so rows
                    // show the service's current track.
                    syncServicePlaylist(playlist);

                    refreshList();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
                    // Saves the loaded playlist back through the manager.
                    savePlaylist();
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.autoPlayCount = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist() 
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, or one older than the requested age, so it is rebuilt from
                // the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true; 

                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio297259_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
            		updateShuffleIcon(getShuffleMode());
            		updateRepeatIcon(getRepeatMode());
                    
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.autoPlayCount = 0;
                    }
                }
                // Hidden even when the shared playlist was null, so the spinner does not stay up
                // after a finished expansion.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs action, since it ends the spinner shown by
                // expandPlaylist; saving and loading errors leave the screen unchanged.
                String statusName = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    case ERROR_SAVING:
                        break;

                    case ERROR_LOADING:
                        break;
                        
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * serviceBound turns true in onServiceConnected. serviceBinding is set when bindService is
     * issued, so onStop unbinds even if the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private void updatePlayButtons(boolean playing) {
        // The caller's flag is ANDed with isPlayingThisPlaylist(), so the pause button only appears
        // while the service is playing this screen's playlist.
        playing = playing && isPlayingThisPlaylist();
        
        // The buttons are looked up lazily, so this works even when called before onCreate has
        // cached them.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Self-scheduling tick: updates the seek bar and time from the service, then posts itself
     * again 1000 ms later while the service is playing. The chain ends when playback stops or
     * seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = 
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            // A position of -1 shows "0:00" as the current time.
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.format(position));
                            }
                            else {
                                seekBar.setProgress(position);
                                setCurrentTime("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }   
            };
            
    /**
     * Rebuilds the transport controls from the service. When the service is absent or plays
     * another list, everything resets to the idle look with the no_track title. Otherwise the bar
     * is enabled, the range and times are filled when prepared, the updater starts while playing,
     * and a seek listener is installed.
     */
    private void refreshControls() {

        // Looked up on every call because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
            else {
	            seekBar.setEnabled(true);
                // Before preparation the duration is unknown, so only the progress is reset.
                if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
	                // The service's now-playing text is used only when there is no title view yet
	                // or the title is blank or no_track, so an error message shown in the title is
	                // kept.
	                if (titleView == null
	                    || statusText == null
	                    || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
	                }
	                
	                int position = audioService.getPosition();
	                String formattedTime;
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    formattedTime = TimeFormatter.format(position);
	                }
	                else {
	                    seekBar.setProgress(0);
	                    formattedTime = "0:00";
	                }
	                setCurrentTime(formattedTime);
	                
	                position = audioService.getDuration();
	                if (position != -1) {
						formattedTime = TimeFormatter.format(position);
	                }
	                else {
	                    formattedTime = "0:00";
	                }
	                setTotalTime(formattedTime);
	                
	                // Each call posts another updater run while playing.
	                if (audioService.isPlaying()) {
	                	seekBar.postDelayed(progressUpdater, 1000);
	                }
	            }
                else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public final void onStartTrackingTouch(SeekBar seekBar) {
	                }
	    
	                @Override
	                public final void onStopTrackingTouch(SeekBar seekBar) {
	                }
	    
	                @Override
	                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // Only user drags seek. The service seeks only while it plays this list,
	                    // but the time label follows the drag either way.
	                    if (fromUser) {
	                        if (audioService != null) {
	            	            if (isPlayingThisPlaylist()) {
	                                audioService.seekTo(progress);
	            	            }
                                setCurrentTime(TimeFormatter.format(progress));
	                        }
	                    }
	                }
	            });

                // The pause button shows only while the service plays, and updatePlayButtons also
                // requires this playlist.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

 
    /**
     * Without the time view the blinker is left running; with it the timer stops and the text is
     * forced visible in case a tick left it hidden.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }        

    /**
     * Background colour of the controls strip, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Starting values only; applyColors replaces both in onCreate and again when the swatch
     * arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * Sets the accent colour and derives the inactive colour, then tints the transport buttons,
     * time labels and title with the accent. Shuffle and repeat get the inactive colour until
     * their update methods retint them.
     */
    private void applyColors(int accentColor) {
        // -1 means "no swatch colour": the accent is the text colour that suits the toolbar
        // theme's background. Without that theme attribute the previous accent stays.
        if (accentColor == -1) {
        	int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getBackgroundColor(this, resId));                          
            }
        }
        else {
            this.accentColor = accentColor;
        }
        
        // The inactive colour defaults to the accent and becomes a secondary colour derived from
        // the theme background and the accent when the theme exists.
        inactiveColor = this.accentColor;
    	int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme); 
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getBackgroundColor(this, resId), this.accentColor);                          
        }        
        
        ImageView imageView;
        
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
        	textView.setTextColor(this.accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
        	imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start inactive; updateShuffleIcon and updateRepeatIcon recolour them
        // once the modes are known.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
        	imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
        	imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

    }

	@Override
	protected void onToolbarSwatchReady(int primaryDarkColor, int accentColor) {
		// -1 means no dark primary colour, so the controls strip keeps its background.
		if (primaryDarkColor != -1) {
			toolbarColor = primaryDarkColor;
			
	        LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (controlsLayout != null) {
	        	controlsLayout.setBackgroundColor(this.toolbarColor);
	        }
		}
        applyColors(accentColor);
	}
	
    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and for ringtones the device has telephony. Each failure toasts
     * and returns. SetRingtoneService then receives the item, the playlist folder and the ringtone
     * type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
	    Playlist currentPlaylist = playlist;
	    
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean externalStorageEnabled = "mounted".equals(Environment.getExternalStorageState());
        if (!externalStorageEnabled) {
	        Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), 
                    Toast.LENGTH_LONG)
                 .show();
            return;
        }
        
        if (currentPlaylist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

    	AudioItem item = null;
        // An out-of-range index leaves item null and is reported as a selection error.
        if (currentPlaylist.isValidIndex(index)) {
            item = currentPlaylist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;            
        }

    	if (item.type.isLiveStream()) {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), 
                           Toast.LENGTH_LONG)
                 .show();
    		return;
    	}

        // Only the ringtone type needs a phone; notification and alarm sounds are allowed on
        // devices without telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, 
                           R.string.unable_to_set_ringtone_on_wifi, 
                           Toast.LENGTH_LONG)
                 .show();
            return;
        }

        Intent intent = new Intent(Audio297259.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
        intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }
    
    /**
     * Maps the three RingtoneManager types to labels used inside the toast messages. Any other
     * value throws; the callers pass only these three.
     */
    private String getTypeLabel(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

	/**
	 * Row tap from the adapter; a negative index, such as -1 for no position, is ignored.
	 */
	@Override public final void onItemClick(int index) {
		
		if (index < 0) {
			return;
		}
        playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
	    	currentTimeView = (TextView)findViewById(R.id.time_current); 
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
    }

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
	    	totalTimeView = (TextView)findViewById(R.id.time_total); 
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
    }

	/**
	 * statusText is updated even if the view cannot be found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
	    	titleView = (TextView)findViewById(R.id.track_title); 
		}
		if (titleView != null) {
			titleView.setText(text);
		}
    }

    /**
     * A fixed-name preferences file holding "PLAYLIST_MODE" and "REPEAT_MODE"; scroll and player
     * state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioActivity", Context.MODE_PRIVATE); 
    }

    /**
     * Plays the row at index. The local cursor moves first, the item is looked up through the
     * adapter, and only when both the item and the service exist is the playlist handed over and
     * the play action sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Set before the service gets the playlist, so the service sees the new current index.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);                    
            audioService.autoPlayCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), 
                                       null, 
                                       Audio297259.this, 
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;
            // Without a bound service the same play intent is used to bind; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
        	    refreshControls();
            }
        }
    }
 
    /**
     * Builds the per-row menu. The group id chooses the action and the item id carries the row
     * index; onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int contextPosition) {
        // Example: a long press on row 4 of an eight-track list adds entries whose item id is 4;
        // an invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(contextPosition)) {
            AudioItem item = playlist.getItem(contextPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_share);
            }
            // The offline cache: a remote file is downloaded (and played when done), its download
            // cancelled, and once cached it is played, rewound or deleted. The track that plays
            // is paused, resumed, stopped or rewound.
            boolean currentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(contextPosition);
            boolean cached = false;
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                // Without the cache service the state counts as NONE and nothing counts as cached.
                CacheItem.CacheState state = cacheService != null
                        ? cacheService.getItem(item.uri).state
                        : CacheItem.CacheState.NONE;
                cached = cacheService != null && cacheService.isCached(item.uri);
                // Queued or downloading offers only cancel; cached offers play and delete;
                // otherwise download-and-play and download-only.
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_cancel_download);
                }
                else if (cached) {
                    menu.add(14 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_play);
                    menu.add(19 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_delete);
                }
                else {
                    menu.add(11 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_download_and_play);
                    menu.add(12 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_download);
                }
            }
            if (currentTrack) {
                menu.add(16 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_pause_resume);
                menu.add(17 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_stop);
            }
            // Rewind applies to the playing track or to a cached file's saved position.
            if (currentTrack || cached) {
                menu.add(18 /*GroupId*/, contextPosition /*ItemId*/, 0 /*Order*/, R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * Final gate before setting a sound. The pending group and index are stored first because the
     * permission answer arrives later in onRequestPermissionsResult, with the group id as the
     * request code. With permission already granted the sound is set at once and the pending
     * values cleared.
     */
    private void checkStoragePermission(int groupId, int itemId) {
        permissionRequest = groupId;
        permissionIndex = itemId;
        Activity activity = this;
        // Needs the permission to write external storage.
        if (ContextCompat.checkSelfPermission(activity, 
                                              Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, 
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Provide additional rationale to the user.
                DialogInterface.OnClickListener listener = 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    int requestCode = permissionRequest;
                                    String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                    Activity activity = Audio297259.this;
                                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                    break;
                                    
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequest = -1;
                                    permissionIndex = -1;
                                    break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener = 
            			new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionIndex = -1;
							}};
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // For the initial run with this permission, request to the permission.
                int requestCode = groupId;
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
        else {
            // Permission has already been granted
            switch (groupId) {
            // Groups 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
            // onRequestPermissionsResult uses.
            case 1:
                setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE); 
                break;

            case 2:
                setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            permissionRequest = -1;
            permissionIndex = -1;
        }
    }
    
    /**
     * From API 23 the user must allow this app to change system settings; earlier versions need no
     * such grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * page for this package with request code 50, which onActivityResult matches to continue into
     * checkStoragePermission. Cancel or back clears the pending request.
     */
    private void requestWriteSettings(int groupId, int itemId) {
        permissionRequest = groupId;
        permissionIndex = itemId;
        DialogInterface.OnClickListener listener = 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev.sholawat.terbaru.dan.tersedih"));
                            startActivityForResult(intent, 50);
                            break;
                            
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequest = -1;
                            permissionIndex = -1;
                            break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener = 
    			new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionIndex = -1;
					}};
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons, so each listener passed in must switch on
     * which.
     */
    private void showConfirmDialog(String message, 
                                   DialogInterface.OnClickListener listener, 
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = 
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated mode taps update a single toast
     * instead of queueing many.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * With no TelephonyManager the device is assumed to have telephony. PHONE_TYPE_NONE, as on
     * Wi-Fi-only tablets, reports none.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
        {
            return true;
        }
        else
        {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen is reachable, using the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog; they must stay distinct.
	 */
	private static final class Dialogs {
		static final int DIALOG_GETTING_TRACK_INFO = 3;
		static final int DIALOG_TRACK_INFO = 2;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Code 50 is the return from the write-settings page opened by requestWriteSettings. If the
	 * grant is now present and a request is pending, the flow continues to the storage permission;
	 * otherwise it is dropped. Every code still reaches the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 &&  permissionIndex != -1) {
                    checkStoragePermission(permissionRequest, permissionIndex);
                }
            }
            else {
                permissionRequest = -1;
                permissionIndex = -1;
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Decodes a context-menu choice: the group id selects the action and the item id is the row
	 * index. Each handled group returns true; unknown groups and the -1 item id go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 only records the item and shows the progress dialog; onPrepareDialog starts the
		// fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				AudioItem selected = this.playlist.getItem(itemId);
				if (selected != null) {
					selected.type.isLiveStream();
					pendingItem = selected;
					showDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		Intent intent = null;
		// Inside the labelled switch, "break groups" leaves the whole switch and returns true
		// directly. A plain break in the inner switch falls through to the analytics lines before
		// returning true.
		groups: switch (groupId) {
			case 1:
				// Groups 1 to 3 first need write-settings access, then storage permission, before
				// setAsRingtone runs.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, itemId);
						return true;
					}
					requestWriteSettings(1, itemId);
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, itemId);
						return true;
					}
					requestWriteSettings(2, itemId);
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, itemId);
						return true;
					}
					requestWriteSettings(3, itemId);
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					if (this.playlist != null) {
						AudioItem selected = this.playlist.getItem(itemId);
						if (selected != null) {
							// Shares the row's label, falling back to the "listening to" text with
							// the app name when the label is empty.
							String label = buildTrackLabel(selected);
							String shareText = label.length() == 0
									? getString(R.string.listening_to, AppNameProvider.getAppName(this, appNameResId))
									: label;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			default: {
				switch (groupId) {
					// Download and play: the play request is wrapped in a PendingIntent that the
					// cache service fires when the download ends. It carries the row index,
					// playlist id, manager prefix, title, and a second PendingIntent that reloads
					// the saved playlist.
					case 11:
						if (this.playlist != null) {
							AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
								// PendingIntents that differ only in extras match an existing one,
								// and flag 0 returns that one unchanged, so each call takes fresh
								// request codes to keep another track's extras from being reused.
								int requestCode = RequestCodeGenerator.next();
								Playlist currentPlaylist = this.playlist;
								String title = selected.title;
								Intent playIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_ID",
											currentPlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_MANAGER_PREFIX",
										Audio297259_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TITLE", title);
								}
								Intent loadIntent = Audio297259_PlaylistManager.createLoadIntent(this, "Audio297259_playlist.json");
								playIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									// A connected cache service is called directly; otherwise a
									// DOWNLOAD intent with the auto-play extras starts it. Both
									// paths then break to the analytics lines.
									if (cacheService != null) {
										cacheService.startDownload(selected.uri, false, true, playPendingIntent);
										break;
									}
									Intent downloadIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", selected.uri);
									downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
									break;
								}
								// Reached when no PendingIntent could be created for the play
								// request.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						// Rows that are not downloadable, and the no-playlist case, end here
						// without action.
						break groups;
					case 12:
						if (this.playlist != null) {
							AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(selected.uri);
									return true;
								}
								Intent downloadIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", selected.uri);
								downloadIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break groups;
					case 13:
						if (this.playlist != null && cacheService != null) {
							AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null) {
								cacheService.cancelDownload(selected.uri);
								return true;
							}
						}
						break groups;
					// Playing a cached row goes through the normal playTrack path.
					case 14:
					case 15:
						playTrack(itemId);
						break;
					// Pause and resume apply only when the chosen row is the current track of the
					// playlist the service is playing; auto-play is switched off first.
					case 16:
						if (audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(itemId)) {
							audioService.autoPlayCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;
					case 17:
						if (audioService != null && this.playlist != null
								&& this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(itemId)) {
							audioService.autoPlayCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break groups;
					// For the playing row, the service seeks to 0 and the cached position is
					// reset. For any other row only the cached position is reset when the cache
					// service exists. Rows are redrawn either way.
					case 18:
						if (audioService != null && this.playlist != null) {
							boolean changed = false;
							if (this.playlist.isSamePlaylist(audioService.getPlaylist())
									&& this.playlist.isCurrentIndex(itemId)) {
								audioService.autoPlayCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
								}
								changed = true;
							}
							else if (cacheService != null) {
								cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					// A connected cache service deletes directly; otherwise a DELETE intent starts
					// the service with the uri.
					case 19:
						if (this.playlist != null) {
							AudioItem selected = this.playlist.getItem(itemId);
							if (selected != null) {
								if (cacheService != null) {
									cacheService.deleteCache(selected.uri);
									return true;
								}
								Intent deleteIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", selected.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break groups;
					// Groups this screen does not know are left to the superclass.
					default:
						return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		}
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio297259_activity_title);
	}

	/**
	 * Reloads the content ad into the same container used in onCreate.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, 
					(LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The request code is the context-menu group set by checkStoragePermission: 1 ringtone, 2
	 * notification, 3 alarm. Empty result arrays mean the request was cancelled. The pending
	 * values are cleared after every code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionIndex, RingtoneManager.TYPE_RINGTONE); 
            }
            break;
        }

        case 2: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }			

        permissionRequest = -1;
        permissionIndex = -1;
	}

	/**
	 * Coming back from the stopped state only matters for an expandable playlist.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// An EXPANDED status means the playlist is rebuilt; SAVED means the file is reloaded if it
		// is no older than 86,400,000 ms, one day. Other statuses change nothing.
		if (expandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio297259_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}
	
	/**
	 * Marks that an instance is being kept across a configuration change; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Fills the info dialog from the track fields. A missing title shows the no-title text. The
	 * artist, album, year, stream and description sections each show their heading, divider and
	 * text only when the text is non-empty, and are GONE otherwise. trackInfoView must already be
	 * inflated, which onPrepareDialog checks.
	 */
	private void setTrackInfoDialogContent() {
        final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text); 
		if (titleText != null) {
			if (trackTitle != null && trackTitle.length() > 0) {
				titleText.setText(trackTitle);
			}
			else {
				titleText.setText(getString(R.string.track_has_no_title));
			}
		}
        
        View heading;
        View line;
        TextView text;

        // Each section looks up its views again, so a layout without one of them simply skips it.
        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line); 
        text = (TextView)trackInfoView.findViewById(R.id.artist_text); 
		if (trackArtist != null && trackArtist.length() > 0) {
	        if (heading != null) {
	        	heading.setVisibility(View.VISIBLE);
			}
	        if (line != null) {
	        	line.setVisibility(View.VISIBLE);
			}
	        if (text != null) {
				text.setText(trackArtist);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
	        if (heading != null) {
	        	heading.setVisibility(View.GONE);
			}
	        if (line != null) {
	        	line.setVisibility(View.GONE);
			}
	        if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line); 
		text = (TextView)trackInfoView.findViewById(R.id.album_text); 
		if (trackAlbum != null && trackAlbum.length() > 0) {
	        if (heading != null) {
	        	heading.setVisibility(View.VISIBLE);
			}
	        if (line != null) {
	        	line.setVisibility(View.VISIBLE);
			}
	        if (text != null) {
				text.setText(trackAlbum);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
	        if (heading != null) {
	        	heading.setVisibility(View.GONE);
			}
	        if (line != null) {
	        	line.setVisibility(View.GONE);
			}
	        if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line); 
		text = (TextView)trackInfoView.findViewById(R.id.year_text); 
		if (trackYear != null && trackYear.length() > 0) {
	        if (heading != null) {
	        	heading.setVisibility(View.VISIBLE);
			}
	        if (line != null) {
	        	line.setVisibility(View.VISIBLE);
			}
	        if (text != null) {
				text.setText(trackYear);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
	        if (heading != null) {
	        	heading.setVisibility(View.GONE);
			}
	        if (line != null) {
	        	line.setVisibility(View.GONE);
			}
	        if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line); 
		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
		if (trackShoutcast != null && trackShoutcast.length() > 0) {
	        if (heading != null) {
	        	heading.setVisibility(View.VISIBLE);
			}
	        if (line != null) {
	        	line.setVisibility(View.VISIBLE);
			}
	        if (text != null) {
				text.setText(trackShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
	        if (heading != null) {
	        	heading.setVisibility(View.GONE);
			}
	        if (line != null) {
	        	line.setVisibility(View.GONE);
			}
	        if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line); 
		text = (TextView)trackInfoView.findViewById(R.id.description_text); 
		if (trackDescription != null && trackDescription.length() > 0) {
			if (heading != null) {
		        heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackDescription);
				text.setVisibility(View.VISIBLE);
				// Restores the scroll position saved in onSaveInstanceState or reset to 0 for a
				// new dialog.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Posted so the scroll runs after the new description text has been laid out.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		}
		else {
			if (heading != null) {
		        heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Managed dialogs are created once per id until removeDialog; onPrepareDialog fills them each
	 * time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
						
	    Dialog result;
	
	    switch (id) {
	        case Dialogs.DIALOG_TRACK_INFO: {
	            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
	            // dialog's views.
	            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = 
                    new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
    	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    	                    @Override
    	                    public void onClick(DialogInterface dialog, int which) {
    	                    	trackInfoShowing = false;
    	                    }})
    	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
    	                    @Override
    	                    public void onCancel(DialogInterface dialog) {
    	                    	trackInfoShowing = false;
    	                    }});
	            result = builder.create();
	    	}
	        break;
	        
	    	case Dialogs.DIALOG_GETTING_TRACK_INFO: {
	            ProgressDialog progressDialog = new ProgressDialog(this); 
	            progressDialog.setMessage(getString(R.string.getting_track_info));
	            progressDialog.setIndeterminate(true);
	            // Cancelling the progress dialog cancels the running fetch and removes the dialog,
	            // so a fresh one is built next time.
	            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                    if (infoTask != null) {
	                        infoTask.cancel(true);
	                        infoTask = null;
	                        pendingItem = null;
	                        removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
	                    }
	                }});
	            result = progressDialog;
	    	}
	        break;
	        
	        default: {
	            result = super.onCreateDialog(id);
	        }
	        break;
	    }
	    return result;
	} 

	/**
	 * The share item is forced into the toolbar or removed. The refresh item stays only when
	 * refreshNeeded, and a spinner requested earlier is replayed once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any info fetch, stops the blink and drops the service reference before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		stopBlink();
		audioService = null;
		super.onDestroy();
	}
		
	/**
	 * Items handled here set success to true; the shuffle cases leave it false, so those items
	 * also reach the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean success = false;
	    switch (item.getItemId()) {
		case R.id.stop:
            if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), 
						   				   null, 
						   				   Audio297259.this, 
						   				   audioService.getClass());
				startService(intent);
			}
			success = true;
			break;

		// Saves the scroll and playback state first, then rebuilds the playlist; the spinner runs
		// until the expansion reply arrives.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			success = true;
			break;

		// The repeat entries apply only once a playlist exists.
		case R.id.repeat_mode_off:
			if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    			success = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    			success = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    			success = true;
			}
			break;

		case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
	    	
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            success = true;
            break;
            
        // While the service has a prepared track, the text is "listening to" plus the now-playing
        // text, then the uri when the item is remote. Otherwise it is the local current item's
        // label. An empty result falls back to the app name.
        case R.id.share: {
            String shareText = "";
                    
           	if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText(); 
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
               	AudioItem currentItem = audioService.getCurrentItem();
               	// Only remote items append their uri.
               	if (currentItem != null && currentItem.isRemote()) {
            		if (shareText.length() > 0) {
            			shareText = shareText + " ";
            		}
            		shareText = shareText + currentItem.uri;
               	}
            }
        	else {
        		if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackLabel(playlist.getCurrentItem());
        		}
        	}

        	if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, 
                			          AppNameProvider.getAppName(this, appNameResId));
        	}
        	
        	Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);        	
            success = true;
			break;
        }
	    	
	    default:
	    	break;
	    }
	    if (!success) {
	    	success = super.onOptionsItemSelected(item);
	    }
	    return success;
	}

	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retained = false;
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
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
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the pending fetch item, the failed stream uri, the dialog's visibility and scroll,
	 * the track fields, the menu flags, the expandable flag and the title text; onCreate reads
	 * them back.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll is read only while the dialog is showing, so the field keeps its last value
		// otherwise.
		if (trackInfoShowing) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
        			trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", expandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the local receivers for the visible lifetime; onStop undoes
	 * each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Skipped while bound or while a bind is still in progress, so onStart cannot bind twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
		    Intent intent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.START", null, Audio297259.this, AudioService.class);
		    intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
	    // Receivers are registered only when null; onStop unregisters and nulls them, keeping each
	    // registration paired with one removal.
	    if (audioReceiver == null) {
	        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver(); 
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);            
            }
        }
	    
	    if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver(); 
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);            
            }
        }
	    
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio297259.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver(); 
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
	    
	    // Shows the idle state until the service connects and refreshes again.
	    refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops cached views so they
	 * are looked up again.
	 */
	@Override
    protected void onStop() {
		super.onStop();

		if (expandable && !Audio297259_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Cleared so they are looked up again; clearing seekBar also ends the progress updater's
        // reposting.
        titleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
    }

	/**
	 * Builds the share text for a track. A non-empty title gets album, artist and year in
	 * parentheses, joined by ", ", plus a space and the uri for remote items; an untitled item
	 * uses its uri alone. The result is wrapped in the "listening to" format.
	 */
	private String buildTrackLabel(AudioItem item) {
		
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example: title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					}
					else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
				label = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				label = item.uri;
			}
		}
		// Even a null item is wrapped, giving the format with an empty label.
		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * Setup order: broadcast manager, toolbar, controls stub, button listeners, list, restored
	 * state, auto-play extra, then the playlist source. An expandable playlist is loaded through
	 * the manager, unless one is already loading or expanding. Otherwise it is built at once from
	 * the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		this.setToolbarTitle(R.string.Audio297259_activity_title);
		
	    // Inflating the stub puts the controls layout in place so the buttons and seek bar below
	    // can be found.
	    ViewStub placeholder = (ViewStub)this.findViewById(R.id.music_controls);
	    if (placeholder != null) {
	        placeholder.setLayoutResource(R.layout.music_controls);
        	placeholder.setInflatedId(View.NO_ID);
	        View view = placeholder.inflate();
	        if (view == null) {
	            placeholder.setVisibility(View.GONE);
	        }
	    }
	    
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
	    button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
        	button.setOnClickListener(this);
        }

	    // Used without null checks in many methods, so the layout must contain this view.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    if (appNameResId == -1) {
	    	appNameResId = AppNameProvider.getAppNameResId(this);
	    }

	    // Track info counts as being restored when the dialog was showing or a fetch was in
	    // progress.
	    boolean restoringTrackInfo = false;
	    if (savedInstanceState != null) {
	        restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        trackInfoShowing = restoringTrackInfo;
	        this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

	        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null) {
	        	restoringTrackInfo = true;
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
	        progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
	        expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    Intent intent = this.getIntent();
	    if (intent != null) {
	    	// -1 means no track to start automatically.
	    	autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
	    }
	    resumePending = false;
	    // While the manager is already loading or expanding, no new request is made; its broadcast
	    // will deliver the playlist.
	    if (!Audio297259_PlaylistManager.isLoadingOrExpanding(this)) {
    		expandable = Playlist.isExpandable(this, R.array.Audio297259_track_types, R.array.Audio297259_track_files);
    		if (expandable) {
    			refreshNeeded = true;
    			// Loads a saved playlist up to one day old (86,400,000 ms), or with a maximum age
    			// of 0 when track info is showing or being restored.
    			loadPlaylist((!trackInfoShowing && !restoringTrackInfo)? 24 * 60 * 60 * 1000L : 0L);
    		}
    		else {
    			// A non-expandable playlist is built synchronously from the same resource arrays
    			// and shown at once.
    			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    			expander.path = "Audio297259/playlist_779293_688754_297259";
    			Playlist.PlaylistExpander filesExpander = expander.fromResources(this, 
    							  R.array.Audio297259_track_files, 
    							  R.array.Audio297259_track_titles, 
    							  R.array.Audio297259_track_descriptions, 
    							  R.array.Audio297259_track_types);
    			filesExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    			filesExpander.shuffleMode = getShuffleMode();
    			filesExpander.repeatMode = getRepeatMode();
    			filesExpander.ownerClassName = this.getClass().getName();
    			playlist = filesExpander.build();
    	        refreshList();
    		}
	    }
	    else {
	    	// On a fresh start the flags are recomputed; after recreation the restored ones are
	    	// kept.
	    	if (savedInstanceState == null) {
	    		expandable = Playlist.isExpandable(this, R.array.Audio297259_track_types, R.array.Audio297259_track_files);
	    		refreshNeeded = expandable;
	    	}
		    // A spinner is requested for an expansion still running; it is replayed once the menu
		    // exists.
		    if (Audio297259_PlaylistManager.isExpanding(this)) {
		    	showRefreshSpinner();
		    }
	    }
	    
	    // Volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	    
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

	    // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
	    applyColors(-1);
	}

	/**
	 * DIALOG_TRACK_INFO is refilled from the track fields. DIALOG_GETTING_TRACK_INFO starts the
	 * fetch for pendingItem: a status request for live streams, an asset read for bundled files, a
	 * file read otherwise. Every path ends by showing the info dialog or an error, or by
	 * dismissing the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case Dialogs.DIALOG_TRACK_INFO: {
				// Skipped after the dialog was dismissed, when trackInfoShowing is false.
				if (trackInfoShowing && trackInfoView != null) {
					setTrackInfoDialogContent();
				}
			}
			break;

			case Dialogs.DIALOG_GETTING_TRACK_INFO: {
		    	final AudioItem item = pendingItem; 
		    	if (item != null) {
			        if (item.type.isLiveStream()) {
						// A stream that failed before is not asked again; showTrackInfo opens a
						// title-only dialog at once.
						if (isNewHtml(item.uri)) {
							this.pendingItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onResult(AudioItemResult result) {
									showTrackInfo(item, result);
								}

								/**
								 * No status from the stream's server. Codes -3 and -1 mean a bad reply: the
								 * stream is remembered in lastBadHtml and not asked again.
								 */
								@Override
								public void onError(String streamUri, int code) {
									if (code == -3 || code == -1) {
										lastBadHtml = streamUri;
									}
									infoTask = null;
									pendingItem = null;
									if (uiHandler != null) {
										uiHandler.post(new Runnable() {
											@Override public void run() {
												removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
												Toast.makeText(Audio297259.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
							// The running task is kept in infoTask so cancelling the progress
							// dialog can stop it.
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[] { item.uri });
							return;
						}
						showTrackInfo(item, AudioItemResult.none());
						return;
					}
					this.pendingItem = item;
					// For files and assets: a null TrackInfo gives empty artist, album and year,
					// which the dialog hides.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override public void run() {
										removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
										trackTitle = item.title;
										trackArtist = trackInfo != null ? trackInfo.artist : "";
										trackAlbum = trackInfo != null ? trackInfo.album : "";
										trackYear = trackInfo != null ? trackInfo.year : "";
										trackShoutcast = "";
										trackDescription = item.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(Dialogs.DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Assets open through the AssetManager, with the playlist folder as a prefix
					// when set.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							return;
						}
						catch (IOException e) {
							// If the asset cannot be opened, the task is dropped and title-only
							// info is shown instead.
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, AudioItemResult.none());
									}
								});
							}
							return;
						}
					}
					// Items that are neither live streams nor assets are read by path or uri.
					FileInfoTask task = new FileInfoTask(listener);
					infoTask = task;
					task.execute(new String[] { item.uri });
					return;
				}
				// No pending item, for example after a restore where the fetch had finished, so
				// the progress dialog is removed in a later pass.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(Dialogs.DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
	}

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            String action = intent.getAction();
            
            if (!"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
