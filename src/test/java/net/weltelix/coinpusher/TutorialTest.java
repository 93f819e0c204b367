package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TutorialTest {

    private CoinPusherGame game;
    private Tutorial hint;

    @Before
    public void newPlayerPressesLetsGo() {
        Headless.clearSave();
        game = Headless.start();
        hint = game.tutorialHelper;
        Headless.frames(game, 1);
        // The first frame opens overlay 15 with the tutorial still at stage 0.
        assertEquals(15, game.overlayId);
        assertEquals(0, hint.stage);
        Headless.tap(game, 360, 684); // Let's Go
        Headless.frames(game, 1);
    }

    @Test
    public void theFirstHintsShowInOrderAsANewPlayerPlays() {
        assertEquals(1, hint.stage);
        assertTrue(hint.running);
        Headless.tap(game, 156, 1073);   // drop a coin
        Headless.frames(game, 2);
        // The first coin dropped moves the tutorial to stage 2 and closes the hint.
        assertEquals(2, hint.stage);
        assertFalse(hint.running);
        game.board.ballLost = true;      // the board reports coins in the tray
        Headless.frames(game, 1);
        assertTrue(hint.running);
        Headless.swipe(game, 100, 1220, 600, 1220);
        // Swiping the tray moves the tutorial to stage 3.
        assertEquals(3, hint.stage);
        assertFalse(hint.running);
    }

    @Test
    public void settingsSkipsTheTutorialForGoodAndRestartsIt() {
        Headless.tap(game, 50, 50);      // home: leaving the game closes the running hint
        assertEquals(2, hint.stage);
        Headless.tap(game, 130, 945);    // Settings: no hint is running, the stage stays
        assertEquals(CoinPusherGame.ScreenState.MENUSCREEN, game.currentState);
        assertEquals(2, hint.stage);
        // At any stage below 13 this button opens overlay 6.
        Headless.tap(game, 360, 763);    // "Skip Tutorial"
        assertEquals(6, game.overlayId);
        Headless.tap(game, 260, 556);    // Skip
        // Skipping sets stage 13. The same button then offers a restart through overlay 5.
        assertEquals(13, hint.stage);
        Headless.tap(game, 650, 50);     // back home and into Settings again
        Headless.tap(game, 130, 945);
        assertEquals(13, hint.stage);
        Headless.tap(game, 360, 763);    // now "Restart Tutorial"
        assertEquals(5, game.overlayId);
        Headless.tap(game, 260, 556);    // Restart
        // Restarting puts the tutorial back at stage 0 and closes the overlay.
        assertEquals(0, hint.stage);
        assertEquals(0, game.overlayId);
    }
}
