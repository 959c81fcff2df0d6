/*
 * Models a playlist and the two ways to get one: PlaylistStore reads and writes a private escaped
 * text file, and PlaylistExpander builds one from parallel arrays. Both keep a volatile state that
 * another thread can set to CANCELLED. Their worker loops check that state as they go and then
 * return nothing usable. A store must reach LOADED, and an expander must produce tracks, before a
 * Playlist can be taken from it.
 */
package com.ixrorel.jordandev;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore loads and saves it as a private file, PlaylistExpander
 * builds it from resource arrays. Both run on the manager's worker thread while their state may be
 * set to cancelled from the main thread, so they check it as they go.
 */
public class Playlist
{
    public final String id;
    public final String name;
    public String title;
    public String annotation;
    public String creator;
    public String info;
    /**
     * The list stays mutable even though the field is final. Load and expand add to it directly.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * A track of the playlist
     */
    public static class Track
    {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes a playlist from a loaded store
     *
     * @param store a store in state LOADED
     * @param context the context of the caller
     */
    public Playlist(PlaylistStore store, Context context)
    {
        // store.playlist must be non-null, which holds once the store is LOADED. Track objects are
        // shared with the store's playlist, not copied.
        this(store.playlist.id, store.playlist.name);
        title = store.playlist.title;
        annotation = store.playlist.annotation;
        creator = store.playlist.creator;
        info = store.playlist.info;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Loads and saves a playlist as a private file of UTF-8 lines: a header "PLAYLIST 1" TAB
     * loadedAtMillis, then id, name, title, annotation, creator and info, then one line per track
     * with file, title, description and type. Fields are separated by tabs, and a backslash,
     * tab, newline or carriage return in a field is written as \\, \t, \n or \r. A null field is
     * written as an empty one.
     */
    public static class PlaylistStore
    {
        public enum LoadState { QUEUED, RUNNING, LOADED, FAILED, CANCELLED }

        private static final String FORMAT = "PLAYLIST 1";

        /**
         * This is volatile because another thread may set it to CANCELLED while load runs on the
         * worker thread.
         */
        public volatile LoadState state = LoadState.QUEUED;
        // Time the playlist was saved, kept in the file
        public long loadedAtMillis;
        private Playlist playlist;

        public PlaylistStore()
        {
        }

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /**
         * Loads the playlist from a private file, unless cancelled before or while reading
         *
         * @param context the context owning the file
         * @param filename name of the file
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file cannot be read
         */
        public void load(Context context, String filename) throws IOException
        {
            // A store cancelled before loading never opens the file and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // The reader is closed even when read throws. An exception, including
            // FileNotFoundException, leaves state at RUNNING, so callers learn of a failure from
            // the exception.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                playlist = read(reader);
            }
            // A file holding no playlist fails the load
            if (!isCancelled()) {
                state = (playlist!=null) ? LoadState.LOADED : LoadState.FAILED;
            }
        }

        /**
         * Saves the playlist to a private file, stamped with the current time
         *
         * @param context the context owning the file
         * @param filename name of the file
         * @throws IOException if the file cannot be written
         */
        public void save(Context context, String filename) throws IOException
        {
            // The stamp is taken before the write, so it changes even if the write then fails.
            loadedAtMillis = System.currentTimeMillis();
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(line(FORMAT, Long.toString(loadedAtMillis)));
                // playlist must be set, either through the constructor or by an earlier load, or
                // this throws NullPointerException.
                writer.write(line(playlist.id, playlist.name, playlist.title, playlist.annotation, playlist.creator, playlist.info));
                for (Track track : playlist.tracks) {
                    writer.write(line(track.file, track.title, track.description, track.type));
                }
            }
        }

