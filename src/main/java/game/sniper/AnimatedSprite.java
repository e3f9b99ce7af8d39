package game.sniper;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A camera-facing textured quad that animates by swapping textures; frame is a direct index into
 * textures.
 */
public final class AnimatedSprite {

	private Mesh mesh;
	private Appearance appearance;
	private Texture2D[] textures;
	private float halfSize;
	private boolean active;
	private Group group;
	private float posX;
	private float posY;
	private float posZ;
	private int frame;
	private int frameCount;
	private int startFrame;
	private boolean looping;
	private int frameDelay;
	private boolean started;
	private boolean playing;
	private int elapsed = 0;

	public AnimatedSprite(Texture2D[] textures, Group world, float size, float ratio, boolean pickable) {

		// group used for alignment
		group = world;

		VertexBuffer vertexBuffer = createVertexBuffer();
		// Each strip has length 3, so these are two separate triangles (0,3,2 and 2,1,0). Both
		// wind counterclockwise, so CULL_BACK keeps them visible.
		int[] stripIndeices = { 0, 3, 2, 2, 1, 0 };
		int[] stripLength = { 3, 3 };
		TriangleStripArray stripArray = new TriangleStripArray(stripIndeices, stripLength);

		this.textures = textures;
		// textures must hold at least one entry. createAppearance also stores its result in the
		// appearance field.
		appearance = createAppearance(this.textures[0]);
		// Reset the animation state
		reset();

		// M3G: Create the sprite mesh
		mesh = new Mesh(vertexBuffer, stripArray, appearance);

		// halfSize = the half size of the mesh
		// The ratio scales the width

		halfSize = size * 0.5f;
		// Vertices span -1 to +1, so the quad is size*ratio wide and size tall. Size 2 with ratio
		// 1.5 gives 3 by 2.
		mesh.scale(halfSize * ratio, halfSize, halfSize);

		// Set the mesh position
		mesh.setTranslation(0.f, +halfSize, 0.f);

		// Align the mesh's Z and Y axes with the group
		mesh.setAlignment(
				group,
				Node.Z_AXIS, group,
				Node.Y_AXIS);

		// Enable or disable picking on the mesh
		mesh.setPickingEnable(pickable);
		// At start the mesh will be inactive
		active = false;

		// Set the initial position
		posX = posY = posZ = 0.f;
	}

	/**
	 * Creates vertex buffer for the mesh
	 * 
	 * @return VertexBuffer vertex buffer
	 */
	private static VertexBuffer createVertexBuffer() {
		// M3G: VertexArray Creation
		short[] pos = {
				-1, +1, 0,
				+1, +1, 0,
				+1, -1, 0,
				-1, -1, 0
		};

		// Four vertices, each with three 2-byte (short) components.
		VertexArray posArray = new VertexArray(pos.length / 3, 3, 2);
		posArray.set(0, pos.length / 3, pos);

		short[] texcoord = { 0, 0,
				1, 0,
				1, 1,
				0, 1
		};

		VertexArray texArray = new VertexArray(texcoord.length / 2, 2, 2);
		texArray.set(0, texcoord.length / 2, texcoord);

		VertexBuffer vbuffer = new VertexBuffer();
		// Scale 1 and no bias keep the -1..+1 corners unchanged.
		vbuffer.setPositions(posArray, 1.0f, null);
		vbuffer.setTexCoords(0, texArray, 1.0f, null);
		return vbuffer;
	}

	/**
	 * Create appearance for mesh
	 * 
	 * @param texture texture to be used
	 * @return Appearance appearance
	 */
	private final Appearance createAppearance(Texture2D texture) {
		appearance = new Appearance();
		CompositingMode cm = new CompositingMode();
		cm.setBlending(CompositingMode.ALPHA);
		appearance.setCompositingMode(cm);
		appearance.setTexture(0, texture);

		PolygonMode pm = new PolygonMode();
		pm.setPerspectiveCorrectionEnable(true);
		pm.setCulling(PolygonMode.CULL_BACK);
		appearance.setPolygonMode(pm);

		return appearance;
	}

