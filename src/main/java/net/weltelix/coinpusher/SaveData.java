package net.weltelix.coinpusher;

import java.util.Calendar;
import java.util.Date;

import platform.Preferences;
import platform.UrlOpener;

public class SaveData {

	public long lastPlayed;
	long lastSaved;
	
	public int premium = 0;
	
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
	
	void load( GameState globalState, MenuScreen menu, CoinPusherBoard board, TutorialState state )
	{
		
		Preferences p = UrlOpener.instance.getPreferences( ".kenjo" );
		int oldPremium = p.getInt( "prem", 0 );
		if( premium == 0 ) {
			premium = oldPremium;
		}
		this.state.bank = p.getInt( "bank", 0 );
		this.state.tick = p.getInt( "tick", 0 );
		this.state.tokenValue = p.getInt( "tval", 1 );
		this.state.gems = p.getInt( "gems", 0 );
		this.state.grab = p.getInt( "grab", 0 );
		this.state.experience = p.getInt( "expe", 0 );
		this.state.xpLevel = p.getInt( "xplv", 0 );
		this.state.level = p.getInt( "leve", 0 );
		this.state.challenge = p.getInt( "cham", 0 );
		options.musicVolume = p.getInt( "mvol", 3 );
		options.soundVolume = p.getInt( "svol", 3 );
		options.vibration = p.getBoolean( "vibr", true );
		options.consent = p.getInt( "cons", 0 );
		options.helpShown = p.getInt( "help", 0 );
		options.notifications = p.getBoolean( "xnot", true );
		this.state.tvTutorialDone = p.getBoolean( "tvtd", false );
		this.state.rated = p.getBoolean( "rate", false );
		this.state.gift = p.getInt( "gift", 1);
		this.state.time = p.getLong( "time", 0);
		this.state.dailyReward = p.getInt( "dail", 0 );
		int cc = 0;
		for( ; cc < 4; cc++ ) {
			this.state.chests[cc] = p.getLong( "ches" + String.valueOf( cc ), 0);
			this.state.chestTypes[cc] = p.getInt( "type" + String.valueOf( cc ), 0);
		}
		counters.progress = p.getInt( "prog", 0);
		counters.sessions = p.getInt( "sess", 0);
		for( cc = 0; cc < 8; cc++ ) {
			counters.shells[cc] = p.getInt( "shel" + String.valueOf( cc ), 0);
		}
		for( cc = 0; cc < 5; cc++ ) {
			counters.pokes[cc] = p.getInt( "poke" + String.valueOf( cc ), 0 );
		}
		counters.pushTotal = p.getInt( "ptts", 2);
		counters.coinTotal = p.getInt( "ctts", 0);
		counters.scoreTotal = p.getInt( "scts", 0);
		counters.gemTotal = p.getInt( "gtts", 0);
		counters.pushLevel = p.getInt( "ptls", 0);
		counters.scoreLevel = p.getInt( "scls", 2);
		counters.coinLevel = p.getInt( "ctls", 0);
		counters.gemLevel = p.getInt( "gtls", 0);
		counters.chestLevel = p.getInt( "chls", 0);
		counters.starLevel = p.getInt( "stls", 0);
		counters.trophyLevel = p.getInt( "trls", 0);
		counters.gemMilestone = p.getInt( "gmls", 0);
		for( cc = 0; cc < 8; cc++ ) {
			counters.puzzleLevels[cc] = p.getInt( "pzls" + String.valueOf( cc ), 0 );
		}
		
		this.state.copyTo( globalState );
		options.applyTo( menu, state );
		counters.applyTo( board );
	}
	
