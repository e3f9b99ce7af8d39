package game.sniper;

/**
 * One point of a path: position, yaw and pitch in degrees, and the duration of the leg that ends
 * here, in GameScene.getTime() units.
 */
public final class Keyframe {
	private final float x;
	private final float y;
	private final float z;
	private final float yaw;
	private final float pitch;
	private final int duration;

	public Keyframe(float x, float y, float z, float yaw, float pitch, int duration) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
		this.duration = duration;
	}

	public final float getX() {
		return x;
	}

	public final float getY() {
		return y;
	}

	public final float getZ() {
		return z;
	}

	public final float getYaw() {
		return yaw;
	}

	public final float getPitch() {
		return pitch;
	}

	public final int getDuration() {
		return duration;
	}
}
