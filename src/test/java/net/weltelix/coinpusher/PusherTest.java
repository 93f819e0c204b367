package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PusherTest {

    @Before
    public void newPlayer() {
        Headless.clearSave();
    }

    @Test
    public void aSlotButtonDropsACoinForOneFromTheBank() {
        CoinPusherGame game = Headless.start();
        assertEquals(CoinPusherGame.ScreenState.GAMEACTIVE, game.currentState);
        game.overlayId = 0;
        int bank = game.progress.bank;
        Headless.tap(game, 156, 1073);
        Headless.frames(game, 2);
        assertEquals(bank - 1, game.progress.bank);
    }
}
