package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;

// Step-by-step hint bubble; stage 0..12 are the hints, 13 = finished (saved by SaveData as "help").
public class Tutorial {
    /**
     * Indexed by stage. The fourteenth entry is what stage 13 shows, so HINTS must keep 14
     * entries.
     */
    static final String[] HINTS = {
        "A new chapter begins!",
        "Tap a slot to drop a coin",
        "Swipe the tray to collect your coins",
        "Fill all the frames to clear the level",
        "You won tickets! Spend them on Boosts",
        "You earned XP! Fill the bar to win a chest",
        "Move the claw, then drop it on a prize",
        "This is home, where your chests are kept",
        "Tap your chest to start unlocking it",
        "Chests take time. Come back when it's ready",
        "Play every day to fill the daily chest",
        "Any purchase removes the adverts",
        "Good luck on your journey!",
        "Tutorial complete"
    };
    // Fixed place in the middle of the screen, clear of the top bar, side buttons and coin slots (y up).
    static final int X = 110, Y = 620, W = 500, H = 170;

    int stage;
    boolean running;
    float timer;
    TextureRegion bubble;
    BitmapFont font;

    Tutorial(Texture atlas, BitmapFont font) {
        this.bubble = new TextureRegion(atlas, 384, 704, 128, 104);
        this.font = font;
    }

    void show() {
        running = true;
        timer = 0.0F;
    }

    void advance() {
        // Does nothing unless a hint is showing, so extra taps never skip stages.
        if (running) {
            running = false;
            // Stops at 13 so HINTS[stage] stays in range.
            if (stage < 13) {
                stage++;
            }
        }
    }

    // A tap on the bubble (touch coordinates, y down) dismisses the hint.
    void onTouch(int x, int y) {
        // The bubble in y-down coordinates spans y 490..660. The bob is not included.
        if (x >= X && x <= X + W && y >= 1280 - Y - H && y <= 1280 - Y) {
            advance();
        }
    }

    void draw(SpriteBatch batch, float delta) {
        timer += delta;
        // Fades in over 0.25 s and bobs ±6 px.
        float alpha = Math.min(1.0F, timer * 4.0F);
        float bob = MathUtils.sin(timer * 3.0F) * 6.0F;
        batch.setColor(1.0F, 1.0F, 1.0F, alpha);
        batch.draw(bubble, X, Y + bob, W, H);
        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        // The font and batch colours are shared, so both are reset after drawing.
        font.setColor(1.0F, 1.0F, 1.0F, alpha);
        font.draw(batch, HINTS[stage], X + 30, Y + H - 45 + bob, W - 60, Align.center, true);
        font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }
}