	public boolean saveAndCheckDay( boolean async, GameState globalState, MenuScreen menu, CoinPusherBoard board, TutorialState state )
	{
		boolean dayChanges = false;
		
		if( board == null ) {
			return false;
		}
		
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis( lastSaved*60000 );
		
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis( lastPlayed*60000 );
		
		if( c2.get(Calendar.DAY_OF_MONTH) != c1.get(Calendar.DAY_OF_MONTH) ||
			c2.get(Calendar.MONTH) != c1.get(Calendar.MONTH) ||
			c2.get(Calendar.YEAR) != c1.get(Calendar.YEAR) )
		{
			dayChanges = true;
		}
		
		this.state.copyFrom( globalState );
		options.readFrom( menu, state );
		counters.readFrom( board );
		
		final GameState snapshot = this.state;
		final Options optionsSnapshot = this.options;
		final Counters countersSnapshot = this.counters;
		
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
	
	void write( GameState state, Options options, Counters counters )
	{
		Preferences p = UrlOpener.instance.getPreferences( ".kenjo" );
		p.putInt( "prem",  premium );
		p.putInt( "bank", state.bank + counters.sessionTotal );
		p.putInt( "tick", state.tick );
		p.putInt( "tval", state.tokenValue );
		p.putInt( "gems", state.gems );
		p.putInt( "grab", state.grab );
		p.putInt( "expe", state.experience );
		p.putInt( "xplv", state.xpLevel );
		p.putInt( "leve", state.level );
		p.putInt( "cham", state.challenge );
		p.putInt( "mvol", options.musicVolume );
		p.putInt( "svol", options.soundVolume );
		p.putBoolean( "vibr", options.vibration );
		p.putInt( "cons", options.consent );
		p.putInt( "help", options.helpShown );
		p.putBoolean( "xnot", options.notifications );
		p.putBoolean( "tvtd", state.tvTutorialDone );
		p.putBoolean( "rate", state.rated );
		p.putInt( "gift", state.gift );
		lastSaved = new Date().getTime()/60000;
		if( lastSaved > state.time ) {
			p.putLong( "time", lastSaved );
		}
		p.putInt( "dail", state.dailyReward );
		int cc = 0;
		for( ; cc < 4; cc++ ) {
			p.putLong( "ches" + String.valueOf( cc ), state.chests[cc] );
			p.putInt( "type" + String.valueOf( cc ), state.chestTypes[cc] );
		}
		p.putInt( "prog", counters.progress );
		p.putInt( "sess", counters.sessions );
		for( cc = 0; cc < 8; cc++ ) {
			p.putInt( "shel" + String.valueOf( cc ), counters.shells[cc] );
		}
		for( cc = 0; cc < 5; cc++ ) {
			p.putInt( "poke" + String.valueOf( cc ), counters.pokes[cc] );
		}
		p.putInt( "ptts", counters.pushTotal );
		p.putInt( "ctts", counters.coinTotal );
		p.putInt( "scts", counters.scoreTotal );
		p.putInt( "gtts", counters.gemTotal );
		p.putInt( "ptls", counters.pushLevel );
		p.putInt( "ctls", counters.coinLevel );
		p.putInt( "scls", counters.scoreLevel );
		p.putInt( "gtls", counters.gemLevel );
		p.putInt( "chls", counters.chestLevel );
		p.putInt( "stls", counters.starLevel );
		p.putInt( "trls", counters.trophyLevel );
		p.putInt( "gmls", counters.gemMilestone );
		for( cc = 0; cc < 8; cc++ ) {
			p.putInt( "pzls" + String.valueOf( cc ), counters.puzzleLevels[cc] );
		}
		p.flush();
		saving = false;
	}
	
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
	
	static class Options {
		int musicVolume = 3, soundVolume = 3;
		boolean vibration = true;
		int consent = 0;
		int helpShown = 0;
		boolean notifications = true;
		void applyTo( MenuScreen menu, TutorialState state )
		{
			menu.musicLevel = musicVolume;
			menu.soundLevel = soundVolume;
			menu.vibrateOn = vibration;
			menu.pendingAction = consent;
			state.progress = helpShown;
			menu.sessionActive = notifications;
		}
		void readFrom( MenuScreen menu, TutorialState state )
		{
			musicVolume = menu.musicLevel;
			soundVolume = menu.soundLevel;
			vibration = menu.vibrateOn;
			consent = menu.pendingAction;
			helpShown = state.progress;
			notifications = menu.sessionActive;
		}
	}
	
	static class Counters {
		int progress = 0;
		int sessions = 0;
		int[] shells = new int[8];
		int[] pokes = new int[5];
		int pushTotal, coinTotal, scoreTotal, gemTotal, pushLevel, coinLevel, scoreLevel, gemLevel, chestLevel, starLevel, trophyLevel, gemMilestone, sessionTotal;
		int[] puzzleLevels = new int[8];
		
		void applyTo( CoinPusherBoard board )
		{
			board.stageStep = progress;
			board.deliveredCount = sessions;
			int cc = 0;
			for( cc = 0; cc < 8; cc++ ) {
				board.slotStates[cc] = shells[cc];
			}
			for( cc = 0; cc < 5; cc++ ) {
				board.bonusSlots[cc] = pokes[cc];
				if( pokes[cc] < 1 ) {
					board.bonusIndex = cc;
					board.bonusCursor = cc;
					break;
				}
			}
			board.counts.movingTypeTwo = pushTotal;
			board.counts.movingTypeOne = coinTotal;
			board.counts.movingSideCount = scoreTotal;
			board.counts.staticTypeZero = gemTotal;
			board.counts.settledTypeTwo = pushLevel;
			board.counts.settledSideCount = scoreLevel;
			board.counts.settledTypeOne = coinLevel;
			board.counts.settledTypeZero = gemLevel;
			board.counts.bonusKind = chestLevel;
			board.counts.chestCount = starLevel;
			board.counts.typeFourCount = trophyLevel;
			board.counts.typeFiveCount = gemMilestone;
			for( cc = 0; cc < 8; cc++ ) {
				board.counts.slotCounts[cc] = puzzleLevels[cc];
			}
		}
		
		void readFrom( CoinPusherBoard board )
		{
			board.tallyCounts(true);
			progress = board.stageStep;
			sessions = board.deliveredCount;
			int cc = 0;
			for( cc = 0; cc < 8; cc++ ) {
				shells[cc] = board.slotStates[cc];
			}
			for( cc = 0; cc < 5; cc++ ) {
				pokes[cc] = board.bonusSlots[cc];
			}
			pushTotal = board.counts.movingTypeTwo;
			coinTotal = board.counts.movingTypeOne;
			scoreTotal = board.counts.movingSideCount;
			gemTotal = board.counts.staticTypeZero;
			pushLevel = board.counts.settledTypeTwo;
			scoreLevel = board.counts.settledSideCount;
			coinLevel = board.counts.settledTypeOne;
			gemLevel = board.counts.settledTypeZero;
			chestLevel = board.counts.bonusKind;
			starLevel = board.counts.chestCount;
			trophyLevel = board.counts.typeFourCount;
			gemMilestone = board.counts.typeFiveCount;
			for( cc = 0; cc < 8; cc++ ) {
				puzzleLevels[cc] = board.counts.slotCounts[cc];
			}
			sessionTotal = board.countBonusPieces();
		}
	}
}
