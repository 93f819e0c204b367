package net.weltelix.coinpusher;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.mockito.AdditionalAnswers;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.MathUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

import services.PlatformBridge;

// Runs CoinPusherGame as the desktop does, on libGDX's headless backend: GL is a stand-in that
// compiles every shader, frames advance by 1/60 s, preferences and local files (the level
// editor's) go to a temporary folder.
final class Headless {

    static final float FRAME = 1.0F / 60.0F;
    static Path folder;
    static Files files;

    private Headless() {
    }

    /**
     * Sets up the backend and the Gdx statics once per JVM; synchronized so two threads cannot
     * both do it.
     */
    static synchronized void init() {
        if (folder != null) {
            return;
        }
        try {
            folder = java.nio.file.Files.createTempDirectory("coinpusher");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // deleteOnExit removes a folder only if it is empty when the JVM exits.
        folder.toFile().deleteOnExit();
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // the headless backend keeps preferences under the home folder: point it at ours
        config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(folder).toString();
        // A negative rate turns off the backend's rendering, so only the tests advance frames.
        config.updatesPerSecond = -1;
        // The empty listener only brings up Gdx.app, files and preferences; the game is rendered
        // by hand.
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);

        // a plain proxy: a Mockito mock is too slow for the thousands of GL calls of a frame
        GL20 gl = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[] {GL20.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Non-zero ids, so shader and program creation look successful.
                    if (name.equals("glCreateShader") || name.equals("glCreateProgram")) {
                        return 1;
                    }
                    // Writes 1 into the status buffer, so every compile and link reports success.
                    if ((name.equals("glGetShaderiv") && (int) args[1] == GL20.GL_COMPILE_STATUS)
                            || (name.equals("glGetProgramiv") && (int) args[1] == GL20.GL_LINK_STATUS)) {
                        ((IntBuffer) args[2]).put(0, 1);
                    }
                    Class<?> type = method.getReturnType();
                    // Empty strings for logs, and zero, false or null for every other call.
                    if (type == String.class) {
                        return "";
                    }
                    return type == int.class ? 0 : type == boolean.class ? false : type == float.class ? 0.0F : null;
                });
        Gdx.gl = gl;
        Gdx.gl20 = gl;

        // A fixed 1/60 s delta on a 720x1280 screen makes every frame the same length, so motion
        // repeats run to run.
        Graphics graphics = mock(Graphics.class);
        when(graphics.getDeltaTime()).thenReturn(FRAME);
        when(graphics.getWidth()).thenReturn(720);
        when(graphics.getHeight()).thenReturn(1280);
        Gdx.graphics = graphics;

        Files real = Gdx.files;
        // Everything goes to the real Files, so internal assets load, except local paths, which
        // land in the temp folder; being a mock, tests can stub internal() too.
        files = mock(Files.class, AdditionalAnswers.delegatesTo(real));
        doAnswer(i -> real.absolute(new File(folder.toFile(), i.getArgument(0)).getPath()))
                .when(files).local(anyString());
        Gdx.files = files;
    }

    // A new player: empty preferences, cheats off.
    static void clearSave() {
        init();
        // Flushed straight away, so the empty save is written before a game reads it.
        Gdx.app.getPreferences(".kenjo").clear();
        Gdx.app.getPreferences(".kenjo").flush();
        CoinPusherGame.cheatsEnabled = false;
    }

    // Starts the game and renders until the assets are loaded and the first screen is up.
    static CoinPusherGame start(PlatformBridge platform) {
        init();
        CoinPusherGame game = new CoinPusherGame(platform);
        game.create();
        game.resize(720, 1280);
        // the asset manager loads on its own thread: give it up to a minute
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (game.currentState == CoinPusherGame.ScreenState.INITIALISE && System.nanoTime() < deadline) {
            game.render();
            // Yield lets the loader thread get ahead between renders.
            Thread.yield();
        }
        // Fail at once rather than hand back a game still loading.
        if (game.currentState == CoinPusherGame.ScreenState.INITIALISE) {
            throw new IllegalStateException("the game did not load");
        }
        return game;
    }

    static CoinPusherGame start() {
        return start(mock(PlatformBridge.class, RETURNS_DEFAULTS));
    }

    // A new game, random seeded, past the chapter dialog's "Let's Go" (it opens on the first frame).
    static CoinPusherGame play(PlatformBridge platform, long seed) {
        MathUtils.random.setSeed(seed);
        CoinPusherGame game = start(platform);
        frames(game, 1);
        tap(game, 358, 684);
        frames(game, 1);
        return game;
    }

    static CoinPusherGame play() {
        return play(mock(PlatformBridge.class), 7);
    }

    // The board's pieces, which it keeps to itself.
    static CoinPusherBoard.BoardPiece[] pieces(CoinPusherGame game) {
        try {
            // The field is private, so it is read by reflection.
            Field field = CoinPusherBoard.class.getDeclaredField("pieces");
            field.setAccessible(true);
            return (CoinPusherBoard.BoardPiece[]) field.get(game.board);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void frames(CoinPusherGame game, int count) {
        for (int i = 0; i < count; i++) {
            game.render();
        }
    }

    static void tap(CoinPusherGame game, int x, int y) {
        game.touchDown(x, y, 0, 0);
        game.touchUp(x, y, 0, 0);
    }

    static void swipe(CoinPusherGame game, int x1, int y1, int x2, int y2) {
        game.touchDown(x1, y1, 0, 0);
        for (int i = 1; i <= 8; i++) {
            // Eight steps with a render after each, in whole pixels truncated toward zero: 360 to
            // 300 moves to 353 first and reaches exactly 300 on step 8.
            game.touchDragged(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0);
            game.render();
        }
        game.touchUp(x2, y2, 0, 0);
    }
}
