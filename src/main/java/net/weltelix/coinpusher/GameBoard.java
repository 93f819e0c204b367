package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Align;

import java.util.Date;

/**
 * Scrolling level map.
 *
 * <p>Draws two map pages at a time (the page under the scroll position and the
 * next one), the slot tiles of each page, the arrow path with the coin marker,
 * the page transition strips, the frame and the level/experience labels.  It
 * also turns touch input into scrolling with inertia and into slot taps.
 *
 * <p>Touch coordinates have y growing downwards; {@link #onRelease} converts
 * them to board coordinates with {@code 1280 - y}.
 */
public class GameBoard {
    /** Arrow index the coin marker is heading for on the drawn page (96 when the page is complete). */
    int visibleLimit;
    /** Map image shown above the last page, loaded once all 15 pages are available. */
    Texture finalMap;
    /** Map page textures loaded from {@code data/mapNN.png}, two per page. */
    Texture[] mapImages = new Texture[30];
    /** Externally provided page textures the reached slot tiles are cut from, two per page. */
    Texture[] sideImages = new Texture[30];
    /** Textures loaded from {@code data/cutoutNN.png}, two per page. */
    Texture[] cutoutImages = new Texture[30];
    /** 15×8 grid of tiles cut from the cutout images, drawn for slots not yet reached. */
    TextureRegion[][] cutoutTiles = new TextureRegion[15][8];
    /** 15×8 grid of tiles cut from the side images, drawn for reached slots. */
    TextureRegion[][] mapTiles = new TextureRegion[15][8];
    /** Page transition strips, 16 regions of 612 × 120 px from {@code data/transitions.png}. */
    TextureRegion[] edgeStrips = new TextureRegion[16];
    /** Current vertical scroll offset in pixels from the bottom of the board.
     *  0 = bottom of the board; higher values scroll up to reveal higher levels. */
    int scrollY = 0;
    /** Maximum scroll height: {@code 100 + (highestLevel/8)*1240}. */
    int scrollLimit = 100;
    /** Current scroll velocity, decayed by {@link #step}. */
    float scrollVelocity = 0.0f;
    /** Y-coordinate of the last processed touch position. */
    int dragStartY = 0;
    /** Most recent Y-coordinate of the finger while it moved slowly. */
    int lastY = 0;
    long dragStartTime = 0;
    boolean pendingTap = false;
    boolean dragging = false;
    int progress = 0;    // number of arrows the coin marker has advanced along the whole path
    int noTapResult = 0; // value returned for a tap in the top-right corner
    boolean atTop = false;
    float blinkPhase = 0.0f;
    /**
     * Field initialisers load these textures before the constructor body runs, so the board can
     * only be created once libGDX's files and graphics are available.
     */
    Texture backgroundImage = new Texture(Gdx.files.internal("data/mapframe.png"));
    Texture transitionImage = new Texture(Gdx.files.internal("data/transitions.png"));
    BitmapFont font;
    BitmapFont smallFont;
    TextureRegion arrowUp;
    TextureRegion arrowDown;
    TextureRegion coinIcon;
    TextureRegion coinHighlight;
    /** Path renderers, used alternately for consecutive pages. */
    Column[] columns = new Column[2];
    /** Countdown until the coin marker advances by one arrow; reset to 0.2
     *  while the marker has not reached {@link #visibleLimit}. */
    float markerTimer = 0;

    /**
     * Initialise the transition strips, both path renderers and the sprite regions.
     *
     * @param font        font used to display level and experience text
     * @param smallFont   second font, stored but not drawn with here
     * @param tileSheet   sprite-sheet texture containing the arrow and coin images
     */
    GameBoard(BitmapFont font, BitmapFont smallFont, Texture tileSheet) {
        for (int i = 0; i < 16; ++i) {
            // Strip i lies in column i / 8 (x 0 or 612) and row i % 8, counted up from y 840.
            // Example: strip 9 is at (612, 720). draw uses strips topPage and topPage + 1, so
            // 0–15.
            this.edgeStrips[i] = new TextureRegion(this.transitionImage, (i / 8) * 612, 840 - (i % 8) * 120, 612, 120);
        }
        this.font = font;
        this.smallFont = smallFont;
        this.columns[0] = new Column();
        this.columns[1] = new Column();
        this.arrowUp = new TextureRegion(tileSheet, 960, 192, 48, 32);
        this.arrowDown = new TextureRegion(tileSheet, 960, 224, 48, 32);
        this.coinIcon = new TextureRegion(tileSheet, 128, 704, 128, 128);
        this.coinHighlight = new TextureRegion(tileSheet, 256, 704, 128, 128);
    }

