/*
 * Holds a named track list together with the current position, a play order made of indexes into
 * that list, and option flags. PlaylistLoader writes these fields to a private app file in one
 * fixed order and reads them back in the same order; the public constructor then builds a Playlist
 * from a loaded loader. PlaylistExpander copies the list and order, appends new tracks, extends
 * the order with their indexes, and builds a fresh Playlist through the private constructor. Each
 * helper keeps a volatile state that another thread can read, or set to CANCELLED, to stop its
 * per-track loop early.
 */
package com.solreren.nu1.barakataala;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named list of tracks with the current track, the play order (track indexes) and option flags.
 * {@link PlaylistLoader} reads and writes it, {@link PlaylistExpander} builds a longer one.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final List<AudioItem> tracks;
    /**
     * Position is the only field that can change after construction.
     */
    public int position;
    /**
     * Each entry is an index into tracks, so the order can list tracks in any sequence without
     * moving them in the list.
     */
    public final int[] order;
    public final int options;

    /**
     * The list and array are stored as given, not copied, so a Playlist shares them with the
     * loader or expander that handed them over.
     */
    private Playlist(String id, String name, List<AudioItem> tracks, int position, int[] order, int options) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.position = position;
        this.order = order;
        this.options = options;
    }

    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.tracks, loader.position, loader.order, loader.options);
    }

    /**
     * Loads a playlist file, or writes one. The file holds the time of saving, the id, name,
     * position and options, the tracks (location, title, description, type each) and the order.
     */
    public static class PlaylistLoader {
        /**
         * Load moves the state from PENDING to RUNNING, then to DONE, or to ERROR on an
         * IOException; CANCELLED is set only from outside, and load leaves it in place.
         */
        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Volatile so that a cancel written on another thread is seen by the loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long savedTime;
        private String id;
        private String name;
        private List<AudioItem> tracks;
        private int position;
        private int[] order;
        private int options;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            name = playlist.name;
            tracks = playlist.tracks;
            position = playlist.position;
            order = playlist.order;
            options = playlist.options;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the file that {@link #write} made; a missing file throws FileNotFoundException.
         * Stops early once cancelled.
         */
        public void load(Context context, String filename) throws IOException {
            // This overwrites a cancel set before the call, so only a cancel made during the track
            // loop, or after it, has any effect.
            state = LoaderState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Fields are read in exactly the order that write emits them; changing one side
                // without the other misreads every later value.
                savedTime = in.readLong();
                id = in.readUTF();
                name = in.readUTF();
                position = in.readInt();
                options = in.readInt();
                int count = in.readInt();
                tracks = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // The check runs once before each track; an early return leaves only the
                    // tracks read so far, and order keeps its earlier value, which is null for a
                    // fresh loader.
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // The order length is read separately, so it need not equal the track count.
                order = new int[in.readInt()];
                for (int i = 0; i < order.length; i++) {
                    order[i] = in.readInt();
                }
            } catch (IOException ex) {
                // This covers FileNotFoundException from openFileInput and EOFException from a
                // truncated file; the state is recorded first, then the exception is rethrown to
                // the caller.
                state = LoaderState.ERROR;
                throw ex;
            }
            // A cancel that arrives after the loops leaves the state CANCELLED rather than DONE.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The stream is neither flushed nor closed here, so the caller owns it; writeUTF throws on
         * a null string and on one longer than 65535 encoded bytes.
         */
        public void write(DataOutputStream out) throws IOException {
            // The save time is updated before anything is written, so it changes even if a later
            // write fails.
            savedTime = System.currentTimeMillis();
            out.writeLong(savedTime);
            out.writeUTF(id);
            out.writeUTF(name);
            out.writeInt(position);
            out.writeInt(options);
            out.writeInt(tracks.size());
            for (AudioItem track : tracks) {
                out.writeUTF(track.location);
                out.writeUTF(track.title);
                out.writeUTF(track.description);
                out.writeUTF(track.type);
            }
            out.writeInt(order.length);
            for (int index : order) {
                out.writeInt(index);
            }
        }
    }

    /**
     * Builds a new playlist from the given tracks, position, order and options plus the tracks
     * that {@link #addTracks} appends; the playlist they came from stays as it was.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Callers fill these public fields before calling addTracks; tracks starts empty and order
         * starts with length zero.
         */
        public List<AudioItem> tracks = new ArrayList<>();
        public int position;
        public int[] order = new int[0];
        public int options;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * The four arrays are parallel, and each of the last three must be at least as long as
         * files; work happens on copies, so the list and array already held, which may be shared
         * with a Playlist, are never modified.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            List<AudioItem> all = new ArrayList<>(tracks);
            // Arrays.copyOf pads the array with zeros, and the loop overwrites each new slot.
            int[] newOrder = Arrays.copyOf(order, order.length + files.length);
            for (int i = 0; i < files.length; i++) {
                // A cancel mid-loop drops both copies, so tracks and order stay exactly as they
                // were.
                if (isCancelled()) {
                    return this;
                }
                // With 3 existing tracks and order {2,0,1}, adding 2 files gives order
                // {2,0,1,3,4}.
                newOrder[order.length + i] = all.size();
                all.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // The state stays RUNNING here; only build moves it to DONE.
            tracks = all;
            order = newOrder;
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        public Playlist build() {
            // Once cancelled, the expander never reaches DONE.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.DONE;
            return new Playlist(id, name, tracks, position, order, options);
        }
    }
}
