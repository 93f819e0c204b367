/*
 * Draws and drives the game's modal dialogs: a titled panel of stacked strips with up to four
 * buttons, a level-up chest that spills coins when tapped, and a scratch-card mini game. A setup
 * call (setupDialog, setupWithReward, setupWithIcon, showError, showPurchase or showNewLevel)
 * fills the shared text, layout and button fields and sets dialogType. drawDialog or
 * drawScratchCard then reads those fields every frame, and onTap and onDrag hit-test against the
 * same layout. A dialogType of 0 means no dialog. The horizontal offsetX doubles as a shake
 * animation that each draw call damps toward zero.
 */
package net.weltelix.coinpusher;

import java.util.Date;

import com.badlogic.gdx.math.MathUtils;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.assets.AssetManager;

import effects.SoundPlayer;

import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;

public class DialogView {

	// Dialog state
	int dialogType = 0;
	String title = "";
	String message = "";
	String detail = "";
	/**
	 * Number of middle panel strips, each 128 px tall. It also pushes the detail line and the
	 * buttons down by 64 px per line.
	 */
	int lineCount = 0;
	int buttonCount = 0;
	boolean hasIcon = false;
	/**
	 * Drawn only while hasIcon is true. setupDialog leaves both untouched, so an icon set by
	 * setupWithIcon survives the setup that follows it.
	 */
	TextureRegion icon;
	/**
	 * Read by setupDialog cases 4, 7, 11 and 16, so it has to be assigned before the setup runs,
	 * as setupWithReward and setupWithIcon do.
	 */
	int rewardType = 0;

	// Chest bonus state
	boolean bonusActive = false;
	/**
	 * Counts down from 20 while the chest opens. The chest parts slide by three times this value,
	 * and the coin pile appears only when it reaches 0.
	 */
	int bonusTimer = 0;
	int coinsWon = 0;
	int pendingCoins;
	/**
	 * Horizontal shake offset. setupDialog starts it at 16, and each frame replaces it with minus
	 * 90% of itself, truncated: 16, -14, 12, -10, 9, ... 1, 0.
	 */
	int offsetX = 0;
	/**
	 * Seconds left of the coin shower on dialog types 3 and 7; setupDialog case 3 starts it at 3.
	 */
	float fadeTimer = 0;

	// Touch drag tracking
	int touchX = 0;
	/**
	 * Last drag point in card-local coordinates. A touchX of 0 marks the start of a new stroke,
	 * and onTap writes that back.
	 */
	int touchY = 0;

	// Scratch card game state
	CoinPusher scratchCard;

	// Button options
	private class DialogButton {
		int index;
		int style;
		String label;
		int result;
		/**
		 * Width step: the middle strip is 20 + width*20 + 90 px wide, so width 2 gives a 150 px
		 * middle and a 190 px button with its caps.
		 */
		int width;

		DialogButton(int i, int s, String l, int r, int w) {
			index = i;
			style = s;
			label = l;
			result = r;
			width = w;
		}
	}
	/**
	 * Four slots, matching the cap in addOption. The objects are reused between dialogs, and only
	 * the first buttonCount slots are current.
	 */
	DialogButton[] buttons = new DialogButton[4];

	// Dialog textures
	Texture dialogAtlas;
	TextureRegion panelTop, panelMiddle, panelBottom;
	TextureRegion btnOffLeft, btnOffMid, btnOffRight;
	TextureRegion btnOnLeft, btnOnMid, btnOnRight;
	TextureRegion ribbonLeft, ribbonMid, ribbonRight;

	// Fonts passed to the constructor
	BitmapFont bodyFont, titleFont, captionFont;

	// Chest textures
	Texture chestAtlas, coinAtlas, kenjoAtlas;
	TextureRegion chestBase, chestLid, chestBody, chestClasp;
	TextureRegion[] chestFrames = new TextureRegion[5];
	TextureRegion[] pileFrames = new TextureRegion[9];

	// Scratch game textures
	Texture scratchAtlas;
	BitmapFont labelFont;
	TextureRegion cellFrame;
	TextureRegion tokenIconA, tokenIconB;
	TextureRegion slotBlank, slotSilver, slotGold, slotGem;

	// Shared UI sprites
	TextureRegion btnWhiteRight, btnWhiteLeft, coinStackA, coinStackB;

	// Sound player reference
	public static SoundPlayer effects;

