/*
 * Runs a claw-crane bonus round. setup scatters 25 coins over five depth rows. handleTouch and
 * handleRelease move an integer phase through the player's steps, and update advances the
 * animation each frame and draws the coins, carriage, arms and rods in depth order. The phase runs
 * 0 idle, 1 or 2 moving while a button is held, 3 placed, 4 lowering, 5 closing, 6 rising, 7
 * backing out, 8 reopening, 9 returning, then back to 0. A caught coin is handed to
 * CoinPusherBoard as a new piece, and update reports when the closing slide-out has finished.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

public class ClawMachine {
    Texture background;
    Sprite clawOpen, clawClosed;
    Sprite btnLeft, btnRight, btnDrop, btnStop;
    Sprite armLeft, armRight;
    Sprite rodLeft, rodRight, slideBase;
    Sprite pusherFront, pusherBack, pusherSide;
    TextureRegion[] coinSprites;
    int phase;
    /**
     * Positive values slide the screen in and count down to 0. A negative value starts the
     * slide-out, which keeps counting down to -560.
     */
    float slideTimer;
    float clawX;
    float clawY;
    /**
     * How far the arms hang below the carriage, in pixels. It grows in phase 4 and shrinks back to
     * 0 in phase 6.
     */
    float dropOffset;
    /**
     * Rotation in degrees applied to the arms, +swing on the left arm and -swing on the right. It
     * rises to 20 in phase 5 and falls back to 0 in phase 8.
     */
    float swing;
    Coin[] coins;
    /**
     * Index of the carried coin. -1 means no coin and no search yet; -2 means this rise's search
     * missed, which stops update from searching again until phase 6 ends.
     */
    int heldCoin;
    boolean prizeWon;
    int level;

    /**
     * Sprites are cut from fixed pixel rectangles of the shared atlas. AssetManager.get expects
     * the background to be loaded already.
     */
    ClawMachine(Texture atlas, AssetManager loader) {
        coinSprites = new TextureRegion[8];
        slideTimer = 0;
        clawX = 0;
        clawY = 0;
        dropOffset = 0;
        swing = 0;
        coins = new Coin[25];
        heldCoin = -1;
        prizeWon = false;

        background = loader.get("data/clawbg.png", Texture.class);
        clawOpen = new Sprite(atlas, 704, 640, 122, 90);
        clawClosed = new Sprite(atlas, 832, 640, 122, 90);
        btnLeft = new Sprite(atlas, 704, 730, 64, 48);
        btnRight = new Sprite(atlas, 768, 730, 64, 48);
        btnDrop = new Sprite(atlas, 832, 730, 88, 44);
        btnStop = new Sprite(atlas, 932, 730, 82, 44);
        armLeft = new Sprite(atlas, 706, 918, 54, 106);
        armRight = new Sprite(atlas, 778, 918, 54, 106);
        rodLeft = new Sprite(atlas, 760, 896, 16, 128);
        rodRight = new Sprite(atlas, 760, 832, 16, 64);
        slideBase = new Sprite(atlas, 732, 775, 72, 57);
        pusherFront = new Sprite(atlas, 832, 774, 64, 58);
        pusherBack = new Sprite(atlas, 896, 774, 64, 58);
        pusherSide = new Sprite(atlas, 960, 774, 64, 58);
    }

    /**
     * Uses the open claw frame as a lit backing and the closed frame as unlit. Buttons 0 to 2 are
     * lit under the same phase and grab conditions that handleTouch accepts; the stop button
     * ignores grabs.
     */
    void drawControls(SpriteBatch g, int grabs) {
        if (phase == 0 || phase == 3) {
            if (grabs > 0) g.draw(clawOpen, 95.0f, 155.0f);
            else g.draw(clawClosed, 95.0f, 155.0f);
        } else {
            g.draw(clawClosed, 95.0f, 155.0f);
        }

        if (phase == 0 || phase == 3) {
            if (grabs > 0) g.draw(clawOpen, 231.0f, 155.0f);
            else g.draw(clawClosed, 231.0f, 155.0f);
        } else {
            g.draw(clawClosed, 231.0f, 155.0f);
        }

        if (phase == 3 && grabs > 0) g.draw(clawOpen, 366.0f, 155.0f);
        else g.draw(clawClosed, 366.0f, 155.0f);

        if (phase == 0 || phase == 3) g.draw(clawOpen, 502.0f, 155.0f);
        else g.draw(clawClosed, 502.0f, 155.0f);

        g.draw(btnLeft, 124.0f, 180.0f);
        g.draw(btnRight, 261.0f, 176.0f);
        g.draw(btnDrop, 386.0f, 180.0f);
        g.draw(btnStop, 526.0f, 180.0f);
    }

    /**
     * Coins are indexed so that i / 5 is the row. Higher indices get larger y, which draws them
     * higher and smaller, so update can draw from index 24 down and go back to front.
     */
    void setup(int level, CoinPusherBoard board) {
        this.level = level;

        for (int i = 0; i < 8; ++i) {
            int pieceSlot = board.toPieceSlot(i);
            coinSprites[i] = CoinPusherBoard.pieceImages[pieceSlot];
        }

        boolean[] usedColumns = new boolean[5];
        for (int i = 0; i < coins.length; ++i) {
            int column;
            // Rejection sampling picks a column not yet used in this row. It always ends, because
            // the flags are cleared after every fifth coin.
            do {
                column = MathUtils.random(0, 4);
            } while (usedColumns[column]);

            usedColumns[column] = true;
            // The -40 and +40 cancel, so x is column * 130 plus 0 to 80. For example, column 3
            // gives 390 to 470.
            int x = column * 130 - 40 + 40 + MathUtils.random(80);
            // Row 0 lands at y 8 to 16 and row 4 at 88 to 96, so rows never overlap in depth.
            int y = (i / 5) * 20 + 8 + MathUtils.random(8);

            int sprite = MathUtils.random(0, 7);
            // A face is rerolled while its rank exceeds a fresh 0 to 3 draw, so rank r survives
            // one draw with chance (4 - r) / 4. Rank 0 always survives, rank 3 a quarter of the
            // time, and any rank above 3 never.
            while (board.slotRank(board.toPieceSlot(sprite)) > MathUtils.random(0, 3)) {
                sprite = MathUtils.random(0, 7);
            }

            coins[i] = new Coin(x, y, sprite, 1);

            // every row of five uses each column once
            if (i % 5 == 4) {
                for (int j = 0; j < usedColumns.length; ++j) {
                    usedColumns[j] = false;
                }
            }
        }

        // Only the phase is reset; clawX, clawY and heldCoin keep their values.
        phase = 0;
    }

    int findHitCoin(CoinPusherBoard board, SaveData.GameState gameState) {
        int closeness = gameState.level == 0 ? 48 : 32;
        int hit = -2;

        for (int i = 0; i < coins.length; ++i) {
            Coin coin = coins[i];
            if (coin.active) {
                // once a low-rank coin is seen the smaller range applies to the rest too
                if (board.slotRank(board.toPieceSlot(coin.sprite)) < 2) {
                    closeness = 24;
                }
                // The box is closeness wide on each side and closeness / 2 tall (integer
                // division). For example, with closeness 32 and the claw at (200, 50), a coin
                // matches for x in (168, 232) and y in (34, 66). The last matching index wins, or
                // -2 if none matches.
                if (coin.x > this.clawX - closeness && coin.x < this.clawX + closeness
                        && coin.y > this.clawY - closeness / 2 && coin.y < this.clawY + closeness / 2) {

                    // Every coin in range, not only the returned one, is pulled to within 32 of
                    // the claw. With the 48 range, a coin at clawX + 40 moves to clawX + 32.
                    if (coin.x < this.clawX - 32.0f) {
                        coin.x = this.clawX - 32.0f;
                    } else if (coin.x > this.clawX + 32.0f) {
                        coin.x = this.clawX + 32.0f;
                    }

                    hit = i;
                }
            }
        }

        return hit;
    }

    /**
     * Phase blocks run in order, so one call can pass through several phases, for example
     * finishing phase 4 and taking a first swing step of phase 5. Returns true only on the frame
     * the slide-out reaches -560, and that frame draws nothing.
     */
    boolean update(SpriteBatch g, float dt, CoinPusherBoard board, SaveData.GameState gameState, int overlayId, Settings settings, AudioManager audio) {
        // Both slides move at 200 per second, so the slide-out takes 560 / 200 = 2.8 s. It only
        // advances while overlayId is 0.
        if (this.slideTimer > 0.0f) {
            this.slideTimer -= 200.0f * dt;

            if (this.slideTimer <= 0.0f) {
                this.slideTimer = 0.0f;
            }
        } else if (this.slideTimer < 0.0f && overlayId == 0) {
            this.slideTimer -= 200.0f * dt;

            if (this.slideTimer <= -560.0f) {
                this.slideTimer = 0.0f;
                return true;
            }
        }

        // clawX grows at 100/s up to 560 while button 0 is held; clawY grows at 50/s up to 115
        // while button 1 is held.
        if (this.phase == 1 && this.clawX < 560.0f) {
            this.clawX += dt * 100.0f;
        }
        if (this.phase == 2 && this.clawY < 115.0f) {
            this.clawY += dt * 50.0f;
        }

        if (this.phase == 4) {
            // The deeper the claw, the shorter the drop: at clawY 0 the arms descend 300, and at
            // clawY 115 only 116.
            if (this.dropOffset < 300.0f - this.clawY * 1.6f) {
                this.dropOffset += dt * 100.0f;
            } else {
                this.phase = 5;
            }
        }

        if (this.phase == 5) {
            if (this.swing < 20.0f) {
                this.swing += dt * 100.0f;
            } else {
                this.phase = 6;
            }
        }

        if (this.phase == 6) {
            if (this.dropOffset > 0.0f) {
                this.dropOffset -= dt * 100.0f;
                if (this.heldCoin >= 0) {
                    this.coins[this.heldCoin].lift += dt * 100.0f;
                }
            } else {
                this.dropOffset = 0.0f;

                // Turning a miss back to -1 lets the next grab search again.
                if (this.heldCoin == -2) {
                    this.heldCoin = -1;
                }
                this.phase = 7;
            }
        }

        if (this.phase == 7) {
            // The carriage backs out to -32 at 100/s while the held coin moves at half that rate.
            // On arrival a grab is spent, and the last one starts the slide-out.
            if (this.clawY > -32.0f) {
                this.clawY -= dt * 100.0f;

                if (this.heldCoin >= 0) {
                    this.coins[this.heldCoin].y += dt * 50.0f;
                }
            } else {
                this.clawY = -32.0f;
                this.phase = 8;

                gameState.grab--;
                if (gameState.grab == 0) {
                    this.slideTimer = -1.0f;
                }
            }
        }

        if (this.phase == 8) {
            if (this.swing > 0.0f) {
                this.swing -= dt * 100.0f;
            } else {
                this.swing = 0.0f;

                if (settings.soundLevel > 0) {
                    audio.lastSoundId = audio.sfxPrimary[13].play(settings.soundLevel * 0.1f);
                }

                this.phase = 9;
            }
        }

        if (this.phase == 9) {
            // The phase ends on clawX alone, and both coordinates then snap to 0.
            if (this.clawY < 0.0f) {
                this.clawY += dt * 50.0f;
            }

            if (this.clawX > 0.0f) {
                this.clawX -= dt * 100.0f;
            } else {
                this.clawX = 0.0f;
                this.clawY = 0.0f;
                this.phase = 0;
            }
        }

        // coins behind the pusher, drawn back to front
        int coinIndex = 24;
        int coinStartY = 0;
        // This first pass stops once a drawn coin's y is no more than clawY + 16. coinStartY only
        // changes when a coin is drawn, so held or inactive coins don't move the cut point.
        do {
            if (this.heldCoin != coinIndex) {
                Coin coin = this.coins[coinIndex];
                if (coin.active) {
                    float coinPerspective = coin.y * 0.6666f;
                    // Depth squeezes x toward the centre. For example, y = 60 gives p ≈ 40 and a
                    // scale of 372/560, so x = 280 maps to 226 (then +80), and size = 96 - 10 =
                    // 86.
                    int coinScreenX = (int) (coin.x * ((452.0f - coinPerspective * 2.0f) / 560.0f) + coinPerspective);

                    int coinSize = (int) (96.0f - coinPerspective / 4.0f);
                    // The origin is at the bottom centre, so the coin tilts by its swing around
                    // that point.
                    g.draw(this.coinSprites[coin.sprite], coinScreenX + 80, coin.y + 580.0f, coinSize / 2, 0.0f, coinSize, coinSize, 1.0f, 1.0f, coin.swing);
                    coinStartY = (int) this.coins[coinIndex].y;
                }
            }

            --coinIndex;
        } while (coinIndex >= 0 && coinStartY > this.clawY + 16.0f);

        float perspectiveX = this.clawY * 0.6666f;
        int screenX = (int) (this.clawX * ((452.0f - perspectiveX * 2.0f) / 560.0f) + perspectiveX);
        int screenY = 1060 - (int) this.clawY;

        g.draw(this.pusherBack, 80.0f + perspectiveX, screenY);
        // The front piece is stretched so its right edge, 142 + p + 434 - 2p, meets the side piece
        // at 576 - p for any depth.
        g.draw(this.pusherFront, 142.0f + perspectiveX, screenY, 434.0f - perspectiveX * 2.0f, 58.0f);
        g.draw(this.pusherSide, 576.0f - perspectiveX, screenY);

        // At clawY 115, rodX ≈ 19.2, so rods scale about 0.81 tall and 0.71 wide.
        float rodX = perspectiveX / 4.0f;
        float rodScaleY = 1.0f - rodX / 100.0f;
        float rodScaleX = 1.0f - rodX / 66.0f;

        // The left arm pivots on its top-right corner and the right arm on its top-left, so
        // opposite rotations close them symmetrically.
        g.draw(this.armLeft, screenX - 56 + 124 + rodX / 8.0f, (screenY - 188) - this.dropOffset + rodX * 2.0f, 56.0f, 106.0f, 56.0f, 106.0f, rodScaleX, rodScaleY, this.swing);
        g.draw(this.armRight, screenX + 16 + 124 - rodX / 8.0f, (screenY - 188) - this.dropOffset + rodX * 2.0f, 0.0f, 106.0f, 56.0f, 106.0f, rodScaleX, rodScaleY, -this.swing);

        if (coinIndex >= 0) {
            // The second pass draws coins down to clawY - 16, between the arms and the carried
            // coin.
            do {
                if (this.heldCoin != coinIndex) {
                    Coin coin = this.coins[coinIndex];
                    if (coin.active) {
                        float coinPerspective = coin.y * 0.6666f;
                        int coinScreenX = (int) (coin.x * ((452.0f - coinPerspective * 2.0f) / 560.0f) + coinPerspective);

                        int coinSize = (int) (96.0f - coinPerspective / 4.0f);
                        g.draw(this.coinSprites[coin.sprite], coinScreenX + 80, coin.y + 580.0f, coinSize / 2, 0.0f, coinSize, coinSize, 1.0f, 1.0f, coin.swing);
                        coinStartY = (int) this.coins[coinIndex].y;
                    }
                }

                --coinIndex;
            } while (coinIndex >= 0 && coinStartY > this.clawY - 16.0f);
        }

        // The carried coin is scaled by the claw's depth, not its own y.
        if (this.heldCoin >= 0) {
            perspectiveX = this.clawY * 0.6666f;
            Coin coin = this.coins[this.heldCoin];
            int coinScreenX = (int) ((coin.x - 32.0f) * ((452.0f - perspectiveX * 2.0f) / 560.0f) + 32.0f + perspectiveX);
            TextureRegion sprite = this.coinSprites[coin.sprite];
            float coinScreenY = coin.y + 580.0f + coin.lift;
            float coinSize = (int) (96.0f - perspectiveX / 4.0f);
            g.draw(sprite, coinScreenX + 74, coinScreenY, coinSize, coinSize);

            // In phase 8 the coin is handed over once. The board gets a piece at the coin's screen
            // x, the coin is retired, and heldCoin goes back to -1, so later phase 8 frames skip
            // this block.
            if (this.phase == 8) {
                int heldPieceX = coinScreenX + 126;
                board.spawnPieceInSlot(heldPieceX, false, board.toPieceSlot(coin.sprite));
                this.coins[this.heldCoin].lift = 0.0f;
                this.coins[this.heldCoin].active = false;
                this.prizeWon = true;
                this.heldCoin = -1;
            }
        }

        g.draw(this.slideBase, screenX + 96, screenY + 4);
        g.draw(this.rodRight, screenX + 124, (screenY - 68) - this.dropOffset, 16.0f, 72.0f + this.dropOffset);
        g.draw(this.rodLeft, screenX + 124 + rodX / 8.0f, (screenY - 188) - this.dropOffset + rodX * 3.0f, 16.0f - rodX / 4.0f, 128.0f - rodX * 2.0f);

        // The remaining, nearer coins are drawn over the rods and slide base.
        if (coinIndex >= 0) {
            do {
                if (this.heldCoin != coinIndex) {
                    Coin coin = this.coins[coinIndex];
                    if (coin.active) {
                        float coinPerspective = coin.y * 0.6666f;
                        int coinScreenX = (int) (coin.x * ((452.0f - coinPerspective * 2.0f) / 560.0f) + coinPerspective);

                        int coinSize = (int) (96.0f - coinPerspective / 4.0f);
                        g.draw(this.coinSprites[coin.sprite], coinScreenX + 80, coin.y + 580.0f, coinSize / 2, 0.0f, coinSize, coinSize, 1.0f, 1.0f, coin.swing);
                    }
                }

                --coinIndex;
            } while (coinIndex >= 0);
        }

        // The search runs after drawing, so the first frame of phase 6 is drawn without a carried
        // coin.
        if (this.phase == 6 && this.heldCoin == -1) {
            this.heldCoin = this.findHitCoin(board, gameState);
        }

        return false;
    }

    /**
     * Buttons 0 and 1 start movement from phase 0 or 3. Button 2 drops only from phase 3, so the
     * claw must be placed first. All three need a grab left.
     */
    void handleTouch(int touchX, int touchY, Rect[] buttonArray, int grabs, Settings settings, AudioManager audio) {
        if (grabs > 0) {
            if ((this.phase == 0 || this.phase == 3) && buttonArray[0].contains(touchX, touchY, 8)) {
                if (settings.soundLevel > 0) {
                    audio.lastSoundId = audio.sfxPrimary[13].play(settings.soundLevel * 0.1f);
                }

                // Starting a new horizontal move clears the previous win flag.
                this.phase = 1;
                if (this.prizeWon) {
                    this.prizeWon = false;
                }
            }

            if ((this.phase == 0 || this.phase == 3) && buttonArray[1].contains(touchX, touchY, 8)) {
                if (settings.soundLevel > 0) {
                    audio.lastSoundId = audio.sfxPrimary[13].play(settings.soundLevel * 0.1f);
                }

                this.phase = 2;
            }

            if (this.phase == 3 && buttonArray[2].contains(touchX, touchY, 8)) {
                if (settings.soundLevel > 0) {
                    audio.lastSoundId = audio.sfxPrimary[13].play(settings.soundLevel * 0.1f);
                }

                this.phase = 4;
            }
        }

        // The stop button works with no grabs left, but only when no slide is already running.
        if ((this.phase == 0 || this.phase == 3) && buttonArray[3].contains(touchX, touchY, 8) && this.slideTimer == 0.0f) {
            this.slideTimer = -1.0f;
        }
    }

    /**
     * Any release ends movement into phase 3; the touch position is not used.
     */
    void handleRelease(int touchX, int touchY) {
        if (this.phase == 1) {
            this.phase = 3;
        }

        if (this.phase == 2) {
            this.phase = 3;
        }
    }

    /**
     * Inner class, so each Coin holds a reference to its ClawMachine. lift is the extra height
     * while carried; swing is a tilt in degrees that the carried-coin draw does not apply.
     */
    class Coin {
        float x;
        float y;
        float lift;
        float swing;
        int sprite;
        int kind;
        boolean active;

        Coin(int x, int y, int sprite, int kind) {
            this.lift = 0.0f;
            this.swing = MathUtils.random(-10, 10);

            this.x = x;
            this.y = y;
            this.sprite = sprite;
            this.kind = kind;
            this.active = true;
        }
    }
}
