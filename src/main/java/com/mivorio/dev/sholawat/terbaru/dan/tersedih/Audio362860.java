package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes the activity itself for these roles when it creates
 * the PlaylistAdapter.
 */
public class Audio362860
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Contents of the track information dialog, written by showTrackInfo or by the metadata
	 * callback in onPrepareDialog and read when that dialog is prepared. onSaveInstanceState and
	 * onCreate carry them across recreation, so a dialog open during a rotation is refilled with
	 * the same text.
	 */
	String trackTitle = null;
	String trackAlbum = null;
	String trackArtist = null;
	String trackYear = null;
	String trackShoutcast = null;
	String trackDescription = null;
	/**
	 * Item whose information is being looked up; it is non-null only while a lookup is pending. It
	 * is saved as a parcelable, and finding it in the restored state makes onCreate load a saved
	 * playlist with a zero max age.
	 */
	AudioItem trackInfoItem = null;
	/**
	 * Running lookup task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it; each completion path sets it back to null.
	 */
	TrackInfoTask infoTask = null;

	private static boolean enabled = true;
	/**
	 * -1 until onCreate resolves it through AppNameProvider; the share actions use it to name the
	 * app when there is no track text.
	 */
	int appNameResId = -1;
	/**
	 * Vertical scroll offset of the track information dialog. It is read from the dialog's
	 * ScrollView when saving state, re-applied after the description is filled in, and reset to 0
	 * whenever a new dialog is shown.
	 */
	int trackInfoScrollY = 0;

	// -1 means there is no pending permission request.
	private int permissionRequestCode = -1;
	/**
	 * Track index that belongs to the pending request in permissionRequestCode. Both are set
	 * together before asking and cleared together to -1, because the permission and settings
	 * callbacks do not carry the index themselves.
	 */
	private int permissionItemIndex = -1;

	/** The type of player being used for remote streams. */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Playlist shown in the list. When the playback service already plays the same playlist, this
	 * field is replaced by the service's own instance, so current-index and mode changes made here
	 * are seen by the service too.
	 */
	private Playlist playlist = null;
	/**
	 * Single Toast reused by showToast, so successive mode messages update one toast instead of
	 * creating a new one each time.
	 */
	private Toast toast = null;

	// Color to indicate activated buttons
	private int activeColor = 0xdfffffff;

	// Color to indicate normal buttons
	private int inactiveColor = 0xdfffffff;

	/** Interface to Audio Service. */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and an unbind or disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService has been called but no connection has arrived yet. It stops onStart
	 * from binding twice and lets onStop unbind a connection that is still in progress.
	 */
	private boolean bindPending = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cache service reference, set by cacheConnection. Most cache actions fall back to sending
	 * intents to AudioCacheService while it is not bound.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Per-action switches, all initialised to true here; the context and options menus add and
	 * handle the matching entries only while the switch is on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the paused-time blink: the blinker's runnable shows the time when this is true and
	 * hides it when false, then flips it.
	 */
	private boolean blinkVisible = false;
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Code compares
	 * it with the no_track string to decide whether a title is already shown, and it is saved in
	 * instance state.
	 */
	private String statusText;
	/**
	 * Reconciles cache entries with the playlist; it is started each time the cache service
	 * connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of the track information dialog, created by createTrackInfoDialog and filled by
	 * onPrepareDialog each time the dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Last toolbar colour applied to the music controls background by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Looked up lazily and cached; updatePlayPauseButtons keeps exactly one of the two visible
	 * when both exist.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action from the options menu. It is null before the menu is created or when the
	 * refresh action is removed, and in that case startRefreshProgress only records
	 * progressStartPending for onCreateOptionsMenu to replay.
	 */
	private MenuItem refreshItem;
	private boolean progressStartPending = false;
	/**
	 * Whether the track resources describe a playlist that the playlist manager expands. It
	 * decides between loading a saved file and building from resources, and it makes onStop save
	 * and onRestart reload.
	 */
	private boolean playlistExpandable;
	private int lastRotation = -1;
	/**
	 * Keeps the refresh action in the options menu; set whenever the playlist is expandable and
	 * restored from instance state.
	 */
	private boolean needRefreshAction = false;

	private LocalBroadcastManager broadcastManager;

	boolean showingTrackInfo = false;
	/**
	 * URI of the last stream whose status lookup failed with code -3 or -1. isNewHtml compares
	 * against it, so the next info request for that stream shows the item without a lookup. It is
	 * assigned from the lookup's error callback.
	 */
	volatile String lastBadHtml = null;

	/**
	 * Track to start once the service and playlist are ready, taken from the AutoPlayTrack intent
	 * extra; -1 means none. It is consumed by onServiceConnected or refreshList, whichever can act
	 * first.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending = false;
	private boolean retainingInstance = false;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private TextView trackTitleView;

	/**
	 * Created on the thread that constructs the activity, so runnables posted from lookup
	 * callbacks run on the UI thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;

	/**
	 * Connection to the playback service. On connect it reconciles the activity's playlist with
	 * the service's and performs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder exposes the service through serviceRef; the null checks that follow allow
			// for that reference yielding null.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Update the play button and progress status
			updatePlaybackUi();

			// Ensure the blinker is blinking if needed.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// If the service has no playlist or an empty one then give it
			// ours. If it plays the same playlist then use the service's one
			// and update the adapter.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty or absent service playlist is replaced by this activity's list, with
				// the autoplay counter reset to 0 and autoplay switched off, the same reset that
				// playTrack and the play button perform.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.autoPlayCount = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// Adopt the service's instance instead of keeping a second copy, so index
					// changes the service makes are visible in the list; the adapter is pointed at
					// it as well.
					playlist = servicePlaylist;
					audioService.autoPlayCount = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
						.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested track wins over the generic pending flag. Both are cleared once
				// handled, so a later reconnect does not replay them.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Make sure the indicators match the current playlist state
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; the audioService reference itself is dropped in
			// onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. On connect it selects and preloads the cache data files and
	 * starts a CacheSyncTask, which needs both this reference and the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile(
					"Audio362860_cache.dat");

			// The task reads activity fields directly, so its activity must be set before execute;
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio362860.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playbackListener = null;
		}
	};

	private PlaybackListener playbackListener;

	/** Blinks the current time display while playback is paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick alternates the time label between visible and invisible; because
				// blinkVisible starts false, the first tick hides it. stopBlinking stops the timer
				// and forces the time visible again.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set a track as one of the sounds.
	 *
	 * @param itemIndex
	 *            Index of track in the current playlist to set.
	 * @param type
	 *            Ringtone type as used by Android API.
	 */
	private void setAsSound(final int itemIndex, final int type) {
		// No sense going further if the local storage is not mounted.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
			.getExternalStorageState())) {
			// getSoundTypeName throws IllegalArgumentException for anything but the three
			// RingtoneManager types, which are the only values requestSetSound and
			// onRequestPermissionsResult pass in.
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG)
				.show();
			return;
		}

		// We can't do anything with no playlist.
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}

		// Get the item indicated by itemIndex.
		AudioItem item = null;

		// An index the playlist rejects leaves item null, and the method ends in the error toast
		// below.
		if (playlist.isValidIndex(itemIndex)) {
			item = playlist.getItem(itemIndex);
		}

		// Unless the item was an audio file item, we can't do anything.
		if (item == null) {
			Toast.makeText(this,
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be set as sounds.
		if (item.type.isLiveStream()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG)
				.show();
			return;
		}

		// If there is no phone service then ringtones can't be set.
		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(
					this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG)
				.show();
			return;
		}
		// Set up and launch the service.
		Intent intent = new Intent(this, SetRingtoneService.class);

		// The service receives the item, the playlist folder and the sound type. It reports back
		// with the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver is registered for in
		// onStart.
		intent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_TYPE",
				type);
		startService(intent);
	}

	/**
	 * Caches the time view after the first successful lookup. While the layout lacks the view, the
	 * lookup is retried on every call and the text is dropped.
	 */
	private void setCurrentTime(final String time) {
		TextView currentText = currentTimeView;

		if (currentText == null) {
			currentText = (TextView)findViewById(R.id.time_current);
			this.currentTimeView = currentText;
		}
		if (currentText != null) {
			currentText.setText(time);
		}
	}

	/**
	 * Set the shuffle mode on the playlists, show it and save it.
	 *
	 * @param newMode
	 */
	private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
		// Choosing SHUFFLE reorders the local playlist immediately; choosing SEQUENTIAL only sets
		// the mode field here.
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			// The service's copy is reshuffled only when there is no local playlist or
			// hasSameOrder reports a different order. A shared instance that was already shuffled
			// above is therefore not shuffled twice when hasSameOrder accepts it.
			if (newMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null
							|| !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		// Save to preferences
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				// Stored by enum name under PLAYLIST_MODE. getShuffleMode reads it back with
				// valueOf, so renaming a ShuffleMode constant would make an old stored value
				// throw. commit writes synchronously before the toast appears.
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode is pushed to the service through setRepeatMode instead of
	 * being written into the service's playlist. It is then mirrored on the local playlist and
	 * persisted under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);

		// Save to preferences
		SharedPreferences prefs = getAppPreferences();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, so callers switch on the button argument; dismissing the
	 * dialog with back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Called when a stream status lookup ends, or directly with AudioItemResult.none(). The lookup
	 * is marked finished at once, and the dialog work is posted to the UI-thread handler so it
	 * runs there whichever thread delivered the result.
	 */
	private void showTrackInfo(AudioItem item, AudioItemResult metadata) {
		infoTask = null;
		trackInfoItem = null;

		if (handler == null) {
			return;
		}
		final AudioItem finalItem = item;
		final AudioItemResult result = metadata;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

				// Fill in the track properties for the dialog box
				String shoutcastInfo = "";

				// none() is compared by identity, so only the shared sentinel counts as no result.
				// With real data the title gets the stream's current song after a blank line: item
				// title, two line separators, then the song title.
				if (result != null && result != AudioItemResult.none()) {
					String lineSeparator = System
						.getProperty("line.separator");

					if (result.getSongTitle().length() > 0) {
						trackTitle = finalItem.title + lineSeparator
								+ lineSeparator + result.getSongTitle();
					} else {
						trackTitle = finalItem.title;
					}
					// Status block, one entry per line: online or offline from a non-zero
					// streamStatus, then current and unique listeners, peak listeners, maximum
					// listeners and bitrate.
					shoutcastInfo = getString(result.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)
							+ lineSeparator
							+ getString(R.string.metadata_current_listeners,
									result.currentListeners, result.uniqueListeners)
							+ lineSeparator
							+ getString(
									R.string.metadata_peak_listeners,
									result.peakListeners)
							+ lineSeparator
							+ getString(R.string.metadata_max_listeners,
									result.maxListeners)
							+ lineSeparator
							+ getString(R.string.metadata_bitrate,
									result.bitrate);
				} else {
					trackTitle = finalItem.title;
				}
				trackShoutcast = shoutcastInfo;
				// Stream results carry no tag data, so artist, album and year are blanked, and
				// onPrepareDialog hides their sections.
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackDescription = finalItem.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFORMATION);
				isNewHtml(finalItem.uri);
			}
		});
	}

	/**
	 * Update the shuffle indicator to show the current mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SHUFFLE keeps whatever icon is set and tints it with the active colour. Any other mode
		// restores the plain shuffle icon with the inactive tint.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			switch (mode) {
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		// OFF and unknown modes show the plain repeat icon in the inactive tint. ONE_TRACK
		// switches to the repeat-one icon and ALL_TRACKS back to the plain icon, both in the
		// active tint.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			switch (mode) {
			case OFF:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(
						this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                indicator.setImageDrawable(
                    getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Apply the colors used to show the music controls. The inactive color is
	 * derived from the active color and the toolbar theme.
	 *
	 * @param activeColor
	 *            Color to use for active elements, or -1 to take it from the
	 *            toolbar theme.
	 */
	private void applyThemeColors(int activeColor) {
		// 0xffffffff is -1, so opaque white is treated as the request to derive the colour from
		// the toolbar theme, using the text colour for its background. Without a toolbar theme,
		// the previous activeColor stays in place.
		if (activeColor == 0xffffffff) {
			int theme = ThemeUtils.getAttrResourceId(
					this, R.attr.toolbar_theme);

			if (theme != 0) {
				activeColor = ThemeUtils.getTextColor(
						ThemeUtils.getBackgroundColor(this, theme));
				this.activeColor = activeColor;
			}
		} else {
			this.activeColor = activeColor;
		}
		// The inactive colour defaults to the active one and becomes the theme's secondary colour
		// when a toolbar theme exists. Play, pause, prev, next, the title and both times get the
		// active colour; the shuffle and repeat indicators get the inactive one until their update
		// methods retint them.
		inactiveColor = this.activeColor;

		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			int backgroundColor = ThemeUtils.getBackgroundColor(this, theme);

			inactiveColor = ThemeUtils.getSecondaryColor(backgroundColor,
					this.activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);

		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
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
			textView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Show the total time of the current track.
	 */
	private void setTotalTime(final String time) {
		// Same lazy lookup and caching as setCurrentTime, applied to the total-duration label.
		TextView totalText = totalTimeView;

		if (totalText == null) {
			totalText = (TextView)findViewById(R.id.time_total);
			this.totalTimeView = totalText;
		}
		if (totalText != null) {
			totalText.setText(time);
		}
	}

	/**
	 * Records the text in statusText before touching the view, so saved state and later no_track
	 * comparisons see it even when the title view is absent.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;

		TextView titleText = trackTitleView;

		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
			this.trackTitleView = titleText;
		}
		if (titleText != null) {
			titleText.setText(trackTitle);
		}
	}

	private void showToast(String message) {
		// Null and empty messages are ignored. The one toast is created lazily with empty text,
		// and its text is replaced on each call.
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
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching the context
	 * menu groups. The code and index are stored first so that the rationale dialog and
	 * onRequestPermissionsResult can continue the request. When storage permission is already
	 * granted, the sound is set at once and the stored request is cleared.
	 */
	private void requestSetSound(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat
			.checkSelfPermission(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			permissionRequestCode = -1;
			permissionItemIndex = -1;
		} else {
			// When the system asks for a rationale, a confirm dialog shows the request text. OK
			// requests the permission with the stored code, while Cancel, any other button or a
			// dismissal forgets the request.
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user.
				// After the user sees the explanation, try again to request
				// the permission.
                String message = getString(
                    R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener =
                    new Dialog.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface
							.BUTTON_POSITIVE:
							ActivityCompat
								.requestPermissions(
										Audio362860.this,
										new String[] {
												Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
							break;
						case DialogInterface
							.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
                    new Dialog.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};

				showConfirmDialog(message, clickListener, cancelListener);

			} else {
				// No explanation needed,
				// we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {
								Manifest.permission.
									WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
	}

	/**
	 * Start the playlist manager service to load the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds){
		// Asks the playlist manager to load the saved JSON file, passing the maximum age as a
		// millisecond extra: 0 from onCreate while track information is shown or fetched, and
		// DateUtils.DAY_IN_MILLIS (86,400,000) otherwise. The answer arrives as a PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
		Intent loadIntent =
			new Intent(
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.action.LOAD",
					null,
					this,
					Audio362860_PlaylistManager.class);

		loadIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME",
				"Audio362860_playlist.json");
		loadIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Dialog IDs for the managed showDialog/removeDialog mechanism; onCreateDialog builds each
	 * dialog and onPrepareDialog fills it.
	 */
	private static final int DIALOG_TRACK_INFORMATION = 2;
	private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Save the current list position in app preferences.
	 * This can be restored later when the activity is restarted.
	 */
	private void saveListState() {
		// Remembers the first fully visible row in the activity's private preferences, using 0
		// when no row is fully visible (NO_POSITION), together with the playlist's player state
		// and current index. Nothing is written before a layout manager exists. refreshList reads
		// listIndex back.
		int firstVisible = 0;

		if (layoutManager != null) {
			firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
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
	 * Named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences that hold the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Preferences are the source of truth, with SEQUENTIAL as the default. Enum.valueOf never
	 * returns null, so the fallbacks to the playlist and then the service run only when no
	 * preferences object is returned; an unknown stored name throws IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;

		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same lookup order as getShuffleMode, applied to the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;

		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Send intent to playlist service to start expanding the playlist. When
	 * complete this activity will be notified with a broadcast.
	 */
	private void expandPlaylist() {
		// The playlist skeleton is built here and handed to the manager. The EXPAND intent then
		// names the resource arrays for files, titles, descriptions and types, and asks the
		// manager to save afterwards. Progress stays on the refresh item until PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status arrives.
		Intent refreshIntent = new Intent(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio362860_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.path =
            "Audio362860/playlist_779293_688754_362860";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		// The playlist travels through the manager's static slot, not the intent, and is set
		// before the service is started; savePlaylist uses the same slot.
		Audio362860_PlaylistManager.setCurrentPlaylist(expander.build());

		refreshIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio362860_track_files);
		refreshIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio362860_track_titles);
		refreshIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio362860_track_descriptions);
		refreshIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio362860_track_types);
		refreshIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME",
				"Audio362860_playlist.json");
		refreshIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(refreshIntent);
		startRefreshProgress();
	}

	/**
	 * Refresh controls to match our current playlist state.
	 */
	private void refreshList() {
		// Without a RecyclerView nothing is done. The adapter is created on the first call and is
		// otherwise only given the current playlist; after that the saved listIndex scroll
		// position is restored.
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio362860);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;

            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
		}

		// Any time we get here we need to restore the saved position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Start the requested track unless this playlist is already playing.
		if (playlist != null && audioService != null) {
			// A requested track starts only when the service is stopped, or is paused on a
			// different playlist. For example, with autoPlayTrack 3 and this playlist already
			// playing or paused in the service, nothing restarts, yet the request is still
			// cleared.
			if (autoPlayTrack >= 0) {

				boolean alreadyPlaying = playlist
					.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !alreadyPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean alreadyPlaying = playlist
					.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !alreadyPlaying)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Save the current list to a file.
	 */
	private void savePlaylist() {
		// Passes the playlist through the manager's static slot and asks it to write
		// Audio362860_playlist.json; the answer comes back as a PLAYLIST_SAVED or ERROR broadcast.
		Intent saveIntent =
            new Intent(
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.action.SAVE",
					null,
					this,
					Audio362860_PlaylistManager.class);

		saveIntent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.FILENAME",
				"Audio362860_playlist.json");
		Audio362860_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Settings.System.canWrite exists only from API 23, hence the version check before calling it.
	 */
	private boolean canWriteSettings() {
		// If version is before Marshmallow then
		// permission is granted at install.
		// Otherwise check specific permission required
		// to set sounds.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no phone; a missing manager
	 * is treated as having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);

		if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * Shows an indeterminate action view on the refresh item, or defers it through
	 * progressStartPending until onCreateOptionsMenu supplies the item. The flag is also saved in
	 * instance state, so a rotation during expansion restores the progress.
	 */
	private void startRefreshProgress() {
		if (refreshItem == null) {
			progressStartPending = true;
		} else {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
	}

	/**
	 * Stop showing refresh progress on the menu item.
	 */
	private void stopRefreshProgress() {
		// Clears both the action view and any deferred start, so a progress request made before
		// the menu existed is dropped too.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressStartPending = false;
	}

	/**
	 * Hand a newly loaded playlist to the service, keeping the current track
	 * and the playback state when the service plays the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// In the broadcast handlers this runs after the activity's playlist field has been set to
		// newPlaylist, so the matches check below compares the service's copy with the new list.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist oldPlaylist = audioService.getPlaylist();

		if (oldPlaylist != null) {
			Playlist.verify();
			// When the service's copy differs, a different playlist leaves the service untouched
			// and returns, while the same playlist gets its current position carried over.
			if (!oldPlaylist.matches(playlist)) {
				if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = oldPlaylist.getCurrentIndex();

				// The old index is trusted only while it still points at the service's current
				// item; otherwise the item is searched for in the new list, first by equality and
				// then by URI. For example, old index -1 with the service on an item found at
				// position 7 of the new list gives index 7. A search that finds nothing yields -1,
				// which isValidIndex rejects, leaving the new list's own index.
				if (index == -1
						|| !AudioItem.areSame(oldPlaylist.getItem(index),
								audioService.getCurrentItem())) {
					// Find the current item in the new list.
					AudioItem currentItem = audioService.getCurrentItem();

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
			// Unless it returned above, a service that had a playlist passes its player state to
			// the new list before the list replaces it; the autoplay counter is reset as in the
			// other handovers.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.autoPlayCount = 0;
	}

	/**
	 * True only with a bound cache service, a non-empty name and an existing file at the path the
	 * service maps that name to.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(cacheService.getPath(fileName)).exists();
	}

	/** Update controls to match playback state. */
	private void updatePlaybackUi() {
		// Update progress if on the same playlist.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// The seek bar is looked up again on every call because onStop clears the field. Without
		// one the screen has no music controls, and nothing is updated.
		if (seekBar == null) {
			return;
		}

		// If no service or playlist isn't playing then disable the progress
		// and time
		if (audioService == null || !isPlaylistPlaying()) {
			// With no service, or a service on another playlist, the controls are reset to an
			// empty state, the blinker is stopped, and the rows are redrawn to drop their playback
			// state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			stopBlinking();

			// Refresh the list rows.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		int position, duration;

		// Progress is shown only once the service reports the track prepared; before that the bar
		// stays enabled at 0.
		if (audioService.isPrepared()) {
			// Re-sync showing progress.
			seekBar.setMax(audioService.getDuration());

			// Only overwrite the track title if nothing is shown yet.
			if (trackTitleView == null || statusText == null || statusText
				.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			position = audioService.getPosition();
			String formattedTime;

			// A value of -1 from getPosition or getDuration means unknown and is shown as 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				formattedTime = TimeFormatter.format(position);

			} else {
				seekBar.setProgress(0);
				formattedTime = "0:00";
			}
			setCurrentTime(formattedTime);

			duration = audioService.getDuration();
			if (duration != -1) {
				formattedTime = TimeFormatter.format(duration);
			} else {
				formattedTime = "0:00";
			}
			setTotalTime(formattedTime);

			// Set up the timer for updates if playing.
			if (audioService.isPlaying()) {
				// Starts the one-second ticker, which keeps rescheduling itself while playback
				// continues.
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A fresh listener replaces the previous one on each call. Only user drags act: they seek
		// the service when this playlist is still the service's, and they update the time label in
		// any case.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					if (isPlaylistPlaying()) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped;
	 * broadcasts and controls use it to ignore other playlists.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The pause button shows only when asked for and this playlist is the service's; otherwise
	 * play is shown. Both views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		boolean shouldShowPause = showPause &&
            isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (shouldShowPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (shouldShowPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeStringResource;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeStringResource = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeStringResource = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeStringResource = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeStringResource);
	}

	/**
	 * Inflates the controls, wires the listeners and the list, and restores saved state. It then
	 * obtains the playlist: while the manager is already loading or expanding it waits for that
	 * broadcast, otherwise an expandable playlist is requested from the manager and a fixed one is
	 * built from resource arrays immediately.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio362860_activity_title);

		// Set up music control buttons and the listener.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		// setInflatedId(NO_ID) keeps the inflated layout's own id; if inflation yields nothing,
		// the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton button;

		button = (ImageButton)findViewById(R.id.prev);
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

		// The list views are set up before any playlist is available, because refreshList and the
		// broadcast handlers need them.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager =
			new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppNameProvider.getAppNameResId(this);
		}

		boolean gettingTrackInfo = false;

		// These keys must match onSaveInstanceState, including the literal LastBad7Html.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState
				.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
				.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// AutoPlayTrack selects a track to start once the service connects; autoPlayPending starts
		// out false, so only that extra triggers autoplay.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// An operation already running in the manager is not duplicated. On a fresh start the
		// expandable flag is computed and the refresh action is enabled when expandable, with
		// progress shown if the manager is expanding.
		if(Audio362860_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio362860_track_types,
						R.array.Audio362860_track_files);
                needRefreshAction = playlistExpandable;
			}
			if (Audio362860_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Audio362860_track_types,
							R.array.Audio362860_track_files);

			// An expandable playlist is loaded from the saved file by the
			// playlist manager; otherwise it is built from the resources.
			if (playlistExpandable) {
				needRefreshAction = true;
				// A zero max age is passed while track information is shown or being fetched, and
				// one day otherwise.
				loadPlaylist(showingTrackInfo || gettingTrackInfo ?
						0L : DateUtils.DAY_IN_MILLIS);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored modes and shown at once, without involving the manager.
				Playlist.PlaylistExpander expander =
					new Playlist.PlaylistExpander(this);

				expander.path =
					"Audio362860/playlist_779293_688754_362860";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio362860_track_files,
						R.array.Audio362860_track_titles,
						R.array.Audio362860_track_descriptions,
						R.array.Audio362860_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();

				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper
			.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Remember the rotation the activity was created with.
        if (display != null) {
        	lastRotation = display.getRotation();
        }
		// -1 requests colours derived from the toolbar theme; onToolbarSwatchReady may later apply
		// swatch colours over them.
		applyThemeColors(0xffffffff);
	}

	/**
	 * Start playing a track of this playlist.
	 *
	 * @param itemIndex
	 *            Index of the track in the playlist.
	 */
	private void playTrack(final int itemIndex) {
		// Set the index first in case we were the ones to call this.
		if (playlist != null) {
			// The local index is set first, so the list and a shared service copy agree on the new
			// track before anything else happens.
			playlist.setCurrentIndex(itemIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
			.getAdapter();
		// The item comes from the adapter. Without an adapter or a bound service nothing is sent,
		// though the local index has already moved.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex)
				: null;

		if (item == null || audioService == null) {
			return;
		}

		// The service receives this playlist, and the PLAY intent carries the index; the action
		// string comes from the service itself.
		audioService.setPlaylist(playlist);
		audioService.autoPlayCount = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass());

		intent.putExtra(
				"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX",
				itemIndex);

		startService(intent);
		// Dropping the cached title view makes the next setTrackTitle look it up again.
		trackTitleView = null;

		// If the service is not yet bound, the same intent is used to bind; onServiceConnected
		// then refreshes the controls.
		if (!serviceBound) {
			bindPending = true;
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlaybackUi();
	}

	/** Handler for playback update ticks. */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Each tick copies the position into the bar and the time label, and reposts itself
			// after 1000 ms only while the service is still playing, so a pause or stop ends the
			// chain; updatePlaybackUi starts it again.
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				String formattedTime;

				if (position != -1) {
					seekBar.setProgress(position);
					formattedTime = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(position);
					formattedTime = "0:00";
				}
				setCurrentTime(formattedTime);

				if (audioService.isPlaying()) {
	                // Run after every second.
	                seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/** Stop blinking the current time display and show it. */
	private void stopBlinking() {
		// Does nothing before the time view has been looked up; otherwise the timer stops and the
		// time is left visible.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {

			} else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR"
					.equals(action)) {

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the field is replaced: the service gets the new playlist
				// afterwards if it had none or was playing the previous copy of this one.
				boolean mustSetAudioService =
					(audioService != null && (audioService
						.getPlaylist() == null || audioService
							.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				Playlist loadedPlaylist =
					Audio362860_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The stored modes override those in the loaded file, and savePlaylist then
					// writes the updated list back.
					playlist = loadedPlaylist;
					playlist.repeatMode =
						repeatMode;
					playlist.shuffleMode =
						shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(
							getShuffleMode());
					updateRepeatIndicator(
							getRepeatMode());
				    savePlaylist();

					if (mustSetAudioService) {
						audioService
							.setPlaylist(playlist);
						audioService.autoPlayCount =
							0;
					}

					// The controls are refreshed, and a service paused on this playlist restarts
					// the blinker.
					updatePlaybackUi();
					if (audioService != null
							&& isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved playlist: it is rebuilt by expansion, whose result comes back as
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same installation as for a loaded playlist, without saving, because the expand
				// request already asked the manager to save. The refresh progress ends whether or
				// not a playlist was produced.
				boolean mustSetAudioService =
					(audioService != null && (audioService
						.getPlaylist() == null || audioService
							.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode =
					getRepeatMode();
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				Playlist loadedPlaylist =
					Audio362860_PlaylistManager
						.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode =
						repeatMode;
					playlist.shuffleMode =
						shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(
							getShuffleMode());
					updateRepeatIndicator(
							getRepeatMode());

					if (mustSetAudioService) {
						audioService
							.setPlaylist(playlist);
						audioService.autoPlayCount =
							0;
					}
				}
				stopRefreshProgress();
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status =
					intent
					.getStringExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.STATUS");
				// The status name is turned into a PlaylistStatus with valueOf; only an expansion
				// error is acted on, by ending the refresh progress.
				if (status != null) {
					PlaylistStatus fileStatus =
						PlaylistStatus
							.valueOf(status);
					switch(fileStatus) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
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
	 * Receives updates from audio service.
	 *
	 * These will affect the display of the current file, errors, stopping
	 * and starting.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore any broadcasts for other playlists.
			if (!isPlaylistPlaying()) {
				return;
			}

			// STATE_CHANGED carries the state name, which is parsed with PlaybackState.valueOf.
			if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED"
					.equals(action)) {
				String playStateAsString = intent
					.getStringExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.STATE");
				intent
					.getIntExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState
					.valueOf(playStateAsString)) {
				// Preparing shows the pause button and a zero time before the track is ready.
				case Preparing:
				    {
	                    if (audioService != null) {
	                        setTrackTitle(audioService.getNowPlayingText());
	                    }
	                    updatePlayPauseButtons(
	                            true);
	                    stopBlinking();
	                    if (seekBar != null) {
	                        seekBar.setProgress(0);
	                    }
                        setCurrentTime("0:00");
				    }
					break;
				// Stopped resets the controls, and a title other than no_track is blanked.
				case Stopped:
				    {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText
                            .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
				    }
                    break;
				// Playing goes through updatePlaybackUi, which re-reads duration and position and
				// starts the one-second ticker.
				case Playing:
				    {
    					updatePlaybackUi();
    					updatePlayPauseButtons(true);
    					stopBlinking();
				    }
                    break;
				// Paused shows the play button and starts blinking the time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates fall back to 0 when the extra is missing.
				if (seekBar != null) {
					int position = intent
						.getIntExtra(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.SEEK_POSITION",
								0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter
						.format(position));
				}
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
					.getStringExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. Any other text received while the service is
				// stopped is replaced by an empty title, unless no_track is what is shown now.
				if (nowPlayingText == null || nowPlayingText
					.length() == 0) {
					// Service is informing us there is no track name
					// available for now.
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
                            audioService.getState() ==
                                AudioService.PlaybackState.Stopped) {
						// Don't overwrite transient messages like
						// invalid format.
						if (statusText != null && !statusText
							.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if (
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED"
					.equals(action)) {
                /* Don't need to do anything on track changed. */
			} else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent
					.getStringExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ERROR_MESSAGE");
				// An error message replaces the title text; a later now-playing or state broadcast
				// can overwrite it.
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
	 * When a track is selected start playing it.
	 *
	 * @param index
	 *            Index of track in the track list.
	 */
	@Override
    public final void onItemClick(int index) {
		// Negative indexes are ignored; otherwise the tapped track starts through playTrack.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventKey();

		getActivityTitleForAnalytics();
	}

	/**
	 * Add the context menu items for a track:
	 *     track information
	 *     set as ringtone
	 *     set as notification sound
	 *     set as alarm sound
	 *     share
	 */
	@Override
    public final void onCreateContextMenu(ContextMenu menu,
			int index) {
		// Each entry carries the track index as its item id and the action as its group id.
		// onContextItemSelected reads both, so the group numbers here and there must stay in step.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);

			menu.add(6,
					index,
					0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with phone service, matching the check in
		// setAsSound.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(
					1,
					index,
					0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2,
					index,
					0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(
					3,
					index,
					0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(
					4,
					index,
					0,
					R.string.audio_context_menu_share);
		}

		// The offline cache: a remote file is downloaded (and played when done), its download
		// cancelled, and once cached it is played, rewound or deleted. The track that plays
		// is paused, resumed, stopped or rewound.
		boolean currentTrack = isPlaylistPlaying() && playlist.isCurrentIndex(index);
		boolean cached = false;
		// Cache entries exist only for downloadable, non-live items: cancel while queued or
		// downloading, play and delete once cached, and otherwise download-and-play or download.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// Without a bound cache service, the state counts as NONE and the item as not cached.
			CacheItem.CacheState state = cacheService != null ?
				cacheService.getItem(item.uri).state :
				CacheItem.CacheState.NONE;
			cached = cacheService != null && cacheService.isCached(item.uri);

			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
			} else if (cached) {
				menu.add(14, index, 0, R.string.audio_context_menu_play);
				menu.add(19, index, 0, R.string.audio_context_menu_delete);
			} else {
				menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, index, 0, R.string.audio_context_menu_download);
			}
		}

		if (currentTrack) {
			menu.add(16, index, 0, R.string.audio_context_menu_pause_resume);
			menu.add(17, index, 0, R.string.audio_context_menu_stop);
		}

		// Rewind appears for the current track or any cached one, since it can also reset a stored
		// playback position.
		if (currentTrack || cached) {
			menu.add(18, index, 0, R.string.audio_context_menu_rewind);
		}
	}

	/**
	 * Handle the track context menu actions.
	 */
	@Override
    public final boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		// An item id of -1 has no track attached and goes to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
		// The sound groups first make sure the app may write system settings (API 23 and later),
		// then check the storage permission inside requestSetSound. Without settings access,
		// requestWriteSettings sends the user to the system screen and onActivityResult resumes
		// the request.
		case 1:
			// set as ringtone
			if (ringtoneMenuEnabled) {
				if (canWriteSettings()) {
					requestSetSound(1, index);
				} else {
					requestWriteSettings(1, index);
				}
				return true;
			}
			break;
		case 2:
			// set as notification sound
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestSetSound(2, index);
				} else {
					requestWriteSettings(2, index);
				}
				return true;
			}
			break;
		case 3:
			// set as alarm sound
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestSetSound(3, index);
				} else {
					requestWriteSettings(3, index);
				}
				return true;
			}
			break;
		// Share sends the track label as plain text through ACTION_SEND, falling back to the app
		// name when the label is empty.
		case 4:
			if (shareMenuEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem currentItem =
							playlist.getItem(index);
					if (currentItem != null) {
						String nowPlayingText = buildTrackLabel(currentItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText =
								getString(
										R.string.listening_to,
										AppNameProvider.getAppName(
												this,
												appNameResId));
						}
						intent =
							new Intent(
									Intent.ACTION_SEND);
						intent.setType(
								"text/plain");
						intent.putExtra(
								Intent.EXTRA_TEXT,
								nowPlayingText);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG)
							.show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG)
						.show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Show track information.
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
				}
			}
		}
			break;
		// Download the track and play it when the download is done.
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Both PendingIntents get fresh request codes from RequestCodeGenerator,
					// because PendingIntents whose intents differ only in extras and share a
					// request code resolve to the same one.
					int requestCode = RequestCodeGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.PLAY",
							null,
							this,
							AudioService.class);

					// The play intent names the track, the playlist id and the manager prefix,
					// plus the title when present, and a PendingIntent that reloads the saved
					// playlist file.
					playIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX",
							index);
					playIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE",
							0);
					if (currentPlaylist != null) {
						playIntent.putExtra(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					playIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_MANAGER_PREFIX",
							Audio362860_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TITLE",
								title);
					}
					Intent loadIntent = Audio362860_PlaylistManager.createLoadIntent(
							this, "Audio362860_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodeGenerator.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this,
							requestCode, playIntent, 0);

					if (autoplayIntent == null) {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG)
							.show();
						return true;
					}
					// The download starts with autoplay through the bound cache service, or as a
					// DOWNLOAD intent carrying the same autoplay PendingIntent when the service is
					// not bound.
					if (cacheService != null) {
						cacheService.startDownload(audioItem.uri, false, true,
								autoplayIntent);
					} else {
						Intent downloadIntent = new Intent(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						downloadIntent.putExtra(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI",
								audioItem.uri);
						downloadIntent.putExtra(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY",
								true);
						downloadIntent.putExtra(
								"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT",
								autoplayIntent);
						startService(downloadIntent);
					}
					getEventKey();
					getActivityTitleForAnalytics();
					return true;
				}
			}
		}
			break;
		// Download the track.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// A plain download calls the bound service directly, and otherwise sends a
					// DOWNLOAD intent with autoplay false.
					if (cacheService != null) {
						cacheService.download(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI",
							audioItem.uri);
					downloadIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY",
							false);
					startService(downloadIntent);
					return true;
				}
			}
		}
			break;
		// Cancel the download.
		case 13: {
			// Cancelling needs the bound service; without it this case ends without any action.
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
		}
			break;
		// Playing a cached track goes through playTrack, like a tap on the row.
		case 14:
		case 15:
			playTrack(index);
			getEventKey();
			getActivityTitleForAnalytics();
			return true;
		// Pause the track if it is the current one.
		case 16:
			// Pause and stop act only on the service's current track of this playlist, with
			// autoplay switched off first.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.autoPlayCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
				return true;
			}
			break;
		// Stop the track if it is the current one.
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.autoPlayCount = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				return true;
			}
			break;
		// Reset the track to its beginning.
		case 18:
			// Rewind seeks the playing track to 0 and clears its stored cache position. For any
			// other track only the stored position is reset, which needs the cache service.
			if (audioService != null && playlist != null) {
				boolean reset = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.autoPlayCount = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri(index), 0);
					}
					reset = true;
				} else if (cacheService != null) {
					cacheService.setPlaybackPosition(playlist.getUri(index), 0);
					reset = true;
				}
				if (reset) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Delete the downloaded file.
		case 19: {
			// Delete uses the bound service, or sends a DELETE intent when it is not bound.
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);

				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
					deleteIntent.putExtra(
							"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI",
							audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
		}
			break;

		// Unknown groups go to the superclass; every handled group ends in true, even one whose
		// action could not run.
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/** Build a track label from an audio item. */
	private String buildTrackLabel(AudioItem item) {
		// Builds the title plus bracketed tags in album, artist, year order, then appends the URI
		// for remote items, and inserts the whole into the listening_to string. For example, title
		// Song, album Live and artist Choir give Song (Live, Choir). With no title the URI alone
		// is used, and a null item gives an empty insertion.
		String nowPlayingText = "";

		if (item != null) {
			String rawText = item.title;
			if (rawText != null && rawText.length() > 0) {
				nowPlayingText = rawText;
				String albumTag = item.album;
				String artistTag = item.artist;
				String yearTag = item.year;
				boolean hasAlbum = albumTag != null &&
                    albumTag.length() > 0;
				boolean hasArtist = artistTag != null &&
                    artistTag.length() > 0;
				boolean hasYear = yearTag != null &&
                    yearTag.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String tagText = " (";

					if (hasAlbum) {
						tagText += albumTag;
						if (hasArtist) {
							tagText += ", " + artistTag;
						}
						if (hasYear) {
							tagText += ", " + yearTag;
						}
					} else if (hasArtist) {
						tagText += artistTag;
						if (hasYear) {
							tagText += ", " + yearTag;
						}
					} else if (hasYear) {
						tagText += yearTag;
					}
					tagText += ")";
					nowPlayingText += tagText;
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		nowPlayingText =
			getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/** Handle clicks on control buttons. */
	@Override
    public final void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play) {
			// Play hands the playlist over and starts at its current index, or at 0 when there is
			// no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.autoPlayCount = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// Start playing the selected playlist
				intent.putExtra(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex()
								: 0);
				intent.putExtra(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE",
						0);
				startService(intent);

                getEventKey();

                getActivityTitleForAnalytics();

			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// While this playlist is the service's, prev and next go to the service. Otherwise
			// they only move the local cursor and redraw the rows, which picks the track that play
			// will start.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
						recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Shuffle toggles from the stored mode, not from the playlist's field.
			Playlist.ShuffleMode newMode =
				getShuffleMode();

			if (newMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode newMode =
				getRepeatMode();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (newMode) {
			case OFF:
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Save the list position when the activity is paused.
	 *
	 * @see #saveListState()
	 */
	@Override
    protected final void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Prepare a dialog that is about to be displayed.
	 *
	 * For the progress dialog the track information is looked up; the track
	 * information dialog is filled in with the results.
	 *
	 * @see android.app.Activity#onPrepareDialog(int,
	 *      android.app.Dialog)
	 */
	@Override
    protected final void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
		case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
			// The progress dialog starts the lookup each time it is shown. The result, posted to
			// the UI thread, closes it and opens the information dialog.
			AudioItem item = trackInfoItem;

			if (item != null) {
				final AudioItem finalItem = item;

				// Live streams query the stream's server unless that URI was the last to fail; a
				// known-bad stream goes straight to the dialog with no status.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener listener =
							new TrackInfoTask.Listener() {
								@Override
								public final void onResult(
										AudioItemResult result) {
									Audio362860.this.showTrackInfo(finalItem, result);
								}

								/**
								 * No status from the stream's server. Codes -3 and -1 mean a
								 * bad reply: the stream is remembered in lastBadHtml, so the
								 * next request for it skips the lookup.
								 */
								@Override
								public final void onError(String streamUri, int errorCode) {
									infoTask = null;
									trackInfoItem = null;
									if (errorCode == -3 || errorCode == -1) {
										lastBadHtml = streamUri;
									}
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public final void run() {
												Audio362860.this
													.removeDialog(
														DIALOG_GETTING_TRACK_INFO_PROGRESS);
												Toast.makeText(Audio362860.this,
														R.string.unable_to_get_track_info,
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							};
						StreamInfoTask streamTask =
							new StreamInfoTask(listener);
						infoTask = streamTask;
						streamTask
							.execute(
								new String[] {item.uri});
						return;
					}
					showTrackInfo(item, AudioItemResult
						.none());
					return;
				}
				// Non-stream items read tags instead: assets through a file descriptor, anything
				// else by URI.
				trackInfoItem = item;
				TrackInfoCallback metadataListener =
					new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(
								final TrackInfo trackInfo) {
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
										trackTitle = finalItem.title;
										// A null TrackInfo leaves artist, album and year empty,
										// which hides those sections.
										trackArtist = trackInfo != null ? trackInfo.artist : "";
										trackAlbum = trackInfo != null ? trackInfo.album : "";
										trackYear = trackInfo != null ? trackInfo.year : "";
										trackShoutcast = "";
										trackDescription = finalItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFORMATION);
									}
								});
							}
						}
					};
				if (item.isAsset()) {
					AssetInfoTask assetTask =
						new AssetInfoTask(
								metadataListener);
					infoTask = assetTask;
					try {
						String playlistFolder = playlist != null ? playlist.folder : null;

						// Asset files in a folder need the folder in their
						// path.
						String assetFileName =
							item.uri;

						// For example, folder tracks and URI a.mp3 open tracks/a.mp3; a null or
						// empty folder uses the URI as it is.
						if (playlistFolder != null
								&& !"".equals(playlistFolder)) {
							assetFileName =
									playlistFolder + "/" + assetFileName;
						}
						AssetFileDescriptor afd =
							getAssets()
								.openFd(
										assetFileName);
						assetTask.execute(new AssetFileDescriptor[] {afd});
						return;
					} catch (IOException ioe) {
						// An unreadable asset still shows the dialog, with no tags.
						ioe.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio362860.this
									.removeDialog(
										DIALOG_GETTING_TRACK_INFO_PROGRESS);
									Audio362860.this
										.showTrackInfo(
												finalItem,
												AudioItemResult
												.none());
								}
							});
						}
						return;
					}
				}
				FileInfoTask fileTask =
					new FileInfoTask(
							metadataListener);
				infoTask = fileTask;
				fileTask.execute(new String[] {item.uri});
				return;
			}
			// No item to look up: the progress dialog is removed at once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					}
				});
			}
			return;
		}
		case DIALOG_TRACK_INFORMATION:
			// Skipped unless showingTrackInfo is set, so a dialog that was already closed is not
			// refilled.
			if (!showingTrackInfo) {
				return;
			}

			if (trackInfoView != null) {
				TextView textView = (TextView)trackInfoView
					.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackTitle != null && trackTitle.length() > 0) {
						textView.setText(trackTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView
					.findViewById(R.id.artist_heading);
				View line = trackInfoView
					.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView
					.findViewById(R.id.artist_text);

				// Artist, album, year, status and description each hide their heading, divider and
				// text when empty, and show them otherwise.
				if (trackArtist == null || trackArtist.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView
					.findViewById(R.id.album_text);

				if (trackAlbum == null || trackAlbum.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView
					.findViewById(R.id.year_text);

				if (trackYear == null || trackYear.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackYear);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView
					.findViewById(R.id.shoutcast_text);

				if (trackShoutcast == null || trackShoutcast
					.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}

				heading = trackInfoView
					.findViewById(R.id.description_heading);
				line = trackInfoView
					.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView
					.findViewById(R.id.description_text);

				if (trackDescription == null || trackDescription
					.length() == 0) {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView
							.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out,
							// restoring the saved offset.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView
										.scrollTo(
												0,
												trackInfoScrollY);
								}
							});
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		MenuItem shuffleItem =
			menu
				.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu submenu = shuffleItem.getSubMenu();

			if (submenu != null) {
				boolean first = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem onOff = submenu.findItem(first
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (onOff != null) {
					onOff.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem =
			menu
				.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu submenu = repeatModeItem.getSubMenu();

			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;

				switch(mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}

				MenuItem activeItem = submenu.findItem(id);
				if (activeItem != null) {
					activeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		// The request code chooses the sound type and the stored item index chooses the track. A
		// denial does nothing, and the stored request is cleared in every case.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
    protected final void onRestart() {
		super.onRestart();
		// Only expandable playlists reload: an EXPANDED status triggers a new expansion and SAVED
		// a load with a one-day max age, while other statuses leave the playlist as it is.
		if (playlistExpandable) {
            AdHelper.reset();
			PlaylistStatus status =
					Audio362860_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
    protected final void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the track information and the state of the controls.
	 */
	@Override
    public final void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// The lookup item is saved only while a lookup is pending; its presence on restore marks
		// the lookup as unfinished.
		if (trackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo",
					trackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		savedState.putString("TrackInfoTitle", trackTitle);
		savedState.putString("TrackInfoAlbum", trackAlbum);
		savedState.putString("TrackInfoArtist", trackArtist);
		savedState.putString("TrackInfoYear", trackYear);
		savedState.putString("TrackInfoShoutcast",
				trackShoutcast);
		savedState.putString("TrackInfoDescription",
				trackDescription);
		savedState.putBoolean("StartProgressWhenActionReady",
				progressStartPending);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	/**
	 * Bind to the audio service and register the broadcast receivers.
	 *
	 * @see com.mivorio.dev.sholawat.terbaru.dan.tersedih.MivorioActivity#onStart()
	 */
	@Override
    protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the START action and the player type
		// travel in the binding intent.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent(
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PLAYER_TYPE",
					0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound separately; its connection starts the cache sync.
		if (!cacheBound) {
			bindService(
					new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered with the LocalBroadcastManager, so only broadcasts sent through
		// it within this process arrive. Each receiver is created once per start and removed in
		// onStop.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter =
				new IntentFilter(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.STATE_CHANGED");
			audioServiceIntentFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter
				.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.broadcast.ERROR");
			audioServiceIntentFilter
				.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
				new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
						audioServiceReceiver,
						audioServiceIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
				new IntentFilter(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.ERROR");
			ringtoneFilter
				.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver =
				new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
					ringtoneReceiver,
					ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter
				.addAction(
						"com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter
				.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio362860.PlaylistManager.broadcast.ERROR");
			playlistFilter
				.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver =
				new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
					playlistReceiver,
					playlistFilter);
			}
		}

		// First refresh of the controls; until onServiceConnected runs, it shows the empty state.
		updatePlaybackUi();
	}

	@Override
    protected final void onStop() {
		super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio362860_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A connection still pending is unbound too, so no connection callback arrives after the
		// stop.
		if (serviceBound || bindPending) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager
				.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager
				.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager
				.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so that the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Apply the toolbar color to the background of the music controls and
	 * the swatch color to the controls.
	 */
	@Override
    protected final void onToolbarSwatchReady(int color,
			int textColor) {
		// A -1 color keeps the current background. The text color is passed on as the active color,
		// where -1 again means the toolbar theme.
		if (color != 0xffffffff) {
			toolbarColor = color;
			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);

			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
    protected final void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		switch (requestCode) {
		// On return from the write-settings screen, a granted permission resumes the stored
		// request through requestSetSound, which then checks storage; a refusal forgets the
		// request.
		case REQUEST_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (permissionRequestCode == -1 || permissionItemIndex == -1) {
					break;
				}
				requestSetSound(permissionRequestCode, permissionItemIndex);
			} else {
				// Permission not granted; forget the request.
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio362860_activity_title);
	}

	@SuppressLint("InflateParams")
	private Dialog createTrackInfoDialog() {
		// The view is stored for onPrepareDialog. OK and cancel both clear showingTrackInfo, so
		// the dialog is not restored after recreation.
		trackInfoView =
			LayoutInflater
				.from(this)
				.inflate(
					R.layout.audio_track_info,
					null);

		DialogInterface.OnClickListener clickListener =
            new Dialog.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog,
					int whichButton) {
				showingTrackInfo = false;
			}
		};
		DialogInterface.OnCancelListener cancelListener =
            new Dialog.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				showingTrackInfo = false;
			}
		};

		return new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
	}

	private boolean isNewHtml(String html) {
		// A null URI never counts as new, so such a stream gets the dialog without a lookup.
		return html != null && !html.equals(lastBadHtml);
	}

	private void requestWriteSettings(int requestCode, int itemIndex) {
		// Stores the request, then asks for confirmation. OK opens the system write-settings
		// screen for this package under REQUEST_WRITE_SETTINGS; any other choice clears the
		// request.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener =
            new Dialog.OnClickListener() {
			@Override
			public void onClick(
					DialogInterface dialog,
					int which) {
				switch (which) {
				case DialogInterface
					.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(
							Uri.parse(
									"package:com.mivorio.dev.sholawat.terbaru.dan.tersedih"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface
					.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				default:
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener =
            new Dialog.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};

		showConfirmDialog(message, clickListener, cancelListener);
    }

	@Override
    protected final Dialog onCreateDialog(int dialogId) {
		switch (dialogId) {
		case DIALOG_TRACK_INFORMATION:
			return createTrackInfoDialog();
		case DIALOG_GETTING_TRACK_INFO_PROGRESS:
			// Cancelling the progress dialog cancels a running lookup and forgets its item.
			ProgressDialog pd =
				new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						trackInfoItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
					}
				}
			});
			return pd;
		default:
			return super.onCreateDialog(dialogId);
		}
	}

	@Override
    public final boolean onCreateOptionsMenu(Menu menu) {
		final int myMenuResId =
			R.menu.audio_list_options_menu;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(myMenuResId, menu);

		// Share is forced onto the toolbar with the share icon, or removed when disabled.
		if (shareActionEnabled) {
			MenuItem item =
				menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R
					.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a deferred progress
		// start is replayed once the item exists.
		if (needRefreshAction) {
			refreshItem =
				menu
					.findItem(R.id.refresh);
			if (progressStartPending) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
    public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper
			.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
    protected void onDestroy() {
        // A running lookup is cancelled and its item forgotten; the blinker stops and the service
        // reference is dropped.
        if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		stopBlinking();

		audioService = null;

		super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		int messageResId = 0;

		switch (item.getItemId()) {
		// Refresh saves the list position and expands the playlist again.
		case R.id.refresh: {
			saveListState();
			expandPlaylist();
			getEventKey();

			getActivityTitleForAnalytics();
		}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
				startService(intent);
			}
			break;
		// Mode entries return false after being applied, so the superclass also receives them; the
		// repeat entries apply only when a playlist exists.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				result = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(
						Playlist.RepeatMode.OFF, null);
			} else {
				result = false;
			}
			break;

		case R.id.goto_current_track:
			messageResId = R.string.no_current_track;
			break;

		case R.id.share: {
			String nowPlayingText = "";

			// The share text comes from the service's now-playing text, plus the URI of a remote
			// current item, when a track is prepared; otherwise from the local current item; and
			// finally from the app name.
			if (audioService != null &&
                    audioService.isPrepared()) {
				String trackTitle = audioService
					.getNowPlayingText();

				if (trackTitle != null && trackTitle
					.length() > 0
						&& !trackTitle
						.equals(getString(R.string.no_track))) {
					nowPlayingText =
						getString(
								R.string.listening_to,
								trackTitle);
				}
				AudioItem currentTrack =
                    audioService.getCurrentItem();
				if (currentTrack != null &&
                        currentTrack.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText +=
								" ";
					}
					nowPlayingText +=
                        currentTrack.uri;
				}
			} else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
				nowPlayingText =
                    buildTrackLabel(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText =
					getString(
								R.string.listening_to,
								AppNameProvider.getAppName(this, appNameResId));
			}

			Intent intent = new Intent(
					Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT,
					nowPlayingText);
			startActivity(intent);
		}
			break;

		default:
			result = false;
			break;
		}
		if (messageResId != 0) {
			Toast.makeText(this, messageResId,
					Toast.LENGTH_LONG).show();
		}
		if (!result) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Returns audio_event.
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Background pass that reconciles the cache service's entries for this playlist's items with
	 * the files on disk and with the playback state. It returns true when any entry changed, and
	 * onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Audio362860 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
		    boolean updated = false;
		    Playlist playlist = activity.playlist;
		    if (playlist == null || activity.cacheService == null) {
		        return updated;
		    }

	        boolean cacheEnabled = CachePreferences.isCacheEnabled();
	        boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();

	        // Without a playback service, only the download flags are reconciled. A downloaded
	        // entry whose file is gone, or whose cache is disabled, is marked not downloaded; an
	        // unflagged entry in the DOWNLOADED state is flagged if its file exists and reset to
	        // NONE otherwise.
	        if (activity.audioService == null) {
                // Update the cache items even without a current item.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    String key = item.uri;

                    if (activity.cacheService.hasEntry(key)) {
                        CacheItem cacheItem = activity.cacheService.getItem(key);

                        if (cacheItem.downloaded) {
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.cacheService.setDownloaded(key, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.cacheService.setDownloaded(key, true);
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
           } else {
    	        boolean isCurrent =
    	            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
    	        // AudioItem.empty() is used for the now-playing item when the service plays
    	        // another playlist, so that no item of this list matches it.
    	        AudioItem nowPlayingItem = isCurrent
    	            ? activity.audioService.getCurrentItem()
    	            : AudioItem.empty();

    	        int count = activity.playlist.size();
    	        for (int i = 0; i < count && !isCancelled(); i++) {
    	            AudioItem item = activity.playlist.getItem(i);
    	            if (item == null) {
    	                continue;
    	            }
    	            String key = item.uri;
    	            boolean isPlayItem = item.matches(nowPlayingItem);

    	            if (activity.cacheService.hasEntry(key)) {
    	                CacheItem cacheItem = activity.cacheService.getItem(key);

    	                if (cacheItem.downloaded) {
    	                    if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
    	                        activity.cacheService.setDownloaded(key, false);
    	                        updated = true;
    	                    }
    	                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.cacheService.setDownloaded(key, true);
                            } else {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                            }
                            updated = true;
    	                }

	                    CacheItem.CacheState state = cacheItem.state;

    	                // With auto-download on, queued downloadable non-stream items are started
    	                // again. A PLAYING or STREAMING state left on an item that is not now
    	                // playing becomes STOPPED.
    	                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
    	                    if (item.isDownloadable() && !item.type.isLiveStream()) {
    	                        activity.cacheService.download(item.uri);
    	                    }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
    	                        state == CacheItem.CacheState.STREAMING)
    	                        && (!isCurrent || !isPlayItem)) {
    	                    // Clear so the progress bar does not lurk
    	                    activity.cacheService.
    	                        setStatus(key, CacheItem.CacheState.STOPPED);
    	                    updated = true;
    	                }
    	            }
    	            // The item the service is on gets STREAMING or PLAYING while playing, and
    	            // PAUSED while paused.
    	            if (isCurrent && isPlayItem) {
    	                if (activity.audioService.isPlaying()) {
    	                    AudioCacheService cs = activity.cacheService;
    	                    if (activity.audioService.isStreaming()) {
    	                        cs.setStatus(key,
    	                            CacheItem.CacheState.STREAMING);
    	                    } else {
    	                        cs.setStatus(key,
    	                            CacheItem.CacheState.PLAYING);
    	                    }
    	                    updated = true;
    	                } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(key,
                                CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
    	            }
    	        }
           }
           return updated;
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// Rows are redrawn only after a pass that was not cancelled and changed something.
			if (isCancelled() || !updated) {
				return;
			}
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

}
