/*
 * Holds an integer box given by its top-left corner and size, and tests points against it with an
 * enlarged margin.
 */
package net.weltelix.coinpusher;

//rect class, for hit testing
public class Rect {

	int left, top, width, height;
	
	Rect( int left, int top, int width, int height )
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
	
	public boolean contains( int x, int y, int tolerance )
	{
		// Edges count as inside, and the bottom margin is triple: with top 10, height 20 and
		// tolerance 5, y is accepted from 5 to 45.
		if( x >= left - tolerance && x <= left + width + tolerance &&
			y >= top - tolerance && y <= top + height + tolerance * 3 )
		{
			return true;
		}
		return false;
	}
}
