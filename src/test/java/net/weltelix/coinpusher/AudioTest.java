/*
 * Drives a headless game through its opening dialog and a single coin drop, with libGDX audio
 * swapped for Mockito mocks. It then checks that the insert sound played once and the bounce sound
 * at least once. The real audio is saved before each test and put back after it, because Gdx.audio
 * is static and shared with the other tests.
 */
package net.weltelix.coinpusher;

import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.MathUtils;

public class AudioTest {

    private Audio shipped;

    @Before
    public void newPlayer() {
        Headless.clearSave();
        shipped = Gdx.audio;
    }

    @After
    public void restoreAudio() {
        Gdx.audio = shipped;
    }

    @Test
    public void aCoinDroppedOverTheCatcherPlaysTheInsertSoundAndTheBounce() {
        // every sound the game loads is a mock, found by its file name (loaded on the asset thread)
        Map<String, Sound> sounds = new ConcurrentHashMap<>();
        // The default answer makes a mock of each method's return type, so loading a sound returns
        // a mock Sound that is recorded under the name of its file argument.
        Gdx.audio = mock(Audio.class, i -> {
            Object made = mock(i.getMethod().getReturnType());
            if (made instanceof Sound) {
                sounds.put(((FileHandle) i.getArgument(0)).name(), (Sound) made);
            }
            return made;
        });
        // A fixed seed makes the coin's path, and so its bounces, repeat from run to run.
        MathUtils.random.setSeed(1);
        CoinPusherGame game = Headless.start();
        Headless.frames(game, 1);
        Headless.tap(game, 360, 684);   // Let's Go
        Headless.tap(game, 292, 1073);  // the second slot drops onto the catcher's pins
        // Sixty frames of 1/60 s give the coin a second to fall and hit the pins.
        Headless.frames(game, 60);
        verify(sounds.get("coininsert.wav")).play(anyFloat());
        verify(sounds.get("bounce.wav"), atLeastOnce()).play(anyFloat());
    }
}