	/**
	 * Slices every sprite region from atlases that must already be loaded in the AssetManager,
	 * because assets.get does not load them. The SoundPlayer goes into a static field, so the most
	 * recently built instance supplies it for all.
	 */
	DialogView(Texture sharedAtlas, BitmapFont body, BitmapFont t, BitmapFont cap,
			SoundPlayer sp, AssetManager assets) {
		effects = sp;

		dialogAtlas = assets.get("data/dialog.png", Texture.class);
		// The panel is three full-width 1280x128 strips stacked in one texture; the middle strip
		// is repeated lineCount times when drawn.
		panelTop = new TextureRegion(dialogAtlas, 0, 0, 1280, 128);
		panelMiddle = new TextureRegion(dialogAtlas, 0, 128, 1280, 128);
		panelBottom = new TextureRegion(dialogAtlas, 0, 256, 1280, 128);
		// Each button and ribbon style is a 20 px left cap, a 24 px middle that gets stretched,
		// and a 20 px right cap, laid side by side on row y=896.
		btnOffLeft = new TextureRegion(sharedAtlas, 0, 896, 20, 64);
		btnOffMid = new TextureRegion(sharedAtlas, 20, 896, 24, 64);
		btnOffRight = new TextureRegion(sharedAtlas, 44, 896, 20, 64);
		btnOnLeft = new TextureRegion(sharedAtlas, 64, 896, 20, 64);
		btnOnMid = new TextureRegion(sharedAtlas, 84, 896, 24, 64);
		btnOnRight = new TextureRegion(sharedAtlas, 108, 896, 20, 64);
		ribbonLeft = new TextureRegion(sharedAtlas, 128, 896, 20, 64);
		ribbonMid = new TextureRegion(sharedAtlas, 148, 896, 24, 64);
		ribbonRight = new TextureRegion(sharedAtlas, 172, 896, 20, 64);

		bodyFont = body;
		titleFont = t;
		captionFont = cap;

		chestAtlas = assets.get("data/chestparts.png", Texture.class);
		coinAtlas = assets.get("data/coinpiles.png", Texture.class);
		kenjoAtlas = assets.get("data/kenjo.png", Texture.class);

		chestBase = new TextureRegion(chestAtlas, 380, 200, 180, 86);
		chestLid = new TextureRegion(chestAtlas, 380, 286, 182, 110);
		chestBody = new TextureRegion(chestAtlas, 566, 262, 186, 134);
		chestClasp = new TextureRegion(chestAtlas, 578, 200, 158, 62);

		scratchAtlas = assets.get("data/scratch.png", Texture.class);
		labelFont = assets.get("data/fonts/ArialNw24.fnt", BitmapFont.class);
		cellFrame = new TextureRegion(sharedAtlas, 0, 64, 128, 112);
		tokenIconA = new TextureRegion(sharedAtlas, 512, 758, 36, 36);
		tokenIconB = new TextureRegion(sharedAtlas, 512, 797, 36, 36);
		slotBlank = new TextureRegion(sharedAtlas, 0, 768, 64, 50);
		slotSilver = new TextureRegion(sharedAtlas, 64, 704, 64, 50);
		slotGold = new TextureRegion(sharedAtlas, 64, 768, 64, 50);
		slotGem = new TextureRegion(sharedAtlas, 0, 704, 64, 50);

		// Frame 0 is 192x192 at the origin; frames 1 to 3 are 128x192 at x 0, 128 and 256 on the
		// second row; frame 4 sits at x 384 on the first row.
		chestFrames[0] = new TextureRegion(kenjoAtlas, 0, 0, 192, 192);
		for (int i = 1; i < 4; i++) {
			chestFrames[i] = new TextureRegion(kenjoAtlas, (i - 1) * 128, 192, 128, 192);
		}
		chestFrames[4] = new TextureRegion(kenjoAtlas, 384, 0, 128, 192);

		for (int i = 0; i < 9; i++) {
			// Nine 196x64 pile stages stacked vertically; drawDialog picks stage pileLevel-1, so
			// pileLevel must be 1 to 9.
			pileFrames[i] = new TextureRegion(coinAtlas, 0, i * 64, 196, 64);
		}

		btnWhiteRight = new TextureRegion(sharedAtlas, 832, 512, 128, 64);
		btnWhiteLeft = new TextureRegion(sharedAtlas, 704, 512, 128, 64);

		coinStackA = new TextureRegion(sharedAtlas, 960, 320, 64, 64);
		coinStackB = new TextureRegion(sharedAtlas, 960, 256, 64, 64);
	}