    /**
     * Load the page images needed for the given number of pages.
     *
     * <p>The method sets {@link #sideImages} from the externally provided
     * array, then builds the {@link #mapTiles} grid.
     * It also populates {@link #mapImages}, {@link #cutoutImages}, and
     * {@link #cutoutTiles}, and loads {@link #finalMap} when 15 pages are used.
     * Images are lazily loaded: a slot is skipped if its image is already set.
     *
     * @param levelImages array of page textures (two per page,
     *                    indexed {@code page*2} and {@code page*2+1})
     * @param pageCount   number of reached pages; two more are prepared
     */
    void loadLevelImages(Texture[] levelImages, int pageCount) {
        this.sideImages = levelImages;
        // Two pages beyond the reached ones are prepared, because draw reads the page under the
        // view and the one above it. The arrays hold 15 pages.
        pageCount += 2;
        if (pageCount > 15) {
            pageCount = 15;
        }
        for (int i = 0; i < pageCount; ++i) {
            // skip pages whose tiles are already built
            if (mapTiles[i][0] != null) {
                continue;
            }
            for (int j = 0; j < 2; ++j) {
                // each of the page's two images is split into four 512 × 512 tiles
                for (int k = 0; k < 4; ++k) {
                    // j = 0 takes the page's texture at index page*2+1, the one drawn at the page
                    // base, so tiles 0–3 are the two lower rows. TextureRegion y counts from the
                    // top, so k = 0,1 (y 512) are the texture's lower half.
                    this.mapTiles[i][j * 4 + k] = new TextureRegion(
                            sideImages[i * 2 + (1 - j)],
                            (k % 2) * 512,
                            (1 - k / 2) * 512,
                            512,
                            512
                    );
                }
            }
        }
        for (int i = 0; i < pageCount * 2; ++i) {
            if (this.mapImages[i] == null) {
                // Page and half are joined without padding. i = 0 loads "data/map11.png", i = 3
                // "data/map22.png", and i = 18 "data/map101.png".
                this.mapImages[i] = new Texture(Gdx.files.internal("data/map" + (i / 2 + 1) + (i % 2 + 1) + ".png"));
            }
        }
        if (pageCount == 15 && this.finalMap == null) {
            this.finalMap = new Texture(Gdx.files.internal("data/map16.png"));
        }
        for (int i = 0; i < pageCount * 2; ++i) {
            if (this.cutoutImages[i] == null) {
                // Cutout files are numbered the other way round. i = 0 loads "data/cutout12.png"
                // into tiles 0–3 of page 0, and i = 1 loads "data/cutout11.png" into tiles 4–7.
                this.cutoutImages[i] = new Texture(Gdx.files.internal("data/cutout" + (i / 2 + 1) + (1 - i % 2 + 1) + ".png"));
                for (int k = 0; k < 4; ++k) {
                    this.cutoutTiles[i / 2][(i % 2) * 4 + k] = new TextureRegion(
                            this.cutoutImages[i],
                            (k % 2) * 512,
                            (1 - k / 2) * 512,
                            512,
                            512
                    );
                }
            }
        }
    }

