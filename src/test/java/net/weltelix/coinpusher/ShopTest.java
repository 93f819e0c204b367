/*
 * Exercises the chest rack and the shop tabs through taps on their fixed screen positions. Chests
 * enter the rack by the board's prize event or by addChest, occupy item slots 2 to 5, and unlock
 * one at a time by timer or at once for gems; the collected coins and tickets wait in the shop and
 * are banked when the player leaves through Play, Map or the grab game. The ShopScreen tables are
 * read at the chest type minus one: type 2 checks HOURS[1], COINS[1] and TICKETS[1], and type 8
 * checks TICKETS[7].
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import org.junit.Before;
import org.junit.Test;

import net.weltelix.coinpusher.CoinPusherGame.ScreenState;
import services.PlatformBridge;

public class ShopTest {

    /**
     * One hour in milliseconds, the unit of unlockTime and System.currentTimeMillis.
     */
    static final long HOUR = 3600000L;

    @Before
    public void newPlayer() {
        Headless.clearSave();
    }

    /**
     * Rack slots 2 to 5 sit 173 pixels apart on the row at y 725: slot 2 at x 111, 3 at 284, 4 at
     * 457, 5 at 630.
     */
    static void tapSlot(CoinPusherGame game, int slot) {
        Headless.tap(game, (slot - 2) * 173 + 111, 725);
    }

    @Test
    public void aChestWonOnTheBoardUnlocksAfterItsTimeAndPaysIntoTheBank() {
        CoinPusherGame game = Headless.play();
        game.board.specialSlot = 6 + 1; // the board's prize event: a chest of kind 1
        Headless.frames(game, 1);
        assertEquals(14, game.overlayId);
        Headless.tap(game, 360, 596); // "Unlock it"
        assertEquals(ScreenState.SHOPSCREEN, game.currentState);
        ShopScreen shop = game.shopScreen;
        assertEquals(2, shop.items[2].chestType);

        tapSlot(game, 2); // start its timer
        long left = shop.items[2].unlockTime - System.currentTimeMillis();
        // Starting the timer sets unlockTime more than two hours ahead and at most HOURS[1] hours
        // ahead.
        assertTrue(left > 2 * HOUR && left <= ShopScreen.HOURS[1] * HOUR);
        // Moving unlockTime back by the full duration puts it in the past, so the next tap opens
        // the chest.
        shop.items[2].unlockTime -= ShopScreen.HOURS[1] * HOUR; // the hours have gone by
        int bank = game.progress.bank;
        int tickets = game.progress.tick;
        tapSlot(game, 2);
        assertEquals(0, shop.items[2].chestType);
        Headless.frames(game, 10); // counted into the bank while the shop is shown
        assertTrue(game.progress.bank > bank);
        Headless.tap(game, 60, 55); // Play: the rest is banked at once
        assertEquals(ScreenState.GAMEACTIVE, game.currentState);
        // After Play the bank holds the chest's whole COINS[1], both the part counted in while the
        // shop showed and the rest banked at once.
        assertEquals(bank + ShopScreen.COINS[1], game.progress.bank);
        assertEquals(tickets + ShopScreen.TICKETS[1], game.progress.tick);
    }

    @Test
    public void oneChestUnlocksAtATimeAndAFullRackTakesNoMore() {
        CoinPusherGame game = Headless.play();
        ShopScreen shop = game.shopScreen;
        // Four chests fill slots 2 to 5; a fifth addChest is refused and slot 5 keeps type 7.
        for (int kind : new int[] {2, 4, 5, 7}) {
            shop.addChest(kind);
        }
        assertEquals(4, shop.countBonusSlots()); // the board now drops ticket packs
        shop.addChest(8);
        assertEquals(7, shop.items[5].chestType);
        Headless.tap(game, 60, 55); // home, from the pusher's top-left
        assertEquals(ScreenState.SHOPSCREEN, game.currentState);
        assertEquals(0, shop.panelMode);

        tapSlot(game, 2);
        tapSlot(game, 3);
        // Only one timer runs: slot 2 starts, and slot 3 keeps unlockTime 0 while slot 2 is
        // pending.
        assertTrue(shop.items[2].unlockTime > 0L);
        assertEquals(0L, shop.items[3].unlockTime);
        // A time of 1 is long past, so the chest counts as due.
        shop.items[2].unlockTime = 1L; // due
        tapSlot(game, 2);
        assertEquals(3, shop.countBonusSlots());
        tapSlot(game, 3);
        assertTrue(shop.items[3].unlockTime > 0L);
        // The slot emptied by opening takes the new chest, with no timer started.
        shop.addChest(8); // the freed slot takes the next chest
        assertEquals(8, shop.items[2].chestType);
        assertEquals(0L, shop.items[2].unlockTime);
    }

    @Test
    public void gemsOpenAChestAtOnceForOneToEightGemsByHoursLeft() {
        CoinPusherGame game = Headless.play();
        ShopScreen shop = game.shopScreen;
        // Worked prices: 11, 12, 24 and 48 hours left cost 1, 2, 4 and 8 gems; the extra minute
        // keeps each time just above its whole hour.
        long[] hoursLeft = {11, 12, 24, 48};
        int[] price = {1, 2, 4, 8};
        for (int i = 0; i < 4; i++) {
            shop.addChest(8);
            shop.items[i + 2].unlockTime = System.currentTimeMillis() + hoursLeft[i] * HOUR + 60000L;
        }
        Headless.tap(game, 60, 55);
        game.progress.gems = 0;
        // With no gems the tap offers to buy gems, overlay 22, instead of unlocking.
        tapSlot(game, 2);
        assertEquals(22, game.overlayId); // buy gems?
        Headless.tap(game, 260, 596); // "Nah"
        assertEquals(0, game.overlayId);

        game.progress.gems = 15;
        for (int i = 0; i < 4; i++) {
            int gems = game.progress.gems;
            tapSlot(game, i + 2);
            assertEquals(16, game.overlayId);
            // The unlock dialog carries its gem price in rewardType.
            assertEquals(price[i], game.overlayDialog.rewardType);
            Headless.tap(game, 460, 556); // "Unlock now"
            assertEquals(0, game.overlayId);
            assertEquals(gems - price[i], game.progress.gems);
            assertTrue(shop.items[i + 2].unlockTime <= System.currentTimeMillis());
        }
        int tickets = game.progress.tick;
        // Slot 5 is now due, so the tap collects its type 8 chest and the Map button banks
        // TICKETS[7].
        tapSlot(game, 5);
        Headless.tap(game, 660, 55); // Map banks what is pending
        assertEquals(ScreenState.MAPSCREEN, game.currentState);
        assertEquals(tickets + ShopScreen.TICKETS[7], game.progress.tick);
    }

    @Test
    public void dailyAndExperienceChestsPayOnce() {
        CoinPusherGame game = Headless.play();
        Headless.tap(game, 60, 55);
        game.progress.dailyReward = 40;
        // Exactly the experience needed for level 1, so the experience chest can be opened once.
        game.progress.experience = game.shopScreen.xpForLevel(1);
        int bank = game.progress.bank;
        // Each chest is tapped twice; the second round pays nothing, so the bank grows only by 40
        // plus COINS[XP_KIND].
        for (int i = 0; i < 2; i++) {
            Headless.tap(game, 195, 395); // daily chest
            Headless.tap(game, 525, 395); // experience chest
        }
        assertEquals(0, game.progress.dailyReward);
        assertEquals(1, game.progress.xpLevel);
        Headless.tap(game, 60, 55);
        assertEquals(bank + 40 + ShopScreen.COINS[ShopScreen.XP_KIND], game.progress.bank);
    }

    @Test
    public void tabsShowAndTheirButtonsLeadOn() {
        PlatformBridge platform = mock(PlatformBridge.class);
        CoinPusherGame game = Headless.play(platform, 7);
        ShopScreen shop = game.shopScreen;
        Headless.tap(game, 60, 55);
        for (int tab : new int[] {1, 2, 3, 0}) {
            // Tab buttons are 180 pixels wide on the row at y 155: tab 0 at x 90, 1 at 270, 2 at
            // 450, 3 at 630; ending on tab 0 checks the return.
            Headless.tap(game, tab * 180 + 90, 155);
            assertEquals(tab, shop.panelMode);
        }
        Headless.tap(game, 630, 155); // gem shop: the platform's store sells, nothing is granted here
        int gems = game.progress.gems;
        int bank = game.progress.bank;
        Headless.tap(game, 360, 560);
        verify(platform).startPurchase();
        assertEquals(gems, game.progress.gems);
        assertEquals(bank, game.progress.bank);

        Headless.tap(game, 450, 155); // shop: coins for gems
        game.progress.gems = 0;
        // With 0 gems the pack buys nothing; with 1 gem it costs that gem and queues PACK_COINS[0]
        // coins.
        Headless.tap(game, 360, 410);
        assertEquals(0, shop.pendingCoins);
        game.progress.gems = 1;
        Headless.tap(game, 360, 410);
        assertEquals(0, game.progress.gems);
        assertEquals(ShopScreen.PACK_COINS[0], shop.pendingCoins);

        Headless.tap(game, 270, 155); // boosts: the grab game
        // Switching to the grab game banks the pending pack coins.
        Headless.tap(game, 360, 760);
        assertEquals(ScreenState.GRABGAME, game.currentState);
        assertEquals(bank + ShopScreen.PACK_COINS[0], game.progress.bank);
    }
}
