package net.weltelix.coinpusher;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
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

import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

import services.PlatformBridge;

// Runs CoinPusherGame as the desktop does, on libGDX's headless backend: GL is a Mockito mock
// that compiles every shader, frames advance by 1/60 s, preferences and local files (the level
// editor's) go to a temporary folder.
final class Headless {

    static final float FRAME = 1.0F / 60.0F;
    static Path folder;
    static Files files;

    private Headless() {
    }

    static synchronized void init() {
        if (folder != null) {
            return;
        }
        try {
            folder = java.nio.file.Files.createTempDirectory("coinpusher");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        folder.toFile().deleteOnExit();
        HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
        // the headless backend keeps preferences under the home folder: point it at ours
        config.preferencesDirectory = Paths.get(System.getProperty("user.home")).relativize(folder).toString();
        config.updatesPerSecond = -1;
        new HeadlessApplication(new ApplicationAdapter() {
        }, config);

        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1)).when(gl)
                .glGetShaderiv(anyInt(), eq(GL20.GL_COMPILE_STATUS), any());
        doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1)).when(gl)
                .glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any());
        Gdx.gl = gl;
        Gdx.gl20 = gl;

        Graphics graphics = mock(Graphics.class);
        when(graphics.getDeltaTime()).thenReturn(FRAME);
        when(graphics.getWidth()).thenReturn(720);
        when(graphics.getHeight()).thenReturn(1280);
        Gdx.graphics = graphics;

        Files real = Gdx.files;
        files = mock(Files.class, AdditionalAnswers.delegatesTo(real));
        doAnswer(i -> real.absolute(new File(folder.toFile(), i.getArgument(0)).getPath()))
                .when(files).local(anyString());
        Gdx.files = files;
    }

    private static IntBuffer any() {
        return org.mockito.ArgumentMatchers.any(IntBuffer.class);
    }

    // A new player: empty preferences, cheats off.
    static void clearSave() {
        init();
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
        for (int i = 0; i < 10000 && game.currentState == CoinPusherGame.ScreenState.INITIALISE; i++) {
            game.render();
        }
        if (game.currentState == CoinPusherGame.ScreenState.INITIALISE) {
            throw new IllegalStateException("the game did not load");
        }
        return game;
    }

    static CoinPusherGame start() {
        return start(mock(PlatformBridge.class, RETURNS_DEFAULTS));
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
            game.touchDragged(x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8, 0);
            game.render();
        }
        game.touchUp(x2, y2, 0, 0);
    }
}