    /**
     * Render the board: two map pages, their slot tiles, the arrow path,
     * the transition strips, the frame and the HUD text.
     *
     * @param g          sprite batch to draw with
     * @param tap        index of the highest reached slot
     * @param pressed    {@code true} while the next slot is being unlocked (makes it blink)
     * @param deltaTime  seconds elapsed since the last frame, used for animation
     * @param saveData   current save state (provides level and experience for HUD)
     */
    void draw(SpriteBatch g, int tap, boolean pressed, float deltaTime, SaveData.GameState saveData) {
        // ---- Step 1: advance the selection blink phase ----------------
        if (pressed) {
            // At 15 units per second the phase wraps after 16, so one bob lasts about 1.07 s.
            blinkPhase += 15.0f * deltaTime;
            if (blinkPhase > 16.0f) {
                blinkPhase = 0.0f;
            }
        }

        // ---- Step 2: determine which page to start drawing from --------
        int topPage = scrollY / 1240;   // which page is at the bottom of the viewport
        // Java division truncates toward zero, so a slightly negative scrollY left by a drag still
        // gives page 0, with a negative yOffset, until step clamps it. step keeps scrollY at most
        // 18179 (page 14, yOffset 819), so topPage + 1 stays within edgeStrips and mapImages.
        int yOffset = scrollY % 1240;   // remainder pixels — translates the page pair vertically

        // ---- Step 3: draw the two images of the first page -------------
        // The first image sits at the page base, the second 560 px above it.
        g.draw(
                mapImages[topPage * 2 + 1],
                50.0f,
                40 - yOffset,
                620.0f,
                560.0f
        );
        g.draw(
                mapImages[topPage * 2],
                50.0f,
                40 - yOffset + 560,
                620.0f,
                680.0f
        );

        // ---- Step 4: draw the 8 slot tiles of the first page -----------
        for (int i = 0; i < 8; ++i) {
            // Map the tile position 0–7 to the slot number using
            // {0,1,3,2,4,5,7,6}: the slots snake through the rows.
            int columnIndex = i;
            // Even rows count left to right and odd rows right to left, matching the slot numbers
            // onRelease returns.
            if (i == 2) columnIndex = 3;
            if (i == 3) columnIndex = 2;
            if (i == 6) columnIndex = 7;
            if (i == 7) columnIndex = 6;

            int currentTileIndex = columnIndex + topPage * 8;
            // Slots not reached yet show the cutout tile; the slot being
            // unlocked and all reached slots show the map tile.
            boolean showCutout = currentTileIndex >= tap + 1 && (!pressed || currentTileIndex != tap + 1);
            if (showCutout) {
                g.draw(
                        cutoutTiles[topPage][i],
                        50+(i%2)*310,
                        40+(i/2)*310-yOffset,
                        310.0f,
                        310.0f
                );
            } else {
                // The slot being unlocked bobs up and down.
                float blinkOffset = 0.0f;
                if (pressed && currentTileIndex == tap+1) {
                    // Triangle wave: phase 4 and phase 12 both lift the tile 4 px, and phase 8
                    // gives the peak of 8 px.
                    blinkOffset = blinkPhase > 8.0f ? 8.0f - (blinkPhase - 8.0f) : blinkPhase;
                }
                g.draw(
                        mapTiles[topPage][i],
                        50+(i%2)*310,
                        40+(i/2)*310-yOffset+blinkOffset,
                        310.0f,
                        310.0f
                );
            }
        }

        // ---- Step 5: draw the images of the second page ----------------
        if (topPage < 14) {
            g.draw(
                    mapImages[(topPage + 1) * 2 + 1],
                    50.0f,
                    40 - yOffset + 1240,
                    620.0f,
                    560.0f
            );
            g.draw(
                    mapImages[(topPage + 1) * 2],
                    50.0f,
                    40 - yOffset + 1240 + 560,
                    620.0f,
                    680.0f
            );
        } else {
            // Last page — the final map image is drawn above it.
            g.draw(
                    finalMap,
                    50.0f,
                    40 - yOffset + 1240,
                    620.0f,
                    720.0f
            );
        }

        // ---- Step 6: draw the arrow path of the first page -------------
        // drawColumn returns true when the path continues onto the next page.
        boolean drawNextPage = columns[topPage % 2].drawColumn(g, topPage, tap, pressed, deltaTime, yOffset);

        // ---- Step 7: draw the 8 slot tiles of the second page ----------
        for (int i = 0; i < 8; ++i) {
            // Remap tile position: 0→0, 1→1, 2→3, 3→2, 4→4, 5→5, 6→7, 7→6
            int col = i == 2 ? 3 : i;
            if (i == 3) col = 2;
            if (i == 6) col = 7;
            if (i == 7) col = 6;

            // The last page has no page above it.
            if (topPage < 14) {
                int nextPage = topPage + 1;
                int tileIndex = nextPage * 8 + col;
                boolean showCutout = tileIndex >= tap + 1 && (!pressed || tileIndex != tap + 1);
                if (showCutout) {
                    g.draw(
                        this.cutoutTiles[nextPage][i],
                        50+(i%2)*310,
                        40-yOffset+1240+(i/2)*310,
                        310.0f,
                        310.0f
                    );
                } else {
                    float blinkOffset = 0.0f;
                    if (pressed && tileIndex == tap + 1) {
                        blinkOffset = blinkPhase > 8.0f ? 8.0f - (blinkPhase - 8.0f) : blinkPhase;
                    }
                    g.draw(
                        this.mapTiles[nextPage][i],
                        50+(i%2)*310,
                        40-yOffset+1240+(i/2)*310+blinkOffset,
                        310.0f,
                        310.0f
                    );
                }
            }
        }

        // ---- Step 8: draw the arrow path of the second page if needed ---
        if (drawNextPage) {
            Column nextColumn = columns[(topPage + 1) % 2];
            // Passing yOffset - 1240 draws the next page's path one page height higher.
            nextColumn.drawColumn(g, topPage + 1, tap, pressed, deltaTime, yOffset - 1240);
        }

        // ---- Step 9: draw the transition strips at the page borders -----
        if (topPage == 0) {
            // The very first strip sits a little higher
            g.draw(
                    this.edgeStrips[topPage],
                    50.0f,
                    40 - yOffset - 30,
                    620.0f,
                    120.0f
            );
        } else {
            g.draw(
                    this.edgeStrips[topPage],
                    50.0f,
                    40 - yOffset - 60,
                    620.0f,
                    120.0f
            );
        }
        g.draw(
                this.edgeStrips[topPage + 1],
                50.0f,
                40 - yOffset - 60 + 1240,
                620.0f,
                120.0f
        );

        // ---- Step 10: draw the frame image over everything -------------
        g.draw(
                backgroundImage,
                0.0f,
                0.0f,
                720.0f,
                1280.0f
        );

        // ---- Step 11: draw HUD text -----------------------------------
        // "Level" with the level number below it at the left, experience at the
        // right (in thousands from 99999 on).
        this.font.draw(g, "Level",
                10.0f,
                80.0f,
                100.0f,
                Align.center,
                false
        );

        // While the coin marker is still moving, the old and new level numbers slide across.
        int pageProgress = progress - tap / 8 * 96;
        // pageProgress counts arrows within the page of slot tap. When it equals visibleLimit, the
        // marker has arrived and only the new level number shows.
        if (pageProgress == visibleLimit) {
            this.font.draw(g, "" + (saveData.level + 1), 10.0f, 42.0f, 100.0f, Align.center, false);
        } else {
            if (pageProgress < 0) {
                pageProgress += 96;
            }
            // Example: 9 arrows still to go with markerTimer 0.2 gives xoff = 20 - (0 + 36) = -16,
            // so both numbers are drawn, the new one at x 64.
            float xoff = 20.0f - ((9 - (visibleLimit - pageProgress)) * 5 + (2.0f - markerTimer) * 20.0f);
            this.font.draw(g, "" + saveData.level, xoff, 42.0f, 100.0f, Align.center, false);
            if (xoff < 20.0f) {
                this.font.draw(g, "" + (saveData.level + 1), xoff + 80.0f, 42.0f, 100.0f, Align.center, false);
            }
        }

        String exp = "" + saveData.experience;
        if (saveData.experience >= 99999) {
            // Integer division: 123456 shows as "123K", and 99999 itself shows as "99K".
            exp = "" + saveData.experience / 1000 + "K";
        }
        this.font.draw(g, "Exp\n" + exp, 604.0f, 80.0f, 100.0f, Align.center, false);
    }

