/*
 * Holds the game's audio: fifteen primary sound effects, nine secondary ones and four music
 * tracks, each reached by a fixed array index. loadSounds fills every slot from an AssetManager,
 * and release later disposes whichever slots are filled.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

public class AudioManager {

    /**
     * The array index is each effect's handle, assigned in loadSounds. The length 15 is repeated
     * as a loop bound in release.
     */
    Sound[] sfxPrimary = new Sound[15];

    Sound[] sfxSecondary = new Sound[9];

    /**
     * Holds one track per level, with level1 to level4 at indices 0 to 3.
     */
    Music[] music = new Music[4];

    int track;

    long lastSoundId;

    /**
     * The loop bounds are literals matching the array lengths, so resizing an array needs its loop
     * changed too. The null checks let release run even if loadSounds never ran or stopped
     * partway.
     */
    public void release() {
        for (int i = 0; i < 15; i++) {
            if (sfxPrimary[i] != null) {
                sfxPrimary[i].dispose();
            }

        }
        for (int i = 0; i < 9; i++) {
            if (sfxSecondary[i] != null) {
                sfxSecondary[i].dispose();
            }

        }
        for (int i = 0; i < 4; i++) {
            if (music[i] != null) {
                music[i].dispose();
            }

        }
    }

    /**
     * AssetManager.get only returns assets that have finished loading and throws otherwise, so
     * call this after loading completes. If one get throws, every slot after it stays null.
     */
    void loadSounds(AssetManager loader) {
        sfxPrimary[0] = loader.get("data/sfx/scratchwin.wav",Sound.class);
        sfxPrimary[1] = loader.get("data/sfx/bankadd.wav",Sound.class);
        sfxPrimary[2] = loader.get("data/sfx/coininsert.wav",Sound.class);
        sfxPrimary[3] = loader.get("data/sfx/levelup.wav",Sound.class);
        sfxPrimary[4] = loader.get("data/sfx/nudge.wav", Sound.class);
        sfxPrimary[5] = loader.get("data/sfx/pop.wav", Sound.class);
        sfxPrimary[6] = loader.get("data/sfx/purchase.wav",Sound.class);
        sfxPrimary[7] = loader.get("data/sfx/bark.wav", Sound.class);
        sfxPrimary[8] = loader.get("data/sfx/ticket.wav", Sound.class);
        sfxPrimary[9] = loader.get("data/sfx/cashcade.wav",Sound.class);
        sfxPrimary[10] = loader.get("data/sfx/open.wav",Sound.class);
        sfxPrimary[11] = loader.get("data/sfx/chestopen.wav",Sound.class);
        sfxPrimary[12] = loader.get("data/sfx/scratch.wav",Sound.class);
        sfxPrimary[13] = loader.get("data/sfx/grabber.wav",Sound.class);
        sfxPrimary[14] = loader.get("data/sfx/coinshake.wav",Sound.class);
        sfxSecondary[0] = loader.get("data/sfx/bonus.wav",Sound.class);
        sfxSecondary[1] = loader.get("data/sfx/bounce.wav",Sound.class);
        sfxSecondary[2] = loader.get("data/sfx/coincoin.wav",Sound.class);
        sfxSecondary[3] = loader.get("data/sfx/prizewon.wav",Sound.class);
        sfxSecondary[4] = loader.get("data/sfx/coinpile.wav",Sound.class);
        sfxSecondary[5] = loader.get("data/sfx/coinwon.wav",Sound.class);
        sfxSecondary[6] = loader.get("data/sfx/prizeslot.wav", Sound.class);
        sfxSecondary[7] = loader.get("data/sfx/prizecoins.wav",Sound.class);
        sfxSecondary[8] = loader.get("data/sfx/magic.wav",Sound.class);
        music[0] = loader.get("data/level1.mp3",Music.class);
        music[1] = loader.get("data/level2.mp3",Music.class);
        music[2] = loader.get("data/level3.mp3",Music.class);
        music[3] = loader.get("data/level4.mp3",Music.class);
    }
}
