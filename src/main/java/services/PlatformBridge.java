package services;

// What the game asks of the platform it runs on: loading progress, sound, adverts, Play Games,
// analytics, purchases and exit. Answers come back through CoinPusherGame's public methods.
public interface PlatformBridge {

	void onLoadStart();

	void onLoadEnd();

	void onGameReady();

	void setSoundVolume(float volume);

	void showBanner();

	void hideBanner();

	void showInterstitial();

	/**
	 * Set the game's advert wait state before calling, because an implementation may answer before
	 * it returns.
	 */
	void showRewardedVideo();

	void showAchievements();

	void unlockAchievement(String id);

	void exitApp();

	void reportTickets(int tickets);

	void logEvent(int type, String name, int value, String currency);

	void startPurchase();
}
