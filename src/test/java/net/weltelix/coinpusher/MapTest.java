package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import net.weltelix.coinpusher.CoinPusherGame.ScreenState;

/**
 * The map opens from the pusher's button at (660, 55) and closes from (680, 55). These tests also
 * check that the map scrolls and that its tiles set the level.
 */
public class MapTest {

    @Before
    public void newPlayer() {
        // Each test starts from a cleared save, so progress begins as for a new player.
        Headless.clearSave();
    }

    @Test
    public void theMapScrollsAndItsCornerLeadsBack() {
        CoinPusherGame game = Headless.play();
        Headless.tap(game, 660, 55);
        assertEquals(ScreenState.MAPSCREEN, game.currentState);
        GameBoard map = game.mapScreen;
        Headless.swipe(game, 360, 600, 360, 680); // drag down: the map shows higher levels
        // The scroll follows the finger one to one: 680 - 600 = 80.
        assertEquals(80, map.scrollY);
        Headless.tap(game, 680, 55);
        assertEquals(ScreenState.GAMEACTIVE, game.currentState);
    }

    @Test
    public void aSlowFlickKeepsTheMapScrollingAfterRelease() throws InterruptedException {
        CoinPusherGame game = Headless.play();
        Headless.tap(game, 660, 55);
        GameBoard map = game.mapScreen;
        game.touchDown(360, 600, 0, 0);
        for (int y = 610; y <= 660; y += 10) {
            game.touchDragged(360, y, 0);
        }
        // The pause gives the release a speed, so scrolling carries on after touchUp.
        Thread.sleep(200); // 60 px in a fifth of a second
        game.touchUp(360, 660, 0, 0);
        // On release, the scroll equals only the dragged distance (660 - 600). The carry-on shows
        // in later frames.
        assertEquals(60, map.scrollY);
        Headless.frames(game, 3);
        assertTrue(map.scrollY > 60);
    }

    @Test
    public void scrollingStopsAtTheBottomAndAtTheLastReachedPage() {
        CoinPusherGame game = Headless.play();
        Headless.tap(game, 660, 55);
        GameBoard map = game.mapScreen;
        // This 700 px drag is more than the map allows, so the scroll is clamped.
        Headless.swipe(game, 360, 300, 360, 1000);
        Headless.frames(game, 1);
        assertEquals(99, map.scrollY); // level 1 reaches the first page only
        Headless.swipe(game, 360, 1000, 360, 300);
        Headless.frames(game, 1);
        // Dragging back past the start clamps at 0, the bottom of the map.
        assertEquals(0, map.scrollY);
    }

    @Test
    public void theNextTileMovesOnOnlyOnceTheLevelIsComplete() {
        CoinPusherGame game = Headless.play();
        game.overlayId = game.overlayDialog.setupDialog(3); // level complete, as the game opens it
        Headless.tap(game, 360, 400); // open the bonus chest
        Headless.tap(game, 260, 684); // "Stay here"
        assertEquals(0, game.overlayId);
        assertTrue(game.boardWaiting);

        Headless.tap(game, 60, 55); // home, then its Map button
        Headless.tap(game, 660, 55);
        Headless.tap(game, 500, 1090); // tile 2, right of the first row
        // Tapping the next tile keeps the map shown. Only the level and the waiting flag change.
        assertEquals(ScreenState.MAPSCREEN, game.currentState);
        assertEquals(1, game.progress.level);
        assertFalse(game.boardWaiting);
        Headless.tap(game, 680, 55); // opened from home: back to home
        assertEquals(ScreenState.SHOPSCREEN, game.currentState);

        Headless.tap(game, 660, 55);
        Headless.tap(game, 500, 775); // tile 3 (second row, right to left), but level 2 is not complete
        // A tile past the completed level changes nothing, and the tap returns to the pusher.
        assertEquals(ScreenState.GAMEACTIVE, game.currentState);
        assertEquals(1, game.progress.level);
    }
}
