/*
 * Shakes an OrthographicCamera by nudging it a random amount on each update, fading as the
 * remaining time runs out, then snaps it back to the home position.
 */
package net.weltelix.coinpusher;

import com.badlogic.gdx.graphics.OrthographicCamera;

import com.badlogic.gdx.math.MathUtils;

public class ShakeEffect {

	//attribs
	public float remaining ;
	float duration, amplitude, homeX, homeY ;

	ShakeEffect(){
	    remaining = duration = amplitude = homeX = homeY = 0.0f ;
	}

	public void start(float amp, float dur) {
	    duration = dur ;
	    remaining = dur ;
	    amplitude = amp ;
	}

	public void reset(OrthographicCamera camera) {
	    remaining = 0.0f ;
        camera.position.x = homeX ;
        camera.position.y = homeY ;
        camera.update() ;
	}
	
	public void update(float step, OrthographicCamera camera) {
		if (remaining > 0.0f) {
			// Offsets scale with zoom and fall linearly; amp 10 at zoom 1 starts at up to 1 unit
			// each way.
			float magnitude = amplitude * camera.zoom * (remaining / duration / 10.0f) ;
			camera.translate(-((MathUtils.random()-0.5f)*2.0f*magnitude), -((MathUtils.random()-0.5f)*2.0f*magnitude)) ;
			// Time runs at 50 times real time, so a duration of 25 lasts half a second.
			remaining -= step * 50.0f ;
			if (remaining < 0.0f) {
			    remaining = 0.0f ;
			    camera.position.x = homeX ;
		        camera.position.y = homeY ;
		        camera.update() ;
			}
		}
	}
}
