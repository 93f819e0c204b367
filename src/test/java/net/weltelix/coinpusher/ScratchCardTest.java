package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.MathUtils;

import org.junit.Before;
import org.junit.Test;

public class ScratchCardTest {

    CoinPusherGame game;
    CoinPusherBoard board;
    CoinPusherBoard.BoardPiece cardPiece;

    @Before
    public void newPlayerWithACard() {
        Headless.clearSave();
        // A fixed seed makes the board and the card repeat from run to run.
        MathUtils.random.setSeed(5);
        game = Headless.start();
        board = game.board;
        // The banner is spied before the first frame, so every message is recorded.
        game.messageBanner = spy(game.messageBanner);
        Headless.frames(game, 1);
        Headless.tap(game, 358, 684); // the chapter dialog's Let's Go
        boardCollectsACard();
    }

    @Test
    public void scratchingAllNineCellsRevealsTheCardWhichThenPays() {
        CoinPusher card = game.overlayDialog.scratchCard;
        // Tier 0 pays in coins.
        card.tier = 0;
        card.prizeValue = 10;
        for (int row = 0; row < 3; row++) {
            scratchRow(row);
        }
        assertTrue(card.cleared);
        Headless.frames(game, 240); // the winners blink for five seconds
        assertEquals(13, game.overlayId);
        // untilPaid returns the count before the frame that paid, so the + 10 is what that frame
        // added.
        int pieces = untilPaid();
        assertEquals(pieces + 10, board.activePieceCount); // ten coins rain onto the board
        verify(game.messageBanner).add("10\nCoins", 8);
    }

    @Test
    public void eachPrizeKindIsPaidItsOwnWay() {
        // Won tickets may be pending or already counted, so both are summed.
        int tickets = game.progress.tick + game.pendingTickets;
        pay(1, 5);
        assertEquals(tickets + 5, game.progress.tick + game.pendingTickets);
        verify(game.messageBanner).add("5\nTickets", 8);

        int prizes = prizesOnBoard();
        int pieces = pay(2, 2);
        assertEquals(prizes + 2, prizesOnBoard());
        assertEquals(pieces + 2, board.activePieceCount);
        verify(game.messageBanner).add("Two\nPrizes", 8);

        prizes = prizesOnBoard();
        pieces = pay(3, 1);
        // A gem card adds a piece, but no prize to the frames.
        assertEquals(prizes, prizesOnBoard());
        assertEquals(pieces + 1, board.activePieceCount); // a gem drops
        verify(game.messageBanner).add("One\nGem", 8);
    }

    @Test
    public void backAbandonsAPartlyScratchedCardAndTheBoardRelaunchesIt() {
        scratchRow(0);
        scratchRow(1);
        Headless.frames(game, 10);
        assertFalse(game.overlayDialog.scratchCard.cleared); // six of nine cells do not reveal it
        game.keyDown(Input.Keys.ESCAPE);
        assertEquals(0, game.overlayId);
        // The abandoned card piece is no longer free.
        assertTrue(cardPiece.state != 0); // the card is back in play on the board
        Headless.frames(game, 1);
        assertEquals(0, game.overlayId);
    }

    // a card of the given kind (0 coins, 1 tickets, 2 prizes, 3 gems) scratched and paid without the blink
    private int pay(int tier, int value) {
        // A card still open from an earlier pay is reused rather than collected again.
        if (game.overlayId != 13) {
            boardCollectsACard();
        }
        CoinPusher card = game.overlayDialog.scratchCard;
        card.tier = tier;
        card.prizeValue = value;
        for (int row = 0; row < 3; row++) {
            scratchRow(row);
        }
        // Zeroing the timer skips the blink before the payout.
        card.payoutTimer = 0;
        return untilPaid();
    }

    // as the board's tray takes in a scratch card: the piece is left free as a card, prize event 3
    private void boardCollectsACard() {
        CoinPusherBoard.BoardPiece[] pieces = Headless.pieces(game);
        // The last piece has to be free to be turned into a card.
        cardPiece = pieces[pieces.length - 1];
        assertEquals(0, cardPiece.state);
        cardPiece.mode = 1;
        cardPiece.subKind = 3;
        board.specialSlot = 3;
        Headless.frames(game, 1);
        assertEquals(13, game.overlayId);
    }

    private void scratchRow(int row) {
        // Rows lie 126 px apart: at y 593, 467 and 341. Each swipe crosses x 94 to 464.
        int y = 593 - row * 126;
        Headless.swipe(game, 94, y, 464, y);
    }

    // renders until the card has paid; returns the pieces on the board just before
    private int untilPaid() {
        int pieces = board.activePieceCount;
        // Gives up after 90 frames, and the assert below then fails.
        for (int i = 0; i < 90 && game.overlayId == 13; i++) {
            pieces = board.activePieceCount;
            game.render();
        }
        assertEquals(0, game.overlayId);
        return pieces;
    }

    private int prizesOnBoard() {
        int count = 0;
        for (int i = 0; i < 8; i++) {
            count += board.countSlotPieces(board.toPieceSlot(i));
        }
        return count;
    }
}
