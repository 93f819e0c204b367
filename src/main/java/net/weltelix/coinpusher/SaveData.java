/*
 * Saves and restores game progress in libGDX Preferences under the store ".kenjo", one short key
 * per value. Three nested holders stage the data. load fills them from the store and then pushes
 * them into the live GameState, Settings, Tutorial and CoinPusherBoard. saveAndCheckDay pulls the
 * live values back into the same holders and writes them, either on the calling thread or on a new
 * one. Timestamps are whole minutes since the epoch, and saveAndCheckDay and write both
 * synchronize on this instance.
 */
package net.weltelix.coinpusher;

import java.util.Calendar;
import java.util.Date;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Gdx;

public class SaveData {

	/**
	 * Minutes since the epoch, set outside this class; compared with lastSaved to detect a new
	 * calendar day.
	 */
	public long lastPlayed;
	/**
	 * Minutes since the epoch of the most recent write; zero until the first write in this
	 * session.
	 */
	long lastSaved;
	
	/**
	 * Stored under "prem"; load keeps any nonzero value already set here instead of the stored
	 * one.
	 */
	public int premium = 0;
	
	/**
	 * True while a background write is pending; an async save requested during that time writes on
	 * the caller's thread instead.
	 */
	boolean saving = false;
	
	GameState state;
	Options options;
	Counters counters;
	
	SaveData()
	{
		state = new GameState();
		options = new Options();
		counters = new Counters();
	}
	
	/**
	 * The second argument of each getter is the value used when the key is absent, so a first run
	 * starts with token value 1, gift 1, both volumes at 3, and vibration and notifications on.
	 * Values land in the holders first and reach the live objects only through the three calls at
	 * the end, so those calls must come last.
	 */
	void load( GameState globalState, Settings menu, CoinPusherBoard board, Tutorial tutorial )
	{
		
		Preferences p = Gdx.app.getPreferences( ".kenjo" );
		int oldPremium = p.getInteger( "prem", 0 );
		if( premium == 0 ) {
			premium = oldPremium;
		}
		this.state.bank = p.getInteger( "bank", 0 );
		this.state.tick = p.getInteger( "tick", 0 );
		this.state.tokenValue = p.getInteger( "tval", 1 );
		this.state.gems = p.getInteger( "gems", 0 );
		this.state.grab = p.getInteger( "grab", 0 );
		this.state.experience = p.getInteger( "expe", 0 );
		this.state.xpLevel = p.getInteger( "xplv", 0 );
		this.state.level = p.getInteger( "leve", 0 );
		this.state.challenge = p.getInteger( "cham", 0 );
		options.musicVolume = p.getInteger( "mvol", 3 );
		options.soundVolume = p.getInteger( "svol", 3 );
		options.vibration = p.getBoolean( "vibr", true );
		options.consent = p.getInteger( "cons", 0 );
		options.tutorialStage = p.getInteger( "help", 0 );
		options.notifications = p.getBoolean( "xnot", true );
		this.state.tvTutorialDone = p.getBoolean( "tvtd", false );
		this.state.rated = p.getBoolean( "rate", false );
		this.state.gift = p.getInteger( "gift", 1);
		this.state.time = p.getLong( "time", 0);
		this.state.dailyReward = p.getInteger( "dail", 0 );
		int cc = 0;
		for( ; cc < 4; cc++ ) {
			// Indexed keys: chest 2 is read from "ches2" and "type2".
			this.state.chests[cc] = p.getLong( "ches" + String.valueOf( cc ), 0);
			this.state.chestTypes[cc] = p.getInteger( "type" + String.valueOf( cc ), 0);
		}
		counters.stageStep = p.getInteger( "prog", 0);
		counters.deliveredCount = p.getInteger( "sess", 0);
		for( cc = 0; cc < 8; cc++ ) {
			counters.slotStates[cc] = p.getInteger( "shel" + String.valueOf( cc ), 0);
		}
		for( cc = 0; cc < 5; cc++ ) {
			counters.bonusSlots[cc] = p.getInteger( "poke" + String.valueOf( cc ), 0 );
		}
		counters.movingTypeTwo = p.getInteger( "ptts", 2);
		counters.movingTypeOne = p.getInteger( "ctts", 0);
		counters.movingSideCount = p.getInteger( "scts", 0);
		counters.staticTypeZero = p.getInteger( "gtts", 0);
		counters.settledTypeTwo = p.getInteger( "ptls", 0);
		counters.settledSideCount = p.getInteger( "scls", 2);
		counters.settledTypeOne = p.getInteger( "ctls", 0);
		counters.settledTypeZero = p.getInteger( "gtls", 0);
		counters.bonusKind = p.getInteger( "chls", 0);
		counters.chestCount = p.getInteger( "stls", 0);
		counters.typeFourCount = p.getInteger( "trls", 0);
		counters.typeFiveCount = p.getInteger( "gmls", 0);
		for( cc = 0; cc < 8; cc++ ) {
			counters.slotCounts[cc] = p.getInteger( "pzls" + String.valueOf( cc ), 0 );
		}
		
		// copyTo hands over the chests and chestTypes arrays by reference, so the live state and
		// this holder share them from then on.
		this.state.copyTo( globalState );
		options.applyTo( menu, tutorial );
		counters.applyTo( board );
	}
	