	// Add a dialog button
	void addOption(int style, String label, int result, int width) {
		// Appends at buttonCount, so callers zero buttonCount first. A fifth call is silently
		// ignored.
		int i = this.buttonCount;
		if (i > 3) {
			return;
		}
		// An existing slot is overwritten in place rather than replaced.
		if (this.buttons[i] == null) {
			this.buttons[i] = new DialogButton(i, style, label, result, width);
		} else {
			this.buttons[i].style = style;
			this.buttons[i].label = label;
			this.buttons[i].result = result;
			this.buttons[i].width = width;
		}
		this.buttonCount++;
	}

	// Reset dialog state
	void reset() {
		title = "";
		message = "";
		detail = "";
		rewardType = 0;
		icon = null;
		hasIcon = false;
	}

	// Render the dialog overlay
	void drawDialog(SpriteBatch g, float dt, int pileLevel, int chestTimer, long chestStartMin) {
		// Types 0 and 13 return before any state changes, so neither the shake, the coin shower
		// nor the chest timer advances for them.
		if (dialogType == 0 || dialogType == 13) return;
		if (offsetX != 0) {
			offsetX = 0 - (int) (offsetX * 0.9);
		}
		if (dialogType == 3 || dialogType == 7) {
			if (fadeTimer > 0) {
				fadeTimer -= dt;
				if (fadeTimer < 0) {
					fadeTimer = 0;
				}
				// random(3) is inclusive, so about one frame in four drops a coin, at x 10 to 710.
				if (MathUtils.random(3) == 0) {
					effects.dropCoin(MathUtils.random(700) + 10, 1280, 7, 0);
				}
			}
		}
		if (dialogType == 2) {
			// On the exit dialog, detail becomes a note about the daily chest. A chestTimer of 60
			// gets the unopened message; anything else shows when the chest fills.
			if (chestTimer == 60) {
				detail = "You have not opened your daily chest";
			} else {
				// Whole hours still needed, since the division truncates: chestTimer 35 gives
				// 25/10 = 2, so 7,200,000 ms. The product stays within int range for timers from 0
				// to 60.
				long readyIn = (60 - chestTimer) / 10 * 3600 * 1000;
				long nowTime = new Date().getTime();
				// Counting starts at the later of now and chestStartMin, which is in minutes,
				// hence the 60000 factor.
				if (nowTime < 60000L * chestStartMin) {
					nowTime = 60000L * chestStartMin;
				}
				Date d = new Date(nowTime + readyIn);
				int readyHour = d.getHours();
				int ampm = 0;
				// Converts to a 12-hour clock: 12 stays 12 pm, 13 becomes 1 pm, and 0 becomes 12
				// am just below.
				if (readyHour > 11) {
					ampm = 1;
					if (readyHour > 12) {
						readyHour -= 12;
					}
				}
				// Midnight reads as 12 on a 12-hour clock
				if (readyHour == 0) {
					readyHour = 12;
				}
				String hourStr = "" + readyHour;
				// Left-pads the minutes: 7 gives "007", and the last two characters are "07".
				String minStr = "00" + d.getMinutes();
				minStr = minStr.substring(minStr.length() - 2);
				if (ampm == 0) {
					detail = "Your daily chest will be full at " + hourStr + ":" + minStr + "am";
				} else {
					detail = "Your daily chest will be full at " + hourStr + ":" + minStr + "pm";
				}
			}
		}
		int yDrop = lineCount * 64;
		int padY = 0;
		// Without a detail line, buttons and icon move down 24 px to close the gap. onTap applies
		// the same shift so hits match.
		if (detail == "") {
			padY = -24;
		}
		// Tall dialogs move the panel down and the lower content further down
		int panelY = yDrop;
		// Example with 4 lines: yDrop 256 becomes panelY 156 and yDrop 356, so the strips start
		// 100 px lower and the bottom content sits 100 px lower than that.
		if (lineCount > 3) {
			panelY = yDrop - 100;
			yDrop += 100;
		}
		g.draw(panelTop, offsetX + 0, panelY + 800);
		for (int i = 0; i < lineCount; i++) {
			g.draw(panelMiddle, offsetX + 0, panelY + 672 - i * 128);
		}
		g.draw(panelBottom, offsetX + 0, 672 - yDrop);
		titleFont.draw(g, title, offsetX + 20, panelY + 850, 680, Align.center, false);
		// Tall dialogs other than the chest dialog start the message 20 px lower.
		if (lineCount >= 3 && dialogType != 3) {
			bodyFont.draw(g, message, offsetX + 20, panelY + 740, 680, Align.center, true);
		} else {
			bodyFont.draw(g, message, offsetX + 20, panelY + 760, 680, Align.center, true);
		}
		if (dialogType != 11) {
			if (detail != "") {
				captionFont.draw(g, detail, offsetX + 20, 762 - yDrop, 680, Align.center, true);
			}
		} else {
			captionFont.draw(g, detail, offsetX + 20, 884 - yDrop, 680, Align.center, true);
			if (rewardType != 2) {
				bodyFont.draw(g, "Change your consent preferences?", offsetX + 98, panelY + 684, 680, Align.left, false);
				buttons[0].style = 1;
				buttons[0].label = "I'm Okay";
				buttons[1].style = 0;
				buttons[1].label = "Change";
			}
			int linkX = offsetX + 136;
			int linkY = (800 - yDrop + padY) - 12;
			g.draw(ribbonLeft, linkX, linkY);
			g.draw(ribbonMid, linkX + 20, linkY, 180, 64);
			g.draw(ribbonRight, linkX + 200, linkY);
			captionFont.draw(g, "Privacy Policy", linkX - 2, 842 - yDrop + padY - 12, 230, Align.center, false);
			linkX += 224;
			g.draw(ribbonLeft, linkX, linkY);
			g.draw(ribbonMid, linkX + 20, linkY, 180, 64);
			g.draw(ribbonRight, linkX + 200, linkY);
			captionFont.draw(g, "Terms of Service", linkX - 2, 842 - yDrop + padY - 12, 230, Align.center, false);
		}
		if (hasIcon) {
			if (dialogType != 11) {
				g.draw(icon, offsetX + 360 - icon.getRegionWidth() / 2, 850 - yDrop + padY);
			} else {
				g.draw(icon, offsetX + 360 - icon.getRegionWidth() / 2, 850 - yDrop + 20 + padY);
			}
		}
		// The chest dialog hides its buttons until the chest has been tapped open.
		if (dialogType != 3 || bonusActive) {
			for (int i = 0; i < buttonCount; i++) {
				// Buttons are centred as a group 200 px apart. For two width-2 buttons with no
				// shake, btnStart is 265, so they start at x 165 and 365.
				int btnStart = offsetX + 285 - buttons[i].width * 10;
				int stepW = 200;
				int btnY = yDrop;
				if (dialogType == 11) {
					btnY = 58;
				}
				if (buttons[i].style == 0) {
					g.draw(btnOnLeft,
						btnStart - (buttonCount - 1) * 100 + i * stepW + 0, 780 - btnY + padY);
					g.draw(btnOnMid,
						btnStart + 20 - (buttonCount - 1) * 100 + i * stepW, 780 - btnY + padY,
						20 + buttons[i].width * 20 + 90, 64);
					g.draw(btnOnRight,
						btnStart + 130 + buttons[i].width * 20 - (buttonCount - 1) * 100 + i * stepW,
						780 - btnY + padY);
				} else {
					g.draw(btnOffLeft,
						btnStart - (buttonCount - 1) * 100 + i * stepW + 0, 780 - btnY + padY);
					g.draw(btnOffMid,
						btnStart + 20 - (buttonCount - 1) * 100 + i * stepW, 780 - btnY + padY,
						20 + buttons[i].width * 20 + 90, 64);
					g.draw(btnOffRight,
						btnStart + 130 + buttons[i].width * 20 - (buttonCount - 1) * 100 + i * stepW,
						780 - btnY + padY);
				}
				bodyFont.draw(g, buttons[i].label,
					btnStart - (buttonCount - 1) * 100 + i * 200 - 2,
					825 - btnY + padY, 40 + buttons[i].width * 20 + 110, Align.center, false);
			}
		}
		if (dialogType == 3) {
			int chestX = offsetX + 145;
			if (bonusTimer > 0) {
				// The int cast truncates, so the timer drops by at least 1 on any frame with dt >
				// 0: at dt 0.0167 it goes from 20 to 19, and at dt 0.05 it goes from 20 to 17.
				bonusTimer = (int) (bonusTimer - 50f * dt);
				if (bonusTimer < 0) {
					bonusTimer = 0;
				}
				int scatter = MathUtils.random(80);
				effects.dropCoin(chestX + 175 + scatter,
					775 + scatter / 3, 3, 0);
				effects.dropCoin(chestX + 195 + scatter / 2,
					789 + scatter / 3, pileLevel + 9, 699);
			}
			// At bonusTimer 20 the swing equals the closed value of 60, so opening starts without
			// a jump and the parts slide 60 px left as the timer runs down.
			int lidSwing = bonusActive ? bonusTimer * 3 : 60;
			g.draw(chestClasp, chestX + 71 + lidSwing, 775);
			if (bonusActive) {
				g.draw(chestLid, chestX + lidSwing, 801);
			}
			if (bonusTimer > 0) {
				effects.render(g, dt);
			}
			g.draw(chestBody, chestX + 54 + lidSwing, 678);
			if (!bonusActive) {
				g.draw(chestBase, chestX + 51 + lidSwing, 773);
			}
			// The pile and the coin count appear only once the spill animation has finished.
			if (bonusTimer == 0 && bonusActive) {
				TextureRegion pile = pileFrames[pileLevel - 1];
				g.draw(pile, chestX + 168, 679);
				bodyFont.draw(g, coinsWon + " coins", offsetX + 60, 670, 600, Align.center, true);
			}
		}
	}