    /**
     * Advance scroll inertia physics by one frame.
     *
     * <p>Steps performed:
     * <ol>
     *   <li>Move the viewport by {@code velocity × (10 × delta)} pixels and clamp
     *       to the valid scroll range.</li>
     *   <li>Reduce the velocity by {@code 500 × delta} towards zero.</li>
     * </ol>
     *
     * @param delta  seconds elapsed since the last frame
     * @param level  current level index; from 120 on the full board can be scrolled
     */
    void step(float delta, int level) {
        // The cast truncates, so at 60 fps a velocity under 6 moves nothing. Velocity 500 at 1/60
        // s moves 83 px. Friction removes 500 per second, so a full flick stops within one second.
        this.scrollY += (int)(this.scrollVelocity * (delta * 10.0f));
        // Clamp bottom: don't scroll below the very beginning of the board
        if (this.scrollY < 0) {
            this.scrollY = 0;
            this.scrollVelocity = 0.0f;
        }
        // Clamp top: below level 120 use the dynamic scrollLimit,
        // otherwise the fixed end of the board.
        if (level < 120) {
            // Stopping one pixel short keeps scrollY / 1240 on the last allowed page. A limit of
            // 1340 allows at most 1339, which is page 1.
            if (this.scrollY >= this.scrollLimit) {
                this.scrollY = this.scrollLimit - 1;
                this.scrollVelocity = 0.0f;
            }
        } else if (this.scrollY >= 18180) {
            // 18179 = 14 × 1240 + 819, the highest value that keeps topPage at 14.
            this.scrollY = 18179;
            this.scrollVelocity = 0.0f;
        }
        // Apply friction in the current direction of motion so scrolling eventually stops.
        int friction = 1;
        if (this.scrollVelocity > 0.0f) {
            // Positive velocity — decay toward 0 but don't overshoot
            this.scrollVelocity -= delta * 500.0f * friction;
            if (this.scrollVelocity < 0.0f) {
                this.scrollVelocity = 0.0f;
            }
        } else if (this.scrollVelocity < 0.0f) {
            // Negative velocity — decay toward 0 but don't overshoot
            this.scrollVelocity += delta * 500.0f * friction;
            if (this.scrollVelocity > 0.0f) {
                this.scrollVelocity = 0.0f;
            }
        }
    }

