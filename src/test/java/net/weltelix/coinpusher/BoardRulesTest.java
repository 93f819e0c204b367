package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input;

// Rules of CoinPusherBoard the pusher jobs rest on, run by the game's own frames.
public class BoardRulesTest {

    @Before
    public void newPlayer() {
        Headless.clearSave();
    }

    // Two coins dropped with keys 1 and 4, still high in the drop zone.
    private static List<CoinPusherBoard.BoardPiece> dropTwo(CoinPusherGame game) {
        game.keyDown(Input.Keys.NUM_1);
        game.keyUp(Input.Keys.NUM_1);
        game.keyDown(Input.Keys.NUM_4);
        game.keyUp(Input.Keys.NUM_4);
        Headless.frames(game, 1);
        // After one frame both new coins are in state 1, and no other piece is.
        List<CoinPusherBoard.BoardPiece> falling = PusherTest.inState(game, 1);
        assertEquals(2, falling.size());
        return falling;
    }

    /**
     * Spin is zeroed so any spin afterwards comes from the pin hit alone.
     */
    private static void place(CoinPusherBoard.BoardPiece coin, float x, float y, float velocityX, float velocityY) {
        coin.x = x;
        coin.y = y;
        coin.velocityX = velocityX;
        coin.velocityY = velocityY;
        coin.spin = 0;
    }

    @Test
    public void aCoinFallingOntoAPinIsDeflectedToTheSideItHit() {
        CoinPusherGame game = Headless.play();
        List<CoinPusherBoard.BoardPiece> coins = dropTwo(game);
        // the catcher's two top pins, at (327, 1287) and (393, 1287) on the board
        LevelLoader.PrizeSlot left = game.levelLoader.slots[0];
        LevelLoader.PrizeSlot right = game.levelLoader.slots[1];
        CoinPusherBoard.BoardPiece onLeft = coins.get(0);
        CoinPusherBoard.BoardPiece onRight = coins.get(1);
        // The asserts take each pin's centre as 600 above its slot's y, so each coin starts 20
        // above its pin and 10 to the side.
        place(onLeft, left.x - 10, left.y + 620, 0, -2);
        place(onRight, right.x + 10, right.y + 620, 0, -2);
        Headless.frames(game, 1); // each falls to 18 above and 10 beside its pin
        // The angle from the pin centre to where the coin meets it: atan2(18.3, 10) is about 61
        // degrees.
        double hit = Math.toDegrees(Math.atan2(18.3, 10));

        // pushed out to the pin's rim along the line it came in on, and bounced away that side
        assertEquals(32, Math.hypot(onRight.x - right.x, onRight.y - right.y - 600), 0.5);
        assertEquals(hit, Math.toDegrees(Math.atan2(onRight.y - right.y - 600, onRight.x - right.x)), 3);
        assertTrue(onRight.velocityX > 0 && onRight.velocityY > 0);
        assertEquals(32, Math.hypot(onLeft.x - left.x, onLeft.y - left.y - 600), 0.5);
        assertEquals(180 - hit, Math.toDegrees(Math.atan2(onLeft.y - left.y - 600, onLeft.x - left.x)), 3);
        assertTrue(onLeft.velocityX < 0 && onLeft.velocityY > 0);
        // the hit lights the pin and sets the coin spinning away from the pin
        assertEquals(10, right.glow, 1);
        assertTrue(onRight.spin < -2 && onLeft.spin > 2);

        // a coin already moving the way it glances off picks up less spin than a straight drop
        float straightSpin = onRight.spin;
        // The start is moved 50/60 left against the sideways velocity of 1, so the coin still
        // reaches the pin's rim in one frame.
        place(onRight, right.x + 10 - 50F / 60, right.y + 620, 1, -2);
        Headless.frames(game, 1);
        assertEquals(32, Math.hypot(onRight.x - right.x, onRight.y - right.y - 600), 0.5);
        assertTrue(Math.abs(onRight.spin) < Math.abs(straightSpin) / 2);
    }

    @Test
    public void aSmallSpinInTheDropZoneSettlesToNothing() {
        CoinPusherGame game = Headless.play();
        List<CoinPusherBoard.BoardPiece> coins = dropTwo(game);
        // Spins of 0.05 either way drop straight to 0 instead of slowing by 0.1.
        coins.get(0).spin = 0.05F;
        coins.get(1).spin = -0.05F;
        Headless.frames(game, 1);
        assertEquals(0, coins.get(0).spin, 0);
        assertEquals(0, coins.get(1).spin, 0);
        coins.get(0).spin = 0.35F; // a larger spin slows by 0.1 a frame
        Headless.frames(game, 1);
        assertEquals(0.25, coins.get(0).spin, 0.001);
    }

    @Test
    public void sideWallsDuringACoinStormKeepCoinsFromFallingOffTheSides() {
        CoinPusherGame game = Headless.play();
        List<CoinPusherBoard.BoardPiece> resting = PusherTest.inState(game, 4);
        // Of the resting pieces, only those with mode 0 are used.
        resting.removeIf(piece -> piece.mode != 0);
        CoinPusherBoard.BoardPiece coin = resting.get(0);
        coin.x = 120; // past the left edge, near the front
        coin.y = 700;
        Headless.frames(game, 1);
        assertEquals(7, coin.state); // no walls: it falls off the side

        game.board.startStorm(360);
        CoinPusherBoard.BoardPiece leftCoin = resting.get(1);
        CoinPusherBoard.BoardPiece rightCoin = resting.get(2);
        leftCoin.x = 120;
        leftCoin.y = 700;
        rightCoin.x = 600;
        rightCoin.y = 760;
        Headless.frames(game, 2);
        assertEquals(4, leftCoin.state);
        assertEquals(4, rightCoin.state);
        // The walls hold coins between x 136 and 568, while x 120 without walls falls off.
        assertTrue(leftCoin.x >= 136 && rightCoin.x <= 568);
    }

    @Test
    public void theCoinTierRisesWithTheLevel() {
        CoinPusherGame game = Headless.play();
        CoinPusherBoard board = game.board;
        // Tier t begins at firstLevelOfTier[t]; tiers 0 and 1 both start at level 0, so play
        // begins in tier 1, and level 12, for one, lifts it from 2 to 3.
        int[] firstLevelOfTier = { 0, 0, 4, 12, 24, 40, 56, 72, 88, 112 };
        int tier = 1;
        for (int level = 0; level < 120; level++) {
            boolean rises = tier < 9 && level == firstLevelOfTier[tier + 1];
            // setLevel returns true only on the level where the tier goes up; from level 112 on it
            // stays at 9.
            assertEquals("level " + level, rises, board.setLevel(level, true, 0));
            if (rises) {
                tier++;
            }
            assertEquals("level " + level, tier, board.tier);
        }
    }
}