	/**
	 * Returns whether lastPlayed falls on a different calendar date than the previous save, using
	 * the default time zone. lastSaved changes only inside write, so the comparison uses the save
	 * before this one. With board null, nothing is saved and false is returned.
	 */
	public synchronized boolean saveAndCheckDay( boolean async, GameState globalState, Settings menu, CoinPusherBoard board, Tutorial tutorial )
	{
		boolean dayChanges = false;
		
		if( board == null ) {
			return false;
		}
		
		Calendar c1 = Calendar.getInstance();
		// Stored minutes are turned back into milliseconds; for example, lastSaved 0 and
		// lastPlayed 1440 are exactly one day apart and give different dates.
		c1.setTimeInMillis( lastSaved*60000 );
		
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis( lastPlayed*60000 );
		
		if( c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH) ||
			c2.get(Calendar.MONTH) != c1.get(Calendar.MONTH) ||
			c2.get(Calendar.YEAR) != c1.get(Calendar.YEAR) )
		{
			dayChanges = true;
		}
		
		// Pull the live values into the holders first, since write reads only from them.
		this.state.copyFrom( globalState );
		options.readFrom( menu, tutorial );
		counters.readFrom( board );
		
		// These names refer to the holder objects themselves, not to copies.
		final GameState snapshot = this.state;
		final Options optionsSnapshot = this.options;
		final Counters countersSnapshot = this.counters;
		
