package com.mivorio.dev661033.app662325;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the playlist's asset folder and its shuffle and
 * repeat modes. Playlists come from a PlaylistExpander (built from the track arrays) or a
 * PlaylistLoader (read back from a saved JSON file).
 */
public class Playlist {

	/**
	 * OFF stops after the last track, ONE_TRACK replays a track that finished, and ALL_TRACKS
	 * wraps around at both ends.
	 */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/**
	 * Saved by name and read back with valueOf, so renaming a constant makes older files fail to
	 * load.
	 */
	public enum PlaylistSource { AUTOMATIC }

	/** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final String TAG = "Playlist";
	/**
	 * One generator shared by every playlist's shuffle().
	 */
	private static final Random random = new Random();

	public String id;
	public String title;
	public String folder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The order of play under SHUFFLE, as positions in items; the list itself keeps its order. */
	private List<Integer> shuffled;
	/**
	 * -1 means there is no current track. setCurrentIndex does not check the range, so this can
	 * point outside items.
	 */
	private int currentIndex;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		// An empty list starts with no current track.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** True when a track type in the arrays is a playlist, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] trackTypes = resources.getStringArray(trackTypesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array, so a track type without a matching file is not counted.
		for (int i = 0; i < trackTypes.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(trackTypes[i]) == AudioItem.TrackType.PLAYLIST)
				return true;
		}
		return false;
	}

	/** Called before playlists are compared. Playlists share no state, so there is nothing to do. */
	public static void prepare() {
	}

	public AudioItem getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// No range check; getCurrentItem then returns null for an index outside the list.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The current item, or null when the index points at no item. */
	public AudioItem getCurrentItem() {
		return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
	}

	/** The uri of the item at index, the key the cache uses. */
	public String getUri(int index) {
		return items.get(index).uri;
	}

	/** The index of the same item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item))
				return i;
		}
		return -1;
	}

	/** The index of the first item with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri never matches, not even an item whose uri is null.
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track. A finished track is played again under ONE_TRACK. After the last
	 * track ALL_TRACKS goes back to the first; otherwise a manual move stays on the last track and
	 * a finished list has no current track (-1). Next, first and last are those of the order of play.
	 */
	public void advance(AdvanceReason reason) {
		if (items.isEmpty())
			return;
		// Only a track that played to its end repeats; a manual next still moves on under
		// ONE_TRACK.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		List<Integer> order = playOrder();
		// A current index missing from the order, such as -1, gives position -1, so the next track
		// is the first of the order.
		int position = order.indexOf(currentIndex);
		// Example: with order [2, 0, 1] and current 0, position is 1, so next is 1. From 1
		// (position 2), ALL_TRACKS goes to 2.
		if (position + 1 < items.size())
			currentIndex = order.get(position + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order.get(0);
		else if (reason == AdvanceReason.COMPLETED)
			currentIndex = -1;
	}

	/** Moves to the previous track; before the first, ALL_TRACKS goes to the last one. */
	public void previous() {
		if (items.isEmpty())
			return;
		List<Integer> order = playOrder();
		// Position -1 or 0 counts as the first track: ALL_TRACKS goes to the last, otherwise to
		// the first of the order.
		int position = order.indexOf(currentIndex);
		if (position > 0)
			currentIndex = order.get(position - 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order.get(items.size() - 1);
		else
			currentIndex = order.get(0);
	}

	/** Gives the tracks a random order of play; the list, its positions and the current track stay. */
	public void shuffle() {
		// A new random order on every call. currentIndex stays, so the next track is whatever
		// follows it in the new order.
		shuffled = listOrder();
		Collections.shuffle(shuffled, random);
	}

	/** The order next and previous follow: under SHUFFLE the one shuffle() made, else the list's. */
	private List<Integer> playOrder() {
		// The first move under SHUFFLE makes the order. It stays until shuffle() runs again, even
		// across a switch to SEQUENTIAL and back.
		if (shuffleMode == ShuffleMode.SHUFFLE && shuffled == null)
			shuffle();
		return shuffleMode == ShuffleMode.SHUFFLE ? shuffled : listOrder();
	}

	private List<Integer> listOrder() {
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
		return order;
	}

	/** The same logical playlist: the same id. */
	public boolean isSameAs(Playlist other) {
		// Two playlists without an id are never the same, even when they are one object.
		return other != null && id != null && id.equals(other.id);
	}

	/** The very same object. */
	public boolean matches(Object other) {
		return this == other;
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// Only the items are compared; id, modes and current index are not.
		if (other == null || other.items.size() != items.size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Builds a playlist from the four parallel track arrays (files, titles, descriptions, track
	 * types). build() expands each playlist-type entry into the tracks of the M3U list at its url;
	 * a list that cannot be read adds no tracks.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String folder;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> entries = new ArrayList<>();
		/**
		 * Volatile so that a cancel() from another thread is seen by the loops in build() and
		 * readList().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

		/** The activities' expander; the tracks come from fromResources. */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Every other array must be at least as long as files, or this throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++) {
				// Artist, album and year start empty; only the read M3U entries and saved files
				// carry more.
				entries.add(new AudioItem(files[i], AudioItem.TrackType.parse(trackTypes[i]), titles[i], descriptions[i], "", "", ""));
			}
			return this;
		}

		/** The playlist, or null when cancelled. */
		public Playlist build() {
			if (state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			state = PlaylistLoader.LoaderState.RUNNING;
			List<AudioItem> items = new ArrayList<>();
			for (AudioItem entry : entries) {
				if (entry.type == AudioItem.TrackType.PLAYLIST) {
					try {
						readList(entry, items);
					} catch (IOException e) {
						Log.w(TAG, "Cannot read playlist " + entry.uri, e);
					}
				} else {
					items.add(entry);
				}
				// Checked after each entry, so a cancel during a slow read gives null rather than
				// a partial playlist.
				if (state == PlaylistLoader.LoaderState.CANCELLED)
					return null;
			}
			Playlist playlist = new Playlist(items);
			playlist.id = id;
			playlist.title = title;
			playlist.folder = folder;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (state != PlaylistLoader.LoaderState.CANCELLED)
				state = PlaylistLoader.LoaderState.DONE;
			return playlist;
		}

		/**
		 * Adds the entries of the M3U list at entry.uri. An #EXTINF line gives the next entry's
		 * title; its length -1 marks a live stream, any other a remote file. A line that is not a
		 * valid address is skipped.
		 */
		private void readList(AudioItem entry, List<AudioItem> items) throws IOException {
			// Relative lines in the list are resolved against the list's own url. A bad url throws
			// MalformedURLException, an IOException that build() logs.
			URL base = new URL(entry.uri);
			HttpURLConnection connection = HttpUtils.openConnection(entry.uri, null, null, 15000, 15000);
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String line;
				String itemTitle = null;
				boolean live = false;
				// A cancel stops reading; build() then returns null at its next check.
				while ((line = reader.readLine()) != null && state != PlaylistLoader.LoaderState.CANCELLED) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// "#EXTINF:" is 8 characters long. Example: "#EXTINF:-1,Radio" gives the
						// length "-1" (live) and the title "Radio".
						String length = comma < 0 ? line.substring(8) : line.substring(8, comma);
						live = length.trim().startsWith("-");
						itemTitle = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						try {
							items.add(new AudioItem(new URL(base, line).toString(),
									live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE,
									itemTitle != null ? itemTitle : entry.title, entry.description, "", "", ""));
						} catch (MalformedURLException e) {
							Log.w(TAG, "Skipped " + line + " in playlist " + entry.uri, e);
						}
						// The title and the live flag apply to the next address only.
						itemTitle = null;
						live = false;
					}
				}
			} finally {
				connection.disconnect();
			}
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
			return state == PlaylistLoader.LoaderState.RUNNING;
		}
	}

	/**
	 * Reads a playlist from, or writes one to, a JSON file in the app's private files. load reads
	 * the file and its save time (timestamp) and build makes the playlist, so the caller can reject
	 * a stale file before its items are taken.
	 */
	public static class PlaylistLoader {
		/** State of a PlaylistLoader or PlaylistExpander run. */
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile for a cancel from another thread. setState never moves it away from CANCELLED.
		 */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		/** A loader that saves this playlist. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED)
				state = newState;
		}

		/** Reads the file; a file that is missing throws FileNotFoundException, a broken one IOException. */
		public void load(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
				try {
					char[] buffer = new char[4096];
					int n;
					// The cancel flag is checked after each 4096-character chunk.
					while ((n = reader.read(buffer)) > 0 && state != LoaderState.CANCELLED)
						text.append(buffer, 0, n);
				} finally {
					reader.close();
				}
				// A cancelled load leaves json null and timestamp unset.
				if (state == LoaderState.CANCELLED)
					return;
				json = new JSONObject(text.toString());
				// The timestamp is required; a file without it fails with a JSONException,
				// rethrown as an IOException.
				timestamp = json.getLong("timestamp");
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				// JSON errors reach the caller as IOException, so one catch handles a missing file
				// and a broken one.
				throw new IOException(filename + ": " + e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load. */
		public Playlist build(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					// uri and type are required; the other fields read as "" when absent.
					items.add(new AudioItem(item.getString("uri"), AudioItem.TrackType.parse(item.getString("type")),
							item.optString("title"), item.optString("description"), item.optString("artist"),
							item.optString("album"), item.optString("year")));
				}
				Playlist result = new Playlist(items);
				// Missing fields stay null. save() omits null values, because JSONObject.put with
				// null removes the key.
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.folder = json.optString("folder", null);
				// An unknown name makes valueOf throw IllegalArgumentException, which is rethrown
				// below as an IOException.
				result.source = json.has("source") ? PlaylistSource.valueOf(json.getString("source")) : null;
				result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
				result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
				// A saved index outside the list leaves the constructor's 0 or -1.
				if (result.isValidIndex(json.optInt("currentIndex", -1)))
					result.currentIndex = json.getInt("currentIndex");
				// Restores the saved order of play. Without it, a new order is made on the next
				// move under SHUFFLE.
				JSONArray order = json.optJSONArray("order");
				if (order != null) {
					result.shuffled = new ArrayList<>();
					for (int i = 0; i < order.length(); i++)
						result.shuffled.add(order.getInt(i));
				}
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				setState(LoaderState.FAILED);
				throw new IOException("Bad playlist: " + e.getMessage(), e);
			}
		}

		/** Writes the playlist with the current time as its timestamp. */
		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					// The type is written in lower case and read back through TrackType.parse.
					array.put(new JSONObject().put("uri", item.uri).put("type", item.type.name().toLowerCase(java.util.Locale.ROOT))
							.put("title", item.title).put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year));
				}
				// Set before the write, so after a successful save the caller can read the stored
				// save time here.
				timestamp = System.currentTimeMillis();
				JSONObject object = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
						.put("title", playlist.title).put("folder", playlist.folder)
						.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("items", array);
				if (playlist.source != null)
					object.put("source", playlist.source.name());
				if (playlist.shuffled != null)
					object.put("order", new JSONArray(playlist.shuffled));
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(object.toString(1).getBytes("UTF-8"));
				} finally {
					out.close();
				}
				setState(LoaderState.DONE);
			} catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e.getMessage(), e);
			} catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