	/*
	 * Sets position of the animated sprite
	 * 
	 * @param x X-position
	 * @param y Y-position
	 * @param z Z-position
	 */
	public final void setPosition(float x, float y, float z) {
		// Undo previous values and set new ones
		mesh.setTranslation(-posX, -posY, -posZ);
		posX = x;
		// Adding halfSize makes y the bottom edge. y 0 with halfSize 1 puts the centre at 1.
		posY = y + halfSize;
		posZ = z;
		mesh.setTranslation(posX, posY, posZ);
	}

	/*
	 * The appearance halfSize
	 */
	public final float getHalfSize() {
		// half size of the animation
		return halfSize;
	}

	/**
	 * Sets rendering state of the sprite
	 */
	public final void setRenderingEnabled(boolean enabled) {
		mesh.setRenderingEnable(enabled);
	}

	/**
	 * Sets the sprite active or not
	 * 
	 * @param active boolean value
	 */
	public final void setActive(boolean active) {
		this.active = active;
		if (this.active) {
			mesh.setRenderingEnable(true);
			if (started) {
				// Only the frame index is restarted; the texture changes on the next update while
				// playing.
				frame = startFrame;
			} else {
				frame = 0;
			}
		} else {
			mesh.setRenderingEnable(false);
		}
	}

	/**
	 * Resets the sprite
	 */
	public final void reset() {
		// Clearing started makes a later setActive(true) go back to frame 0. elapsed and
		// frameDelay are kept.
		looping = playing = started = false;
		startFrame = frameCount = frame = 0;
	}

	/**
	 * Set playing state
	 * 
	 * @param play boolean playing
	 */
	public final void setPlaying(boolean play) {
		playing = play;
	}

	/**
	 * Sets the animation of the sprite
	 * 
	 * @param sFrame start frame
	 * @param fCount frameCount
	 * @param loop looping
	 * @param delay frame interval delay
	 */
	public final void setAnimation(int sFrame, int fCount, boolean loop, int delay) {
		// Frames sFrame to sFrame+fCount-1 must all be valid indices into textures. fCount must be
		// at least 1 when looping, since update takes the result modulo frameCount.
		frameCount = fCount;
		startFrame = sFrame;
		frame = sFrame;
		looping = loop;
		frameDelay = delay;
		started = true;

		appearance.setTexture(0, textures[sFrame]);
	}

	/**
	 * Shows the given frame's texture and resets the animation
	 * 
	 * @param frame number
	 */
	public final void setFrame(int frame) {
		if (frame < 0 || frame >= textures.length) {
			return;
		}
		// reset() clears playing, so this frame stays shown until playback is set up again.
		appearance.setTexture(0, textures[frame]);
		reset();
	}

	/**
	 * Check is animation finished to play
	 * 
	 * @return boolean animation finished
	 */
	public final boolean isFinished() {
		// The last frame is startFrame+frameCount-1, so start 2 with count 4 finishes at 5. After
		// reset this is always true.
		if (frame >= (startFrame + frameCount - 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the sprite's animation state.
	 */
	public final void update() {
		if (!playing || !active) {
			return;
		}

		// Align again.
		mesh.align(group);

		// Update frame
		elapsed += GameScreen.frameDelta;

		// At most one frame step per update; time above frameDelay is dropped.
		if (elapsed > frameDelay) {
			elapsed = 0;
			frame++;
		}

		if (looping) {
			// Wraps back to the first frame: start 2, count 4 turns frame 6 into 2.
			frame = startFrame + ((frame - startFrame) % frameCount);
		} else if (isFinished()) {
			frame = startFrame + frameCount - 1;
		}
		appearance.setTexture(0, textures[frame]);
	}

	/**
	 * Returns mesh of the sprite
	 */
	public final Mesh getMesh() {
		return mesh;
	}
}