    /**
     * Notify the board of the highest reached slot.
     *
     * <p>Updates {@link #scrollLimit} so the scroll range reflects the highest
     * accessible page.  When {@code alreadyPressed} is {@code true} and
     * {@code tapLevel > 4}, it also places the coin marker ({@link #progress})
     * and the scroll position ({@link #scrollY}) at that slot.
     *
     * @param tapLevel        index of the highest reached slot
     * @param canAdvance      {@code true} to count the following slot for the scroll range
     * @param alreadyPressed  {@code true} to move the coin marker and view to the slot
     */
    void setLevelProgress(int tapLevel, boolean canAdvance, boolean alreadyPressed) {
        if (tapLevel > 4 && alreadyPressed) {
            // Arrow count up to the slot: 24 arrows per two slots, 9 for an odd one.
            this.progress = tapLevel / 2 * 24 + (tapLevel % 2) * 9 + 4;
            // Each row of two slots is 310 px high
            this.scrollY = (tapLevel - 2) / 2 * 310;
        }
        tapLevel = canAdvance ? tapLevel + 1 : tapLevel;
        // Each page of 8 slots is 1240 px high, plus 100 px of margin.
        this.scrollLimit = 100 + tapLevel / 8 * 1240;
    }

    /**
     * Handle a touch-down event.
     *
     * <p>Records the starting Y coordinate and timestamp for later drag
     * detection, and sets {@link #pendingTap} if the press lands in the
     * top-right corner ({@code y < 110 && x > 610}).
     *
     * @param x  horizontal touch position (0 = left)
     * @param y  vertical touch position (0 = top)
     */
    void onPress(int x, int y) {
        if (y < 110 && x > 610) {
            this.pendingTap = true;
        }
        // Kill any in-progress scroll momentum
        this.scrollVelocity = 0.0f;
        dragStartY = y;
        lastY = y;
        // Wall-clock milliseconds. onRelease measures tap duration and flick speed from this.
        dragStartTime = new Date().getTime();
    }

