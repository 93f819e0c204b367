/*
 * Opens the settings from the home screen and checks each control by its effect: slider drags set
 * the sound and music levels and pass volumes on to a mocked PlatformBridge or a mocked Music
 * track, taps open and close the credits, help, gallery and privacy views, and the close button
 * returns to the screen the view was opened from. Mocks stand in for the platform, the credits
 * font and the music so verify can see the calls the menu makes.
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyFloat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import net.weltelix.coinpusher.CoinPusherGame.ScreenState;
import services.PlatformBridge;

public class SettingsTest {

    static final int SOUND = 290, MUSIC = 390; // slider rows (touch y); the knob is at x 332 + 0..220

    /**
     * A Mockito mock, so sound-volume and purchase calls can be verified without a real device.
     */
    PlatformBridge platform = mock(PlatformBridge.class);
    CoinPusherGame game;
    Settings menu;

    @Before
    public void openSettings() {
        Headless.clearSave();
        game = Headless.play(platform, 7);
        menu = game.menuScreen;
        Headless.tap(game, 60, 55); // home
        Headless.tap(game, 130, 945); // its Settings button
        assertEquals(ScreenState.MENUSCREEN, game.currentState);
    }

    /**
     * Presses on the slider row at x 400, drags to the knob offset and releases there; only the
     * release offset decides the level.
     */
    void slide(int row, int knob) {
        game.touchDown(400, row, 0, 0);
        game.touchDragged(332 + knob, row, 0);
        game.touchUp(332 + knob, row, 0, 0);
    }

    @Test
    public void soundSliderSetsTheVolumeAndCreditsShowTheBuild() {
        // An offset of 110 gives level 1, volume 0.1 on the platform, and the board's sound volume
        // 1 as well.
        slide(SOUND, 110);
        assertEquals(1, menu.soundLevel);
        verify(platform).setSoundVolume(0.1F);
        assertEquals(1, CoinPusherBoard.soundVolume);

        game.buildNumber = 42;
        // Replacing the credits font with a mock lets the test catch the exact string drawn,
        // "Build 42".
        BitmapFont credits = menu.creditFont = mock(BitmapFont.class);
        Headless.tap(game, 360, 1050);
        Headless.frames(game, 1);
        verify(credits).draw(any(), eq("Build 42"), anyFloat(), anyFloat(), anyFloat(), anyInt(), anyBoolean());
        Headless.tap(game, 680, 55); // close the credits, then the settings
        assertEquals(ScreenState.MENUSCREEN, game.currentState);
        Headless.tap(game, 680, 55);
        assertEquals(ScreenState.SHOPSCREEN, game.currentState);
    }

    @Test
    public void slidersSnapToOffLowHighAndVibrateNeedsAVibrator() {
        // Worked snapping: offset 50 is off (level 0, volume 0), 150 is low (level 1, volume 0.1)
        // and 170 is high (level 3, volume 1.0).
        int[] knob = {50, 150, 170};
        int[] level = {0, 1, 3};
        float[] volume = {0.0F, 0.1F, 1.0F};
        for (int i = 0; i < 3; i++) {
            // Cleared each round so verify sees only this slide's volume call.
            clearInvocations(platform);
            slide(SOUND, knob[i]);
            assertEquals(level[i], menu.soundLevel);
            assertEquals(level[i], CoinPusherBoard.soundVolume);
            verify(platform).setSoundVolume(volume[i]);
        }
        Music music = mock(Music.class);
        // The mock takes the place of the track now selected, so setVolume and play calls on it
        // can be checked.
        game.soundManager.music[game.soundManager.track] = music;
        slide(MUSIC, 0);
        assertEquals(0, menu.musicLevel);
        verify(music).setVolume(0.0F);
        // At level 0 the volume is set but the track is not started; raising it to 110 sets 0.1
        // and calls play.
        verify(music, never()).play();
        slide(MUSIC, 110);
        verify(music).setVolume(0.1F);
        verify(music).play();

        Headless.tap(game, 400, 480); // vibrate off
        assertFalse(menu.vibrateOn);
        Headless.tap(game, 400, 480); // the headless device has no vibrator: it stays off
        assertFalse(menu.vibrateOn);
    }

    @Test
    public void helpAndGalleryCloseBackToWhereTheyWereOpened() {
        Headless.tap(game, 360, 620); // Help & Support
        // Menu screen state 1 is Help and 4 is Gallery; closing each returns to the settings if
        // opened there, or to home if opened from home.
        assertEquals(1, menu.screenState);
        Headless.tap(game, 680, 55);
        assertEquals(ScreenState.MENUSCREEN, game.currentState);
        assertEquals(0, menu.screenState);
        // Closes the settings, so the next tap lands on the home screen.
        Headless.tap(game, 680, 55);

        Headless.tap(game, 130, 1075); // home's Help button
        assertEquals(1, menu.screenState);
        Headless.tap(game, 680, 55);
        assertEquals(ScreenState.SHOPSCREEN, game.currentState);
        Headless.tap(game, 365, 945); // home's Gallery button
        assertEquals(ScreenState.MENUSCREEN, game.currentState);
        assertEquals(4, menu.screenState);
        // The gallery unlocks up to the player's current level.
        assertEquals(game.progress.level, menu.unlockedTier);
        Headless.tap(game, 680, 55);
        assertEquals(ScreenState.SHOPSCREEN, game.currentState);
    }

    @Test
    public void privacyOpensTheConsentFormWhoseUpdateGoesToThePlatform() {
        Headless.tap(game, 360, 907); // Privacy
        assertEquals(11, game.overlayId);
        // Update hands off to the platform's startPurchase; Okay closes overlay 11 and leaves the
        // menu showing.
        Headless.tap(game, 460, 512); // "Update"
        verify(platform).startPurchase();
        Headless.tap(game, 260, 512); // "Okay"
        assertEquals(0, game.overlayId);
        assertEquals(ScreenState.MENUSCREEN, game.currentState);
    }
}
