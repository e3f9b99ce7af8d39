package game.sniper;

/**
 * A simple vector class with no error checking.Each
 * component is a float instead of a double.
 * 
 */
public final class Vector3 {
	private float x;
	private float y;
	private float z;

	public Vector3() {
		x = 0.f;
		y = 0.f;
		z = 0.f;
	}

	public Vector3(float px, float py, float pz) {
		x = px;
		y = py;
		z = pz;
	}

	/**
	 * Get's X component
	 */
	public final float getX() {
		return x;
	}

	/**
	 * Get's Y component
	 */
	public final float getY() {
		return y;
	}

	/**
	 * Get's Z component
	 */
	public final float getZ() {
		return z;
	}

	/**
	 * Sets x component
	 * 
	 * @param vx x component
	 */
	public final void setX(float vx) {
		x = vx;
	}

	/**
	 * Sets y component
	 * 
	 * @param vy y component
	 */
	public final void setY(float vy) {
		y = vy;
	}

	/**
	 * Sets z component
	 * 
	 * @param vz z component
	 */
	public final void setZ(float vz) {
		z = vz;
	}

	/**
	 * Adds two vector3's together and returns a vector3
	 * 
	 * @param a vector3
	 * @param b vector3
	 * 
	 * @return vector3 sum of two vectors
	 */
	public static Vector3 add(Vector3 a, Vector3 b) {
		// Returns a new vector; a and b are left unchanged.
		return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	/**
	 * Divide a vector by a constant and return the vector
	 * 
	 * @param vec vector3
	 * @param divisor float divisor
	 * 
	 * @return vector3 of the vector passed divided by divisor
	 */
	public final static Vector3 divide(Vector3 vec, float divisor) {
		// This only logs. Float division by zero then yields infinity or NaN components instead of
		// throwing.
		if (divisor == 0.0f) {
			System.out.println("ERROR - Division by ZERO");
		}

		return new Vector3(vec.x / divisor, vec.y / divisor, vec.z / divisor);
	}

}
