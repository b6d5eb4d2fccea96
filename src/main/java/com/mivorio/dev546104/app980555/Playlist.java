/*
 * Holds one screen's ordered tracks with the playback position and modes, and builds, saves and
 * restores such lists. PlaylistBuilder collects parallel string arrays of files, titles,
 * descriptions and track types. Its build() turns each entry into an AudioItem, fetches and
 * unfolds RSS feeds over HTTP, and hands the items and all metadata to the package-private
 * constructor. next() and previous() walk playOrder(), which is the identity sequence unless
 * SHUFFLE mode holds a dealt order of matching length. PlaylistLoader stores items, modes, current
 * index and shuffle order as JSON in private app storage, and readFile must run before
 * readPlaylist parses the text it kept.
 */
package com.mivorio.dev546104.app980555;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current track, repeat and shuffle modes. The id reads
 * "folder/name": the folder under assets/ that holds the list's asset tracks, then the list's name.
 */
public class Playlist {

	/**
	 * Read by next(): OFF stops after the last track of the play order, ONE_TRACK keeps the
	 * current track on an automatic advance, and ALL_TRACKS wraps to the first track of the order.
	 */
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * SHUFFLE changes the play order only once shuffle() has dealt an order whose length matches
	 * the item count; until then playOrder() stays sequential.
	 */
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** MANUAL is the user's next; AUTOMATIC follows the end of a track. */
	public enum AdvanceReason {
		MANUAL, AUTOMATIC
	}

	/**
	 * The only value; build() copies it onto the list, but PlaylistLoader does not save it.
	 */
	public enum PlaylistSource {
		AUTOMATIC
	}

	/** The setting that holds the address of the audio server; R.string.audio_server_url is its default. */
	static final String SERVER_URL_SETTING = "audio_server_url";

	/**
	 * The audio server's address, read from the setting by each builder made from a Context. Track
	 * array entries that start with "/" are paths on this server.
	 */
	static volatile String serverUrl;

	/**
	 * isSameList compares lists by this value and PlaylistLoader saves it; when it is null a list
	 * matches only itself.
	 */
	public final String id;
	public final String folder;
	public String ownerClassName;
	public PlaylistSource source;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track. setCurrentIndex stores any value unchecked, while getItem and
	 * getCurrentItem return null for an index out of range.
	 */
	int currentIndex = -1;
	public long lastUpdated;
	/** The entries the list was built from, before expansion. */
	public String[] files, titles, descriptions, trackTypes;
	/**
	 * build() copies these and the fields below from the builder, but PlaylistLoader neither
	 * writes nor reads them, so a reloaded list has them null.
	 */
	public String sessionInfo, sessionOptKey1, sessionOptKey2, sessionOptKey3;
	public String info, extras, details, options;
	public String description, author, link, imageUrl, subtitle, category;

	/**
	 * Kept as the list passed to the constructor, not copied; both the builder and the loader pass
	 * a freshly made list.
	 */
	private final List<AudioItem> items;
	/** The play order of item indexes while shuffling; null until shuffle() is first called. */
	private int[] order;

	Playlist(String id, String ownerClassName, List<AudioItem> items) {
		this.id = id;
		// Everything before the last slash: "a/b/name" gives "a/b". An id with no slash, or whose
		// only slash comes first as in "/name", gives null.
		this.folder = id != null && id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : null;
		this.ownerClassName = ownerClassName;
		this.items = items;
	}

	/** True when the types array holds a feed entry with an address. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		// Only indexes present in both arrays are checked, and a FEED entry with an empty file
		// string does not count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.FEED.name().equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/** Called by the screens before they compare their list with the service's; nothing to check yet. */
	public static void checkConsistency() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The track's uri, which also keys it in the audio cache. */
	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Returns the first match, decided by AudioItem.isSameTrack rather than by object
			// identity.
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, so it gives -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same list, by id, even as another object (reloaded or expanded). */
	public boolean isSameList(Playlist other) {
		// With a null id, only the very same object counts as the same list.
		return other == this || (other != null && id != null && id.equals(other.id));
	}

	public boolean isSameInstance(Object other) {
		return other == this;
	}

