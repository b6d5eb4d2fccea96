/*
 * Tests Playlist and AudioItem directly: navigation under the repeat and shuffle modes, identity
 * and lookup, saving and reloading through PlaylistLoader, building from server paths and RSS
 * feeds, and parceling. The tracks helper builds asset-only lists with a chosen id and the owner
 * "Owner". The loader tests use app file storage. The builder test uses a local TestServer whose
 * URL goes into the server setting first.
 */
package com.mivorio.dev546104.app980555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.mivorio.dev546104.app980555.Playlist.AdvanceReason;
import com.mivorio.dev546104.app980555.Playlist.RepeatMode;
import com.mivorio.dev546104.app980555.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count ASSET tracks t0.wav, t1.wav and so on, with titles T0, T1 that also serve as
     * descriptions; a count of 0 gives an empty list.
     */
    private static Playlist tracks(String id, int count) {
        String[] files = new String[count], titles = new String[count], types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "ASSET";
        }
        return new Playlist.PlaylistBuilder(id, "Owner").addTracks(files, titles, titles, types).build();
    }

    @Test
    public void nextFollowsTheRepeatModeAndPreviousWraps() {
        Playlist playlist = tracks("a/list", 3);
        // The first automatic next on a new list lands on index 0.
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With the default repeat mode, an automatic advance from the last track returns false and
        // stays put. A manual advance wraps to 0, and previous from 0 wraps to the last track.
        assertFalse(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK stays on track 2 and still returns true; ALL_TRACKS wraps from 2 to 0.
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(tracks("a/empty", 0).next(AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleStartsAtTheCurrentTrackAndPlaysEachOtherOnce() {
        Playlist playlist = tracks("a/list", 6);
        Playlist sequential = tracks("a/list", 6);
        assertTrue(playlist.hasSameOrder(sequential));
        // Track 3 is current before shuffling, and the loop below walks the rest of the shuffled
        // order.
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(sequential));
        assertTrue(playlist.hasSameOrder(playlist));

        Set<Integer> played = new HashSet<>();
        while (playlist.next(AdvanceReason.AUTOMATIC)) played.add(playlist.getCurrentIndex());
        // Automatic next reaches every other index and never returns to 3 before it returns false.
        assertEquals(Set.of(0, 1, 2, 4, 5), played);
        playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
        // Setting the mode back is enough for the order to match the unshuffled list again.
        assertTrue(playlist.hasSameOrder(sequential));
    }

    @Test
    public void sameListIsByIdWhileSameInstanceIsTheObjectAndItemsMatchFullyOrByUri() {
        Playlist playlist = tracks("a/list", 2);
        // Lists match by id alone, even though their sizes differ here.
        assertTrue(playlist.isSameList(tracks("a/list", 1)));
        assertFalse(playlist.isSameList(tracks("a/other", 2)));
        assertFalse(playlist.isSameInstance(tracks("a/list", 2)));
        assertTrue(playlist.isSameInstance(playlist));

        AudioItem renamed = new AudioItem("New title", "T1", "t1.wav", AudioItem.TrackType.ASSET);
        // indexOf needs every field to match, so the changed title misses; indexOfUri finds the
        // track by uri alone.
        assertEquals(-1, playlist.indexOf(renamed));
        assertEquals(1, playlist.indexOfUri(renamed.uri));
        assertEquals(1, playlist.indexOf(new AudioItem("T1", "T1", "t1.wav", AudioItem.TrackType.ASSET)));
        assertTrue(AudioItem.areSameTrack(null, null));
        assertFalse(AudioItem.areSameTrack(null, renamed));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTracksModesAndOrder() throws Exception {
        // The part of the id before the slash becomes the loaded folder, here Audio539249.
        Playlist playlist = tracks("Audio539249/playlist_0", 4);
        playlist.getItem(0).artist = "Artist";
        playlist.setCurrentIndex(1);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.writeFile(context, "list.json");
        // writeFile finishes before it returns, so the saver is no longer running.
        assertFalse(saver.isRunning());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "list.json");
        Playlist loaded = loader.readPlaylist(context);
        assertEquals(context.getFileStreamPath("list.json").lastModified(), loader.lastModified);
        assertEquals("Audio539249", loaded.folder);
        assertEquals("Owner", loaded.ownerClassName);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // Shuffled order, current index, repeat mode and per-item fields survive the round trip,
        // and an unset artist stays null.
        assertTrue(loaded.hasSameOrder(playlist));
        for (int i = 0; i < 4; i++) assertTrue(loaded.getItem(i).isSameTrack(playlist.getItem(i)));
        assertEquals("Artist", loaded.getItem(0).artist);
        assertNull(loaded.getItem(1).artist);
    }

    @Test
    public void missingAndBrokenFilesFailTheLoader() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.readFile(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON is valid but carries a track type that readPlaylist rejects, while readFile
            // accepts it.
            out.write("{\"items\":[{\"uri\":\"a\",\"type\":\"VIDEO\"}]}".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        loader.readFile(context, "broken.json");
        try {
            loader.readPlaylist(context);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void buildReadsFeedsOnTheServerOfTheSetting() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/feed.xml", "application/rss+xml", "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                    + "<channel><title>Cast</title><item><title>Notes</title></item>"
                    + "<item><title>One</title><description>First</description><itunes:author>Ann</itunes:author>"
                    + "<pubDate>Tue, 05 Mar 2024 10:00:00 GMT</pubDate><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>");
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(Playlist.SERVER_URL_SETTING, server.url("")).commit();
            // Paths that start with "/" resolve against the server setting, so "/live" becomes
            // server.url("/live").
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).addTracks(
                    new String[] {"/live", "/feed.xml"}, new String[] {"Live", "Feed"}, new String[] {"", ""},
                    new String[] {"LIVE_STREAM", "FEED"});
            Playlist playlist = builder.build();

            // A builder made from a context records the context's class as the owner.
            assertEquals(context.getClass().getName(), playlist.ownerClassName);
            // The feed item without an enclosure ("Notes") is dropped, so the feed yields one
            // episode and the size is 2.
            assertEquals(2, playlist.size());
            assertEquals(server.url("/live"), playlist.getTrackUri(0));
            assertTrue(playlist.getItem(0).type.isLiveStream());
            AudioItem episode = playlist.getItem(1);
            assertTrue(episode.isSameTrack(new AudioItem("One", "First", "http://h/1.mp3", AudioItem.TrackType.FILE)));
            // The artist comes from itunes:author, the album from the channel title and the year
            // from pubDate.
            assertEquals("Ann Cast 2024", episode.artist + " " + episode.album + " " + episode.year);
            assertTrue(Playlist.isExpandable(context, R.array.Audio539249_track_types, R.array.Audio539249_track_files));

            Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("a/b", null).addTracks(
                    new String[] {"/gone.xml"}, new String[] {""}, new String[] {""}, new String[] {"FEED"});
            // A feed path the server answers with 404 makes build return null and leaves the
            // builder idle.
            assertNull(missing.build());
            assertFalse(missing.isCancelled() || missing.isRunning() || missing.isPending());
        }
    }

    @Test
    public void audioItemTravelsInABundle() {
        AudioItem item = new AudioItem("T", "D", "http://h/a.mp3", AudioItem.TrackType.LIVE_STREAM);
        item.year = "2020";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        // Writing the bundle to a Parcel and reading it back with AudioItem's class loader
        // exercises its Parcelable form.
        bundle.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem back = read.getParcelable("item");
        assertTrue(back.isSameTrack(item));
        assertEquals("2020", back.year);
        assertNull(back.artist);
        // An http uri of type LIVE_STREAM counts as remote and shareable, and not as an asset.
        assertTrue(back.isRemote() && back.isShareableLink() && !back.isAsset());
    }
}
