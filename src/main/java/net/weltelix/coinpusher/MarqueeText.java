package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

public class MarqueeText {
    MarqueeText.TextEntry[] entries = new MarqueeText.TextEntry[5];
    int readIndex = 0;
    int count = 0;
    float elapsed = 0.0F;
    int startX = 0;
    BitmapFont font;

    MarqueeText(BitmapFont fnt) {
        this.font = fnt;

        for(int i = 0; i < 5; ++i) {
            this.entries[i] = new MarqueeText.TextEntry("", 0);
        }

        this.reset();
    }

    void reset () {
        this.readIndex = 0;
        this.count = 0;
        this.elapsed = 0.0F;
        this.startX = 0;

        for(int i = 0; i < 5; ++i) {
            MarqueeText.TextEntry entry = this.entries[i];
            entry.text = "";
            entry.startX = 0;
        }

    }

    void add (CharSequence text, int dur) {
        if (this.count != 5) {
            MarqueeText.TextEntry entry = this.entries[this.count];
            entry.text = text;
            entry.startX = dur;
            ++this.count;
            if (this.count == 1) {
                this.elapsed = 0.0F;
                this.startX = dur;
                this.readIndex = 0;
            }

        }
    }

    void render(SpriteBatch g, float dt) {
        if (this.count != 0 && this.font != null) {
            int animCur = 0;
            float alpha = 1.0F;
            this.elapsed += dt * 5.0F;
            // Grow in, hold, then scale up and fade out
            if (this.elapsed <= 2.0F) {
                float scale = this.elapsed * 0.5F;
                if (scale > 0.0F) {
                    this.font.getData().setScale(scale, scale);
                }
            } else if (this.elapsed >= (float)(this.startX + 2)) {
                float scale = 1.0F + (this.elapsed - (float)(this.startX + 2)) * 1.0F;
                animCur = (int)((this.elapsed - (float)(this.startX + 2)) * 50.0F);
                if (scale > 0.0F) {
                    this.font.getData().setScale(scale, scale);
                }

                alpha = 1.0F - (this.elapsed - (float)(this.startX + 2));
            }

            if (this.elapsed > (float)(this.startX + 1 + 2)) {
                this.elapsed = 0.0F;
                ++this.readIndex;
                if (this.readIndex >= this.count) {
                    this.reset();
                }

                this.startX = this.entries[this.readIndex].startX;
            }

            this.font.setColor(1.0F, 1.0F, 1.0F, alpha);
            CharSequence display = this.entries[this.readIndex].text;
            this.font.draw(g,display,20.0F,animCur + 1160,680.0F,Align.center,false);
            this.font.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    private class TextEntry {
        CharSequence text;
        int startX;

        TextEntry(CharSequence txt, int start){
            this.text = txt;
            this.startX = start;
        }
    }
}