	/** Both lists would play their tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// Compares playOrder() results, so two unshuffled lists of equal size match even with
		// different tracks, and a shuffled list matches only an identical order.
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	private int[] playOrder() {
		// Returns the stored array itself when shuffling with an order of the current size;
		// otherwise it returns a fresh 0..n-1 sequence. An order left from another item count is
		// ignored: a 4-entry order on a 5-item list plays sequentially.
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
			return order;
		}
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++) {
			sequence[i] = i;
		}
		return sequence;
	}

	/** Deals a new random play order that starts with the current track. */
	public void shuffle() {
		// Clearing order first makes playOrder() return a fresh identity sequence, so each shuffle
		// starts from 0..n-1 and never changes the previous order's array.
		order = null;
		int[] shuffled = playOrder();
		Random random = new Random();
		// Fisher-Yates shuffle: each position i, from the end down, swaps with a random j in 0..i,
		// so every permutation is equally likely.
		for (int i = shuffled.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = shuffled[i];
			shuffled[i] = shuffled[j];
			shuffled[j] = swap;
		}
		// Moves the current track to the front so play goes on from it. With currentIndex 2, the
		// dealt order [1,2,0] becomes [2,1,0]. With currentIndex -1 nothing matches and the order
		// stays as dealt.
		for (int i = 0; i < shuffled.length; i++) {
			if (shuffled[i] == currentIndex) {
				shuffled[i] = shuffled[0];
				shuffled[0] = currentIndex;
			}
		}
		// Stored even in SEQUENTIAL mode; it only takes effect once shuffleMode is SHUFFLE.
		order = shuffled;
	}

	/**
	 * Moves to the next track in play order. ONE_TRACK repeats the track when it ends; at the end of
	 * the order ALL_TRACKS or a MANUAL step starts over, else there is no next track.
	 *
	 * @return false when there is no next track
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		// On an automatic advance under ONE_TRACK, currentIndex stays unchanged and true tells the
		// caller to replay it. A manual step, or a list with no valid current track, falls through
		// to normal stepping.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
			return true;
		}
		int[] sequence = playOrder();
		// A currentIndex of -1, or one missing from the order, gives position -1, so the next
		// track is sequence[0], the start of the play order.
		int position = positionOf(sequence, currentIndex);
		if (position + 1 < sequence.length) {
			currentIndex = sequence[position + 1];
		} else if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
			currentIndex = sequence[0];
		} else {
			return false;
		}
		return true;
	}

	/** Moves to the previous track in play order, from the first to the last. */
	public void previous() {
		int[] sequence = playOrder();
		if (sequence.length > 0) {
			int position = positionOf(sequence, currentIndex);
			// From position 0, or when the current track is not in the order (position -1), this
			// wraps to the last entry. With order [2,0,1] and current 2, it moves to 1.
			currentIndex = sequence[position > 0 ? position - 1 : sequence.length - 1];
		}
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist from the four track arrays. Feed entries are read over HTTP and replaced by
	 * their episodes, so build() of a list with feeds belongs on a worker thread.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String ownerClassName;
		public PlaylistSource source;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/**
		 * build() checks it against the built items and turns an index out of range into -1.
		 */
		public int currentIndex = -1;
		public long lastUpdated;
		/**
		 * Start empty so addTracks can append. The four arrays are parallel, and build() reads
		 * every index of files from all four, so the others must be at least as long.
		 */
		public String[] files = {}, titles = {}, descriptions = {}, trackTypes = {};
		public String sessionInfo, sessionOptKey1, sessionOptKey2, sessionOptKey3;
		public String info, extras, details, options;
		public String description, author, link, imageUrl, subtitle, category;

		/**
		 * Uses PlaylistLoader's state values. setState never leaves CANCELLED, so a cancel() from
		 * another thread stays in force.
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** A builder for the given screen, which owns the list; it reads the audio server setting. */
		public PlaylistBuilder(Context context) {
			this(null, context.getClass().getName());
			// Writes the shared static serverUrl, so the latest Context-made builder sets the
			// prefix for every later build(). A saved setting wins over the resource default.
			serverUrl = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(SERVER_URL_SETTING, context.getString(R.string.audio_server_url));
		}

		public PlaylistBuilder(String id, String ownerClassName) {
			this.id = id;
			this.ownerClassName = ownerClassName;
		}

		/** Adds the tracks of the four array resources. */
		public PlaylistBuilder loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Appends to the arrays already held; they stay parallel only if each call passes
			// arrays of equal length.
			return setEntries(join(this.files, files), join(this.titles, titles),
					join(this.descriptions, descriptions), join(this.trackTypes, types));
		}

