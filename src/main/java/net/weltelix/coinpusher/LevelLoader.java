/*
 * Reads chapter text and level layouts from bundled text files, and writes an edited level back to
 * local storage. loadLevel scans data/lvls.txt character by character and fills the catcher
 * position, five slots around it, further prize slots, the bonus prize, both flippers and
 * board.row. saveLevel writes those values in the same layout, subtracting the offsets loadLevel
 * adds. Both readers drop carriage returns, treat '#' as a comment to end of line and use '=' to
 * close a block. Flipper.tick moves a flipper between 0 and maxPosition each frame.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

public class LevelLoader {
    String levelName;
    String chapterName;
    /**
     * catcherX and catcherY are stored as raw file values plus 80 and 600.
     */
    int catcherX;
    int catcherY;
    int bonusPrize;
    Flipper flipperLeft;
    Flipper flipperRight;
    /**
     * Slots 0 to 4 are rebuilt around the catcher on each load; slots 5 to 19 come from a level's
     * slot lines.
     */
    PrizeSlot[] slots;
    int slotCount;

    LevelLoader() {
        this.flipperLeft = new Flipper();
        this.flipperRight = new Flipper();
        this.slots = new PrizeSlot[20];
        this.slotCount = 20;

        for (int i = 0; i < 20; ++i) {
            this.slots[i] = new PrizeSlot();
        }
    }

    /**
     * Chapters are counted from 0 and each ends at '='. The first non-empty line of the requested
     * chapter goes to chapterName, and its later non-empty lines are returned, each followed by a
     * newline.
     */
    String readChapterText(int chapterNumber) {
        char[] characters = Gdx.files.internal("data/chap.txt").readString().toCharArray();
        StringBuilder result = new StringBuilder();
        int chapterIndex = 0;
        // readFirst: skipping a comment line; readSecond: the chapter title line has been read
        boolean readFirst = false;
        boolean readSecond = false;
        String text = "";

        // Worked example: for "A\nx\n=\nB\ny\n=" and chapterNumber 1, text becomes "A", then
        // "Ax\n". The '=' moves to chapter 1, "B" sets chapterName and clears text, "y" gives
        // "y\n", and the second '=' stops with "y\n".
        for (char ch : characters) {
            if (readFirst) {
                if (ch == '\n') {
                    readFirst = false;
                }
            } else if (ch == '\n') {
                // A newline with nothing buffered is a blank line and is ignored.
                if (result.length() != 0) {
                    if (!readSecond) {
                        text = result.toString();
                        // Titles and bodies of earlier chapters also pass through text, but each
                        // new title overwrites it.
                        if (chapterIndex == chapterNumber) {
                            this.chapterName = text;
                            text = "";
                        }
                        readSecond = true;
                    } else if (readSecond) {
                        text = text + result.toString() + "\n";
                    }
                    result = new StringBuilder();
                }
            } else {
                // 13 is a carriage return; dropping it makes CRLF files read the same as LF files.
                if (ch == 13) {
                    continue;
                }

                if (ch == '#') {
                    readFirst = true;
                    continue;
                }

                if (ch == '=') {
                    if (chapterIndex == chapterNumber) {
                        break;
                    } else {
                        ++chapterIndex;
                        readSecond = false;
                    }
                    continue;
                }

                result.append(ch);
            }
        }

        // If chapterNumber is past the last '=', the loop just runs out, and text holds the last
        // chapter's title and body run together.
        return text;
    }

    /**
     * Fields end at ',' or a newline. Header fields 1 to 7 are the level number, name, catcher x,
     * catcher y, bonus prize, flipper mode and board.row; each later line gives one slot's x, y,
     * xDist, yDist and phase. Values are stored only after the header's number equals levelNumber,
     * and the method returns at the '=' closing that level. Slots beyond the lines read keep their
     * earlier values.
     */
    void loadLevel(int levelNumber, CoinPusherBoard board) {
        String chapterContent = Gdx.files.internal("data/lvls.txt").readString();
        StringBuilder builder = new StringBuilder();
        char[] chars = chapterContent.toCharArray();
        boolean commentFlag = false;
        // headerFlag: reading a level's header line rather than its slot lines
        boolean headerFlag = true;
        // Set once the wanted level's header is seen; it stays set until the method returns.
        boolean levelFlag = false;
        // Position of the current field within its line, counted from 1 and reset at each newline.
        int fieldIndex = 1;
        int slotIndex = 0;

        for (char ch : chars) {
            // The newline ending a comment also resets the field count, so the next line starts at
            // field 1.
            if (commentFlag) {
                if (ch == '\n') {
                    commentFlag = false;
                    fieldIndex = 1;
                }
                continue;
            }

            if (ch != '\n') {
                if (ch == 13) {
                    continue;
                }

                if (ch == '#') {
                    commentFlag = true;
                    continue;
                }

                if (ch != ',') {
                    if (ch != '=') {
                        builder.append(ch);
                        continue;
                    }

                    // An '=' after the wanted level ends loading. Any other '=' makes the next
                    // line a header.
                    if (levelFlag) {
                        return;
                    }

                    headerFlag = true;
                    continue;
                }
            }

            if (headerFlag) {
                // Skips blank lines, including the newline right after '='.
                if (builder.length() == 0 && fieldIndex == 1) {
                    continue;
                }

                if (fieldIndex == 1) {
                    int level = Integer.parseInt(builder.toString());
                    if (level == levelNumber) {
                        levelFlag = true;
                    }
                    ++fieldIndex;
                } else if (fieldIndex == 2) {
                    String name = builder.toString();

                    if (levelFlag) {
                        this.levelName = name;
                    }
                    ++fieldIndex;
                } else if (fieldIndex == 3) {
                    String value = builder.toString();

                    if (levelFlag) {
                        int x = Integer.parseInt(value);
                        this.catcherX = x + 80;
                    }
                    ++fieldIndex;
                } else if (fieldIndex == 4) {
                    String value = builder.toString();

                    if (levelFlag) {
                        int y = Integer.parseInt(value);
                        this.catcherY = y + 600;

                        // A negative raw coordinate puts the catcher at the default 360, 660.
                        if (this.catcherX < 80 || this.catcherY < 600) {
                            this.catcherX = 360;
                            this.catcherY = 660;
                        }

                        // For example, catcherX 280 and catcherY 640 give slots at (247, 667),
                        // (313, 667), (252, 630), (280, 624) and (308, 630).
                        int base = this.catcherX;

                        this.slots[0].x = base - 33;
                        this.slots[0].y = this.catcherY + 27;
                        this.slots[1].x = base + 33;
                        this.slots[1].y = this.catcherY + 27;
                        this.slots[2].x = base - 28;
                        this.slots[2].y = this.catcherY - 10;
                        this.slots[3].x = base;
                        this.slots[3].y = this.catcherY - 16;
                        this.slots[4].x = base + 28;
                        this.slots[4].y = this.catcherY - 10;

                        // Slot lines then fill from index 5. With 20 entries, a level can hold at
                        // most 15 slot lines.
                        slotIndex = 5;
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 5) {
                    String value = builder.toString();

                    if (levelFlag) {
                        if (value != "") {
                            this.bonusPrize = Integer.parseInt(value);
                        } else {
                            this.bonusPrize = 0;
                        }
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 6) {
                    String value = builder.toString();

                    if (levelFlag) {
                        if (value != "") {
                            int check = Integer.parseInt(value);

                            // Mode 0 turns both flippers off. Modes 1 and 2 enable both, 3 and 4
                            // only the left, 5 and 6 only the right. The odd modes set autoReturn
                            // and the even ones clear it. Any other number leaves both flippers
                            // unchanged.
                            if (check == 0) {
                                this.flipperRight.active = 0;
                                this.flipperLeft.active = 0;
                            } else if (check == 1) {
                                this.flipperRight.active = 1;
                                this.flipperRight.autoReturn = true;
                                this.flipperLeft.active = 1;
                                this.flipperLeft.autoReturn = true;
                            } else if (check == 2) {
                                this.flipperRight.active = 1;
                                this.flipperRight.autoReturn = false;
                                this.flipperLeft.active = 1;
                                this.flipperLeft.autoReturn = false;
                            } else if (check == 3) {
                                this.flipperRight.active = 0;
                                this.flipperLeft.active = 1;
                                this.flipperLeft.autoReturn = true;
                            } else if (check == 4) {
                                this.flipperRight.active = 0;
                                this.flipperLeft.active = 1;
                                this.flipperLeft.autoReturn = false;
                            } else if (check == 5) {
                                this.flipperRight.active = 1;
                                this.flipperRight.autoReturn = true;
                                this.flipperLeft.active = 0;
                            } else if (check == 6) {
                                this.flipperRight.active = 1;
                                this.flipperRight.autoReturn = false;
                                this.flipperLeft.active = 0;
                            }
                        } else {
                            this.flipperRight.active = 0;
                            this.flipperLeft.active = 0;
                        }
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 7) {
                    String value = builder.toString();

                    if (levelFlag) {
                        if (value != "") {
                            board.row = Integer.parseInt(value);
                        } else {
                            board.row = 1;
                        }
                    }

                    // fieldIndex is not advanced here, so the short-header fallback below does not
                    // run after a full seven-field header.
                    headerFlag = false;
                }
            } else {
                if (fieldIndex == 1) {
                    String value = builder.toString();

                    if (levelFlag) {
                        int position = Integer.parseInt(value);
                        // A positive coordinate gets the same offset as the catcher. A 0 stays 0,
                        // which marks an unused slot that saveLevel writes back as a line of
                        // zeros.
                        if (position > 0) {
                            position += 80;
                        }

                        this.slots[slotIndex].x = position;
                        this.slots[slotIndex].homeX = position;
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 2) {
                    String value = builder.toString();

                    if (levelFlag) {
                        int position = Integer.parseInt(value);
                        if (position > 0) {
                            position += 600;
                        }

                        this.slots[slotIndex].y = position;
                        this.slots[slotIndex].homeY = position;
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 3) {
                    String value = builder.toString();

                    if (levelFlag) {
                        this.slots[slotIndex].xDist = Integer.parseInt(value);
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 4) {
                    String value = builder.toString();

                    if (levelFlag) {
                        this.slots[slotIndex].yDist = Integer.parseInt(value);
                    }

                    ++fieldIndex;
                } else if (fieldIndex == 5) {
                    String value = builder.toString();

                    if (levelFlag) {
                        this.slots[slotIndex].phase = Integer.parseInt(value);
                    }

                    // slotIndex also advances while skipping other levels; reading the wanted
                    // header resets it to 5 before use.
                    ++slotIndex;
                }
            }

            builder = new StringBuilder();
            if (ch == '\n') {
                // a short header line falls back to defaults for the missing fields
                if (headerFlag && fieldIndex > 4) {
                    if (levelFlag) {
                        if (fieldIndex < 7) {
                            if (fieldIndex < 6) {
                                this.bonusPrize = 0;
                            }

                            this.flipperRight.active = 0;
                            this.flipperLeft.active = 0;
                        }

                        board.row = 1;
                    }

                    headerFlag = false;
                }

                fieldIndex = 1;
            }
        }
    }

    /**
     * The file goes to local storage and replaces any existing file of the same name. It holds a
     * comment, the header, a second comment, fifteen slot lines and a closing '='.
     */
    void saveLevel(int levelNumber, CoinPusherBoard board) {
        FileHandle file = Gdx.files.local("data/lvl" + levelNumber + ".txt");

        int flipperMode;
        // Inverts the mapping loadLevel uses for field 6. If only one flipper is active, its own
        // autoReturn picks the odd or even mode.
        if (this.flipperLeft.active <= 0 && this.flipperRight.active <= 0) {
            flipperMode = 0;
        } else if (this.flipperLeft.active > 0 && this.flipperRight.active > 0) {
            flipperMode = this.flipperLeft.autoReturn ? 1 : 2;
        } else if (this.flipperLeft.active > 0) {
            flipperMode = this.flipperLeft.autoReturn ? 3 : 4;
        } else {
            flipperMode = this.flipperRight.autoReturn ? 5 : 6;
        }

        String output = "";
        output = output + "# level, name, catcher x, y, colour, flippers, prizeset" + "\n";
        output = output + levelNumber + ",";
        output = output + this.levelName + ",";
        // Subtracting 80 and 600 restores the raw values loadLevel read.
        output = output + (this.catcherX - 80) + ",";
        output = output + (this.catcherY - 600) + ",";
        output = output + this.bonusPrize + ",";
        output = output + flipperMode + ",";
        output = output + board.row + "\n";
        output = output + "# x,y,anim,x dist,y dist,phase" + "\n";

        // Slots 0 to 4 are skipped because loadLevel rebuilds them from the catcher.
        for (int i = 5; i < 20; ++i) {
            PrizeSlot slot = this.slots[i];
            // homeX and homeY are written, not the current x and y. A slot whose home is below the
            // offsets is saved as an all-zero line, and phase is truncated to an int.
            if (slot.homeX > 79 && slot.homeY > 599) {
                output = output + (slot.homeX - 80) + ",";
                output = output + (slot.homeY - 600) + ",";
                output = output + slot.xDist + ",";
                output = output + slot.yDist + ",";
                output = output + (int) slot.phase + "\n";
            } else {
                output = output + "0,0,0,0,0" + "\n";
            }
        }

        output = output + "=" + "\n";
        file.writeString(output, false);
    }

    /**
     * x and y are the current position; homeX and homeY are the loaded rest position that
     * saveLevel writes back. All fields start at 0.
     */
    static class PrizeSlot {
        int x;
        int y;
        int xDist;
        int yDist;
        float phase;
        int homeX;
        int homeY;
        float glow;

        PrizeSlot() {
            this.x = 0;
            this.y = 0;
            this.xDist = 0;
            this.yDist = 0;
            this.phase = 0.0f;
            this.homeX = 0;
            this.homeY = 0;
            this.glow = 0.0f;
        }
    }

    /**
     * maxPosition is 45, active is 0 or 1 as set by loadLevel, and autoReturn decides whether tick
     * counts holdTimer down.
     */
    static class Flipper {
        int active;
        float position;
        float maxPosition;
        int holdTimer;
        boolean autoReturn;

        Flipper() {
            this.active = 0;
            this.position = 0.0f;
            this.maxPosition = 45.0f;
            this.holdTimer = 0;
            this.autoReturn = false;
        }

        /**
         * While active, a positive holdTimer drives position toward 0 at 1000 per second;
         * otherwise position returns to maxPosition. Going from 45 to 0 takes 0.045 s. An inactive
         * flipper does not move.
         */
        void tick(float delta) {
            if (this.active > 0) {
                if (this.holdTimer > 0) {
                    if (this.position > 0.0f) {
                        this.position -= 1000.0f * delta;
                    }

                    if (this.position < 0.0f) {
                        this.position = 0.0f;
                    }
                } else {
                    if (this.position < this.maxPosition) {
                        this.position += 1000.0f * delta;
                    }

                    if (this.position > this.maxPosition) {
                        this.position = this.maxPosition;
                    }
                }
            }

            // Only autoReturn flippers count down here, by delta * 100 truncated toward zero. For
            // example, from 10 with delta 0.016 the timer becomes 8 (10 - 1.6 = 8.4). Without
            // autoReturn it stays set.
            if (this.autoReturn && this.holdTimer > 0 && (this.holdTimer = (int) (this.holdTimer - delta * 100.0f)) < 0) {
                this.holdTimer = 0;
            }
        }
    }
}
