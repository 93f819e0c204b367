/*
 * Drives the level editor with cheats on, by dragging and tapping on the board. It then disposes
 * the game, which writes the level to data/lvl0.txt in the temporary folder, and reads that file
 * back. The file is deleted before each test, so whatever is read was written by that test's
 * dispose.
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

// The level editor (cheats): touch coordinates are y down, the level file's are y up from (80, 600).
public class EditorTest {

    private Path file;

    @Before
    public void newPlayerWithCheats() throws IOException {
        Headless.clearSave();
        CoinPusherGame.cheatsEnabled = true;
        // Headless sends local files to the temporary folder, so this is where the editor's save
        // goes.
        file = Headless.folder.resolve("data/lvl0.txt");
        Files.deleteIfExists(file);
    }

    private List<String> savedOnDispose(CoinPusherGame game) throws IOException {
        game.dispose();
        return Files.readAllLines(file);
    }

    @Test
    public void draggedPinAndCatcherAreWrittenToTheLevelFileOnDispose() throws IOException {
        CoinPusherGame game = Headless.play();
        Headless.swipe(game, 360, 60, 300, 500);   // a new pin from the top bar onto the board
        Headless.swipe(game, 360, 620, 400, 560);  // the catcher, from its default 360,660
        List<String> lines = savedOnDispose(game);
        assertEquals("0,Front Door,320,120,0,0,9", lines.get(1));
        // A pin line is x, y, vector x, vector y, phase: touch (300, 500) is stored as 220,180,
        // and (200, 300) as 120,380.
        assertEquals("220,180,0,0,0", lines.get(3));
        // A pin slot with no pin is written as all zeros.
        assertEquals("0,0,0,0,0", lines.get(4));
        // The level's entry ends with "=" after its pin lines.
        assertEquals("=", lines.get(18));
    }

    @Test
    public void aPinMadeMovingInTheEditorMovesInTheGameAlongItsVectorAndPhase() throws IOException {
        CoinPusherGame game = Headless.play();
        Headless.swipe(game, 40, 500, 200, 500);   // left margin: moving pin, phase 0, vector 100,0
        Headless.swipe(game, 680, 500, 200, 300);  // right margin: moving pin, phase 1, vector 100,0
        Headless.swipe(game, 300, 500, 300, 400);  // first pin's vector handle to 100,100
        LevelLoader.PrizeSlot a = game.levelLoader.slots[5];
        LevelLoader.PrizeSlot b = game.levelLoader.slots[6];
        // Tracks the range of a.x over 60 frames to show the pin really moves.
        int min = a.x;
        int max = a.x;
        for (int i = 0; i < 60; i++) {
            game.render();
            min = Math.min(min, a.x);
            max = Math.max(max, a.x);
        }
        assertTrue(max - min > 10);
        // Pin a moves along 100,100, so at any frame it is displaced equally in x and y.
        int offset = a.x - a.homeX;
        assertEquals(offset, a.y - a.homeY);
        // Pin b has the opposite phase on a 100,0 vector, so its x offset and a's add up to the
        // full 100, and it never leaves its home y.
        assertEquals(100, offset + b.x - b.homeX, 1);   // opposite phases: mirrored along the same length
        assertEquals(b.homeY, b.y);
        List<String> lines = savedOnDispose(game);
        assertEquals("120,180,100,100,0", lines.get(3));
        assertEquals("120,380,100,0,1", lines.get(4));
    }

    @Test
    public void tappingTheCatcherCyclesItsColourAndAPinDroppedOffTheBoardIsDeleted() throws IOException {
        CoinPusherGame game = Headless.play();
        Headless.swipe(game, 360, 60, 300, 500);
        // Dragging the pin off the right side of the board deletes it, so its slot is saved as
        // zeros.
        Headless.swipe(game, 300, 500, 700, 500);
        Headless.tap(game, 360, 620);
        List<String> lines = savedOnDispose(game);
        assertEquals("0,Front Door,280,60,1,0,9", lines.get(1));
        assertEquals("0,0,0,0,0", lines.get(3));
    }
}