		/** Replaces the entries the list is built from. */
		public PlaylistBuilder setEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = types;
			return this;
		}

		private static String[] join(String[] first, String[] second) {
			// With a first array of 2 entries and a second of 3, the result has 5 entries, and the
			// second array fills positions 2 to 4. A null first array counts as empty.
			String[] joined = Arrays.copyOf(first == null ? new String[0] : first, (first == null ? 0 : first.length) + second.length);
			System.arraycopy(second, 0, joined, joined.length - second.length, second.length);
			return joined;
		}

		public void cancel() {
			state = PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.READING;
		}

		private void setState(PlaylistLoader.LoaderState newState) {
			if (state != PlaylistLoader.LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/** @return the playlist, or null when cancelled or when a feed can't be read */
		public Playlist build() {
			// Set up front so isRunning() is true for the whole build, feed downloads included.
			setState(PlaylistLoader.LoaderState.READING);
			List<AudioItem> items = new ArrayList<>();
			// The cancel check runs once per entry, so a feed that is already being read finishes
			// before the loop stops.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				// An unknown type name throws IllegalArgumentException, which is not caught here.
				AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
				// Only entries starting with "/" get the server prefix, and only once serverUrl is
				// set: "/a.mp3" becomes serverUrl + "/a.mp3", while an asset name or a full URL is
				// kept as it is.
				String uri = files[i].startsWith("/") && serverUrl != null ? serverUrl + files[i] : files[i];
				if (type != AudioItem.TrackType.FEED) {
					items.add(new AudioItem(titles[i], descriptions[i], uri, type));
					continue;
				}
				try {
					// The feed entry's own title and description are not used; its episodes are
					// appended at this point of the list, in feed order.
					readFeed(uri, items);
				} catch (IOException | XmlPullParserException e) {
					e.printStackTrace();
					// Any feed failure discards the whole list, not just that feed.
					setState(PlaylistLoader.LoaderState.FAILED);
					return null;
				}
			}
			// Whether the cancel came during the loop or ended it early, the result is null rather
			// than a partial list.
			if (isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(id, ownerClassName, items);
			playlist.source = source;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// An index of 5 with three built items becomes -1.
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			playlist.lastUpdated = lastUpdated;
			playlist.files = files;
			playlist.titles = titles;
			playlist.descriptions = descriptions;
			playlist.trackTypes = trackTypes;
			playlist.sessionInfo = sessionInfo;
			playlist.sessionOptKey1 = sessionOptKey1;
			playlist.sessionOptKey2 = sessionOptKey2;
			playlist.sessionOptKey3 = sessionOptKey3;
			playlist.info = info;
			playlist.extras = extras;
			playlist.details = details;
			playlist.options = options;
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.subtitle = subtitle;
			playlist.category = category;
			// Ignored if cancel() came in meanwhile, though the list is still returned.
			setState(PlaylistLoader.LoaderState.DONE);
			return playlist;
		}

		/**
		 * Adds the episodes of an RSS 2.0 feed: each item with an enclosure becomes a FILE track, with
		 * the item's author as artist, the channel's title as album and the year of its pubDate.
		 */
		private static void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
				// Only codes from 400 up are rejected, with the code and the feed address in the
				// message; any lower code goes on to be parsed.
				if (connection.getResponseCode() >= 400) {
					throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
				}
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take the encoding from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				String channelTitle = null;
				AudioItem episode = null;
				// One pass over the parser events: episode is non-null only between an item's
				// start and end tags, and tags outside items are ignored except the first title.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					String name = parser.getName();
					// An item is kept only if an enclosure gave it a url; items without one are
					// dropped.
					if (event == XmlPullParser.END_TAG && "item".equals(name)) {
						if (episode.uri != null) {
							items.add(episode);
						}
						episode = null;
					} else if (event != XmlPullParser.START_TAG) {
						continue;
					} else if ("item".equals(name)) {
						episode = new AudioItem("", "", null, AudioItem.TrackType.FILE);
						episode.album = channelTitle;
					} else if ("title".equals(name) && episode == null && channelTitle == null) {
						channelTitle = parser.nextText();
					} else if (episode == null) {
						continue;
					} else if ("title".equals(name)) {
						episode.title = parser.nextText();
					} else if ("description".equals(name)) {
						episode.description = parser.nextText();
					} else if ("enclosure".equals(name)) {
						episode.uri = parser.getAttributeValue(null, "url");
					} else if ("author".equals(name) || name.endsWith(":author")) {
						episode.artist = parser.nextText();
					} else if ("pubDate".equals(name)) {
						// Takes the first standalone run of four digits in the date text, or null
						// when there is none.
						Matcher year = Pattern.compile("\\b\\d{4}\\b").matcher(parser.nextText());
						episode.year = year.find() ? year.group() : null;
					}
				}
			} finally {
				// Runs on every path, including errors raised while parsing.
				connection.disconnect();
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder. The state may be set to
	 * CANCELLED from another thread; it then stays so.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, READING, WRITING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public and volatile so another thread can set CANCELLED. Only setState keeps CANCELLED
		 * in force; a direct write can still change it.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** The file's last-modified time, in milliseconds since the epoch. */
		public long lastModified;

		/**
		 * playlist is set only by the saving constructor and used by writeFile; json is filled by
		 * readFile and parsed by readPlaylist.
		 */
		private Playlist playlist;
		private String json;

		public PlaylistLoader() {
		}

		/** A loader that saves the playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isReading() {
			return state == LoaderState.READING;
		}

		public boolean isWriting() {
			return state == LoaderState.WRITING;
		}

		public boolean isRunning() {
			return isReading() || isWriting();
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED) {
				state = newState;
			}
		}

		/** Reads the file; a missing one throws FileNotFoundException. */
		public void readFile(Context context, String fileName) throws IOException {
			setState(LoaderState.READING);
			// openFileInput throws FileNotFoundException, an IOException, for a missing file, so
			// that case also ends in FAILED.
			try (InputStream in = context.openFileInput(fileName)) {
				lastModified = context.getFileStreamPath(fileName).lastModified();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops the copy early; json then holds only the bytes read so far, and
				// the state stays CANCELLED.
				for (int count; (count = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, count);
				}
				// UTF-8, the same charset writeFile uses.
				json = bytes.toString("UTF-8");
				setState(LoaderState.DONE);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist of the file that readFile read. */
		public Playlist readPlaylist(Context context) throws IOException {
			// Needs readFile to have run first, because it parses the kept text; it neither
			// touches the file nor changes state.
			try {
				JSONObject object = new JSONObject(json);
				JSONArray array = object.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject entry = array.getJSONObject(i);
					// uri and type are required for each item; title and description default to
					// empty strings.
					AudioItem item = new AudioItem(entry.optString("title"), entry.optString("description"),
							entry.getString("uri"), AudioItem.TrackType.valueOf(entry.getString("type")));
					// A missing artist, album or year stays null.
					item.artist = entry.optString("artist", null);
					item.album = entry.optString("album", null);
					item.year = entry.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(object.optString("id", null), object.optString("ownerClassName", null), items);
				// Taken as stored, with no range check against the items.
				loaded.currentIndex = object.optInt("currentIndex", -1);
				// valueOf throws IllegalArgumentException for an unknown mode name, which is
				// caught below along with the JSON errors.
				loaded.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
				// Restored as saved; playOrder() ignores it if its length differs from the item
				// count.
				JSONArray order = object.optJSONArray("order");
				if (order != null) {
					loaded.order = new int[order.length()];
					for (int i = 0; i < loaded.order.length; i++) {
						loaded.order[i] = order.getInt(i);
					}
				}
				return loaded;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist file", e);
			}
		}

		/** Writes the playlist given to the constructor. */
		public void writeFile(Context context, String fileName) throws IOException {
			setState(LoaderState.WRITING);
			// MODE_PRIVATE replaces any existing file of that name.
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONArray items = new JSONArray();
				// Needs the saving constructor, which is the only place playlist gets set.
				for (AudioItem item : playlist.items) {
					// put with a null value leaves the key out. A null artist, album or year
					// therefore reads back as null, and a null title or description reads back as
					// an empty string.
					items.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				// Only these fields and the shuffle order are saved; source, lastUpdated,
				// playerState, the entry arrays and the text fields are not.
				JSONObject object = new JSONObject().put("id", playlist.id).put("ownerClassName", playlist.ownerClassName)
						.put("currentIndex", playlist.currentIndex).put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name()).put("items", items);
				// Saved whenever an order has been dealt, even in SEQUENTIAL mode.
				if (playlist.order != null) {
					JSONArray order = new JSONArray();
					for (int index : playlist.order) {
						order.put(index);
					}
					object.put("order", order);
				}
				out.write(object.toString().getBytes("UTF-8"));
				setState(LoaderState.DONE);
			} catch (JSONException | IOException e) {
				setState(LoaderState.FAILED);
				// A JSON error is passed on wrapped in an IOException, and an IOException is
				// rethrown as it is.
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}
}
