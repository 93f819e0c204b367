package support;

// Plane geometry in degrees: 0 points along +x, 90 along +y.
public class MathUtil {

	public static float distance (float dx, float dy) {
		return (float)Math.sqrt(dx * dx + dy * dy);
	}

	public static float distanceSquared (float dx, float dy) {
		return dx * dx + dy * dy;
	}

	// direction of (dx, dy), 0 to 360
	public static float angle (float dx, float dy) {
		float degrees = (float)Math.toDegrees(Math.atan2(dy, dx));
		return degrees < 0 ? degrees + 360 : degrees;
	}

	public static float offsetX (float degrees, float length) {
		return length * (float)Math.cos(Math.toRadians(degrees));
	}

	public static float offsetY (float degrees, float length) {
		return length * (float)Math.sin(Math.toRadians(degrees));
	}
}