    /**
     * Handle a touch-drag event.
     *
     * <p>Scrolls the board immediately by the pixel delta since the last event
     * and records the current Y for the next calculation.  If a single move
     * exceeds 3 pixels, {@link #dragging} is set to {@code true}
     * so that {@link #onRelease} computes inertia velocity rather than
     * treating the gesture as a tap.
     *
     * @param x  horizontal touch position
     * @param y  vertical touch position
     */
    void onDrag(int x, int y) {
        int deltaY = y - this.dragStartY;
        if (deltaY != 0) {
            this.scrollY += deltaY;
            this.dragStartY = y;
        }
        // One move of 4 px or more switches to dragging for the rest of the gesture. lastY only
        // follows slow moves, so onRelease measures the movement since the finger last moved
        // slowly.
        if (Math.abs(deltaY) < 4) {
            lastY = y;
        } else {
            this.dragging = true;
        }
    }

    /**
     * Handle a touch-release event and determine if it was a tap or a flick.
     *
     * <ul>
     *   <li><b>Tap</b> ({@link #dragging} == false): if the short, still press
     *       lands on the board, return the 1-based index of the tapped slot.</li>
     *   <li><b>Flick</b> ({@link #dragging} == true): convert the recent
     *       displacement and elapsed time to {@link #scrollVelocity}.</li>
     * </ul>
     *
     * @param x  horizontal touch position
     * @param y  vertical touch position
     * @return 1-based slot index for taps, {@link #noTapResult} for a tap in the
     *         top-right corner, or {@code 0} otherwise
     */
    int onRelease(int x, int y) {
        // The corner result needs both press and release in the top-right corner. pendingTap is
        // cleared on every release.
        if (y < 110 && x > 610 && this.pendingTap) {
            this.pendingTap = false;
            this.dragging = false;
            return this.noTapResult;
        }
        this.pendingTap = false;
        int dy = y - this.dragStartY;
        int recentMovement = y - this.lastY;
        long elapsed = new Date().getTime() - this.dragStartTime;
        if (this.dragging) {
            this.scrollY += dy;
            if (recentMovement != 0) {
                if (elapsed > 0L) {
                    // Pixels per millisecond times 300, with time counted from the press rather
                    // than from the last slow move. Example: 50 px in 100 ms gives 150. The result
                    // is capped at ±500 below.
                    this.scrollVelocity = (recentMovement / (float) elapsed) * 300L;
                }
            } else {
                this.scrollVelocity = 0.0f;
            }
            float vel = this.scrollVelocity;
            if (vel > 500.0f) {
                this.scrollVelocity = 500.0f;
            } else if (vel < -500.0f) {
                this.scrollVelocity = -500.0f;
            }
        } else {
            // Convert touch y (0=top) to board y (0=bottom)
            y = 1280 - y;
            // A tap needs under 2 px since the last slow move, under 400 ms since the press, and a
            // point inside the board (x 50–670, board y 40–1200).
            if (recentMovement < 2 && recentMovement > -2 && elapsed < 400L && y > 40 && y < 1200 && x > 50 && x < 670) {
                int column;
                // Board y above the bottom margin of 40 px, adjusted for scroll.
                int terrainY = y - 40 + this.scrollY;
                int tile = terrainY / 310;
                if (tile % 2 == 0) {
                    // even rows run left to right
                    column = tile * 2;
                    if (x > 360) column+=1;
                } else {
                    // odd rows run right to left
                    column = tile * 2;
                    if (x < 360) column+=1;
                }
                return column+1;
            }
        }
        // Reached only by non-tap releases. A tap returns early and leaves these values for
        // onPress to overwrite.
        this.dragStartY = 0;
        this.lastY = 0;
        this.dragStartTime = 0L;
        this.dragging = false;
        return 0;
    }