	// Render the scratch card game
	void drawScratchCard(SpriteBatch g, float dt, CoinPusherBoard board, CoinPusherGame parent) {
		if (offsetX != 0) {
			offsetX = 0 - (int) (offsetX * 0.9);
		}
		// While tick returns false the card is drawn; the frame it returns true pays out the prize
		// and disposes of the card instead.
		if (!scratchCard.tick(dt)) {
			g.draw(scratchAtlas, offsetX + 10, 510);
			int uncovered = scratchCard.countFilled();
			if (uncovered < 9) {
				for (int i = 0; i < 9; i++) {
					if (scratchCard.collectSlot(i)) {
						// Grid cell i sits at column i%3 and row i/3: i = 5 gives x 348 and y 746
						// before offsetX.
						g.draw(cellFrame, i % 3 * 141 + 66 + offsetX, i / 3 * 126 + 620);
					}
				}
			} else {
				for (int i = 0; i < 9; i++) {
					if (scratchCard.isWinningSlot(i)) {
						// Winning cells blink, drawn in the second half of each payoutTimer
						// second.
						if (scratchCard.payoutTimer % 1.0f > 0.5f) {
							g.draw(cellFrame, i % 3 * 141 + 66 + offsetX, i / 3 * 126 + 620);
						}
					} else {
						// Other cells are dimmed with a half-transparent black tint, which is
						// reset to white so later draws are not tinted.
						g.setColor(0.0f, 0.0f, 0.0f, 0.5f);
						g.draw(cellFrame, i % 3 * 141 + 66 + offsetX, i / 3 * 126 + 620);
						g.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					}
				}
			}
			for (int i = 0; i < 9; i++) {
				switch (scratchCard.getSlotType(i)) {
				case 0:
					g.draw(slotBlank, i % 3 * 141 + 98 + offsetX, i / 3 * 126 + 682);
					break;
				case 1:
					g.draw(slotSilver, i % 3 * 141 + 98 + offsetX, i / 3 * 126 + 682);
					break;
				case 2:
					g.draw(slotGold, i % 3 * 141 + 98 + offsetX, i / 3 * 126 + 682);
					break;
				case 3:
					g.draw(slotGem, i % 3 * 141 + 98 + offsetX, i / 3 * 126 + 682);
				}
				String coverText = scratchCard.describeSlot(i);
				labelFont.draw(g, coverText,
					i % 3 * 141 + 70 + offsetX, i / 3 * 126 + 680, 120, Align.center, false);
			}
			// The card's own view is drawn last, over the grid.
			g.draw(scratchCard.getView(), offsetX + 64, 618);
		} else {
			scratchCard.started = true;
			if (scratchCard.tier > 1) {
				if (scratchCard.tier == 2) {
					// Centres the spawn row on x 325: a prizeValue of 3 gives 275, 325 and 375,
					// and 5 gives 225 to 425.
					for (int i = 0; i < scratchCard.prizeValue; i++) {
						board.spawnPiece(225 + i * 50 + (5 - scratchCard.prizeValue) * 25, false);
					}
				} else {
					for (int i = 0; i < scratchCard.prizeValue; i++) {
						board.spawnBonusDrop(225 + i * 50 + (5 - scratchCard.prizeValue) * 25);
					}
				}
				if (CoinPusherBoard.soundVolume > 0) {
					CoinPusherBoard.lastSoundId =
						CoinPusherBoard.sounds[6].play(CoinPusherBoard.soundVolume * 0.1f);
				}
			} else if (scratchCard.tier == 1) {
				// Tier 1 pays tickets through pendingTickets, and tier 0 pays coins through
				// awardCoins; tiers 2 and up drop objects onto the board.
				parent.pendingTickets += scratchCard.prizeValue;
			} else if (scratchCard.tier == 0) {
				parent.awardCoins(scratchCard.prizeValue);
			}
			if (CoinPusherBoard.soundVolume > 0) {
				CoinPusherBoard.lastSoundId =
					CoinPusherBoard.sounds[6].play(CoinPusherBoard.soundVolume * 0.1f);
			}
			scratchCard.dispose();
			// Clears the board's special slot and idle timer once the prize has been handed out.
			board.specialSlot = -1;
			parent.idleTimer = 0;
		}
	}

