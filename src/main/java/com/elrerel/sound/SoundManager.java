/*
 * Keeps one MediaPlayer per raw sound resource id in a static map. loadSound creates and stores a
 * player while BaseModel has a context, playSound restarts the stored player, and reset stops and
 * releases every stored player before emptying the map. An id that was never loaded is ignored by
 * playSound.
 */
package com.elrerel.sound;

import android.media.MediaPlayer;
import android.util.SparseArray;

import com.elrerel.defaultClasses.BaseModel;

public class SoundManager
{
    /**
     * One player per raw resource id. Loading the same id again releases the stored player and
     * replaces it in this map.
     */
    private static SparseArray<MediaPlayer> mediaPlayers = new SparseArray<>(20);

    public static void loadSound(int soundRessource)
    {
        if (BaseModel.getContext() != null)
        {
            // MediaPlayer.create returns null when it cannot build a player; that null is still
            // stored, and playSound and reset both skip null entries.
            MediaPlayer mediaPlayer = MediaPlayer.create(BaseModel.getContext(), soundRessource);
            MediaPlayer previous = mediaPlayers.get(soundRessource);
            if (previous != null)
            {
                previous.release();
            }
            mediaPlayers.put(soundRessource, mediaPlayer);
        }
    }

    public static void playSound(int soundRessource)
    {
        MediaPlayer mediaPlayer = mediaPlayers.get(soundRessource);
        if (mediaPlayer != null)
        {
            // A player that is still playing is rewound and paused, so start plays the sound again
            // from its beginning.
            if (mediaPlayer.isPlaying())
            {
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
            }
            mediaPlayer.start();
        }
    }

    public static void reset()
    {
        if (mediaPlayers != null)
        {
            for (int i = 0; i < mediaPlayers.size(); i++)
            {
                MediaPlayer mediaPlayer = mediaPlayers.get(mediaPlayers.keyAt(i));
                if (mediaPlayer != null)
                {
                    if (mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
            }
            mediaPlayers.clear();
        }
    }
}
