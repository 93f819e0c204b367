/*
 * The home screen of four tabs: draw paints it each frame, and onPress, onDrag and handleTap turn
 * touches into action codes for the game. Coins, tickets and gems won here collect in the pending
 * counters, and bankPending moves them into the saved progress when the player leaves through
 * Play, Map, Grab or a home button other than code 3. Timed chests pass through items: addChest
 * fills a free slot, a first tap starts its timer (one at a time), a tap while it runs offers to
 * finish it for gems, and a tap when ready grants it and empties the slot. On sub-panels, panelY
 * and slideOffset shift both drawing and hit tests, and tick eases them back to zero.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;

// The home screen. Tab 0 home: daily chest, experience chest, four timed chest slots and the
// buttons to settings, gallery, achievements and help. Tab 1 boosts (grab game, ticket video),
// tab 2 shop (coins for gems), tab 3 gem shop (real money, through the platform).
// Touch coordinates are y down, drawing is y up (720x1280).
public class ShopScreen {

    // A chest: [0] daily, [1] experience, [2..5] timed slots (chestType = board chest kind + 1, 0 = empty).
    static class Item {
        /**
         * Set once the chest is claimed; addChest and the draw code treat an opened slot the same
         * as an empty one.
         */
        boolean opened;
        long unlockTime; // epoch ms when it can be opened; 0 = not started
        /**
         * kindOf turns this into an index for HOURS, COINS, TICKETS and GEMS by subtracting one
         * and clamping to 0..7.
         */
        int chestType;
    }

    // By chest kind (CoinPusherBoard.prizeImages index): the board drops 1/3/4/6/7, 2 is the
    // experience chest. Hours to unlock reach the gem prices of dialog 16 (1/2/4/8 gems).
    static final int[] HOURS = {0, 3, 0, 8, 12, 0, 24, 72};
    /**
     * Indexed by kindOf. For example, the experience chest (kind 2) grants 25 coins, 5 tickets and
     * 1 gem through grant.
     */
    static final int[] COINS = {0, 30, 25, 60, 100, 0, 200, 400};
    static final int[] TICKETS = {0, 10, 5, 20, 30, 0, 50, 100};
    static final int[] GEMS = {0, 0, 1, 0, 1, 0, 2, 4};
    /**
     * The daily chest only uses kind 0 for its picture: its coins come from progress.dailyReward,
     * not from COINS[0].
     */
    static final int DAILY_KIND = 0, XP_KIND = 2;
    // shop tab: coins for gems (shop1-3.png)
    static final int[] PACK_COINS = {50, 250, 600};
    /**
     * Paired by index with PACK_COINS: 1 gem buys 50 coins, 4 gems buy 250 and 8 gems buy 600.
     */
    static final int[] PACK_GEMS = {1, 4, 8};
    // tickets for one grab (dialog 17)
    static final int GRAB_TICKETS = 5;
    static final String[] TAB_NAMES = {"Home", "Boosts", "Shop", "Gems"};
    static final String[] BUTTON_NAMES = {"Settings", "Gallery", "Achievements", "Help", "No Adverts"};
    /**
     * Parallel to BUTTON_NAMES. Code 0 ("No Adverts") is never returned: tapHome opens dialog 23
     * or 24 for it. Code 3 is the only code returned without banking the pending rewards.
     */
    static final int[] BUTTON_CODES = {-2, 2, 3, 4, 0};

    // tap areas, y down
    static final Rect PLAY = new Rect(0, 0, 120, 110);
    static final Rect MAP = new Rect(600, 0, 120, 110);
    static final Rect DAILY = new Rect(50, 230, 290, 330);
    static final Rect XP = new Rect(380, 230, 290, 330);
    static final Rect VIDEO = new Rect(110, 500, 500, 110);
    static final Rect GRAB = new Rect(110, 660, 500, 200);
    static final Rect BUNDLES = new Rect(110, 260, 500, 600);
    /**
     * Four 180-px tabs side by side, covering y 110..200. handleTap checks them before it drops
     * everything above y 200.
     */
    Rect[] tabs = new Rect[4];
    /**
     * [0] and [1] are the DAILY and XP rects themselves. [2..5] start at x 36, 209, 382 and 555.
     */
    Rect[] slots = new Rect[6];
    /**
     * Three per row: button i=3 ("Help") sits at x 25, y 1020.
     */
    Rect[] buttons = new Rect[5];
    /**
     * Stacked at y 260, 490 and 720, inside the area BUNDLES covers on the gem tab.
     */
    Rect[] packs = new Rect[3];

    CoinPusherGame game;
    BitmapFont labelFont;
    BitmapFont boldFont;
    BitmapFont titleFont;
    CoinSpawner coins;
    Texture back;
    Texture homeFrame;
    Texture shopFrame;
    Texture chestBack;
    Texture bundles;
    Texture[] packImages = new Texture[3];
    Texture pixel;
    TextureRegion ticketIcon;
    TextureRegion gemIcon;

    /**
     * Parallel to slots and hop by index.
     */
    Item[] items = new Item[6];
    int panelMode = 0;          // tab shown
    /**
     * handleTap sets it to 50 after a tab change, and tick eases it down to 0.
     */
    float panelY = 0.0F;        // sub-panel slides up into place
    int slideOffset = 0;        // sub-panel content dragged down by this (y down), springs back
    /**
     * grant and the daily chest add here. Only bankPending moves these into progress.
     */
    int pendingCoins = 0;       // counted into the bank by the game
    int pendingTickets = 0;
    int pendingGems = 0;
    boolean showIntro = false;  // hop the chests in on the first visit
    int selectedIndex = -1;     // slot offered in dialog 16
    int lastSelected = -1;      // slot whose timer bar fillAmount shows
    float fillAmount = 0.0F;
    int targetX = 0;            // unlock flash over a slot
    float targetAlpha = 0.0F;   // 0..255
    /**
     * Clamped to 1..9 by setLevelStage. It picks the coin frame row in the top bar and the coin
     * type (coinTier + 9) that burst drops.
     */
    int coinTier = 1;
    /**
     * Epoch ms at which the daily chest is full again; 0 until setRemaining is first called.
     */
    long dailyFullTime = 0L;
    /**
     * Starts at 1.0, past the hop, so a chest is still until scheduleHop or showIntro sets a
     * negative wait.
     */
    float[] hop = new float[6]; // <0 waiting, 0..0.4 hopping
    int pressX;
    int pressY;
    /**
     * slideOffset at the moment of the press, so a drag moves the panel relative to where it
     * already was.
     */
    int pressOffset;
    boolean pressed;
    boolean moved;
    /**
     * Result of the previous tryUnlock call; lets tryUnlock report only the change.
     */
    boolean ticketsEnough;

    /**
     * Every texture named here must already be loaded in the AssetManager, since assets.get only
     * looks it up.
     */
    ShopScreen(CoinPusherGame game, BitmapFont workSans32, BitmapFont yuGoth32, BitmapFont gcToasted80,
            Texture atlas, CoinSpawner coins, AssetManager assets) {
        this.game = game;
        labelFont = workSans32;
        boldFont = yuGoth32;
        titleFont = gcToasted80;
        this.coins = coins;
        back = assets.get("data/shopback.png", Texture.class);
        homeFrame = assets.get("data/homeframe.png", Texture.class);
        shopFrame = assets.get("data/shopframe.png", Texture.class);
        chestBack = assets.get("data/chestback.png", Texture.class);
        bundles = assets.get("data/bundles.png", Texture.class);
        for (int i = 0; i < 3; i++) {
            packImages[i] = assets.get("data/shop" + (i + 1) + ".png", Texture.class);
            packs[i] = new Rect(110, 260 + i * 230, 500, 200);
        }
        ticketIcon = new TextureRegion(atlas, 448, 576, 64, 48);
        gemIcon = new TextureRegion(atlas, 128, 832, 32, 32);
        // A 1x1 white texture. fill and the timer bars tint it to draw every flat rectangle. The
        // pixmap is disposed once the texture holds its pixels.
        Pixmap white = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        white.setColor(Color.WHITE);
        white.fill();
        pixel = new Texture(white);
        white.dispose();
        for (int i = 0; i < 4; i++) {
            tabs[i] = new Rect(i * 180, 110, 180, 90);
        }
        slots[0] = DAILY;
        slots[1] = XP;
        for (int i = 2; i < 6; i++) {
            // x as CoinPusherGame sets targetX after dialog 16
            slots[i] = new Rect((i - 2) * 173 + 36, 600, 150, 250);
        }
        for (int i = 0; i < 5; i++) {
            // i % 3 picks the column and i / 3 the row, so buttons 0..2 share y 890 and buttons
            // 3..4 share y 1020.
            buttons[i] = new Rect(25 + i % 3 * 235, 890 + i / 3 * 130, 210, 110);
        }
        for (int i = 0; i < 6; i++) {
            items[i] = new Item();
            // 1.0 is past the 0.4 s hop window, so nothing hops until a wait is scheduled.
            hop[i] = 1.0F;
        }
    }

    // Coins in the daily chest (the game adds 10 an hour, up to 60): when it is full again.
    void setRemaining(int dailyReward) {
        // Integer division rounds down to whole hours. A reward of 35 gives (25 / 10) = 2 hours; a
        // reward of 0 gives 6 hours.
        dailyFullTime = now() + (60 - dailyReward) / 10 * 3600000L;
    }

    // The slot 2..5 whose timer is started and not yet opened; 0 = none. One at a time.
    int unlockingSlot() {
        // A chest whose timer has run out but that has not been tapped still counts, because
        // unlockTime stays set until it is opened. tapHome uses this to refuse a second timer.
        for (int slot = 2; slot < 6; slot++) {
            Item item = items[slot];
            if (!item.opened && item.chestType != 0 && item.unlockTime != 0L) {
                return slot;
            }
        }
        return 0;
    }

    // Experience needed for an experience level: 100, 300, 600, 1000, 1500...
    int xpForLevel(int level) {
        // Level 1 needs 50*1*2 = 100 and level 4 needs 50*4*5 = 1000. The value is a running
        // total, since tapHome never subtracts experience.
        return 50 * level * (level + 1);
    }

    // The chest at slot hops after delay ms on the home screen.
    void scheduleHop(int slot, int delay) {
        // A delay of 300 ms stores -0.3. drawHome counts it up to 0 before the hop starts.
        hop[slot] = -delay / 1000.0F;
    }

    void setLevelStage(int tier) {
        coinTier = MathUtils.clamp(tier, 1, 9);
    }

    void setTab(int tab) {
        // Drops any press in progress and zeroes the slide, so a drag never carries over to the
        // new tab.
        panelMode = tab;
        panelY = 0.0F;
        slideOffset = 0;
        pressed = false;
    }

    // Chest slots in use; at 4 the board drops ticket packs instead of chests.
    int countBonusSlots() {
        // Counts both started and waiting chests, so the result is 0..4.
        int used = 0;
        for (int slot = 2; slot < 6; slot++) {
            if (!items[slot].opened && items[slot].chestType != 0) {
                used++;
            }
        }
        return used;
    }

    // True when the tickets (banked and on their way) just came to pay for a grab.
    boolean tryUnlock(int tickets, int ticketsPending) {
        // Reports only the rise. With totals 3, 6 and 8 on successive calls it returns false,
        // true, false.
        boolean enough = tickets + ticketsPending >= GRAB_TICKETS;
        boolean became = enough && !ticketsEnough;
        ticketsEnough = enough;
        return became;
    }

    // A chest won on the board goes to the first free slot (kind = board kind + 1).
    void addChest(int kind) {
        // Opened slots are reused and their timer reset. When all four slots hold unclaimed
        // chests, the chest is not stored.
        for (int slot = 2; slot < 6; slot++) {
            Item item = items[slot];
            if (item.opened || item.chestType == 0) {
                item.opened = false;
                item.chestType = kind;
                item.unlockTime = 0L;
                return;
            }
        }
    }

    void onPress(int x, int y) {
        pressX = x;
        pressY = y;
        pressOffset = slideOffset;
        pressed = true;
        moved = false;
    }

    void onDrag(int x, int y) {
        // Ignored while an overlay is shown or when no press was recorded.
        if (!pressed || game.overlayId != 0) {
            return;
        }
        // Moving more than 20 px on either axis turns the gesture into a drag, which handleTap
        // then ignores as a tap.
        if (Math.abs(x - pressX) > 20 || Math.abs(y - pressY) > 20) {
            moved = true;
        }
        if (panelMode != 0) {
            // Only sub-panels scroll, at half the finger's travel: dragging 100 px down moves the
            // content 50 px down.
            slideOffset = pressOffset + (y - pressY) / 2;
        }
    }

    // Sub-panels only (the game calls it while panelMode != 0).
    void tick(float delta) {
        if (panelY > 0.0F) {
            // Eases toward 0 by a share of the distance plus a fixed step. At 60 fps, 50 drops to
            // about 41.3 in one frame. The clamp stops it from passing 0.
            panelY -= panelY * Math.min(1.0F, delta * 10.0F) + delta * 20.0F;
            if (panelY < 0.0F) {
                panelY = 0.0F;
            }
        }
        if (!pressed || game.overlayId != 0) {
            // Springs back only while no finger is held (or an overlay is up). The int cast
            // truncates, so 15 becomes 12 at 60 fps and the offset reaches 0 exactly.
            slideOffset = (int) (slideOffset * Math.max(0.0F, 1.0F - delta * 10.0F));
        }
    }

    // Codes for CoinPusherGame: -1 pusher, -2 settings, -3 grab game, -4 map, 2 gallery,
    // 3 achievements, 4 help, 6 tab change (resets idle timers), 1 other action, 0 nothing.
    int handleTap(int x, int y, SaveData.GameState progress, Settings menu, AudioManager audio) {
        // Press state is cleared first so every return path below leaves it reset; a drag returns
        // 0 before any hit test.
        boolean dragged = moved;
        pressed = false;
        moved = false;
        if (dragged) {
            return 0;
        }
        // Pending rewards are banked before leaving, because only this screen holds them.
        if (PLAY.contains(x, y, 0)) {
            bankPending(progress);
            return -1;
        }
        if (MAP.contains(x, y, 0)) {
            bankPending(progress);
            return -4;
        }
        for (int tab = 0; tab < 4; tab++) {
            // Tapping the tab already shown falls through and hits nothing.
            if (tabs[tab].contains(x, y, 0) && tab != panelMode) {
                setTab(tab);
                if (tab == 0) {
                    CoinPusherGame.platform.showBanner();
                } else {
                    CoinPusherGame.platform.hideBanner();
                    // Set after setTab zeroed it, so the new panel starts 50 px low and slides up.
                    panelY = 50.0F;
                }
                play(menu, audio, 5);
                return 6;
            }
        }
        // Taps above the content area that hit nothing do nothing.
        if (y < 200) {
            return 0;
        }
        if (panelMode == 0) {
            return tapHome(x, y, progress, menu, audio);
        }
        // Content is drawn dy px lower on screen, which is dy larger in y-down touch coordinates,
        // so the tap is moved back into the panel's own layout.
        y -= (int) panelY + slideOffset;
        if (panelMode == 1) {
            if (GRAB.contains(x, y, 0)) {
                bankPending(progress);
                return -3;
            }
            // Offered only while tvTutorialDone is false, which the panel text shows as "Free
            // tickets again tomorrow".
            if (VIDEO.contains(x, y, 0) && !progress.tvTutorialDone) {
                // once a day: 10 tickets for a video, as dialogs 12/20 start theirs
                if (menu.consent == 1) {
                    game.overlayId = game.overlayDialog.setupDialog(26);
                    return 1;
                }
                game.adRewardType = 1;
                game.pendingDialogId = 0;
                // adWaitTimer 0 starts a new request and -1 restarts the wait without one; any
                // other value means a wait is running and the tap adds nothing.
                float wait = game.adWaitTimer;
                if (wait == 0.0F) {
                    game.adRetryCount = 0;
                    game.adWaitTimer = 1.0F;
                    game.videoRequested = true;
                    CoinPusherGame.platform.showRewardedVideo();
                } else if (wait == -1.0F) {
                    game.adWaitTimer = 1.0F;
                }
                return 1;
            }
        } else if (panelMode == 2) {
            for (int i = 0; i < 3; i++) {
                if (packs[i].contains(x, y, 0)) {
                    if (progress.gems < PACK_GEMS[i]) {
                        // 1280 - top turns the pack's y-down top edge into the y-up coordinate the
                        // text is drawn at.
                        game.showFloatingText("Not enough gems", 230, 1280 - packs[i].top);
                        return 0;
                    }
                    // The gems are taken at once, while the coins wait in pendingCoins until
                    // banked.
                    progress.gems -= PACK_GEMS[i];
                    pendingCoins += PACK_COINS[i];
                    play(menu, audio, 6);
                    return 1;
                }
            }
        } else if (BUNDLES.contains(x, y, 0)) {
            // real money: the platform's store grants it (nothing is bought here)
            CoinPusherGame.platform.startPurchase();
            // Reached for any tab after 2, i.e. the gem tab.
            return 1;
        }
        return 0;
    }

    /**
     * Hit order: buttons, daily chest, experience chest, then timed slots. Each returns 0 for
     * nothing and 1 for an action that stays on this screen.
     */
    int tapHome(int x, int y, SaveData.GameState progress, Settings menu, AudioManager audio) {
        for (int i = 0; i < 5; i++) {
            if (buttons[i].contains(x, y, 0)) {
                if (BUTTON_CODES[i] != 0) {
                    if (BUTTON_CODES[i] != 3) {
                        bankPending(progress);
                    }
                    return BUTTON_CODES[i];
                }
                // Dialog 24 when saveTracker.premium is set, otherwise 23.
                game.overlayId = game.overlayDialog.setupDialog(game.saveTracker.premium == 0 ? 23 : 24);
                return 1;
            }
        }
        if (DAILY.contains(x, y, 0)) {
            if (progress.dailyReward <= 0) {
                return 0;
            }
            // setRemaining(0) sets the chest to be full again six hours from now.
            pendingCoins += progress.dailyReward;
            burst(0, "+" + progress.dailyReward + " coins");
            progress.dailyReward = 0;
            items[0].opened = true;
            setRemaining(0);
            play(menu, audio, 11);
            return 1;
        }
        if (XP.contains(x, y, 0)) {
            // At level 2 the chest needs 600 experience (xpForLevel(3)). Raising the level raises
            // the next threshold without using up experience.
            if (progress.experience < xpForLevel(progress.xpLevel + 1)) {
                return 0;
            }
            progress.xpLevel++;
            items[1].opened = true;
            grant(XP_KIND, 1, progress);
            play(menu, audio, 11);
            // Opens again on every experience chest claimed above level 2 until progress.rated is
            // set.
            if (!progress.rated && progress.xpLevel > 2) {
                game.overlayId = game.overlayDialog.setupDialog(9);
            }
            return 1;
        }
        for (int slot = 2; slot < 6; slot++) {
            Item item = items[slot];
            if (!slots[slot].contains(x, y, 0) || item.opened || item.chestType == 0) {
                continue;
            }
            long now = now();
            int kind = kindOf(item);
            // A new timer runs for HOURS[kind]: kind 3 gets 8 hours. A kind with 0 hours stores
            // now, so the next tap finds it ready.
            if (item.unlockTime == 0L) {
                if (unlockingSlot() != 0) {
                    game.showFloatingText("One chest at a time", 180, 1280 - slots[slot].top + 40);
                    return 0;
                }
                item.unlockTime = now + HOURS[kind] * 3600000L;
                lastSelected = slot;
                fillAmount = 0.0F;
                play(menu, audio, 10);
                return 1;
            }
            if (item.unlockTime > now) {
                // open it now for gems: dialog 16 (the game takes the gems), or dialog 22 to buy some
                int cost = gemCost(item.unlockTime - now);
                if (progress.gems >= cost) {
                    selectedIndex = slot;
                    // selectedIndex tells the game which slot the gem payment is for; -1 marks
                    // that no slot is pending.
                    game.overlayId = game.overlayDialog.setupWithReward(16, cost);
                } else {
                    selectedIndex = -1;
                    game.overlayId = game.overlayDialog.setupDialog(22);
                }
                return 1;
            }
            // Rewards go to pending, then the slot becomes empty again for addChest.
            grant(kind, slot, progress);
            item.opened = true;
            item.chestType = 0;
            item.unlockTime = 0L;
            play(menu, audio, 11);
            return 1;
        }
        return 0;
    }

    /**
     * Top bar, tabs and flying coins are drawn after the panel, so panel content dragged upward
     * passes under them.
     */
    void draw(SpriteBatch batch, float delta) {
        SaveData.GameState progress = game.progress;
        long now = now();
        batch.setColor(Color.WHITE);
        batch.draw(back, 0.0F, 0.0F, 720.0F, 1280.0F);
        if (panelMode == 0) {
            // One-shot staggered entry: slot 0 waits 0.2 s and slot 5 waits 0.7 s before its hop.
            if (showIntro) {
                showIntro = false;
                for (int i = 0; i < 6; i++) {
                    hop[i] = -0.2F - i * 0.1F;
                }
            }
            batch.draw(homeFrame, 0.0F, 0.0F, 720.0F, 1280.0F);
            drawHome(batch, delta, progress, now);
        } else {
            int dy = (int) panelY + slideOffset;
            // The frame moves with the panel content by the same dy used in drawPanel and the hit
            // tests.
            batch.draw(shopFrame, 0.0F, -dy, 720.0F, 1280.0F);
            drawPanel(batch, progress, dy);
        }
        // top bar: the pusher, the bank, the map
        fill(batch, PLAY, 0, 0.0F, 0.0F, 0.0F, 0.3F);
        fill(batch, MAP, 0, 0.0F, 0.0F, 0.0F, 0.3F);
        labelFont.draw(batch, "Play", 0.0F, 1240.0F, 120.0F, Align.center, false);
        labelFont.draw(batch, "Map", 600.0F, 1240.0F, 120.0F, Align.center, false);
        batch.draw(CoinPusherBoard.coinFrames[coinTier][1][0], 130.0F, 1200.0F, 40.0F, 40.0F);
        labelFont.draw(batch, "" + progress.bank, 175.0F, 1236.0F);
        batch.draw(ticketIcon, 290.0F, 1205.0F, 40.0F, 30.0F);
        labelFont.draw(batch, "" + progress.tick, 335.0F, 1236.0F);
        batch.draw(gemIcon, 450.0F, 1204.0F, 32.0F, 32.0F);
        labelFont.draw(batch, "" + progress.gems, 490.0F, 1236.0F);
        for (int tab = 0; tab < 4; tab++) {
            // The active tab gets a lighter shade (alpha 0.1 against 0.45).
            fill(batch, tabs[tab], 0, 0.0F, 0.0F, 0.0F, tab == panelMode ? 0.1F : 0.45F);
            labelFont.draw(batch, TAB_NAMES[tab], tabs[tab].left, 1140.0F, 180.0F, Align.center, false);
        }
        coins.render(batch, delta);
        batch.setColor(Color.WHITE);
    }

    void drawHome(SpriteBatch batch, float delta, SaveData.GameState progress, long now) {
        for (int i = 0; i < 6; i++) {
            // Hops advance only here, so scheduled hops wait while a sub-panel is shown.
            if (hop[i] < 0.4F) {
                hop[i] += delta;
            }
        }
        // daily chest
        drawChest(batch, 0, DAILY_KIND, progress.dailyReward > 0);
        // Text y values are y-up baselines, fixed for the 720x1280 layout.
        labelFont.draw(batch, "Daily chest", DAILY.left, 1040.0F, DAILY.width, Align.center, false);
        if (progress.dailyReward > 0) {
            boldFont.draw(batch, "Open! " + progress.dailyReward + " coins", DAILY.left, 765.0F, DAILY.width,
                    Align.center, false);
        } else if (dailyFullTime > now) {
            labelFont.draw(batch, "Full in " + timeText(dailyFullTime - now), DAILY.left, 765.0F, DAILY.width,
                    Align.center, false);
        }
        // experience chest
        int next = xpForLevel(progress.xpLevel + 1);
        // The experience chest is always drawn closed.
        drawChest(batch, 1, XP_KIND, true);
        labelFont.draw(batch, "XP chest", XP.left, 1040.0F, XP.width, Align.center, false);
        if (progress.experience >= next) {
            boldFont.draw(batch, "Open!", XP.left, 765.0F, XP.width, Align.center, false);
        } else {
            labelFont.draw(batch, progress.experience + " / " + next + " XP", XP.left, 765.0F, XP.width,
                    Align.center, false);
        }
        // timed chests
        labelFont.draw(batch, "Chests", 0.0F, 712.0F, 720.0F, Align.center, false);
        for (int slot = 2; slot < 6; slot++) {
            Item item = items[slot];
            Rect r = slots[slot];
            // An opened slot is drawn as empty, like one never filled.
            if (item.opened || item.chestType == 0) {
                batch.draw(chestBack, r.left, 1280 - r.top - r.height, r.width, r.height);
                labelFont.draw(batch, "Empty", r.left, 1280 - r.top - 110, r.width, Align.center, false);
                continue;
            }
            int kind = kindOf(item);
            drawChest(batch, slot, kind, true);
            // Not started: show the full duration and the prompt to start.
            if (item.unlockTime == 0L) {
                labelFont.draw(batch, HOURS[kind] + "h", r.left, 1280 - r.top - 12, r.width, Align.center, false);
                labelFont.draw(batch, "Unlock", r.left, 1280 - r.top - 200, r.width, Align.center, false);
                continue;
            }
            float done = 1.0F;
            if (item.unlockTime > now) {
                // The share of the timer elapsed: an 8-hour chest with 2 hours left gives 1 - 2/8
                // = 0.75.
                done = MathUtils.clamp(1.0F - (item.unlockTime - now) / (HOURS[kind] * 3600000.0F), 0.0F, 1.0F);
                labelFont.draw(batch, timeText(item.unlockTime - now), r.left, 1280 - r.top - 12, r.width,
                        Align.center, false);
            } else {
                boldFont.draw(batch, "Open!", r.left, 1280 - r.top - 200, r.width, Align.center, false);
            }
            // Only one slot holds a started timer at a time, so the single fillAmount follows it.
            // It snaps to the true value when that slot changes, instead of sliding over from
            // another chest.
            if (lastSelected != slot) {
                lastSelected = slot;
                fillAmount = done;
            }
            // Eases the bar toward the true fraction, closing up to 4x delta of the gap each
            // frame.
            fillAmount += (done - fillAmount) * Math.min(1.0F, delta * 4.0F);
            batch.setColor(0.0F, 0.0F, 0.0F, 0.5F);
            batch.draw(pixel, r.left + 10, 1280 - r.top - 62, r.width - 20, 14);
            batch.setColor(0.3F, 0.9F, 0.3F, 1.0F);
            batch.draw(pixel, r.left + 10, 1280 - r.top - 62, (r.width - 20) * fillAmount, 14);
            batch.setColor(Color.WHITE);
        }
        // flash over a chest just unlocked with gems
        if (targetAlpha > 0.0F) {
            batch.setColor(1.0F, 1.0F, 1.0F, Math.min(targetAlpha, 255.0F) / 255.0F);
            // The timed slots share a row, so slot 2's y and height fit any of them; only targetX
            // moves the flash.
            batch.draw(pixel, targetX, 1280 - slots[2].top - slots[2].height, 150.0F, slots[2].height);
            batch.setColor(Color.WHITE);
            targetAlpha -= delta * 300.0F;
        }
        for (int i = 0; i < 5; i++) {
            fill(batch, buttons[i], 0, 0.0F, 0.0F, 0.0F, 0.35F);
            labelFont.draw(batch, BUTTON_NAMES[i], buttons[i].left, 1280 - buttons[i].top - 38, 210.0F,
                    Align.center, false);
        }
    }

    void drawPanel(SpriteBatch batch, SaveData.GameState progress, int dy) {
        if (panelMode == 1) {
            // Every rect in the panel is offset by the same dy that handleTap subtracts from taps.
            fill(batch, VIDEO, dy, 0.0F, 0.0F, 0.0F, 0.35F);
            String video = progress.tvTutorialDone ? "Free tickets again tomorrow" : "Watch a video: +10 tickets";
            labelFont.draw(batch, video, VIDEO.left, 1280 - VIDEO.top - dy - 38, VIDEO.width, Align.center, false);
            fill(batch, GRAB, dy, 0.0F, 0.0F, 0.0F, 0.35F);
            titleFont.draw(batch, "Grab", GRAB.left, 1280 - GRAB.top - dy - 20, GRAB.width, Align.center, false);
            labelFont.draw(batch, "Grabs: " + progress.grab, GRAB.left, 1280 - GRAB.top - dy - 110, GRAB.width,
                    Align.center, false);
            labelFont.draw(batch, GRAB_TICKETS + " tickets buy a grab", GRAB.left,
                    1280 - GRAB.top - dy - 150, GRAB.width, Align.center, false);
        } else if (panelMode == 2) {
            for (int i = 0; i < 3; i++) {
                Rect r = packs[i];
                fill(batch, r, dy, 0.0F, 0.0F, 0.0F, 0.35F);
                batch.draw(packImages[i], r.left + 10, 1280 - r.top - r.height - dy + 10, 180.0F, 180.0F);
                boldFont.draw(batch, PACK_COINS[i] + " coins", r.left + 200, 1280 - r.top - dy - 50, 290.0F,
                        Align.center, false);
                labelFont.draw(batch, PACK_GEMS[i] + (PACK_GEMS[i] > 1 ? " gems" : " gem"), r.left + 200,
                        1280 - r.top - dy - 120, 290.0F, Align.center, false);
            }
        } else {
            batch.draw(bundles, BUNDLES.left, 1280 - BUNDLES.top - BUNDLES.height - dy, BUNDLES.width,
                    BUNDLES.height);
            labelFont.draw(batch, "Buy gems", BUNDLES.left, 1280 - BUNDLES.top - dy - 20, BUNDLES.width,
                    Align.center, false);
            // The note under the gem bundles depends on saveTracker.premium.
            String adverts = game.saveTracker.premium == 0 ? "Any purchase removes adverts" : "Adverts removed";
            labelFont.draw(batch, adverts, 0.0F, 1280 - BUNDLES.top - BUNDLES.height - dy - 30, 720.0F,
                    Align.center, false);
        }
    }

    // chestback, then the chest (closed, or open when empty), hopping when scheduled
    void drawChest(SpriteBatch batch, int slot, int kind, boolean closed) {
        Rect r = slots[slot];
        batch.draw(chestBack, r.left, 1280 - r.top - r.height, r.width, r.height);
        float lift = 0.0F;
        if (hop[slot] >= 0.0F && hop[slot] < 0.4F) {
            lift = MathUtils.sin(hop[slot] / 0.4F * MathUtils.PI) * 24.0F;
        }
        // Column 1 is the closed picture, column 0 the open one.
        TextureRegion chest = CoinPusherBoard.prizeImages[kind][closed ? 1 : 0];
        float w = Math.min(128.0F, r.width - 20.0F);
        float h = w * chest.getRegionHeight() / chest.getRegionWidth();
        batch.draw(chest, r.left + (r.width - w) / 2, 1280 - r.top - r.height / 2 - h / 2 + lift, w, h);
    }

    // a chest's coins, tickets and gems go to pending; coins fly out of the slot
    void grant(int kind, int slot, SaveData.GameState progress) {
        // All three counts go to pending; bankPending adds them to progress later.
        pendingCoins += COINS[kind];
        pendingTickets += TICKETS[kind];
        pendingGems += GEMS[kind];
        String text = "+" + COINS[kind] + " coins";
        if (TICKETS[kind] > 0) {
            text += "\n+" + TICKETS[kind] + " tickets";
        }
        if (GEMS[kind] > 0) {
            text += "\n+" + GEMS[kind] + (GEMS[kind] > 1 ? " gems" : " gem");
            // the shop badge shows how many coin packs the gems now buy
            int affordable = 0;
            for (int i = 0; i < 3; i++) {
                if (progress.gems + pendingGems >= PACK_GEMS[i]) {
                    affordable++;
                }
            }
            game.shopBadgeCount = affordable;
        }
        burst(slot, text);
    }

    /**
     * Drops eight tier coins scattered ±30 px that land at the slot's bottom edge, then one coin
     * of type 3 with floor 0, plus the reward text 40 px above the slot's centre.
     */
    void burst(int slot, String text) {
        Rect r = slots[slot];
        int x = r.left + r.width / 2;
        int y = 1280 - r.top - r.height / 2;
        for (int i = 0; i < 8; i++) {
            coins.dropCoin(x + MathUtils.random(-30, 30), y, coinTier + 9, y - r.height / 2);
        }
        coins.dropCoin(x, y, 3, 0);
        game.showFloatingText(text, r.left, y + 40);
    }

    // what is waiting to be counted goes straight to the bank when the screen is left
    void bankPending(SaveData.GameState progress) {
        // Zeroing after the transfer keeps a second call from adding the same rewards twice.
        progress.bank += pendingCoins;
        progress.tick += pendingTickets;
        progress.gems += pendingGems;
        pendingCoins = 0;
        pendingTickets = 0;
        pendingGems = 0;
    }

    void play(Settings menu, AudioManager audio, int sound) {
        // Sound level 10 plays at full volume (10 * 0.1). Level 0 plays nothing.
        if (menu.soundLevel > 0) {
            audio.lastSoundId = audio.sfxPrimary[sound].play(menu.soundLevel * 0.1F);
        }
    }

    /**
     * Turns a y-down rect into y-up drawing coordinates, with dy moving it down by the panel
     * offset.
     */
    void fill(SpriteBatch batch, Rect r, int dy, float red, float green, float blue, float alpha) {
        batch.setColor(red, green, blue, alpha);
        batch.draw(pixel, r.left, 1280 - r.top - r.height - dy, r.width, r.height);
        batch.setColor(Color.WHITE);
    }

    // as CoinPusherGame: the clock never runs behind the last save
    long now() {
        // progress.time is in minutes. A wall clock earlier than the saved time is raised to it,
        // so timers and the daily chest never count backwards.
        long time = System.currentTimeMillis();
        if (game.progress != null && time < game.progress.time * 60000L) {
            time = game.progress.time * 60000L;
        }
        return time;
    }

    static int kindOf(Item item) {
        // An empty chestType of 0 maps to kind 0 instead of -1.
        return MathUtils.clamp(item.chestType - 1, 0, 7);
    }

    // the price of dialog 16 (CoinPusherGame.handleOverlayTap)
    static int gemCost(long timeLeft) {
        // Hours are truncated: 11 h 59 m left costs 1 gem, while exactly 12 hours costs 2.
        long hours = timeLeft / 3600000L;
        if (hours < 12L) {
            return 1;
        } else if (hours < 24L) {
            return 2;
        } else if (hours < 48L) {
            return 4;
        }
        return 8;
    }

    static String timeText(long time) {
        // Minutes round up: 61 s shows "2m", 3,700,000 ms (62 minutes) shows "1h 2m" and 0 shows
        // "0m".
        long minutes = (time + 59999L) / 60000L;
        if (minutes >= 60L) {
            return minutes / 60L + "h " + minutes % 60L + "m";
        }
        return minutes + "m";
    }
}