		// A thread is started only when async is requested and no background write is pending; in
		// every other case, the write runs here on the caller's thread.
		if( async && !saving ) {
			saving = true;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					write( snapshot, optionsSnapshot, countersSnapshot );
				}
			}).start();
		} else {
			write( snapshot, optionsSnapshot, countersSnapshot );
		}
		
		return dayChanges;
	}
	
	/**
	 * Writes every value into the store, and flush makes the puts take effect in storage. saving
	 * is cleared at the end so the next async save may start a thread.
	 */
	synchronized void write( GameState state, Options options, Counters counters )
	{
		Preferences p = Gdx.app.getPreferences( ".kenjo" );
		p.putInteger( "prem",  premium );
		// Bonus pieces counted on the board are folded into the stored bank, so a bank of 120 with
		// 5 pieces is saved as 125 and reloads as bank.
		p.putInteger( "bank", state.bank + counters.bonusPieces );
		p.putInteger( "tick", state.tick );
		p.putInteger( "tval", state.tokenValue );
		p.putInteger( "gems", state.gems );
		p.putInteger( "grab", state.grab );
		p.putInteger( "expe", state.experience );
		p.putInteger( "xplv", state.xpLevel );
		p.putInteger( "leve", state.level );
		p.putInteger( "cham", state.challenge );
		p.putInteger( "mvol", options.musicVolume );
		p.putInteger( "svol", options.soundVolume );
		p.putBoolean( "vibr", options.vibration );
		p.putInteger( "cons", options.consent );
		p.putInteger( "help", options.tutorialStage );
		p.putBoolean( "xnot", options.notifications );
		p.putBoolean( "tvtd", state.tvTutorialDone );
		p.putBoolean( "rate", state.rated );
		p.putInteger( "gift", state.gift );
		// Stamps this save in minutes. The "time" key is written only when this stamp is later
		// than state.time; with state.time 5000 and a stamp of 4990, the key is left untouched.
		lastSaved = new Date().getTime()/60000;
		if( lastSaved > state.time ) {
			p.putLong( "time", lastSaved );
		}
		p.putInteger( "dail", state.dailyReward );
		int cc = 0;
		for( ; cc < 4; cc++ ) {
			p.putLong( "ches" + String.valueOf( cc ), state.chests[cc] );
			p.putInteger( "type" + String.valueOf( cc ), state.chestTypes[cc] );
		}
		p.putInteger( "prog", counters.stageStep );
		p.putInteger( "sess", counters.deliveredCount );
		for( cc = 0; cc < 8; cc++ ) {
			p.putInteger( "shel" + String.valueOf( cc ), counters.slotStates[cc] );
		}
		for( cc = 0; cc < 5; cc++ ) {
			p.putInteger( "poke" + String.valueOf( cc ), counters.bonusSlots[cc] );
		}
		p.putInteger( "ptts", counters.movingTypeTwo );
		p.putInteger( "ctts", counters.movingTypeOne );
		p.putInteger( "scts", counters.movingSideCount );
		p.putInteger( "gtts", counters.staticTypeZero );
		p.putInteger( "ptls", counters.settledTypeTwo );
		p.putInteger( "ctls", counters.settledTypeOne );
		p.putInteger( "scls", counters.settledSideCount );
		p.putInteger( "gtls", counters.settledTypeZero );
		p.putInteger( "chls", counters.bonusKind );
		p.putInteger( "stls", counters.chestCount );
		p.putInteger( "trls", counters.typeFourCount );
		p.putInteger( "gmls", counters.typeFiveCount );
		for( cc = 0; cc < 8; cc++ ) {
			p.putInteger( "pzls" + String.valueOf( cc ), counters.slotCounts[cc] );
		}
		p.flush();
		saving = false;
	}
	
	/**
	 * Progress values of the live game state. copyTo and copyFrom move the scalar fields by value
	 * and the two chest arrays by reference.
	 */
	static class GameState {
		int xpLevel;
		int bank = 0, tick = 0, tokenValue = 1, gems = 0, grab = 0;
		int experience = 0, level = 0, challenge = 0;
		boolean tvTutorialDone = false, rated = false;
		int gift = 1;
		long time = 0;
		int dailyReward = 0;
		long[] chests = new long[]{ 0, 0, 0, 0 };
		int[] chestTypes = new int[]{ 0, 0, 0, 0 };
		void copyTo( GameState state )
		{
			state.bank = bank;
			state.tick = tick;
			state.tokenValue = tokenValue;
			state.gems = gems;
			state.grab = grab;
			state.experience= experience;
			state.xpLevel = xpLevel;
			state.level = level;
			state.challenge = challenge;
			state.tvTutorialDone = tvTutorialDone;
			state.rated = rated;
			state.gift = gift;
			state.time = time;
			state.dailyReward = dailyReward;
			state.chests = chests;
			state.chestTypes = chestTypes;
		}
		void copyFrom( GameState state )
		{
			bank = state.bank;
			tick = state.tick;
			tokenValue = state.tokenValue;
			gems = state.gems;
			grab = state.grab;
			experience = state.experience;
			xpLevel = state.xpLevel;
			level = state.level;
			challenge = state.challenge;
			tvTutorialDone = state.tvTutorialDone;
			rated = state.rated;
			gift = state.gift;
			time = state.time;
			dailyReward = state.dailyReward;
			chests = state.chests;
			chestTypes = state.chestTypes;
		}
	}
	
	/**
	 * Settings and tutorial progress, divided between Settings and Tutorial by applyTo and
	 * readFrom.
	 */
	static class Options {
		int musicVolume = 3, soundVolume = 3;
		boolean vibration = true;
		int consent = 0;
		int tutorialStage = 0;
		boolean notifications = true;
		void applyTo( Settings menu, Tutorial tutorial )
		{
			menu.musicLevel = musicVolume;
			menu.soundLevel = soundVolume;
			menu.vibrateOn = vibration;
			menu.consent = consent;
			tutorial.stage = tutorialStage;
			menu.notifications = notifications;
		}
		void readFrom( Settings menu, Tutorial tutorial )
		{
			musicVolume = menu.musicLevel;
			soundVolume = menu.soundLevel;
			vibration = menu.vibrateOn;
			consent = menu.consent;
			tutorialStage = tutorial.stage;
			notifications = menu.notifications;
		}
	}
	
	/**
	 * Board layout and counters; bonusPieces is filled only by readFrom and read only by write, to
	 * adjust the bank.
	 */
	static class Counters {
		int stageStep = 0;
		int deliveredCount = 0;
		int[] slotStates = new int[8];
		int[] bonusSlots = new int[5];
		int movingTypeTwo, movingTypeOne, movingSideCount, staticTypeZero, settledTypeTwo, settledTypeOne, settledSideCount, settledTypeZero, bonusKind, chestCount, typeFourCount, typeFiveCount, bonusPieces;
		int[] slotCounts = new int[8];
		
		void applyTo( CoinPusherBoard board )
		{
			board.stageStep = stageStep;
			board.deliveredCount = deliveredCount;
			int cc = 0;
			for( cc = 0; cc < 8; cc++ ) {
				board.slotStates[cc] = slotStates[cc];
			}
			// Copies bonus slots up to and including the first one below 1, and that slot becomes
			// bonusIndex and bonusCursor; later slots are not copied. For {2, 1, 0, 3, 0}, slots 0
			// to 2 are copied and the index is 2. If all five are 1 or more, bonusIndex and
			// bonusCursor keep their previous values.
			for( cc = 0; cc < 5; cc++ ) {
				board.bonusSlots[cc] = bonusSlots[cc];
				if( bonusSlots[cc] < 1 ) {
					board.bonusIndex = cc;
					board.bonusCursor = cc;
					break;
				}
			}
			board.counts.movingTypeTwo = movingTypeTwo;
			board.counts.movingTypeOne = movingTypeOne;
			board.counts.movingSideCount = movingSideCount;
			board.counts.staticTypeZero = staticTypeZero;
			board.counts.settledTypeTwo = settledTypeTwo;
			board.counts.settledSideCount = settledSideCount;
			board.counts.settledTypeOne = settledTypeOne;
			board.counts.settledTypeZero = settledTypeZero;
			board.counts.bonusKind = bonusKind;
			board.counts.chestCount = chestCount;
			board.counts.typeFourCount = typeFourCount;
			board.counts.typeFiveCount = typeFiveCount;
			for( cc = 0; cc < 8; cc++ ) {
				board.counts.slotCounts[cc] = slotCounts[cc];
			}
		}
		
		void readFrom( CoinPusherBoard board )
		{
			// tallyCounts(true) runs before board.counts is read, so the saved counts are those
			// left by that call.
			board.tallyCounts(true);
			stageStep = board.stageStep;
			deliveredCount = board.deliveredCount;
			int cc = 0;
			for( cc = 0; cc < 8; cc++ ) {
				slotStates[cc] = board.slotStates[cc];
			}
			for( cc = 0; cc < 5; cc++ ) {
				bonusSlots[cc] = board.bonusSlots[cc];
			}
			movingTypeTwo = board.counts.movingTypeTwo;
			movingTypeOne = board.counts.movingTypeOne;
			movingSideCount = board.counts.movingSideCount;
			staticTypeZero = board.counts.staticTypeZero;
			settledTypeTwo = board.counts.settledTypeTwo;
			settledSideCount = board.counts.settledSideCount;
			settledTypeOne = board.counts.settledTypeOne;
			settledTypeZero = board.counts.settledTypeZero;
			bonusKind = board.counts.bonusKind;
			chestCount = board.counts.chestCount;
			typeFourCount = board.counts.typeFourCount;
			typeFiveCount = board.counts.typeFiveCount;
			for( cc = 0; cc < 8; cc++ ) {
				slotCounts[cc] = board.counts.slotCounts[cc];
			}
			bonusPieces = board.countBonusPieces();
		}
	}
}