        // Reads what save writes: the playlist, or null if the lines hold none or the load is cancelled
        private Playlist read(BufferedReader reader) throws IOException
        {
            // A missing line gives null from readLine, which fields turns into null. Both null
            // checks below cover a file that is too short.
            String[] header = fields(reader.readLine(), 2);
            String[] fields = fields(reader.readLine(), 6);
            if (header==null || !FORMAT.equals(header[0]) || fields==null) {
                return null;
            }
            try {
                // Only the time is taken from the header. An unparsable one rejects the whole
                // file.
                loadedAtMillis = Long.parseLong(header[1]);
            } catch (NumberFormatException exc) {
                return null;
            }
            Playlist read = new Playlist(fields[0], fields[1]);
            read.title = fields[2];
            read.annotation = fields[3];
            read.creator = fields[4];
            read.info = fields[5];
            // Every remaining line must be a track with four fields. A single malformed or blank
            // line, or a cancel, discards the whole playlist rather than keeping the tracks read
            // so far.
            for (String line = reader.readLine(); line!=null; line = reader.readLine()) {
                String[] track = fields(line, 4);
                if (track==null || isCancelled()) {
                    return null;
                }
                read.tracks.add(new Track(track[0], track[1], track[2], track[3]));
            }
            return read;
        }

        private static String line(String... fields)
        {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i<fields.length; i++) {
                // A null field is written as "" and reads back as "", not null.
                String field = (fields[i]!=null) ? fields[i] : "";
                // Backslashes are escaped first, so the backslashes added for tab and newline are
                // not doubled. For example, a field a<TAB>b is written as a\tb, and a\b is written
                // as a\\b.
                line.append((i>0) ? "\t" : "").append(field.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
            }
            return line.append('\n').toString();
        }

        // The unescaped fields of a line, or null if it has not exactly count of them
        private static String[] fields(String line, int count)
        {
            // The limit of -1 keeps trailing empty fields, so "x\t" splits into two fields, "x"
            // and "". Escaped tabs are no longer raw tabs, so they never split a field.
            String[] fields = (line!=null) ? line.split("\t", -1) : null;
            if (fields==null || fields.length!=count) {
                return null;
            }
            for (int i = 0; i<count; i++) {
                StringBuilder field = new StringBuilder();
                for (int j = 0; j<fields[i].length(); j++) {
                    char c = fields[i].charAt(j);
                    // A backslash at the very end of a field is kept as it is. An unknown escape
                    // such as \x gives x, and \\ gives one backslash.
                    if (c=='\\' && j+1<fields[i].length()) {
                        c = fields[i].charAt(++j);
                        c = (c=='t') ? '\t' : (c=='n') ? '\n' : (c=='r') ? '\r' : c;
                    }
                    field.append(c);
                }
                fields[i] = field.toString();
            }
            return fields;
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types
     */
    public static class PlaylistExpander
    {
        public enum ExpandState { QUEUED, RUNNING, EXPANDED, CANCELLED }


        /**
         * This is volatile so that a cancel from another thread is seen by the loop in expand.
         */
        public volatile ExpandState state = ExpandState.QUEUED;
        public String title;
        public String annotation;
        public String creator;
        public String info;
        private final Playlist playlist;

        public PlaylistExpander(String id, String name)
        {
            // The playlist is created here with no tracks. Each expand call appends to the same
            // list.
            playlist = new Playlist(id, name);
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index
         * ("" where an array is shorter), unless cancelled before or while adding
         *
         * @return this expander
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (isCancelled()) {
                return this;
            }
            state = ExpandState.RUNNING;
            // files and all three other arrays must be non-null. Cancelling mid-loop stops adding
            // tracks but keeps those already added.
            for (int i = 0; i<files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // The state only becomes EXPANDED when the whole array was walked without a cancel.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        /**
         * Gives the expanded playlist with the expander's attributes
         *
         * @return the playlist, or null if cancelled or no track was made
         */
        public Playlist build()
        {
            // This returns null even when the state is EXPANDED if files was empty. The attributes
            // are copied at this point, so set them before calling build.
            if (isCancelled() || playlist.tracks.isEmpty()) {
                return null;
            }
            playlist.title = title;
            playlist.annotation = annotation;
            playlist.creator = creator;
            playlist.info = info;
            // Every call gives the same instance, and later expand calls still add tracks to it.
            return playlist;
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }

        private static String at(String[] values, int i)
        {
            // A shorter array gives "" for the missing index, never null.
            return (i<values.length) ? values[i] : "";
        }
    }
}
