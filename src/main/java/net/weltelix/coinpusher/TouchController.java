package net.weltelix.coinpusher;

public class TouchController {
    LevelLoader.PrizeSlot[] slots = new LevelLoader.PrizeSlot[20];
    int pivotX;
    int pivotY;
    int freeSlot;
    int selected = -1;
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
            net.weltelix.coinpusher.LevelLoader.PrizeSlot _slot = loader.slots[i];
            if (_slot.x == 0) {
                this.freeSlot = i;
            }

            this.slots[i] = _slot;
        }

    }

    void clearChanged() {
        this.changed = false;
    }

    void onTouchDown(int nuX, int nuY) {
        // Flip to bottom-up screen coordinates
        nuY = 1280 - nuY;

        this.mode = 0;
        this.anchored = false;
        label98: {
            if (nuX >= 80 && nuX <= 640) {
                if (nuY <= 1160) {
                    break label98;
                }
            }

            for(int i = 0; i < 20; ++i) {
                if (this.slots[i].x == 0) {
                    this.mode = 1;
                    this.selected = i;
                    break;
                }
            }

            if (this.selected > -1) {
                if (nuY > 1160) {
                    net.weltelix.coinpusher.LevelLoader.PrizeSlot slot = this.slots[this.selected];
                    slot.xDist = 0;
                    slot.yDist = 0;
                    slot.phase = 0.0F;
                    slot.homeX = 0;
                    slot.homeY = 0;
                } else if (nuX < 80) {
                    net.weltelix.coinpusher.LevelLoader.PrizeSlot pV = this.slots[this.selected];
                    pV.xDist = 100;
                    pV.yDist = 0;
                    pV.phase = 0.0F;
                    pV.homeX = nuX;
                    pV.homeY = nuY;
                } else if (nuY > 640) {
                    net.weltelix.coinpusher.LevelLoader.PrizeSlot pV = this.slots[this.selected];
                    pV.xDist = 100;
                    pV.yDist = 0;
                    pV.phase = 1.0F;
                    pV.homeX = nuX;
                    pV.homeY = nuY;
                }
            }

            return;
        }

        if (nuX > this.pivotX - 40 && nuX < this.pivotX + 40 && nuY > this.pivotY - 40 && nuY < this.pivotY + 40) {
            this.mode = 3;
            this.selected = 0;
            return;
        }

        for(int i = 5; i < 20; ++i) {
            net.weltelix.coinpusher.LevelLoader.PrizeSlot slot = this.slots[i];
            if (slot.xDist != 0 || slot.yDist != 0) {
                if (nuX > slot.homeX + slot.xDist - 20 && nuX < slot.homeX + slot.xDist + 20) {
                    if (nuY > slot.homeY + slot.yDist - 20 && nuY < slot.homeY + slot.yDist + 20) {
                        this.mode = 2;
                        this.selected = i;
                        break;
                    }
                }
            }

            if (nuX > slot.x - 20 && nuX < slot.x + 20 && nuY > slot.y - 20 && nuY < slot.y + 20) {
                this.mode = 1;
                this.selected = i;
                break;
            }
        }

    }

    boolean onDrag(int nuX, int nuY) {
        nuY = 1280 - nuY;

        net.weltelix.coinpusher.LevelLoader.PrizeSlot slot;
        if (this.mode == 1) {
            slot = this.slots[this.selected];
            slot.x = nuX;
            slot.y = nuY;
            slot.homeX = nuX;
            slot.homeY = nuY;
            this.changed = true;
        } else if (this.mode == 2) {
            slot = this.slots[this.selected];
            slot.xDist = nuX - slot.homeX;
            slot.yDist = nuY - slot.homeY;
            this.changed = true;
        } else if (this.mode == 3) {
            this.pivotX = nuX;
            this.pivotY = nuY;
            slot = this.slots[0];
            slot.x = nuX - 32;
            slot.y = nuY + 27;
            slot = this.slots[1];
            slot.x = nuX + 32;
            slot.y = nuY + 27;
            slot = this.slots[2];
            slot.x = nuX - 28;
            slot.y = nuY;
            slot = this.slots[3];
            slot.x = nuX;
            slot.y = nuY - 16;
            slot = this.slots[4];
            slot.x = nuX + 28;
            slot.y = nuY;
            this.anchored = true;
            this.changed = true;
        }

        this.dragTime = 0.0F;
        return this.changed;
    }

    int onTouchUp(int nuX, int nuY, int prizeCfg) {
        if (this.selected == -1) {
            return prizeCfg;
        } else {
            nuY = 1280 - nuY;
            if (this.mode == 1) {
                label49: {
                    if (nuX >= 80 && nuX <= 640) {
                        if (nuY >= 600 && nuY <= 1160) {
                            break label49;
                        }
                    }

                    net.weltelix.coinpusher.LevelLoader.PrizeSlot slot = this.slots[this.selected];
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