    /**
     * Draws the arrow path of one page and the coin marker on it.
     *
     * <p>The path is made of 96 arrows per page, repeating the 24 {@link Slot}
     * positions four times; each block of 24 is 560 map pixels higher and every
     * second block is mirrored.  Map coordinates are scaled by 0.5344828 onto
     * the screen.
     */
    private class Column {
        /** First arrow drawn; the first page skips the arrows below the start. */
        int startIndex;
        /** Arrow positions and angles, in map coordinates. */
        Slot[] slots = {new Slot(45, 21, 20), new Slot(81, 65, 60), new Slot(137, 71, 90), new Slot(201, 61, 105),
                new Slot(260, 30, 100), new Slot(328, 22, 90), new Slot(401, 30, 80), new Slot(462, 59, 55),
                new Slot(526, 88, 85), new Slot(27, 90, 90), new Slot(89, 63, 115), new Slot(149, 36, 100),
                new Slot(210, 26, 90), new Slot(274, 28, 80), new Slot(335, 48, 80), new Slot(393, 49, 90),
                new Slot(466, 73, 80), new Slot(508, 121, 25), new Slot(520, 186, 0), new Slot(505, 249, 345),
                new Slot(489, 319, 0), new Slot(505, 386, 20), new Slot(518, 452, 5), new Slot(522, 521, 0)};

