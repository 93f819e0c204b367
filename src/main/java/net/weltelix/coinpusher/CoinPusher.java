/*
 * Runs a scratch-card round. A Pixmap cover is erased by transparent circles wherever coins are
 * dropped or slid, and the changed cover is uploaded to a Texture on the next tick. Nine slots in
 * a 3x3 grid each hold a prize, and three of them hold the round's rolled prize. countFilled
 * probes the cover to see which slots show through. Once all nine do, tick counts down a payout
 * delay.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;

import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.utils.Disposable;

class CoinPusher implements Disposable {
	
	static CharSequence[] labels = {"Coin", "Ticket", "Prize", "Gem"} ;
	
	/**
	 * Rows are tiers (coins, tickets, prizes) and columns are value grades, chosen by how rare the
	 * value roll is; in row 2, columns 2 and 5 are shown as Gem (tier 3) rather than Prize.
	 */
	static int[][] prizeTable = {
		{ 10, 20, 50, 100, 400, 1000 },
		{ 5, 10, 20, 50, 100, 400 },
		{ 1, 2, 1, 3, 4, 2 }
	} ;
	
	//game model components
	private Pixmap world ;
	private Texture view ;
	/**
	 * Set when the cover changed; tick copies it to the texture once, so several drops in one
	 * frame cost one upload.
	 */
	private boolean pending ;
	Slot[] slots ;
	boolean started, cleared ;
	int tier, prizeValue ;
	float payoutTimer ;
	
	int score ;
	
	private final int steps = 30 ;
	
	/**
	 * Fully transparent; with blending off, each filled circle overwrites the cover with pixel
	 * value 0, which checkFree looks for.
	 */
	private final Color bounds = new Color(0,0,0,0) ;
	
	public CoinPusher (Pixmap world) {
		this.world = world ;
		this.world.setBlending(Pixmap.Blending.None) ;
		this.world.setColor(bounds) ;
		
		this.score = 0 ;
		this.view = new Texture(this.world) ;
		this.pending = false ;
		this.started = false ;
		this.cleared = false ;
		this.payoutTimer = 5.0f ;

		slots = new Slot[9] ;
		for (int i=0;i<9;i++)
			slots[i] = new Slot(i) ;

		//roll for prize
		int roll = MathUtils.random(0, 6) ;
		if (roll < 3) {
			tier = 0 ; //coins
		} else if (roll < 5) {
			tier = 1 ; //tickets
		} else {
			tier = 2 ; //prizes
		}

		// Example: tier 2 with roll 98000 falls in the third band, giving prizeTable[2][2] = 1 and
		// moving the tier to 3, so the winners read 1 Gem.
		roll = MathUtils.random(0, 100000) ;
		if (roll < 80000) {
			prizeValue = prizeTable[tier][0] ;
		} else if (roll < 97000) {
			prizeValue = prizeTable[tier][1] ;
		} else if (roll < 99200) {
			prizeValue = prizeTable[tier][2] ;
			if (tier == 2) tier = 3 ;
		} else if (roll < 99990) {
			prizeValue = prizeTable[tier][3] ;
		} else if (roll < 99999) {
			prizeValue = prizeTable[tier][4] ;
		} else {
			prizeValue = prizeTable[tier][5] ;
			if (tier == 2) tier = 3 ;
		}
		
		//set winners
		int p0, p1, p2 ;
		p0 = MathUtils.random(0, 8) ;
		// Redraw until distinct, so exactly three different slots get the winning prize.
		do p1 = MathUtils.random(0, 8) ; while (p1 == p0) ;
		do p2 = MathUtils.random(0, 8) ; while (p2 == p1 || p2 == p0) ;
		
		for (int i=0;i<9;i++) {
			if (i == p0 || i == p1 || i == p2)
				slots[i].setWinning() ;
			else
				slots[i].randomize() ;
		}
	}
	
	private void spawnCoin(Vector2 pos) {
		world.fillCircle((int)pos.x, (int)pos.y, 30) ;
	}
	
	public void slideCoin(int x, int y, int x2, int y2) {
		Vector2 p1 = new Vector2(x,y) ;
		Vector2 p2 = new Vector2(x2, y2) ;
		
		// The step in t shrinks with distance: a 100-pixel slide gives 30/800 = 0.0375, about 27
		// circles. When both points match the step is infinite, so only one circle is drawn before
		// the end one.
		float stepLen = 30.0f / (p2.dst(p1) * 8.0f) ;
		
		for (float t=0.0f ; t < 1.0f ; t += stepLen) {
			spawnCoin(p1.lerp(p2, t)) ;
		}
		
		// The loop stops before t reaches 1, so the end point is stamped explicitly.
		spawnCoin(p2) ;
		
		pending = true ;
	}

	public String describeSlot(int slot) {
		return slots[slot].label() ;
	}

	public int getSlotType(int slot) {
		return slots[slot].type ;
	}

	public Texture getView() {
		return view ;
	}
	
	public boolean collectSlot(int i) { // true once the slot has been uncovered
		boolean ret = slots[i].checkFree() ;
		// Marks the slot collected the first time it reads as uncovered; the return is the
		// opposite of checkFree.
		if (!ret)
			slots[i].collected = true ;
		
		return !ret ;
	}
	
	public boolean tick(float delta) {
		boolean ret = false ;
		
		if (pending) {
			view.draw(world, 0, 0) ;
			pending = false ;
		}
		
		// Once every slot is uncovered, the payout delay (5 seconds at start) runs down, and each
		// call after it reaches zero returns true.
		if (cleared) {
			payoutTimer -= delta ;
			if (payoutTimer <= 0.0f) {
				payoutTimer = 0.0f ;
				ret = true ;
			}
		}
		
		return ret ;
	}
	
	public boolean isWinningSlot(int i) {
		return slots[i].type == tier && slots[i].value == prizeValue ;
	}
	
	@Override
	public void dispose() {
		view.dispose() ;
		world.dispose() ;
	}
	
	public int countFilled() {
		// After clearing, all nine count without probing the cover again.
		int ret = 9 ;
		
		if (!cleared) {
			ret = 0 ;
		
			for (int i=0;i<9;i++)
				if (collectSlot(i)) ret++ ;
			
			if (ret == 9) cleared = true ;
		}
		
		return ret ;
	}
	
	public void dropAt(int x, int y) {
		spawnCoin(new Vector2(x, y)) ;
		pending = true ;
	}
	
	private class Slot {
		boolean collected, free ;
		int type, value, index ;
		
		Slot (int ind) {
			collected = false ;
			free = true ;
			type = value = -1 ;
			index = ind ;
		}
		
		boolean checkFree() {

			// free only goes from true to false, so an uncovered slot stays uncovered.
			if (free) {
				// Probe box for each grid cell, 140 pixels apart across and 126 apart vertically;
				// for example, index 4 gives rx 192 and ry 170.
				int rx = 52 + (index % 3) * 140 ;
				int ry = 296 - (index / 3) * 126 ;
				
				// uncovered only when all four corner pixels are clear
				if ((world.getPixel(rx, ry) == 0) && (world.getPixel(rx+32, ry) == 0) && (world.getPixel(rx, ry+18) == 0) && (world.getPixel(rx+32, ry+18) == 0))
					free = false ;
			}
					
			return free ;
		}
		
		String label() {
			// For example, value 20 of type 1 gives "20\nTickets", while a value of 1 stays
			// singular.
			return Integer.toString(value) + "\n" + labels[type] + (value>1?"s":"") ;
		}
		
		void randomize() {
			int similar ;
			
			// The count includes this slot and every slot already filled, so any non-winning type
			// and value ends up on at most two slots, and none repeats the winning prize.
			do {
				type = MathUtils.random(0, 2) ;
				similar = 0 ;
				
				int price = MathUtils.random(2, 5) ;
				value = prizeTable[type][price] ;
				if (type == 2 && (price == 2 || price == 5)) type = 3 ;
				
				for (int i=0;i<9;i++)
					if (slots[i].type == type && slots[i].value == value) similar++ ;
			} while ((type == tier && value == prizeValue) || similar > 2) ;
		}
		
		void setWinning() {
			type = tier ;
			value = prizeValue ;
		}
	}
}
