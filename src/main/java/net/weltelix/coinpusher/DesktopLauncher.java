package net.weltelix.coinpusher;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import services.PlatformBridge;

// Starts the game on the desktop. Adverts, billing and Play Games (achievements, leaderboard) do
// not exist here: those methods are a plain stand-in. No advert is ever available: the game is told
// so and its own wait ends in its "no videos" dialog, which still pays the reward; nothing is ever
// bought; achievements, tickets and events are printed.
public class DesktopLauncher implements PlatformBridge {

    static final int BUILD = 1;
    // network status for "no advert": the game's wait then ends in dialog 4, which pays anyway
    static final int NO_ADVERT = 5;

    CoinPusherGame game;
    float soundVolume = 1.0F;

    public static void main(String[] args) {
        // Cheats are on only when the first argument is exactly "cheats"; with no arguments they
        // stay off.
        CoinPusherGame.cheatsEnabled = args.length > 0 && args[0].equals("cheats");
        DesktopLauncher platform = new DesktopLauncher();
        // The field must be set before the application starts, because showRewardedVideo calls
        // back into game.
        CoinPusherGame game = platform.game = new CoinPusherGame(platform);
        game.buildNumber = BUILD;

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Lucky Journey");
        // portrait 720x1280, shrunk to fit the screen; the game scales its camera and input
        Graphics.DisplayMode screen = Lwjgl3ApplicationConfiguration.getDisplayMode();
        // Leaves a tenth of the screen height free. A 1080-pixel-high screen gives 1080 * 0.9 /
        // 1280 = 0.759, so the window is 547x972. Screens 1423 pixels or taller keep the full
        // 720x1280.
        float scale = Math.min(1.0F, screen.height * 0.9F / 1280.0F);
        config.setWindowedMode(Math.round(720 * scale), Math.round(1280 * scale));
        config.setForegroundFPS(60);
        new Lwjgl3Application(game, config);
    }

    public void onLoadStart() {
        System.out.println("Loading...");
    }

    public void onLoadEnd() {
        System.out.println("Loaded");
    }

    public void onGameReady() {
        System.out.println("Ready");
    }

    public void setSoundVolume(float volume) {
        soundVolume = volume;
    }

    public void showBanner() {
    }

    public void hideBanner() {
    }

    public void showInterstitial() {
    }

    public void showRewardedVideo() {
        System.out.println("No advert on the desktop");
        // This answers before the call returns, so the caller must have set up its wait state
        // first.
        game.showNetworkError(NO_ADVERT);
    }

    public void showAchievements() {
        System.out.println("No Play Games on the desktop");
    }

    public void unlockAchievement(String id) {
        System.out.println("Achievement: " + id);
    }

    public void exitApp() {
        Gdx.app.exit();
    }

    public void reportTickets(int tickets) {
        System.out.println("Tickets: " + tickets);
    }

    public void logEvent(int type, String name, int value, String currency) {
        System.out.println("Event " + type + ": " + name + " " + value + " " + currency);
    }

    public void startPurchase() {
        System.out.println("No billing on the desktop: nothing bought");
    }
}
