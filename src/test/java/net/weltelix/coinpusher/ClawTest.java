package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;

import org.junit.Before;
import org.junit.Test;

public class ClawTest {

    // the four slot buttons act as the claw's right, forward, drop and exit buttons
    static final int RIGHT = 156, FORWARD = 292, DROP = 428, EXIT = 564, BUTTONS = 1073;

    @Before
    public void newPlayer() {
        Headless.clearSave();
        // A fixed seed, so the random parts of the game repeat each run.
        MathUtils.random.setSeed(3);
    }

    @Test
    public void aGrabCostsOneAndOutOfGrabsTheBoardSlidesOutOfferingTicketsForAnother() {
        // Level 0, one grab and 5 tickets.
        CoinPusherGame game = start(0, 1, 5);
        Headless.tap(game, 50, 680); // Boosts
        Headless.frames(game, 30);
        Headless.tap(game, 360, 760); // the grab game
        assertEquals(CoinPusherGame.ScreenState.GRABGAME, game.currentState);
        // 560 as the board starts sliding in; 0 once it is in place, below 0 while it slides out.
        assertEquals(560, game.grabber.slideTimer, 0); // the board slides in
        hold(game, RIGHT, 30);
        hold(game, FORWARD, 30);
        assertEquals(50, game.grabber.clawX, 1);
        assertEquals(25, game.grabber.clawY, 1);
        for (ClawMachine.Coin coin : game.grabber.coins) {
            coin.active = false; // nothing to catch
        }
        Headless.tap(game, DROP, BUTTONS);
        untilClawParked(game);
        assertEquals(0, game.progress.grab);
        assertTrue(game.grabber.slideTimer < 0); // out of grabs: the board slides out
        Headless.frames(game, 70);
        // After 70 frames the board has slid out and dialog 17 offers another grab for tickets.
        assertEquals(17, game.overlayId);
        Headless.tap(game, 460, 684); // Spend tickets
        // Spending all 5 tickets buys exactly one grab.
        assertEquals(0, game.progress.tick);
        assertEquals(1, game.progress.grab);
        // 61 frames for the board to slide back in.
        Headless.frames(game, 61);
        assertEquals(0, game.grabber.slideTimer, 0); // the board is back in
        Headless.tap(game, EXIT, BUTTONS);
        Headless.frames(game, 170);
        assertEquals(CoinPusherGame.ScreenState.GAMEACTIVE, game.currentState);
    }

    @Test
    public void theGrabRangeFollowsTheRankOfTheCoinsPrizeSlot() {
        // level 2 shows prize row 11: coin 0 is prize slot 80, rank 2, caught from 32 away (24 below rank 2)
        CoinPusherGame game = start(2, 0, 0);
        CoinPusherBoard board = game.board;
        int slot = board.toPieceSlot(0);
        assertEquals(80, slot);
        board.specialSlot = 0; // the board delivers a grab token
        Headless.frames(game, 1);
        assertEquals(8, game.overlayId);
        Headless.tap(game, 360, 596); // Use it
        assertEquals(CoinPusherGame.ScreenState.GRABGAME, game.currentState);
        hold(game, RIGHT, 30);
        for (ClawMachine.Coin coin : game.grabber.coins) {
            coin.active = false;
        }
        ClawMachine.Coin coin = game.grabber.coins[0];
        coin.active = true;
        coin.sprite = 0;
        // 28 to the right of the claw is inside that 32 range.
        coin.x = game.grabber.clawX + 28;
        coin.y = game.grabber.clawY;
        // Counted before the drop: a catch adds exactly one piece to slot 80.
        int prizes = board.countSlotPieces(slot);
        Headless.tap(game, DROP, BUTTONS);
        untilClawParked(game);
        assertEquals(0, game.progress.grab);
        assertEquals(prizes + 1, board.countSlotPieces(slot)); // the prize drops onto the board
    }

    private static CoinPusherGame start(int level, int grabs, int tickets) {
        Gdx.app.getPreferences(".kenjo").putInteger("leve", level).putInteger("grab", grabs)
                .putInteger("tick", tickets).flush();
        CoinPusherGame game = Headless.start();
        Headless.frames(game, 1);
        Headless.tap(game, 358, 684); // the chapter dialog's Let's Go
        return game;
    }

    private static void hold(CoinPusherGame game, int button, int frames) {
        game.touchDown(button, BUTTONS, 0, 0);
        Headless.frames(game, frames);
        game.touchUp(button, BUTTONS, 0, 0);
    }

    private static void untilClawParked(CoinPusherGame game) {
        // Renders until phase 0, for at most 600 frames, so a claw that never parks cannot hang
        // the test.
        for (int i = 0; i < 600 && game.grabber.phase != 0; i++) {
            game.render();
        }
    }
}
