/*
 * Checks what survives a restart: values written into the progress, tutorial, menu and shop
 * objects are saved by pause and must read back unchanged in a fresh Headless.start. A second test
 * plants raw values in the ".kenjo" preferences to drive the day reset and the hourly daily-chest
 * fill, including a stored time that lies in the future.
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public class SaveTest {

    @Before
    public void newPlayer() {
        Headless.clearSave();
    }

    @Test
    public void whatPauseSavesANewGameLoads() {
        CoinPusherGame game = Headless.start();
        game.progress.bank = 123;
        game.progress.tick = 7;
        game.progress.gems = 9;
        game.progress.level = 5;
        game.tutorialHelper.stage = 4;
        game.menuScreen.soundLevel = 1;
        game.menuScreen.musicLevel = 2;
        // One hour ahead, in milliseconds, so the unlock time lies in the future and must come
        // back exactly as written.
        long ready = new Date().getTime() + 3600000L;
        game.shopScreen.items[3].chestType = 4;
        game.shopScreen.items[3].unlockTime = ready;
        game.pause();

        CoinPusherGame next = Headless.start();
        assertEquals(123, next.progress.bank);
        assertEquals(7, next.progress.tick);
        assertEquals(9, next.progress.gems);
        assertEquals(5, next.progress.level);
        assertEquals(4, next.tutorialHelper.stage);
        assertEquals(1, next.menuScreen.soundLevel);
        assertEquals(2, next.menuScreen.musicLevel);
        assertEquals(4, next.shopScreen.items[3].chestType);
        assertEquals(ready, next.shopScreen.items[3].unlockTime);
        // Slot 2 was never written, so it must load as empty; only the slot set before pause
        // carries a chest.
        assertEquals(0, next.shopScreen.items[2].chestType);
    }

    @Test
    public void aNewDayResetsTheTicketVideoAndTheDailyChestFillsTenAnHourUpToSixty() {
        // Minutes since the epoch, the unit this test writes into the "time" key.
        long now = new Date().getTime() / 60000L;
        Preferences prefs = Gdx.app.getPreferences(".kenjo");
        // Three days back is 72 hours, which at ten per hour would be 720, so the loaded daily
        // reward is capped at 60.
        prefs.putLong("time", now - 3 * 24 * 60).putBoolean("tvtd", true).putInteger("dail", 0).flush();
        CoinPusherGame game = Headless.start();
        assertFalse(game.progress.tvTutorialDone);
        assertEquals(60, game.progress.dailyReward);

        game.progress.dailyReward = 0;      // the player opens the daily chest
        game.pause();
        // 150 minutes is two and a half hours, which gives 20 rather than 25: only whole hours
        // count.
        prefs.putLong("time", now - 150).flush();  // ...and comes back two and a half hours later
        game.resume();
        assertEquals(20, game.progress.dailyReward);

        // With the stored time 300 minutes ahead, the saved daily reward of 30 is loaded
        // unchanged.
        prefs.putLong("time", now + 300).putInteger("dail", 30).flush();  // the clock was put back
        assertEquals(30, Headless.start().progress.dailyReward);
    }
}
