/*
 * Runs a coin pusher game on libGDX. The class is both the application listener and the input
 * processor: render advances timers, physics, cascades and rewards and then draws the current
 * screen, and the touch and key handlers turn input into state changes. The ScreenState in
 * currentState picks which branch of render and of each handler runs; pause stores it in
 * savedState and resume brings it back. Startup is spread over frames: create enters INITIALISE,
 * the first render queues every asset, later renders poll the asset manager, and loadGameAssets
 * then builds regions and helper objects and restores saved progress. One SaveData.GameState is
 * shared with the board, shop, menu and dialogs, and overlayId, the open dialog's id, decides
 * whether most input and automatic events reach the board.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector3;

import java.util.Calendar;
import java.util.Date;

import com.badlogic.gdx.math.MathUtils;

import support.MathUtil;
import services.PlatformBridge;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.utils.Align;

/**
 * libGDX calls the listener methods for the app's lifecycle and sends input events between render
 * calls on the same thread, so the handlers can change currentState or overlayId and the next
 * frame sees the change. create registers this object as the input processor.
 */
public class CoinPusherGame implements ApplicationListener, InputProcessor {
    /**
     * When true, touches also go to levelEditor, a tap in the board area queues 100 coins instead
     * of asking for a shake, edge taps switch flippers and reset tracked stats, a pin overlay and
     * a delivery count are drawn, and dispose saves an edited level.
     */
    public static boolean cheatsEnabled;
    /**
     * Static and set once by the constructor; the banners, adverts, achievements, events and exit
     * in this class all go through it.
     */
    public static PlatformBridge platform;
    BitmapFont yuGothBold32Font;
    BitmapFont yuGothBold24Font;
    BitmapFont yellowArialFont;
    BitmapFont gcToasted80Font;
    BitmapFont gcToasted128Font;
    TextureRegion logoRegion;
    /**
     * Counts at 50 units per second and wraps past 120, so each wrap, about every 2.4 s, moves
     * frameIndex through 0..5 and may step animFrameCounter.
     */
    float frameTimer;
    /**
     * Counts at 50 per second and wraps past 240, a 4.8 s cycle; it drives the swing of moving
     * pins, the timing of scratch-card coin drops and the board and piece drawing.
     */
    float animTime;
    /**
     * Read once after loading; when false the tilt test in render is skipped and only taps can ask
     * for a shake.
     */
    boolean accelerometerOn;
    /**
     * Counts at 50 per second and wraps past 20. Code that pays things out one at a time (cascade
     * coins, award coins, shop coins, tickets, gems) waits for it to pass a threshold and then
     * zeroes it, which spaces those payouts.
     */
    float pulseTimer;
    /**
     * Accelerometer X reading taken when loading ends; tilt is measured as this value minus the
     * current reading.
     */
    float startAccel;
    /**
     * Has two jobs. During INITIALISE it is a flag: 0 means assets are not queued yet, 1 means
     * they are queued and being polled. Afterwards it grows at 70 per second, wraps past 240 and
     * is the phase of the pusher's sine motion.
     */
    float spinTimer;
    /**
     * Tilt from the previous frame, so a shake is a jump of more than 8 between two frames rather
     * than a steady tilt.
     */
    float lastAccel;
    TextureRegion coinIconRegion;
    TextureRegion coinGlowRegion;
    TextureRegion winHighlightRegion;
    TextureRegion leftButtonRegion;
    TextureRegion rightButtonRegion;
    public int buildNumber;
    TextureRegion plateRegion;
    TextureRegion coinsLabelRegion;
    /**
     * Selects the branch in render and in the touch handlers; INITIALISE makes the touch handlers
     * return false until loading is done.
     */
    ScreenState currentState;
    TextureRegion coinsCountRegion;
    /**
     * State to go back to on resume; pause fills it, and resumeGame sets it to GAMEACTIVE or
     * GRABGAME after a reward.
     */
    ScreenState savedState;
    TextureRegion hintRegion;
    TextureRegion chestClosedRegion;
    TextureRegion chestOpenRegion;
    TextureRegion cashRegion;
    /**
     * Set to 200 when a batch of tickets is credited and run down at 50 per second.
     */
    float ticketFlash;
    TextureRegion arrowRegion;
    /**
     * Virtual x of a touch that started in the bottom band (touch y above 1180); 0 means no swipe.
     * It is given to board.updatePhysics each frame, follows the finger while dragging and is
     * cleared on release.
     */
    int swipeX;
    /**
     * Number of coins the next cascade drops (5, 10, 15, 20, 30, 50 or 200), chosen from the
     * jackpot symbols. 200 also marks the storm case, which lights pins, drops coin effects and
     * flashes a highlight over the board.
     */
    int cascadeKind;
    int tickCounter;
    TextureRegion sideLeftRegion;
    /**
     * Countdown from a jackpot match to its cascade: set to 200, it falls at 50 per second and
     * stops at exactly 1, where the cascade starts and it is zeroed. While above 0 the matched
     * icons blink and no new match is judged.
     */
    float cascadeTimerValue;
    TextureRegion sideRightRegion;
    /**
     * Frames left before another shake is accepted; a shake sets 10, and every frame with it
     * non-zero or with a dialog open lowers it by one, never below 0.
     */
    int shakeCooldown;
    OrthographicCamera camera;
    TextureRegion bonusBannerRegion;
    /**
     * Set once a level is loaded through the map's cheat path or advanceLevel; the map's cheat
     * jump checks it.
     */
    boolean levelStarted;
    SpriteBatch spriteBatch;
    TextureRegion bannerRegion;
    /**
     * Guard so the landslide achievement is sent once per session, when board.slidingCount first
     * passes 19.
     */
    boolean landslideAchieved;
    CoinPusherBoard board;
    TextureRegion jackpotIconARegion;
    /**
     * Screen pixels per virtual unit across; touch x is divided by it to map into the 720-wide
     * virtual space.
     */
    float viewScaleX;
    ClawMachine grabber;
    TextureRegion jackpotIconBRegion;
    /**
     * Screen pixels per virtual unit down; touch y is divided by it to map into the 1280-high
     * virtual space, still counted from the top.
     */
    float viewScaleY;
    GameBoard mapScreen;
    TextureRegion iconRegion;
    ShopScreen shopScreen;
    TextureRegion headerRegion;
    Settings menuScreen;
    TextureRegion dockRegionA;
    TouchController levelEditor;
    TextureRegion dockRegionB;
    MarqueeText messageBanner;
    TextureRegion dockRegionC;
    TextureRegion bubbleIconA;
    CoinSpawner effects;
    TextureRegion bubbleIconB;
    /**
     * One dialog object for every pop-up; the id its setup calls return is kept in overlayId.
     */
    DialogView overlayDialog;
    TextureRegion bubbleIconC;
    Tutorial tutorialHelper;
    TextureRegion bubbleRegion;
    SaveData saveTracker;
    TextureRegion ticketIconRegion;
    /**
     * Saved player state (level, bank, tickets, gems, grabs, experience, chest timers, last save
     * time in minutes) loaded at startup and written by saveAndCheckDay.
     */
    SaveData.GameState progress;
    TextureRegion bankIconRegion;
    LevelLoader levelLoader;
    TextureRegion progressMarkerRegion;
    AudioManager soundManager;
    TextureRegion progressBarRegion;
    Texture mainAtlas;
    TextureRegion dialogCoinsRegion;
    TextureRegion dialogBetRegion;
    TextureRegion dialogPrizeRegion;
    Texture settingsIcon;
    TextureRegion dialogBonusRegion;
    Texture menuFrame;
    TextureRegion dialogLargeRegion;
    Texture regnMask;
    TextureRegion grabTokenRegion;
    Texture dialogImages;
    BitmapFont workSans32Font;
    /**
     * Loads the files queued by queueAssets over several frames; the get calls in loadGameAssets
     * and buildLevelTextures fail for anything not queued and finished.
     */
    AssetManager assetManager = new AssetManager();
    /**
     * Shake state for the camera; resize resets it and records where the camera rests, so the
     * shake returns there.
     */
    ShakeEffect cameraShake = new ShakeEffect();
    /**
     * Seven skin textures; each is cut into base, mid, top, strip and footer bands, and the badge
     * pulses are drawn straight from it.
     */
    Texture[] gameUiTextures = new Texture[7];
    /**
     * Two textures per group of eight levels, 30 for the 15 groups; filled by buildLevelTextures
     * only as far as needed and left null otherwise.
     */
    Texture[] backdropTextures = new Texture[30];
    Texture[] featureTextures = new Texture[30];
    // UI skin used for each chapter (level / 8)
    int[] chapterUi = {0, 1, 2, 3, 4, 0, 1, 2, 5, 6, 3, 5, 0, 6, 4, 1};
    /**
     * Four 32x32 digit images for the badge counts, indexed by count minus one, which is why each
     * badge count is capped at 4.
     */
    TextureRegion[] bonusDigitRegions = new TextureRegion[4];
    TextureRegion[] baseRegions = new TextureRegion[7];
    TextureRegion[] midRegions = new TextureRegion[7];
    /**
     * One 512x512 region per level 0..119, read with progress.level as the index; level 120 draws
     * mapScreen.finalMap instead. featureTiles holds the matching layer at the same index.
     */
    TextureRegion[] backdropTiles = new TextureRegion[120];
    TextureRegion[] featureTiles = new TextureRegion[120];
    TextureRegion[] topRegions = new TextureRegion[7];
    TextureRegion[] stripRegions = new TextureRegion[7];
    TextureRegion[] footerRegions = new TextureRegion[7];
    TextureRegion[] sideFrameLeftArray = new TextureRegion[1];
    TextureRegion[] sideFrameRightArray = new TextureRegion[1];
    /**
     * Sixteen 64-pixel frames from a 4x4 grid in regnMask, stored row by row and shown as
     * animFrameCounter runs 0..15.
     */
    TextureRegion[] flapRegions = new TextureRegion[16];
    float frameDelta = 0.0F;
    /**
     * The four coin slots across the bottom share these arrays: slotPressed marks a touch or key
     * held on a slot, slotTimers holds 30 for "drop on the next frame" and then counts 29 down to
     * 0 as a lockout, slotOffsets keeps the aim from the release point, and slotHitAreas the touch
     * rectangles.
     */
    boolean[] slotPressed = new boolean[4];
    float[] slotTimers = new float[4];
    int[] slotOffsets = new int[4];
    Rect[] slotHitAreas = new Rect[4];
    /**
     * Coin tier used by cascade drops; while it is 0 the cascade loop drops nothing.
     */
    int cascadeCoins = 0;
    /**
     * Cycles 0..5 once per frameTimer wrap and is zeroed when the board scores; it goes to the
     * physics step and, at 4, leaves the counter plate's inner region untinted.
     */
    int frameIndex = 0;
    /**
     * Id of the open dialog. Dialog-free play is tested as 0: shakes, idle prompts, level
     * completion and board taps all wait for it.
     */
    int overlayId = 0;
    int pendingCount = 0;
    /**
     * Set by a tap in the board area or on the left button; render turns it into a shake request
     * when the cooldown is 0 and no dialog is open.
     */
    boolean tapRequested = false;
    /**
     * For each of the five jackpot symbols: 1 when it is part of a matched pair, 2 for every
     * symbol when nothing matched, 0 otherwise; this picks which blinking icon covers it.
     */
    public int[] jackpotSlots = {0, 0, 0, 0, 0};
    /**
     * Counts frameTimer wraps during dialog-free play; past 16 it resets and sends a coin flying
     * to the bank, and below 16 it picks the flapRegions frame.
     */
    int animFrameCounter = 0;
    /**
     * Runs from 100 to 0 at 200 per second, half a second; the coin is drawn along its path
     * meanwhile and one coin is added to the bank when it ends.
     */
    float coinFlyTimer = 0.0F;
    /**
     * True from asking for a rewarded video until the reward or the give-up; while true the
     * level-complete dialog is held back.
     */
    public boolean videoRequested = false;
    /**
     * 0 when no video is awaited. Once set to 1 it grows by 50 per second, shows waiting bubbles,
     * and at 600 (12 s) leads to a retry or a give-up in render; handleOverlayTap also checks for
     * -1.
     */
    public float adWaitTimer = 0.0F;
    /**
     * Time-outs seen in the current wait: the first asks for the video again, the second ends the
     * wait.
     */
    public int adRetryCount = 0;
    /**
     * Seconds since the last cascade coin; the next coin waits until it passes 0.1 and pulseTimer
     * allows.
     */
    float cascadeDelay = 0.0F;
    /**
     * Coins still to drop in the running cascade.
     */
    int cascadeLeft = 0;
    /**
     * When true the pusher phase stops advancing and the play branch passes a push change of 0 to
     * the physics.
     */
    boolean pauseRender = false;
    /**
     * False while board.anyMoving is true; the HUD then shows each slot's own coin marker and fade
     * arrow instead of four blinking markers.
     */
    boolean showHud = true;
    /**
     * Seconds since the last save; past 120 with no dialog open, render copies shop state and
     * saves.
     */
    float saveTimer = 0.0F;
    /**
     * Seconds without a gameplay action. Between 14 and 16 s an empty bank gets a free-coins
     * offer, past 30 s the still-here prompt opens, and most taps and drops reset it.
     */
    float idleTimer = 0.0F;
    /**
     * Set to 8 when a coin leaves the bank; it falls at 250 per second and nudges the drawn coin
     * stack while above 0.
     */
    float coinFlash = 0.0F;
    /**
     * Vertical spacing between coins in the bank stack; it also sets where the flying coin lands.
     */
    int coinStackStep = 8;
    /**
     * Status from showNetworkError; when the ad wait gives up with it equal to 5, reward dialog 4
     * is shown instead of the error.
     */
    int pendingDialogId = 0;
    /**
     * Day of year masked with 4 at load, so it is either 0 or 4.
     */
    int dayOfYearBits = 0;
    /**
     * Pulse phase for the map-button badge; unlike the chest and grab flashes it wraps back to 1
     * after 96, so it pulses until advanceLevel zeroes it.
     */
    float levelCompleteFlash = 0.0F;
    float chestBadgeFlash = 0.0F;
    float grabBadgeFlash = 0.0F;
    /**
     * Numbers drawn on the shop, chest and grab badges, each kept at 4 or less to fit the four
     * digit images.
     */
    int shopBadgeCount = 0;
    int chestBadgeCount = 0;
    int grabBadgeCount = 0;
    /**
     * Set by advanceLevel past level 1; the next return from the map to play shows an interstitial
     * and clears it.
     */
    boolean shouldShowAd = false;
    /**
     * What an awaited video pays; set here to 0 for coins or 2 for a grab. It goes to reward
     * dialog 4, makes resumeGame return to GRABGAME for 2, and picks where the waiting bubbles are
     * drawn.
     */
    int adRewardType = 0;
    /**
     * True when the calendar day differs from the last save; at load it clears
     * progress.tvTutorialDone.
     */
    boolean dailyReset = false;
    /**
     * Current minute at load, raised to the saved minute if the clock reads earlier, so the
     * offline gap is never negative.
     */
    long lastPlayedMinute = 0L;
    /**
     * Seconds the board has been full with nothing else pending; the level-complete dialog opens
     * once it passes 1.
     */
    float levelCompleteTimer = 0.0F;
    /**
     * True after the level-complete reward is taken and before advanceLevel runs; the map then
     * shows the next level and a tap on it advances.
     */
    boolean boardWaiting = false;
    /**
     * Coins still to drop one by one into random lanes, paced by pulseTimer.
     */
    int pendingCoinAwards = 0;
    /**
     * Fixed pool of ten; spawnFloatingText reuses the first hidden entry and drops the text when
     * all are in use.
     */
    FloatingText[] floatingTexts = new FloatingText[10];
    /**
     * Number of visible entries; each draw that ends a fade returns -1, which the draw loops add
     * back in.
     */
    int floatingTextCount = 0;
    /**
     * Grows at 10 per second while tickets wait and credits a batch each time it passes 2 (about
     * 0.2 s); its whole part also picks the ticket stack frame.
     */
    float ticketTimer = 0.0F;
    /**
     * Tickets won but not yet added to progress.tick.
     */
    int pendingTickets = 0;
    /**
     * Heights of the visible ticket stack for 0..10 tickets, indexed by the ticket count capped at
     * 10; the two tables are used by alternating frames.
     */
    int[] ticketStackHeightsA = {0, 40, 86, 135, 188, 242, 302, 362, 420, 472, 512};
    int[] ticketStackHeightsB = {24, 64, 111, 161, 213, 269, 327, 387, 446, 496, 512};

    /**
     * Only keeps the bridge; the batch and fonts are made in create and the assets over the first
     * renders.
     */
    public CoinPusherGame(PlatformBridge platformBridge) {
        platform = platformBridge;
    }

