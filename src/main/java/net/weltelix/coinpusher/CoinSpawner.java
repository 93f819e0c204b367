/*
 * Runs a fixed pool of 64 short-lived sprites: coins, tokens, sparks, gems, bubbles and falling
 * digits. dropCoin claims the first free slot and gives it a starting velocity chosen by type.
 * Once per frame, render draws each active slot, applies that type's fading, gravity or drift, and
 * moves it by velocity times delta. A slot is freed when its alpha drops below zero or it passes
 * its floor. activeCount is shared between the two: dropCoin raises it, render lowers it and skips
 * the whole pass while it is zero. Types 10 and above are digits that fall and settle on a
 * staggered floor, and hasActiveCoins reports whether any of them are still moving.
 */
package net.weltelix.coinpusher;

import effects.SoundPlayer;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

public class CoinSpawner implements SoundPlayer {

	/**
	 * Fixed pool of 64 slots, all created in the constructor and reused rather than reallocated,
	 * so every loop here runs over exactly 64.
	 */
	Coin[] coins;
	
	//count of active coins
	int activeCount;
	
	TextureRegion coinSprite;
	TextureRegion tokenSprite;
	TextureRegion bigTokenSprite;
	TextureRegion sparkSprite;
	TextureRegion mediumGemSprite;
	TextureRegion burstSprite;
	/**
	 * Four frames for type 7; render picks one with angle % 4.
	 */
	TextureRegion[] spinFrames;
	/**
	 * Indexed as [type - 9][column][settle frame], where column is (slot / 2) % 2 and the settle
	 * frame runs from 0 to 5, as computed in render.
	 */
	TextureRegion[][][] digitFrames;
	
	/**
	 * Cuts every sprite from the one texture at fixed pixel rectangles and fills the pool, so no
	 * slot is ever null.
	 */
	CoinSpawner( Texture texture, TextureRegion[][][] digitFrames )
	{
		coins = new Coin[64];
		
		activeCount = 0;
		
		//dropped coins
		coinSprite = new TextureRegion(texture, 192, 576, 35, 57);
		tokenSprite = new TextureRegion(texture, 128, 64, 33, 23);
		bigTokenSprite = new TextureRegion(texture, 192, 832, 128, 128);
		sparkSprite = new TextureRegion(texture, 96, 832, 24, 24);
		mediumGemSprite = new TextureRegion(texture, 128, 832, 32, 32);
		burstSprite = new TextureRegion(texture, 160, 832, 24, 24);
		spinFrames = new TextureRegion[4];
    	spinFrames[0] = new TextureRegion(texture, 160, 960, 16, 32);
    	spinFrames[1] = new TextureRegion(texture, 176, 960, 16, 32);
    	spinFrames[2] = new TextureRegion(texture, 160, 992, 16, 32);
    	spinFrames[3] = new TextureRegion(texture, 176, 992, 16, 32);
    	this.digitFrames = digitFrames;
		
		int i;
		for( i = 0; i < 64; i++ ) {
			coins[i] = new Coin();
		}
	}
	
	@Override
	public boolean hasActiveCoins() {
		boolean moving = false;
		
		for( int i = 0; i < 64; i++ ) {	
			if( coins[i].active && coins[i].type > 9 && coins[i].velocityY != 0 ) {
				moving = true;
			}
		}
		return moving;
	}
	
	@Override
	public void dropCoin( int x, int y, int type, int floorY ) {
        int i = 0;
        while (true) {
            if (i < 64) {
                if (!coins[i].active) {
                    coins[i].active = true;
                    coins[i].x = x;
                    coins[i].y = y;
                    coins[i].angle = 0 + MathUtils.random(360);
                    coins[i].alpha = 1f;
                    if (type == 0) {
                        coins[i].velocityX = 0;
                        coins[i].velocityY = -1;
                    } else if (type == 1) {
                        coins[i].velocityX = MathUtils.random(-2f, 2f);
                        coins[i].velocityY = MathUtils.random(10f, 20f);
                    } else if (type == 2) {
                        // Spread comes from the slot index rather than randomness: slot 0 gets -3,
                        // slot 6 gets 0 and slot 10 gets 2, so a run of drops fans out from left
                        // to right.
                        coins[i].velocityX = (i / 2.0f) - 3;
                        coins[i].velocityY = MathUtils.random(10f, 15f);
                    } else if (type == 3) {
                        coins[i].velocityX = MathUtils.random(-10f, 10f);
                        coins[i].velocityY = MathUtils.random(40f, 100f);
                    } else if (type == 4) {
                        coins[i].velocityX = MathUtils.random(-10f, 10f);
                        coins[i].velocityY = MathUtils.random(40f, 100f);
                    } else if (type == 5) {
                        // Drawn translucent and sent right and slightly down; MathUtils.random(a,
                        // b) also works with a > b, giving -50 to -40 here.
                        coins[i].alpha = 0.6f;
                        coins[i].velocityX = MathUtils.random(100f, 125f);
                        coins[i].velocityY = MathUtils.random(-40f, -50f);
                    } else if (type == 6) {
                        coins[i].velocityX = MathUtils.random(-10f, 10f);
                        coins[i].velocityY = MathUtils.random(-80f, -120f);
                    } else if (type == 7) {
                        coins[i].velocityX = MathUtils.random(-10f, 10f);
                        coins[i].velocityY = MathUtils.random(-400f, -500f);
                    } else if (type >= 10) {
                        // Digits are thrown up and to the right; render then pulls them down to
                        // their floor.
                        coins[i].velocityX = MathUtils.random(10f, 100f);
                        coins[i].velocityY = MathUtils.random(300f, 400f);
                    }
                    coins[i].type = type;
                    coins[i].floorY = floorY;
                    activeCount++;
                    return;
                }
                i++;
            } else {
                return;
            }
        }
    }
	
