/*
 * Drives the headless game the way a player would, with taps, key presses, swipes and rendered
 * frames, then checks what the board changed: the bank, piece states, the bonus meter, the prize
 * frames, the overlay id and the jackpot cascade. The static helpers find pieces by their numeric
 * state and plant pieces straight into the tray, so the following frames process them as if they
 * had been pushed off. Frame counts between steps matter, because drops, nudges, collection and
 * level-up all finish only after a number of rendered frames.
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input;

// The pusher board as a player drives it: slot buttons and keys 1-4, nudge, tray swipe,
// frames and level up, the jackpot row.
public class PusherTest {

    /**
     * Runs before every test so that Headless.play starts from a fresh save and assertions made
     * relative to the starting bank, level and slot states hold.
     */
    @Before
    public void newPlayer() {
        Headless.clearSave();
    }

    /**
     * Walks every board piece from Headless.pieces in array order and keeps those whose state
     * equals the given code; the list is empty when none match, which is how tests assert that
     * nothing is falling.
     */
    static List<CoinPusherBoard.BoardPiece> inState(CoinPusherGame game, int state) {
        List<CoinPusherBoard.BoardPiece> found = new ArrayList<>();
        for (CoinPusherBoard.BoardPiece piece : Headless.pieces(game)) {
            if (piece.state == state) {
                found.add(piece);
            }
        }
        return found;
    }

    // Puts a free piece into the tray (state 6), as if it had been pushed off the front.
    static CoinPusherBoard.BoardPiece inTray(CoinPusherGame game, int mode, int kind, int subKind, float x) {
        // Takes the first piece in state 0, so this throws IndexOutOfBoundsException if no piece
        // is free; the caller's mode, kind and subKind are written as given.
        CoinPusherBoard.BoardPiece piece = inState(game, 0).get(0);
        piece.mode = mode;
        piece.kind = kind;
        piece.subKind = subKind;
        piece.x = x;
        piece.y = -10;
        piece.state = 6;
        return piece;
    }

    /**
     * Returns the smallest y among pieces in state 4, or Float.MAX_VALUE when there are none; the
     * nudge test compares this value before and after to see whether that row moved to a lower y.
     */
    static float frontRow(CoinPusherGame game) {
        float lowest = Float.MAX_VALUE;
        for (CoinPusherBoard.BoardPiece piece : inState(game, 4)) {
            lowest = Math.min(lowest, piece.y);
        }
        return lowest;
    }

    @Test
    public void slotButtonsAndKeysDropACoinIntoTheirColumnForOneBankCoin() {
        CoinPusherGame game = Headless.play();
        int bank = game.progress.bank;
        // Slot button 1 and key 4 each cost one bank coin, so two drops lower the bank by exactly
        // 2 once a frame has run.
        Headless.tap(game, 156, 1073); // slot button 1
        game.keyDown(Input.Keys.NUM_4);
        game.keyUp(Input.Keys.NUM_4);
        Headless.frames(game, 1);
        assertEquals(bank - 2, game.progress.bank);
        List<CoinPusherBoard.BoardPiece> falling = inState(game, 1);
        assertEquals(2, falling.size());
        float[] columns = { falling.get(0).x, falling.get(1).x };
        // inState returns pieces in array order, not drop order, so the x values are sorted before
        // being compared with columns 180 and 540, within 2 pixels.
        Arrays.sort(columns);
        assertArrayEquals(new float[] { 180, 540 }, columns, 2);
        assertEquals(game.board.tier, falling.get(0).kind);
    }

    @Test
    public void withAnEmptyBankASlotShowsNoCoinAndDropsNothing() {
        CoinPusherGame game = Headless.play();
        game.progress.bank = 0;
        Headless.tap(game, 428, 1073); // slot button 3
        Headless.frames(game, 1);
        assertEquals(0, game.progress.bank);
        assertTrue(inState(game, 1).isEmpty());
        boolean shown = false;
        for (CoinPusherGame.FloatingText text : game.floatingTexts) {
            // The or-assignment keeps shown true once any visible text reading "No Coin" has been
            // found.
            shown |= text.visible && "No Coin".equals(text.text);
        }
        assertTrue(shown);
    }

    @Test
    public void aNudgeWithSixteenOnTheMeterShakesAndPushesTheFrontRowDown() {
        CoinPusherGame game = Headless.play();
        float front = frontRow(game);
        game.board.bonusMeter = 15; // one short: a tap on the board does nothing
        Headless.tap(game, 360, 930);
        Headless.frames(game, 1);
        assertEquals(15, game.board.bonusMeter);
        assertEquals(0, game.cameraShake.remaining, 0);
        // A delta of 0 demands that the lowest piece did not move at all after the tap with only
        // 15 on the meter.
        assertEquals(front, frontRow(game), 0);

        Headless.frames(game, 10); // the nudge cools down
        game.board.bonusMeter = 16;
        Headless.tap(game, 40, 1080); // the nudge button
        Headless.frames(game, 1);
        assertEquals(0, game.board.bonusMeter);
        assertTrue(game.cameraShake.remaining > 0);
        assertTrue(frontRow(game) < front);

        // Eleven frames pass before the next nudge, so the second one is not blocked by the first.
        Headless.frames(game, 11);
        game.board.bonusMeter = 16;
        Headless.tap(game, 360, 930); // the board
        Headless.frames(game, 1);
        assertEquals(0, game.board.bonusMeter);
        assertTrue(game.cameraShake.remaining > 0);
    }

    @Test
    public void swipingTheTrayCollectsItsCoinsIntoTheBank() {
        CoinPusherGame game = Headless.play();
        int bank = game.progress.bank;
        int tier = game.board.tier;
        CoinPusherBoard.BoardPiece coin = inTray(game, 0, tier, 0, 200);
        // A coin one tier above the board's tier; the later check expects 1 for the plain coin
        // plus 5 for this one, so the bank grows by 6 in total.
        CoinPusherBoard.BoardPiece bigCoin = inTray(game, 0, tier + 1, 0, 500);
        Headless.frames(game, 5);
        assertEquals(bank, game.progress.bank); // lying in the tray is not banked
        Headless.swipe(game, 100, 1200, 620, 1200);
        Headless.frames(game, 40);
        // A collected piece goes back to state 0, which frees it for reuse.
        assertEquals(0, coin.state);
        assertEquals(0, bigCoin.state);
        assertEquals(bank + 1 + 5, game.progress.bank);
    }

    @Test
    public void prizesFillTheFramesAndTheEighthLevelsUpToTheNextLevelOnTheMap() {
        CoinPusherGame game = Headless.play();
        CoinPusherBoard board = game.board;
        // Frames 0, 1, 2, 4, 5 and 6 start filled, leaving only 3 and 7, so the two planted prizes
        // make the row of eight complete.
        for (int slot : new int[] { 0, 1, 2, 4, 5, 6 }) {
            board.slotStates[slot] = 1;
        }
        CoinPusherBoard.BoardPiece leftPrize = inTray(game, 2, 0, board.toPieceSlot(3), 120);
        CoinPusherBoard.BoardPiece rightPrize = inTray(game, 2, 0, board.toPieceSlot(7), 120);
        // The swipe runs right to left across the tray; after 38 frames only the left prize has
        // reached its frame.
        Headless.swipe(game, 650, 1200, 10, 1200);
        Headless.frames(game, 38);
        assertEquals(0, leftPrize.state); // in its frame on the left
        assertEquals(1, board.slotStates[3]);
        assertFalse(board.allSlotsFilled); // seven of eight
        Headless.frames(game, 70); // the eighth reaches its frame; a second later the level is up
        assertEquals(0, rightPrize.state);
        assertEquals(1, board.slotStates[7]);
        assertEquals(3, game.overlayId);
        int bank = game.progress.bank;
        Headless.tap(game, 460, 684); // the bonus chest
        // The chest pays at least 20 coins; the exact amount is not fixed here.
        assertTrue(game.progress.bank >= bank + 20);
        Headless.tap(game, 460, 684); // "Next Level"
        assertEquals(CoinPusherGame.ScreenState.MAPSCREEN, game.currentState);
        assertEquals(1, game.progress.level);
        // Level-up clears all eight frame states back to zero.
        assertArrayEquals(new int[8], board.slotStates);
    }

    @Test
    public void aJackpotRowStartsACoinStormWhoseSideWallsExpire() {
        CoinPusherGame game = Headless.play();
        // A Mockito spy wraps the real banner, so it keeps working while verify can check which
        // texts were added.
        MarqueeText banner = spy(game.messageBanner);
        game.messageBanner = banner;
        System.arraycopy(new int[] { 9, 9, 9, 9, 9 }, 0, game.board.bonusSlots, 0, 5);
        Headless.frames(game, 1);
        verify(banner).add("Jackpot!", 8);
        verify(banner).add("Coin\nStorm", 8);

        game.cascadeTimerValue = 1.5F; // skip the four seconds the banner shows
        Headless.frames(game, 1);
        // The five-of-a-kind row of 9s gives a cascade of 200 coins, arms the side-wall timer at
        // 360 and empties the jackpot row.
        assertEquals(200, game.cascadeLeft);
        assertEquals(360, game.board.sideWallTimer, 0);
        assertArrayEquals(new int[5], game.board.bonusSlots);

        int bank = game.progress.bank;
        Headless.frames(game, 10);
        assertTrue(inState(game, 1).size() > 0); // the storm drops coins for free
        assertEquals(bank, game.progress.bank);

        game.board.sideWallTimer = 0.05F; // skip the six minutes of the storm
        Headless.frames(game, 4);
        verify(banner).add("Side Walls\nExpired", 8);
    }

    // cascade size the game scores for a full jackpot row
    private static int cascadeFor(CoinPusherGame game, int... row) {
        // Writes the row, renders one frame so the jackpot is detected, skips the banner delay,
        // renders again so the cascade starts, and returns its size; because the row is cleared
        // afterwards, calls can be chained.
        System.arraycopy(row, 0, game.board.bonusSlots, 0, 5);
        Headless.frames(game, 1);
        game.cascadeTimerValue = 1.5F;
        Headless.frames(game, 1);
        return game.cascadeLeft;
    }

    @Test
    public void theJackpotRowIsScoredAsAPokerHand() {
        CoinPusherGame game = Headless.play();
        // Worked scores: the row 1,2,3,4,5 gets 5, one pair 10, two pairs 15, three of a kind 20,
        // a full house 30 in either order, four of a kind 50.
        assertEquals(5, cascadeFor(game, 1, 2, 3, 4, 5));
        assertEquals(10, cascadeFor(game, 4, 1, 2, 1, 3));
        assertEquals(15, cascadeFor(game, 1, 2, 1, 3, 2));
        assertEquals(20, cascadeFor(game, 6, 1, 6, 6, 2));
        assertEquals(30, cascadeFor(game, 1, 1, 1, 2, 2));
        assertEquals(30, cascadeFor(game, 1, 2, 2, 1, 2));
        assertEquals(50, cascadeFor(game, 3, 3, 8, 3, 3));
    }
}
