/*
 * Keeps the last playlist handed over in one static field. A loaded playlist and an expanded one
 * replace each other, and whichever arrives last wins.
 */
package com.ixrorel.jordandev;

// Holds only what the playlist manager calls: the playlist handed over to be played.
public class AudioService
{
    // Set from the playlist manager's worker thread, read from others
    private static volatile Playlist playlist;

    /**
     * Takes a loaded playlist as the one to play
     *
     * @param playlist the loaded playlist
     */
    static void onPlaylistLoaded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    /**
     * Takes an expanded playlist as the one to play
     *
     * @param playlist the expanded playlist
     */
    static void onPlaylistExpanded(Playlist playlist)
    {
        AudioService.playlist = playlist;
    }

    static Playlist getPlaylist()
    {
        // Returns null until some playlist has been handed over.
        return playlist;
    }
}
