/*
 * Checks Playlist on its own, with no screen, building it from the resource arrays the screens
 * use. build sets up a PlaylistExpander with a path and owner name formed from the id, selects
 * automatic expansion, and reads the four track arrays. audio359484 is the fixture the order and
 * comparison tests share, and each call returns a freshly built playlist.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();

    private Playlist build(String id, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // For id "359484" this concatenation gives "Audio359484/playlist_779293_688754_359484" and
        // owner "Audio359484".
        expander.path = "Audio" + id + "/playlist_779293_688754_" + id;
        expander.ownerClassName = "Audio" + id;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return expander.fromResources(context, files, titles, descriptions, types).build();
    }

    private Playlist audio359484() {
        return build("359484", R.array.Audio359484_track_files, R.array.Audio359484_track_titles,
                R.array.Audio359484_track_descriptions, R.array.Audio359484_track_types);
    }

    @Test
    public void onlyAWildcardAssetEntryMakesAPlaylistExpandable() {
        // The Audio359484 arrays must make a playlist expandable, and the Audio297251 arrays must
        // not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio359484_track_types, R.array.Audio359484_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio297251_track_types, R.array.Audio297251_track_files));
    }

    @Test
    public void shuffledOrderPlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist playlist = audio359484();
        // The current index is set before shuffle(), and the shuffled order must then start from
        // track 2.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Together with the starting track, size() - 1 TRACK_ENDED advances must visit every
        // index. A set as large as size() proves no index came twice.
        for (int i = 1; i < playlist.size(); i++) {
            played.add(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        }
        assertEquals(playlist.size(), played.size());
        // Once the shuffled order is used up, a track ending gives -1. A manual advance wraps to
        // 2, the first entry of that order.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
        // A fresh, unshuffled build must not report the same order.
        assertFalse(playlist.hasSameOrder(audio359484()));
    }

    @Test
    public void samePlaylistComparesIdsAndMatchesComparesTracks() {
        Playlist playlist = audio359484();
        Playlist other = audio359484();
        assertTrue(playlist.isSamePlaylist(other));
        assertTrue(playlist.matches(other));
        // Changing only item 0's uri leaves isSamePlaylist true but makes matches false. indexOf
        // then finds no equal item, while indexOfUri still finds sholawat_2.ogg at index 1.
        other.getItem(0).uri = "sholawat_9.ogg";
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.matches(other));
        assertEquals(-1, other.indexOf(playlist.getItem(0)));
        assertEquals(1, other.indexOfUri("sholawat_2.ogg"));
    }
}