	// Show the "newLevel" dialog (chapter ready)
	int showNewLevel(int chapterIdx, LevelLoader level) {
		// Unlike setupDialog, this leaves offsetX and bonusActive as they were and always shows a
		// chapter icon, cycling through frames 0 to 3.
		dialogType = 15;
		buttonCount = 0;
		addOption(1, "Let's Go!", 2, 2);
		message = level.readChapterText(chapterIdx);
		title = level.chapterName;
		detail = "";
		lineCount = 3;
		icon = chestFrames[chapterIdx % 4];
		hasIcon = true;
		return dialogType;
	}

	// Build dialog layout for a given dialog type
	int setupDialog(int type) {
		// Every type starts with no buttons, no lines, the chest closed and a 16 px shake. Fields
		// a case does not assign, such as detail in cases 16, 24 and 26, keep their previous
		// values.
		dialogType = type;
		lineCount = 0;
		buttonCount = 0;
		bonusActive = false;
		offsetX = 16;
		switch (type) {
		case 0:
			reset();
			break;
		case 2:
			addOption(0, "Cancel", 1, 0);
			addOption(1, "Yes", 3, 0);
			title = "EXIT GAME";
			message = "Are you sure you want to exit?";
			detail = "";
			lineCount = 1;
			hasIcon = false;
			break;
		case 3:
			addOption(0, "Stay here", 1, 2);
			addOption(1, "Next Level", 7, 2);
			title = "LEVEL UP!";
			message = "Bonus chest, tap to open";
			detail = "";
			lineCount = 3;
			hasIcon = false;
			fadeTimer = 3.0f;
			break;
		case 4:
			addOption(1, "Okay", 2, 2);
			title = "MOVIE PASS";
			if (rewardType == 0) {
				message = "No adverts available right now\nHere's your " + "coins" + " anyway!";
			} else if (rewardType == 1) {
				message = "No adverts available right now\nHere's your " + "tickets" + " anyway!";
			} else if (rewardType == 2) {
				message = "No adverts available right now\nHere's your " + "grab" + " anyway!";
			}
			detail = "";
			lineCount = 3;
			break;
		case 5:
			addOption(0, "Restart", 6, 0);
			addOption(1, "Cancel", 1, 0);
			title = "RESTART";
			message = "Restart the tutorial?";
			detail = "";
			lineCount = 1;
			hasIcon = false;
			break;
		case 6:
			addOption(0, "Skip", 5, 0);
			addOption(1, "Cancel", 1, 0);
			title = "SKIP TUTORIAL";
			message = "Skip the tutorial?";
			detail = "";
			lineCount = 1;
			hasIcon = false;
			break;
		case 7:
			addOption(1, "Restart", 6, 2);
			title = "WELL DONE!";
			message = "You have completed Lucky's Journey\n\n"
				+ "You can now begin the journey again\n"
				+ "keeping all of your current\n"
				+ "coins, tickets and gems.";
			if (rewardType < 7) {
				detail = "You earned a home screen crown";
			} else if (rewardType == 7) {
				detail = "You earned the final crown";
			} else {
				detail = "";
			}
			lineCount = 4;
			break;
		case 8:
			addOption(1, "Use it", 8, 2);
			title = "FREE GRAB!";
			message = "You collected a grab token";
			detail = "Open Boosts to play the Grab game";
			lineCount = 2;
			break;
		case 9:
			addOption(0, "Nah", 4, 2);
			addOption(1, "Yes!", 3, 2);
			title = "HEY THERE!";
			message = "Are you enjoying Lucky Journey?";
			detail = "";
			lineCount = 1;
			break;
		case 10:
			addOption(0, "Nah", 4, 2);
			addOption(1, "OK, let's go", 3, 3);
			title = "GREAT!";
			message = "Rate it on Google Play?";
			detail = "";
			lineCount = 1;
			break;
		case 11:
			addOption(1, "Okay", 2, 2);
			// With rewardType 2 only "Okay" is added, and drawDialog then leaves the labels alone.
			if (rewardType != 2) {
				addOption(0, "Update", 3, 2);
			}
			title = "PRIVACY";
			message = "Lucky Journey is funded by adverts.";
			detail = "By playing this game you agree to our";
			lineCount = 4;
			break;
		case 12:
			addOption(0, "Nah", 4, 2);
			addOption(1, "OK, let's go", 3, 3);
			title = "OUT OF COINS";
			message = "You have run out of coins\nWatch a video to get more";
			detail = "";
			lineCount = 3;
			break;
		case 14:
			addOption(1, "Unlock it", 9, 3);
			title = "TREASURE!";
			message = "You collected a chest";
			detail = "Unlock it on the home screen";
			lineCount = 2;
			break;
		case 16:
			addOption(0, "Cancel", 1, 2);
			addOption(1, "Unlock now", 3, 3);
			title = "UNLOCK CHEST";
			if (rewardType > 1) {
				message = "Spend " + rewardType + " gems to unlock this chest?";
			} else {
				message = "Spend a gem to unlock this chest?";
			}
			lineCount = 1;
			hasIcon = false;
			break;
		case 17:
			addOption(0, "Nah", 4, 1);
			addOption(1, "Spend tickets", 3, 4);
			title = "OUT OF GRABS";
			message = "You have run out of grabs\nSpend 5 tickets to get another";
			detail = "";
			lineCount = 3;
			break;
		case 18:
			addOption(0, "Nah", 4, 2);
			addOption(1, "OK, let's go", 3, 3);
			title = "OUT OF GRABS";
			message = "You have run out of grabs\nWatch a video to get another";
			detail = "";
			lineCount = 3;
			break;
		case 20:
			addOption(0, "Nah", 4, 2);
			addOption(1, "OK, let's go", 3, 3);
			title = "MORE COINS";
			message = "Want more coins for free?\nWatch a video";
			detail = "";
			lineCount = 3;
			break;
		case 21:
			addOption(1, "I'm here", 2, 3);
			title = "PAUSED";
			message = " \nin 5 seconds";
			detail = "";
			lineCount = 3;
			break;
		case 22:
			addOption(0, "Nah", 4, 2);
			addOption(1, "Visit shop", 2, 3);
			title = "BUY GEMS?";
			message = "Get the gems you need\nto open this chest now";
			detail = "Secure pay through Google Play";
			lineCount = 2;
			break;
		case 23:
			addOption(0, "Nah", 4, 2);
			addOption(1, "Visit shop", 2, 3);
			title = "REMOVE ADS?";
			message = "Any shop purchase will\nremove adverts from this device";
			detail = "Secure pay through Google Play";
			lineCount = 2;
			break;
		case 24:
			addOption(1, "I Know", 2, 3);
			title = "ADS REMOVED";
			message = "Thanks for making a purchase\nYou're awesome!";
			lineCount = 3;
			break;
		case 25:
			addOption(1, "Open it", 9, 3);
			title = "TREASURE!";
			message = "You earned an experience chest";
			detail = "Open it on the home screen";
			lineCount = 2;
			break;
		case 26:
			addOption(1, "Okay", 2, 3);
			title = "NO CONSENT";
			message = "You have not consented to adverts\nGo to Settings then Privacy\nto give your consent";
			lineCount = 2;
			break;
		case 27:
			addOption(1, "Open it", 9, 3);
			title = "OUT OF COINS";
			message = "There's more in your daily chest";
			detail = "Open it on the home screen";
			lineCount = 3;
			break;
		}
		return type;
	}

