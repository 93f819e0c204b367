package net.weltelix.coinpusher;

import q1.e_2;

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

	public void reset(c1.j_2 body) {
	    remaining = 0.0f ;
        body.a.n = homeX ;
        body.a.o = homeY ;
        body.c() ;
	}
	
	public void update(float step, c1.j_2 body) {
		if (remaining > 0.0f) {
			float next = amplitude * body.o * (remaining / duration / 10.0f) ;
			body.b(-((e_2.f()-0.5f)*2.0f*next), -((e_2.f()-0.5f)*2.0f*next)) ;
			remaining -= step * 50.0f ;
			if (remaining < 0.0f) {
			    remaining = 0.0f ;
			    body.a.n = homeX ;
		        body.a.o = homeY ;
		        body.c() ;
			}
		}
	}
}
