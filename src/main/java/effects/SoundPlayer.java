package effects;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;

// The coin and particle effects that the board, the dialogs and the game throw; CoinSpawner implements it.
public interface SoundPlayer {

	boolean hasActiveCoins();

	void dropCoin( int x, int y, int type, int floorY );

	void render( SpriteBatch g, float delta );
}
