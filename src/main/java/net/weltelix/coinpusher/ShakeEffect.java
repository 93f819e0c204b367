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

	public void reset(OrthographicCamera body) {
	    remaining = 0.0f ;
        body.position.x = homeX ;
        body.position.y = homeY ;
        body.update() ;
	}
	
	public void update(float step, OrthographicCamera body) {
		if (remaining > 0.0f) {
			float next = amplitude * body.zoom * (remaining / duration / 10.0f) ;
			body.translate(-((MathUtils.random()-0.5f)*2.0f*next), -((MathUtils.random()-0.5f)*2.0f*next)) ;
			remaining -= step * 50.0f ;
			if (remaining < 0.0f) {
			    remaining = 0.0f ;
			    body.position.x = homeX ;
		        body.position.y = homeY ;
		        body.update() ;
			}
		}
	}
}