	// Dialog with a reward type
	int setupWithReward(int dtype, int reward) {
		rewardType = reward;
		return setupDialog(dtype);
	}

	// Dialog with custom icon
	int setupWithIcon(int dtype, int reward, TextureRegion ic) {
		rewardType = reward;
		icon = ic;
		hasIcon = true;
		return setupDialog(dtype);
	}

	// Show error dialog
	int showError(String text, String body) {
		// Bypasses setupDialog, so there is no shake and the message and detail come straight from
		// the caller.
		buttonCount = 0;
		dialogType = 1;
		addOption(1, "Okay", 2, 2);
		title = "OOPS";
		message = text;
		detail = body;
		lineCount = 1;
		hasIcon = false;
		return dialogType;
	}

	// Show message dialog
	int showPurchase(String msg) {
		buttonCount = 0;
		dialogType = 19;
		addOption(1, "Okay", 2, 2);
		title = "PURCHASED";
		message = msg;
		detail = "";
		lineCount = 1;
		hasIcon = false;
		return dialogType;
	}

	void onPress(int x, int y) {
	}

	// Drag handler for the scratch card
	public boolean onDrag(int x, int y) {
		// Converts to card-local coordinates: x minus the card's left edge of 64, and y flipped to
		// bottom-up and offset by 612. Points outside the 420x380 card are ignored.
		int localX = x - 64;
		int localY = 1280 - y - 612;
		if (localX > 0 && localX < 420 && localY > 0 && localY < 380) {
			// The first point of a stroke drops a coin; later points slide from the previous
			// point. Both receive y flipped back to top-down card coordinates.
			if (touchX == 0) {
				scratchCard.dropAt(localX, 380 - localY);
			} else {
				scratchCard.slideCoin(touchX, 380 - touchY, localX, 380 - localY);
			}
		}
		// Stored even outside the card, so a stroke leaving and re-entering slides from the last
		// position instead of starting over.
		touchX = localX;
		touchY = localY;
		return false;
	}

