/*
 * Drives a settings menu and its help, credits and prize-gallery sub-screens, switching between
 * them through screenState. The owner calls draw each frame and forwards touches through
 * onTouchDown, onTouchDrag and onTouchUp. The integer that onTouchUp returns tells the caller
 * which action to carry out, such as closing the menu or opening privacy. Slider knob positions
 * and the stored sound, music and vibrate levels are kept in step: resetSliders derives positions
 * from levels, and releasing a slider snaps it to one of three levels. The credits and gallery
 * screens share one scroll offset and velocity, set by touch flings and advanced in draw.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Date;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.utils.Align;

public class Settings {

	/**
	 * Indexed by gallery row i/8, each row holding eight pieces. A row is fully shown when its
	 * value is below unlockedTier; at an equal value only the pieces the board holds are shown. It
	 * needs at least 17 entries for the 136 pieces drawn.
	 */
	static int[] prizeTiers = {8,13,16, 6,5,11,3, 9,0,1,2, 88,10,4, 32,7, 120,};
	/**
	 * Maps the same row index to the layout row where those eight pieces are placed, so drawn
	 * order can differ from piece order; for piece 10, row 1 maps to 12, giving layout index
	 * 12*8+2 = 98.
	 */
	static int[] prizeRows = {8,12,13, 6,5,11,3, 9,0,1,2, 15,10,4, 14,7, 16,};
	
	/**
	 * Compared against prizeTiers in the gallery to decide which pieces are drawn visible or as
	 * faint silhouettes.
	 */
	public int unlockedTier;
	int touchTarget;	/*0-none, 1-soundslider, 2-musicslider, 4-scroll*/
	public int soundLevel = 3;	/*0-none, 1-low, 3-high*/
	public int musicLevel = 3;	/*0-none, 1-low, 3-high*/
	public boolean vibrateOn = true;
	public int consent = 0;
	/**
	 * Set by startVibration to the requested duration; a new vibration only starts while it is
	 * zero.
	 */
	float vibrateTimer = 0;
	public boolean notifications = true;
	/**
	 * Knob offsets in pixels from the slider start. Sound and music run 0 to 220, with rest
	 * positions 0, 110 and 220 for levels 0, 1 and 3; vibrate rests at 0 or 50.
	 */
	int soundSliderX = 0;
	int musicSliderX = 0;
	int vibrateSliderX = 0;
	/**
	 * Shared by credits and gallery and added to drawn y, so larger values move content upward; it
	 * is clamped to 0..1200 in credits and 0..3456 in the gallery.
	 */
	float scrollOffset = 0;
	/**
	 * lastTouchY holds the previous drag position for per-event scroll deltas, while touchStartY
	 * and touchStartTime measure the whole gesture for fling speed on release.
	 */
	int lastTouchY = 0;
	int touchStartY = 0;
	/**
	 * Draw multiplies this by 10 times delta, so a velocity of 5 moves content 50 pixels per
	 * second.
	 */
	float scrollVelocity = 0;
	long touchStartTime = 0;
	int screenState = 0;	/*0-default screen, 1-Help screen, 3-credits, 4-gallery*/
	/**
	 * When 1, the next tap in the close area returns -1 at once, even from a sub-screen, and
	 * resets the flag to 0.
	 */
	public int ignoreBack = 0;
	
	/*Textures*/
	Texture menuBackground;
	Texture helpBackground;
	
	/*Fonts*/
	BitmapFont titleFont;
	BitmapFont bodyFont;
	BitmapFont creditFont;
	BitmapFont buttonFont;
	
	/*Sprites*/
	TextureRegion closeButton;
	TextureRegion sliderMidBar;
	TextureRegion sliderHighBar;
	TextureRegion sliderLowBar;
	TextureRegion knobOnImage;
	TextureRegion toggleOnImage;
	TextureRegion toggleOffImage;
	TextureRegion knobOffImage;
	TextureRegion helpPrizeImage;
	TextureRegion helpBowlImage;
	TextureRegion helpCoinImage;
	TextureRegion helpChestImage;
	TextureRegion helpCardImage;
	TextureRegion helpCoinAltImage;
	TextureRegion helpCoinSecondImage;
	TextureRegion helpScratchImage;
	TextureRegion helpMascotImage;
	Texture logoTexture;
	
	/**
	 * Cuts sprites out of the three atlas textures by pixel rectangle (x, y, width, height), so
	 * the rectangles must match the atlas layout. The logo comes from the asset manager, where it
	 * must already be loaded.
	 */
	Settings(Texture menu,Texture help,BitmapFont font1,BitmapFont font2,BitmapFont font3,BitmapFont font4,Texture tex,Texture tex2,Texture tex3,AssetManager loader)
	{
		//Textures
		menuBackground = menu;
		helpBackground = help;

		//Fonts
		titleFont = font1;
		bodyFont = font2;
		creditFont = font3;
		buttonFont = font4;
		
		//Sprites
		sliderLowBar = new TextureRegion(tex, 704,384,256,40);
		sliderMidBar = new TextureRegion(tex, 704,428,256,40);
		sliderHighBar = new TextureRegion(tex, 704,472,256,40);
		toggleOffImage = new TextureRegion(tex, 832,512,128,64);
		toggleOnImage = new TextureRegion(tex, 704,512,128,64);
		knobOnImage = new TextureRegion(tex, 960,320,64,64);
		knobOffImage = new TextureRegion(tex, 960,256,64,64);
		closeButton = new TextureRegion(tex, 128,640,64,64);
		helpPrizeImage = new TextureRegion(tex2, 256,0,384,128);
		helpBowlImage = new TextureRegion(tex, 448,896,128,64);
		helpCoinImage = new TextureRegion(tex, 128,384,64,64);
		helpChestImage = new TextureRegion(tex, 128,448,64,64);
		helpCardImage = new TextureRegion(tex, 640,832,64,64);
		helpCoinAltImage = new TextureRegion(tex, 640,896,64,64);
		helpCoinSecondImage = new TextureRegion(tex, 640,960,64,64);
		helpScratchImage = new TextureRegion(tex, 0,448,128,120);
		helpMascotImage = new TextureRegion(tex3, 385,140,127,128);
		
		//Textures
		logoTexture = loader.get("data/weltelix.png", Texture.class);
	}
	
	/**
	 * Renders whichever screen screenState selects in a 720x1280 layout, then draws the advert
	 * notice and close button on every screen. It also advances the credits and gallery scrolling,
	 * so it must be called once per frame with the frame time in seconds for the scroll speed to
	 * be right.
	 */
	void draw(SpriteBatch gfx,float delta,Tutorial tutorial,CoinPusherBoard board,int adFreePurchased,int buildNumber)
	{
		if(screenState==0)
		{
			gfx.draw(menuBackground, 0.0f, 0, 720, 1280);
			titleFont.draw(gfx, "Settings", 110, 1250, 500, Align.center, false);
			buttonFont.draw(gfx, "Sound", 200, 1120, 320, Align.center, false);
			
			bodyFont.draw(gfx, "Sound", 128, 1010, 500, Align.left, false);
			bodyFont.draw(gfx, "Music", 128, 910, 500, Align.left, false);
			bodyFont.draw(gfx, "Vibrate", 128, 810, 500, Align.left, false);
			
			buttonFont.draw(gfx, "Help & Support", 200, 670, 320, Align.center, false);
			
			// Stage 13 counts as finished here, so the button offers a restart; any other stage
			// offers a skip.
			if(tutorial.stage==13) //finished tutorial
			{
				buttonFont.draw(gfx, "Restart Tutorial", 200, 526, 320, Align.center, false);
			}
			else buttonFont.draw(gfx, "Skip Tutorial", 200, 526, 320, Align.center, false);
			
			buttonFont.draw(gfx, "Privacy", 200, 382, 320, Align.center, false);
			buttonFont.draw(gfx, "Credits", 200, 238, 320, Align.center, false);
			
			// The bar image follows the knob position in thirds of the 220-pixel range, while the
			// knob uses the off image only at exactly 0.
			if(soundSliderX<73) gfx.draw(sliderLowBar,310,984);
			else if(soundSliderX<147) gfx.draw(sliderMidBar,310,984);
			else gfx.draw(sliderHighBar,310,984);
			if(soundSliderX>0) gfx.draw(knobOnImage,300+soundSliderX,970);
			else gfx.draw(knobOffImage,300+soundSliderX,970);
			
			if(musicSliderX<73) gfx.draw(sliderLowBar,310,884);
			else if(musicSliderX<147) gfx.draw(sliderMidBar,310,884);
			else gfx.draw(sliderHighBar,310,884);
			if(musicSliderX>0) gfx.draw(knobOnImage,300+musicSliderX,870);
			else gfx.draw(knobOffImage,300+musicSliderX,870);
			
			// The toggle changes image at 25, halfway between its rest positions 0 and 50.
			if(vibrateSliderX<25) gfx.draw(toggleOffImage, 290, 770);
			else gfx.draw(toggleOnImage, 290, 770);
			
			if(vibrateSliderX>0) gfx.draw(knobOnImage,300+vibrateSliderX,770);
			else gfx.draw(knobOffImage,300+vibrateSliderX,770);
		}
		else if(screenState==1)
		{
			Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT); //color and depth buffers
			
			gfx.draw(helpBackground, 0.0f, 0, 720, 1280);
			
			titleFont.draw(gfx, "Help", 110, 1190, 500, Align.center, false);
			
			bodyFont.draw(gfx, "Complete levels by collecting\nall of the prizes",64,1080,592,Align.center,true);
			gfx.draw(helpPrizeImage, 168, 916);
			
			bodyFont.draw(gfx, "Drop coins into Lucky's bowl\nto win bonus tokens",64,890,592,Align.center,true);
			gfx.draw(helpBowlImage, 294, 730);
			
			bodyFont.draw(gfx, "Collect bonus tokens to turn\nthem into prizes and more",64,710,592,Align.center,true);
			gfx.draw(helpCoinImage, 212, 550);
			gfx.draw(helpCoinSecondImage, 213, 550);
			gfx.draw(helpCoinImage, 324, 550);
			gfx.draw(helpCoinAltImage, 326, 552);
			gfx.draw(helpChestImage, 436, 550);
			gfx.draw(helpCardImage, 437, 550);
			
			bodyFont.draw(gfx, "Collect chests and scratch\ncards for big rewards",64,530,592,Align.center,true);
			gfx.draw(helpMascotImage, 206,300);
			gfx.draw(helpScratchImage, 396,300);
			
			bodyFont.draw(gfx, "Need more help?\nEmail: support@studio.example",64,256,592,Align.center,true);
		}
		else if(screenState==3)
		{
			// Credits have no friction, so the starting velocity of 5 set in onTouchUp keeps them
			// rolling at 50 pixels per second. This continues until a fling changes it or the stop
			// at 1200 zeroes it.
			scrollOffset+=scrollVelocity*(10.0f*delta);

			if(scrollOffset<0)
			{
				scrollOffset = 0;
				scrollVelocity = 0;
			}
			
			if(scrollOffset>=1200)
			{
				scrollOffset = 1200;
				scrollVelocity = 0;
			}
			
			int scrollInt = (int) scrollOffset;
			// Holds the content still while the offset is below 100; starting from 0 at 50 pixels
			// per second, that is a two-second pause before the text moves.
			if(scrollInt<100) scrollInt = 100;
			
			Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT); //color and depth buffers
			
			titleFont.draw(gfx, "Credits", 110,1090+scrollInt, 500, Align.center, false);
			
			bodyFont.draw(gfx, "An", 64,994+scrollInt, 592, Align.center, true);
			gfx.draw(logoTexture, 240,892+scrollInt);
			bodyFont.draw(gfx, "Game", 64,880+scrollInt, 592, Align.center, true);
			bodyFont.draw(gfx, "Developed by\nAdam Hale", 64,800+scrollInt, 592, Align.center, true);
			
			bodyFont.draw(gfx, "Producer\nBeth Hale",64,680+scrollInt, 592, Align.center, true);
			
			bodyFont.draw(gfx, "Artist\nCarl Dunmore\nwww.artist.example",64,560+scrollInt, 592, Align.center, true);
			
			bodyFont.draw(gfx, "Powered by LibGDX", 64,400+scrollInt, 592, Align.center, true);
			
			bodyFont.draw(gfx, "Music by Jukedeck", 64,320+scrollInt, 592, Align.center, true);
			
			bodyFont.draw(gfx, "Licensed art from", 64,240+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Unity asset store - pixelcraft\nMacrovector.com\niStockPhoto.com\nPixabay.com\nCorel Corporation",64,200+scrollInt, 592, Align.center, true);
			
			bodyFont.draw(gfx, "Beta Testers", 64,-20+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Nimbo", 64,-80+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Dan Fisher", 64,-120+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Ed Grant", 64,-160+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Fay Irwin", 64,-200+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Quill", 64,-240+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Gil Jarvis", 64,-280+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Hana Hale", 64,-320+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Ian Kemp", 64,-360+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Joe Kemp", 64,-400+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Kate Lowe", 64,-440+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Lena Moss", 64,-480+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Mark Hale", 64,-520+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Nina Pratt", 64,-560+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Olive Pratt", 64,-600+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Pam Hale", 64,-640+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Quentin Reid", 64,-680+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Seth Shaw", 64,-720+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Tom Shaw", 64,-760+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Uma Vance", 64,-800+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Vic Webb", 64,-840+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Will Yates", 64,-880+scrollInt, 592, Align.center, true);
			creditFont.draw(gfx, "Zac Young", 64,-920+scrollInt, 592, Align.center, true);
			
			creditFont.draw(gfx, "Yvonne Abbott", 64,-960+scrollInt, 592, Align.center, true);
			
			creditFont.draw(gfx, "Build " + buildNumber, 64,-1040+scrollInt, 592, Align.center, true);
			
			// Drawn after the scrolling text so the background frame sits on top of it.
			gfx.draw(helpBackground, 0.0f, 0, 720, 1280);
		}
		else if(screenState==4)
		{
			scrollOffset+=scrollVelocity*(10.0f*delta);

			if(scrollOffset<0)
			{
				scrollOffset = 0;
				scrollVelocity = 0;
			}
			
			if(scrollOffset>=3456)
			{
				scrollOffset = 3456;
				scrollVelocity = 0;
			}
				
			// Friction of 500 per second pulls the velocity toward zero and is clamped so it never
			// overshoots and reverses; a fling at 750 stops after 1.5 seconds.
			if(scrollVelocity!=0)
			{
				if(scrollVelocity>0)
				{
					scrollVelocity-=500.0f*delta*1.0f;
					if(scrollVelocity<0) scrollVelocity = 0;
				}
				else if(scrollVelocity<0)
				{
					scrollVelocity+=500.0f*delta*1.0f;
					if(scrollVelocity>0) scrollVelocity = 0;
				}
			}
				
			Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT); //color and depth buffers
			
			titleFont.draw(gfx, "Prize Gallery", 110,1190+scrollOffset, 500, Align.center, false);
				
			// 136 pieces in 17 rows of eight; the row index i/8 selects both the unlock tier and
			// the layout row.
			for(int i=0;i<136;i++)
			{
				// Locked rows, and uncollected pieces of the current tier, are drawn black at 10%
				// alpha, leaving a faint silhouette.
				if(prizeTiers[i/8]>unlockedTier)
				{
					gfx.setColor(0, 0, 0, 0.1f);
				}
				else if(prizeTiers[i/8]==unlockedTier)
				{
					if(board.countSlotPieces(i)>0) gfx.setColor(1.0f,1.0f,1.0f,1.0f);
					else gfx.setColor(0, 0, 0, 0.1f);
				}
				else gfx.setColor(1.0f,1.0f,1.0f,1.0f);
					
				// Four columns, 128 pixels apart starting at x 104, with each group of four
				// stepping down 128 pixels. For example, layout index 98 gives column 2 at x 360
				// and row 24 at y 960-3072 plus the scroll offset.
				int resolvedIndex = prizeRows[i/8]*8+(i%8);
				gfx.draw(CoinPusherBoard.pieceImages[i], 104+((resolvedIndex%4)*128),960-((resolvedIndex/4)*128)+scrollOffset);
			}
	
			// Resets the batch tint so the background and later overlays are not drawn dimmed.
			gfx.setColor(1.0f,1.0f,1.0f,1.0f);
			gfx.draw(helpBackground, 0.0f, 0, 720, 1280);
		}
		
		if(adFreePurchased==0)
			bodyFont.draw(gfx, "* Any purchase removes adverts *", 64,64, 592, Align.center, false);
		else bodyFont.draw(gfx, "* Adverts removed *", 64,64, 592, Align.center, false);
		
		// Sits at the top right, matching the y<110, x>610 tap area that onTouchUp checks with y
		// measured from the top.
		gfx.draw(closeButton, 636, 1196);
	}
	
	/**
	 * Returns to the main settings screen and places each knob at the rest position of its stored
	 * level; any level other than 1 or 3 maps to the off position.
	 */
	void resetSliders()
	{
		screenState = 0;
		
		if(soundLevel==3) soundSliderX = 220;
		else if(soundLevel==1) soundSliderX = 110;
		else soundSliderX = 0;
		if(musicLevel==3) musicSliderX = 220;
		else if(musicLevel==1) musicSliderX = 110;
		else musicSliderX = 0;
		if(vibrateOn) vibrateSliderX = 50;
		else vibrateSliderX = 0;
	}
	
	/**
	 * Touch y is measured from the top of the 1280-high screen, the reverse of drawing y. On the
	 * main screen the two boxes pick the sound or music slider for dragging; on scrolling screens
	 * the gesture start is recorded and any running scroll is stopped.
	 */
	void onTouchDown(int x,int y)
	{
		if(screenState==0)
		{
			if(x>288 && x<628 && y>258 && y<322)
			{
				touchTarget = 1;
			}
			
			if(x>288 && x<628 && y>358 && y<422)
			{
				touchTarget = 2;
			}
		}
		
		if(screenState==4||screenState==3)
		{
			touchTarget = 4;
			lastTouchY = y;
			touchStartY = y;
			scrollVelocity = 0;
			touchStartTime = new Date().getTime();
		}
	}
	
	/**
	 * Subtracting 332 puts the knob, drawn at 300 plus the offset and 64 wide, with its centre
	 * under the finger; the result is clamped to 0..220.
	 */
	void onTouchDrag(int x,int y)
	{
		if(screenState==0)
		{
			if(touchTarget==1)
			{
				soundSliderX = x-332;
				if(soundSliderX<0) soundSliderX = 0;
				else if(soundSliderX>220) soundSliderX = 220;
			}
			
			if(touchTarget==2)
			{
				musicSliderX = x-332;
				if(musicSliderX<0) musicSliderX = 0;
				else if(musicSliderX>220) musicSliderX = 220;
			}
		}
		
		if(screenState==4||screenState==3)
		{
			if(touchTarget==4)
			{
				// Scrolls by the movement since the last event; moving the finger up, to a smaller
				// y, gives a positive offset and raises the content.
				int offset = lastTouchY-y;
				scrollOffset+=offset;
				lastTouchY = y;
				// A drag event with no movement restarts the gesture distance from the current y,
				// so a finger held still before release does not fling by the earlier distance.
				if(offset==0) touchStartY = y;
			}
		}
	}
	
	/**
	 * Returns -1 to close the menu, 1 after a sound change, 2 after a music change, 3 after the
	 * vibrate toggle, 4 for help, 5 for the tutorial button, 6 for privacy, 7 for credits, and 0
	 * otherwise. On the main screen only the first matching branch returns.
	 */
	int onTouchUp(int x,int y,AudioManager audio)
	{
		// From a sub-screen, a tap here returns to the main screen with a short vibration and then
		// runs the checks below with screenState already 0; from the main screen it returns -1.
		if(y<110 && x>610)
		{
			if(screenState==0||ignoreBack==1)
			{
				ignoreBack = 0;
				
				return -1;
			}
			
			screenState = 0;
			startVibration(10);
		}
		
		if(screenState==0)
		{
			if(touchTarget==1)
			{
				// Snaps to a level: below 73 is off, below 165 is low, anything higher is high; a
				// release at 150 becomes level 1 at 110.
				if(soundSliderX<73)
				{
					soundLevel = 0;
					soundSliderX = 0;
				}
				else if(soundSliderX<165)
				{
					soundLevel = 1;
					soundSliderX = 110;
				}
				else
				{
					soundLevel = 3;
					soundSliderX = 220;
				}
				
				CoinPusherBoard.setVolume(soundLevel);
				
				// Level 1 sets the platform volume to 0.1 and level 3 to full volume, while the
				// preview sound below plays at level times 0.1, which is 0.3 at high.
				if(soundLevel<3)
					CoinPusherGame.platform.setSoundVolume(soundLevel*0.1f);
				else CoinPusherGame.platform.setSoundVolume(1.0f);
				
				if(soundLevel>0)
				{
					audio.lastSoundId = audio.sfxPrimary[3].play(soundLevel*0.1f);
				}
				
				touchTarget = 0;
				
				return 1;
			}
			
			if(touchTarget==2)
			{
				if(musicSliderX<73)
				{
					musicLevel = 0;
					musicSliderX = 0;
				}
				else if(musicSliderX<165)
				{
					musicLevel = 1;
					musicSliderX = 110;
				}
				else
				{
					musicLevel = 3;
					musicSliderX = 220;
				}
				
				// Music volume is level times 0.1, so high is 0.3 and off is silent; a stopped
				// track is set to loop but only starts when the level is above 0.
				audio.music[audio.track].setVolume(musicLevel*0.1f);
				
				if(!audio.music[audio.track].isPlaying())
				{
					audio.music[audio.track].setLooping(true);
					if(musicLevel>0)
						audio.music[audio.track].play();
				}
				
				touchTarget = 0;
				
				return 2;
			}
			
			// Turning vibrate on needs a vibrator on the device; without one the tap leaves it off
			// but still returns 3.
			if(x>288&&x<628&&y>440&&y<522)
			{
				if(vibrateOn)
				{
					vibrateOn = false;
					vibrateSliderX = 0;
				}
				else if(Gdx.input.isPeripheralAvailable(Input.Peripheral.Vibrator))
				{
					vibrateOn = true;
					vibrateSliderX = 50;
				}
				
				return 3;
			}
			
			// Converts touch y to drawing y so the button bands line up with the label positions
			// in draw; each band spans 98 pixels around a label.
			int flipY = 1280-y;
			if(x>100&&x<620)
			{
				if(flipY>612 && flipY<710)
				{
					screenState = 1;
					return 4;
				}
				
				if(flipY>468 && flipY<566)
				{
					/*restart or skip tutorial*/
					return 5;
				}
				
				if(flipY>324 && flipY<422)
				{
					/*privacy*/
					return 6;
				}
				
				if(flipY>180 && flipY<278)
				{
					/*credits*/
					screenState = 3;
					
					// Starts the credits auto-scroll from the top.
					scrollVelocity = 5.0f;
					scrollOffset = 0;
					
					return 7;
				}
			}
		}
		
		if(screenState==4||screenState==3)
		{
			// Fling speed is the net distance since the gesture start divided by its duration in
			// milliseconds, times 300, clamped to ±750; 200 pixels in 100 ms gives 600.
			long touchEndTime = new Date().getTime();
			long totalTime = touchEndTime-touchStartTime;
			
			if(touchTarget==4)
			{
				int offset = lastTouchY-y;
				int totalOffset = touchStartY-y;
				scrollOffset+=offset;
				if(totalTime>0)
				{
					scrollVelocity = (totalOffset/(float)totalTime)*300;
					if(scrollVelocity>750) scrollVelocity = 750;
					else if(scrollVelocity<-750) scrollVelocity = -750;
				}
			}
			
			// Clears the gesture state so the next touch starts fresh.
			lastTouchY = 0;
			touchStartY = 0;
			touchStartTime = 0;
		}
		
		return 0;
	}
	
	/**
	 * Passes duration in milliseconds to the device vibrator and records it in vibrateTimer, which
	 * blocks further calls until it is zero again.
	 */
	void startVibration(int duration)
	{
		/*only start when enabled and no vibration timer is set*/
		if(vibrateTimer==0&&vibrateOn){ vibrateTimer = duration; Gdx.input.vibrate((int) vibrateTimer);}
	}
}
