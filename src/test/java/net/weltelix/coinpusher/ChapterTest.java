/*
 * Checks chapters through the game and the LevelLoader. One test moves from level 7 to 8 through
 * the level-up dialog and checks that the chapter dialog opens with chapter one's name and text.
 * Another checks which backdrop texture each level's tile uses. The rest load each shipped level
 * and chapter, and parse a chapter file written to the temporary folder in place of the shipped
 * one.
 */
package net.weltelix.coinpusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

public class ChapterTest {

    @Before
    public void newPlayer() {
        Headless.clearSave();
    }

    @Test
    public void reachingLevelEightOpensChapterOnesTitleAndText() {
        // Saved before the game starts so that it loads the player at level 7.
        Gdx.app.getPreferences(".kenjo").putInteger("leve", 7).putInteger("help", 13).flush();
        CoinPusherGame game = Headless.start();
        Headless.frames(game, 1);
        // Opens the level-up dialog directly and stores its id as the current overlay, as
        // finishing the level would.
        game.overlayId = game.overlayDialog.setupDialog(3); // level 7 complete: LEVEL UP
        Headless.tap(game, 460, 684);                       // open the bonus chest
        Headless.tap(game, 460, 684);                       // Next Level
        assertEquals(8, game.progress.level);
        // After Next Level the overlay is the chapter dialog, id 15, not the pusher.
        assertEquals(15, game.overlayId);
        assertEquals("Sandy Beach", game.overlayDialog.title);
        assertEquals("Sun, sand and sea air.\nLucky digs for treasure\nbetween the rock pools.",
                game.overlayDialog.message.trim());
    }

    @Test
    public void levelEightBuildsTheArtOfLaterChaptersBesideTheArtAlreadyBuilt() {
        CoinPusherGame game = Headless.play(); // level 0 builds the art of chapters 0 and 1
        game.progress.level = 7;
        game.overlayId = game.overlayDialog.setupDialog(3);
        Headless.tap(game, 460, 684); // open the bonus chest
        Headless.tap(game, 460, 684); // Next Level: level 8 builds the art up to chapter 9
        for (int level = 0; level < 80; level++) {
            // Levels come in chapters of 8, and each chapter has two textures: level 12 is chapter
            // 1 and must use texture 2 or 3, and level 79 is chapter 9 and must use 18 or 19.
            Texture art = game.backdropTiles[level].getTexture();
            int chapter = level / 8;
            assertTrue(art == game.backdropTextures[chapter * 2] || art == game.backdropTextures[chapter * 2 + 1]);
        }
    }

    @Test
    public void everyShippedLevelAndChapterLoadsWithItsOwnName() {
        CoinPusherGame game = Headless.start();
        LevelLoader loader = new LevelLoader();
        Set<String> names = new HashSet<>();
        for (int level = 0; level < 120; level++) {
            loader.loadLevel(level, game.board);
            // Set.add returns false on a repeat, so this fails on a level whose name an earlier
            // level already used.
            assertTrue(names.add(loader.levelName));
            assertTrue(game.board.row >= 1 && game.board.row <= 17); // a row of pieceImages
        }
        names.clear();
        for (int chapter = 0; chapter < 16; chapter++) {
            // Each of the 16 chapters must have text, and each must have a name unique among the
            // chapters.
            assertFalse(loader.readChapterText(chapter).isEmpty());
            assertTrue(names.add(loader.chapterName));
        }
    }

    @Test
    public void chapterTextSkipsCommentsBlankLinesAndCarriageReturns() throws IOException {
        Path chapters = Headless.folder.resolve("chap.txt");
        // Each entry is a name line, its text lines and a closing "="; lines starting with "#" and
        // blank lines are dropped, as are carriage returns. Chapter 1 comes out as "Line a\nLine
        // b\n".
        Files.write(chapters, "# chapters\r\nOne\r\nFirst\r\n=\r\n\r\n# two\r\nTwo\r\nLine a\r\n\r\nLine b\r\n=\r\n"
                .getBytes("UTF-8"));
        FileHandle shipped = Gdx.files.internal("data/chap.txt");
        // Headless.files is a spy, so only this one internal path is redirected to the temporary
        // file.
        doReturn(new FileHandle(chapters.toFile())).when(Headless.files).internal("data/chap.txt");
        try {
            // The loader is created after the stub, so it reads the test file.
            LevelLoader loader = new LevelLoader();
            assertEquals("Line a\nLine b\n", loader.readChapterText(1));
            assertEquals("Two", loader.chapterName);
            assertEquals("First\n", loader.readChapterText(0));
            assertEquals("One", loader.chapterName);
        } finally {
            // Put back in finally, so later tests read the shipped chapters even when an assertion
            // here fails.
            doReturn(shipped).when(Headless.files).internal("data/chap.txt");
        }
    }
}