	@Override
	public void render( SpriteBatch g, float delta )
	{	
		if( activeCount > 0 ) {
			for( int i = 0; i < 64; i++ ) {
				if( coins[i].active ) {
					
					g.setColor(1, 1, 1, coins[i].alpha);
		            int t = coins[i].type;
		            if (t == 0) {
						g.draw(tokenSprite, coins[i].x - 16, coins[i].y - 10, 16, 10, 36, 36, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 1) {
		            	g.draw( coinSprite, coins[i].x - 16, coins[i].y - 10, 16, 10, 36, 36, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 2) {
		            	g.draw( coinSprite, coins[i].x - 16, coins[i].y - 10, 16, 10, 36, 36, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 3) {
		            	// Size grows as the token fades: alpha 1 gives 64 px, alpha 0.5 gives 96
		            	// px and alpha 0 gives 128 px.
		            	g.draw( bigTokenSprite, coins[i].x - 64, coins[i].y - 64, 64, 64, 128 - coins[i].alpha * 64, 128 - coins[i].alpha * 64, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 4) {
		            	g.draw( sparkSprite, coins[i].x - 12, coins[i].y - 12, 12, 12, 24, 24, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 5) {
		            	g.draw( mediumGemSprite, coins[i].x - 16, coins[i].y - 16, 24, 24, 48, 48, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 6) {
		            	g.draw( burstSprite, coins[i].x - 12, coins[i].y - 12, 12, 12, 24, 24, 1.0f, 1.0f, coins[i].angle );
		            } else if (t == 7) {
		            	// Frame comes from angle % 4; angles divisible by 3 draw at two-thirds
		            	// size, 16x32 instead of 24x48.
		            	int r = coins[i].angle % 4;
		            	if( coins[i].angle % 3 == 0 ) {
		            		g.draw(spinFrames[r], coins[i].x - 12, coins[i].y - 12, 8, 16, 16, 32, 1.0f, 1.0f, coins[i].angle);
		            	} else {
		            		g.draw(spinFrames[r], coins[i].x - 12, coins[i].y - 12, 12, 24, 24, 48, 1.0f, 1.0f, coins[i].angle);
		            	}
		            } else if( t >= 10 ) {
		            	// Each slot lands at its own height. Slot 5 rests 10 px above floorY, and
		            	// so does slot 21, because the offset repeats every 16 slots.
		            	int delay = ((i % 16) * 2);
		            	//frame index grows while the digit settles just above its floor
		            	int frame = 0;
		            	if( coins[i].y < coins[i].floorY + delay + 10 && coins[i].y >= coins[i].floorY + delay ) {
		            		// Within the last 10 px above the resting height, frame counts up as
		            		// the digit descends: at 3 px above, it is (10 - 3) / 2 = 3, and at
		            		// rest it is 5.
		            		frame = (int)(coins[i].floorY + delay + 10 - coins[i].y) / 2;
		            		if( frame > 5 )
		            			frame = 5;
		            	}
		            	
		            	// Only types 10 through 18 are drawn. t - 9 selects digitFrames rows 1 to
		            	// 9, and (i / 2) % 2 switches the column every two slots.
		            	if( t-9 < 10 ) {
		            		g.draw(digitFrames[t-9][(i/2) % 2][frame], coins[i].x - 24, coins[i].y - 24, 40, 40);
		            	}
		            }
					
					//adjust coordinates and apply gravity
		            t = coins[i].type;
		            if (t == 0) {
		            	coins[i].alpha -= delta / 2;
		            	coins[i].velocityY -= 1;
		            } else if (t == 1) {
		            	coins[i].alpha -= delta * 4;
		            	coins[i].velocityY -= 1;
		            } else if (t == 2) {
		            	coins[i].alpha -= delta;
		            	coins[i].velocityY -= 1;
		            } else if (t == 3) {
		            	coins[i].alpha -= delta;
		            } else if (t == 4) {
		            	coins[i].alpha -= delta / 2;
		            	// Sparks rise and wander sideways instead of falling.
		            	coins[i].velocityY += 1;
		            	coins[i].velocityX += MathUtils.random(-3f, 3f);
		            } else if (t == 5) {
		            	// Type 5 spins slowly and is freed once x passes floorY, which for this
		            	// type serves as a right-hand x limit.
		            	coins[i].angle -= 1;
		            	if( coins[i].angle < 0 ) coins[i].angle += 360;
		                if (coins[i].x > coins[i].floorY) {
		                    // Setting alpha to exactly 0 rather than below it keeps the later
		                    // alpha < 0 check from counting this slot down a second time.
		                    coins[i].alpha = 0;
		                    coins[i].active = false;
		                    activeCount--;
		                }
		            } else if (t == 6) {
		            	coins[i].alpha -= delta / 20; //fade out until the burst bubbles hit the background
		            	coins[i].velocityX += MathUtils.random(-1f, 1f);
                        // Sideways drift is pushed back toward x 160..560 by 0.2 per frame at
                        // either edge.
                        if( coins[i].x < 160 ) {
		            		coins[i].velocityX += 0.2f;
		            	} else if( coins[i].x > 480+80 ) {
		            		coins[i].velocityX -= 0.2f;
		            	}
		                if (coins[i].y < coins[i].floorY) {
		                    // Same reasoning as type 5: alpha 0 avoids a second decrement below.
		                    coins[i].alpha = 0;
		                    coins[i].active = false;
		                    activeCount--;
		                }
		            } else if (t == 7) {
		            	coins[i].alpha -= delta / 50; //fade out until the burst bubbles hit the background
		            	coins[i].velocityX += MathUtils.random(-1f, 1f);
			            if (coins[i].y < coins[i].floorY) {
		                    coins[i].alpha = 0;
		                    coins[i].active = false;
		                    activeCount--;
		                }
		            } else if (t >= 10) {
		            	int delay = ((i % 16) * 2);
		            	// Above its resting height, the digit falls with gravity of 1600 * delta
		            	// per frame. Below it, the digit is snapped back and stopped. The equality
		            	// check then sees the snapped value, so fading at 4 per second starts that
		            	// same frame and takes 0.25 s.
		            	if( coins[i].y < coins[i].floorY + delay ) {
		            		//limit digits to their floor
		            		coins[i].velocityY = 0;
		            		coins[i].velocityX = 0;
		            		coins[i].y = coins[i].floorY + delay;
		            	} else if( coins[i].y > coins[i].floorY + delay ) {
		            		coins[i].velocityY -= 800 * delta * 2;
		            	}
		            	if( coins[i].y == coins[i].floorY + delay ) {
		            		coins[i].alpha -= delta * 4;
		            	}
		            	coins[i].x += coins[i].velocityX * delta;
		            	coins[i].y += coins[i].velocityY * delta;
		            }
		            
		            //adjust the coordinates
		            coins[i].x += coins[i].velocityX * delta;
		            coins[i].y += coins[i].velocityY * delta;
	
		            // Freeing a slot can end the pass early: when it was the last active one, the
		            // loop breaks after restoring opaque color.
		            if (coins[i].alpha < 0) {
		                coins[i].alpha = 0;
		                coins[i].active = false;
		                activeCount--;
		                if( activeCount == 0 ) {
		                	g.setColor(1, 1, 1, 1);
		                	break;
		                }
		            }
		            
		            g.setColor(1, 1, 1, 1);
		            
				}
			}
		}
		
	}
	
	public void clearActive()
	{
		for( int i = 0; i < 64; i++ ) {
			coins[i].active = false;
		}
	}
	
	/**
	 * One pooled sprite, in use only while active is true. dropCoin rewrites its position, angle,
	 * alpha, type and floorY when it claims the slot.
	 */
	class Coin {
		
		boolean active;
		
		float x, y;
        int angle;
		float alpha;
		
		float velocityX, velocityY;
		int type;
		int floorY; //floor is needed to calculate alpha
        
        Coin()
        {
        	active = false;
        	x = 0;
        	y = 0;
        	angle = 0;
        	alpha = 1f;
        	velocityX = 0;
        	velocityY = -1;
        	type = 0;
        	floorY = 0;
        }
	}
}