    /**
     * Runs once, in the first render after every queued asset is loaded. It fetches textures and
     * fonts, cuts regions, builds the helper objects, restores saved progress into them, credits
     * the offline daily reward, counts badges, applies sound settings and starts the level's
     * music. It uses gcToasted80Font, so create must have run first.
     */
    private void loadGameAssets() {
        platform.onLoadStart();
        mainAtlas = assetManager.get("data/cpta.png", Texture.class);
        settingsIcon = assetManager.get("data/settings.png", Texture.class);
        menuFrame = assetManager.get("data/menuframe.png", Texture.class);
        gameUiTextures[0] = assetManager.get("data/game_ui_1.png", Texture.class);
        gameUiTextures[1] = assetManager.get("data/game_ui_2.png", Texture.class);
        gameUiTextures[2] = assetManager.get("data/game_ui_3.png", Texture.class);
        gameUiTextures[3] = assetManager.get("data/game_ui_4.png", Texture.class);
        gameUiTextures[4] = assetManager.get("data/game_ui_5.png", Texture.class);
        gameUiTextures[5] = assetManager.get("data/game_ui_6.png", Texture.class);
        gameUiTextures[6] = assetManager.get("data/game_ui_7.png", Texture.class);
        regnMask = assetManager.get("data/regnmask.png", Texture.class);
        dialogImages = assetManager.get("data/dialogimages.png", Texture.class);
        workSans32Font = assetManager.get("data/fonts/WorkSansSB32.fnt", BitmapFont.class);
        yuGothBold32Font = assetManager.get("data/fonts/YuGothBld32.fnt", BitmapFont.class);
        yuGothBold24Font = assetManager.get("data/fonts/YuGothBld24.fnt", BitmapFont.class);
        yellowArialFont = assetManager.get("data/fonts/ArialNw24Yellow.fnt", BitmapFont.class);
        gcToasted128Font = assetManager.get("data/fonts/GCToasted128.fnt", BitmapFont.class);
        // Regions are cut at fixed pixel rectangles of the main atlas, so any change to that
        // image's layout must be matched here.
        headerRegion = new TextureRegion(mainAtlas, 0, 832, 256, 64);
        dockRegionA = new TextureRegion(mainAtlas, 0, 896, 160, 64);
        dockRegionB = new TextureRegion(mainAtlas, 0, 960, 160, 64);
        dockRegionC = new TextureRegion(mainAtlas, 192, 896, 128, 64);
        bubbleIconA = new TextureRegion(mainAtlas, 406, 808, 24, 24);
        bubbleIconB = new TextureRegion(mainAtlas, 434, 808, 24, 24);
        bubbleIconC = new TextureRegion(mainAtlas, 463, 808, 32, 24);
        bubbleRegion = new TextureRegion(mainAtlas, 384, 704, 128, 104);
        for (int i = 0; i < 4; i++) {
            // Digits sit in a 2x2 block from (128,320): i=3 gives x 160, y 352.
            bonusDigitRegions[i] = new TextureRegion(mainAtlas, i % 2 * 32 + 128, i / 2 * 32 + 320, 32, 32);
        }
        pendingCount = 10;
        leftButtonRegion = new TextureRegion(mainAtlas, 192, 960, 100, 50);
        rightButtonRegion = new TextureRegion(mainAtlas, 320, 960, 100, 50);
        logoRegion = new TextureRegion(mainAtlas, 512, 0, 486, 139);
        // Each skin is cut into five bands down the texture starting at y 0, 678, 1024, 1180 and
        // 1252, all 720 wide.
        for (int i = 0; i < 7; i++) {
            baseRegions[i] = new TextureRegion(gameUiTextures[i], 0, 0, 720, 680);
            midRegions[i] = new TextureRegion(gameUiTextures[i], 0, 678, 720, 346);
            topRegions[i] = new TextureRegion(gameUiTextures[i], 0, 1024, 720, 155);
            stripRegions[i] = new TextureRegion(gameUiTextures[i], 0, 1180, 720, 72);
            footerRegions[i] = new TextureRegion(gameUiTextures[i], 0, 1252, 720, 28);
        }
        plateRegion = new TextureRegion(mainAtlas, 448, 960, 128, 64);
        coinsLabelRegion = new TextureRegion(mainAtlas, 0, 872, 94, 24);
        coinsCountRegion = new TextureRegion(mainAtlas, 96, 872, 84, 24);
        hintRegion = new TextureRegion(mainAtlas, 128, 256, 64, 18);
        chestOpenRegion = new TextureRegion(mainAtlas, 0, 512, 95, 55);
        chestClosedRegion = new TextureRegion(mainAtlas, 0, 448, 95, 55);
        cashRegion = new TextureRegion(mainAtlas, 0, 576, 124, 88);
        arrowRegion = new TextureRegion(mainAtlas, 962, 154, 60, 38);
        sideFrameLeftArray[0] = new TextureRegion(mainAtlas, 512, 207, 74, 206);
        sideFrameRightArray[0] = new TextureRegion(mainAtlas, 600, 207, 74, 206);
        sideLeftRegion = new TextureRegion(mainAtlas, 768, 207, 52, 160);
        sideRightRegion = new TextureRegion(mainAtlas, 704, 207, 52, 160);
        bonusBannerRegion = new TextureRegion(mainAtlas, 560, 640, 90, 302);
        bannerRegion = new TextureRegion(mainAtlas, 512, 161, 449, 32);
        iconRegion = new TextureRegion(mainAtlas, 512, 758, 36, 36);
        coinIconRegion = new TextureRegion(mainAtlas, 128, 192, 40, 40);
        coinGlowRegion = new TextureRegion(mainAtlas, 128, 128, 40, 40);
        winHighlightRegion = new TextureRegion(mainAtlas, 195, 643, 32, 32);
        jackpotIconARegion = new TextureRegion(mainAtlas, 832, 192, 92, 92);
        jackpotIconBRegion = new TextureRegion(mainAtlas, 832, 294, 92, 92);
        ticketIconRegion = new TextureRegion(mainAtlas, 448, 576, 64, 48);
        bankIconRegion = new TextureRegion(mainAtlas, 384, 576, 64, 48);
        progressMarkerRegion = new TextureRegion(mainAtlas, 960, 576, 48, 64);
        progressBarRegion = new TextureRegion(mainAtlas, 960, 640, 48, 64);
        dialogCoinsRegion = new TextureRegion(dialogImages, 0, 0, 460, 200);
        dialogBetRegion = new TextureRegion(dialogImages, 0, 200, 460, 200);
        dialogPrizeRegion = new TextureRegion(dialogImages, 0, 400, 460, 200);
        dialogBonusRegion = new TextureRegion(dialogImages, 0, 600, 460, 200);
        dialogLargeRegion = new TextureRegion(dialogImages, 0, 800, 460, 200);
        // Frame index is row*4+column, so index 6 is row 1, column 2, cut at (128,64).
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 4; column++) {
                flapRegions[row * 4 + column] = new TextureRegion(regnMask, column * 64, row * 64, 64, 64);
            }
        }
        for (int i = 0; i < 4; i++) {
            // Hit areas are in touch coordinates with y growing downward: 120 wide, 136 apart from
            // x 96, so slot 2 spans x 368..488 at y 1036..1110.
            slotHitAreas[i] = new Rect(i * 136 + 96, 1036, 120, 74);
            slotPressed[i] = false;
            slotTimers[i] = 0.0F;
            slotOffsets[i] = 0;
        }
        // The coin spawner is built first because the board, shop and dialog all take it.
        effects = new CoinSpawner(mainAtlas, CoinPusherBoard.coinFrames);
        board = new CoinPusherBoard(platform, effects, mainAtlas, assetManager);
        grabber = new ClawMachine(mainAtlas, assetManager);
        mapScreen = new GameBoard(workSans32Font, gcToasted80Font, mainAtlas);
        shopScreen = new ShopScreen(this, workSans32Font, yuGothBold32Font, gcToasted80Font, mainAtlas, effects,
                assetManager);
        menuScreen = new Settings(settingsIcon, menuFrame, gcToasted80Font, yuGothBold32Font, yuGothBold24Font,
                workSans32Font, mainAtlas, CoinPusherBoard.prizes2Image, CoinPusherBoard.chestsImage, assetManager);
        levelEditor = new TouchController();
        messageBanner = new MarqueeText(gcToasted128Font);
        overlayDialog = new DialogView(mainAtlas, yuGothBold32Font, gcToasted80Font, yuGothBold24Font, effects,
                assetManager);
        tutorialHelper = new Tutorial(mainAtlas, yuGothBold32Font);
        // saveTracker.load fills progress and restores settings into the menu, board and tutorial,
        // so everything after it reads saved values.
        saveTracker = new SaveData();
        progress = new SaveData.GameState();
        levelLoader = new LevelLoader();
        (soundManager = new AudioManager()).loadSounds(assetManager);
        cascadeKind = 0;
        tickCounter = 0;
        cascadeTimerValue = 0.0F;
        shakeCooldown = 0;
        animFrameCounter = 0;
        saveTracker.load(progress, menuScreen, board, tutorialHelper);
        // The level layout is loaded before its tiles are built; buildLevelTextures makes sure the
        // tile for progress.level exists before the map reads featureTextures.
        levelLoader.loadLevel(progress.level, board);
        levelEditor.restore(levelLoader);
        buildLevelTextures(progress.level);
        mapScreen.loadLevelImages(featureTextures, progress.level);
        // A saved time of 0 minutes counts as a first start and gets the starting balance; any
        // other value takes the offline path.
        if (progress.time == 0L) {
            // first start: starting balance
            board.setLevel(progress.level, true, progress.grab);
            progress.bank = 40;
            progress.gems = 5;
            progress.dailyReward = 60;
            progress.tokenValue = 5;
        } else {
            board.setLevel(progress.level, false, progress.grab);
            // Offline daily reward: ten per full hour since the saved minute, capped at 60.
            // Example: a reward of 20 saved 150 minutes ago becomes 20 + 2*10 = 40. If the clock
            // reads earlier than the save, the gap is 0.
            long nowMinutes = lastPlayedMinute = new Date().getTime() / 60000L;
            long savedMinutes = progress.time;
            if (nowMinutes < savedMinutes) {
                lastPlayedMinute = savedMinutes;
            }
            int reward = progress.dailyReward + (int) (lastPlayedMinute - savedMinutes) / 60 * 10;
            progress.dailyReward = reward;
            if (reward > 0) {
                if (reward > 60) {
                    progress.dailyReward = 60;
                }
                shopScreen.setRemaining(progress.dailyReward);
            }
            chestBadgeCount = 0;
            // Unlock times are in milliseconds and progress.time in minutes, so the saved minute
            // is multiplied by 60000 before being used as the lower bound for now.
            long time = new Date().getTime();
            long savedTime = progress.time;
            if (time < savedTime * 60000L) {
                time = savedTime * 60000L;
            }
            // Counts ready rewards for the chest badge: chests in slots 2..5 that are unopened,
            // typed and past their unlock time while no chest is unlocking; slot 1 when experience
            // reaches the next level (also scheduling a hop); slot 0 when the daily reward is
            // above 50, with a hop for any reward above 0.
            for (int slot = 0; slot < 6; slot++) {
                if (slot > 1) {
                    ShopScreen.Item item = shopScreen.items[slot];
                    item.unlockTime = progress.chests[slot - 2];
                    int chestType = item.chestType = progress.chestTypes[slot - 2];
                    if (!item.opened && chestType != 0 && shopScreen.unlockingSlot() == 0
                            && shopScreen.items[slot].unlockTime <= time) {
                        chestBadgeCount++;
                    }
                } else if (slot == 1) {
                    if (progress.experience >= shopScreen.xpForLevel(progress.xpLevel + 1)) {
                        shopScreen.scheduleHop(slot, 500);
                        chestBadgeCount++;
                    }
                } else if (progress.dailyReward > 0) {
                    shopScreen.scheduleHop(slot, 400);
                    if (progress.dailyReward > 50) {
                        chestBadgeCount++;
                    }
                }
            }
            // Any count above 3 is stored as 4, the largest digit image.
            if (chestBadgeCount > 3) {
                chestBadgeCount = 4;
            }
            // The badge also flashes when no chest is unlocking, even with nothing ready.
            if (chestBadgeCount > 0 || shopScreen.unlockingSlot() == 0) {
                chestBadgeFlash = 1.0F;
            }
            int unlocking = shopScreen.unlockingSlot();
            // Ready chests hop with delays that grow by slot: slot 2 at 450, slot 5 at 750.
            for (int slot = 2; slot < 6; slot++) {
                ShopScreen.Item item = shopScreen.items[slot];
                if (!item.opened && item.chestType != 0 && (unlocking == 0 || unlocking == slot)
                        && item.unlockTime <= time) {
                    shopScreen.scheduleHop(slot, slot * 100 + 250);
                }
            }
        }
        // Slot 0 gets a hop at 300 whenever a daily reward waits, including on a first start.
        if (progress.dailyReward > 0) {
            shopScreen.scheduleHop(0, 300);
        }
        // The board's filled state is refreshed before allSlotsFilled is read by the map and the
        // check below.
        board.countFilledSlots();
        board.updateHighlight();
        grabber.setup(progress.level, board);
        mapScreen.setLevelProgress(progress.level, board.allSlotsFilled, true);
        // A level that was already full when saved reopens waiting to advance, with the map badge
        // pulsing.
        if (board.allSlotsFilled) {
            levelCompleteFlash = 1.0F;
            boardWaiting = true;
        } else {
            boardWaiting = false;
        }
        shopScreen.setLevelStage(board.tier);
        CoinPusherBoard.setVolume(menuScreen.soundLevel);
        // Sound volume is in tenths for levels 0..2 (level 2 gives 0.2); level 3 or more uses full
        // volume.
        if (menuScreen.soundLevel < 3) {
            platform.setSoundVolume(menuScreen.soundLevel * 0.1F);
        } else {
            platform.setSoundVolume(1.0F);
        }
        // Vibration is turned off on devices without a vibrator, whatever the saved setting.
        if (!Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator)) {
            menuScreen.vibrateOn = false;
        }
        Calendar now = Calendar.getInstance();
        dayOfYearBits = now.get(Calendar.DAY_OF_YEAR) & 4;
        // The grab badge mirrors progress.grab, capped at 4, and flashes when any grab is stored.
        if ((grabBadgeCount = progress.grab) > 4) {
            grabBadgeCount = 4;
        }
        if (grabBadgeCount > 0) {
            grabBadgeFlash = 1.0F;
        }
        // The last save's minute is turned back into milliseconds; a different day, month or year,
        // with a real saved time, sets dailyReset, which below clears tvTutorialDone.
        Calendar lastPlayed = Calendar.getInstance();
        lastPlayed.setTimeInMillis(progress.time * 60000L);
        if ((now.get(Calendar.DAY_OF_MONTH) != lastPlayed.get(Calendar.DAY_OF_MONTH) || now.get(Calendar.MONTH) != lastPlayed.get(Calendar.MONTH)
                || now.get(Calendar.YEAR) != lastPlayed.get(Calendar.YEAR)) && progress.time != 0L) {
            dailyReset = true;
        }
        CoinPusherBoard.loadSounds(soundManager.sfxSecondary, menuScreen.soundLevel);
        for (int i = 0; i < 10; i++) {
            floatingTexts[i] = new FloatingText();
        }
        platform.onLoadEnd();
        // The tilt baseline is taken here once, and lastAccel starts from it.
        accelerometerOn = Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer);
        lastAccel = startAccel = Gdx.input.getAccelerometerX();
        // All four music tracks get the music volume in tenths; the track for this level, level
        // mod 4 (level 9 uses track 1), loops and plays when music is on.
        for (int i = 0; i < 4; i++) {
            soundManager.music[i].setVolume(menuScreen.musicLevel * 0.1F);
        }
        int track = soundManager.track = progress.level % 4;
        soundManager.music[track].setLooping(true);
        if (menuScreen.musicLevel > 0) {
            soundManager.music[soundManager.track].play();
        }
        if (dailyReset) {
            dailyReset = false;
            progress.tvTutorialDone = false;
        }
        platform.showBanner();
        // Loading ends by passing 0 to setupDialog and keeping the returned id in overlayId.
        overlayId = overlayDialog.setupDialog(0);
    }

    /**
     * Only queues files; they load over later renders through assetManager.update. Every path
     * fetched in loadGameAssets and buildLevelTextures must be queued here.
     */
    private void queueAssets() {
        assetManager.load("data/cpta.png", Texture.class);
        assetManager.load("data/settings.png", Texture.class);
        assetManager.load("data/menuframe.png", Texture.class);
        assetManager.load("data/shopframe.png", Texture.class);
        assetManager.load("data/shopback.png", Texture.class);
        assetManager.load("data/homeframe.png", Texture.class);
        assetManager.load("data/chestback.png", Texture.class);
        assetManager.load("data/game_ui_1.png", Texture.class);
        assetManager.load("data/game_ui_2.png", Texture.class);
        assetManager.load("data/game_ui_3.png", Texture.class);
        assetManager.load("data/game_ui_4.png", Texture.class);
        assetManager.load("data/game_ui_5.png", Texture.class);
        assetManager.load("data/game_ui_6.png", Texture.class);
        assetManager.load("data/game_ui_7.png", Texture.class);
        assetManager.load("data/regnmask.png", Texture.class);
        assetManager.load("data/dialogimages.png", Texture.class);
        for (int i = 0; i < 30; i++) {
            // Names run backdrop11.png to backdrop152.png: i=0 gives backdrop11, i=5 gives
            // backdrop32, i=29 gives backdrop152, the same names buildLevelTextures asks for.
            assetManager.load("data/backdrop" + (i / 2 + 1) + (i % 2 + 1) + ".png", Texture.class);
        }
        for (int i = 0; i < 30; i++) {
            assetManager.load("data/feature" + (i / 2 + 1) + (i % 2 + 1) + ".png", Texture.class);
        }
        assetManager.load("data/fonts/WorkSansSB32.fnt", BitmapFont.class);
        assetManager.load("data/fonts/YuGothBld32.fnt", BitmapFont.class);
        assetManager.load("data/fonts/YuGothBld24.fnt", BitmapFont.class);
        assetManager.load("data/fonts/ArialNw24Yellow.fnt", BitmapFont.class);
        assetManager.load("data/fonts/GCToasted128.fnt", BitmapFont.class);
        assetManager.load("data/fonts/ArialNw24.fnt", BitmapFont.class);
        assetManager.load("data/coins.png", Texture.class);
        assetManager.load("data/prizes1.png", Texture.class);
        assetManager.load("data/prizes2.png", Texture.class);
        assetManager.load("data/prizes3.png", Texture.class);
        assetManager.load("data/dialog.png", Texture.class);
        assetManager.load("data/coinpiles.png", Texture.class);
        assetManager.load("data/kenjo.png", Texture.class);
        assetManager.load("data/scratch.png", Texture.class);
        assetManager.load("data/chests.png", Texture.class);
        assetManager.load("data/chestparts.png", Texture.class);
        assetManager.load("data/clawbg.png", Texture.class);
        assetManager.load("data/weltelix.png", Texture.class);
        assetManager.load("data/shop1.png", Texture.class);
        assetManager.load("data/shop2.png", Texture.class);
        assetManager.load("data/shop3.png", Texture.class);
        assetManager.load("data/bundles.png", Texture.class);
        assetManager.load("data/sfx/scratchwin.wav", Sound.class);
        assetManager.load("data/sfx/bankadd.wav", Sound.class);
        assetManager.load("data/sfx/coininsert.wav", Sound.class);
        assetManager.load("data/sfx/levelup.wav", Sound.class);
        assetManager.load("data/sfx/nudge.wav", Sound.class);
        assetManager.load("data/sfx/pop.wav", Sound.class);
        assetManager.load("data/sfx/purchase.wav", Sound.class);
        assetManager.load("data/sfx/bark.wav", Sound.class);
        assetManager.load("data/sfx/ticket.wav", Sound.class);
        assetManager.load("data/sfx/cashcade.wav", Sound.class);
        assetManager.load("data/sfx/open.wav", Sound.class);
        assetManager.load("data/sfx/chestopen.wav", Sound.class);
        assetManager.load("data/sfx/scratch.wav", Sound.class);
        assetManager.load("data/sfx/grabber.wav", Sound.class);
        assetManager.load("data/sfx/coinshake.wav", Sound.class);
        assetManager.load("data/sfx/bonus.wav", Sound.class);
        assetManager.load("data/sfx/bounce.wav", Sound.class);
        assetManager.load("data/sfx/coincoin.wav", Sound.class);
        assetManager.load("data/sfx/prizewon.wav", Sound.class);
        assetManager.load("data/sfx/coinpile.wav", Sound.class);
        assetManager.load("data/sfx/coinwon.wav", Sound.class);
        assetManager.load("data/sfx/prizeslot.wav", Sound.class);
        assetManager.load("data/sfx/prizecoins.wav", Sound.class);
        assetManager.load("data/sfx/magic.wav", Sound.class);
        assetManager.load("data/level1.mp3", Music.class);
        assetManager.load("data/level2.mp3", Music.class);
        assetManager.load("data/level3.mp3", Music.class);
        assetManager.load("data/level4.mp3", Music.class);
    }

    // Each chapter half has a backdrop and feature texture split into four 512x512 tiles.
    private void buildLevelTextures(int level) {
        // Prepares level+2 groups of eight levels, at most 15. Example: level 3 gives 5 groups, 10
        // textures and tiles 0..39. Tiles already built are kept, so a later call at a new chapter
        // only adds what is missing.
        int halves = level + 2;
        if (halves > 15) {
            halves = 15;
        }
        int textureCount = halves * 2;
        for (int i = 0; i < textureCount; i++) {
            // Null checks keep textures fetched by an earlier call in place.
            if (backdropTextures[i] == null) {
                backdropTextures[i] = assetManager.get("data/backdrop" + (i / 2 + 1) + (i % 2 + 1) + ".png",
                        Texture.class);
            }
        }
        for (int i = 0; i < textureCount; i++) {
            if (featureTextures[i] == null) {
                featureTextures[i] = assetManager.get("data/feature" + (i / 2 + 1) + (i % 2 + 1) + ".png",
                        Texture.class);
            }
        }
        // Each group gives eight tiles, two per quarter: quarters 3 and 2 read the group's second
        // texture, 1 and 0 its first; odd rows take the strip at y 512 left then right, even rows
        // the strip at y 0 right then left. Level 10 thus becomes tile 10, the right half at y 0
        // of texture 3, backdrop22.png.
        int tile = 0;
        for (int half = 0; half < halves; half++) {
            for (int quarter = 3; quarter >= 0; quarter--) {
                // For a tile that already exists, this increment plus the one at the end of the
                // loop skip both tiles of the quarter, keeping tile in step.
                if (backdropTiles[tile] == null) {
                    int textureOffset;
                    if (quarter < 2) {
                        textureOffset = 0;
                    } else {
                        textureOffset = 1;
                    }
                    int row = quarter % 2;
                    int texture = textureOffset + half * 2;
                    if (row == 1) {
                        int top = row * 512;
                        backdropTiles[tile] = new TextureRegion(backdropTextures[texture], 0, top, 512, 512);
                        featureTiles[tile] = new TextureRegion(featureTextures[texture], 0, top, 512, 512);
                        tile++;
                        backdropTiles[tile] = new TextureRegion(backdropTextures[texture], 512, top, 512, 512);
                        featureTiles[tile] = new TextureRegion(featureTextures[texture], 512, top, 512, 512);
                    } else {
                        int top = row * 512;
                        backdropTiles[tile] = new TextureRegion(backdropTextures[texture], 512, top, 512, 512);
                        featureTiles[tile] = new TextureRegion(featureTextures[texture], 512, row * 560, 512, 512);
                        tile++;
                        backdropTiles[tile] = new TextureRegion(backdropTextures[texture], 0, top, 512, 512);
                        featureTiles[tile] = new TextureRegion(featureTextures[texture], 0, top, 512, 512);
                    }
                } else {
                    tile++;
                }
                tile++;
            }
        }
    }

    /**
     * Copies shop chest slots 2..5 into progress.chests[0..3] and progress.chestTypes before each
     * save; opened chests are stored as 0 so they do not come back. It does nothing before loading
     * has made the shop, since pause can run earlier.
     */
    void syncProgress() {
        if (shopScreen == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            ShopScreen.Item item = shopScreen.items[i + 2];
            if (!item.opened) {
                progress.chests[i] = item.unlockTime;
                progress.chestTypes[i] = item.chestType;
            } else {
                progress.chests[i] = 0L;
                progress.chestTypes[i] = 0;
            }
        }
    }

    /**
     * Runs when the app comes back: re-reads the saved minute, credits the offline daily reward,
     * schedules hops for ready rewards, sets dailyReset by calendar day and restores the state
     * pause stored. progress is null while loading, so that part is skipped then.
     */
    @Override
    public void resume() {
        Preferences preferences = Gdx.app.getPreferences(".kenjo");
        long nowMinutes = new Date().getTime() / 60000L;
        // The clamp of now against the saved minute uses progress.time as it was before the
        // re-read below.
        if (progress != null) {
            long savedMinutes = progress.time;
            if (nowMinutes < savedMinutes) {
                nowMinutes = savedMinutes;
            }
            // The saved minute is re-read from preferences under the key time; each full hour from
            // it to now adds 10 to the daily reward, capped at 60, and slot 0 becomes claimable
            // again.
            progress.time = preferences.getLong("time", 0L);
            int reward = progress.dailyReward + (int) (nowMinutes - progress.time) / 60 * 10;
            progress.dailyReward = reward;
            if (reward > 0) {
                if (reward > 60) {
                    progress.dailyReward = 60;
                }
                shopScreen.setRemaining(progress.dailyReward);
                shopScreen.items[0].opened = false;
                if (progress.dailyReward > 0) {
                    shopScreen.scheduleHop(0, 300);
                }
            }
            // A claimable experience level gives slot 1 a hop at 400 unless it is already opened.
            if (progress.experience >= shopScreen.xpForLevel(progress.xpLevel + 1)) {
                if (!shopScreen.items[1].opened) {
                    shopScreen.scheduleHop(1, 400);
                }
            }
            int unlocking = shopScreen.unlockingSlot();
            for (int slot = 2; slot < 6; slot++) {
                ShopScreen.Item item = shopScreen.items[slot];
                if (!item.opened && item.chestType != 0 && (unlocking == 0 || unlocking == slot)
                        && item.unlockTime <= nowMinutes * 60000L) {
                    shopScreen.scheduleHop(slot, slot * 100 + 250);
                }
            }
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(nowMinutes * 60000L);
            Calendar lastPlayed = Calendar.getInstance();
            lastPlayed.setTimeInMillis(progress.time * 60000L);
            // The day is compared by day of month, month and year between now and the re-read
            // saved time.
            if (lastPlayed.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH) && lastPlayed.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && lastPlayed.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                dailyReset = false;
            } else {
                dailyReset = true;
            }
        }
        // A stored state is restored as is, so pausing during loading stores INITIALISE and
        // loading simply continues. A savedState of SUSPENDED while suspended resumes into
        // GAMEACTIVE.
        ScreenState saved = savedState;
        if (saved != ScreenState.SUSPENDED) {
            currentState = saved;
        } else if (currentState == ScreenState.SUSPENDED) {
            currentState = ScreenState.GAMEACTIVE;
        }
    }

    /**
     * Runs when the app leaves the foreground. With the level-complete dialog (3) open and its
     * bonus not started, 10 to 15 coins go to the bank; then shop state is copied and progress
     * saved, and the state is swapped for SUSPENDED.
     */
    @Override
    public void pause() {
        if (overlayDialog != null && overlayId == 3 && !overlayDialog.bonusActive) {
            progress.bank += MathUtils.random(10, 15);
        }
        syncProgress();
        if (saveTracker != null) {
            dailyReset = saveTracker.saveAndCheckDay(false, progress, menuScreen, board, tutorialHelper);
        }
        // Guarded so a second pause does not store SUSPENDED in savedState and lose the state to
        // return to.
        if (currentState != ScreenState.SUSPENDED) {
            savedState = currentState;
            currentState = ScreenState.SUSPENDED;
        }
    }

    /**
     * Press handler. Screen pixels are scaled into the 720x1280 virtual space, but y still grows
     * downward, so y above 1180 is the bottom band. The map, menu, shop and grab game take the
     * press and return true; in play, presses arm slots, ask for shakes, start swipes or open the
     * coin offer, and with a dialog open they go to the dialog.
     */
    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        ScreenState state = currentState;
        if (state == ScreenState.INITIALISE) {
            return false;
        }
        int x = (int) (screenX / viewScaleX);
        int y = (int) (screenY / viewScaleY);
        if (state == ScreenState.GRABGAME) {
            if (overlayId != 0) {
                overlayDialog.onPress(x, y);
            } else {
                grabber.handleTouch(x, y, slotHitAreas, progress.grab, menuScreen, soundManager);
                // In the grab game too, a press in the bottom band starts a swipe and counts as
                // activity.
                if (y > 1180 && x > 0) {
                    swipeX = x;
                    idleTimer = 0.0F;
                }
            }
            return true;
        }
        if (state == ScreenState.MAPSCREEN) {
            mapScreen.onPress(x, y);
            return true;
        }
        if (state == ScreenState.SHOPSCREEN) {
            if (overlayId != 0) {
                overlayDialog.onPress(x, y);
            } else {
                shopScreen.onPress(x, y);
            }
            return true;
        }
        if (state == ScreenState.MENUSCREEN) {
            if (overlayId != 0) {
                overlayDialog.onPress(x, y);
            } else {
                menuScreen.onTouchDown(x, y);
            }
            return true;
        }
        if (cheatsEnabled) {
            levelEditor.onTouchDown(x, y);
        }
        if (overlayId == 0) {
            // A slot arms only when its timer is 0, so nothing can be queued during the lockout
            // after a drop. On slots 0 and 3 a flipper in held mode (active, not autoReturn)
            // starts holding as well, and touchUp then skips the drop for that slot.
            for (int slot = 0; slot < 4; slot++) {
                if (slotHitAreas[slot].contains(x, y, 8) && slotTimers[slot] == 0.0F) {
                    slotPressed[slot] = true;
                    LevelLoader.Flipper left = levelLoader.flipperLeft;
                    if (left.active > 0 && !left.autoReturn && slot == 0) {
                        left.holdTimer = 1;
                    } else {
                        LevelLoader.Flipper right = levelLoader.flipperRight;
                        if (right.active > 0 && !right.autoReturn && slot == 3) {
                            right.holdTimer = 1;
                        }
                    }
                }
            }
            // A press in the board area (x 85..630, y 860..1000) asks for a shake; with cheats on
            // it instead queues 100 award coins and sets the cascade coin tier.
            if (y > 860 && y < 1000 && x > 85 && x < 630) {
                if (cheatsEnabled) {
                    board.trackStats = true;
                    pendingCoinAwards += 100;
                    cascadeCoins = board.tier;
                } else {
                    tapRequested = true;
                }
            }
            // Starting a swipe also moves a running tutorial past stage 2.
            if (y > 1180 && x > 0) {
                swipeX = x;
                if (tutorialHelper.running && tutorialHelper.stage == 2) {
                    tutorialHelper.advance();
                }
                idleTimer = 0.0F;
            }
            // The small left button (x below 84, y 1040..1120) asks for a shake like a board tap.
            if (x < 84 && y > 1040 && y < 1120) {
                tapRequested = true;
            }
            // The right button (x above 662, same band) opens coin offer dialog 20.
            if (x > 662 && y > 1040 && y < 1120) {
                overlayId = overlayDialog.setupWithIcon(20, 10, dialogCoinsRegion);
            }
        } else {
            overlayDialog.onPress(x, y);
        }
        return true;
    }

    @Override
    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    /**
     * Frees what was created or fetched. With cheats on an edited level is saved first. Atlas,
     * skin and level textures are disposed before assetManager.dispose; the batch and the 80-point
     * font were made in create, not by the manager, so they are disposed on their own.
     */
    @Override
    public void dispose() {
        if (cheatsEnabled && levelEditor.changed) {
            levelLoader.saveLevel(progress.level, board);
        }
        mainAtlas.dispose();
        for (int i = 0; i < 7; i++) {
            Texture texture = gameUiTextures[i];
            if (texture != null) {
                texture.dispose();
            }
        }
        // Feature textures are disposed alongside backdrops because both arrays are filled for the
        // same indices.
        for (int i = 0; i < 30; i++) {
            Texture texture = backdropTextures[i];
            if (texture != null) {
                texture.dispose();
                featureTextures[i].dispose();
            }
        }
        soundManager.release();
        board = null;
        assetManager.dispose();
        spriteBatch.dispose();
        gcToasted80Font.dispose();
    }

    /**
     * Release handler, where most navigation happens since taps act when the finger lifts. It
     * dispatches by state like touchDown, hands releases to an open dialog through
     * handleOverlayTap, and in play fires the slots armed in touchDown and opens the shop, map and
     * side panels.
     */
    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        ScreenState state = currentState;
        if (state == ScreenState.INITIALISE) {
            return false;
        }
        int x = (int) (screenX / viewScaleX);
        int y = (int) (screenY / viewScaleY);
        if (state == ScreenState.GRABGAME) {
            if (tutorialHelper.running) {
                tutorialHelper.onTouch(x, y);
            }
            if (overlayId != 0) {
                handleOverlayTap(x, y);
                return true;
            }
            grabber.handleRelease(x, y);
            if (tutorialHelper.running) {
                // In the grab game the tutorial moves on once the claw has dropped or swung.
                if (grabber.clawY > 0.0F || grabber.swing > 0.0F) {
                    tutorialHelper.advance();
                }
            }
            return true;
        }
        if (state == ScreenState.MAPSCREEN) {
            // onRelease reports what was tapped: 0 nothing, -2 the shop, other values a level
            // counted from 1 (the cheat path stores selected - 1 as progress.level).
            int selected = mapScreen.onRelease(x, y);
            if (selected != 0) {
                // Cheat jump: saves editor changes, loads the chosen level, sets up board and
                // grabber, zeroes the delivery counters and marks the level started.
                if ((levelStarted || selected > 0 && cheatsEnabled) && cheatsEnabled) {
                    if (levelEditor.changed) {
                        levelLoader.saveLevel(progress.level, board);
                    }
                    levelEditor.clearChanged();
                    progress.level = selected - 1;
                    levelLoader.loadLevel(progress.level, board);
                    board.resetBoard(false, progress.grab);
                    board.setLevel(progress.level, true, progress.grab);
                    grabber.setup(progress.level, board);
                    board.deliveredCount = 0;
                    board.stageStep = 0;
                    levelStarted = true;
                }
                // With the current level finished, a tap on the next one (level + 2 in 1-based
                // numbers, or any past 120 from level 119) advances; pendingTap lets only the
                // first such tap advance and return, and a later one just clears it.
                if (boardWaiting) {
                    int level = progress.level;
                    if (selected == level + 2 || level == 119 && selected > 120) {
                        if (!mapScreen.pendingTap) {
                            mapScreen.pendingTap = true;
                            advanceLevel();
                            return true;
                        }
                        mapScreen.pendingTap = false;
                    }
                }
                // Any other non-zero result goes back to play, with a sound, a vibration and the
                // interstitial that advanceLevel may have marked.
                if (selected == -2) {
                    currentState = ScreenState.SHOPSCREEN;
                    shopScreen.setTab(0);
                    tutorialHelper.advance();
                    platform.showBanner();
                } else {
                    currentState = ScreenState.GAMEACTIVE;
                }
                adWaitTimer = 0.0F;
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
                menuScreen.startVibration(10);
                if (shouldShowAd) {
                    platform.showInterstitial();
                    shouldShowAd = false;
                }
            }
            return true;
        }
        if (state == ScreenState.SHOPSCREEN) {
            if (tutorialHelper.running) {
                tutorialHelper.onTouch(x, y);
            }
            if (overlayId != 0) {
                handleOverlayTap(x, y);
                return true;
            }
            // handleTap results: -1 back to play, -2 menu, -4 map, -3 grab game, 2 menu screen 4
            // with the unlocked tier set, 3 achievements, 4 menu screen 1, 6 a vibration only; 0
            // means nothing was hit.
            int choice = shopScreen.handleTap(x, y, progress, menuScreen, soundManager);
            if (choice == -1) {
                // Leaving the shop recounts the chest badge from zero, like at load but without
                // hops: unopened typed chests whose non-zero unlock time has passed, a claimable
                // experience level, and a daily reward above 50.
                chestBadgeCount = 0;
                for (int slot = 0; slot < 6; slot++) {
                    if (!shopScreen.items[slot].opened) {
                        if (slot > 1) {
                            long time = new Date().getTime();
                            long savedMinutes = progress.time;
                            if (time < savedMinutes * 60000L) {
                                time = savedMinutes * 60000L;
                            }
                            ShopScreen.Item item = shopScreen.items[slot];
                            if (item.chestType != 0) {
                                long unlockTime = item.unlockTime;
                                if (unlockTime != 0L && unlockTime <= time) {
                                    chestBadgeCount++;
                                }
                            }
                        } else if (slot == 1) {
                            if (progress.experience >= shopScreen.xpForLevel(progress.xpLevel + 1)) {
                                chestBadgeCount++;
                            }
                        } else if (progress.dailyReward > 50) {
                            chestBadgeCount++;
                        }
                    }
                }
                if (chestBadgeCount > 3) {
                    chestBadgeCount = 4;
                }
                if (chestBadgeCount > 0) {
                    chestBadgeFlash = 1.0F;
                }
                if ((grabBadgeCount = progress.grab) > 4) {
                    grabBadgeCount = 4;
                }
                if (grabBadgeCount > 0) {
                    grabBadgeFlash = 1.0F;
                }
                if (tutorialHelper.running) {
                    tutorialHelper.advance();
                }
                effects.clearActive();
                currentState = ScreenState.GAMEACTIVE;
                platform.hideBanner();
                adWaitTimer = 0.0F;
                videoRequested = false;
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            } else if (choice == -2) {
                currentState = ScreenState.MENUSCREEN;
                platform.hideBanner();
                tutorialHelper.advance();
                adWaitTimer = 0.0F;
                menuScreen.resetSliders();
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            } else if (choice == -4) {
                currentState = ScreenState.MAPSCREEN;
                mapScreen.noTapResult = -2;
                platform.hideBanner();
                adWaitTimer = 0.0F;
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            } else if (choice == -3) {
                // Entering the grab game sets the slide to 560, which draws the board at its
                // normal place, and resets the claw.
                currentState = ScreenState.GRABGAME;
                grabber.slideTimer = 560.0F;
                grabber.clawY = 0.0F;
                grabber.swing = 0.0F;
                grabber.phase = 0;
                platform.hideBanner();
                adWaitTimer = 0.0F;
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            } else if (choice == 2) {
                currentState = ScreenState.MENUSCREEN;
                menuScreen.unlockedTier = progress.level;
                menuScreen.ignoreBack = 1;
                menuScreen.screenState = 4;
                platform.hideBanner();
                adWaitTimer = 0.0F;
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            } else if (choice == 3) {
                platform.showAchievements();
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            } else if (choice == 4) {
                currentState = ScreenState.MENUSCREEN;
                menuScreen.ignoreBack = 1;
                menuScreen.screenState = 1;
                platform.hideBanner();
                adWaitTimer = 0.0F;
                idleTimer = 0.0F;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                }
            }
            // Any non-zero result moves a running tutorial on and vibrates; result 6 also vibrates
            // again and resets the idle and ad timers.
            if (choice != 0) {
                if (tutorialHelper.running) {
                    tutorialHelper.advance();
                }
                menuScreen.startVibration(10);
            }
            if (choice == 6) {
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                adWaitTimer = 0.0F;
            }
            return true;
        }
        if (state == ScreenState.MENUSCREEN) {
            // With a dialog open the release goes to it first; a release in the top-right corner
            // then also closes it.
            if (overlayId != 0) {
                handleOverlayTap(x, y);
                if (y < 110 && x > 610) {
                    overlayId = overlayDialog.setupDialog(0);
                    menuScreen.startVibration(10);
                }
            } else {
                // onTouchUp results: -1 back to the shop, 5 a tutorial dialog (5 at stage 13, else
                // 6), 6 the consent dialog 11 built from menuScreen.consent.
                int choice = menuScreen.onTouchUp(x, y, soundManager);
                if (choice == -1) {
                    currentState = ScreenState.SHOPSCREEN;
                    platform.showBanner();
                    tutorialHelper.advance();
                    idleTimer = 0.0F;
                    if (menuScreen.soundLevel > 0) {
                        soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                    }
                }
                if (choice == 5) {
                    if (tutorialHelper.stage == 13) {
                        overlayId = overlayDialog.setupDialog(5);
                    } else {
                        overlayId = overlayDialog.setupDialog(6);
                    }
                }
                if (choice == 6) {
                    idleTimer = 0.0F;
                    overlayId = overlayDialog.setupWithIcon(11, menuScreen.consent, overlayDialog.chestFrames[0]);
                }
                if (choice != 0) {
                    menuScreen.startVibration(10);
                }
            }
            return true;
        }
        // Cheat taps: bottom-left resets tracked stats, bottom-right switches both flippers
        // together in auto-return mode, and the left or right edge at y 530..630 cycles one
        // flipper through off, auto-return and held.
        if (cheatsEnabled) {
            levelLoader.bonusPrize = levelEditor.onTouchUp(x, y, levelLoader.bonusPrize);
            if (x < 100 && y > 1130) {
                board.trackedHits = 0;
                board.trackedTotal = 0;
            }
            if (x > 620 && y > 1130) {
                LevelLoader.Flipper right = levelLoader.flipperRight;
                if (right.active == 0) {
                    right.active = 1;
                    right.autoReturn = true;
                    LevelLoader.Flipper left = levelLoader.flipperLeft;
                    left.active = 1;
                    left.autoReturn = true;
                } else {
                    right.active = 0;
                    levelLoader.flipperLeft.active = 0;
                }
            }
            if (x < 100 && y > 530 && y < 630) {
                LevelLoader.Flipper left = levelLoader.flipperLeft;
                if (left.active == 0) {
                    left.active = 1;
                    left.autoReturn = true;
                } else if (left.autoReturn) {
                    left.autoReturn = false;
                } else {
                    left.active = 0;
                }
            }
            if (x > 620 && y > 530 && y < 630) {
                LevelLoader.Flipper right = levelLoader.flipperRight;
                if (right.active == 0) {
                    right.active = 1;
                    right.autoReturn = true;
                } else if (right.autoReturn) {
                    right.autoReturn = false;
                } else {
                    right.active = 0;
                }
            }
        }
        if (overlayId == 0) {
            if (tutorialHelper.running) {
                tutorialHelper.onTouch(x, y);
            }
            // The left side button opens shop tab 1 and the right one tab 2 (also clearing the
            // shop badge), each setting panelY 50 and slideOffset -200.
            if (x < 100 && y > 630 && y < 740) {
                shopScreen.setTab(1);
                currentState = ScreenState.SHOPSCREEN;
                tutorialHelper.advance();
                shopScreen.panelY = 50.0F;
                shopScreen.slideOffset = -200;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[10].play(menuScreen.soundLevel * 0.1F);
                }
                menuScreen.startVibration(10);
            }
            if (x > 620 && y > 630 && y < 740) {
                shopScreen.setTab(2);
                currentState = ScreenState.SHOPSCREEN;
                tutorialHelper.advance();
                shopScreen.panelY = 50.0F;
                shopScreen.slideOffset = -200;
                shopBadgeCount = 0;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[10].play(menuScreen.soundLevel * 0.1F);
                }
                menuScreen.startVibration(10);
            }
            // The top-right corner opens the map, which is told to return -1 when no level is
            // tapped.
            if (y < 110 && x > 600) {
                currentState = ScreenState.MAPSCREEN;
                tutorialHelper.advance();
                mapScreen.noTapResult = -1;
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[10].play(menuScreen.soundLevel * 0.1F);
                }
                menuScreen.startVibration(10);
            }
            // && binds tighter than ||, so the top-left corner always opens the shop's first tab,
            // while the small button by the progress bar (x 594..644, y 1130..1176) does so only
            // when experience has reached the next level.
            if (y < 110 && x < 120 || x > 594 && x < 644 && y > 1130 && y < 1176
                    && progress.experience >= shopScreen.xpForLevel(progress.xpLevel + 1)) {
                shopScreen.setTab(0);
                currentState = ScreenState.SHOPSCREEN;
                effects.clearActive();
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[10].play(menuScreen.soundLevel * 0.1F);
                }
                menuScreen.startVibration(10);
                platform.showBanner();
                tutorialHelper.advance();
                // Opening the shop schedules the same hops as at load for ready chests, a
                // claimable level and a waiting daily reward.
                long time = new Date().getTime();
                long savedMinutes = progress.time;
                if (time < savedMinutes * 60000L) {
                    time = savedMinutes * 60000L;
                }
                int unlocking = shopScreen.unlockingSlot();
                for (int slot = 0; slot < 6; slot++) {
                    ShopScreen.Item item = shopScreen.items[slot];
                    boolean opened = item.opened;
                    if (!opened) {
                        if (slot > 1) {
                            if (!opened && item.chestType != 0 && (unlocking == 0 || unlocking == slot)
                                    && item.unlockTime <= time) {
                                shopScreen.scheduleHop(slot, slot * 100 + 250);
                            }
                        } else if (slot == 1) {
                            if (progress.experience >= shopScreen.xpForLevel(progress.xpLevel + 1)) {
                                shopScreen.scheduleHop(slot, 300);
                            }
                        } else if (progress.dailyReward > 0) {
                            shopScreen.scheduleHop(slot, 400);
                        }
                    }
                }
            }
            // Lifting any finger ends both flipper holds.
            levelLoader.flipperLeft.holdTimer = 0;
            levelLoader.flipperRight.holdTimer = 0;
            // A pressed slot fires unless it is the held flipper's slot: its timer becomes 30,
            // which render reads on the next frame as "drop now", and its offset is the release's
            // distance from the slot centre. Example: slot 1 has centre 232 + 60 = 292; a release
            // at x 272 stores 20, which render turns into an aim of 2.
            for (int slot = 0; slot < 4; slot++) {
                if (slotPressed[slot]) {
                    slotPressed[slot] = false;
                    LevelLoader.Flipper left = levelLoader.flipperLeft;
                    if (left.active == 0 || left.autoReturn || slot != 0) {
                        LevelLoader.Flipper right = levelLoader.flipperRight;
                        if (right.active == 0 || right.autoReturn || slot != 3) {
                            Rect area = slotHitAreas[slot];
                            int centre = area.left + area.width / 2;
                            slotTimers[slot] = 30.0F;
                            slotOffsets[slot] = centre - x;
                        }
                    }
                    idleTimer = 0.0F;
                }
            }
            // Swipes end on any release.
            swipeX = 0;
        } else {
            handleOverlayTap(x, y);
        }
        return true;
    }

    @Override
    public boolean scrolled(float amountX, float amountY) {
        return false;
    }

    @Override
    public boolean touchCancelled(int x, int y, int pointer, int button) {
        return false;
    }

    /**
     * First lifecycle call: registers input, catches the back key so keyDown sees it, makes the
     * batch and the loading font, and enters INITIALISE; render does the rest of the startup.
     */
    @Override
    public void create() {
        Gdx.input.setInputProcessor(this);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        spriteBatch = new SpriteBatch();
        gcToasted80Font = new BitmapFont(Gdx.files.internal("data/fonts/GCToasted80.fnt"),
                Gdx.files.internal("data/fonts/GCToasted80.png"), false);
        frameTimer = 0.0F;
        animTime = 0.0F;
        pulseTimer = 0.0F;
        spinTimer = 0.0F;
        savedState = currentState = ScreenState.INITIALISE;
    }

    /**
     * Drags move the menu, map and shop, move pins and catcher edited with cheats, follow an
     * active swipe and scrub the scratch card (dialog 13).
     */
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        ScreenState state = currentState;
        if (state == ScreenState.INITIALISE) {
            return false;
        }
        int x = (int) (screenX / viewScaleX);
        int y = (int) (screenY / viewScaleY);
        if (state == ScreenState.MENUSCREEN) {
            if (overlayId == 0) {
                menuScreen.onTouchDrag(x, y);
            }
            return true;
        }
        if (state == ScreenState.MAPSCREEN) {
            mapScreen.onDrag(x, y);
            return true;
        }
        if (state == ScreenState.SHOPSCREEN) {
            shopScreen.onDrag(x, y);
            return true;
        }
        // When the editor moved something, its pivot and slots 0..19 are copied into the level so
        // the physics uses them.
        if (cheatsEnabled && levelEditor.onDrag(x, y)) {
            levelLoader.catcherX = levelEditor.getPivotX();
            levelLoader.catcherY = levelEditor.getPivotY();
            for (int i = 0; i < 20; i++) {
                levelLoader.slots[i] = levelEditor.getSlot(i);
            }
        }
        int overlay = overlayId;
        if (overlay == 0) {
            // Only a swipe that started in the bottom band (swipeX above 0) follows the finger.
            if (swipeX > 0) {
                swipeX = x;
            }
        } else if (overlay == 13) {
            overlayDialog.onDrag(x, y);
            // While scratching, a coin effect and sound fire whenever animTime sits in the last
            // unit of its 30-unit cycle, so at most about once every 0.6 s.
            if (animTime % 30.0F > 29.0F) {
                effects.dropCoin(x, y, 0, 0);
                if (menuScreen.soundLevel > 0) {
                    soundManager.lastSoundId = soundManager.sfxPrimary[12].play(menuScreen.soundLevel * 0.5F);
                }
            }
        }
        return false;
    }

    /**
     * Keys 1..4 mirror slot releases: a held slot fires on the next frame with no aim offset.
     */
    @Override
    public boolean keyUp(int keycode) {
        if (keycode == Input.Keys.NUM_1) {
            if (slotPressed[0]) {
                slotPressed[0] = false;
                slotTimers[0] = 30.0F;
                slotOffsets[0] = 0;
                idleTimer = 0.0F;
            }
        }
        if (keycode == Input.Keys.NUM_2) {
            if (slotPressed[1]) {
                slotPressed[1] = false;
                slotTimers[1] = 30.0F;
                slotOffsets[1] = 0;
                idleTimer = 0.0F;
            }
        }
        if (keycode == Input.Keys.NUM_3) {
            if (slotPressed[2]) {
                slotPressed[2] = false;
                slotTimers[2] = 30.0F;
                slotOffsets[2] = 0;
                idleTimer = 0.0F;
            }
        }
        if (keycode == Input.Keys.NUM_4) {
            if (slotPressed[3]) {
                slotPressed[3] = false;
                slotTimers[3] = 30.0F;
                slotOffsets[3] = 0;
                idleTimer = 0.0F;
            }
        }
        return false;
    }

    @Override
    public boolean keyDown(int keycode) {
        // Android's back key and the desktop's Escape; both wait until loading is done
        if ((keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) && currentState != ScreenState.INITIALISE) {
            // Back or escape: on the shop's main panel the first press opens exit dialog 2 and the
            // next exits; in the menu it returns to the shop or closes a dialog; in the grab game
            // it slides the board away or closes a dialog; in play it closes or acts on the dialog
            // or opens the shop; from the map or a shop side panel it returns to play.
            ScreenState state = currentState;
            if (state == ScreenState.SHOPSCREEN && shopScreen.panelMode == 0 && overlayId == 2) {
                platform.exitApp();
            } else if (state == ScreenState.SHOPSCREEN && shopScreen.panelMode == 0) {
                overlayId = overlayDialog.setupDialog(2);
            } else if (state == ScreenState.MENUSCREEN) {
                int menuState = menuScreen.screenState;
                // Menu screens 1 and 4 always return to the shop; elsewhere in the menu, dialogs
                // 5, 6 or 11 or settings screen 3 are closed and the menu set to screen 0 instead.
                if (menuState != 1 && menuState != 4) {
                    int overlay = overlayId;
                    if (overlay != 6 && overlay != 5 && overlay != 11 && menuState != 3) {
                        currentState = ScreenState.SHOPSCREEN;
                        shopScreen.setTab(0);
                        platform.showBanner();
                        tutorialHelper.advance();
                    } else {
                        overlayId = overlayDialog.setupDialog(0);
                        menuScreen.screenState = 0;
                    }
                } else {
                    currentState = ScreenState.SHOPSCREEN;
                    shopScreen.setTab(0);
                    platform.showBanner();
                    tutorialHelper.advance();
                }
            } else if (state != ScreenState.MAPSCREEN && state != ScreenState.SHOPSCREEN
                    && state != ScreenState.MENUSCREEN) {
                if (state == ScreenState.GRABGAME) {
                    if (overlayId == 0) {
                        // Without a dialog, -1 starts the board sliding back, only when
                        // grabber.phase is 0 and the slide has finished at 0.
                        if (grabber.phase == 0 && grabber.slideTimer == 0.0F) {
                            grabber.slideTimer = -1.0F;
                        }
                    } else {
                        // -210 lies just outside the -210..-200 window in which render offers more
                        // grabs, so closing a dialog here does not reopen the offer.
                        grabber.slideTimer = -210.0F;
                        overlayId = overlayDialog.setupDialog(0);
                        menuScreen.startVibration(10);
                        videoRequested = false;
                        adWaitTimer = 0.0F;
                    }
                } else {
                    int overlay = overlayId;
                    if (overlay == 0) {
                        currentState = ScreenState.SHOPSCREEN;
                        shopScreen.setTab(0);
                        effects.clearActive();
                        platform.showBanner();
                        tutorialHelper.advance();
                    } else if (overlay == 3) {
                        // Level-complete dialog 3: the first press starts its bonus with 20..25
                        // coins; with coins pending, the next press advances the level and opens
                        // the map.
                        if (overlayDialog.pendingCoins == 0) {
                            overlayDialog.bonusActive = true;
                            overlayDialog.bonusTimer = 20;
                            overlayDialog.coinsWon = MathUtils.random(20, 25);
                            overlayDialog.pendingCoins = overlayDialog.coinsWon;
                        } else {
                            advanceLevel();
                            currentState = ScreenState.MAPSCREEN;
                            overlayId = overlayDialog.setupDialog(0);
                        }
                    } else if (overlay == 7) {
                        overlayId = overlayDialog.setupDialog(0);
                        currentState = ScreenState.SHOPSCREEN;
                        shopScreen.setTab(0);
                        platform.showBanner();
                        tutorialHelper.advance();
                    } else if (overlay == 13) {
                        // Closing the scratch card this way disposes the card, clears the special
                        // slot and, if the card was not cleared, removes the special pieces from
                        // the board.
                        overlayId = overlayDialog.setupDialog(0);
                        overlayDialog.scratchCard.dispose();
                        board.specialSlot = -1;
                        idleTimer = 0.0F;
                        if (!overlayDialog.scratchCard.cleared) {
                            board.clearSpecialPieces();
                        }
                    } else if (overlay != 11) {
                        overlayId = overlayDialog.setupDialog(0);
                        adWaitTimer = 0.0F;
                        videoRequested = false;
                    }
                }
            } else {
                platform.hideBanner();
                adWaitTimer = 0.0F;
                videoRequested = false;
                idleTimer = 0.0F;
                currentState = ScreenState.GAMEACTIVE;
                overlayId = overlayDialog.setupDialog(0);
                if (shouldShowAd) {
                    platform.showInterstitial();
                    shouldShowAd = false;
                }
            }
        }
        // Keys 1..4 arm slots under the same timer rule as touchDown.
        if (keycode == Input.Keys.NUM_1 && slotTimers[0] == 0.0F) {
            slotPressed[0] = true;
        }
        if (keycode == Input.Keys.NUM_2 && slotTimers[1] == 0.0F) {
            slotPressed[1] = true;
        }
        if (keycode == Input.Keys.NUM_3 && slotTimers[2] == 0.0F) {
            slotPressed[2] = true;
        }
        if (keycode == Input.Keys.NUM_4 && slotTimers[3] == 0.0F) {
            slotPressed[3] = true;
        }
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    /**
     * Builds a fixed 720x1280 camera moved to centre (360,640), so world coordinates run 0..720
     * across and 0..1280 up on any screen; the scales map real pixels into that space. Example: on
     * 1080x1920 a touch at (540,960) becomes (360,640).
     */
    @Override
    public void resize(int width, int height) {
        (camera = new OrthographicCamera(720.0F, 1280.0F)).translate(360.0F, 640.0F, 0.0F);
        camera.update();
        spriteBatch.getProjectionMatrix().set(camera.projection);
        spriteBatch.getTransformMatrix().set(camera.view);
        // A running shake is reset onto the new camera, and its resting place is the new camera
        // position.
        if (cameraShake.remaining > 0.0F) {
            cameraShake.reset(camera);
        }
        Vector3 position = camera.position;
        cameraShake.homeX = position.x;
        cameraShake.homeY = position.y;
        float screenHeight = Gdx.graphics.getHeight();
        viewScaleX = Gdx.graphics.getWidth() / 720.0F;
        viewScaleY = screenHeight / 1280.0F;
    }

    /**
     * Frame driver. It first finishes loading, then advances shared timers, autosave, idle
     * prompts, ad waits and shake detection, runs the current state's logic (map, menu and shop
     * draw themselves and return), and at the end draws play field, HUD and overlays back to front
     * for the remaining states other than SUSPENDED.
     */
    @Override
    public void render() {
        ScreenState state = currentState;
        // Loading takes several frames: the first queues assets and sets spinTimer to 1, each
        // later frame draws the loading text and lets update load more, and when update reports
        // completion loadGameAssets runs. Play opens directly with the shop's intro when
        // menuScreen.consent is 0, otherwise the shop opens first.
        if (state == ScreenState.INITIALISE) {
            spriteBatch.begin();
            Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            gcToasted80Font.draw(spriteBatch, "Loading..", 260.0F, 660.0F, 200.0F, Align.center, false);
            spriteBatch.end();
            if (spinTimer == 1.0F) {
                if (!assetManager.update()) {
                    return;
                }
                loadGameAssets();
                spinTimer = 0.0F;
                if (menuScreen.consent == 0) {
                    currentState = ScreenState.GAMEACTIVE;
                    platform.hideBanner();
                    shopScreen.showIntro = true;
                } else {
                    shopScreen.setTab(0);
                    currentState = ScreenState.SHOPSCREEN;
                }
                platform.onGameReady();
            } else {
                queueAssets();
                spinTimer = 1.0F;
            }
            return;
        }
        // Clearing is skipped while suspended, though the logic below still runs.
        if (state != ScreenState.SUSPENDED) {
            Gdx.gl.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        }
        float delta = Gdx.graphics.getDeltaTime();
        frameDelta = delta;
        // Multiplying delta by 50 makes these timers count in fiftieths of a second.
        if ((frameTimer += delta * 50.0F) > 120.0F) {
            frameTimer = 0.0F;
            if (++frameIndex > 5) {
                frameIndex = 0;
            }
            // Every 17th wrap of undisturbed play (about 41 s) sends a free coin flying to the
            // bank.
            if (overlayId == 0 && currentState == ScreenState.GAMEACTIVE && ++animFrameCounter > 16) {
                animFrameCounter = 0;
                coinFlyTimer = 100.0F;
            }
        }
        if ((pulseTimer += delta * 50.0F) > 20.0F) {
            pulseTimer = 0.0F;
        }
        if (coinFlash > 0.0F && (coinFlash -= 250.0F * delta) < 0.0F) {
            coinFlash = 0.0F;
        }
        if ((animTime += delta * 50.0F) > 240.0F) {
            animTime = 0.0F;
        }
        if (!pauseRender) {
            spinTimer += 70.0F * delta;
        }
        if (spinTimer > 240.0F) {
            spinTimer = 0.0F;
        }
        // Autosave every 120 s. With a dialog open the timer keeps growing without a reset, so the
        // save happens as soon as the dialog closes.
        if ((saveTimer += delta) > 120.0F && overlayId == 0) {
            if (currentState != ScreenState.SUSPENDED) {
                syncProgress();
                dailyReset = saveTracker.saveAndCheckDay(true, progress, menuScreen, board, tutorialHelper);
            }
            saveTimer = 0.0F;
        }
        float idle = idleTimer + frameDelta;
        idleTimer = idle;
        // Between 14 and 16 idle seconds of dialog-free play, with no bonus pieces on the board
        // and an empty bank, a free-coins dialog opens: 27 when a daily reward waits, else 12.
        // Declining 12 sets idleTimer to 16, past this window.
        if (idle > 14.0F && idle < 16.0F && currentState == ScreenState.GAMEACTIVE && overlayId == 0
                && board.countBonusPieces() == 0) {
            if (progress.bank == 0) {
                if (progress.dailyReward > 0) {
                    overlayId = overlayDialog.setupWithIcon(27, 10, dialogLargeRegion);
                } else {
                    overlayId = overlayDialog.setupWithIcon(12, 10, dialogCoinsRegion);
                }
            }
        }
        // After 30 idle seconds, once the tutorial is past stage 6, non-premium players get dialog
        // 21; premium players just have the timer reset.
        if (idleTimer > 30.0F && overlayId == 0 && currentState == ScreenState.GAMEACTIVE
                && tutorialHelper.stage > 6) {
            if (saveTracker.premium == 0) {
                overlayId = overlayDialog.setupWithIcon(21, 5, dialogLargeRegion);
            } else {
                idleTimer = 0.0F;
            }
        }
        float idleNow = idleTimer;
        // With dialog 21 open the interstitial is shown between 35 and 40 s and the timer jumps to
        // 40, so it is asked for once; after 45 s the idle timer restarts.
        if (idleNow > 35.0F && overlayId == 21) {
            if (idleNow < 40.0F) {
                platform.showInterstitial();
                idleTimer = 40.0F;
            } else if (idleNow > 45.0F) {
                idleTimer = 0.0F;
            }
        }
        if (ticketFlash > 0.0F && (ticketFlash -= frameDelta * 50.0F) < 0.0F) {
            ticketFlash = 0.0F;
        }
        // Chest and grab flashes stop after 96 units, 2.4 s at 40 per second; the map badge flash
        // wraps to 1 and keeps going.
        if (grabBadgeFlash > 0.0F && (grabBadgeFlash += frameDelta * 40.0F) > 96.0F) {
            grabBadgeFlash = 0.0F;
        }
        if (chestBadgeFlash > 0.0F && (chestBadgeFlash += frameDelta * 40.0F) > 96.0F) {
            chestBadgeFlash = 0.0F;
        }
        if (levelCompleteFlash > 0.0F && (levelCompleteFlash += frameDelta * 40.0F) > 96.0F) {
            levelCompleteFlash = 1.0F;
        }
        // The countdown stops at exactly 1, the value the cascade start tests for.
        if (cascadeTimerValue > 1.0F && (cascadeTimerValue -= frameDelta * 50.0F) < 1.0F) {
            cascadeTimerValue = 1.0F;
        }
        if (menuScreen != null) {
            float vibrate = menuScreen.vibrateTimer;
            // The menu's vibration timer counts in milliseconds.
            if (vibrate > 0.0F && (menuScreen.vibrateTimer = vibrate - frameDelta * 1000.0F) < 0.0F) {
                menuScreen.vibrateTimer = 0.0F;
            }
        }
        for (int slot = 0; slot < 4; slot++) {
            float timer = slotTimers[slot];
            // Only timers strictly between 0 and 30 count down: 30 is the fire mark handled in
            // play, which sets 29 to start the lockout, and 29 to 0 takes 0.58 s.
            if (timer > 0.0F && timer < 30.0F && (slotTimers[slot] = timer - frameDelta * 50.0F) < 0.0F) {
                slotTimers[slot] = 0.0F;
            }
        }
        // A video wait times out at 600 units, 12 s. The first time-out asks for the video again
        // and restarts the wait at 1; the second gives up, showing reward dialog 4 when
        // pendingDialogId is 5 and an error otherwise.
        if (adWaitTimer > 0.0F && (adWaitTimer += frameDelta * 50.0F) > 600.0F) {
            if (adRetryCount < 1) {
                platform.showRewardedVideo();
            }
            if (++adRetryCount > 1) {
                adWaitTimer = 0.0F;
                adRetryCount = 0;
                if (pendingDialogId == 5) {
                    overlayId = overlayDialog.setupWithIcon(4, adRewardType, dialogBonusRegion);
                    videoRequested = false;
                } else {
                    pendingDialogId = 0;
                    overlayId = overlayDialog.showError("No videos", "Couldn't connect to ad network");
                    videoRequested = false;
                }
            } else {
                adWaitTimer = 1.0F;
            }
        }
        int cooldown = shakeCooldown;
        // Shakes are taken only with the cooldown at 0 and no dialog. A tilt jump above 8 between
        // frames, or a requested tap, sets the cooldown, and a fresh cooldown shakes: with
        // bonusMeter at 16 or more, bonusMeter / 8 rows are pushed (27 gives 3, with a camera
        // shake of 48 and 12) and the meter empties; below 16 only a sound plays.
        if (cooldown == 0 && overlayId == 0) {
            if (accelerometerOn) {
                if (startAccel - Gdx.input.getAccelerometerX() - lastAccel > 8.0F) {
                    shakeCooldown = 10;
                }
                lastAccel = startAccel - Gdx.input.getAccelerometerX();
            }
            if (tapRequested) {
                shakeCooldown = 10;
                tapRequested = false;
            }
            if (shakeCooldown > 0) {
                int rows = board.bonusMeter / 8;
                if (rows > 1) {
                    board.bonusMeter = 0;
                    cameraShake.start(rows * 16, rows * 4);
                    board.pushDownRow(rows);
                    menuScreen.startVibration(20);
                    if (menuScreen.soundLevel > 0) {
                        soundManager.lastSoundId = soundManager.sfxPrimary[4].play(menuScreen.soundLevel * 0.1F);
                    }
                } else {
                    if (menuScreen.soundLevel > 0) {
                        soundManager.lastSoundId = soundManager.sfxPrimary[5].play(menuScreen.soundLevel * 0.1F);
                    }
                }
            }
        } else if ((shakeCooldown = cooldown - 1) < 0) {
            shakeCooldown = 0;
        }
        switch (currentState) {
            case GAMEACTIVE:
                {
                    // Slots marked 30 drop a coin now. With coins in the bank the aim is the
                    // offset / 10 and the lane slot + 1, moved out from 2 to 1 or 3 to 4 when that
                    // side's flipper is held; the bank loses a coin only when spawnCoinDrop
                    // returns 0. An empty bank shows "No Coin" over the slot.
                    for (int slot = 0; slot < 4; slot++) {
                        if (slotTimers[slot] == 30.0F) {
                            LevelLoader.Flipper left = levelLoader.flipperLeft;
                            if (left.active == 0 || left.autoReturn || slot != 0) {
                                LevelLoader.Flipper right = levelLoader.flipperRight;
                                if (right.active == 0 || right.autoReturn || slot != 3) {
                                    if (progress.bank > 0) {
                                        if (menuScreen.soundLevel > 0) {
                                            soundManager.lastSoundId = soundManager.sfxPrimary[2].play(menuScreen.soundLevel * 0.1F);
                                        }
                                        int offset = slotOffsets[slot] / 10;
                                        int lane = slot + 1;
                                        LevelLoader.Flipper leftFlipper = levelLoader.flipperLeft;
                                        if (leftFlipper.active > 0 && !leftFlipper.autoReturn && lane == 2) {
                                            lane = 1;
                                        }
                                        LevelLoader.Flipper rightFlipper = levelLoader.flipperRight;
                                        if (rightFlipper.active > 0 && !rightFlipper.autoReturn && lane == 3) {
                                            lane = 4;
                                        }
                                        if (board.spawnCoinDrop(lane, offset, board.tier) == 0) {
                                            progress.bank--;
                                            coinFlash = 8.0F;
                                        }
                                        menuScreen.startVibration(5);
                                    } else {
                                        showFloatingText("No Coin", slot * 134 + 100, 250);
                                    }
                                    idleTimer = 0.0F;
                                }
                            }
                            // 29 starts the lockout for each fired slot, including one whose drop
                            // was skipped for a held flipper.
                            slotTimers[slot] = 29.0F;
                            slotOffsets[slot] = 0;
                            if (tutorialHelper.stage == 1) {
                                tutorialHelper.advance();
                            }
                        }
                    }
                    // At tutorial stage 0 the chapter intro (level / 8) opens whenever no dialog
                    // is open.
                    if (overlayId == 0 && tutorialHelper.stage == 0) {
                        overlayId = overlayDialog.showNewLevel(progress.level / 8, levelLoader);
                    }
                    if (!tutorialHelper.running && tutorialHelper.stage == 1) {
                        tutorialHelper.show();
                    }
                    // Cascade: after each 0.1 s gap, and when pulseTimer allows, one coin of tier
                    // cascadeCoins drops in a random lane with an aim of -10..10; a return of 1
                    // adds a coin to the bank. When the count runs out, a cascade of the current
                    // tier ends; if the tier changed meanwhile, 50 more coins of the new tier
                    // follow.
                    if (cascadeLeft > 0) {
                        float delay = cascadeDelay;
                        if (delay > 0.1) {
                            if (cascadeCoins > 0 && pulseTimer > 1.0F) {
                                pulseTimer = 0.0F;
                                int offset = MathUtils.random(-10, 10);
                                if (board.spawnCoinDrop(MathUtils.random(1, 4), offset, cascadeCoins) == 1) {
                                    progress.bank++;
                                }
                                if (menuScreen.soundLevel > 0) {
                                    soundManager.lastSoundId = soundManager.sfxPrimary[1].play(menuScreen.soundLevel * 0.1F);
                                }
                                cascadeLeft--;
                                cascadeDelay = 0.0F;
                                idleTimer = 0.0F;
                                // Storm cascades (200) also light a random pin and drop three coin
                                // effects along the top.
                                if (cascadeKind == 200) {
                                    int pin = MathUtils.random(levelLoader.slotCount - 1);
                                    levelLoader.slots[pin].glow = 10.0F;
                                    for (int burst = 0; burst < 3; burst++) {
                                        effects.dropCoin(MathUtils.random(700) + 10, 1280, 7, 0);
                                    }
                                }
                                if (cascadeLeft == 0) {
                                    int tier = board.tier;
                                    if (cascadeCoins == tier) {
                                        cascadeCoins = 0;
                                    } else {
                                        cascadeCoins = tier;
                                        cascadeLeft = 50;
                                    }
                                    cascadeKind = 0;
                                }
                            }
                        } else {
                            cascadeDelay = delay + frameDelta;
                        }
                    }
                    // Award coins drop one per pulse with the same flipper lane shift, without
                    // touching the bank.
                    if (pendingCoinAwards > 0 && pulseTimer > 1.0F) {
                        pulseTimer = 0.0F;
                        int offset = MathUtils.random(-10, 10);
                        int lane = MathUtils.random(1, 4);
                        LevelLoader.Flipper left = levelLoader.flipperLeft;
                        if (left.active > 0 && !left.autoReturn && lane == 2) {
                            lane = 1;
                        }
                        LevelLoader.Flipper right = levelLoader.flipperRight;
                        int finalLane = right.active > 0 && !right.autoReturn && lane == 3 ? 4 : lane;
                        board.spawnCoinDrop(finalLane, offset, board.tier);
                        pendingCoinAwards--;
                    }
                    float pushDelta;
                    // The pusher follows a sine of spinTimer: 240 units times 0.0261799 give one
                    // full turn, matching spinTimer's wrap, so it moves between 0 and 60 every 240
                    // / 70 ≈ 3.4 s. Example: spinTimer 60 gives 60 × 0.0261799 ≈ 1.571, sine ≈ 1,
                    // offset 60. pushDir takes the sign of the change.
                    if (!pauseRender) {
                        float previous = board.pusherOffset;
                        double phase = spinTimer;
                        board.pusherOffset = (float) (Math.sin(phase * 0.02617993877991494) * 30.0) + 30.0F;
                        pushDelta = board.pusherOffset - previous;
                        if (pushDelta < 0.0F) {
                            board.pushDir = -1;
                        } else {
                            board.pushDir = 1;
                        }
                    } else {
                        pushDelta = 0.0F;
                    }
                    // Moving pins follow a triangle wave over animTime, twice as fast for travel
                    // under 100 on both axes and twice again under 50; phase 1 mirrors it.
                    // Example: xDist 80 and animTime 70 give 140, folded to 100, so x = homeX +
                    // 80/120 × 100 ≈ homeX + 66.
                    for (int pin = 0; pin < levelLoader.slotCount; pin++) {
                        LevelLoader.PrizeSlot slot = levelLoader.slots[pin];
                        if (slot.xDist != 0 || slot.yDist != 0) {
                            float swing = animTime;
                            int absX = Math.abs(slot.xDist);
                            int absY = Math.abs(slot.yDist);
                            if (absX < 100 && absY < 100) {
                                swing = swing * 2.0F % 240.0F;
                            }
                            if (absX < 50 && absY < 50) {
                                swing = swing * 2.0F % 240.0F;
                            }
                            if (swing > 120.0F) {
                                swing = 120.0F - (swing - 120.0F);
                            }
                            if (slot.phase == 1.0F) {
                                swing = 120.0F - swing;
                            }
                            slot.x = (int) (slot.homeX + slot.xDist / 120.0F * swing);
                            slot.y = (int) (slot.homeY + slot.yDist / 120.0F * swing);
                        }
                    }
                    // updatePhysics returns the coins won this frame; the grab game calls it with
                    // the pusher retracting and true in place of false.
                    int won = board.updatePhysics(pushDelta, frameDelta, levelLoader.slots, levelLoader.slotCount,
                            swipeX, levelLoader.catcherX, levelLoader.catcherY, frameIndex, levelLoader.flipperLeft,
                            levelLoader.flipperRight, animTime, false, progress.grab, shopScreen.countBonusSlots(),
                            menuScreen);
                    // A chest opening forces a save at once and restarts the autosave timer.
                    if (CoinPusherBoard.chestOpened) {
                        saveTimer = 0.0F;
                        if (currentState != ScreenState.SUSPENDED) {
                            syncProgress();
                            dailyReset = saveTracker.saveAndCheckDay(true, progress, menuScreen, board, tutorialHelper);
                        }
                        CoinPusherBoard.chestOpened = false;
                    }
                    // The board's status text goes to the banner and is cleared so it shows once.
                    String status = board.statusText;
                    if (status != "") {
                        messageBanner.add(status, 8);
                        board.statusText = "";
                    }
                    if (board.anyMoving) {
                        showHud = false;
                    } else {
                        showHud = true;
                    }
                    if (board.scored) {
                        frameIndex = 0;
                    }
                    // specialSlot reports a special prize: 3 scratch card, 0 grab token, 4 ticket
                    // pack, 5 gem, 6 and above a chest of kind prize - 6. Each case clears it,
                    // except the scratch card, which stays set until the card is resolved or
                    // closed, so it waits for any other dialog to close first.
                    int prize = board.specialSlot;
                    if (prize != -1) {
                        if (prize == 3) {
                            if (overlayId == 0) {
                                overlayId = overlayDialog.setupDialog(13);
                                overlayDialog.scratchCard = new CoinPusher(
                                        new Pixmap(Gdx.files.internal("data/scratcher.png")));
                                if (menuScreen.soundLevel > 0) {
                                    soundManager.lastSoundId = soundManager.sfxPrimary[0].play(menuScreen.soundLevel * 0.1F);
                                }
                            }
                        } else if (prize == 0) {
                            // A grab token is explained in a dialog before tutorial stage 10 and
                            // only announced afterwards; the grab badge updates either way.
                            progress.grab++;
                            if (tutorialHelper.stage < 10) {
                                overlayId = overlayDialog.setupWithIcon(8, 0, iconRegion);
                            } else {
                                messageBanner.add("Grab\nToken!", 8);
                            }
                            if ((grabBadgeCount = progress.grab) > 4) {
                                grabBadgeCount = 4;
                            }
                            if (grabBadgeCount > 0) {
                                grabBadgeFlash = 1.0F;
                            }
                            board.specialSlot = -1;
                        } else if (prize == 4) {
                            messageBanner.add("Ticket\nPack!", 8);
                            pendingTickets += 8;
                            board.specialSlot = -1;
                            // tryUnlock gets the credited and pending ticket counts; a true result
                            // flashes the grab badge.
                            if (shopScreen.tryUnlock(progress.tick, pendingTickets)) {
                                grabBadgeFlash = 1.0F;
                            }
                        } else if (prize == 5) {
                            messageBanner.add("Gem!", 8);
                            progress.gems++;
                            board.specialSlot = -1;
                        } else if (prize >= 6) {
                            // Chest kinds 1, 3, 4, 6 and 7 add shop chests 2, 4, 5, 7 and 8; other
                            // kinds add none. Before tutorial stage 11, with the first chest slot
                            // not yet started, a dialog shows the chest's image instead of the
                            // banner.
                            int chest = prize - 6;
                            if (chest == 1) {
                                shopScreen.addChest(2);
                            } else if (chest == 3) {
                                shopScreen.addChest(4);
                            } else if (chest == 4) {
                                shopScreen.addChest(5);
                            } else if (chest == 6) {
                                shopScreen.addChest(7);
                            } else if (chest == 7) {
                                shopScreen.addChest(8);
                            }
                            if (tutorialHelper.stage < 11 && shopScreen.items[2].unlockTime == 0L) {
                                overlayId = overlayDialog.setupWithIcon(14, chest, CoinPusherBoard.prizeImages[chest][1]);
                            } else {
                                messageBanner.add("Treasure\nChest!", 8);
                            }
                            chestBadgeFlash = 1.0F;
                            board.specialSlot = -1;
                        }
                    }
                    if (!landslideAchieved && board.slidingCount > 19) {
                        platform.unlockAchievement("achievement_landslide");
                        landslideAchieved = true;
                    }
                    if (!tutorialHelper.running && overlayId == 0 && tutorialHelper.stage == 2
                            && board.ballLost) {
                        tutorialHelper.show();
                    }
                    // spinTimer is exactly 0 only on the frame it wraps, so these tutorial checks
                    // run about once per pusher cycle.
                    if (spinTimer == 0.0F) {
                        if (!tutorialHelper.running && overlayId == 0 && tutorialHelper.stage == 5
                                && progress.experience > 0) {
                            tutorialHelper.show();
                        }
                        if (!tutorialHelper.running && overlayId == 0 && tutorialHelper.stage == 4
                                && progress.tick > 0) {
                            tutorialHelper.show();
                        }
                        if (!tutorialHelper.running && overlayId == 0 && tutorialHelper.stage == 3
                                && board.countFilledSlots() > 0) {
                            tutorialHelper.show();
                        }
                        if (!tutorialHelper.running && overlayId == 0 && tutorialHelper.stage == 12) {
                            tutorialHelper.show();
                        }
                    }
                    // board.lostCount is added to the pending tickets, and the new pending total
                    // goes to the platform.
                    int ticketsWon = board.lostCount;
                    if (ticketsWon > 0) {
                        pendingTickets += ticketsWon;
                        platform.reportTickets(pendingTickets);
                        board.lostCount = 0;
                        if (shopScreen.tryUnlock(progress.tick, pendingTickets)) {
                            grabBadgeFlash = 1.0F;
                        }
                    }
                    int queued = pendingTickets;
                    // Pending tickets are credited in roughly 0.2 s steps, ten at a time while 30
                    // or more wait and one at a time below: 35 pending become 10 then 25 single
                    // steps.
                    if (queued > 0 && (ticketTimer += frameDelta * 10.0F) > 1.9999F) {
                        if (queued > 29) {
                            progress.tick += 10;
                            pendingTickets = queued - 10;
                        } else {
                            progress.tick++;
                            pendingTickets = queued - 1;
                        }
                        ticketTimer = 0.0F;
                        ticketFlash = 200.0F;
                        if (menuScreen.soundLevel > 0) {
                            soundManager.lastSoundId = soundManager.sfxPrimary[8].play(menuScreen.soundLevel * 0.1F);
                        }
                        menuScreen.startVibration(10);
                    }
                    // Level completion waits one second with the board full, no dialog, no awaited
                    // video and the reward not yet taken. Level 120 opens final dialog 7 and a
                    // storm highlight; other levels open dialog 3, with a chapter banner when
                    // level mod 8 is 7, and aim the pieces at their slots.
                    if (overlayId == 0 && board.allSlotsFilled && !videoRequested && !boardWaiting
                            && (levelCompleteTimer += frameDelta) > 1.0F) {
                        levelCompleteTimer = 0.0F;
                        if (menuScreen.soundLevel > 0) {
                            soundManager.lastSoundId = soundManager.sfxPrimary[3].play(menuScreen.soundLevel * 0.1F);
                        }
                        menuScreen.startVibration(10);
                        platform.logEvent(1, "", progress.bank, "");
                        effects.clearActive();
                        int level = progress.level;
                        if (level == 120) {
                            messageBanner.add("Amazing!", 100);
                            overlayId = overlayDialog.setupWithIcon(7, progress.challenge, overlayDialog.chestFrames[4]);
                            cascadeKind = 200;
                            platform.unlockAchievement("achievement_crowning_glory");
                        } else if (level % 8 != 7) {
                            overlayId = overlayDialog.setupDialog(3);
                            board.aimPiecesToSlots();
                        } else {
                            messageBanner.add("Chapter\nComplete!", 8);
                            overlayId = overlayDialog.setupDialog(3);
                            board.aimPiecesToSlots();
                        }
                    }
                    // Coins won add to both bank and experience. The else-if chain sends at most
                    // one achievement per frame, for the first threshold crossed: 1990 + 15
                    // crosses 2000. Reaching experience level 1 for the first time opens dialog
                    // 25.
                    if (won > 0) {
                        progress.bank += won;
                        int before = progress.experience;
                        int after = won + before;
                        progress.experience = after;
                        if (before < 2000 && after > 1999) {
                            platform.unlockAchievement("achievement_traveller");
                        } else if (before < 10000 && after > 9999) {
                            platform.unlockAchievement("achievement_journey_dog");
                        } else if (before < 100000 && after > 99999) {
                            platform.unlockAchievement("achievement_explorer");
                        } else if (before < 1000000 && after > 999999) {
                            platform.unlockAchievement("achievement_old_dog");
                        }
                        if (menuScreen.soundLevel > 0) {
                            soundManager.lastSoundId = soundManager.sfxPrimary[1].play(menuScreen.soundLevel * 0.1F);
                        }
                        if (overlayId == 0) {
                            if (progress.xpLevel == 0 && progress.experience >= shopScreen.xpForLevel(1)) {
                                overlayId = overlayDialog.setupWithIcon(25, 2, CoinPusherBoard.prizeImages[2][1]);
                            }
                        }
                    }
                    // Judging starts when the fifth jackpot symbol is filled, and runs once per
                    // match because the countdown is then non-zero.
                    if (board.bonusSlots[4] > 0 && cascadeTimerValue == 0.0F) {
                        // Count pairs among the five jackpot symbols to pick the cascade size.
                        int pairValue = -1;
                        // firstMatches counts pairs that include the first symbol found matching,
                        // otherMatches pairs of other symbols found after it, and the scan stops
                        // once another group appears. Examples: AAAAA gives 4,0; AAAAB 3,0; AAABB
                        // 2,1; ABABB 1,2; AABBC 1,1; AABCD 1,0.
                        int firstMatches = 0;
                        int otherMatches = 0;
                        int firstGroup = 1;
                        for (int i = 0; i < 5; i++) {
                            for (int j = i + 1; j < 5; j++) {
                                int[] symbols = board.bonusSlots;
                                int symbol = symbols[i];
                                if (symbol == symbols[j]) {
                                    if (firstGroup != 0) {
                                        firstMatches++;
                                        pairValue = symbol;
                                    } else if (symbol != pairValue) {
                                        otherMatches++;
                                    }
                                    // Both symbols of each pair found before the scan stops are
                                    // marked for the blinking highlight.
                                    jackpotSlots[i] = 1;
                                    jackpotSlots[j] = 1;
                                }
                            }
                            if (firstMatches > 0) {
                                firstGroup = 0;
                            }
                            if (otherMatches > 0) {
                                break;
                            }
                        }
                        // Cascade sizes: four pairs 200, three 50, full house 30, three of a kind
                        // 20, two pairs 15, one pair 10, and no pair 5 with every symbol marked 2.
                        cascadeKind = 5;
                        if (firstMatches == 4) {
                            cascadeKind = 200;
                            messageBanner.add("Jackpot!", 8);
                            messageBanner.add("Coin\nStorm", 8);
                        } else if (firstMatches == 3) {
                            cascadeKind = 50;
                            messageBanner.add("Four of\na Kind!", 8);
                            messageBanner.add("Mega\nCascade", 8);
                        } else if (firstMatches == 2) {
                            if (otherMatches == 1) {
                                cascadeKind = 30;
                                messageBanner.add("Full\nHouse!", 8);
                                messageBanner.add("Super\nCascade", 8);
                            } else {
                                cascadeKind = 20;
                                messageBanner.add("Three\nof a\nKind", 8);
                                messageBanner.add("Cascade", 8);
                            }
                        } else if (firstMatches == 1) {
                            if (otherMatches == 2) {
                                cascadeKind = 30;
                                messageBanner.add("Full\nHouse", 8);
                                messageBanner.add("Super\nCascade", 8);
                            } else if (otherMatches == 1) {
                                cascadeKind = 15;
                                messageBanner.add("Two\nPairs", 8);
                                messageBanner.add("Cascade", 8);
                            } else {
                                cascadeKind = 10;
                                messageBanner.add("One\nPair", 8);
                                messageBanner.add("Small\nCascade", 8);
                            }
                        } else {
                            for (int i = 0; i < 5; i++) {
                                jackpotSlots[i] = 2;
                            }
                            messageBanner.add("Mixed\nBag", 8);
                            messageBanner.add("Bonus\nCoins", 8);
                        }
                        if (cascadeKind == 200) {
                            platform.unlockAchievement("achievement_jackpot_match");
                        }
                        if (cascadeKind == 50) {
                            platform.unlockAchievement("achievement_match_four");
                        }
                        // 200 units at 50 per second give about 4 s of blinking before the cascade
                        // starts.
                        cascadeTimerValue = 200.0F;
                    }
                    // Cascade start: the storm case also starts a 360 board storm; coins use the
                    // current tier; chainDepth drops by 5 when above 4; symbols and highlights
                    // clear so the next match can begin.
                    if (cascadeTimerValue == 1.0F) {
                        if ((cascadeLeft = cascadeKind) == 200) {
                            board.startStorm(360);
                        }
                        cascadeCoins = board.tier;
                        if (menuScreen.soundLevel > 0) {
                            soundManager.lastSoundId = soundManager.sfxPrimary[9].play(menuScreen.soundLevel * 0.1F);
                        }
                        int depth = board.chainDepth;
                        if (depth > 4) {
                            board.chainDepth = depth - 5;
                        }
                        for (int i = 0; i < 5; i++) {
                            board.bonusSlots[i] = 0;
                            jackpotSlots[i] = 0;
                        }
                        cascadeTimerValue = 0.0F;
                    }
                    break;
                }
            case MAPSCREEN:
                {
                    int level = progress.level;
                    int shownLevel = boardWaiting ? level + 1 : level;
                    mapScreen.step(frameDelta, shownLevel);
                    spriteBatch.begin();
                    mapScreen.draw(spriteBatch, progress.level, boardWaiting, frameDelta, progress);
                    spriteBatch.end();
                    return;
                }
            // The menu draws itself and any open dialog, then returns without the play field.
            case MENUSCREEN:
                spriteBatch.begin();
                menuScreen.draw(spriteBatch, frameDelta, tutorialHelper, board, saveTracker.premium, buildNumber);
                if (overlayId != 0) {
                    overlayDialog.drawDialog(spriteBatch, frameDelta, board.tier, progress.dailyReward, progress.time);
                }
                spriteBatch.end();
                return;
            case SHOPSCREEN:
                {
                    int coinsLeft = shopScreen.pendingCoins;
                    if (coinsLeft > 0) {
                        if (pulseTimer > 1.0F) {
                            pulseTimer = 0.0F;
                            progress.bank++;
                            shopScreen.pendingCoins = coinsLeft - 1;
                        }
                    } else {
                        int ticketsLeft = shopScreen.pendingTickets;
                        if (ticketsLeft > 0) {
                            if (pulseTimer > 5.0F) {
                                pulseTimer = 0.0F;
                                if (ticketsLeft > 29) {
                                    progress.tick += 10;
                                    shopScreen.pendingTickets = ticketsLeft - 10;
                                } else {
                                    progress.tick++;
                                    shopScreen.pendingTickets = ticketsLeft - 1;
                                }
                                if (menuScreen.soundLevel > 0) {
                                    soundManager.lastSoundId = soundManager.sfxPrimary[8].play(menuScreen.soundLevel * 0.1F);
                                }
                                menuScreen.startVibration(10);
                            }
                        } else {
                            int gemsLeft = shopScreen.pendingGems;
                            if (gemsLeft > 0 && pulseTimer > 10.0F) {
                                pulseTimer = 0.0F;
                                progress.gems++;
                                shopScreen.pendingGems = gemsLeft - 1;
                            }
                        }
                    }
                    // Tutorial stages 7 to 11 are shown from the shop depending on the panel and
                    // chest state; premium players skip from stage 11 to 12.
                    if (shopScreen.panelMode != 0) {
                        shopScreen.tick(frameDelta);
                        if (!tutorialHelper.running && shopScreen.panelMode != 1 && tutorialHelper.stage == 11) {
                            if (saveTracker.premium == 0) {
                                tutorialHelper.show();
                            } else {
                                tutorialHelper.stage = 12;
                            }
                        }
                    } else {
                        boolean running = tutorialHelper.running;
                        if (!running && tutorialHelper.stage == 7) {
                            tutorialHelper.show();
                        } else if (!running && shopScreen.items[2].chestType != 0 && tutorialHelper.stage == 8) {
                            tutorialHelper.show();
                        } else if (!running && progress.dailyReward > 0 && tutorialHelper.stage == 10) {
                            tutorialHelper.show();
                        } else if (!running && shopScreen.items[2].unlockTime > 0L && tutorialHelper.stage == 9) {
                            tutorialHelper.show();
                        }
                    }
                    spriteBatch.begin();
                    shopScreen.draw(spriteBatch, frameDelta);
                    if (tutorialHelper.running) {
                        tutorialHelper.draw(spriteBatch, frameDelta);
                    }
                    if (overlayId != 0) {
                        overlayDialog.drawDialog(spriteBatch, frameDelta, board.tier, progress.dailyReward,
                                progress.time);
                    }
                    if (floatingTextCount > 0) {
                        for (int i = 0; i < 10; i++) {
                            floatingTextCount += floatingTexts[i].draw(spriteBatch, workSans32Font, frameDelta);
                        }
                    }
                    // Waiting bubbles for coin or ticket rewards (types 0 or 1) build up over each
                    // 200-unit (4 s) cycle: first icon after 20, second after 85, third after 150;
                    // in a side panel they follow slideOffset.
                    float wait = adWaitTimer;
                    if (wait > 0.0F) {
                        int rewardType = adRewardType;
                        if (rewardType == 0 || rewardType == 1) {
                            if (shopScreen.panelMode == 0) {
                                if (wait % 200.0F > 20.0F) {
                                    spriteBatch.draw(bubbleIconA, 190.0F, 760.0F, 40.0F, 40.0F);
                                }
                                if (adWaitTimer % 200.0F > 85.0F) {
                                    spriteBatch.draw(bubbleIconB, 210.0F, 780.0F, 50.0F, 40.0F);
                                }
                                if (adWaitTimer % 200.0F > 150.0F) {
                                    spriteBatch.draw(bubbleIconC, 230.0F, 800.0F, 60.0F, 40.0F);
                                }
                                spriteBatch.draw(bubbleRegion, 190.0F, 820.0F, 200.0F, 150.0F);
                            } else {
                                if (wait % 200.0F > 20.0F) {
                                    spriteBatch.draw(bubbleIconA, 390.0F, 800 - shopScreen.slideOffset, 40.0F, 40.0F);
                                }
                                if (adWaitTimer % 200.0F > 85.0F) {
                                    spriteBatch.draw(bubbleIconB, 410.0F, 820 - shopScreen.slideOffset, 50.0F, 40.0F);
                                }
                                if (adWaitTimer % 200.0F > 150.0F) {
                                    spriteBatch.draw(bubbleIconC, 430.0F, 840 - shopScreen.slideOffset, 60.0F, 40.0F);
                                }
                                spriteBatch.draw(bubbleRegion, 390.0F, 860 - shopScreen.slideOffset, 200.0F, 150.0F);
                            }
                        }
                    }
                    spriteBatch.end();
                    return;
                }
            case GRABGAME:
                {
                    float pusher = board.pusherOffset;
                    float pushDelta;
                    if (pusher > 1.0F) {
                        float step = frameDelta;
                        board.pusherOffset = pusher - 100.0F * step;
                        pushDelta = 0.0F - step * 100.0F;
                    } else {
                        spinTimer = 0.0F;
                        pushDelta = 0.0F;
                    }
                    int won = board.updatePhysics(pushDelta, frameDelta, levelLoader.slots, levelLoader.slotCount,
                            swipeX, levelLoader.catcherX, levelLoader.catcherY, frameIndex, levelLoader.flipperLeft,
                            levelLoader.flipperRight, animTime, true, progress.grab, shopScreen.countBonusSlots(),
                            menuScreen);
                    if (won > 0) {
                        progress.bank += won;
                        int before = progress.experience;
                        int after = won + before;
                        progress.experience = after;
                        if (before < 2000 && after > 1999) {
                            platform.unlockAchievement("achievement_traveller");
                        } else if (before < 10000 && after > 9999) {
                            platform.unlockAchievement("achievement_journey_dog");
                        } else if (before < 100000 && after > 99999) {
                            platform.unlockAchievement("achievement_explorer");
                        } else if (before < 1000000 && after > 999999) {
                            platform.unlockAchievement("achievement_old_dog");
                        }
                        if (menuScreen.soundLevel > 0) {
                            soundManager.lastSoundId = soundManager.sfxPrimary[1].play(menuScreen.soundLevel * 0.1F);
                        }
                    }
                    board.advanceFalling(frameDelta);
                    break;
                }
            default:
                break;
        }
        // Play-field drawing, back to front: later draws cover earlier ones, so the skin's top and
        // base bands drawn after the board frame it, and dialogs, floating text, effects, banner
        // and tutorial come last.
        if (currentState != ScreenState.SUSPENDED) {
            spriteBatch.begin();
            spriteBatch.setColor(Color.WHITE);
            // level / 8 picks the skin through chapterUi; level 120 gives chapter 15.
            int chapter = progress.level / 8;
            spriteBatch.draw(midRegions[chapterUi[chapter]], 0.0F, 255.0F);
            float sideOffset = board.sideWallLevel;
            // Side walls are drawn only while sideWallLevel is below 26, moved outward by it.
            if (sideOffset < 26.0F) {
                spriteBatch.draw(sideLeftRegion, 22.0F - sideOffset, 300.0F);
                spriteBatch.draw(sideRightRegion, board.sideWallLevel + 646.0F, 300.0F);
            }
            if (currentState == ScreenState.GRABGAME) {
                spriteBatch.draw(grabber.background, 80.0F, 600.0F, 560.0F, 560.0F);
                yuGothBold32Font.draw(spriteBatch, "Grabs: " + progress.grab, 300.0F, 1146.0F);
                // grabber.update returns true when the grab game ends, going back to play with the
                // grab badge refreshed. With no grabs left and the slide between -210 and -200,
                // more grabs are offered: for 5 tickets (dialog 17) when more than 4 remain, else
                // for a video (18).
                if (grabber.update(spriteBatch, frameDelta, board, progress, overlayId, menuScreen, soundManager)) {
                    if ((grabBadgeCount = progress.grab) > 4) {
                        grabBadgeCount = 4;
                    }
                    if (grabBadgeCount > 0) {
                        grabBadgeFlash = 1.0F;
                    }
                    idleTimer = 0.0F;
                    currentState = ScreenState.GAMEACTIVE;
                } else if (progress.grab == 0) {
                    if (grabber.slideTimer < -200.0F && grabber.slideTimer > -210.0F && overlayId != 4 && !grabber.prizeWon) {
                        if (progress.tick > 4) {
                            overlayId = overlayDialog.setupWithIcon(17, 1, dialogPrizeRegion);
                        } else {
                            overlayId = overlayDialog.setupWithIcon(18, 1, dialogBetRegion);
                        }
                    }
                }
                spriteBatch.draw(bannerRegion, 135.0F, 600.0F);
                // While the board slides, its bottom edge is at 600 + 560 - |slideTimer|: 560 puts
                // it at 600, 0 at 1160.
                if (grabber.slideTimer != 0.0F) {
                    int slide = (int) grabber.slideTimer;
                    int boardY = 560 - (slide < 0 ? 0 - slide : slide);
                    int level = progress.level;
                    if (level < 120) {
                        float top = boardY + 600;
                        spriteBatch.draw(backdropTiles[level], 80.0F, top, 560.0F, 560.0F);
                        spriteBatch.draw(featureTiles[progress.level], 80.0F, top, 560.0F, 560.0F);
                    } else {
                        spriteBatch.draw(mapScreen.finalMap, 80.0F, boardY + 600, 560.0F, 560.0F);
                    }
                    if (cascadeKind == 200) {
                        float alpha = spinTimer % 40.0F / 80.0F;
                        spriteBatch.setColor(1.0F, 1.0F, 1.0F, alpha);
                        spriteBatch.draw(winHighlightRegion, 80.0F, 600.0F, 560.0F, 560.0F);
                        spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    }
                    // Pins from index 5 with x above 80 are drawn with the slide offset.
                    for (int pin = 5; pin < levelLoader.slotCount; pin++) {
                        LevelLoader.PrizeSlot slot = levelLoader.slots[pin];
                        int pinX = slot.x;
                        if (pinX > 80) {
                            pinX -= 20;
                            int pinY = slot.y - 20;
                            spriteBatch.draw(coinIconRegion, pinX, pinY + boardY);
                        }
                    }
                    // bonusPrize 0..7 picks the tint of the catcher label and plate; other values
                    // leave the batch colour as it is.
                    int colour = levelLoader.bonusPrize;
                    if (colour == 0) {
                        spriteBatch.setColor(new Color(0.95F, 0.35F, 0.35F, 1.0F));
                    } else if (colour == 1) {
                        spriteBatch.setColor(new Color(0.1F, 0.55F, 0.45F, 1.0F));
                    } else if (colour == 2) {
                        spriteBatch.setColor(new Color(0.0F, 0.55F, 0.9F, 1.0F));
                    } else if (colour == 3) {
                        spriteBatch.setColor(new Color(1.0F, 0.7F, 0.25F, 1.0F));
                    } else if (colour == 4) {
                        spriteBatch.setColor(new Color(0.15F, 0.8F, 0.85F, 1.0F));
                    } else if (colour == 5) {
                        spriteBatch.setColor(new Color(0.7F, 0.3F, 0.75F, 1.0F));
                    } else if (colour == 6) {
                        spriteBatch.setColor(new Color(1.0F, 0.45F, 0.0F, 1.0F));
                    } else if (colour == 7) {
                        spriteBatch.setColor(Color.GRAY);
                    }
                    int plateX = levelLoader.catcherX - 62;
                    int plateY = levelLoader.catcherY - 32 + boardY;
                    spriteBatch.draw(coinsLabelRegion, plateX + 14, plateY + 48);
                    spriteBatch.draw(plateRegion, plateX, plateY);
                    spriteBatch.draw(coinsCountRegion, plateX + 20, plateY + 20);
                    spriteBatch.setColor(Color.WHITE);
                } else if (!tutorialHelper.running && tutorialHelper.stage == 6) {
                    tutorialHelper.show();
                }
            }
            // The region at (512,0) moves with pusherOffset and narrows as it rises: offset 30
            // gives an inset of 12, x 90, y 455, width 540, height 166.
            float pusher = board.pusherOffset;
            double inset = pusher * 0.4;
            int insetPixels = (int) inset;
            spriteBatch.draw(logoRegion, insetPixels + 78, pusher + 425.0F, 564 - (int) (inset * 2.0), 178 - insetPixels);
            if (currentState != ScreenState.GRABGAME) {
                int level = progress.level;
                if (level < 120) {
                    spriteBatch.draw(backdropTiles[level], 80.0F, 600.0F, 560.0F, 560.0F);
                    spriteBatch.draw(featureTiles[progress.level], 80.0F, 600.0F, 560.0F, 560.0F);
                    // Level-specific effects with no dialog open: level 27 drips coins near
                    // (500,780) on about one frame in 31, levels 16..23 from the left edge one in
                    // 201, levels 104..111 from the top one in 11.
                    int overlay = overlayId;
                    if (overlay == 0 && progress.level == 27) {
                        if (MathUtils.random(30) == 0) {
                            effects.dropCoin(MathUtils.random(-15, 15) + 500, MathUtils.random(-5, 5) + 780, 4, 0);
                        }
                    } else if (overlay == 0 && progress.level > 15 && progress.level < 24) {
                        if (MathUtils.random(200) == 0) {
                            effects.dropCoin(90, MathUtils.random(150) + 950, 5, 620);
                        }
                    } else if (overlay == 0) {
                        int current = progress.level;
                        if (current > 103 && current < 112 && MathUtils.random(10) == 0) {
                            effects.dropCoin(MathUtils.random(520) + 100, 1140, 6, 620);
                        }
                    }
                } else {
                    spriteBatch.draw(mapScreen.finalMap, 80.0F, 600.0F, 560.0F, 560.0F);
                }
                if (cascadeKind == 200) {
                    float alpha = spinTimer % 40.0F / 80.0F;
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, alpha);
                    spriteBatch.draw(winHighlightRegion, 80.0F, 600.0F, 560.0F, 560.0F);
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                // Flippers tick and draw only when active; the left rotates by the negated
                // position, the right by the position.
                LevelLoader.Flipper left = levelLoader.flipperLeft;
                if (left.active > 0) {
                    left.tick(frameDelta);
                    float rotation = 0.0F - levelLoader.flipperLeft.position;
                    spriteBatch.draw(leftButtonRegion, 68.0F, 664.0F, 26.0F, 26.0F, 104.0F, 52.0F, 1.0F, 1.0F, rotation);
                }
                LevelLoader.Flipper right = levelLoader.flipperRight;
                if (right.active > 0) {
                    right.tick(frameDelta);
                    float rotation = levelLoader.flipperRight.position;
                    spriteBatch.draw(rightButtonRegion, 550.0F, 664.0F, 76.0F, 26.0F, 104.0F, 52.0F, 1.0F, 1.0F, rotation);
                }
                spriteBatch.draw(hintRegion, 328.0F, 600.0F);
            }
            spriteBatch.draw(stripRegions[chapterUi[chapter]], 0.0F, 28.0F);
            if (currentState != ScreenState.GRABGAME) {
                int colour = levelLoader.bonusPrize;
                if (colour == 0) {
                    spriteBatch.setColor(new Color(0.95F, 0.35F, 0.35F, 1.0F));
                } else if (colour == 1) {
                    spriteBatch.setColor(new Color(0.1F, 0.55F, 0.45F, 1.0F));
                } else if (colour == 2) {
                    spriteBatch.setColor(new Color(0.0F, 0.55F, 0.9F, 1.0F));
                } else if (colour == 3) {
                    spriteBatch.setColor(new Color(1.0F, 0.7F, 0.25F, 1.0F));
                } else if (colour == 4) {
                    spriteBatch.setColor(new Color(0.15F, 0.8F, 0.85F, 1.0F));
                } else if (colour == 5) {
                    spriteBatch.setColor(new Color(0.7F, 0.3F, 0.75F, 1.0F));
                } else if (colour == 6) {
                    spriteBatch.setColor(new Color(1.0F, 0.45F, 0.0F, 1.0F));
                } else if (colour == 7) {
                    spriteBatch.setColor(Color.GRAY);
                }
                spriteBatch.draw(coinsLabelRegion, levelLoader.catcherX - 46, levelLoader.catcherY + 16);
                spriteBatch.setColor(Color.WHITE);
            }
            board.buildCollisionList();
            board.renderBoard(spriteBatch, yellowArialFont, animTime);
            if (currentState != ScreenState.GRABGAME) {
                // Lit pins fade at 50 per second: glow 10 from a storm coin starts fully bright
                // and is gone in 0.2 s. With cheats on, each pin's travel is drawn as a line from
                // its home.
                for (int pin = 5; pin < levelLoader.slotCount; pin++) {
                    LevelLoader.PrizeSlot slot = levelLoader.slots[pin];
                    int pinX = slot.x;
                    if (pinX > 80) {
                        pinX -= 20;
                        int pinY = slot.y - 20;
                        if (cheatsEnabled) {
                            float length = MathUtil.distance(slot.xDist, slot.yDist);
                            float angle = MathUtil.angle(slot.xDist, slot.yDist);
                            spriteBatch.draw(winHighlightRegion, slot.homeX - 4, slot.homeY - 4, 1.0F, 1.0F, length, 3.0F,
                                    1.0F, 1.0F, angle);
                        }
                        spriteBatch.draw(coinIconRegion, pinX, pinY);
                        float glow = slot.glow;
                        if (glow > 0.0F) {
                            spriteBatch.setColor(1.0F, 1.0F, 1.0F, glow / 10.0F);
                            spriteBatch.draw(coinGlowRegion, pinX, pinY);
                            spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                            slot.glow -= frameDelta * 50.0F;
                        }
                    }
                }
                int plateX = levelLoader.catcherX - 62;
                int plateY = levelLoader.catcherY - 32;
                int colour = levelLoader.bonusPrize;
                if (colour == 0) {
                    spriteBatch.setColor(new Color(0.95F, 0.35F, 0.35F, 1.0F));
                } else if (colour == 1) {
                    spriteBatch.setColor(new Color(0.1F, 0.55F, 0.45F, 1.0F));
                } else if (colour == 2) {
                    spriteBatch.setColor(new Color(0.0F, 0.55F, 0.9F, 1.0F));
                } else if (colour == 3) {
                    spriteBatch.setColor(new Color(1.0F, 0.7F, 0.25F, 1.0F));
                } else if (colour == 4) {
                    spriteBatch.setColor(new Color(0.15F, 0.8F, 0.85F, 1.0F));
                } else if (colour == 5) {
                    spriteBatch.setColor(new Color(0.7F, 0.3F, 0.75F, 1.0F));
                } else if (colour == 6) {
                    spriteBatch.setColor(new Color(1.0F, 0.45F, 0.0F, 1.0F));
                } else if (colour == 7) {
                    spriteBatch.setColor(Color.GRAY);
                }
                spriteBatch.draw(plateRegion, plateX, plateY);
                // At frameIndex 4 the counter region is drawn untinted, once per 2.4 s cycle.
                if (frameIndex == 4) {
                    spriteBatch.setColor(Color.WHITE);
                }
                spriteBatch.draw(coinsCountRegion, plateX + 20, plateY + 20);
                spriteBatch.setColor(Color.WHITE);
            }
            spriteBatch.draw(topRegions[chapterUi[chapter]], 0.0F, 100.0F);
            spriteBatch.draw(baseRegions[chapterUi[chapter]], 0.0F, 600.0F);
            float levelFlash = levelCompleteFlash;
            // Badge pulses fold the phase mod 16 into 0..8..0 and enlarge a 96-pixel region of the
            // skin by that much; the map and chest badges grow both ways, the grab badge only in
            // height.
            if (levelFlash > 0.0F || chestBadgeFlash > 0.0F || grabBadgeFlash > 0.0F) {
                if (levelFlash > 0.0F) {
                    float pulse = levelFlash % 16.0F;
                    if (pulse > 8.0F) {
                        pulse = 8.0F - (pulse - 8.0F);
                    }
                    float size;
                    spriteBatch.draw(gameUiTextures[chapterUi[chapter]], 619.0F - pulse, 1179.0F - pulse, 48.0F, 48.0F,
                            size = pulse + 96.0F, size, 1.0F, 1.0F, 0.0F, 619, 5, 96, 96, false, false);
                }
                float chestFlash = chestBadgeFlash;
                if (chestFlash > 0.0F) {
                    float pulse = chestFlash % 16.0F;
                    if (pulse > 8.0F) {
                        pulse = 8.0F - (pulse - 8.0F);
                    }
                    float size;
                    spriteBatch.draw(gameUiTextures[chapterUi[chapter]], 5.0F, 1179.0F - pulse, 48.0F, 48.0F,
                            size = pulse + 96.0F, size, 1.0F, 1.0F, 0.0F, 5, 5, 96, 96, false, false);
                }
                float grabFlash = grabBadgeFlash;
                if (grabFlash > 0.0F) {
                    float pulse = grabFlash % 16.0F;
                    float bounce = pulse > 8.0F ? 8.0F - (pulse - 8.0F) : pulse;
                    spriteBatch.draw(gameUiTextures[chapterUi[chapter]], 5.0F, 539.0F, 48.0F, 48.0F, 96.0F,
                            bounce + 96.0F, 1.0F, 1.0F, 0.0F, 5, 644, 96, 96, false, false);
                }
            }
            // Digits use count - 1, in range because each count is at most 4.
            if (shopBadgeCount > 0) {
                spriteBatch.draw(bonusDigitRegions[shopBadgeCount - 1], 685.0F, 575.0F);
            }
            if (chestBadgeCount > 0) {
                spriteBatch.draw(bonusDigitRegions[chestBadgeCount - 1], 66.0F, 1243.0F);
            }
            if (grabBadgeCount > 0) {
                spriteBatch.draw(bonusDigitRegions[grabBadgeCount - 1], 75.0F, 575.0F);
            }
            // Matched symbols blink: an odd (int)(timer / 20) shows the icon, switching every 0.4
            // s.
            if (cascadeTimerValue > 0.0F) {
                for (int i = 0; i < 5; i++) {
                    int highlight = jackpotSlots[i];
                    if (highlight == 1 && (int) (cascadeTimerValue / 20.0F) % 2 == 1) {
                        spriteBatch.draw(jackpotIconARegion, i * 98 + 119, 1184.0F);
                    } else if (highlight == 2 && (int) (cascadeTimerValue / 20.0F) % 2 == 1) {
                        spriteBatch.draw(jackpotIconBRegion, i * 98 + 119, 1184.0F);
                    }
                }
            }
            // The grab game draws its own controls. In play with the HUD shown, all four slot
            // markers blink while the bank has coins; otherwise each slot shows its marker when
            // ready and a fading arrow for about 0.2 s after a drop (timer 29 to 20).
            if (currentState == ScreenState.GRABGAME) {
                grabber.drawControls(spriteBatch, progress.grab);
            } else if (showHud) {
                if (pulseTimer > 10.0F && progress.bank > 0) {
                    spriteBatch.draw(cashRegion, 94.0F, 155.0F);
                    spriteBatch.draw(cashRegion, 230.0F, 155.0F);
                    spriteBatch.draw(cashRegion, 366.0F, 155.0F);
                    spriteBatch.draw(cashRegion, 502.0F, 155.0F);
                }
            } else {
                float first = slotTimers[0];
                if (first == 0.0F) {
                    if (progress.bank > 0) {
                        spriteBatch.draw(cashRegion, 94.0F, 155.0F);
                    }
                } else if (first < 30.0F && first > 20.0F) {
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, (first - 20.0F) / 10.0F);
                    spriteBatch.draw(arrowRegion, 148.0F, 1140.0F);
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                float second = slotTimers[1];
                if (second == 0.0F) {
                    if (progress.bank > 0) {
                        spriteBatch.draw(cashRegion, 230.0F, 155.0F);
                    }
                } else if (second < 30.0F && second > 20.0F) {
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, (second - 20.0F) / 10.0F);
                    spriteBatch.draw(arrowRegion, 270.0F, 1140.0F);
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                float third = slotTimers[2];
                if (third == 0.0F) {
                    if (progress.bank > 0) {
                        spriteBatch.draw(cashRegion, 366.0F, 155.0F);
                    }
                } else if (third < 30.0F && third > 20.0F) {
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, (third - 20.0F) / 10.0F);
                    spriteBatch.draw(arrowRegion, 390.0F, 1140.0F);
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
                float fourth = slotTimers[3];
                if (fourth == 0.0F) {
                    if (progress.bank > 0) {
                        spriteBatch.draw(cashRegion, 502.0F, 155.0F);
                    }
                } else if (fourth < 30.0F && fourth > 20.0F) {
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, (fourth - 20.0F) / 10.0F);
                    spriteBatch.draw(arrowRegion, 510.0F, 1140.0F);
                    spriteBatch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                }
            }
            spriteBatch.draw(sideFrameLeftArray[0], 0.0F, 254.0F);
            spriteBatch.draw(sideFrameRightArray[0], 646.0F, 254.0F);
            spriteBatch.draw(bonusBannerRegion, 646.0F, 220.0F);
            // Experience bar: 500 pixels span the current level. Example: floor 100, next 300 and
            // experience 200 give a scale of 2.5 and 250 pixels, with dots every 40 from x 72.
            int xpFloor = shopScreen.xpForLevel(progress.xpLevel);
            float scale = 500.0F / (shopScreen.xpForLevel(progress.xpLevel + 1) - xpFloor);
            int barWidth = (int) ((progress.experience - xpFloor) * scale);
            if (barWidth > 500) {
                barWidth = 500;
            }
            for (int dotX = 72; dotX < barWidth - 4 + 72; dotX += 40) {
                spriteBatch.draw(mapScreen.arrowUp, dotX, 110.0F);
            }
            if (barWidth < 500 || pulseTimer > 10.0F) {
                spriteBatch.draw(progressBarRegion, 594.0F, 104.0F);
            }
            barWidth += 72;
            spriteBatch.draw(progressMarkerRegion, barWidth, 95.0F);
            // If the chest badge is 0 while the next experience level is reached, it comes back
            // here and shop slot 1 is made claimable again.
            if (chestBadgeCount == 0) {
                if (progress.experience >= shopScreen.xpForLevel(progress.xpLevel + 1)) {
                    chestBadgeCount = 1;
                    chestBadgeFlash = 1.0F;
                    shopScreen.items[1].opened = false;
                }
            }
            // The bank icon is the current tier's coin, with the flap frames drawn over it.
            spriteBatch.draw(CoinPusherBoard.coinFrames[board.tier][1][0], 643.0F, 165.0F, 64.0F, 64.0F);
            int flapFrame = animFrameCounter;
            if (flapFrame < 16) {
                spriteBatch.draw(flapRegions[flapFrame], 643.0F, 165.0F, 64.0F, 64.0F);
            }
            float fly = coinFlyTimer;
            // The flying coin goes from (642,153) at fly 100 to the stack top at 0. Example: bank
            // 5 and step 8 give a target of x 662, y 444; the target y never goes below 153.
            if (fly > 0.0F) {
                int bank = progress.bank;
                int step = coinStackStep;
                float startX = bank * (step / 4.0F) + 652.0F;
                float startY = 484 - bank * step;
                if (startY < 153.0F) {
                    startY = 153.0F;
                }
                float stepX = (642.0F - startX) / 100.0F;
                float stepY = (153.0F - startY) / 100.0F;
                spriteBatch.draw(CoinPusherBoard.coinFrames[board.tier][1][0], startX + stepX * fly, startY + fly * stepY,
                        38.0F - fly * stepY / 10.0F, 38.0F - fly * stepY / 10.0F);
                if ((coinFlyTimer -= frameDelta * 200.0F) < 0.0F) {
                    coinFlyTimer = 0.0F;
                    progress.bank++;
                    if (menuScreen.soundLevel > 0) {
                        soundManager.lastSoundId = soundManager.sfxPrimary[1].play(menuScreen.soundLevel * 0.1F);
                    }
                }
            }
            // Bonus meter: green with a 16-pixel bar from 16 (where a shake starts pushing), gold
            // with 36 above 25, red with 54 above 39.
            if (board.bonusMeter > 15) {
                spriteBatch.setColor(Color.GREEN);
                int meter = board.bonusMeter;
                int meterHeight;
                if (meter > 39) {
                    spriteBatch.setColor(Color.RED);
                    meterHeight = 54;
                } else if (meter > 25) {
                    spriteBatch.setColor(Color.GOLD);
                    meterHeight = 36;
                } else {
                    meterHeight = 16;
                }
                spriteBatch.draw(mainAtlas, 16.0F, 172.0F, 448, 832, meterHeight, 52);
                spriteBatch.setColor(Color.WHITE);
            }
            // At most 33 coins are drawn, each step higher and a little wider; the negative height
            // draws them flipped.
            int stacked = 0;
            for (int coin = 0; coin < progress.bank; coin++) {
                int step = coinStackStep;
                float flash = coinFlash;
                spriteBatch.draw(CoinPusherBoard.coinFrames[board.tier][0][1], stacked * (step / 4.0F) + 652.0F + flash / 4.0F,
                        528.0F - (stacked * step + flash), 44.0F + step * stacked / 10.0F, -48.0F);
                if (++stacked > 32) {
                    break;
                }
            }
            // Counters below 1000 get an icon beside them; above 99999 the number becomes >100K.
            String ticketText = "" + progress.tick;
            int tickets = progress.tick;
            if (tickets < 1000) {
                spriteBatch.draw(ticketIconRegion, 14.0F, 648.0F, 24.0F, 24.0F);
            } else if (tickets > 99999) {
                ticketText = ">100K";
            }
            workSans32Font.draw(spriteBatch, ticketText, 11.0F, 672.0F, 90.0F, Align.right, false);
            String bankText = "" + progress.bank;
            int bank = progress.bank;
            if (bank < 1000) {
                spriteBatch.draw(bankIconRegion, 620.0F, 648.0F, 24.0F, 24.0F);
            } else if (bank > 99999) {
                bankText = ">100K";
            }
            workSans32Font.draw(spriteBatch, bankText, 622.0F, 672.0F, 90.0F, Align.right, false);
            board.renderSlotFrames(spriteBatch);
            // When the scratch card reports started, its prize is announced (3 gives "Three", 7
            // gives "7", each with the tier label plus "s" when above 1), and the dialog and
            // special slot clear.
            if (overlayId == 13) {
                overlayDialog.drawScratchCard(spriteBatch, frameDelta, board, this);
                CoinPusher card = overlayDialog.scratchCard;
                if (card.started) {
                    int count = card.prizeValue;
                    String plural = count > 1 ? "s" : "";
                    String amount = count < 5 ? count == 1 ? "One" : count == 2 ? "Two" : count == 3 ? "Three"
                            : count == 4 ? "Four" : "" : Integer.toString(count);
                    String message = amount + "\n" + CoinPusher.labels[overlayDialog.scratchCard.tier] + plural;
                    messageBanner.add(message, 8);
                    overlayId = overlayDialog.setupDialog(0);
                    board.specialSlot = -1;
                }
            }
            board.renderPieces(spriteBatch, animTime, overlayId);
            spriteBatch.draw(footerRegions[chapterUi[chapter]], 0.0F, 0.0F);
            // The ticket stack picks one of four atlas columns from the whole part of ticketTimer
            // plus 2 for even counts; frames 0 and 2 use the A heights, 1 and 3 the B heights.
            int ticketCount = progress.tick;
            if (ticketCount > 0) {
                int stackIndex;
                if (ticketCount < 10) {
                    stackIndex = ticketCount;
                } else {
                    stackIndex = 10;
                }
                int frame = (int) ticketTimer + (ticketCount + 1) % 2 * 2;
                if (frame == 0) {
                    int stackHeight = ticketStackHeightsA[stackIndex];
                    spriteBatch.draw(mainAtlas, 0.0F, 512 - stackHeight, 72.0F, stackHeight, 192, 0, 70, stackHeight,
                            false, false);
                } else if (frame == 1) {
                    int stackHeight = ticketStackHeightsB[stackIndex];
                    spriteBatch.draw(mainAtlas, 0.0F, 512 - stackHeight, 72.0F, stackHeight, 272, 0, 70, stackHeight,
                            false, false);
                } else if (frame == 2) {
                    int stackHeight = ticketStackHeightsA[stackIndex];
                    spriteBatch.draw(mainAtlas, 0.0F, 512 - stackHeight, 72.0F, stackHeight, 352, 0, 70, stackHeight,
                            false, false);
                } else if (frame == 3) {
                    int stackHeight = ticketStackHeightsB[stackIndex];
                    spriteBatch.draw(mainAtlas, 0.0F, 512 - stackHeight, 72.0F, stackHeight, 432, 0, 70, stackHeight,
                            false, false);
                }
            }
            int overlay = overlayId;
            if (overlay != 0) {
                // Dialog 21 counts down from 36 - idle seconds, never below 0: at 31 s it reads 5
                // seconds.
                if (overlay == 21) {
                    float idleTime = idleTimer;
                    if (idleTime > 30.0F && saveTracker.premium == 0) {
                        if ((overlayDialog.rewardType = (int) (36.0F - idleTime)) < 0) {
                            overlayDialog.rewardType = 0;
                        }
                        overlayDialog.message = "Advert will play\nin " + overlayDialog.rewardType + " seconds";
                    } else {
                        overlayDialog.message = "Are you still here?";
                    }
                }
                overlayDialog.drawDialog(spriteBatch, frameDelta, board.tier, progress.dailyReward, progress.time);
            }
            if (floatingTextCount > 0) {
                for (int i = 0; i < 10; i++) {
                    floatingTextCount += floatingTexts[i].draw(spriteBatch, workSans32Font, frameDelta);
                }
            }
            effects.render(spriteBatch, frameDelta);
            // While a shake runs the camera moves, and the batch matrices are copied from it each
            // frame.
            if (cameraShake.remaining > 0.0F) {
                cameraShake.update(frameDelta, camera);
                spriteBatch.getProjectionMatrix().set(camera.projection);
                spriteBatch.getTransformMatrix().set(camera.view);
                camera.update();
            }
            messageBanner.render(spriteBatch, frameDelta);
            if (tutorialHelper.running) {
                tutorialHelper.draw(spriteBatch, frameDelta);
            }
            // In play, waiting bubbles are drawn for coin or grab rewards (types 0 or 2).
            float wait = adWaitTimer;
            if (wait > 0.0F) {
                int rewardType = adRewardType;
                if (rewardType == 0 || rewardType == 2) {
                    if (wait % 200.0F > 20.0F) {
                        spriteBatch.draw(bubbleIconA, 390.0F, 800.0F, 40.0F, 40.0F);
                    }
                    if (adWaitTimer % 200.0F > 85.0F) {
                        spriteBatch.draw(bubbleIconB, 410.0F, 820.0F, 50.0F, 40.0F);
                    }
                    if (adWaitTimer % 200.0F > 150.0F) {
                        spriteBatch.draw(bubbleIconC, 430.0F, 840.0F, 60.0F, 40.0F);
                    }
                    spriteBatch.draw(bubbleRegion, 390.0F, 860.0F, 200.0F, 150.0F);
                }
            }
            if (cheatsEnabled) {
                workSans32Font.draw(spriteBatch, "" + board.deliveredCount, 670.0F, 520.0F, 100.0F, Align.left, true);
            }
            spriteBatch.end();
        }
    }

    /**
     * Spawns count coins of the current tier; each call returning 1 also adds one to the bank. The
     * video reward here calls it with 10.
     */
    public void awardCoins(int count) {
        for (int i = 0; i < count; i++) {
            if (board.spawnCoin(board.tier, 0) == 1) {
                progress.bank++;
            }
        }
    }

    /**
     * Resumes first, then opens the purchase message, replacing whatever dialog resumeGame left.
     */
    public void showTextDialog(boolean restore, String message) {
        resumeGame(restore);
        overlayId = overlayDialog.showPurchase(message);
    }

    /**
     * After a reward or purchase: plays a sound, saves at once, ends the video wait and, when
     * restore is true, closes the dialog and returns to GRABGAME for a grab reward (type 2) or
     * GAMEACTIVE otherwise, storing it in savedState as well.
     */
    public void resumeGame(boolean restore) {
        if (menuScreen.soundLevel > 0) {
            soundManager.lastSoundId = soundManager.sfxPrimary[6].play(menuScreen.soundLevel * 0.1F);
        }
        idleTimer = 0.0F;
        saveTimer = 0.0F;
        syncProgress();
        dailyReset = saveTracker.saveAndCheckDay(true, progress, menuScreen, board, tutorialHelper);
        videoRequested = false;
        if (restore) {
            overlayId = overlayDialog.setupDialog(0);
            if (adRewardType != 2) {
                savedState = ScreenState.GAMEACTIVE;
            } else {
                savedState = ScreenState.GRABGAME;
            }
            currentState = savedState;
        }
    }

    /**
     * Shows the connection error and keeps status in pendingDialogId for the ad-wait give-up.
     */
    public void showNetworkError(int status) {
        overlayId = overlayDialog.showError("No network", "Can't connect to Google Play");
        pendingDialogId = status;
    }

    /**
     * Moves to the next level: banks the board's points, resets and reloads it, raises tokenValue
     * by one up to 5 when setLevel returns true, sets up grabber and map, and marks an
     * interstitial from level 2 on.
     */
    void advanceLevel() {
        progress.level++;
        boardWaiting = false;
        levelCompleteFlash = 0.0F;
        progress.bank += board.collectPoints(true);
        board.resetBoard(false, progress.grab);
        levelLoader.loadLevel(progress.level, board);
        if (board.setLevel(progress.level, true, progress.grab)) {
            int value = progress.tokenValue;
            if (value < 5) {
                progress.tokenValue = value + 1;
            }
        }
        grabber.setup(progress.level, board);
        mapScreen.setLevelProgress(progress.level, board.allSlotsFilled, false);
        board.deliveredCount = 0;
        board.stageStep = 0;
        levelStarted = true;
        shopScreen.setLevelStage(board.tier);
        int level = progress.level;
        // Every eighth level starts a chapter: its tiles are built, map images reloaded and the
        // chapter intro shown.
        if (level % 8 == 0) {
            buildLevelTextures(level);
            mapScreen.loadLevelImages(featureTextures, progress.level);
            overlayId = overlayDialog.showNewLevel(progress.level / 8, levelLoader);
        }
        if (progress.level > 1) {
            shouldShowAd = true;
        } else {
            shouldShowAd = false;
        }
    }

    void showFloatingText(String text, int x, int y) {
        spawnFloatingText(text, x, y, false);
    }

    /**
     * Takes the first hidden pool entry; with all ten visible the text is dropped.
     */
    void spawnFloatingText(String text, int x, int y, boolean small) {
        int i = 0;
        while (i < 10) {
            if (floatingTexts[i].visible) {
                i++;
                continue;
            }
            FloatingText floating = floatingTexts[i];
            floating.visible = Boolean.TRUE;
            floating.small = small;
            floating.text = text;
            floating.textX = x;
            floating.textY = y;
            floating.alpha = 1.0F;
            floatingTextCount++;
            break;
        }
    }

    /**
     * Gives the tap to the dialog and acts on the result for the dialog in overlayId. The checks
     * run in sequence on the current overlayId, so if a branch leaves overlayId equal to an id
     * tested further down, that branch also runs with the same choice in the same call.
     */
    void handleOverlayTap(int x, int y) {
        int choice = overlayDialog.onTap(x, y, menuScreen, soundManager);
        // Dialog 5: choice 6 restarts the tutorial from stage 0, choice 1 just closes.
        if (overlayId == 5) {
            if (choice == 6) {
                tutorialHelper.stage = 0;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            } else if (choice == 1) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
        }
        // Dialog 6: choice 5 moves the tutorial to stage 13 with its timer reset, choice 1 just
        // closes.
        if (overlayId == 6) {
            if (choice == 5) {
                tutorialHelper.stage = 13;
                tutorialHelper.timer = 0.0F;
                tutorialHelper.advance();
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            } else if (choice == 1) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
        }
        if (overlayId == 19 && choice == 2) {
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
        }
        // Exit dialog 2: choice 1 stays, choice 3 exits.
        if (overlayId == 2) {
            if (choice == 1) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
            if (choice == 3) {
                menuScreen.startVibration(10);
                platform.exitApp();
            }
        }
        // Rating dialogs: in 10, choice 3 marks the game rated and opens its store page; in 9,
        // choice 4 marks it rated and choice 3 opens 10.
        if (overlayId == 10) {
            if (choice == 4) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
            if (choice == 3) {
                progress.rated = true;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                Gdx.net.openURI("https://play.google.com/store/apps/details?id=net.weltelix.coinpusher");
            }
        }
        if (overlayId == 9) {
            if (choice == 4) {
                progress.rated = true;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
            if (choice == 3) {
                overlayId = overlayDialog.setupDialog(10);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
        }
        if (overlayId == 16) {
            if (choice == 1) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                shopScreen.selectedIndex = -1;
            }
            // Speeding up a chest costs gems by hours left: under 12 costs 1, under 24 costs 2,
            // under 48 costs 4, else 8, so 30 hours costs 4. If unaffordable the dialog stays.
            // Paying sets unlockTime to now, hops the chest and places the fill effect at (index -
            // 2) × 173 + 36, 209 for slot 3.
            if (choice == 3) {
                long time = new Date().getTime();
                long savedMinutes = progress.time;
                long now = time < savedMinutes * 60000L ? savedMinutes * 60000L : time;
                long hoursLeft = (shopScreen.items[shopScreen.selectedIndex].unlockTime - now) / 3600000L;
                int cost;
                if (hoursLeft < 12L) {
                    cost = 1;
                } else if (hoursLeft < 24L) {
                    cost = 2;
                } else if (hoursLeft < 48L) {
                    cost = 4;
                } else {
                    cost = 8;
                }
                if (cost <= progress.gems) {
                    overlayId = overlayDialog.setupDialog(0);
                    menuScreen.startVibration(10);
                    idleTimer = 0.0F;
                    progress.gems -= cost;
                    platform.unlockAchievement("achievement_gem_smith");
                    shopScreen.items[shopScreen.selectedIndex].unlockTime = new Date().getTime();
                    shopScreen.scheduleHop(shopScreen.selectedIndex, 300);
                    int index = shopScreen.lastSelected = shopScreen.selectedIndex;
                    shopScreen.fillAmount = 1.0F;
                    shopScreen.targetX = (index - 2) * 173 + 36;
                    shopScreen.targetAlpha = 200.0F;
                    shopScreen.selectedIndex = -1;
                    platform.logEvent(0, "Unlock Chest", cost, "Gems");
                }
            }
        }
        // Purchase dialog 11: choice 3 starts a purchase; choice 2 closes it and, from the shop,
        // returns to play.
        if (overlayId == 11) {
            if (choice == 3) {
                platform.startPurchase();
            }
            if (choice == 2) {
                overlayId = overlayDialog.setupDialog(0);
                if (currentState == ScreenState.SHOPSCREEN) {
                    currentState = ScreenState.GAMEACTIVE;
                    adWaitTimer = 0.0F;
                    videoRequested = false;
                }
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
        }
        // Reward dialog 4: type 0 gives ten coins, 1 ten tickets and the TV tutorial flag, 2 a
        // grab with the board slid to 200; then play resumes.
        if (overlayId == 4 && choice == 2) {
            int reward = overlayDialog.rewardType;
            if (reward == 0) {
                awardCoins(10);
            } else if (reward == 1) {
                pendingTickets += 10;
                progress.tvTutorialDone = true;
            } else if (reward == 2) {
                grabber.slideTimer = 200.0F;
                progress.grab++;
            }
            resumeGame(true);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
        }
        // Grab refill: declining slides the board to -210, out of the offer window. Dialog 17 buys
        // a grab for 5 tickets; 18 asks for a video unless consent is 1, which shows dialog 26. A
        // wait starts only from a timer of 0; a timer of -1 just restarts it at 1.
        int grabOverlay = overlayId;
        if (grabOverlay == 18 || grabOverlay == 17) {
            if (choice == 4) {
                grabber.slideTimer = -210.0F;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                videoRequested = false;
                adWaitTimer = 0.0F;
            } else if (choice == 3) {
                if (grabOverlay == 17) {
                    grabber.slideTimer = 200.0F;
                    progress.tick -= 5;
                    progress.grab++;
                    overlayId = overlayDialog.setupDialog(0);
                    idleTimer = 0.0F;
                } else {
                    if (menuScreen.consent == 1) {
                        grabber.slideTimer = -210.0F;
                        overlayId = overlayDialog.setupDialog(0);
                        overlayId = overlayDialog.setupDialog(26);
                        return;
                    }
                    pendingDialogId = 0;
                    adRewardType = 2;
                    float wait = adWaitTimer;
                    if (wait == 0.0F) {
                        adRetryCount = 0;
                        adWaitTimer = 1.0F;
                        videoRequested = true;
                        platform.showRewardedVideo();
                    } else if (wait == -1.0F) {
                        adWaitTimer = 1.0F;
                    }
                }
            }
        }
        // Level-complete dialog 3: -1 banks the pending coins and marks the board waiting; 1
        // closes with the map badge pulsing; 7 opens the map, advances the level and switches
        // music to track level mod 4.
        if (overlayId == 3) {
            if (choice == -1) {
                boardWaiting = true;
                progress.bank += overlayDialog.pendingCoins;
                overlayDialog.pendingCoins = 0;
            }
            if (choice == 1) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                levelCompleteFlash = 1.0F;
                mapScreen.setLevelProgress(progress.level, board.allSlotsFilled, true);
            }
            if (choice == 7) {
                currentState = ScreenState.MAPSCREEN;
                mapScreen.noTapResult = -1;
                if (progress.level == 119) {
                    mapScreen.scrollVelocity = 100.0F;
                }
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                advanceLevel();
                soundManager.music[soundManager.track].stop();
                int track = soundManager.track = progress.level % 4;
                soundManager.music[track].setVolume(menuScreen.musicLevel * 0.1F);
                soundManager.music[soundManager.track].setLooping(true);
                if (menuScreen.musicLevel > 0) {
                    soundManager.music[soundManager.track].play();
                }
            }
        }
        // Final dialog 7, choice 6: resets the map and starts a new run from level 0 in the shop
        // with the music restarted.
        if (overlayId == 7 && choice == 6) {
            mapScreen.scrollY = 0;
            mapScreen.progress = 0;
            currentState = ScreenState.SHOPSCREEN;
            shopScreen.setTab(0);
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
            resetToStart();
            soundManager.music[soundManager.track].stop();
            int track = soundManager.track = progress.level % 4;
            soundManager.music[track].setVolume(menuScreen.musicLevel * 0.1F);
            soundManager.music[soundManager.track].setLooping(true);
            if (menuScreen.musicLevel > 0) {
                soundManager.music[soundManager.track].play();
            }
            messageBanner.reset();
        }
        // Grab token dialog 8: choice 8 opens the grab game as the shop does; either way the grab
        // badge is refreshed.
        if (overlayId == 8) {
            if (choice == 2) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            } else if (choice == 8) {
                currentState = ScreenState.GRABGAME;
                grabber.slideTimer = 560.0F;
                grabber.clawY = 0.0F;
                grabber.swing = 0.0F;
                grabber.phase = 0;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
            if ((grabBadgeCount = progress.grab) > 4) {
                grabBadgeCount = 4;
            }
            if (grabBadgeCount > 0) {
                grabBadgeFlash = 1.0F;
            }
        }
        int chestOverlay = overlayId;
        // Chest and reward dialogs 14, 25 and 27: choice 9 opens the shop's first tab and hops the
        // first chest if it waits.
        if (chestOverlay == 14 || chestOverlay == 25 || chestOverlay == 27) {
            if (choice == 2) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            } else if (choice == 9) {
                shopScreen.setTab(0);
                currentState = ScreenState.SHOPSCREEN;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
                ShopScreen.Item item = shopScreen.items[2];
                if (item.chestType != 0 && !item.opened) {
                    shopScreen.scheduleHop(2, 300);
                }
            }
        }
        // Dialog 15 moves a tutorial at stage 0 to stage 1.
        if (overlayId == 15 && choice == 2) {
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
            if (tutorialHelper.stage == 0) {
                tutorialHelper.stage = 1;
            }
        }
        // Coin offers 12 and 20: declining 12 sets idleTimer to 16, past the 14..16 window, so the
        // offer does not reopen at once. Accepting asks for a coin video unless consent is 1.
        int videoOverlay = overlayId;
        if (videoOverlay == 12 || videoOverlay == 20) {
            if (choice == 4) {
                if (videoOverlay == 12) {
                    idleTimer = 16.0F;
                } else {
                    idleTimer = 0.0F;
                }
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                adWaitTimer = 0.0F;
                videoRequested = false;
            } else if (choice == 3) {
                if (menuScreen.consent == 1) {
                    overlayId = overlayDialog.setupDialog(26);
                    return;
                }
                adRewardType = 0;
                pendingDialogId = 0;
                float wait = adWaitTimer;
                if (wait == 0.0F) {
                    adRetryCount = 0;
                    adWaitTimer = 1.0F;
                    videoRequested = true;
                    platform.showRewardedVideo();
                } else if (wait == -1.0F) {
                    adWaitTimer = 1.0F;
                }
            }
        }
        if (overlayId == 21 && choice == 2) {
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
        }
        // Offers 22 and 23: choice 2 opens shop tab 3 with panelY 200.
        int offerOverlay = overlayId;
        if (offerOverlay == 22 || offerOverlay == 23) {
            if (choice == 4) {
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
            if (choice == 2) {
                shopScreen.setTab(3);
                shopScreen.panelY = 200.0F;
                overlayId = overlayDialog.setupDialog(0);
                menuScreen.startVibration(10);
                idleTimer = 0.0F;
            }
        }
        if (overlayId == 24 && choice == 2) {
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
        }
        if (overlayId == 26 && choice == 2) {
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
        }
        if (overlayId == 1 && choice == 2) {
            overlayId = overlayDialog.setupDialog(0);
            menuScreen.startVibration(10);
            idleTimer = 0.0F;
        }
    }

    /**
     * Starts a new run at level 0 after the final level: counts another completion (8 sends an
     * achievement), banks the board's points, reloads level 0, grants 100 coins and 5 gems, and
     * shows the first chapter intro.
     */
    void resetToStart() {
        progress.level = 0;
        boardWaiting = false;
        if (++progress.challenge == 8) {
            platform.unlockAchievement("achievement_sovereign");
        }
        progress.bank += board.collectPoints(true);
        board.resetBoard(false, progress.grab);
        levelLoader.loadLevel(progress.level, board);
        board.setLevel(progress.level, true, progress.grab);
        grabber.setup(progress.level, board);
        mapScreen.setLevelProgress(progress.level, board.allSlotsFilled, true);
        board.deliveredCount = 0;
        board.stageStep = 0;
        progress.bank += 100;
        progress.gems += 5;
        shopScreen.setLevelStage(board.tier);
        overlayId = overlayDialog.showNewLevel(progress.level / 8, levelLoader);
    }

    /**
     * Pooled rising text; visible and small are Boolean objects, both set to FALSE by the field
     * initialisers.
     */
    static class FloatingText {
        String text = "";
        Boolean visible;
        Boolean small = visible = Boolean.FALSE;
        int textX = 0;
        int textY = 0;
        float alpha = 1.0F;

        // Returns -1 once the text has faded out so the caller can lower its live count.
        int draw(SpriteBatch batch, BitmapFont font, float delta) {
            // Normal text fades over 2 s; small text stays opaque until alpha 0.25 and fades over
            // the last second of its 4 s. It rises 200 pixels over its life and is not drawn on
            // its first frame, when the rise is still 0.
            if (visible) {
                if (small) {
                    float current = alpha;
                    if (current > 0.25) {
                        font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
                    } else {
                        font.setColor(1.0F, 1.0F, 1.0F, current * 4.0F);
                    }
                } else {
                    font.setColor(1.0F, 1.0F, 1.0F, alpha);
                }
                float rise = (1.0F - alpha) * 200.0F;
                if (rise > 0.0F) {
                    font.draw(batch, text, textX, textY + rise);
                }
                font.setColor(Color.WHITE);
                if (small) {
                    alpha -= delta / 4.0F;
                } else {
                    alpha -= delta / 2.0F;
                }
                if (alpha < 0.0F) {
                    alpha = 0.0F;
                    visible = Boolean.FALSE;
                    return -1;
                }
            }
            return 0;
        }
    }

    /**
     * States the handlers dispatch on; INITIALISE covers loading, SUSPENDED lasts from pause to
     * resume, and the map, menu and shop draw themselves while GAMEACTIVE and GRABGAME share the
     * play-field drawing at the end of render.
     */
    enum ScreenState {
        INITIALISE,
        PASSIVE,
        GAMEACTIVE,
        MAPSCREEN,
        MENUSCREEN,
        SHOPSCREEN,
        GRABGAME,
        SUSPENDED
    }
}
