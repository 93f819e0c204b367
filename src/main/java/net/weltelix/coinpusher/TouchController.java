/*
 * Edits a level layout by touch. It moves prize slots on a board area, drags a slot's offset
 * handle, and drags a pivot that carries slots 0 to 4 in a fixed pattern. Screen y is flipped
 * against 1280, so positions are bottom-up. A gesture runs onTouchDown to pick a mode and slot,
 * onDrag to apply it, then onTouchUp to drop misplaced slots or cycle the prize setting. A slot
 * with x of 0 counts as unplaced throughout.
 */
package net.weltelix.coinpusher;

public class TouchController {
    /**
     * restore fills this with the loader's own slot objects, so edits here change the loader's
     * slots directly.
     */
    LevelLoader.PrizeSlot[] slots = new LevelLoader.PrizeSlot[20];
    int pivotX;
    int pivotY;
    int freeSlot;
    int selected = -1;
    /**
     * Holds 0 for no gesture, 1 for moving a slot, 2 for moving a slot's offset handle, and 3 for
     * moving the pivot.
     */
    int mode = 0;
    float dragTime = 0.0F;
    public boolean changed = false;
    boolean anchored = false;

    TouchController() {
    }

    int getPivotX() {
        return this.pivotX;
    }

    int getPivotY() {
        return this.pivotY;
    }

    LevelLoader.PrizeSlot getSlot(int index) {
        return this.slots[index];
    }

    void restore(LevelLoader loader) {
        this.pivotX = loader.catcherX;
        this.pivotY = loader.catcherY;

        for(int i = 0; i < 20; ++i) {
            LevelLoader.PrizeSlot slot = loader.slots[i];
            if (slot.x == 0) {
                this.freeSlot = i;
            }

            this.slots[i] = slot;
        }

    }

    void clearChanged() {
        this.changed = false;
    }

    void onTouchDown(int x, int y) {
        // Flip to bottom-up screen coordinates
        y = 1280 - y;

        this.mode = 0;
        this.anchored = false;
        // The board spans x 80 to 640 and y up to 1160. A touch anywhere else takes the first
        // unplaced slot for placing.
        outsideBoard: {
            if (x >= 80 && x <= 640) {
                if (y <= 1160) {
                    break outsideBoard;
                }
            }

            for(int i = 0; i < 20; ++i) {
                if (this.slots[i].x == 0) {
                    this.mode = 1;
                    this.selected = i;
                    break;
                }
            }

            // The preset depends on the edge touched. The top strip clears the offset, the left
            // strip sets offset 100 with phase 0, and the right side above y 640 sets phase 1. The
            // slot's x is only set later by onDrag.
            if (this.selected > -1) {
                if (y > 1160) {
                    LevelLoader.PrizeSlot slot = this.slots[this.selected];
                    slot.xDist = 0;
                    slot.yDist = 0;
                    slot.phase = 0.0F;
                    slot.homeX = 0;
                    slot.homeY = 0;
                } else if (x < 80) {
                    LevelLoader.PrizeSlot slot = this.slots[this.selected];
                    slot.xDist = 100;
                    slot.yDist = 0;
                    slot.phase = 0.0F;
                    slot.homeX = x;
                    slot.homeY = y;
                } else if (y > 640) {
                    LevelLoader.PrizeSlot slot = this.slots[this.selected];
                    slot.xDist = 100;
                    slot.yDist = 0;
                    slot.phase = 1.0F;
                    slot.homeX = x;
                    slot.homeY = y;
                }
            }

            return;
        }

        // The pivot's 80-pixel grab box is tested before any slot.
        if (x > this.pivotX - 40 && x < this.pivotX + 40 && y > this.pivotY - 40 && y < this.pivotY + 40) {
            this.mode = 3;
            this.selected = 0;
            return;
        }

        // Slots 0 to 4 are skipped because they follow the pivot. For each slot, its handle at
        // home plus offset is tested before its body, and the lowest index hit wins.
        for(int i = 5; i < 20; ++i) {
            LevelLoader.PrizeSlot slot = this.slots[i];
            if (slot.xDist != 0 || slot.yDist != 0) {
                if (x > slot.homeX + slot.xDist - 20 && x < slot.homeX + slot.xDist + 20) {
                    if (y > slot.homeY + slot.yDist - 20 && y < slot.homeY + slot.yDist + 20) {
                        this.mode = 2;
                        this.selected = i;
                        break;
                    }
                }
            }

            if (x > slot.x - 20 && x < slot.x + 20 && y > slot.y - 20 && y < slot.y + 20) {
                this.mode = 1;
                this.selected = i;
                break;
            }
        }

    }

    boolean onDrag(int x, int y) {
        y = 1280 - y;

        LevelLoader.PrizeSlot slot;
        if (this.mode == 1) {
            slot = this.slots[this.selected];
            slot.x = x;
            slot.y = y;
            slot.homeX = x;
            slot.homeY = y;
            this.changed = true;
        } else if (this.mode == 2) {
            slot = this.slots[this.selected];
            // Home (300, 700) dragged to (360, 720) gives xDist 60 and yDist 20.
            slot.xDist = x - slot.homeX;
            slot.yDist = y - slot.homeY;
            this.changed = true;
        } else if (this.mode == 3) {
            // Pivot (360, 500) puts slot 0 at (328, 527) and slot 3 at (360, 484).
            this.pivotX = x;
            this.pivotY = y;
            slot = this.slots[0];
            slot.x = x - 32;
            slot.y = y + 27;
            slot = this.slots[1];
            slot.x = x + 32;
            slot.y = y + 27;
            slot = this.slots[2];
            slot.x = x - 28;
            slot.y = y;
            slot = this.slots[3];
            slot.x = x;
            slot.y = y - 16;
            slot = this.slots[4];
            slot.x = x + 28;
            slot.y = y;
            this.anchored = true;
            this.changed = true;
        }

        this.dragTime = 0.0F;
        // Stays true for any edit since the last clearChanged, not only this drag.
        return this.changed;
    }

    int onTouchUp(int x, int y, int prizeCfg) {
        if (this.selected == -1) {
            return prizeCfg;
        } else {
            y = 1280 - y;
            if (this.mode == 1) {
                // A moved slot released outside x 80 to 640, y 600 to 1160 is reset to unplaced.
                outsideBoard: {
                    if (x >= 80 && x <= 640) {
                        if (y >= 600 && y <= 1160) {
                            break outsideBoard;
                        }
                    }

                    LevelLoader.PrizeSlot slot = this.slots[this.selected];
                    slot.x = 0;
                    slot.y = 0;
                    slot.xDist = 0;
                    slot.yDist = 0;
                    slot.phase = 0.0F;
                    slot.homeX = 0;
                    slot.homeY = 0;
                }
            } else if (this.mode == 3 && !this.anchored) {
                ++prizeCfg;
                if (prizeCfg > 7) {
                    prizeCfg = 0;
                }
            }

            this.selected = -1;
            this.mode = 0;
            return prizeCfg;
        }
    }
}
