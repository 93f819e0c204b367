package net.weltelix.coinpusher;

import java.util.Calendar;
import java.util.Date;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Gdx;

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
	
	void load( GameState globalState, Settings menu, CoinPusherBoard board, Tutorial state )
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
		options.helpShown = p.getInteger( "help", 0 );
		options.notifications = p.getBoolean( "xnot", true );
		this.state.tvTutorialDone = p.getBoolean( "tvtd", false );
		this.state.rated = p.getBoolean( "rate", false );
		this.state.gift = p.getInteger( "gift", 1);
		this.state.time = p.getLong( "time", 0);
		this.state.dailyReward = p.getInteger( "dail", 0 );
		int cc = 0;
		for( ; cc < 4; cc++ ) {
			this.state.chests[cc] = p.getLong( "ches" + String.valueOf( cc ), 0);
			this.state.chestTypes[cc] = p.getInteger( "type" + String.valueOf( cc ), 0);
		}
		counters.progress = p.getInteger( "prog", 0);
		counters.sessions = p.getInteger( "sess", 0);
		for( cc = 0; cc < 8; cc++ ) {
			counters.shells[cc] = p.getInteger( "shel" + String.valueOf( cc ), 0);
		}
		for( cc = 0; cc < 5; cc++ ) {
			counters.pokes[cc] = p.getInteger( "poke" + String.valueOf( cc ), 0 );
		}
		counters.pushTotal = p.getInteger( "ptts", 2);
		counters.coinTotal = p.getInteger( "ctts", 0);
		counters.scoreTotal = p.getInteger( "scts", 0);
		counters.gemTotal = p.getInteger( "gtts", 0);
		counters.pushLevel = p.getInteger( "ptls", 0);
		counters.scoreLevel = p.getInteger( "scls", 2);
		counters.coinLevel = p.getInteger( "ctls", 0);
		counters.gemLevel = p.getInteger( "gtls", 0);
		counters.chestLevel = p.getInteger( "chls", 0);
		counters.starLevel = p.getInteger( "stls", 0);
		counters.trophyLevel = p.getInteger( "trls", 0);
		counters.gemMilestone = p.getInteger( "gmls", 0);
		for( cc = 0; cc < 8; cc++ ) {
			counters.puzzleLevels[cc] = p.getInteger( "pzls" + String.valueOf( cc ), 0 );
		}
		
		this.state.copyTo( globalState );
		options.applyTo( menu, state );
		counters.applyTo( board );
	}
	
	public synchronized boolean saveAndCheckDay( boolean async, GameState globalState, Settings menu, CoinPusherBoard board, Tutorial state )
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
	
	synchronized void write( GameState state, Options options, Counters counters )
	{
		Preferences p = Gdx.app.getPreferences( ".kenjo" );
		p.putInteger( "prem",  premium );
		p.putInteger( "bank", state.bank + counters.sessionTotal );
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
		p.putInteger( "help", options.helpShown );
		p.putBoolean( "xnot", options.notifications );
		p.putBoolean( "tvtd", state.tvTutorialDone );
		p.putBoolean( "rate", state.rated );
		p.putInteger( "gift", state.gift );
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
		p.putInteger( "prog", counters.progress );
		p.putInteger( "sess", counters.sessions );
		for( cc = 0; cc < 8; cc++ ) {
			p.putInteger( "shel" + String.valueOf( cc ), counters.shells[cc] );
		}
		for( cc = 0; cc < 5; cc++ ) {
			p.putInteger( "poke" + String.valueOf( cc ), counters.pokes[cc] );
		}
		p.putInteger( "ptts", counters.pushTotal );
		p.putInteger( "ctts", counters.coinTotal );
		p.putInteger( "scts", counters.scoreTotal );
		p.putInteger( "gtts", counters.gemTotal );
		p.putInteger( "ptls", counters.pushLevel );
		p.putInteger( "ctls", counters.coinLevel );
		p.putInteger( "scls", counters.scoreLevel );
		p.putInteger( "gtls", counters.gemLevel );
		p.putInteger( "chls", counters.chestLevel );
		p.putInteger( "stls", counters.starLevel );
		p.putInteger( "trls", counters.trophyLevel );
		p.putInteger( "gmls", counters.gemMilestone );
		for( cc = 0; cc < 8; cc++ ) {
			p.putInteger( "pzls" + String.valueOf( cc ), counters.puzzleLevels[cc] );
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
		void applyTo( Settings menu, Tutorial state )
		{
			menu.musicLevel = musicVolume;
			menu.soundLevel = soundVolume;
			menu.vibrateOn = vibration;
			menu.pendingAction = consent;
			state.stage = helpShown;
			menu.sessionActive = notifications;
		}
		void readFrom( Settings menu, Tutorial state )
		{
			musicVolume = menu.musicLevel;
			soundVolume = menu.soundLevel;
			vibration = menu.vibrateOn;
			consent = menu.pendingAction;
			helpShown = state.stage;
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