        /**
         * @param g           sprite batch to draw with
         * @param page        page to draw the path for
         * @param tap         index of the highest reached slot
         * @param pressed     {@code true} while the next slot is being unlocked
         * @param deltaTime   seconds elapsed since last frame
         * @param yOffset     scroll offset of the page
         * @return {@code true} if the path continues onto the next page
         */
        boolean drawColumn(SpriteBatch g, int page, int tap, boolean pressed, float deltaTime, int yOffset) {
            // Page 0's path starts at arrow 4, which is the +4 in setLevelProgress.
            if (page == 0) {
                startIndex = 4;
            } else {
                startIndex = 0;
            }
            // ---- Determine the arrow the coin marker heads for on this page ----
            int tapPage = tap / 8;
            // Pages below the page of slot tap show all 96 arrows. Pages above it draw nothing and
            // return false.
            if (page < tapPage || (atTop && page < tapPage)) {
                visibleLimit = 96;
            } else {
                if (page > tapPage && (!atTop || page > tapPage)) {
                    return false;
                }
                visibleLimit = 0;
                // Example: tap 5 on page 0 gives lastSlot 4, so visibleLimit = 4 + 9 + 15 + 9 + 15
                // + 9 = 61. A full page of 8 slots is 96 arrows.
                int lastSlot = tap - 1 - page * 8;
                visibleLimit = 4;
                if (lastSlot > 8) {
                    visibleLimit = 96;
                } else {
                    // slots alternately take 9 and 15 arrows
                    for (int i = 0; i < lastSlot + 1; i++) {
                        if (i % 2 == 0) {
                            visibleLimit += 9;
                        } else {
                            visibleLimit += 15;
                        }
                    }
                }
            }
            // ---- Advance the coin marker one arrow at a time ----
            int pageStart = page * 96;
            int shown = progress - pageStart;
            if (shown > 96) {
                shown = 96;
            }
            // markerTimer, progress and visibleLimit belong to the board, not to this Column. When
            // both pages are drawn, the second call sees and changes what the first left. The
            // marker moves one arrow per 0.2 s until it reaches visibleLimit.
            if (markerTimer > 0.0f && shown < 96) {
                markerTimer -= deltaTime;
                if (markerTimer <= 0.0f) {
                    progress++;
                    shown = progress - pageStart;
                    if (shown > 96) {
                        shown = 96;
                    }
                    if (shown < visibleLimit) {
                        markerTimer = 0.2f;
                    } else {
                        markerTimer = 0.0f;
                    }
                }
            } else if (shown < visibleLimit) {
                markerTimer = 0.2f;
            }
            // ---- Draw the arrows up to the coin marker ----
            Slot bottomSlotAbove = slots[2];
            // Start point used before any arrow is drawn. After the loop, prevX/prevY hold the
            // second-to-last arrow's screen point and coinOriginX/Y the last one's.
            int coinOriginX = bottomSlotAbove.originX + 38;
            int coinOriginY = bottomSlotAbove.originY - 24 - yOffset;
            int prevX = 0;
            int prevY = 0;
            for (int i = startIndex; i < shown + 1; i++) {
                int slotIndex = i % 24;
                Slot sl = slots[slotIndex];
                int nextOriginX = sl.originX;
                // Java's % keeps the dividend's sign, so slot angle 20 gives 360 - (-70) = 430 and
                // angle 90 gives 360. The value is only a rotation in degrees.
                int angle = 360 - (sl.angle - 90) % 360;
                int block = i / 24;
                int nextOriginY = sl.originY + block * 560;
                if (slotIndex > 8) {
                    nextOriginX += 560;
                }
                // every second block runs mirrored
                if (block % 2 == 1) {
                    // Mirrored about 1120 map pixels: x 45 becomes 1075.
                    nextOriginX = 1120 - nextOriginX;
                    angle = (180 - angle) % 360;
                }
                // Example: map x 560 lands at (int)(560 × 0.5344828) + 34 = 299 + 34 = 333 px.
                int screenX = (int) (nextOriginX * 0.5344828f) + 34;
                int screenY = (int) (nextOriginY * 0.5344828f) + 40 - yOffset;
                int arrowX;
                int arrowY;
                // odd arrows are shifted by 16 px along the slot angle
                if (i % 2 == 1) {
                    arrowX = (int) (screenX + support.MathUtil.offsetX(sl.angle, 16.0f));
                    arrowY = (int) (screenY + support.MathUtil.offsetY(slots[slotIndex].angle, 16.0f));
                } else {
                    arrowY = screenY;
                    arrowX = screenX;
                }
                // shadow
                g.draw(arrowDown, arrowX + 2, arrowY - 2, 22.0f, 18.0f, 45.0f, 32.0f, 1.0f, 1.0f, angle);
                // arrow
                g.draw(arrowUp, arrowX, arrowY, 22.0f, 16.0f, 45.0f, 32.0f, 1.0f, 1.0f, angle);
                prevY = coinOriginY;
                prevX = coinOriginX;
                coinOriginY = screenY;
                coinOriginX = screenX;
            }
            // ---- Slide the coin marker between the last two arrows ----
            if (shown > startIndex) {
                // With 0.2 s per arrow, times 5, bounceFactor runs from 0 (coin on the previous
                // arrow) to 1 (coin on the newest arrow) while the timer counts down.
                float bounceFactor = 1.0f - markerTimer * 5.0f;
                coinOriginY = (int) (prevY + (coinOriginY - prevY) * bounceFactor);
                coinOriginX = (int) (prevX + (coinOriginX - prevX) * bounceFactor);
            }
            // The coin is drawn, and the next page's path withheld, only while this page's path is
            // incomplete. At 96 arrows, or past 1440 = 15 pages × 96, the method returns true, so
            // draw renders the following page's path too.
            if (shown != 96) {
                if (progress <= 1440) {
                    if (shown == visibleLimit) {
                        g.draw(coinHighlight, coinOriginX - 25, coinOriginY);
                    } else if (shown % 48 > 24) {
                        // mirrored while the path runs the other way
                        g.draw(coinIcon, coinOriginX + 103, coinOriginY, -128.0f, 128.0f);
                    } else {
                        g.draw(coinIcon, coinOriginX - 25, coinOriginY);
                    }
                    return false;
                }
            }
            return true;
        }

        /** One arrow position of the path with its angle in degrees. */
        private class Slot {
            int originX;
            int originY;
            int angle;

            Slot(int originX, int originY, int angle) {
                this.originX = originX;
                this.originY = originY;
                this.angle = angle;
            }
        }
    }
}