	// Handle screen tap
	public int onTap(int x, int y, Settings menu, AudioManager audio) {
		// Returns -1 when the chest was opened, the result of the first button hit, or 0 when
		// nothing was hit.
		int result = 0;
		// Flips the touch y to the bottom-up coordinates used for drawing.
		y = 1280 - y;
		// Tapping the chest area of the level-up dialog opens it only once.
		if (dialogType == 3 && x > 60 && x < 660 && y > 525 && y < 1075
			&& bonusActive == false) {
			if (menu.soundLevel > 0) {
				audio.lastSoundId =
					audio.sfxPrimary[11].play(menu.soundLevel * 0.1f);
			}
			bonusActive = true;
			bonusTimer = 20;
			// random(20, 25) includes both ends; pendingCoins keeps the win for later collection.
			coinsWon = MathUtils.random(20, 25);
			pendingCoins = coinsWon;
			result = -1;
		} else {
			int padY = 0;
			// Mirrors the button row drawn at 780 minus lineCount*64.
			int btnTop = 780 - lineCount * 64;
			if (detail == "") {
				padY = -24;
			}
			if (dialogType == 7) {
				padY -= 100;
			}
			if (dialogType == 11) {
				if (x > 140 && x < 360 && y > 400 && y < 500) {
					Gdx.net.openURI(
						"http://www.game-studio.example/privacy-policy.html");
				}
				if (x > 360 && x < 580 && y > 400 && y < 500) {
					Gdx.net.openURI(
						"https://www.game-studio.example/terms-and-conditions.html");
				}
				// Privacy dialog buttons are drawn at a fixed height, so the hit band is raised to
				// match.
				btnTop += 212;
			}
			for (int i = 0; i < buttonCount; i++) {
				int totalW = (buttonCount - 1) * 100;
				int stepW = 200;
				// Hit boxes are 150 px wide and 64 px tall, spaced 200 px like the drawn buttons;
				// for two buttons they start at x 185 and 385.
				int btnX = 285 - totalW + i * stepW;
				if (x > btnX && x < 150 + btnX
					&& y > btnTop + padY && y < btnTop + 64 + padY) {
					result = buttons[i].result;
					break;
				}
			}
			// A tap ends any drag stroke, so the next drag starts with dropAt.
			touchX = 0;
			touchY = 0;
		}
		return result;
	}

}
