/*
 * Shows up to five queued text messages one after another at a fixed spot. Each message grows in,
 * holds, then rises, swells and fades out. render runs each frame: it advances a timer, draws the
 * current entry and steps to the next. After the last entry everything resets, and nothing is
 * drawn until add runs again.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

public class MarqueeText {
    TextEntry[] entries = new TextEntry[5];
    int readIndex = 0;
    int count = 0;
    /**
     * Counts animation time in fifths of a second, since render adds dt times 5.
     */
    float elapsed = 0.0F;
    int duration = 0;
    BitmapFont font;

    MarqueeText(BitmapFont fnt) {
        this.font = fnt;

        for(int i = 0; i < 5; ++i) {
            this.entries[i] = new TextEntry("", 0);
        }

        this.reset();
    }

    void reset () {
        this.readIndex = 0;
        this.count = 0;
        this.elapsed = 0.0F;
        this.duration = 0;

        for(int i = 0; i < 5; ++i) {
            TextEntry entry = this.entries[i];
            entry.text = "";
            entry.duration = 0;
        }

    }

    /**
     * Entries are appended into the reused pool, and add is ignored once five are queued. Only the
     * first entry into an empty queue restarts the timer.
     */
    void add (CharSequence text, int dur) {
        if (this.count != 5) {
            TextEntry entry = this.entries[this.count];
            entry.text = text;
            entry.duration = dur;
            ++this.count;
            if (this.count == 1) {
                this.elapsed = 0.0F;
                this.duration = dur;
                this.readIndex = 0;
            }

        }
    }

    void render(SpriteBatch g, float dt) {
        if (this.count != 0 && this.font != null) {
            int rise = 0;
            float alpha = 1.0F;
            // With duration 4: it grows while elapsed goes 0 to 2 (0.4 s) and holds until 6. At
            // 6.5 the scale is 1.5, rise is 25 and alpha is 0.5. Past 7 the next entry starts.
            this.elapsed += dt * 5.0F;
            // Grow in, hold, then scale up and fade out
            if (this.elapsed <= 2.0F) {
                float scale = this.elapsed * 0.5F;
                if (scale > 0.0F) {
                    this.font.getData().setScale(scale, scale);
                }
            } else if (this.elapsed >= (this.duration + 2)) {
                float scale = 1.0F + (this.elapsed - (this.duration + 2)) * 1.0F;
                rise = (int)((this.elapsed - (this.duration + 2)) * 50.0F);
                if (scale > 0.0F) {
                    this.font.getData().setScale(scale, scale);
                }

                alpha = 1.0F - (this.elapsed - (this.duration + 2));
            }

            if (this.elapsed > (this.duration + 1 + 2)) {
                this.elapsed = 0.0F;
                ++this.readIndex;
                // After reset, count is 0 and entries[0].duration is 0, so the read below stays in
                // range and later frames draw nothing.
                if (this.readIndex >= this.count) {
                    this.reset();
                }

                this.duration = this.entries[this.readIndex].duration;
            }

            this.font.setColor(1.0F, 1.0F, 1.0F, alpha);
            CharSequence display = this.entries[this.readIndex].text;
            this.font.draw(g,display,20.0F,rise + 1160,680.0F,Align.center,false);
            // Restores opaque white so other text drawn with this font is not faded.
            this.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private class TextEntry {
        CharSequence text;
        int duration;

        TextEntry(CharSequence txt, int dur){
            this.text = txt;
            this.duration = dur;
        }
    }
}
