/*
 * Checks the back and exit dialogs and the rewarded-advert offer against a mocked PlatformBridge,
 * which records each exit and advert request. Each test starts from a new player's game, seeded
 * with 7 and past the first dialog. The advert test sets the wait timer ahead so the wait ends
 * without a real pause.
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input;

import services.PlatformBridge;

public class DialogsTest {

    PlatformBridge platform = mock(PlatformBridge.class);
    CoinPusherGame game;

    @Before
    public void newPlayer() {
        Headless.clearSave();
        // Seed 7 keeps the starting board the same in every test.
        game = Headless.play(platform, 7);
    }

    @Test
    public void backOnTheHomeScreenAsksToExitAndYesOrASecondBackExits() {
        game.keyDown(Input.Keys.ESCAPE); // from the pusher to the home screen
        assertEquals(CoinPusherGame.ScreenState.SHOPSCREEN, game.currentState);
        game.keyDown(Input.Keys.ESCAPE);
        assertEquals(2, game.overlayId);
        Headless.frames(game, 1);
        Headless.tap(game, 260, 532); // Cancel
        assertEquals(0, game.overlayId);
        game.keyDown(Input.Keys.ESCAPE);
        assertEquals(2, game.overlayId);
        verify(platform, never()).exitApp();
        Headless.tap(game, 460, 532); // Yes
        verify(platform).exitApp();
        // While the exit dialog is open, back exits as Yes does, so exitApp is now called a second
        // time.
        game.keyDown(Input.Keys.ESCAPE); // back on the open exit dialog exits too
        verify(platform, times(2)).exitApp();
    }

    @Test
    public void androidsBackKeyLeadsBackAsEscapeDoesButNotWhileLoading() {
        game.keyDown(Input.Keys.BACK); // Android's back key
        assertEquals(CoinPusherGame.ScreenState.SHOPSCREEN, game.currentState);
        game.keyDown(Input.Keys.BACK);
        assertEquals(2, game.overlayId);

        // This game is created but never rendered, so its assets have not loaded and it is still
        // in INITIALISE.
        CoinPusherGame loading = new CoinPusherGame(platform);
        loading.create();
        loading.keyDown(Input.Keys.ESCAPE); // nothing is there to go back to yet
        assertEquals(CoinPusherGame.ScreenState.INITIALISE, loading.currentState);
    }

    @Test
    public void withNoAdvertTheMoreCoinsOfferEndsInNoVideosAfterOneRetry() {
        int bank = game.progress.bank;
        int pieces = game.board.activePieceCount;
        Headless.tap(game, 690, 1080); // more coins
        assertEquals(20, game.overlayId);
        Headless.tap(game, 460, 684); // OK, let's go
        verify(platform).showRewardedVideo();
        adWaitRunsOut();
        // The first wait running out requests the video once more and keeps the offer dialog open.
        verify(platform, times(2)).showRewardedVideo(); // one retry
        assertEquals(20, game.overlayId);
        adWaitRunsOut();
        // The second wait running out replaces the offer with message dialog 1, which says "No
        // videos".
        assertEquals(1, game.overlayId);
        assertEquals("No videos", game.overlayDialog.message);
        Headless.tap(game, 360, 532); // Okay
        assertEquals(0, game.overlayId);
        // The bank and the board's piece count are the same as before the offer, so a failed
        // advert gives nothing.
        assertEquals(bank, game.progress.bank); // nothing is given
        assertEquals(pieces, game.board.activePieceCount);
    }

    // the 12 seconds the game waits for an advert run out
    private void adWaitRunsOut() {
        // Jumps the timer to 600 so the next frame finds the wait over.
        game.adWaitTimer = 600;
        Headless.frames(game, 1);
    }
}
