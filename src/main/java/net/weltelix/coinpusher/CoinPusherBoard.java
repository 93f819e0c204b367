/*
 * Simulates and draws a coin-pusher board from a fixed pool of 384 reusable BoardPiece entries:
 * coins (mode 0), special items (mode 1) and slot prizes (mode 2). Each piece moves through
 * numbered states, and updatePhysics advances every state each frame. The spawn methods claim a
 * free entry (state 0) or recycle a finished coin and append it to activeIndices.
 * buildCollisionList and insertIndexByY keep that list grouped by lane and ordered by y, and both
 * overlap checks and drawing walk it in that order. setLevel derives a tier from the level,
 * resetBoard frees pieces and resets or keeps the BoardCounts, and layoutBoard rebuilds the
 * starting piles from those counts. Slot progress (slotStates, bonusSlots, deliveredCount, row) is
 * shared by the spawn, physics and render code, and the textures and sounds are static, so every
 * board shares them.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.math.Affine2;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import com.badlogic.gdx.math.MathUtils;

import services.PlatformBridge;
import support.MathUtil;
import effects.SoundPlayer;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.utils.Align;

public class CoinPusherBoard 
{
	/**
	 * Static, so each new board replaces the bridge that all instances use; updatePhysics calls
	 * unlockAchievement on it.
	 */
	public static PlatformBridge achievements;
	/**
	 * Static sound/effect player; updatePhysics calls its dropCoin four times whenever a coin pack
	 * or prize coin is thrown out of the front tray.
	 */
	public static SoundPlayer effects;

	public CoinPusherBoard (PlatformBridge platform, SoundPlayer soundPlayer, Texture texture, AssetManager am)
	{
		achievements = platform;
		effects = soundPlayer;
		transform = new Affine2();
		counts = new BoardCounts();
		for (int i=0;i<pieces.length;i++) 
			pieces[i] = new BoardPiece();
		
		coinsImage = am.get("data/coins.png", Texture.class);
		chestsImage = am.get("data/chests.png", Texture.class);
		prizes1Image = am.get("data/prizes1.png", Texture.class);
		prizes2Image = am.get("data/prizes2.png", Texture.class);
		prizes3Image = am.get("data/prizes3.png", Texture.class);
		
		// coinFrames[kind][face][frame] cuts a 64x64 cell at column kind*128+face*64 and row
		// frame*64; for example kind 3, face 1, frame 2 starts at (448, 128).
		for (int x=0;x<10;x++)
		{
			for (int y=0;y<2;y++)
			{
				for (int z=0;z<6;z++)
				{
					coinFrames[x][y][z] = new TextureRegion (coinsImage, x*128+y*64, z*64, 64, 64);
				}
			}
		}
		
		// Six faces down the column at x=640: indices 0 and 1 go on current-tier coins, 2 on other
		// coins, and 3+subKind on mode 1 coin items.
		for (int x=0;x<6;x++)
		{
			faceImages[x] = new TextureRegion (texture, 640, 640+x*64, 64, 64);
		}
		
		// pieceImages is indexed by slot id: 0-63 come from the 8x8 grid of prizes1, 64-127 from
		// prizes2, and 128-135 from the top row of prizes3. With slot = (row-1)*8 + column, row 3
		// column 5 gives slot 21, and rows 1 to 17 fit the 136 entries.
		for (int y=0;y<8;y++)
		{
			for (int x=0;x<8;x++)
			{
				pieceImages[y*8+x] = new TextureRegion (prizes1Image, x*128, y*128, 128, 128);
				pieceImages[y*8+64+x] = new TextureRegion (prizes2Image, x*128, y*128, 128, 128);
			}
		}
		
		for (int x=0;x<8;x++)
		{
			pieceImages[x+128] = new TextureRegion (prizes3Image, x*128, 0, 128, 128);
		}
		
		shadowImage = new TextureRegion (texture, 320, 896, 128, 64);
		
		// The first pass (y=0) cuts 144-pixel-high cells and the second (y=1) 112-pixel cells,
		// because offset is lowered after the first row. Kinds 0-3 come from the left of the sheet
		// at y*144 and kinds 4-7 from y*400; for example kind 5, y=1 is (128, 400, 128, 112).
		int offset = 144;
		for (int y=0;y<2;y++)
		{
			for (int x=0;x<8;x++)
			{
				if (x < 4) prizeImages[x][y] = new TextureRegion (chestsImage, x*128, y*144, 128, offset);
				else prizeImages[x][y] = new TextureRegion (chestsImage, (x-4)*128, y*400, 128, offset);
			}
			offset = 112;
		}
		
		// Four chest frames of rising height (54 to 110); the renderers pick one as 3 - timer/5,
		// so a timer of 0 shows frame 3, the tallest.
		chestImages[0] = new TextureRegion (texture, 0, 192, 128, 54);
		chestImages[1] = new TextureRegion (texture, 0, 256, 128, 74);
		chestImages[2] = new TextureRegion (texture, 0, 342, 128, 92);
		chestImages[3] = new TextureRegion (texture, 0, 448, 128, 110);
		
		stackImage = new TextureRegion (texture, 0, 832, 68, 27);
		pointerImage = new TextureRegion (texture, 512, 832, 36, 58);
		shadowImage = new TextureRegion (texture, 320, 896, 128, 64);
		bonusImage = new TextureRegion (texture, 512, 576, 128, 64);
		
		for (int x=0;x<2;x++)
			slotImages[x] = new TextureRegion (texture, x*96+0, 0, 96, 64);
	}
	
	/**
	 * One pooled piece; all its fields stay valid while it sits free (state 0), and resetBoard
	 * never clears mode or subKind.
	 */
	class BoardPiece 
	{
		/**
		 * Board coordinates; the renderers halve y for most states to get screen y.
		 */
		float x;
		float y;
		/**
		 * Position before this frame's move; renderBoard draws at the midpoint of prev and current
		 * positions and treats 0 as unset.
		 */
		float prevX;
		float prevY;
		float velocityX;
		float velocityY;
		
		/**
		 * As updatePhysics uses them: 1 falls in the top area, 2 rides the pusher shelf, 3/11/12
		 * drop onto the lower bed, 4 rests on the bed, 5/10 move in the front tray or fly up from
		 * it, 6 waits at the front, 7 tips off a side, 8 flies to the collection point or a slot.
		 */
		int state; // 0 = inactive
		/**
		 * Mode decides what kind and subKind mean: a coin's kind is its tier and subKind picks its
		 * face variant; an item's subKind is its type; a slot prize's subKind is its slot id.
		 */
		int mode; // 0 = coin, 1 = special item, 2 = slot prize
		/**
		 * Depth layer from -1 (just spawned) to 5: coins use 0-3, item subKinds 0-2 use 4, and
		 * other items and slot prizes use 5; renderBoard paints lanes 0 to 5 in order, so higher
		 * lanes cover lower ones.
		 */
		int lane;
		/**
		 * Used per state: squash and frame counter for shelf/bed coins (0 to 16), chest opening
		 * frame, and tilt angle while tipping off a side (state 7).
		 */
		float timer;
		float angle;
		float spin;
		int kind;
		int subKind;
		/**
		 * Seconds spent above the top floor in state 1; more than 20 triggers an unlock and the
		 * count starts over.
		 */
		float elapsed;
	}
	/**
	 * Many loops hard-code 384 and 383, so any change in pool size must be made there as well.
	 */
	private BoardPiece [] pieces = new BoardPiece[384];
	
	/**
	 * When set, tryCollect and the shelf landing in updatePhysics count collected versus landed
	 * pieces, shown as a percentage in renderBoard.
	 */
	public boolean trackStats = false;
	public int trackedTotal = 0, trackedHits = 0;

	/**
	 * activeIndices[0..activePieceCount) lists pool entries in lane-then-y order; nextIndices is
	 * the scratch array buildCollisionList rebuilds into, and activeBuffer is the 0/1 pairing
	 * parity it flips on each call.
	 */
	int activePieceCount;
	int [] activeIndices = new int[384];
	int [] nextIndices = new int[384];
	int activeBuffer = 0;
	
	/**
	 * Reused for every rotated face drawn, so rendering does not allocate a transform per piece.
	 */
	Affine2 transform;
	
	static Texture coinsImage;
	static Texture chestsImage;
	static Texture prizes1Image;
	static Texture prizes2Image;
	static Texture prizes3Image;
	
	static TextureRegion [][][] coinFrames = new TextureRegion [10][2][6];
	static TextureRegion [] faceImages = new TextureRegion[6];
	static TextureRegion [] pieceImages = new TextureRegion [136];
	static TextureRegion [] chestImages = new TextureRegion [4];
	static TextureRegion [] slotImages = new TextureRegion [2];
	static TextureRegion [][] prizeImages = new TextureRegion[8][2];
	
	static TextureRegion stackImage, pointerImage, shadowImage, bonusImage;
	/**
	 * Nine shared sounds played by index: 0 collect, 1 pusher bump (with pitch), 2 shelf landing,
	 * 3 slot filled, 4 bed landing, 5 front bounce, 6 tray cell filled, 7 prize landing, 8 special
	 * drop.
	 */
	static Sound [] sounds = new Sound[9];
	static long lastSoundId;
	/**
	 * Each play passes 0.1 * soundVolume as volume, so 10 plays at 1.0; 0 skips every play.
	 */
	static int soundVolume;
	
	public static void setVolume (int n)
	{
		soundVolume = n;
	}
	
	/**
	 * Copies the first nine references, so s needs at least nine elements.
	 */
	public static void loadSounds (Sound [] s, int vol)
	{
		for (int i=0;i<9;i++)
			sounds[i] = s[i];
		soundVolume = vol;
	}
	
	// piece counts carried over into the next board layout
	public class BoardCounts
	{
		/**
		 * Counts that layoutBoard turns back into pieces: moving* fields are placed on the shelf
		 * in state 2, settled* on the bed in state 4, TypeN means item subKind N, and SideCount
		 * means coins of tier+1.
		 */
		int movingTypeTwo = 2;
		int movingSideCount = 0;
		int movingTypeOne = 0;
		int staticTypeZero = 1;
		int reserved = 0;
		int settledTypeTwo = 0;
		int settledSideCount = 2;
		int settledTypeOne = 0;
		int settledTypeZero = 0;
		/**
		 * A kind value, not a count: when above 0, layoutBoard places one subKind 6 item carrying
		 * this kind.
		 */
		int bonusKind = 0;
		int chestCount = 0;
		int spare = 0;
		int typeFourCount = 0;
		int typeFiveCount = 0;
		/**
		 * Per slot column (0-7), how many slot prizes of that column layoutBoard places.
		 */
		int [] slotCounts = new int[] { 0, 0, 1, 0, 0, 1, 0, 0 };
	}
	BoardCounts counts;	
	/**
	 * Sums frame times and snaps back to 0 once past 0.01 s; spin, friction, timer ticks and
	 * overlap checks in updatePhysics run only on frames where it is 0. At 60 fps (about 0.0167 s)
	 * that is every frame; at 0.004 s it is about one frame in three.
	 */
	float frameTimer = 0;
	/**
	 * Shifts the landing line (846 + 2*offset), bed cap (830 + 2*offset) and shelf drop line (950
	 * + 1.85*offset).
	 */
	public float pusherOffset = 0;
	/**
	 * row is the 1-based prize row mapping columns 0-7 to slot ids; deliveredCount counts prize
	 * coins turned into slot prizes and gates unlockState; stageStep and spawnTotal advance as
	 * prize coins are turned into other items.
	 */
	public int row, stageStep, spawnTotal, deliveredCount, pendingSlot = -1;
	/**
	 * Per column: 0 open, -2 a prize is flying there, 1 filled; code tests "< 1" for not filled
	 * and "> -2" for not already claimed.
	 */
	public int [] slotStates = new int[] { 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Five tray cells holding slot id + 1, with 0 meaning empty.
	 */
	public int [] bonusSlots = new int[] {0, 0, 0, 0, 0};
	/**
	 * bonusCursor assigns the next tray cell to a flying prize (mod 5), bonusIndex is the cell
	 * that must be filled next, and lostCount counts prizes that slid off the bed front.
	 */
	public int bonusCursor = 0, bonusIndex = 0, lostCount = 0;
	/**
	 * Raised by coins tipping off the sides (1, 5 or 20 each) and capped at 50.
	 */
	public int bonusMeter = 0;
	public boolean scored = false, ballLost = false, allSlotsFilled = false, anyMoving;
	/**
	 * -1 when empty; otherwise the subKind (plus kind for subKind 6) of the first special item
	 * thrown out of the tray.
	 */
	public int specialSlot = -1, slidingCount = 0;
	/**
	 * sideWallTimer counts seconds of raised side walls; sideWallLevel (0-26) shifts the bed
	 * clamps while the timer runs.
	 */
	public float sideWallTimer = 0, sideWallLevel = 0;
	public int pushDir;
	int highlightedSlot = -1, tier, rawLevel;
	boolean slotReady = false;
	public static boolean chestOpened;
	String statusText = "";
	/**
	 * Recursion depth of resolveOverlaps, reset to 0 before each top-level call and capped at 50.
	 */
	int chainDepth = 0;

	// Coin Storm: side walls stand for this long, then "Side Walls Expired"
	public void startStorm(int seconds)
	{
		// While this is above 0, updatePhysics counts it down and uses the side-wall clamps for
		// bed pieces in place of the fall-off edges.
		sideWallTimer = seconds;
	}

	/**
	 * Rebuilds BoardCounts from the live pool so layoutBoard can recreate the same board. Shelf
	 * counts use state 2 and bed counts state 4, except that item subKind 0 counts any non-shelf
	 * state as settled; chests and subKinds 4 and 5 count in any active state; bonusKind keeps the
	 * kind of the last subKind 6 item found. Slot prizes count only when updatingBound is set,
	 * they are in state 2 or 4, and their slot lies in the current row.
	 */
	void tallyCounts(boolean updatingBound) 
	{
		counts.movingTypeTwo = 0;
		counts.settledTypeTwo = 0;
		counts.settledTypeTwo = 0;
		counts.movingSideCount = 0;
		counts.movingTypeOne = 0;
		counts.settledTypeOne = 0;
		counts.staticTypeZero = 0;
		counts.settledTypeZero = 0;
		counts.reserved = 0;
		counts.settledSideCount = 0;
		counts.bonusKind = 0;
		counts.chestCount = 0;
		counts.spare = 0;
		counts.typeFourCount = 0;
		counts.typeFiveCount = 0;

		for (int i=0;i<8;i++) counts.slotCounts[i] = 0;
		
		BoardPiece p;
		for (int i=0;i<pieces.length;i++)
		{
			p = pieces[i];
			if (p.state == 0) continue;
			
			if (p.mode == 1 && p.subKind == 1) 
			{
				if (p.state == 2) counts.movingTypeOne ++;
				else if (p.state == 4) counts.settledTypeOne ++;
			}
			if (p.mode == 1 && p.subKind == 2) 
			{
				if (p.state == 2) counts.movingTypeTwo ++;
				else if (p.state == 4) counts.settledTypeTwo ++;
			}
			if (p.mode == 1 && p.subKind == 0)
			{
				if (p.state == 2) counts.staticTypeZero ++;
				else counts.settledTypeZero ++;
			}
			if (p.mode == 1 && p.subKind == 3)
				counts.chestCount ++;
			if (p.mode == 1 && p.subKind == 6)
				counts.bonusKind = p.kind;
			if (p.mode == 1 && p.subKind == 4)
				counts.typeFourCount ++;
			if (p.mode == 1 && p.subKind == 5)
				counts.typeFiveCount ++;
			if (p.mode == 0 && p.kind == tier + 1) 
			{
				if (p.state == 2) counts.movingSideCount ++;
				else if (p.state == 4) counts.settledSideCount ++;
			}
			if (p.mode == 2 && updatingBound && (p.state == 4 || p.state == 2)) {
				int slot = slotColumn(p.subKind);
				if (slot >= 0 && slot < 8)
					counts.slotCounts[slot] ++;
			}
		}
	}

	/**
	 * Frees every piece except mode 1 items in state 10 or 6, which keep moving through the reset.
	 * Only state, lane, timer, spin, kind and elapsed are cleared; mode and subKind stay, which
	 * affects layoutBoard's search for mode 0 entries and clearSpecialPieces' search for freed
	 * chests.
	 */
	public void resetBoard (boolean isNewLevel, int flag)
	{
		for (int i=0;i<pieces.length;i++)
		{
			BoardPiece p = pieces[i];
			if (!(p.mode == 1 && (p.state == 10 || p.state == 6)))
			{
				p.state = 0;
				p.lane = 0;
				p.timer = 0;
				p.spin = 0;
				p.kind = 0;
				p.elapsed = 0;
			}
		}
		
		// When isNewLevel is false the counts are left as they are, so layoutBoard rebuilds from
		// whatever tallyCounts last stored.
		if (isNewLevel)
		{
			counts.movingTypeTwo = 2;
			counts.movingSideCount = 0;
			
			if (flag == 0)
			{
				counts.staticTypeZero = 1;
				counts.movingTypeOne = 0;
			} 
			else 
			{
				counts.staticTypeZero = 0;
				counts.movingTypeOne = 1;
			}
			
			counts.reserved = 0;
			
			// rawLevel has already been updated by setLevel at this point, so level 0 starts with
			// one tier+1 coin on the bed and later levels with one prize coin there.
			if (rawLevel == 0)
			{
				counts.settledSideCount = 1;
				counts.settledTypeTwo = 0;
			} else
			{
				counts.settledSideCount = 0;
				counts.settledTypeTwo = 1;
			}
			
			counts.settledTypeOne = 0;
			counts.settledTypeZero = 0;
			counts.bonusKind = 0;
			counts.chestCount = 0;
			counts.spare = 0;
			counts.typeFourCount = 0;
			counts.typeFiveCount = 0;
			
			for (int i=0;i<8;i++) counts.slotCounts[i] = 0;
			
			// two distinct slots that are not stacked slots
			int first;
			// Redraws until the column's slot has rank 0; the second loop also needs a column not
			// yet chosen, so it ends only if the row has at least two rank-0 columns. On row 1 at
			// rawLevel 0, only column 6 (slot 6, with 7 a multiple of 7) is excluded.
			do
			{
				first = MathUtils.random(0, 7);
			} while (slotRank(toPieceSlot(first)) > 0);
			counts.slotCounts[first] = 1;
			while (true)
			{
				int second = MathUtils.random(0, 7);
				if (slotRank(toPieceSlot(second)) <= 0 && counts.slotCounts[second] == 0)
				{
					counts.slotCounts[second] = 1;
					break;
				}
			}
			
			for (int i=0;i<8;i++)
				slotStates[i] = 0;
			for (int i=0;i<5;i++)
				bonusSlots[i] = 0;
			bonusIndex = bonusCursor = 0;
			ballLost = false;
		}
	}
	
	/**
	 * Finds free entries still tagged as chests (mode 1, subKind 3), relaunches each in state 10
	 * from y=999 moving down, and inserts it into the active list by y.
	 */
	public void clearSpecialPieces() 
	{
		for (int i=0;i<pieces.length;i++)
		{
			BoardPiece p = pieces[i];
			if (p.state == 0 && p.mode == 1 && p.subKind == 3)
			{
				p.state = 10;
				p.y = 999;
				p.velocityY = -1;
				p.velocityX = 0;
				insertIndexByY (i);
			}
		}
	}
	
	/**
	 * Picks the slot to highlight. If exactly one column is not filled, that slot is chosen and
	 * marked ready when countSlotPieces finds a piece or a claim for it. Otherwise it looks for
	 * columns with no piece: more than one leaves the highlight unchanged, and one (or none,
	 * giving -1) replaces it.
	 */
	public void updateHighlight() 
	{
		int count = 0;
		int slot = -1;
		int total = 0;
		
		for (int i=0;i<8;i++)
		{
			if (slotStates[i] < 1)
			{
				count ++;
				if (count == 1)
				{
					slot = toPieceSlot(i);
					total = 1;
				}
			}
		}
		
		if (count == 1)
		{
			highlightedSlot = slot;
			if (countSlotPieces(slot) > 0) slotReady = true;
			return;
		}
		count = 0;
		for (int i=0;i<8;i++)
		{
			int candidate = toPieceSlot(i);
			int pieceCount = countSlotPieces(candidate);
			if (pieceCount == 0)
			{
				count ++;
				if (count > 1) return;
				else if (count == 1)
				{
					slot = candidate;
					total = pieceCount;
				}
			}
		}
		highlightedSlot = slot;
		if (total > 0) slotReady = true;
	}
	
	/**
	 * Claims the first free entry, or, with the pool full, a coin of the current tier parked at
	 * the front (state 6). Offset 0 rains from a random height of 2000-4000 over x 196-312; 1 and
	 * other values launch upward from x 339 at y 2000 or 1480. Returns 1 for a recycled entry,
	 * which is already in activeIndices and so is not appended again.
	 */
	public int spawnCoin (int coinKind, int offset)
	{
		int index = -1;
		
		for (int i=0;i<pieces.length;i++)
			if (pieces[i].state == 0) 
			{
				index = i;
				break;
			}
		
		boolean recycle = false;
		if (index == -1)
			for (int i=0;i<pieces.length;i++)
			{
				if (pieces[i].state == 6 && pieces[i].mode == 0 && pieces[i].kind == tier)
				{
					index = i;
					recycle = true;
					break;
				}
			}
		
		if (index > -1 && (activePieceCount < 384 || recycle))
		{
			MathUtils.random(0, 10);
		
			if (offset == 0)
			{
				pieces[index].x = 196 + MathUtils.random(0, 116);
				pieces[index].y = 2000 + MathUtils.random(0, 2000);
				pieces[index].velocityX = 0;
				pieces[index].velocityY = -1;
			}
			else if (offset == 1)
			{
				pieces[index].x = 339;
				pieces[index].y = 2000;
				pieces[index].velocityX = MathUtils.random(-4, 4);
				pieces[index].velocityY = MathUtils.random(10, 20);
			}
			else
			{
				pieces[index].x = 339;
				pieces[index].y = 1480;
				pieces[index].velocityX = MathUtils.random(-2, 2);
				pieces[index].velocityY = MathUtils.random(10, 20);
			}

			pieces[index].mode = 0;
			pieces[index].subKind = MathUtils.random(0, 1);
			pieces[index].state = 10;
			pieces[index].lane = -1;
			pieces[index].timer = 0;
			pieces[index].angle = MathUtils.random(0, 360);
			pieces[index].spin = MathUtils.random(-30, 30);
			pieces[index].kind = coinKind;
			pieces[index].elapsed = 0;
			
			if (!recycle) 
			{
				activeIndices[activePieceCount++] = index;
			}
		}
		return recycle ? 1 : 0;
	}
	
	/**
	 * Drops a coin of coinKind into the top area in state 1, with x = 180 + (column-1)*120, so
	 * column 1 is x 180 and column 4 is x 540. velocityX is -0.5 + j/10 - offset/32 with integer
	 * division, so offsets under 32 add nothing; j=7 and offset 40 give -0.8.
	 */
	public int spawnCoinDrop (int column, int offset, int coinKind)
	{
		int index = -1;
		
		for (int i=0;i<pieces.length;i++)
			if (pieces[i].state == 0) 
			{
				index = i;
				break;
			}
		
		boolean recycle = false;
		if (index == -1)
			for (int i=0;i<pieces.length;i++)
			{
				if (pieces[i].state == 6 && pieces[i].mode == 0 && pieces[i].kind == coinKind)
				{
					index = i;
					recycle = true;
					break;
				}
			}
		
		if (index > -1 && (activePieceCount < 384 || recycle))
		{
			int j = MathUtils.random(0, 10);
		
			pieces[index].x = 180 + (column - 1) * 120;
			pieces[index].y = 1750;
			pieces[index].velocityX = -0.5f + j / 10f - (offset / 32);
			pieces[index].velocityY = -1;
			pieces[index].mode = 0;
			pieces[index].subKind = MathUtils.random(0, 1);
			pieces[index].state = 1;
			pieces[index].lane = -1;
			pieces[index].timer = 0;
			pieces[index].angle = MathUtils.random(0, 360);
			pieces[index].spin = offset + MathUtils.random(-5, 5);
			pieces[index].kind = coinKind;
			pieces[index].elapsed = 0;
			
			if (!recycle) 
				if (activePieceCount < 384) 
					activeIndices[activePieceCount++] = index;					
		}
		return recycle ? 1 : 0;
	}
	
	/**
	 * Drops a subKind 5 item in state 11 at the given x; kind 1 on tiers 2, 4, 8 and 9 selects the
	 * second slotImages region, otherwise the first.
	 */
	public int spawnBonusDrop (int x)
	{
		int index = -1;
		
		for (int i=0;i<pieces.length;i++)
			if (pieces[i].state == 0) 
			{
				index = i;
				break;
			}
		
		boolean recycle = false;
		if (index == -1)
			for (int i=0;i<pieces.length;i++)
			{
				if (pieces[i].state == 6 && pieces[i].mode == 0 && pieces[i].kind == tier)
				{
					index = i;
					recycle = true;
					break;
				}
			}
		
		if (index > -1 && (activePieceCount < 384 || recycle))
		{
			MathUtils.random(0, 10);
			float rv = MathUtils.random(-0.5f, 0.5f);
			pieces[index].x = x;
			pieces[index].y = 2000;
			pieces[index].velocityX = rv;
			pieces[index].velocityY = -1;
			pieces[index].mode = 1;
			pieces[index].subKind = 5;
			pieces[index].state = 11;
			pieces[index].lane = 5;
			pieces[index].timer = 0;
			// 340 plus 0..40, wrapped, gives an angle within 20 degrees of 0: 340-359 or 0-20.
			pieces[index].angle = (340 + MathUtils.random(40)) % 360;
			pieces[index].spin = 0;
			if (tier == 2 || tier == 4 || tier == 8 || tier == 9) pieces[index].kind = 1;
			else pieces[index].kind = 0;
			
			if (!recycle) 
				if (activePieceCount < 384) 
					activeIndices[activePieceCount++] = index;
		}
		return recycle ? 1 : 0;
	}
	
	public int spawnPiece (int x, boolean random)
	{
		return spawnPieceInSlot (x, random, -1);
	}
	
	/**
	 * Adds a slot prize. Without stacking it takes forcedSlot or pickFreeSlot; with stacking it
	 * tries pickStackedSlot first. An unforced prize falls from y 2000 in state 11; a forced one
	 * starts at 1842 in state 12, which lands on the line at 1078 and bounces up into state 3. The
	 * highlight is recomputed afterwards.
	 */
	public int spawnPieceInSlot (int x, boolean tryStacking, int forcedSlot)
	{
		int index = -1;
		
		for (int i=0;i<pieces.length;i++)
			if (pieces[i].state == 0) 
			{
				index = i;
				break;
			}
		
		boolean recycle = false;
		if (index == -1)
			for (int i=0;i<pieces.length;i++)
			{
				if (pieces[i].state == 6 && pieces[i].mode == 0 && pieces[i].kind == tier)
				{
					index = i;
					recycle = true;
					break;
				}
			}
		
		if (index > -1 && (activePieceCount < 384 || recycle))
		{
			int slot = -1;
			if (!tryStacking)
			{
				if (forcedSlot == -1)
					slot = pickFreeSlot();
				else slot = forcedSlot;
			}
			else
			{
				slot = pickStackedSlot();
				if (slot == -1)
					slot = pickFreeSlot();
			}
			
			float rv = MathUtils.random(-0.5f, 0.5f);
			pieces[index].x = x;
			if (forcedSlot == -1)
			{
				pieces[index].y = 2000;
				pieces[index].state = 11;
			}
			else
			{
				pieces[index].y = 1842;
				pieces[index].state = 12;
			}
			pieces[index].velocityX = rv;
			pieces[index].velocityY = -1;
			pieces[index].mode = 2;
			pieces[index].subKind = slot;
			pieces[index].lane = 5;
			pieces[index].timer = 0;
			pieces[index].angle = (340 + MathUtils.random(40)) % 360;
			pieces[index].spin = 0;
			pieces[index].kind = MathUtils.random(0, 3);
			
			if (!recycle) 
				activeIndices[activePieceCount++] = index;
			updateHighlight();
		}
		return recycle ? 1 : 0;
	}
	
	// rebuilds the draw order lane by lane, alternating the pairing offset on each call
	public void buildCollisionList()
	{
		// Each call flips the pair parity, so one call compares pairs (0,1),(2,3)... and the next
		// (1,2),(3,4)...; swapping within a pair only when needed makes this an odd-even sort that
		// orders each lane by descending y over several frames.
		activeBuffer = 1 - activeBuffer;
		
		int position = 0;
		// With odd parity, entry 0 has no partner, so it is copied first (if not free) whatever
		// its lane.
		if (activeBuffer == 1 && pieces[activeIndices[0]].state != 0) nextIndices[position++] = activeIndices[0];
		
		// Lanes are emitted from -1 to 5, which groups the rebuilt list by lane; an entry whose
		// lane lies outside that range is not emitted and leaves the list.
		for (int i=-1;i<6;i++)
		{
			for (int j=activeBuffer;j<activePieceCount;j+=2)
			{
				// Entry 383 is the last possible slot and has no partner, so it is emitted alone
				// in its lane.
				if (j == pieces.length - 1 && pieces[activeIndices[j]].state != 0)
				{
					if (pieces[activeIndices[j]].lane == i) nextIndices[position++] = activeIndices[j];
					continue;
				}
				
				// A pair is compared only when both members share lane i; otherwise each member is
				// emitted in its own lane pass.
				if (j + 1 == activePieceCount || pieces[activeIndices[j]].lane != i || pieces[activeIndices[j+1]].lane != i)
				{
					if (pieces[activeIndices[j]].lane == i) nextIndices[position++] = activeIndices[j];
					if (j + 1 != activePieceCount)
					if (pieces[activeIndices[j+1]].lane == i) nextIndices[position++] = activeIndices[j+1]; 
				}
				else if (pieces[activeIndices[j]].y >= pieces[activeIndices[j+1]].y || 
					pieces[activeIndices[j]].state == 6 || pieces[activeIndices[j + 1]].state == 6 || 
					pieces[activeIndices[j]].state == 0 || pieces[activeIndices[j + 1]].state == 0)
				{
					if (pieces[activeIndices[j]].state != 0) nextIndices[position++] = activeIndices[j];
					if (pieces[activeIndices[j+1]].state != 0) nextIndices[position++] = activeIndices[j + 1];
				} else 
				{
					// Swaps the pair when the first has the smaller y, so the piece with larger y
					// comes first; parked (state 6) and free pieces are never swapped.
					nextIndices[position++] = activeIndices[j+1];
					nextIndices[position++] = activeIndices[j]; 
				}
			}
		}
		
		// Free entries caught by the state checks above are not copied back, so activePieceCount
		// can shrink here.
		for (int i=0;i<position;i++)
			activeIndices[i] = nextIndices[i];
		activePieceCount = position;
	}
	
	/**
	 * Tier comes from the level thresholds: levels 0-3 give tier 1, 4-11 tier 2, 12-23 tier 3, and
	 * so on up to tier 9 above 111; for example level 30 gives tier 4. rawLevel is stored before
	 * resetBoard, which reads it, and the return value reports a tier change.
	 */
	boolean setLevel (int level, boolean isNewLevel, int flag)
	{
		allSlotsFilled = false;
		boolean tierChanged;
		
		int newTier;
		
		if (level > 111) newTier = 9;
		else if (level > 87) newTier = 8;
		else if (level > 71) newTier = 7;
		else if (level > 55) newTier = 6;
		else if (level > 39) newTier = 5;
		else if (level > 23) newTier = 4;
		else if (level > 11) newTier = 3;
		else if (level > 3) newTier = 2;
		else newTier = 1;
		
		rawLevel = level;
		
		tierChanged = (newTier != tier);
		tier = newTier;
		
		highlightedSlot = -1;
		slotReady = false;
		
		resetBoard (isNewLevel, flag);
		layoutBoard ();
		
		return tierChanged;
	}
	
	// places the starting coins and the carried-over pieces
	public void layoutBoard ()
	{
		// The do-while steps forward before testing, so the search starts at entry 1; entries with
		// mode other than 0 are skipped, and after resetBoard every mode 0 entry is free. The
		// search stops at 383, so once the pool runs out, later writes all land on entry 383.
		int index = 0;
		do
		{
			index ++;
		} while (pieces[index].mode != 0 && index < 383);
		
		pusherOffset = 0;
		
		// Shelf grid: x 166-542 in steps of 47 (9 columns) by y 974, 1025, 1076 (3 rows) gives 27
		// coins in state 2.
		for (int x=166;x<552;x+=47)
		{
			for (int y=974;y<1078;y+=51)
			{
				pieces[index].x = x;
				pieces[index].y = y;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 0;
				pieces[index].subKind = MathUtils.random(0, 1);
				pieces[index].state = 2;
				pieces[index].lane = 0;
				pieces[index].kind = tier;
				pieces[index].timer = 16;
				pieces[index].angle = MathUtils.random(360);
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
			}
		}
		
		// Bed layer 0: 8 columns (x 166-551, step 55) by 6 rows (y 575-820, step 49) gives 48
		// coins.
		for (int x=166;x<552;x+=55)
		{
			for (int y=575;y<840;y+=49)
			{
				pieces[index].x = x;
				pieces[index].y = y;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 0;
				pieces[index].subKind = MathUtils.random(0, 1);
				pieces[index].state = 4;
				pieces[index].lane = 0;
				pieces[index].kind = tier;
				pieces[index].timer = 16;
				pieces[index].angle = MathUtils.random(360);
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
			}
		}
		
		// Layer 1 is offset by 25 in both x and y from layer 0: 7 columns by 5 rows gives 35
		// coins, stacked in the gaps below.
		for (int x=191;x<527;x+=55)
		{
			for (int y=600;y<840;y+=49)
			{
				pieces[index].x = x;
				pieces[index].y = y;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 0;
				pieces[index].subKind = MathUtils.random(0, 1);
				pieces[index].state = 4;
				pieces[index].lane = 1;
				pieces[index].kind = tier;
				pieces[index].timer = 16;
				pieces[index].angle = MathUtils.random(360);
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
			}
		}
		
		// Layer 2 is offset by another 25 or so: 6 columns by 5 rows gives 30, for 140 starting
		// coins in all.
		for (int x=217;x<501;x+=55)
		{
			for (int y=625;y<840;y+=49)
			{
				pieces[index].x = x;
				pieces[index].y = y;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 0;
				pieces[index].subKind = MathUtils.random(0, 1);
				pieces[index].state = 4;
				pieces[index].lane = 2;
				pieces[index].kind = tier;
				pieces[index].timer = 16;
				pieces[index].angle = MathUtils.random(360);
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
			}
		}
		
		if (counts.movingTypeTwo > 0)
		{
			// Spreads n pieces across 220 px from x 220: n=3 gives spacing 110 and positions 220,
			// 330, 440; n=1 adds the spacing once first, giving 431 here and 329 for the other
			// groups. Each position gets 0-51 px of random jitter.
			int spacing = counts.movingTypeTwo > 1 ? 220 / (counts.movingTypeTwo - 1) : 211;
			int position = 220;
			for (int n=0;n<counts.movingTypeTwo;n++)
			{
				if (counts.movingTypeTwo == 1) position += spacing;
				pieces[index].x = position + MathUtils.random(51);
				pieces[index].y = MathUtils.random(51) + 1006;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 2;
				pieces[index].state = 2;
				pieces[index].lane = 1;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.movingTypeOne > 0)
		{
			int spacing = counts.movingTypeOne > 1 ? 220 / (counts.movingTypeOne - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.movingTypeOne;n++)
			{
				if (counts.movingTypeOne == 1) position += spacing;
				pieces[index].x = position + MathUtils.random(51);
				pieces[index].y = MathUtils.random(51) + 1002;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 1;
				pieces[index].state = 2;
				pieces[index].lane = 1;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.staticTypeZero > 0)
		{
			int spacing = counts.staticTypeZero > 1 ? 220 / (counts.staticTypeZero - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.staticTypeZero;n++)
			{
				if (counts.staticTypeZero == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 1002;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 0;
				pieces[index].state = 2;
				pieces[index].lane = 1;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.movingSideCount > 0)
		{
			int spacing = counts.movingSideCount > 1 ? 220 / (counts.movingSideCount - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.movingSideCount;n++)
			{
				if (counts.movingSideCount == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 1004;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 0;
				pieces[index].subKind = MathUtils.random(0, 1);
				pieces[index].state = 2;
				pieces[index].lane = 1;
				pieces[index].kind = tier + 1;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.settledTypeTwo > 0)
		{
			int spacing = counts.settledTypeTwo > 1 ? 220 / (counts.settledTypeTwo - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.settledTypeTwo;n++)
			{
				if (counts.settledTypeTwo == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 740;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 2;
				pieces[index].state = 4;
				pieces[index].lane = 4;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.settledTypeOne > 0)
		{
			int spacing = counts.settledTypeOne > 1 ? 220 / (counts.settledTypeOne - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.settledTypeOne;n++)
			{
				if (counts.settledTypeOne == 1) position += spacing;
				pieces[index].x = position + MathUtils.random(51);
				pieces[index].y = MathUtils.random(51) + 730;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 1;
				pieces[index].state = 4;
				pieces[index].lane = 4;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.settledTypeZero > 0)
		{
			int spacing = counts.settledTypeZero > 1 ? 220 / (counts.settledTypeZero - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.settledTypeZero;n++)
			{
				if (counts.settledTypeZero == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 730;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 0;
				pieces[index].state = 4;
				pieces[index].lane = 4;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.settledSideCount > 0)
		{
			int spacing = counts.settledSideCount > 1 ? 220 / (counts.settledSideCount - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.settledSideCount;n++)
			{
				if (counts.settledSideCount == 1) position += spacing;
				pieces[index].x = position + MathUtils.random(51);
				pieces[index].y = MathUtils.random(51) + 710;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 0;
				pieces[index].subKind = MathUtils.random(0, 1);
				pieces[index].state = 4;
				pieces[index].lane = 3;
				pieces[index].kind = tier + 1;
				pieces[index].timer = 16;
				pieces[index].angle = 0;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.bonusKind > 0)
		{
			pieces[index].x = 335;
			pieces[index].y = MathUtils.random(51) + 720;
			pieces[index].velocityX = 0;
			pieces[index].velocityY = 0;
			pieces[index].mode = 1;
			pieces[index].subKind = 6;
			pieces[index].state = 4;
			pieces[index].lane = 5;
			pieces[index].kind = counts.bonusKind;
			pieces[index].timer = 16;
			pieces[index].angle = 0;
			if (index < 383)
			{
				do
				{
					index ++;
				} while (pieces[index].mode != 0 && index < 383);
			}
		}
		
		// Slot prizes fill five x positions per row (offsets 0, 269, 109, 29, 189); after every
		// fifth prize y rises by 51 and x shifts by the spacing. A single prize sits at 220 + 169
		// = 389; two sit at 220 and 489.
		int slotTotal = 0;
		for (int s=0;s<8;s++)
			slotTotal += counts.slotCounts[s];
		int slotSpacing = slotTotal > 1 ? 25 : 169;
		int slotX = 220;
		int slotY = 730;
		int column = 0;
		for (int s=0;s<8;s++)
		{
			if (counts.slotCounts[s] > 0)
			{
				for (int n=0;n<counts.slotCounts[s];n++)
				{
					if (slotTotal == 1) slotX += slotSpacing;
					if (column == 0) pieces[index].x = slotX;
					else if (column == 1) pieces[index].x = slotX + 269;
					else if (column == 2) pieces[index].x = slotX + 109;
					else if (column == 3) pieces[index].x = slotX + 29;
					else pieces[index].x = slotX + 189;
					pieces[index].y = slotY;
					pieces[index].velocityX = 0;
					pieces[index].velocityY = 0;
					pieces[index].mode = 2;
					pieces[index].subKind = toPieceSlot(s);
					pieces[index].state = 4;
					pieces[index].lane = 5;
					pieces[index].timer = 0;
					pieces[index].angle = (MathUtils.random(20) + 350) % 360;
					pieces[index].kind = MathUtils.random(0, 3);
					if (index < 383)
					{
						do
						{
							index ++;
						} while (pieces[index].mode != 0 && index < 383);
					}
					if (++column == 5)
					{
						slotY += 51;
						slotX += slotSpacing;
						column = 0;
					}
				}
			}
		}
		
		if (counts.chestCount > 0)
		{
			int spacing = counts.chestCount > 1 ? 220 / (counts.chestCount - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.chestCount;n++)
			{
				if (counts.chestCount == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 700;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 3;
				pieces[index].state = 4;
				pieces[index].lane = 5;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				// spawnTotal counts each chest, subKind 4 and subKind 5 item placed, as
				// updatePhysics does when it creates them.
				spawnTotal ++;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.typeFourCount > 0)
		{
			int spacing = counts.typeFourCount > 1 ? 220 / (counts.typeFourCount - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.typeFourCount;n++)
			{
				if (counts.typeFourCount == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 700;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 4;
				pieces[index].state = 4;
				pieces[index].lane = 5;
				pieces[index].kind = 0;
				pieces[index].timer = 16;
				spawnTotal ++;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		if (counts.typeFiveCount > 0)
		{
			int spacing = counts.typeFiveCount > 1 ? 220 / (counts.typeFiveCount - 1) : 109;
			int position = 220;
			for (int n=0;n<counts.typeFiveCount;n++)
			{
				if (counts.typeFiveCount == 1) position += spacing;
				pieces[index].x = MathUtils.random(51) + position;
				pieces[index].y = MathUtils.random(51) + 700;
				pieces[index].velocityX = 0;
				pieces[index].velocityY = 0;
				pieces[index].mode = 1;
				pieces[index].subKind = 5;
				pieces[index].state = 4;
				pieces[index].lane = 5;
				if (tier == 2 || tier == 4 || tier == 8 || tier == 9) pieces[index].kind = 1;
				else pieces[index].kind = 0;
				pieces[index].timer = 16;
				spawnTotal ++;
				if (index < 383)
				{
					do
					{
						index ++;
					} while (pieces[index].mode != 0 && index < 383);
				}
				position += spacing;
			}
		}
		
		// Rebuilds the active list from scratch, listing every non-free entry from 383 down to 0;
		// buildCollisionList regroups it by lane over later calls.
		activePieceCount = 0;
		for (int i=383;i>-1;i--)
			if (pieces[i].state != 0)
				activeIndices[activePieceCount++] = i;
	}
		
	/**
	 * Also refreshes allSlotsFilled; a column claimed by a flying prize (-2) counts as not filled.
	 */
	public int countFilledSlots()
	{
		allSlotsFilled = true;
		int result = 0;
		for (int i=0;i<8;i++)
		{
			if (slotStates[i] < 1) allSlotsFilled = false;
			else result ++;
		}
		return result;
	}
	
	/**
	 * Rank by the slot id s: s+1 a multiple of 7 gives 1; from rawLevel 2, a multiple of 9 gives
	 * 2; from rawLevel 8, s+10 a multiple of 11 gives 3, with later rules winning. Slot 62 (63 =
	 * 7*9) has rank 2; slot 1 (11) has rank 3 past level 7.
	 */
	public int slotRank (int s)
	{
		int rank = (s + 1) % 7 == 0 ? 1 : 0;
		if (rawLevel > 1) rank = (s + 1) % 9 == 0 ? 2 : rank;
		if (rawLevel > 7) rank = (s + 10) % 11 == 0 ? 3 : rank;
		
		return rank;
	}
	
	/**
	 * Values coins sitting in or heading to the front (states 5, 6, 8, 10): 1 for the current
	 * tier, 5 for tier+1, 0 for others. When the flag is true, each counted coin is also freed;
	 * for example three tier coins and two tier+1 coins return 13.
	 */
	public int collectPoints (boolean onlyCount)
	{
		int result = 0;
		for (int i=0;i<pieces.length;i++)
		{
			if (pieces[i].mode == 0 && (pieces[i].state == 6 || pieces[i].state == 5 || pieces[i].state == 8 || pieces[i].state == 10))
			{
				if (pieces[i].kind == tier) result ++;
				else if (pieces[i].kind == tier + 1) result += 5;
				if (onlyCount) pieces[i].state = 0;
			}
		}
		ballLost = false;
		return result;
	}
	
	/**
	 * Sends every coin and slot prize in state 5 or 6 flying (state 8) at speed 8. A coin aims at
	 * (580, 495). A prize whose column is still open claims it with -2 and aims at its side frame
	 * (x -8 for columns 0-3, 624 for 4-7, y 1060 - row*115); otherwise it takes the next tray cell
	 * and stores that cell index in lane.
	 */
	public void aimPiecesToSlots ()
	{
		int offset = 0, rowWrap = 0;
		for (int i=0;i<pieces.length;i++)
		{
			if (pieces[i].state == 0) 
				continue;
			if (pieces[i].mode == 1) continue;
			if (pieces[i].state == 6 || pieces[i].state == 5) 
			{
				if (pieces[i].mode == 2)
				{
					boolean set = false;
					offset = slotColumn(pieces[i].subKind);
					if (offset >= 0 && slotStates[offset] < 1 && slotStates[offset] > -2)
					{
						set = true;
						slotStates[offset] = -2;
						if (offset < 4)
						{
							rowWrap = 1060 - (int)pieces[i].y - offset * 115;
							offset = -8 - (int)pieces[i].x;
						}
						else
						{
							rowWrap = 1060 - (int)pieces[i].y - (offset - 4) * 115;
							offset = 624 - (int)pieces[i].x;
						}
					}
					if (!set)
					{
						offset = 122 + 98 * (bonusCursor % 5);
						rowWrap = 1190;
						offset = offset - (int)pieces[i].x;
						rowWrap = rowWrap - (int)pieces[i].y;
						pieces[i].lane = (bonusCursor % 5);
						bonusCursor ++;
					}
				} else {
					offset = 580 - (int)pieces[i].x;
					rowWrap = 495 - (int)pieces[i].y;
				}
				
				// Normalises the offset to length 8: a prize at (300, 100) bound for column 2 has
				// offset (-308, 730), length about 792, so velocity is about (-3.11, 7.37).
				float off = MathUtil.distance(offset, rowWrap);
				float ofx = off != 0 ? offset / off : 1;
				float ofy = off != 0 ? rowWrap / off : 1;
				
				pieces[i].velocityX = ofx * 8;
				pieces[i].velocityY = ofy * 8;
				pieces[i].state = 8;
			}
		}
	}
	
	/**
	 * Pointer hit test in board coordinates (pointer y + 588): the piece must lie within 32 px
	 * horizontally and have its y above the pointer by less than 32. A hit turns the piece into an
	 * item on the shelf at (360, 1200), plays sound 0, and sets scored for this frame.
	 */
	public void tryCollect (BoardPiece p, int x, int y, int type, int hideSpecial)
	{
		y += 588;
		if (p.x + 32 > x && p.x - 32 < x && p.y > y && p.y - 32 < y)
		{
			p.x = 360;
			p.y = 1200;
			p.velocityX = 0;
			p.velocityY = 0;
			p.spin = 0;
			// Pointer type 4 on a tier+1 coin yields subKind 1. Type 4 on other pieces yields
			// subKind 0 with a 1 in 9 chance (random(8) spans 0-8) when hideSpecial is 0,
			// otherwise 1. Any other type yields subKind 2.
			if (type == 4 && p.kind == tier + 1) 
			{
				p.mode = 1;
				p.subKind = 1;
				p.kind = 0;
			} else {
				p.mode = 1;
				p.kind = 0;
				if (type == 4)
					if (MathUtils.random(8) == 1 && hideSpecial == 0)
						p.subKind = 0;
					else p.subKind = 1;
				else p.subKind = 2;
			}
			p.lane = 1;
			p.state = 2;
			scored = true;
			
			if (soundVolume > 0) lastSoundId = sounds[0].play(0.1f * soundVolume);
		 
			if (trackStats) 
			{
				trackedHits ++;
				trackedTotal ++;
			}
		}
	}
		
	/**
	 * Resolves at most one overlap with another falling piece (state 1) per call. Pieces closer
	 * than 43 px (1849 = 43 squared) are placed 22 px either side of their midpoint, and 1/64 of
	 * that push is added to their velocities. The y push applies only when the other piece is
	 * above yLimit, both are then kept at or above yLimit, and both spins are quartered.
	 */
	public void separatePieces (BoardPiece p, int yLimit)
	{
		for (int j=0;j<activePieceCount;j++)
		{
			if (pieces[activeIndices[j]].state != 1) continue;
			if (p == pieces[activeIndices[j]]) continue;
			if (!(p.x + 25 > pieces[activeIndices[j]].x - 25 && p.x - 25 < pieces[activeIndices[j]].x + 25)) continue;
			if (!(p.y + 25 > pieces[activeIndices[j]].y - 25 && p.y - 25 < pieces[activeIndices[j]].y + 25)) continue;
			
			float dsq = MathUtil.distanceSquared (Math.abs(pieces[activeIndices[j]].x - p.x), Math.abs(pieces[activeIndices[j]].y - p.y));
			if (dsq < 1849) 
			{
				float angle = MathUtil.angle(pieces[activeIndices[j]].x - p.x, pieces[activeIndices[j]].y - p.y);
				float midx = p.x + MathUtil.offsetX(angle, (float)(Math.sqrt(dsq)/2));
				float midy = p.y + MathUtil.offsetY(angle, (float)(Math.sqrt(dsq)/2));
				float dx = MathUtil.offsetX(angle, 22);
				float dy = MathUtil.offsetY(angle, 22);
				p.x = midx - dx;
				p.velocityX -= dx / 64f;
				if (pieces[activeIndices[j]].y > yLimit) {
					p.y = midy - dy;
					p.velocityY -= dy / 64f;
				}
				dx = MathUtil.offsetX(angle, 22);
				dy = MathUtil.offsetY(angle, 22);
				pieces[activeIndices[j]].x = midx + dx;
				pieces[activeIndices[j]].velocityX += dx / 64f;
				if (pieces[activeIndices[j]].y > yLimit) {
					pieces[activeIndices[j]].y = midy + dy;
					pieces[activeIndices[j]].velocityY += dy / 64f;
				}
				if (p.y < yLimit) p.y = yLimit;
				if (pieces[activeIndices[j]].y < yLimit) pieces[activeIndices[j]].y = yLimit;
				p.spin /= 4;
				pieces[activeIndices[j]].spin /= 4;
				return;
			}
		}
	}

	/**
	 * Bounces a falling piece off an obstacle point at (pusherX, pusherY + 600) when the two are
	 * within 30 px. The piece is moved to 32 px from the point along the MathUtil.angle direction
	 * plus up to 2 degrees of random fuzz, and its speed drops to a third of the old magnitude
	 * along that angle. Returns true on contact, so the caller skips separatePieces.
	 */
	public boolean bumpFromPusher (int pusherX, int pusherY, float changeX, BoardPiece p)
	{
		pusherY += 600;
		if (pusherX > p.x - 32 && pusherX < p.x + 32 && pusherY > p.y - 32 && pusherY < p.y + 32)
		{
			float velocity = Math.abs(p.velocityY) + Math.abs(p.velocityX);
			float dx = p.x - pusherX;
			float dy = p.y - pusherY;
			float dsq = MathUtil.distanceSquared (Math.abs(dx), Math.abs(dy));
			if (dsq < 900)
			{
				float randomFuzz = MathUtils.random(-2, 2);
				float angle = MathUtil.angle(dx, dy);
				angle += randomFuzz;
				p.x = pusherX + MathUtil.offsetX(angle, 32);
				p.y = pusherY + MathUtil.offsetY(angle, 32);
				p.spin /= 4;
				
				float fx = p.velocityX;
				float fy = p.velocityY;
				// Turns the incoming direction into a spin term limited to (-90, 90); bias pulls
				// the bounce angle toward 94 or 86 degrees, so pieces do not balance on top of a
				// point.
				float speed = 360 - MathUtil.angle ((int)fx, (int)fy) - 90;
				if (speed >= 90 || speed <= -90) speed = 0;
				float bias = 0;
				if (angle > 10 && angle < 90) bias = (90+4) - angle;
				else if (angle >= 90 && angle < 170) bias = (90-4) - angle;
				angle += p.spin;
				p.spin -= (speed + bias) / 8;
				
				float known = MathUtil.distance(Math.abs(p.velocityX), Math.abs(p.velocityY)) / 3;
				p.velocityX = MathUtil.offsetX(angle, known);
				// Keeps a minimum sideways speed of 0.5 so a bounced piece cannot stall at
				// horizontal velocity near 0.
				if (p.velocityX > 0 && p.velocityX < 0.5) p.velocityX = 0.5f;
				if (p.velocityX < 0 && p.velocityX > -0.5) p.velocityX = -0.5f;
				p.velocityY = MathUtil.offsetY(angle, known);
				if (changeX != 0f)
				{
					if (angle > 0f && angle < 90f)
					{
						if (changeX < 0f) p.velocityX += changeX + 1f;
					}
					else if (angle > 90f && angle < 180f)
					{
						if (changeX > 0f) p.velocityX += changeX - 1f;
					}
				}

				if (velocity > 3) 
				{
					// Pitch is (y + 40)/400 + 1 in the obstacle's original coordinates; an
					// obstacle at y 760 gives 3. The sound plays only when the piece hit with |vx|
					// + |vy| above 3.
					pusherY -= 560;
					float pan = (float)pusherY / 400 + 1;
					if (soundVolume > 0) 
					{
						lastSoundId = sounds[1].play(0.1f * soundVolume);
						sounds[1].setPitch(lastSoundId, pan);
					}
				}
				
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps a column in the current row to a slot id: row 2, column 3 gives 11.
	 */
	public int toPieceSlot (int s)
	{
		return (row - 1) * 8 + s;
	}
	
	/**
	 * Inverse of toPieceSlot: with row 2, slot 11 gives column 3 and slot 5 gives -1 because it
	 * lies in another row.
	 */
	public int slotColumn (int s)
	{
		int column = ((s % 8) );
		int slotRow = (s / 8) + 1;
		if (slotRow != row) column = -1;
		return column;
	}
	
	/**
	 * Returns 0 for slots outside the current row, 1 for a column that is claimed or filled, and
	 * otherwise the number of active slot prizes with that slot id.
	 */
	public int countSlotPieces (int slot)
	{
		// check for filled slot
		int column = slotColumn (slot);
		if (column < 0) return 0;
		if (slotStates[column] != 0) return 1;
		
		int total = 0;
		for (int i=0;i<pieces.length;i++)
			if (pieces[i].state != 0) 
				if (pieces[i].mode == 2 && pieces[i].subKind == slot)
					total ++;
		
		return total;
	}
	
	public int countBonusPieces ()
	{
		int result = 0;
		for (int i=0;i<pieces.length;i++)
			if (pieces[i].state == 6 || pieces[i].state == 5 || pieces[i].state == 8 || pieces[i].state == 10)
				result ++;
		
		return result;
	}
	
	/**
	 * After more than 20 deliveries with no ready slot, takes the first column, in order, that is
	 * fully unlocked (state 2) and has no prize. Otherwise it draws random columns until one is
	 * unlocked and is not the highlighted ready slot; the loop has no other exit.
	 */
	public int pickFreeSlot ()
	{
		if (deliveredCount > 20 && !slotReady)
		{
			for (int i=0;i<8;i++)
			{
				int slot = toPieceSlot (i);
				if (unlockState(slot) != 2) continue;
				if (countSlotPieces (slot) == 0)
					return slot;
			}
		}
		
		for (;;)
		{
			int slot = toPieceSlot (MathUtils.random(0, 7));
			if (unlockState(slot) != 0 && 
				(highlightedSlot != slot || !slotReady)) 
				return slot;
		}
	}
	
	/**
	 * Among empty slots of rank 2 or 3, keeps the first found and replaces it with each later one
	 * at a 1 in 3 chance (random(2) spans 0-2); returns -1 when none qualify.
	 */
	public int pickStackedSlot ()
	{
		int slot = -1;
		
		for (int i=0;i<8;i++)
		{
			int candidate = toPieceSlot (i);
			if (slotRank (candidate) > 1 && countSlotPieces (candidate) == 0)
				if (slot <= -1 || MathUtils.random(2) == 1) slot = candidate;
		}
		
		return slot;
	}
	
	/**
	 * Delivery thresholds follow the same divisibility as slotRank: 10 for rank 1, 25 for rank 2,
	 * 40 for rank 3, and 0 otherwise. Returns 0 below the threshold, 2 at threshold + 10 once more
	 * than 20 are delivered, else 1; a rank 2 slot is 1 at 30 deliveries and 2 at 35.
	 */
	public int unlockState (int s)
	{
		int min = 0;
		s += 1;
		if (s % 7 == 0) min = 10;
		if (rawLevel > 1) if (s % 9 == 0) min = 25;
		if (rawLevel > 7) if ((s + 9) % 11 == 0) min = 40;
		if (deliveredCount >= min)
		{
			if (deliveredCount >= min + 10 && deliveredCount > 20) return 2;
			else return 1;
		} else return 0;
	}
	
	/**
	 * Advances every pool entry by one frame and returns the points from coins reaching the
	 * collection point (1 per tier coin, 5 for others). power is the pusher's signed movement;
	 * prizes are obstacle points; the pointer arguments drive tryCollect; mouseX catches pieces at
	 * the front; canDrop disables the flippers, side-wall timing and obstacle checks.
	 */
	public int updatePhysics (float power, float deltaTime, LevelLoader.PrizeSlot [] prizes, 
		int prizeCount, int mouseX, int pointerX, int pointerY, int pointerKind, 
		LevelLoader.Flipper leftFlipper, LevelLoader.Flipper rightFlipper, float flickerTimer, 
		boolean canDrop, int hideSpecial, int hideBonus, Settings settings)
	{
		frameTimer += deltaTime;
		if (frameTimer > 0.01) frameTimer = 0;
		
		anyMoving = false;
		scored = false;
		slidingCount = 0;
		// -1 while the pusher moves backward; falling pieces can only settle onto the shelf then.
		int dir = power < 0 ? -1 : 1;
		
		// Caps the step at 0.2 s, so one long frame moves a piece at most 10 times its velocity.
		if (deltaTime > 1/5f) deltaTime = 1/5f;
		
		// Side walls sink at 20 units/s while the timer runs (26 to 0 in 1.3 s), and the status
		// text is set once the timer runs out. Afterwards the level climbs back to 26 at the same
		// rate.
		if (!canDrop)
		{
			if (sideWallTimer > 0)
			{
				if (sideWallLevel > 0 && (sideWallLevel = sideWallLevel - deltaTime * 20) < 0) sideWallLevel = 0;
				if ((sideWallTimer = sideWallTimer - deltaTime) < 0) 
				{
					sideWallTimer = 0;
					statusText = "Side Walls\nExpired";
				}
			}
			else if (sideWallLevel < 26)
			{
				 if ((sideWallLevel = sideWallLevel + deltaTime * 20) > 26) 
					 sideWallLevel = 26;
			}
		}
		
		int returned = 0;
		
		for (int i=0;i<384;i++)
		{
			if (pieces[i].state == 0) continue;
			
			// Every active state first moves by velocity * 50 * dt; shelf and bed pieces then lose
			// their velocity, so they move only by the explicit rules below.
			pieces[i].prevY = pieces[i].y;
			pieces[i].prevX = pieces[i].x;
			pieces[i].y += pieces[i].velocityY * (deltaTime * 50);
			pieces[i].x += pieces[i].velocityX * (deltaTime * 50);
			if (pieces[i].state == 2 || pieces[i].state == 4) {
				pieces[i].velocityY = 0;
				pieces[i].velocityX = 0;
			}
			
			// Spin is applied only on tick frames, and slot prizes keep their angle.
			if (frameTimer == 0 && pieces[i].mode != 2) 
				pieces[i].angle += pieces[i].spin;
			
			switch (pieces[i].state)
			{
				// Top area: gravity of 24/s applies above the floor at y 1221, and a piece kept up
				// for over 20 s triggers an unlock.
				case 1:
					anyMoving = true;
					if (pieces[i].y > 1221)
					{
						pieces[i].velocityY -= 24 * deltaTime;
						if ((pieces[i].elapsed += deltaTime) > 20)
						{
							achievements.unlockAchievement("achievement_flippin_amazing");
							pieces[i].elapsed = 0;
						}
					}
					// Landing on the floor stops a slow piece (vy above -0.2) and otherwise
					// bounces it up at a quarter of its speed.
					if (pieces[i].y < 1221)
					{
						pieces[i].y = 1221;
						if (pieces[i].velocityY > -0.2) pieces[i].velocityY = 0;
						else pieces[i].velocityY = 0 - pieces[i].velocityY / 4;
					}
					
					if (frameTimer == 0)
					{
						int minX = 92;
						int maxX = 628;
						int minY;
						int maxY;
						
						// An active left flipper raises the corner to 1342. While held at rest, a
						// piece in the band 1253-1334 left of x 168 is set to 1334 and bounced.
						// While it swings, the piece is launched with vx = (x-92)/6 and vy = 26 -
						// vx; x 140 gives (8, 18).
						if (leftFlipper.active > 0 && !canDrop)
						{
							minY = 1342;
							if (leftFlipper.holdTimer > 0) 
							{
								if (leftFlipper.position == 0)
								{
									if (pieces[i].y > 1320 - 67 && pieces[i].y <= 1334 && pieces[i].x < 92 + 76)
									{
										pieces[i].y = 1334;
										pieces[i].velocityY = 0 - pieces[i].velocityY / 2;
										pieces[i].spin = 0 - pieces[i].velocityX * 2;
									}
								}
								else
								{
									if (pieces[i].y > 1320 - 67 && pieces[i].y < 1342 - (int)(leftFlipper.position * 1.0f))
									{
										if (pieces[i].x < 92 + 76)
										{
											pieces[i].y = 1334;
											pieces[i].velocityX = (pieces[i].x - 92) / 6;
											pieces[i].velocityY = 26 - pieces[i].velocityX;
										}
									}
								}
							}
							else if (leftFlipper.autoReturn && leftFlipper.holdTimer == 0)
							{
								if (pieces[i].y <= 1326 && pieces[i].y > 1326 - 60)
									if (pieces[i].x < 92 + 76)
										leftFlipper.holdTimer = 100;
							}
						}
						else minY = 1320;
						
						if (rightFlipper.active > 0 && !canDrop)
						{
							maxY = 1342;
							if (rightFlipper.holdTimer > 0) 
							{
								if (rightFlipper.position == 0)
								{
									if (pieces[i].y > 1320 - 67 && pieces[i].y <= 1334 && pieces[i].x > 628 - 76)
									{
										pieces[i].y = 1334;
										pieces[i].velocityY = 0 - pieces[i].velocityY / 2;
										pieces[i].spin = 0 - pieces[i].velocityX * 2;
									}
								}
								else
								{
									if (pieces[i].y > 1320 - 67 && pieces[i].y < 1342 - (int)(rightFlipper.position * 1.0f))
									{
										if (pieces[i].x > 628 - 76)
										{
											pieces[i].y = 1334;
											pieces[i].velocityX = (pieces[i].x - 628) / 6;
											pieces[i].velocityY = 26 + pieces[i].velocityX;
										}
									}
								}
							}
							else if (rightFlipper.autoReturn && rightFlipper.holdTimer == 0)
							{
								if (pieces[i].y <= 1326 && pieces[i].y > 1326 - 60)
									if (pieces[i].x > 628 - 76)
										rightFlipper.holdTimer = 100;
							}
						}
						else maxY = 1320;
						
						// Within 60 px below a corner the wall slopes in by one px per px: with
						// minY 1320 and y 1290, minX is 122; lower down the wall stands at 152 (or
						// 568 on the right).
						if (pieces[i].y < minY) {
							if (pieces[i].y > minY - 60)
								minX = (int)(92 + (minY - pieces[i].y));
							else minX = 152;
						}
						if (pieces[i].y < maxY) {
							if (pieces[i].y > maxY - 60)
								maxX = (int)(628 - (maxY - pieces[i].y));
							else maxX = 568;
						}
						// On a slope the velocity components are swapped and halved, turning the
						// bounce by 90 degrees and adding spin; on a straight wall vx is reversed
						// and halved.
						if (pieces[i].x < minX) {
							pieces[i].x = minX + 1;
							if (pieces[i].y < minY && pieces[i].y > minY - 60)
							{
								float oldVelocityY = pieces[i].velocityY;
								pieces[i].spin += (oldVelocityY * 0.8f) * (deltaTime * 20);
								pieces[i].spin -= (pieces[i].velocityX / 2) * (deltaTime * 20);
								pieces[i].velocityY = 0 - pieces[i].velocityX / 2;
								pieces[i].velocityX = 0 - oldVelocityY / 2;
							}
							else if (pieces[i].velocityX < 0)
							{
								pieces[i].velocityX = 0 - pieces[i].velocityX / 2;
								pieces[i].spin = (pieces[i].spin / 2) * (deltaTime * 20);
							}
						}
						else if (pieces[i].x > maxX) {
							pieces[i].x = maxX - 1;
							if (pieces[i].y < maxY && pieces[i].y > maxY - 60)
							{
								float oldVelocityY = pieces[i].velocityY;
								pieces[i].spin -= (oldVelocityY * 0.8f) * (deltaTime * 20);
								pieces[i].spin -= (pieces[i].velocityX / 2) * (deltaTime * 20);
								pieces[i].velocityY = pieces[i].velocityX / 2;
								pieces[i].velocityX = oldVelocityY / 2;
							}
							else if (pieces[i].velocityX > 0)
							{
								pieces[i].velocityX = 0 - pieces[i].velocityX / 2;
								pieces[i].spin = (pieces[i].spin / 2) * (deltaTime * 20);
							}
						}
					}
					
					boolean hit = false;
					// Obstacle bounces come first; separatePieces runs only if no obstacle was hit
					// this frame, then the pointer gets its chance to collect.
					if (!canDrop) 
					{
						for (int j=0;j<prizeCount;j++)
						{
							float off = prizes[j].xDist / 90f;
							if (flickerTimer < 120f) off = 0 - off;
							if (bumpFromPusher (prizes[j].x, prizes[j].y, off, pieces[i]))
							{
								hit = true;
								prizes[j].glow = 10.0f;
								if (pieces[i].y <= 1221)
								{
									pieces[i].y = 1221;
									pieces[i].spin = 0;
									pieces[i].velocityY = 0;
									if (pieces[i].velocityX > -1f && pieces[i].velocityX < 1f)
										pieces[i].velocityX = 0;
								}
							}
						}
						if (!hit) separatePieces (pieces[i], 1221);
						tryCollect (pieces[i], pointerX, pointerY, pointerKind, hideSpecial);
					}
					
					// Near the floor, a piece meeting a shelf piece within 47 px lands on it when
					// falling faster than 1, |vx| is under 8 and the pusher is not retreating:
					// coins take the lane above (capped at 3), items 0-2 take lane 4, other items
					// and prizes take lane 5. Otherwise the shelf piece is pushed down to 1221 -
					// (51 - |dx|), so dx 20 gives 1190.
					if (pieces[i].y <= 1272)
					{
						for (int j=0;j<pieces.length;j++)
							if (pieces[j].state == 2)
								if (pieces[i].x + 25 > pieces[j].x - 25 && pieces[i].x - 25 < pieces[j].x + 25)
									if (pieces[i].y + 25 > pieces[j].y - 25 && pieces[i].y - 25 < pieces[j].y + 25)
									{
										float d = MathUtil.distanceSquared(Math.abs(pieces[j].x - pieces[i].x), Math.abs(pieces[j].y - pieces[i].y));
										if (d < 47 * 47)
										{
											if (pieces[i].velocityY < -1 && Math.abs(pieces[i].velocityX) < 8 && dir >= 0) 
											{
												if (pieces[i].mode == 1 && (pieces[i].subKind == 2 || pieces[i].subKind == 0 || pieces[i].subKind == 1)) pieces[i].lane = 4;
												else if (pieces[i].mode == 2 || pieces[i].mode == 1) pieces[i].lane = 5;
												else
												{
													pieces[i].lane = pieces[j].lane + 1;
													if (pieces[i].lane > 3) pieces[i].lane = 3;
												}
												if (pieces[i].velocityY < -5 && soundVolume > 0) 
													lastSoundId = sounds[2].play(0.1f * soundVolume);
												pieces[i].velocityY = 0;
												pieces[i].velocityX = 0;
												pieces[i].spin = 0;
											}
											else
											{
												float h = 1221 - (51 - Math.abs(pieces[j].x - pieces[i].x));
												if (pieces[j].y > h) pieces[j].y = h;
											}
										}
									}
						
						// Reaching the floor while moving down stops the fall and turns a third of
						// the remaining sideways speed into spin.
						if (pieces[i].y <= 1221 && pieces[i].velocityY < 0)
						{
							pieces[i].spin = ((pieces[i].spin / 3) + (0 - pieces[i].velocityX / 3)) * (deltaTime * 20);
							pieces[i].velocityY = 0;
							pieces[i].y = 1221;
							if (0f < -3f) settings.startVibration (10);
						}
					}
					
					// On ticks spin decays by 0.1, and by 0.2 more on the floor, where velocityX
					// is nudged 0.2 toward -spin/2 so sliding and spinning converge like rolling.
					if (frameTimer == 0)
					{
						if (pieces[i].spin > 0.1) pieces[i].spin -= 0.1;
						else if (pieces[i].spin < -0.1) pieces[i].spin += 0.1;
						else pieces[i].spin = 0;
						if (pieces[i].timer > 0) pieces[i].timer -= 1;
						
						if (pieces[i].y <= 1221)
						{
							if (pieces[i].spin > 0.2) pieces[i].spin -= 0.2;
							else if (pieces[i].spin < -0.2) pieces[i].spin += 0.2;
							else pieces[i].spin = 0;
							
							if (pieces[i].velocityX < 0 - pieces[i].spin / 2) 
							{
								pieces[i].velocityX += 0.2f;
								pieces[i].spin += 0.1f;
							} else if (pieces[i].velocityX > 0 - pieces[i].spin / 2) 
							{
								pieces[i].velocityX -= 0.2f;
								pieces[i].spin -= 0.1f;
							}
							
							if (pieces[i].spin < 0 && pieces[i].spin > 0 - pieces[i].velocityX * 2)
							{
								pieces[i].spin = 0 - pieces[i].velocityX * 2;
							}
							else if (pieces[i].spin > 0 && pieces[i].spin < 0 - pieces[i].velocityX * 2)
							{
								pieces[i].spin = 0 - pieces[i].velocityX * 2;
							}
							
							// While the pusher retreats, a piece whose spin has settled within
							// ±0.2 joins the shelf (state 2, raised 12 px); a still-spinning one
							// sinks 0.2 px. When the pusher advances, pieces drift back up to
							// 1221.
							if (dir < 0) 
							{
								if (pieces[i].spin < -0.2 || pieces[i].spin > 0.2)
								{
									pieces[i].y -= 0.2f;
									pieces[i].velocityY = 0;
								}
								else
								{
									pieces[i].state = 2;
									pieces[i].y += 12;
									pieces[i].velocityX = 0;
									pieces[i].elapsed = 0;
									if (trackStats) trackedTotal ++;
								}
							} else 
							{
								if (pieces[i].y < 1221) pieces[i].y += 0.2f;
							}
						}
					}
					break;
				// Shelf pieces move with the pusher at 1.85 px per unit of power, with a rare
				// random 1 px lag (about 1 in 10000*power + 1). While pushing they stop at 1173 +
				// timer and are clamped to x 152-552.
				case 2:
					pieces[i].y += 1.85f * power;
					if (power > 0)
						if (MathUtils.random(0, (int) (10000 * power)) == 0) pieces[i].y -= 1;
					if (pieces[i].y > 1173 + pieces[i].timer && power > 0) pieces[i].y = 1173 + pieces[i].timer;
					if (pieces[i].x < 152) pieces[i].x = 152;
					else if (pieces[i].x > 552) pieces[i].x = 552;
					
					if (frameTimer == 0 && power != 0) 
					{
						if (pieces[i].y >= 1189) 
						{
							chainDepth = 0;
							resolveOverlaps (pieces[i]);
						}
					}
					
					// Passing the shelf edge (950 + 1.85*pusherOffset) makes the piece drop (state
					// 3).
					if (pieces[i].y < 950 + pusherOffset * 1.85f)
					{
						pieces[i].state = 3;
						pieces[i].velocityX = 0;
					}
					// timer ramps toward 16 by |power| each frame; the renderers use it for squash
					// and frame choice.
					if (pieces[i].timer < 16)
					{
						float velocity = Math.abs(power);
						if ((pieces[i].timer += velocity) > 16) pieces[i].timer = 16;
					}
					break;
				// Pieces dropping onto the bed get gravity; new drops (11, 12) are also steered
				// into x 200-520 at 100 px/s.
				case 3:
				case 11:
				case 12:
					anyMoving = true;
					pieces[i].velocityY -= 24 * deltaTime;
					
					if (pieces[i].state != 3)
					{
						if (pieces[i].x < 200) {
							pieces[i].x = pieces[i].x + 100 * deltaTime;
						}
						else if (pieces[i].x > 520) {
							pieces[i].x = pieces[i].x - 100 * deltaTime;
						}
					}
					
					// The landing line is 1078 for state 12 and 846 + 2*pusherOffset otherwise;
					// the first bed piece within ±32 sets the lane, and bv = -vy/12 in whole steps
					// (vy -30 gives 2) sets how hard a landing prize or subKind 6 item shakes the
					// bed.
					if (pieces[i].y < (pieces[i].state == 12 ? 1078 : (int)(pusherOffset * 2 + 846)))
					{
						if (pieces[i].mode == 0)
							pieces[i].lane = 0;
					
						for (int j=0;j<pieces.length;j++)
						{
							if (pieces[j].state != 4) continue;
							if (pieces[j].y > pieces[i].y - 32 && pieces[j].y < pieces[i].y + 32) 
							if (pieces[j].x > pieces[i].x - 32 && pieces[j].x < pieces[i].x + 32) 
							{
								if (pieces[i].mode == 1 && (pieces[i].subKind == 2 || 
									pieces[i].subKind == 0 || pieces[i].subKind == 1)) pieces[i].lane = 4;
								else if (pieces[i].mode == 2 || pieces[i].mode == 1) pieces[i].lane = 5;
								else 
								{
									pieces[i].lane = pieces[j].lane + 1;
									if (pieces[i].lane > 3) 
										pieces[i].lane = 3;
								}
								int bv = 0 - (int)pieces[i].velocityY;
								bv = bv / 12;
								pieces[i].velocityY = 0;
								if (pieces[i].lane == pieces[j].lane)
								{
									if (pieces[i].y <= pieces[j].y)
										pieces[i].y = pieces[j].y + 1;
									chainDepth = 0;
									resolveOverlaps (pieces[i]);
								}
								
								if (pieces[i].mode == 2 || (pieces[i].mode == 1 && pieces[i].subKind == 6))
								{
									if (soundVolume > 0) lastSoundId = sounds[7].play(0.1f * soundVolume);
									pushDownRow (bv);
									settings.startVibration (40);
								}
								else if (soundVolume > 0) lastSoundId = sounds[4].play(0.1f * soundVolume);
								
								break;
							}
						}
						
						// Landed drops are re-sorted into the active list so draw order matches
						// their new lane and y.
						if (pieces[i].state != 3) insertIndexByY (i);
						// A forced prize (state 12) bounces up at 6 into state 3 and lands again
						// at the ordinary line; every other drop rests on the bed.
						if (pieces[i].state == 12)
						{
							pieces[i].velocityY = 6;
							if (soundVolume > 0) lastSoundId = sounds[7].play(0.1f * soundVolume);
							pieces[i].state = 3;
						}
						else
						{
							if (pieces[i].mode == 1 && (pieces[i].subKind == 2 || pieces[i].subKind == 0 || pieces[i].subKind == 1)) pieces[i].lane = 4;
							else if (pieces[i].mode == 2 || pieces[i].mode == 1) pieces[i].lane = 5;
							else if (pieces[i].mode == 0 && pieces[i].kind == tier + 1)
								pieces[i].lane = 3; // stacked coins
							pieces[i].state = 4;
						}
					}
					if (pieces[i].timer > 0)
						if ((pieces[i].timer = pieces[i].timer - 1000 * deltaTime) < 0)
							pieces[i].timer = 0;
					break;
				// Bed: pieces are capped at 830 + 2*pusherOffset, overlaps are resolved on ticks
				// while the pusher moves, and timer ramps by 2 per tick to 16.
				case 4:
					pieces[i].velocityX = 0;
					pieces[i].velocityY = 0;
					pieces[i].spin = 0;
					if (pieces[i].y > 830 + pusherOffset * 2)
					{
						pieces[i].y = 830 + pusherOffset * 2;
						anyMoving = true;
					}
					if (frameTimer == 0)
					{
						if (pieces[i].y > 830 && power != 0)
						{
							chainDepth = 0;
							resolveOverlaps (pieces[i]);
						}
						if (pieces[i].timer < 16)
							if ((pieces[i].timer += 2) > 16)
								pieces[i].timer = 16;
					}
					
					int leftEdge = 136;
					int rightEdge = 568;
                    
                    // Prizes and the large items (subKinds 3-6) keep 64 px further from the sides
                    // than coins.
                    if (pieces[i].mode == 2)
					{
						leftEdge = 200;
						rightEdge = 504;
					} 
					else if (pieces[i].mode == 1 && (pieces[i].subKind == 6 || pieces[i].subKind == 3 || pieces[i].subKind == 4 || pieces[i].subKind == 5))
					{
						leftEdge += 64;
						rightEdge -= 64;
					}
					
					// Below y 568 a piece slides off the front (state 5); prizes lost this way are
					// counted.
					if (pieces[i].y < 568)
					{
						pieces[i].state = 5;
						pieces[i].velocityX = 0;
						pieces[i].velocityY = 0;
						if (pieces[i].mode == 2) lostCount ++;
						break;
					}
					else if (pieces[i].y < 850 && sideWallTimer == 0)
					{
						if (pieces[i].x < leftEdge || pieces[i].x > rightEdge)
						{
							if (pieces[i].mode == 1)
							{
								if (pieces[i].x < leftEdge - 16) pieces[i].x = leftEdge - 16;
								if (pieces[i].x > rightEdge + 16) pieces[i].x = rightEdge + 16;
							}
							else if (pieces[i].mode == 0)
							{
								pieces[i].state = 7;
								pieces[i].timer = 0;
								pieces[i].lane = 0;
							}
							else
							{
								if (pieces[i].x < leftEdge) pieces[i].x = leftEdge;
								if (pieces[i].x > rightEdge) pieces[i].x = rightEdge;
							}
							break;
						}
					}
					else if (pieces[i].y >= 850 && sideWallTimer == 0)
					{
						if (pieces[i].x < leftEdge + 8) pieces[i].x = leftEdge + 8;
						if (pieces[i].x > rightEdge - 8) pieces[i].x = rightEdge - 8;
                        break;
						
					}
					else if (sideWallTimer > 0)
					{
					    if (pieces[i].mode != 2 && !(pieces[i].mode == 1 && pieces[i].subKind == 6))
                        {
                            if (pieces[i].x < leftEdge + 32 - sideWallLevel) pieces[i].x = leftEdge + 32 - sideWallLevel;
                            if (pieces[i].x > rightEdge - 32 + sideWallLevel) pieces[i].x = rightEdge - 32 + sideWallLevel;
                        }
                        else 
                        {
                            if (pieces[i].x < leftEdge) pieces[i].x = leftEdge;
                            if (pieces[i].x > rightEdge) pieces[i].x = rightEdge;
                        }
                        break;
					}
					break;
				// Front tray and airborne pieces: x is kept within 100-620 with reflecting
				// bounces, except for item subKinds 0, 4, 5 and 6, which are not confined.
				case 5:
				case 10:
					anyMoving = true;
					if (pieces[i].mode != 1 || (pieces[i].subKind != 6 && pieces[i].subKind != 0 && pieces[i].subKind != 4 && pieces[i].subKind != 5))
					{
						if (pieces[i].x < 100)
						{
							pieces[i].x = 100;
							if (pieces[i].velocityX < 0)
							{
								if (pieces[i].velocityX > -0.1f)
								{
									pieces[i].velocityX = 0;
									pieces[i].spin = 0;
								}
								else
								{	
									pieces[i].velocityX = 0 - pieces[i].velocityX;
									pieces[i].spin = 0 - pieces[i].spin;
								}
							}
						} 
						else if (pieces[i].x > 620)
						{
							pieces[i].x = 620;
							if (pieces[i].velocityX > 0)
							{
								if (pieces[i].velocityX < 0.1f)
								{
									pieces[i].velocityX = 0;
									pieces[i].spin = 0;
								}
								else
								{
									pieces[i].velocityX = 0 - pieces[i].velocityX;
									pieces[i].spin = 0 - pieces[i].spin;
								}
							}
						}
					}
					
					// Screen-side parallax shift, matching the offset renderBoard uses, so the
					// catch test compares mouseX with where the piece is drawn.
					float slideAmount = (pieces[i].x - 360) * 0.4f;
					
					// At the front edge, coin packs and prize coins are launched upward (state
					// 10); other pieces are caught only if mouseX lies within 50 px of their drawn
					// x, and are then parked at y -10 (state 6).
					if (pieces[i].y < 90)
					{
						if (pieces[i].mode == 1 && pieces[i].subKind != 3 && pieces[i].subKind != 6 && 
							pieces[i].subKind != 0 && pieces[i].subKind != 4 && pieces[i].subKind != 5) 
						{
							pieces[i].velocityY = 44;
							if (pieces[i].subKind == 2) pieces[i].velocityX = MathUtils.random(-1f, 1f);
							pieces[i].state = 10;
						}
						else
						{
							if (mouseX > pieces[i].x + slideAmount - 50 && 
								mouseX < pieces[i].x + slideAmount + 50)
							{
								pieces[i].velocityY = 0;
								pieces[i].y = -10;
								pieces[i].state = 6;
								ballLost = false;
							}
						}
					}
					
					int dropLimit = 2000;
					if (pieces[i].mode == 1 && pieces[i].subKind == 0)
						dropLimit = 1000;
					
					// Items above the drop limit (1000 for subKind 0, 2000 for others) are thrown
					// out and reborn as new drops in state 11.
					if (pieces[i].y > dropLimit && pieces[i].mode == 1) // throw out
					{
						pieces[i].state = 11;
						
						if (pieces[i].subKind == 1) // coin pack
						{
							pieces[i].mode = 0;
							pieces[i].subKind = MathUtils.random(0, 1);
							pieces[i].kind = tier + 1;
							pieces[i].lane = 3;
							for (int j=0;j<4;j++)
								effects.dropCoin((int)pieces[i].x, (int)(pieces[i].y / 2), 3, 0);
						}
						else if (pieces[i].subKind == 2) // prize coin
						{
							// Prize coins become slot prizes while deliveries stay within
							// (stageStep+1)*7, minus 4 on level 0; with hideBonus set the
							// allowance halves, and a ready slot always allows it. At stageStep 0
							// on level 0 the allowance is 3, so the fourth prize goes another way.
							int freeSlots = (stageStep + 1) * 7;
							if (rawLevel == 0) freeSlots -= 4;
							
							boolean enoughSlots = true;
							
							if (deliveredCount > freeSlots)
								enoughSlots = false;
						
							if (hideBonus > 0 && 
								deliveredCount > freeSlots / 2) enoughSlots = false;
							
							if (slotReady) enoughSlots = true;
							
							if (enoughSlots)
							{
								pieces[i].mode = 2;
								int targetSubKind = pickFreeSlot ();
								pieces[i].subKind = targetSubKind;
								pieces[i].lane = 5;
								pieces[i].kind = MathUtils.random(0, 3);
								pieces[i].angle = 350 + MathUtils.random(20);
								pieces[i].angle = pieces[i].angle % 360;
								deliveredCount ++;
								updateHighlight();
							}
							else 
							{
								// Past the allowance each prize coin advances stageStep: even
								// steps below 7 give a chest, odd steps a subKind 6 item (or
								// subKind 4 when hideBonus is 4 or more), and steps from 7 on give
								// subKind 4.
								stageStep ++;
								spawnTotal ++;
								if (stageStep < 7)
								{
									if (stageStep % 2 == 0) 
									{
										pieces[i].mode = 1;
										pieces[i].subKind = 3;
										pieces[i].lane = 5;
										pieces[i].kind = 0;
									} else if (hideBonus < 4)
									{
										pieces[i].mode = 1;
										pieces[i].subKind = 6;
										pieces[i].lane = 5;
										
										if (stageStep == 1)
										{
											// On every tenth level the first special depends on
											// (rawLevel/10) % 3: 0 gives a subKind 5 item, 1 kind
											// 6, 2 kind 7; level 20 gives kind 7 and level 30 a
											// subKind 5 item.
											if (rawLevel > 0 && rawLevel % 10 == 0) 
											{
												if ((rawLevel / 10) % 3 == 0) 
												{
													pieces[i].mode = 1;
													pieces[i].subKind = 5;
													pieces[i].lane = 5;
													if (tier == 2 || tier == 4 || tier == 8 || tier == 9) pieces[i].kind = 1;
													else pieces[i].kind = 0;
												} else if ((rawLevel / 10) % 3 == 1) pieces[i].kind = 6;
												else if ((rawLevel / 10) % 3 == 2) pieces[i].kind = 7;
												if (soundVolume > 0) lastSoundId = sounds[8].play(0.1f * soundVolume);
											} else 
											{
												// Steps 1, 3 and 5 rotate kinds 1, 3 and 4 by
												// rawLevel % 3, so each appears once; rawLevel 4
												// gives 3, then 4, then 1.
												if (rawLevel % 3 == 0) pieces[i].kind = 1;
												else if (rawLevel % 3 == 1) pieces[i].kind = 3;
												else pieces[i].kind = 4;
											}
										}
										else if (stageStep == 3)
										{
											if (rawLevel % 3 == 0) pieces[i].kind = 3;
											else if (rawLevel % 3 == 1) pieces[i].kind = 4;
											else pieces[i].kind = 1;
										}
										else if (stageStep == 5)
										{
											if (rawLevel % 3 == 0) pieces[i].kind = 4;
											else if (rawLevel % 3 == 1) pieces[i].kind = 1;
											else pieces[i].kind = 3;
										}
									} else
									{
										pieces[i].mode = 1;
										pieces[i].subKind = 4;
										pieces[i].lane = 5;
										pieces[i].kind = 0;
									}
								} else
								{
									pieces[i].mode = 1;
									pieces[i].subKind = 4;
									pieces[i].lane = 5;
									pieces[i].kind = 0;
								}
							}							
							for (int j=0;j<4;j++)
								effects.dropCoin((int)pieces[i].x, (int)(pieces[i].y / 2), 3, 0);
						}
						else 
						{
							// The first other item thrown out is recorded in specialSlot and
							// freed; a subKind 6 item of kind 4 records 10. Later ones wait above
							// the board at y 2100 in state 10 while specialSlot is set.
							if (specialSlot == -1)
							{
								specialSlot = pieces[i].subKind;
								if (pieces[i].subKind == 6) 
									specialSlot += pieces[i].kind;
								spawnTotal --;
								pieces[i].state = 0;
							}
							else 
							{
								pieces[i].state = 10;
								pieces[i].y = 2100;
								pieces[i].velocityY = 0;
							}
						}
					}
					// Parked pieces (state 6) skip gravity so they stay at the front edge.
					if (pieces[i].state != 6) 
					{
						pieces[i].velocityY -= 24 * deltaTime;
					}
					if (frameTimer == 0)
						if (pieces[i].timer > 0)
							pieces[i].timer -= 1;
					
					// Below y -20 a piece bounces back at half speed. It settles once the bounce
					// is small (|vy/(200*dt)| at most 0.1), it sinks below -120, or it leaves x
					// 124-596. A sliding piece or a chest then parks in state 6, and anything else
					// flies to the collection point (state 8).
					if (pieces[i].y <= -20)
					{
						if (!ballLost) 
							ballLost = true;
						
						pieces[i].velocityY = 0 - pieces[i].velocityY;
						pieces[i].velocityY = pieces[i].velocityY / 2;
						float ovx = pieces[i].velocityY / (200 * deltaTime);
						if (ovx >= -0.1 && ovx <= 0.1 || pieces[i].y < -120 ||
								pieces[i].x < 124 || pieces[i].x > 596)
						{
							pieces[i].velocityY = 0;
							if (pieces[i].mode < 2) pieces[i].y = -16;
							else pieces[i].y = -6;
							if (pieces[i].state != 5 && 
								!(pieces[i].mode == 1 && pieces[i].subKind == 3)) 
							{
								float ro = 580 - (int)pieces[i].x;
								float offset = 495 - (int)pieces[i].y;
								float slope = MathUtil.distance(ro, offset);
								float ofx = (slope != 0 ? ro / slope : 1);
								float ofy = (slope != 0 ? offset / slope : 1);
								pieces[i].velocityX = ofx * 8;
								pieces[i].velocityY = ofy * 8;
								pieces[i].state = 8;
							} 
							else pieces[i].state = 6;
						}	
						else
						{
							if (pieces[i].velocityY > 5 && soundVolume > 0) 
								lastSoundId = sounds[5].play(0.1f * soundVolume);
						}
					}
					if (pieces[i].state == 5)
						slidingCount ++;
					break;
				// A parked piece is released by a pointer within 50 px of its drawn x or once all
				// slots are filled. Items are relaunched upward from y 90 with fixed speeds (a
				// chest at x 400 gets vx 0), and coins and prizes fly off as in aimPiecesToSlots.
				case 6:
					float slideValue = (pieces[i].x - 360) * 0.4f;
					
					if ((mouseX != 0 && mouseX > pieces[i].x + slideValue - 50 && 
						mouseX < slideValue + pieces[i].x + 50) || allSlotsFilled)
					{
						float ro = 580 - (int)pieces[i].x;
						float offset = 495 - (int)pieces[i].y;
		
						if (pieces[i].mode == 1 && pieces[i].subKind == 3)
						{
							pieces[i].y = 90;
							pieces[i].velocityY = 44;
							pieces[i].velocityX = 5 - pieces[i].x / 80;
							pieces[i].state = 10;
						}
						else if (pieces[i].mode == 1 && pieces[i].subKind == 0)
						{
							pieces[i].y = 90;
							pieces[i].velocityY = 34;
							pieces[i].velocityX = 0 - pieces[i].x / 40;
							pieces[i].state = 10;
						}
						else if (pieces[i].mode == 1 && pieces[i].subKind == 4)
						{
							pieces[i].y = 90;
							pieces[i].velocityY = 50;
							pieces[i].velocityX = 0 - pieces[i].x / 100;
							pieces[i].state = 10;
						}
						else if (pieces[i].mode == 1 && pieces[i].subKind == 6) // treasure chests
						{
							pieces[i].y = 90;
							pieces[i].velocityY = 50;
							pieces[i].velocityX = 0 - pieces[i].x / 100;
							pieces[i].state = 10;
							if (pieces[i].kind == 3 || pieces[i].kind == 1) achievements.unlockAchievement("achievement_treasure_hunter");
							else if (pieces[i].kind == 6) achievements.unlockAchievement("achievement_treasure_trove");
							else if (pieces[i].kind == 7) achievements.unlockAchievement("achievement_treasure_hoard");
						}
						else if (pieces[i].mode == 1 && pieces[i].subKind == 5)
						{
							pieces[i].y = 90;
							pieces[i].velocityY = 50;
							pieces[i].velocityX = 0 - pieces[i].x / 100;
							pieces[i].state = 10;						
						}
						else
						{
							float offsetX, offsetY;
							
							if (pieces[i].mode != 2)
							{
								offsetX = (int) ro;
								offsetY = (int) offset;
							} 
							else 
							{
								int column = slotColumn (pieces[i].subKind);
								if (column >= 0 && slotStates[column] < 1 && slotStates[column] > -2)
								{
									slotStates[column] = -2;
									if (column < 4)
									{
										ro = -8 - (int)pieces[i].x;
									}
									else
									{
										ro = 624 - (int)pieces[i].x;
										column -= 4;
									}
									// Right-side columns are reduced by 4 first, so columns 1 and
									// 5 aim at the same height, 115 px below the top frame.
									offset = (1060 - (int)pieces[i].y) - column * 115;
								}
								else
								{
									ro = 122 + 98 * (bonusCursor % 5) - (int)pieces[i].x;
									offset = 1190 - (int)pieces[i].y;
									pieces[i].lane = (bonusCursor % 5);
									bonusCursor ++;
								}
								offsetX = (int)ro;
								offsetY = (int)offset;
							}
							
							float slope = MathUtil.distance (offsetX, offsetY);
							float ofx = (slope != 0 ? offsetX / slope : 1);
							float ofy = (slope != 0 ? offsetY / slope : 1);
							pieces[i].velocityX = ofx * 8;
							pieces[i].velocityY = ofy * 8;
							pieces[i].state = 8;
							settings.startVibration (8);
						}
					}
					break;
				// timer swings the tipping angle at 200 degrees/s away from the centre; past ±90
				// degrees (about 0.45 s) or below y 400 the coin is freed and adds 1, 5 or 20 to
				// the meter.
				case 7: // off the side
					if (pieces[i].x > 360)
						pieces[i].timer -= (200) * deltaTime;
					else
						pieces[i].timer += (200) * deltaTime;
					
					if (pieces[i].timer < -90 || pieces[i].timer > 90 || pieces[i].y < 400)
					{
						pieces[i].state = 0;
						if (pieces[i].kind == tier)
							bonusMeter ++;
						else if (pieces[i].kind == tier + 1)
							bonusMeter += 5;
						else bonusMeter += 20;
						if (bonusMeter > 50)
							bonusMeter = 50;
					}
					break;
				// This extra move adds to the general velocity * 50 * dt above, so flying pieces
				// travel at 150 * dt per unit of velocity.
				case 8:
					anyMoving = true;
					pieces[i].x += pieces[i].velocityX * deltaTime * 100;
					pieces[i].y += pieces[i].velocityY * deltaTime * 100;
					
					if (pieces[i].mode < 2)
					{
						// Coins and items score once past y 495; pieces of other kinds give 5 and
						// may unlock an achievement by kind.
						if (pieces[i].y > 495)
						{
							pieces[i].state = 0;
							if (pieces[i].kind == tier)
							{
								returned ++;
							}
							else
							{
								returned += 5;
								if (pieces[i].kind == 3) achievements.unlockAchievement("achievement_strike_gold");
								else if (pieces[i].kind == 5) achievements.unlockAchievement("achievement_ruby_red");
								else if (pieces[i].kind == 8) achievements.unlockAchievement("achievement_diamond_white");
								else if (pieces[i].kind == 9) achievements.unlockAchievement("achievement_jet_setter");
							}
						}
					} else
					{
						// A prize bound for a claimed column fills it once above 800 - column*72
						// and beyond x 10 or 610. It then refreshes the counts and highlight, sets
						// chestOpened, plays sound 3, checks slot-specific unlocks and is freed.
						int column = slotColumn (pieces[i].subKind);
						if (column >= 0 && slotStates[column] == -2)
						{
							if (pieces[i].y > 800 - column * 72)
							{
								if (pieces[i].x < 10 || pieces[i].x > 610)
								{
									slotStates[column] = 1;
									int filled = countFilledSlots ();
									updateHighlight();
									
									chestOpened = true;
									if (soundVolume > 0) 
										lastSoundId = sounds[3].play(0.1f * soundVolume);
										
									if (pieces[i].subKind == 76) achievements.unlockAchievement("achievement_golden_pig");
									if (pieces[i].subKind == 44) achievements.unlockAchievement("achievement_hells_angel");
									if (pieces[i].subKind == 12) achievements.unlockAchievement("achievement_spot_of_tea");
									if (pieces[i].subKind == 17) achievements.unlockAchievement("achievement_on_fire");
									if (pieces[i].subKind == 94) achievements.unlockAchievement("achievement_beach_life");
									if (rawLevel == 27 && filled == 1) achievements.unlockAchievement("achievement_make_camp");
									
									pieces[i].state = 0;
								}
							}
						}
						// A prize bound for the tray lands only when the last cell is empty and
						// its assigned cell (lane) is the next to fill; bonusIndex then wraps from
						// 4 to 0, and the continue skips to the next piece.
						if (pieces[i].y > 1190)
						{
							if (bonusSlots[4] == 0)
							{
								if (pieces[i].lane == bonusIndex)
								{
									bonusSlots[bonusIndex] = pieces[i].subKind + 1;
									if (++bonusIndex > 4)
										bonusIndex = 0;
									if (soundVolume > 0) 
										lastSoundId = sounds[6].play(0.1f * soundVolume);
									
									pieces[i].state = 0;
									continue;
								}
							}
						}
						anyMoving = false;
					}
					break;
			}
		}

		return returned;
	}
	
	/**
	 * Moves entry i in activeIndices to just before the first later entry in the same lane with a
	 * smaller y, or to the last position, shifting the entries in between by one. Reaching i's old
	 * position first shifts entries left until the target; reaching the target first shifts them
	 * right, carrying the displaced value in passedIndex until i's old spot is overwritten. If i
	 * was not listed, the shift runs to the end and the entry pushed off is appended.
	 */
	public void insertIndexByY (int i)
	{
		boolean foundIndex = false;
		int passedIndex = -1, toPass = -1;
		
		for (int ensure=0;ensure<activePieceCount;ensure++)
		{
			toPass = activeIndices[ensure];
			
			if (!foundIndex && (toPass == i || passedIndex == i))
			{
				foundIndex = true;
				if (passedIndex > -1) break;
			}
			
			if (passedIndex == -1 && 
				((pieces[toPass].lane == pieces[i].lane && pieces[toPass].y < pieces[i].y) ||
				ensure == activePieceCount - 1))
			{
				if (foundIndex)
				{
					activeIndices[ensure] = i;
					passedIndex = toPass;
					break; 
				}
				
				activeIndices[ensure] = i;
				passedIndex = toPass;
			}
			
			if (foundIndex && passedIndex == -1)
				activeIndices[ensure] = activeIndices[ensure+1];
			
			if (passedIndex > -1 && !foundIndex && ensure + 1 < 384) 
			{
				int a = activeIndices[ensure + 1];
				activeIndices[ensure + 1] = passedIndex;
				passedIndex = a;
			}
		}
		
		if (!foundIndex && i > -1 && activePieceCount < 384) 
		{
			activeIndices[activePieceCount] = passedIndex;
			activePieceCount ++;
		}
	}
	
	/**
	 * Settles pieces without physics: falling pieces sink at 200 px/s and join the shelf once at
	 * 1221, 12 px up; shelf pieces with timer under 16 also sink at 200 px/s while timer rises at
	 * 200/s, so from 0 it reaches 16 in 5 frames at 60 fps.
	 */
	public void advanceFalling (float deltaTime)
	{
		for (int i=0;i<pieces.length;i++)
		{
			if (pieces[i].state == 1)
			{
				if (pieces[i].y <= 1221)
				{
					pieces[i].state = 2;
					pieces[i].y += 12;
					pieces[i].velocityX = 0;
					pieces[i].elapsed = 0;
					pieces[i].spin = 0;									
				}
				else pieces[i].y -= 200 * deltaTime;
			}
			if (pieces[i].state == 2)
			{
				if (pieces[i].timer < 16)
				{
					pieces[i].timer += (200) * deltaTime;
					pieces[i].y -= 200 * deltaTime;
					if (pieces[i].timer > 16)
						pieces[i].timer = 16;
				}
			}
		}
	}
	
	/**
	 * Shakes the front of the bed: each resting piece below y 840 moves toward the front by (840 -
	 * y)/(50 - 2*bv) in integer division, with bv capped at 20. A piece at y 640 moves 5 px with
	 * bv 5 and 20 px with bv 20.
	 */
	public void pushDownRow (int bv)
	{
		if (bv == 0) return;
		if (bv > 20) bv = 20;
		for (int j=0;j<activePieceCount;j++)
		{
			if (pieces[activeIndices[j]].state != 4) continue;
			if (pieces[activeIndices[j]].y >= 840) continue;
			
			pieces[activeIndices[j]].y = pieces[activeIndices[j]].y - (840 - (int)pieces[activeIndices[j]].y) / (50 - bv*2);
		}
	}
	
	// pushes overlapping pieces of the same state apart or stacks them, recursing into pieces pushed behind
	public void resolveOverlaps (BoardPiece p)
	{
		// Stops the recursion once a chain of pushes is more than 50 deep.
		if (chainDepth > 50) return;
		int stacked = 0;
		for (int j=0;j<activePieceCount;j++)
		{
			int index = activeIndices[j];
			BoardPiece other = pieces[index];
			// Only pieces in the same state, at or in front of p (y not greater) and in the same
			// or a higher lane can be pushed.
			if (other.state != p.state || p == other) continue;
			if (!(other.y <= p.y && other.lane >= p.lane)) continue;
			
			float radius = 26;
			if (!(p.x + radius > other.x - radius && p.x - radius < other.x + radius && 
				p.y + radius > other.y - radius && p.y - radius < radius + other.y)) continue;
			
			float dx = other.x - p.x;
			float dy = other.y - p.y;
			float dist = MathUtil.distance(Math.abs(dx), Math.abs(dy));
			// Lanes 4 and 5 count as layer 2; a piece interacts only within its own layer, one
			// layer up, or with any shelf piece.
			int otherLayer = other.lane > 3 ? 2 : other.lane;
			int ownLayer = p.lane > 3 ? 2 : p.lane;
			if (!(otherLayer == ownLayer || otherLayer == ownLayer + 1 || other.state == 2)) continue;
			if (!(dist < 51)) continue;
			
			float gap = 51;
			// A piece one layer up only has to be 38.25 px away, so upper layers nest into the
			// gaps below.
			if (otherLayer > ownLayer) gap = (float)(51.0 * 0.75);
			float half = gap / 2;
			// Unless both are prizes, a piece within half the gap climbs onto p (next lane up);
			// past lane 3 it maps to 3, 4 or 5 by type and moves 1 px forward.
			if (!(dist > half) && (p.mode != 2 || other.mode != 2))
			{
				if (dist < half && other.lane == p.lane)
				{
					other.lane = p.lane + 1;
					if (other.lane > 3)
					{
						other.y -= 1;
						if (other.mode == 1 && (other.subKind == 2 || other.subKind == 0 || other.subKind == 1)) other.lane = 4;
						else if (other.mode != 2 && other.mode != 1) other.lane = 3;
						else other.lane = 5;
					}
				}
			}
			else
			{
				// Otherwise both are set one full gap apart around their midpoint, which is moved
				// forward by 0.1 (0.15 on level 0) and spread outward by (x - 360)/7200; a pushed
				// piece that ends up in front recurses into its own neighbours.
				float angle = MathUtil.angle(dx, dy);
				float midX = p.x + MathUtil.offsetX(angle, dist / 2);
				float midY = p.y + MathUtil.offsetY(angle, dist / 2) - (rawLevel == 0 ? 0.15f : 0.1f);
				float driftX = midX + (p.x - 360) * 0.00013888889f;
				p.x = driftX - MathUtil.offsetX(angle, half);
				p.y = midY - MathUtil.offsetY(angle, half);
				other.x = driftX + MathUtil.offsetX(angle, half);
				if (midY > 0) other.y = midY + MathUtil.offsetY(angle, half);
				if (other.y < p.y)
				{
					chainDepth ++;
					resolveOverlaps (other);
				}
			}
			
			if (other.lane == p.lane + 1)
			{
				stacked ++;
				// With more than 200 active pieces, a bottom-layer coin near the front (y under
				// 664) that has something stacked on it is freed to keep the pool from filling.
				if (activePieceCount > 200 && p.mode == 0 && p.y < 664 && p.lane == 0)
				{
					p.state = 0;
					p.velocityY = 0;
					p.velocityX = 0;
				}
			}
		}
		
		if (p.state == 4)
		{
			// A resting piece reached through a chain with nothing stacked on it climbs one lane
			// at a 1 in 11 chance; slot prizes also wobble by up to a degree near upright.
			if (p.lane < 3 && stacked == 0 && chainDepth > 0 && MathUtils.random(10) == 0 && ++p.lane > 3)
			{
				if (p.mode == 1 && (p.subKind == 2 || p.subKind == 0 || p.subKind == 1)) p.lane = 4;
				else if (p.mode != 2 && p.mode != 1) p.lane = 3;
				else p.lane = 5;
			}
			if (p.mode == 2 && MathUtils.random(10) == 0)
			{
				if (p.angle < 10) p.angle = p.angle + MathUtils.random(0, 1);
				else if (p.angle > 350) p.angle = p.angle - MathUtils.random(0, 1);
			}
		}
	}
	
	/**
	 * Draws pieces dropping in from the top (states 11 and 12), airborne ones (10) and flying ones
	 * (8 and 9), in active-list order. x is shifted by 28*(x-320)/196 for perspective, and
	 * hideFlying hides items above y 2000.
	 */
	public void renderPieces (SpriteBatch graphics, float delta, int hideFlying)
	{
		for (int j=0;j<activePieceCount;j++)
		{
			int k = activeIndices[j];
			if ((pieces[k].state == 11 || pieces[k].state == 12))
			{
				if (pieces[k].mode == 1 && hideFlying != 0 && pieces[k].y > 2000) continue;
				
				int x = (int) (pieces[k].x);
				int y = (int) (pieces[k].y / 2);
				float off = 28 * ((pieces[k].x - 320) * 0.0051020407f);
				int size = 128;
				
				if (pieces[k].mode == 1 && pieces[k].subKind == 3)
				{
					int cy = (int)(846 + pusherOffset * 2);
					// The shadow shrinks with height above the landing line: ds = 128 - 128*(y -
					// cy)/1000, so 500 px up gives 64, and it is never negative.
					int off2 = (int)((size * ((pieces[k].y - cy) * 0.001f)));
					int ds = size - off2;
					if (ds < 0) ds = 0;
					graphics.draw(shadowImage, x - ds/2 + off, cy/2 - 56, ds, ds/2);
					int frame = (int)(3 - pieces[k].timer / 5);
					graphics.draw(chestImages[frame], x - 64 + off, y - 48);
				}
				else if (pieces[k].mode == 1 && pieces[k].subKind == 6)
				{
					int cy = (int)(846 + pusherOffset * 2);
					int off2 = (int)((size * ((pieces[k].y - cy) * 0.001f)));
					int ds = size - off2;
					if (ds < 0) ds = 0;
					graphics.draw(shadowImage, x - ds/2 + off, cy/2 - 56, ds, ds/2);
					graphics.draw(prizeImages[pieces[k].kind][1], x - 64 + off, y - 48, 128, 128);
				}
				else if (pieces[k].mode == 1 && pieces[k].subKind == 4)
				{
					int cy = (int)(846 + pusherOffset * 2);
					int off2 = (int)((size * ((pieces[k].y - cy) * 0.001f)));
					int ds = size - off2;
					if (ds < 0) ds = 0;
					graphics.draw(shadowImage, x - ds/2 + off, cy/2 - 56, ds, ds/2);
					graphics.draw(bonusImage, x - 64 + off, y - 48, 128, 64);
				}
				else if (pieces[k].mode == 1 && pieces[k].subKind == 5)
				{
					int cy = (int)(846 + pusherOffset * 2);
					int off2 = (int)((size * ((pieces[k].y - cy) * 0.001f)));
					int ds = size - off2;
					if (ds < 0) ds = 0;
					graphics.draw(shadowImage, x - ds/2 + off, cy/2 - 56, ds, ds/2);
					graphics.draw(slotImages[pieces[k].kind], x - 32 + off, y - 48, 96, 64);
					if (MathUtils.random(10) == 0)
						graphics.draw(pointerImage, x - 40 + off + MathUtils.random(64), y - 64 + MathUtils.random(32));
				}
				else if (pieces[k].mode == 1)
				{
					graphics.draw(coinFrames[0][0][0], x - 20 + off, y - 20, 64, 64);
					graphics.draw(faceImages[3 + pieces[k].subKind], x - 20 + off, y - 20, 64, 64);
				}
				else if (pieces[k].mode != 2)
				{
					int kind = pieces[k].kind;
					int subKind = pieces[k].subKind;
					// Kinds above 9 are drawn with row 5 so the coinFrames index stays in range;
					// face variant 0 is drawn as 1 while dropping.
					if (kind > 9) kind = 5;
					if (subKind == 0) subKind = 1;
	
					
					graphics.draw(coinFrames[kind][subKind][0], x - 20 + off, y - 20, 64, 64);
					// Current-tier coins alternate faces 0 and 1 by pool index so neighbours
					// differ; other coins use face 2.
					if (pieces[k].kind == tier)
						graphics.draw(faceImages[k % 2], x - 20 + off, y - 20, 64, 64);
					else graphics.draw(faceImages[2], x - 20 + off, y - 20, 64, 64);
				}
				else
				{
					int spacey = pieces[k].state == 12 ? 112 : 128;
					int cy = pieces[k].state == 12 ? 1078 : (int)(846 + pusherOffset * 2);
					
					int off2 = (int)((spacey * ((pieces[k].y - cy) * 0.001f)));
					int ds = spacey - off2;
					if (ds < 0) ds = 0;

					graphics.draw(shadowImage, x - ds/2 + off, cy/2 - 56, ds, ds/2);
					graphics.draw(pieceImages[pieces[k].subKind], x - 70 + off, y - 40, spacey, spacey);
					// The pointer sparkle marks the highlighted slot's prize, on about 1 frame in
					// 11, once seven slots are filled.
					if (pieces[k].subKind == highlightedSlot && countFilledSlots () == 7)
					if (MathUtils.random(10) == 0)
						graphics.draw(pointerImage, x - 58 + off + MathUtils.random(70), y - 40 + MathUtils.random(32));
				}
			}
			if (pieces[k].state == 10)
			{
				if (pieces[k].mode == 1 && hideFlying != 0 && pieces[k].y > 2000) continue;
				int x = (int) (pieces[k].x);
				int y = (int) (pieces[k].y / 2);
				float off = (pieces[k].x - 320) * 0.0051020407f * 28;
				int subImage = 0;
				int size = 128;
				
				if (pieces[k].mode == 1 && pieces[k].subKind == 3)
				{
					int frame = (int)(3 - pieces[k].timer / 5);
					if (frame == 2) size = 92;
					else if (frame == 1) size = 74;
					else if (frame == 0) size = 54;
					else size = 110;
					// A rising chest is drawn larger the higher it is: grow = (y - 90)/2 and scale
					// = grow/2.
					int grow = (y - 90) / 2;
					float scale = grow / 2f;
					graphics.draw(chestImages[frame], x - 64 + off - scale, y - 48 - scale, scale + 128, size + scale);
				}
				else if (pieces[k].mode == 1 && pieces[k].subKind == 6)
				{
					graphics.draw(prizeImages[pieces[k].kind][1], x - 64 + off, y - 48, 128, 128);
				}
				else if (pieces[k].mode == 1 && pieces[k].subKind == 4)
				{
					graphics.draw(bonusImage, x - 64 + off, y - 48, 128, 64);
				}
				else if (pieces[k].mode == 1 && pieces[k].subKind == 5)
				{
					graphics.draw(slotImages[pieces[k].kind], x - 32 + off, y - 48, 96, 64);
					if (MathUtils.random(10) == 0)
						graphics.draw(pointerImage, x - 40 + off + MathUtils.random(64), y - 64 + MathUtils.random(32));
				}
				else if (pieces[k].mode == 1)
				{
					subImage = pieces[k].subKind == 0 ? 1 : 0;
					graphics.draw(coinFrames[0][subImage][0], x - 20 + off, y - 20);
					graphics.draw(faceImages[3 + pieces[k].subKind], x - 20 + off, y - 20);
				}
				else
				{
					graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][pieces[k].subKind][0], x - 20 + off, y - 20);
					if (pieces[k].kind == tier)
						graphics.draw(faceImages[k % 2], x - 20 + off, y - 20);
					else graphics.draw(faceImages[2], x - 20 + off, y - 20);	
				}					
			}
			if (pieces[k].state == 8 || pieces[k].state == 9)
			{
				int x = (int) pieces[k].x;
				int y = (int) pieces[k].y;
				float off = (pieces[k].x - 320) * 0.0051020407f * 40;
				
				float size = 70;
				
				// Flying prizes are drawn only below y 1024, at 2*70*(1 - y/3000) px; coins shrink
				// as 70*(1 - y/1000), so a coin at y 500 is 35 px.
				if (pieces[k].mode == 2)
				{
					if (pieces[k].y < 1024)
					{
						float dx = size;
						if (pieces[k].y > 0) dx = size * (1 - pieces[k].y / 3000);
						graphics.draw(pieceImages[pieces[k].subKind], x + off, y, 2*dx, 2*dx);
						
						if (pieces[k].subKind == highlightedSlot && countFilledSlots () == 7)
						if (MathUtils.random(10) == 0)
							graphics.draw(pointerImage, x - 58 + off + MathUtils.random(70), y - 40 + MathUtils.random(32));
					}
				} else
				{
					float dx = size;
					if (pieces[k].y > 0) dx = (1 - pieces[k].y / 1000) * size;
					if (pieces[k].mode == 0)
						graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][pieces[k].subKind][0], x - 20 + off, y - 20, dx, dx);
					else graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][0][0], x - 20 + off, y - 20, dx, dx);
					if (pieces[k].kind == tier)
						graphics.draw(faceImages[k % 2], x - 20 + off, y - 20, dx, dx);
					else graphics.draw(faceImages[2], x - 20 + off, y - 20, dx, dx);	
				}
			}
		}
	}
	
	/**
	 * Filled columns show their prize in a side frame (x -8 left, 624 right, y 1060 - (i%4)*115);
	 * open rank 2 or 3 slots show the stack marker; the five tray cells sit at x 122 + 98*i.
	 */
	public void renderSlotFrames (SpriteBatch graphics)
	{
		for (int i=0;i<8;i++)
		{
			if (slotStates[i] == 1)
			{
				int y = 1060 - ((i % 4) * 115);
				int x = i > 3 ? 624 : -8;
				graphics.draw(shadowImage, x, y - 16, 104, 52);
				graphics.draw(pieceImages[toPieceSlot(i)], x, y, 104, 104);
				if (toPieceSlot(i) == highlightedSlot && countFilledSlots () == 7)
				if (MathUtils.random(10) == 0)
					graphics.draw(pointerImage, x + 12 + MathUtils.random(70), y + MathUtils.random(32));
			}
			else if (slotRank (toPieceSlot(i)) > 1)
			{
				int y = 1095 - ((i % 4) * 115);
				int x = i > 3 ? 640 : 4;
				graphics.draw(stackImage, x, y);
			}
		}
		for (int i=0;i<5;i++)
		{
			if (bonusSlots[i] > 0)
			{
				graphics.draw(shadowImage, 122 + 98 * i, 1182, 84, 42);
				graphics.draw(pieceImages[bonusSlots[i] - 1], 122 + 98 * i, 1190, 84, 84);
			}
		}
	}
	
	/**
	 * Paints pieces lane by lane, 0 to 5, in active-list order, so higher lanes and pieces further
	 * back in the list draw on top. With cheats enabled it also prints the active count, hit
	 * percentage and coin lanes.
	 */
	public void renderBoard (SpriteBatch graphics, BitmapFont font, float delta)
	{
		if (CoinPusherGame.cheatsEnabled)
		{
			font.draw(graphics, "" + activePieceCount, 10, 530, 100, Align.center, true);
			font.draw(graphics, "reset", 10, 100, 100, Align.center, false);
			font.draw(graphics, "flippers", 620, 100, 100, Align.center, false);
			if (trackStats && trackedTotal > 0) 
			{
				float f = (float)trackedHits / (float)trackedTotal;
				font.draw(graphics, f*100 + "%", 320, 470, 100, Align.center, true);
			}
		}
		
		for (int j=0;j<6;j++) 
		{
			for (int i=0;i<activePieceCount;i++)
			{
				int k = activeIndices[i];
				// A lane of -1 is promoted to 0 here, as a side effect of drawing.
				if (pieces[k].lane == -1) pieces[k].lane = 0;
				if (pieces[k].lane != j) continue;
				
				if (pieces[k].state == 5 || pieces[k].state == 6)
				{
					int x = (int)pieces[k].x;
					// Front pieces get a lift of 3 px per lane and the same 0.4*(x-360) parallax
					// as the catch test.
					int y = (int)(pieces[k].y / 2) + 3 * pieces[k].lane;
					float off = 0.4f * (pieces[k].x - 360);
					
					if (pieces[k].mode == 2)
					{
						graphics.draw(pieceImages[pieces[k].subKind], x - 70 + off, y - 20, 128, 128);
						
						if (pieces[k].subKind == highlightedSlot && countFilledSlots () == 7)
						if (MathUtils.random(10) == 0)
							graphics.draw(pointerImage, x - 58 + off + MathUtils.random(70), y - 20 + MathUtils.random(32));
					}
					else if (pieces[k].mode == 1)
					{
						// Items shrink slightly with height, by y/100 px.
						int sub = (int)pieces[k].y / 100;
						
						if (pieces[k].subKind == 3)
						{
							int frame = (int)(3 - pieces[k].timer / 5);
							int size = 128;
							if (frame == 2) size = 92;
							else if (frame == 1) size = 74;
							else if (frame == 0) size = 54;
							else size = 110;
							graphics.draw(chestImages[frame], x - 64 + off, y, 128 - sub, size - sub);
						}
						else if (pieces[k].subKind == 6)
						{
							graphics.draw(prizeImages[pieces[k].kind][1], x - 64 + off, y, 128 - sub, 128 - sub);
						}
						else if (pieces[k].subKind == 4)
						{	
							graphics.draw(bonusImage, x - 64 + off, y, 128 - sub, 64 - sub);
						}
						else if (pieces[k].subKind == 5)
						{	
							graphics.draw(slotImages[pieces[k].kind], x - 32 + off, y, sub + 96, sub + 64);
							if (MathUtils.random(10) == 0)
								graphics.draw(pointerImage, x - 40 + off + MathUtils.random(sub + 64), y - 64 + MathUtils.random(sub + 32));
						}
						else
						{
							// Coin items pick frame timer/3 (0-5 for timer 0-16) and flatten by
							// 0.025 per timer unit; the face rotates about the centre of the 78 px
							// coin.
							int frame = (int)(pieces[k].timer / 3);
							int z = (int)(pieces[k].timer * 1.5);
							float scale = 1 - pieces[k].timer * 0.025f;
							int r = (int)(pieces[k].timer % 3);
							int subImage = pieces[k].subKind != 0 ? 0 : 1;
							transform.setToTrnRotScl(x - 20 + (int)off, y - (20 - z/2), 0, 1f, scale);
							transform.translate(20 + 19, 20 + 19);
							transform.rotate(pieces[k].angle);
							transform.translate( 0 -(20 + 19), 0 - (20 + 19));
							graphics.draw(coinFrames[0][subImage][frame], x - 20 + off, y - 20 + r, 78, 78 - r);
							graphics.draw(faceImages[3 + pieces[k].subKind], 78, 78, transform);
						}
					}
					else
					{
						int frame = (int)(pieces[k].timer / 3);
						int z = (int)(pieces[k].timer * 1.5);
						int r = (int)(pieces[k].timer % 3);
						float scale = 1 - pieces[k].timer * 0.025f;
						transform.setToTrnRotScl(x - 20 + (int)off, y - (20 - z/2), 0, 1f, scale);
						transform.translate(20 + 19, 20 + 19);
						transform.rotate(pieces[k].angle);
						transform.translate( 0 -(20 + 19), 0 - (20 + 19));
						graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][pieces[k].subKind][frame], x - 20 + off, y - 20 + r, 78, 78 - r);
						
						if (pieces[k].kind == tier)
							graphics.draw(faceImages[k % 2], 78, 78, transform);
						else graphics.draw(faceImages[2], 78, 78, transform);
					}
				}
				else if (pieces[k].state == 2 || pieces[k].state == 4 || pieces[k].state == 7)
				{
					// Perspective from screen height: y 1000 gives depth 0.5, offy -8 (56 px
					// coins) and a horizontal shift of 144*0.5*(x-360)/360; y 800 gives depth 1
					// and full 64 px size.
					float depth = 600 - (pieces[k].y / 2);
					depth *= 0.005f;
					float off = 144 * depth * ((pieces[k].x - 360) * 0.0027777778f);
					int offy = (int)((depth - 1) * 16);
                    
                    // Drawing at the midpoint of the previous and current positions smooths
                    // motion; a prev of exactly 0 is taken as unset and copied from the current
                    // position first.
                    if (pieces[k].prevX == 0f) pieces[k].prevX = pieces[k].x;
                    int x = (int)(pieces[k].x + pieces[k].prevX) / 2;
                    if (pieces[k].prevY == 0f) pieces[k].prevY = pieces[k].y;
                    int y = (int)(((pieces[k].y + pieces[k].prevY) / 2)/2) + 3 * pieces[k].lane;
					
					if (pieces[k].state == 7)
					{
						// timer is the tipping angle; adding 90 keeps the coin upright at timer 0,
						// and a negative result wraps into 0-360 with the rotation origin moved
						// from x 40 to x 0.
						float degrees = pieces[k].timer + 90;
						float sign = 1;
						if (degrees < 0) { sign = 0; degrees = 360 + degrees; }
						if (pieces[k].mode != 2)
						{
							graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][pieces[k].mode == 1 && pieces[k].subKind == 0 ? 1 : pieces[k].subKind][5], x - 20 + off, y - 20, sign * 40, 0, offy + 64, offy + 64, 1, 1, degrees, false); 
						}
					}
					else if (pieces[k].mode == 2)
					{
						float left = x - 70 + off;
						float size = offy + 128;
						graphics.draw(shadowImage, left, y - 56, size, offy + 64);
						graphics.draw(pieceImages[pieces[k].subKind], left, y - 40, offy / 2 + 64, 32, size, size, 1, 1, pieces[k].angle);
						if (pieces[k].subKind == highlightedSlot && countFilledSlots () == 7)
						if (MathUtils.random(10) == 0)
							graphics.draw(pointerImage, x - 58 + off + MathUtils.random(70), y - 40 + MathUtils.random(32));
					}
					else if (pieces[k].mode == 1 && pieces[k].subKind == 3)
					{
						int frame = (int)(3 - pieces[k].timer / 5);
						int size = 128;
						if (frame == 2) size = 92;
						else if (frame == 1) size = 74;
						else if (frame == 0) size = 54;
						else size = 110;
						graphics.draw(chestImages[frame], x - 64 + off, y - 48, offy + 128, size + offy);
					}
					else if (pieces[k].mode == 1 && pieces[k].subKind == 6)
					{
						graphics.draw(prizeImages[pieces[k].kind][1], x - 64 + off, y - 48, 128 + offy, 128 + offy);
						if (pieces[k].kind == 4 || pieces[k].kind == 6 || pieces[k].kind == 7)
						if (MathUtils.random(10) == 0)
							graphics.draw(pointerImage, x - 58 + off + MathUtils.random(70), y - 40 + MathUtils.random(32));
					}
					else if (pieces[k].mode == 1 && pieces[k].subKind == 4)
					{
						graphics.draw(bonusImage, x - 64 + off, y - 48, 128 + offy, 64 + offy);
					}
					else if (pieces[k].mode == 1 && pieces[k].subKind == 5)
					{
						graphics.draw(slotImages[pieces[k].kind], x - 32 + off, y - 48, 96 + offy, 64 + offy);
						if (MathUtils.random(10) == 0)
							graphics.draw(pointerImage, x - 40 + off + MathUtils.random(offy + 64), y - 64 + MathUtils.random(offy + 32));
					}
					else if (pieces[k].mode == 1)
					{
						int frame = (int)pieces[k].timer / 3;
						int z = (int)(pieces[k].timer * 1.5);
						float scale = 1 - pieces[k].timer * 0.025f;
						int r = (int)pieces[k].timer % 3;
						int subImage = pieces[k].subKind != 0 ? 0 : 1;
						int size = offy + 64;
						transform.setToTrnRotScl(x - 20 + (int)off, y - (20 - z/2), 0, 1f, scale);
						transform.translate(size / 2, size / 2);
						transform.rotate(pieces[k].angle);
						transform.translate(0 - size / 2, 0 - size / 2);
						graphics.draw(coinFrames[0][subImage][frame], x - 20 + off, y - 20 + r, size, size - r);
						graphics.draw(faceImages[3 + pieces[k].subKind], size, size, transform);
					}
					else
					{	
						int frame = (int)pieces[k].timer / 3;
						int z = (int)(pieces[k].timer * 1.5);
						// Shelf coins flatten faster (1/32 per timer unit) than bed coins (1/40).
						float scale = pieces[k].state == 2 ? 1 - 0.03125f * pieces[k].timer : 1 - pieces[k].timer * 0.025f;
						int r = (int)pieces[k].timer % 3;
						int size = offy + 64;
						transform.setToTrnRotScl(x - 20 + (int)off, y - (20 - z/2), 0, 1f, scale);
						transform.translate(size / 2, size / 2);
						transform.rotate(pieces[k].angle);
						transform.translate(0 - size / 2, 0 - size / 2);
						graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][pieces[k].subKind][frame], x - 20 + off, y - 20 + r, size, size - r);
						if (pieces[k].kind == tier)
							graphics.draw(faceImages[k % 2], size, size, transform);
						else graphics.draw(faceImages[2], size, size, transform);
						
						if (CoinPusherGame.cheatsEnabled)
							font.draw(graphics, "" + pieces[k].lane, x + off, y + 32, 20, Align.center, false);
							
						if (pieces[k].kind > 7)
							if (MathUtils.random(100) == 0)
								graphics.draw(pointerImage, x - 30 + off + MathUtils.random(50), y - 40 + MathUtils.random(24));
					}
				}
				else if (pieces[k].state == 1 || pieces[k].state == 3)
				{
					// Falling (state 1) pieces are drawn 600 px lower at full board y; dropping
					// (state 3) pieces use halved y like the bed.
					int x = (int)(pieces[k].prevX + pieces[k].x) / 2;
					int y = (int)(pieces[k].prevY + pieces[k].y) / 2;
					if (pieces[k].state == 1) y -= 600;
					else y /= 2;
					
					// While still high, a falling coin is drawn at 0.75 scale with its height
					// reduced by twice the timer.
					if (pieces[k].state == 1 && pieces[k].y > 400)
					{
						int kind = pieces[k].kind > 9 ? 5 : pieces[k].kind;
						int subKind = pieces[k].subKind != 0 ? pieces[k].subKind : 1;
						float left = x - 32;
						float top = y - 32;
						graphics.draw(coinFrames[kind][subKind][0], left, top, 32, 32, 64, 64 - pieces[k].timer * 2, 0.75f, 0.75f, 0);
						if (pieces[k].kind == tier)
							graphics.draw(faceImages[k % 2], left, top, 32, 32, 64, 64 - pieces[k].timer * 2, 0.75f, 0.75f, pieces[k].angle);
						else graphics.draw(faceImages[2], left, top, 32, 32, 64, 64 - pieces[k].timer * 2, 0.75f, 0.75f, pieces[k].angle);
					}
					else
					{
						float off = (pieces[k].x - 360) * 0.0051020407f * 28;
						// Same perspective size offset as offy for bed pieces, computed from board
						// y; 64 is added to get the coin size.
						int size = (int)(((600 - pieces[k].y / 2) * 0.005f - 1) * 16);
						
						if (pieces[k].mode == 2)
						{
							int cy = (int)(pusherOffset * 2 + 846);
							int ds = 128 - (int)(128 * ((pieces[k].y - cy) * 0.001f));
							if (ds < 0) ds = 0;
							graphics.draw(shadowImage, x - ds/2 + off, cy/2 + (140 - ds), ds, ds/2);
							graphics.draw(pieceImages[pieces[k].subKind], x - 70 + off, y - 40, 128, 128);
							if (pieces[k].subKind == highlightedSlot && countFilledSlots () == 7)
							if (MathUtils.random(10) == 0)
								graphics.draw(pointerImage, x - 58 + off + MathUtils.random(70), y - 40 + MathUtils.random(32));
						}
						else if (pieces[k].mode == 1)
						{
							int frame = (int)(pieces[k].timer / 3);
							int z = (int)(pieces[k].timer * 1.5);
							float scale = 1 - 0.025f * pieces[k].timer;
							int r = (int)(pieces[k].timer % 3);
							int subImage = pieces[k].subKind != 0 ? 0 : 1;
							size += 64;
							transform.setToTrnRotScl(x - 20 + (int)off, y - (20 - z/2), 0, 1f, scale);
							transform.translate(size / 2, size / 2);
							transform.rotate(pieces[k].angle);
							transform.translate(0 - size / 2, 0 - size / 2);
							graphics.draw(coinFrames[0][subImage][frame], x - 20 + off, y - 20 + r, size, size - r);
							graphics.draw(faceImages[3 + pieces[k].subKind], size, size, transform);
						}
						else
						{
							int frame = (int)(pieces[k].timer / 3);
							int z = (int)(pieces[k].timer * 1.5);
							int r = (int)(pieces[k].timer % 3);
							size += 64;
							transform.setToTrnRotScl(x - 20 + (int)off, y - (20 - z/2), 0, 1f, 1 - 0.025f * pieces[k].timer);
							transform.translate(size / 2, size / 2);
							transform.rotate(pieces[k].angle);
							transform.translate(0 - size / 2, 0 - size / 2);
							graphics.draw(coinFrames[pieces[k].kind > 9 ? 5 : pieces[k].kind][pieces[k].subKind][frame], x - 20 + off, y - 20 + r, size, size - r);
							if (pieces[k].kind == tier)
								graphics.draw(faceImages[k % 2], size, size, transform);
							else graphics.draw(faceImages[2], size, size, transform);
						}
					}
				}
			}
		}
	}
}
