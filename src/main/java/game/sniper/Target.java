/*
 * Runs one enemy from spawn to removal. spawn sets the slot count and moving flag from kind and
 * variant, sizes the per-slot arrays and resets all flags. begin or updateIntervals then arms it
 * with random times. Each frame, tick runs one of three paths: a retreat countdown, a moving path
 * that fires slot by slot and rolls for a hit, or a stationary path that expires after a timeout.
 * draw reads the same seen, fired, armed and triggered flags and timers to paint the spinner,
 * pointer, reticle or off-screen dial.
 */
package game.sniper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

// ---------------------------------------------------------------------------
//   One enemy in the level.  Tracks when the player has spotted it, when it
//   starts aiming, and when each of its parts fires (kind 3 has several).
//
//   tick(cam, view) is called once per frame and returns true if this
//   target landed a hit on the player this tick.
// ---------------------------------------------------------------------------
public final class Target extends Actor
{
    // ---- per-stage time/behaviour tuning tables (indexed by [stageIndex][waveIndex]) ----
	private static final int[][] minFireDelay        = { {7000,7000,7000}, {6000,6000,6000}, {6000,6000,6000}, {5000,5000,5000} };
	/**
	 * Each row is a stageIndex (0 to 3) and each column a waveIndex (0 to 2), in milliseconds.
	 * begin draws the moving targets' single shared fireDelay between this table and minFireDelay,
	 * so stage 0, wave 0 gives a value from 7000 to 11000.
	 */
	private static final int[][] maxFireDelay        = { {11000,11000,10000}, {10000,10000,10000}, {10000,10000,10000}, {9000,9000,9000} };
	/**
	 * Bounds for each slot's gap between shots once the target has triggered. Indexed like the
	 * delay tables.
	 */
	private static final int[][] minFireInterval     = { {10000,10000,9000}, {9000,8000,8000}, {7000,7000,7000}, {7000,6000,6000} };
	private static final int[][] maxFireInterval     = { {18000,17000,16000}, {15000,15000,14000}, {14000,12000,10000}, {10000,10000,10000} };

    // ---- per-target flags / timers ----
    private byte        targetCount;
	private int         phase;
    /**
     * Flips between 0 and 1 on every armed stationary tick. In the last 2000 ms the animator is
     * shown when it is 0 and hidden when it is 1.
     */
    private byte        blinkTick;
    private int         lockedIndex;
    /**
     * Degrees, advanced 18 per drawSpinner call and kept below 360.
     */
    private short       spinAngle;
    /**
     * Degrees, advanced 22 per drawPointer call, but only while inSight, so the pointer bobs only
     * while the target is under the aim box.
     */
    private short       pulseAngle;
    private boolean     altMode;
	/**
	 * Cleared by release once no slot in slotActive is left true. Both update paths do nothing
	 * while it is false.
	 */
	private boolean     active;
	/**
	 * Selects updateMoving or updateStationary in tick. It also decides whether allocate creates
	 * the firing arrays.
	 */
	private boolean     moving;
    /**
     * Set the first time checkInSight succeeds, or when a moving target triggers unseen. seenTime
     * records when it was set.
     */
    private boolean     seen;
	/**
	 * Set only by begin and updateIntervals, and cleared on spawn. Until it is set, no timer runs
	 * and no reticle is drawn.
	 */
	private boolean     armed;
	private boolean     retreating = false;
	/**
	 * Result of the latest checkInSight call, kept for drawPointer's bob.
	 */
	private boolean     inSight;
	/**
	 * Moving targets only: becomes true once fireDelay has passed since startTime. After that,
	 * each slot fires on its own interval.
	 */
	private boolean     triggered;
	/**
	 * Becomes true 1400 ms after seen. The spinner stops, and a stationary target calls begin at
	 * that moment.
	 */
	private boolean     fired;
    private boolean     locked;
    private boolean[]   slotActive;
	/**
	 * Time of the last lockPart call. updateMoving clears locked 1500 ms after it.
	 */
	private long        lockTime;
	private long        seenTime;
	private long        startTime;
	/**
	 * Stationary lifetime in ms, 11000 to 12000, measured from startTime.
	 */
	private long        timeout;
	private long        fireDelay;
    /**
     * One entry per slot, used only by moving targets. Entries are replaced by begin or, per mesh
     * timer type, by updateIntervals.
     */
    private long[]      fireIntervals;
    /**
     * Time each slot last fired. All entries are reset to the trigger time, so every slot waits a
     * full interval before its first shot.
     */
    private long[]      lastFireTimes;

	/**
	 * Drawn as a number above the reticle when target labels are enabled.
	 */
	private int         score;
    /**
     * Only moving kind 1 targets get these, one per slot. A sprite is placed at the target and
     * played each time that slot fires.
     */
    private AnimatedSprite[] sprites;

    GameScene level;
    /**
     * Counts tick calls while retreating. It drives the blink and the end of the retreat, and is
     * reset to 0 when the retreat ends.
     */
    public int counter;

	public Target(int kind, GameScene level)
	{
        super(kind);
		this.level = level;
	}

	/**
	 * Order matters. configureKind sets targetCount and moving, which allocate needs to size the
	 * arrays. initAnimation then fills slotActive, so it must run after allocate.
	 */
	public final void spawn(int kind, int variant, float x, float y, float z, float radius, float yaw, Group host, World world, int score)
	{
        blinkTick = 0;
		// The arrays are sized by targetCount, which depends on kind and variant. They are kept
		// for a respawn with the same pair and dropped otherwise, so allocate builds them again at
		// the new size.
		if (kind != this.kind || variant != this.variant)
			clearArrays();
		init(kind, variant, x, y, z, radius, yaw, host, world);
        configureKind();
		allocate();
		initAnimation();
		this.score = score;
	}

    /**
     * Starts a 1500 ms window in which drawTargets shows the progress gauge beside slot partIndex.
     * This only shows for kind 3 in the far view.
     */
    public final void lockPart(int partIndex)
    {
        locked = true;
        lockTime = GameScene.getTime();
        lockedIndex = partIndex;
    }

	public final boolean isMoving()                                { return moving; }
	public final int getPhase()                                    { return phase; }

	/**
	 * Puts back the starting look: kind 1 variant 50 gets its first frame again and kind 2 has its
	 * animator re-enabled. Other kinds and variants are left as they are.
	 */
	public final void restoreAnimation()
	{
		switch (kind) {
			case 1:
                switch (variant)
                {
                    case 50: initView(); break;
                }
                break;
			case 2:
                animator.setActive(true);
                break;
		}
	}

    /**
     * Kind 3 always moves and has 2 slots by default, 3 for variant 30 and 4 for variants 31 to
     * 33. Kinds 1 and 2 have one slot. For kind 1, only variant 50 stands still.
     */
    private final void configureKind()
    {
        switch (kind)
        {
            case 1:
                switch (variant)
                {
                    case 50: moving = false; break;
                    case 51:
                    case 52:
                    case 53:
                    case 54: moving = true; break;
                }
                targetCount = 1;
                break;

            case 2: targetCount = 1; moving = false; break;

            case 3:
                moving = true;
                switch (variant)
                {
                    default: targetCount = 2; break;
                    case 30: targetCount = 3; break;
                    case 31: targetCount = 4; break;
                    case 32: targetCount = 4; break;
                    case 33: targetCount = 4; break;
                }
                break;
        }
    }

	public final boolean isActive()                                { return active; }

	/**
	 * Frees every slot in turn, so the last release clears active.
	 */
	public final void releaseAll()
	{
		for (int i = 0; i < targetCount; i++) release(i);
	}

	/**
	 * Moving targets get one fireDelay shared by all slots and a separate interval for each slot,
	 * both taken from the tables for the current stage and wave. Stationary targets get only a
	 * timeout. startTime becomes the zero point for every timer and for the reticle's t.
	 */
	public final void begin(long startTime)
	{
		this.startTime = startTime;
		if (moving) {
			fireDelay = MathUtil.randomInt(minFireDelay[GameScene.stageIndex][level.waveIndex], maxFireDelay[GameScene.stageIndex][level.waveIndex]);
			for (int i = 0; i < targetCount; i++)
				fireIntervals[i] = MathUtil.randomInt(minFireInterval[GameScene.stageIndex][level.waveIndex], maxFireInterval[GameScene.stageIndex][level.waveIndex]);
		} else {
			timeout = MathUtil.randomInt(11000, 12000);
		}
		armed = true;
	}

	/**
	 * Resets the clock and re-rolls the interval for each slot whose mesh timer has type 72 (11800
	 * to 17000 ms) or 73 (5800 to 8000 ms). Every mesh must carry a TimedEffect as its user
	 * object. Meshes whose index is -1, and other types, keep their current interval. fireDelay is
	 * not changed.
	 */
	public final void updateIntervals(long startTime)
	{
		this.startTime = startTime;
		for (int i = 0; i < meshes.length; i++) {
            TimedEffect timer = (TimedEffect)meshes[i].getUserObject();
			int index = timer.getIndex();
			if (index == -1) continue;
            long delay;
			switch (timer.getTypeId()) {
			case 72:  delay = MathUtil.randomInt(11800, 17000); break;
			case 73:  delay = MathUtil.randomInt(5800, 8000);  break;
			default:                                                continue;
			}
            fireIntervals[index] = delay;
		}
		armed = true;
	}

    /**
     * Clears every per-life flag and marks each slot live again. Only kind 1 resets its animator
     * view here.
     */
    private final void initAnimation()
    {
		fired         = false;
		seen          = false;
		retreating    = false;
		active        = true;
        armed         = false;
        inSight       = false;
        triggered     = false;
        // Kind 1 variant 53 starts in alt mode, which selects different frames in
        // playDeathAnimation and showFiringFrame.
        altMode       = (kind == 1 && variant == 53);
        for (int i = 0; i < targetCount; i++) slotActive[i] = true;
        if (kind == 1) initView();
    }

    /**
     * Variant 50 holds frame 0. Variants 51 to 54 all start the same looping animation. Either way
     * phase returns to 0.
     */
    private final void initView()
    {
        phase = 0;
        switch (variant)
        {
            case 50:
                animator.setFrame(0);
                animator.setActive(true);
                break;

            case 51: animator.setAnimation(0, 3, true, 100); animator.setActive(true); animator.setPlaying(true); break;
            case 52: animator.setAnimation(0, 3, true, 100); animator.setActive(true); animator.setPlaying(true); break;
            case 53: animator.setAnimation(0, 3, true, 100); animator.setActive(true); animator.setPlaying(true); break;
            case 54: animator.setAnimation(0, 3, true, 100); animator.setActive(true); animator.setPlaying(true); break;
        }
    }

	public final void playDeathAnimation()
	{
        // getPhase() reports phase: 0 after initView, 1 for the firing frame, 2 for the wound
        // animation and 3 for playDeathAnimation.
        phase = 3;
		switch (variant) {
		case 50: animator.setAnimation(0,  4, false, 100); animator.setPlaying(true); break;
		case 51: animator.setAnimation(6,  3, false, 200); animator.setPlaying(true); break;
		case 52: animator.setAnimation(5,  3, false, 200); animator.setPlaying(true); break;
		// Only variant 53 depends on altMode. Alt mode plays 4 frames from frame 5, otherwise 2
		// frames from frame 10.
		case 53: animator.setAnimation(altMode?5:10, altMode?4:2, false, 200); animator.setPlaying(true); break;
		case 54: animator.setAnimation(5,  3, false, 200); animator.setPlaying(true); break;
		}
	}

	/**
	 * Only variant 52 plays an animation. Every other variant just records phase 2.
	 */
	public final void playWoundAnimation()
	{
		phase = 2;
		switch (variant) {
		default:
		case 50: break;
		case 51: break;
		case 52: animator.setAnimation( 3,   2, false, 100); animator.setPlaying(true); break;
		}
	}

	/**
	 * updateMoving calls this once, when fireDelay has passed. Variant 53 chooses its frame by
	 * altMode, like the death animation.
	 */
	public final void showFiringFrame()
	{
        phase = 1;
        switch (variant)
        {
		default:
		case 50: break;
		case 51: animator.setFrame( 5); break;
		case 52: animator.setFrame( 4); break;
		case 53: animator.setFrame(altMode ? 2 : 4); break;
		case 54: animator.setFrame( 4); break;
		}
	}

	public final void setAltMode(boolean alt)                      { this.altMode = alt; }
	public final boolean isAltMode()                               { return altMode; }
	public final void setRetreating(boolean retreating)            { this.retreating = retreating; }

	/**
	 * Arrays are created only when null, so arrays kept from a spawn with the same kind and
	 * variant are reused. Stationary targets get slotActive only, and their firing arrays stay
	 * null; only the moving paths read those arrays.
	 */
	private final void allocate()
	{
        if (targetCount > 0)
        {
            if (moving)
            {
                if (fireIntervals == null) fireIntervals = new long[targetCount];
                if (lastFireTimes == null) lastFireTimes = new long[targetCount];
                
                if (kind == 1)
                {
                    if (sprites == null) createSprites();
                }
            }

            if (slotActive == null) slotActive = new boolean[targetCount];
        }
	}

    /**
     * Builds one sprite per slot. Each starts hidden, is set to a non-looping animation and is
     * added to the world once, here.
     */
    private final void createSprites()
    {
        sprites = new AnimatedSprite[targetCount];
        for (int i = 0; i < targetCount; i++) {
            sprites[i] = new AnimatedSprite(GameScene.textures[11], rootGroup, 0.03f, 1.0F, false);
            sprites[i].setActive(false);
            sprites[i].setAnimation(0, 3, false, 50);
            world.addChild(sprites[i].getMesh());
        }
    }

    /**
     * Advances each sprite and hides it when its animation ends. drawTargets calls this for kind
     * 1, so the sprites only advance while the target is being drawn.
     */
    private final void updateSprites()
    {
        for (int i = 0; i < targetCount; i++) {
            if (sprites != null) {
                sprites[i].update();

                if (sprites[i].isFinished()) sprites[i].setActive(false);
            }
        }
    }

    /**
     * Drops all per-slot arrays so that allocate rebuilds them, then asks the runtime to collect
     * garbage.
     */
    private final void clearArrays()
	{
		fireIntervals = null;
		lastFireTimes = null;
        slotActive  = null;
        sprites = null;
		System.gc();
	}

	/**
	 * Evaluates sqrt(h² + 2p + 2q − q² − p² − r²). Callers pass p = q = 0, which leaves sqrt(h² −
	 * r²), the height of a circle of radius h at horizontal offset r. For example, r = 3 and h = 5
	 * give 4.
	 */
	private static int circleHeight(int r, int h, int p, int q)    { return (int) MathUtil.sqrt(h * h + 2*p + 2*q - q*q - p*p - r*r); }

    // Reticle radius, shrinking from its start size to its end size as t goes from 0 to 1
    private final int computeRadius(float t, boolean far)
    {
        // t is clamped at both ends because elapsed time can pass the deadline and push t above 1.
        // The near view uses 30 to 5 for every kind.
        int rStart, rEnd;
        if (far) {
            if (kind == 3) { rStart = 50; rEnd = 10; }
            else           { rStart = 90; rEnd = 30; }
        } else { rStart = 30; rEnd = 5; }
        return (t <= 0.0f) ? rStart : (t >= 1.0f) ? rEnd : MathUtil.lerp(rStart, rEnd, t);
    }

    /**
     * Builds a transform of the position followed by a yaw turn about Y, and falls back to
     * identity if that throws. Kinds 1 and 2 return the untransformed center of parts[0]. Kind 3
     * variants 30 to 33 map slots 0 to 3 onto parts 2 to 5, and any other index, such as -1, onto
     * parts[0]. Other kind 3 variants always use parts[0]. Other kinds return null.
     */
    public final Vector3 getPoint(int partIndex)
    {
        Transform t;
        try {
            t = new Transform();
            t.postTranslate(position.getX(), position.getY(), position.getZ());
            t.postRotate(yaw, 0.0F, 1.0F, 0.0F);
        } catch (Exception e) {
            t = new Transform();
            t.setIdentity();
        }

        switch (this.kind)
        {
            case 1: return parts[0].getCenter();
            case 2: return parts[0].getCenter();

            case 3:
                switch (variant)
                {
                    default: return parts[0].transformCenter(t);
                    case 30:
                        switch (partIndex)
                        {
                            case 0: return parts[2].transformCenter(t);
                            case 1: return parts[3].transformCenter(t);
                            case 2: return parts[4].transformCenter(t);
                            case 3: return parts[5].transformCenter(t);
                            default: return parts[0].transformCenter(t);
                        }
                    case 31:
                        switch (partIndex)
                        {
                            case 0: return parts[2].transformCenter(t);
                            case 1: return parts[3].transformCenter(t);
                            case 2: return parts[4].transformCenter(t);
                            case 3: return parts[5].transformCenter(t);
                            default: return parts[0].transformCenter(t);
                        }
                    case 32:
                        switch (partIndex)
                        {
                            case 0: return parts[2].transformCenter(t);
                            case 1: return parts[3].transformCenter(t);
                            case 2: return parts[4].transformCenter(t);
                            case 3: return parts[5].transformCenter(t);
                            default: return parts[0].transformCenter(t);
                        }
                    case 33:
                        switch (partIndex)
                        {
                            case 0: return parts[2].transformCenter(t);
                            case 1: return parts[3].transformCenter(t);
                            case 2: return parts[4].transformCenter(t);
                            case 3: return parts[5].transformCenter(t);
                            default: return parts[0].transformCenter(t);
                        }
                }
            default: return null;
        }
    }

	private final boolean checkInSight(Camera cam, Transform view)
	{
		float[] buf = new float[4];
		// Index -1 always selects parts[0], so sighting uses the body center rather than any
		// single slot. The w of 1 makes the buffer a homogeneous point for the projection.
		Vector3 p = getPoint(-1);
		buf[0] = p.getX(); buf[1] = p.getY(); buf[2] = p.getZ(); buf[3] = 1.0F;
		int[] screen = MathUtil.project(buf, cam, view);
		// inSight is true when a 2×2 box at the projected point overlaps the 32×32 box that starts
		// at (panX − 16, panY − 64).
		inSight = GameScene.overlaps(SceneCamera.getPanX() - 16 - 0, SceneCamera.getPanY() - 16 - 48, 32, 32, screen[0], screen[1], 2, 2);
		return inSight;
	}

	/**
	 * Returns true only when updateMoving's hit roll succeeds. Retreating and stationary targets
	 * never report a hit.
	 */
	public final boolean tick(Camera cam, Transform view)
	{
        if (retreating) {
            counter++;
            if (counter > 10) {
                // Rendering follows counter % 4 > 1. Counter 11 is shown, 12 and 13 are hidden, 14
                // and 15 are shown, so the target blinks two ticks on and two off.
                animator.setRenderingEnabled(counter % 4 > 1);
            }
            // isMoving() returns moving, so a non-moving target ends its retreat on the
            // first tick. A moving one blinks from tick 11 and ends after tick 20.
            if (counter > 20 || !isMoving()) {
                counter = 0;
                retreating = false;
                // Only slot 0 is freed, so active drops only if no other slot is still live.
                release(0);
                // The quota flag is set on a retreat once hitsMade has reached quotaHits or passed
                // it.
                if (level.hitsMade >= level.quotaHits) {
                    level.quotaReached = true;
                    level.quotaTime = GameScene.currentTime;
                }
            }
            return false;
        }
		if (moving) return updateMoving(cam, view);
        updateStationary(cam, view);
		return false;
	}

	/**
	 * Spotting alone does not arm a stationary target. It stays in sight for more than 1400 ms,
	 * then begin sets the timeout, and fired stops begin from running again. For example, with a
	 * timeout of 11500 the target starts blinking at 9501 ms elapsed and is released after 11500
	 * ms.
	 */
	private final void updateStationary(Camera cam, Transform view)
	{
		if (!active) return;
        long now = GameScene.getTime();

        if (checkInSight(cam, view) && !seen) { seen = true; seenTime = now; }
        if (seen && (now - seenTime) > 1400L && !fired) { begin(now); fired = true; }
		if (armed) {
			if ((now - startTime) > timeout) release(0);
			else if (timeout - (now - startTime) < 2000L) {
                switch (blinkTick)
                {
                    case 0: animator.setActive(true); break;
                    default: animator.setActive(false); break;
                }
			}
            blinkTick = (byte)((blinkTick + 1) % 2);
		}
	}

	/**
	 * An index outside 0 to targetCount − 1, such as -1, frees nothing but still re-checks the
	 * remaining slots. slotActive must already be allocated. Kind 3 hides mesh partIndex + 2, the
	 * same offset getPoint uses for parts.
	 */
	public final void release(int partIndex)
	{
		if (partIndex >= 0 && partIndex < targetCount) {
			slotActive[partIndex] = false;
			if (kind == 3) {
                SniperMIDlet.setMeshFlags(false, false, meshes[partIndex + 2]);
			}
		}
		for (int j = 0; j < targetCount; j++)
			if (slotActive[j]) return;
		active = false;
	}

	/**
	 * Unlike the stationary path, reaching fired does not arm this target; only begin or
	 * updateIntervals do. Before the trigger, it waits out fireDelay. After the trigger, it scans
	 * the slots in order.
	 */
	private final boolean updateMoving(Camera cam, Transform view)
	{
		if (!active) return false;
        long now = GameScene.getTime();

		// A lock from lockPart() lasts 1500 ms. While it lasts, drawTargets shows the gauge
		// for lockedIndex.
		if (locked && now - lockTime > 1500L) locked = false;
		if (checkInSight(cam, view) && !seen) { seen = true; seenTime = now; }
		if (seen && (now - seenTime) >= 1400L && !fired) fired = true;
		if (!armed) return false;

		if (!triggered) {
			if (now - startTime >= fireDelay) {
                showFiringFrame();
				if (!seen) { seen = true; seenTime = now; }
				triggered = true;
				for (int j = 0; j < targetCount; j++) lastFireTimes[j] = now;
			}
		} else {
			for (int j = 0; j < targetCount; j++) {
				if (!slotActive[j]) continue;
				if (now - lastFireTimes[j] >= fireIntervals[j]) {
                    // Every slot's sprite is placed at the center of parts[0], not at its own
                    // part.
                    if (kind == 1) aimSprite(j, parts[0].getCenter().getX(), parts[0].getCenter().getY(), parts[0].getCenter().getZ());
                    lastFireTimes[j] = now;
                    // Returning here allows at most one shot per tick. A later slot that is also
                    // due fires on a following tick.
                    return rollHit(j);
				}
			}
		}
		return false;
	}

    private final void aimSprite(int index, float posX, float posY, float posZ)
    {
        sprites[index].setPosition(posX, posY, posZ);
        sprites[index].setActive(true);
        sprites[index].setPlaying(true);
    }

	/**
	 * A roll no greater than chance is a hit, so kind 1 (chance 10) hits on every roll up to 10. A
	 * kind 3 slot with timer type 72 gets the same chance, and any other type hits only on a 1.
	 * Other kinds return true without rolling.
	 */
	private final boolean rollHit(int partIndex)
	{
		int chance = 0;
		switch (kind) {
		case 1:
			chance = 10; break;
		case 3:
            TimedEffect timer = (TimedEffect)meshes[partIndex + 2].getUserObject();
			switch (timer.getTypeId()) {
			case 72:      chance = 10; break;
			case 73:     chance =  1; break;
			default:                               chance =  1; break;
			} break;
		default:                                    return true;
		}
		if (MathUtil.randomInt(1, 10) <= chance) return true;
		return false;
	}


	// ============ Drawing ============

	private void drawPointer(Graphics gr, int cx, int cy, boolean far)
	{
		// The pointer moves up and down by up to 4 px. The far view raises it 40 px above the
		// target and the near view 10 px. The triangle points down, with a 6 px wide base 6 px
		// above its tip.
		int bob = inSight ? (int)(4.0 * Math.sin(Math.toRadians(pulseAngle += 22))) : 0;
		int yOffset = bob + (far ? -40 : -10);
		gr.fillTriangle(cx, cy + yOffset, cx - 3, cy - 6 + yOffset, cx + 3, cy - 6 + yOffset);
	}

	private void drawGauge(Graphics gr, int centerX, int centerY, int partIndex)
    {
		// The bar is 0 to 10 px wide as the slot's timer goes from 0 to 1, drawn inside a 12 × 5
		// box 10 px above the target. Slots 0 and 2 sit on the right and slots 1 and 3 on the
		// left. Other indices draw nothing.
		int w = MathUtil.lerp(0, 10, ((TimedEffect)meshes[2 + partIndex].getUserObject()).getProgress());
		int y = centerY - 10;
		int x;

		switch (partIndex) {
		case 0:
		case 2: x = centerX + 10; break; // right of the target
		case 1:
		case 3: x = centerX - 12 - 10; break; // left of the target
		default: return;
		}

		gr.setColor(0xff000000);
		gr.fillRect(x, y, 12, 5);        // background
		gr.setColor(0xff3cff00);
		gr.fillRect(x + 1, y + 1, w, 3); // colored bar

		// The leader line starts from the box edge nearer the target and runs to its center, which
		// is then ringed by a 6 px circle.
		int tx = (partIndex == 0 || partIndex == 2) ? x : (x + 12 - 1);
		gr.drawLine(tx, y + 5, centerX, centerY);
        gr.drawArc(centerX - 3, centerY - 3, 6, 6, 0, 360);
	}

    private void drawSpinner(Graphics gr, int cx, int cy)
    {
        // progress goes from 0 at seenTime to 1 at 1400 ms, the same window after which fired is
        // set. The radius shrinks from 60 to 10 over it.
        long elapsed = GameScene.getTime() - seenTime;
        float progress = elapsed * 1.0F / 1400.0F;

        int radius = MathUtil.lerp(60, 10, progress);

        spinAngle += 18;
        spinAngle %= 360;

        float angle1 = spinAngle % 360;
        float angle2 = (angle1 + 120) % 360;
        float angle3 = (angle2 + 120) % 360;

        float a1_1 = (float)Math.toRadians(angle1 - 5);
        float a1_2 = (float)Math.toRadians(angle1 + 5);

        float a2_1 = (float)Math.toRadians(angle2 - 5);
        float a2_2 = (float)Math.toRadians(angle2 + 5);

        float a3_1 = (float)Math.toRadians(angle3 - 5);
        float a3_2 = (float)Math.toRadians(angle3 + 5);

        int x1_1 = (int)(cx + Math.cos(a1_1) * radius);
        int y1_1 = (int)(cy + Math.sin(a1_1) * radius);

        int x1_2 = (int)(cx + Math.cos(a1_2) * radius);
        int y1_2 = (int)(cy + Math.sin(a1_2) * radius);

        int x2_1 = (int)(cx + Math.cos(a2_1) * radius);
        int y2_1 = (int)(cy + Math.sin(a2_1) * radius);

        int x2_2 = (int)(cx + Math.cos(a2_2) * radius);
        int y2_2 = (int)(cy + Math.sin(a2_2) * radius);

        int x3_1 = (int)(cx + Math.cos(a3_1) * radius);
        int y3_1 = (int)(cy + Math.sin(a3_1) * radius);

        int x3_2 = (int)(cx + Math.cos(a3_2) * radius);
        int y3_2 = (int)(cy + Math.sin(a3_2) * radius);

        gr.setColor(0xFFFFFFFF);
        // Each line joins a point 5° past one spoke to a point 5° short of the next, so the three
        // chords form a triangle with its corners clipped by 10° gaps. It turns 18° per frame.
        gr.drawLine(x1_2, y1_2, x2_1, y2_1);
        gr.drawLine(x2_2, y2_2, x3_1, y3_1);
        gr.drawLine(x3_2, y3_2, x1_1, y1_1);
    }

    // Arrow on a circle of radius 60 around (120, 112) pointing toward a target outside the view
    private static void drawDial(Graphics gr, int tx, int ty)
    {
        int dx = tx - 120;
        int dy = ty - 112;
        // arctan gives atan(dy / dx) in degrees. A target straight above or below is taken as 1 px
        // to the right, so the ratio stays finite.
        if (dx == 0) {
            dx = 1;
        }

        float angle = (float)CordicMath.arctan(1.0f * dy / (dx * 1.0f));

        // Screen y grows downward, so angles run clockwise. dx 60, dy 60 gives atan 45, which
        // stays 45, down-right. dx −60, dy 60 gives −45 + 180 = 135, down-left. dx −60, dy −60
        // gives 45 + 180 = 225. dx 60, dy −60 gives −45 + 360 = 315.
        if (dy > 0) {
            if (dx > 0) {
                if (angle < 0) {
                    angle += 90;
                } else {
                    angle += 0;
                }
            } else {
                if (angle < 0) {
                    angle += 180;
                } else {
                    angle += 90;
                }
            }
        } else {
            if (dx > 0) {
                // angle is 0 here only for a target straight to the right (dy 0).
                if (angle < 0) {
                    angle += 360;
                } else {
                    angle += 0;
                }
            } else {
                if (angle < 0) {
                    angle += 270;
                } else {
                    angle += 180;
                }
            }
        }

        float angle1 = angle;
        // The two back edges point 15° either side of the reverse direction and are 10 px long.
        // This closes an arrowhead whose tip sits on the circle and points outward.
        float angle2 = angle + 195;
        float angle3 = angle + 165;

        int triX = (int)(120 + 60 * Math.cos(Math.toRadians(angle1)));
        int triY = (int)(112 + 60 * Math.sin(Math.toRadians(angle1)));

        int x2 = (int)(triX + 10 * Math.cos(Math.toRadians(angle2)));
        int y2 = (int)(triY + 10 * Math.sin(Math.toRadians(angle2)));

        int x3 = (int)(triX + 10 * Math.cos(Math.toRadians(angle3)));
        int y3 = (int)(triY + 10 * Math.sin(Math.toRadians(angle3)));

        gr.drawLine(triX, triY, x2, y2);
        gr.drawLine(triX, triY, x3, y3);
        gr.drawLine(x2, y2, x3, y3);
    }

	private final void drawReticle(Graphics gr, float t, int cx, int cy, boolean far)
    {
        int r = computeRadius(t, far);
        int sub = r - 4;

        // The four 80° arcs begin at 50°, 140°, 230° and 320°. This leaves 10° gaps centered on
        // the diagonals.
        gr.drawArc(cx - r, cy - r, r * 2, r * 2, 50, 80);
        gr.drawArc(cx - r, cy - r, r * 2, r * 2, 50 + 90, 80);
        gr.drawArc(cx - r, cy - r, r * 2, r * 2, 50 + 180, 80);
        gr.drawArc(cx - r, cy - r, r * 2, r * 2, 50 + 270, 80);

		if (far) {
            gr.drawLine(cx - sub, cy, cx - sub + 3, cy); // left mini-crosshair
            gr.drawLine(cx + sub, cy, cx + sub - 3, cy); // right
            gr.drawLine(cx, cy - sub, cx, cy - sub + 3); // top
            gr.drawLine(cx, cy + sub, cx, cy + sub - 3); // bottom

			// The outer ends slide along a circle of radius r + 3 as t grows. At t = 0, off is r +
			// 3 and off2 is 0, so they sit level with the center. At t = 1, off is 0 and off2 is r
			// + 3, so they sit straight above and below. The inner ends trace radius r − 7 in the
			// same way.
			int off = MathUtil.lerp(r + 3, 0, t);
			int off2 = circleHeight(off, r + 3, 0, 0);
			int innerOff = MathUtil.lerp(sub - 3, 0, t);
			int innerOff2 = circleHeight(innerOff, sub - 3, 0, 0);
            
            gr.drawLine(cx - off, cy - off2, cx - innerOff, cy - innerOff2);
            gr.drawLine(cx - off, cy + off2, cx - innerOff, cy + innerOff2);
            gr.drawLine(cx + off, cy - off2, cx + innerOff, cy - innerOff2);
            gr.drawLine(cx + off, cy + off2, cx + innerOff, cy + innerOff2);
		}
        // The label is shown only when SniperMIDlet.showTargetLabels is set.
        if (SniperMIDlet.showTargetLabels)
        {
            gr.setColor(0x00FFFF);
            gr.drawString("" + score, cx, cy - 15, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

	/**
	 * Each live slot is projected on its own. The spinner shows while spotting is under way.
	 * Everything else waits until the target is armed.
	 */
	private final void drawTargets(Graphics gr, Camera cam, Transform view, boolean far)
	{
		float[] buf = new float[4];
		for (int j = 0; j < targetCount; j++) {
			if (!slotActive[j]) continue;
			Vector3 p = getPoint(j);
			buf[0] = p.getX(); buf[1] = p.getY(); buf[2] = p.getZ(); buf[3] = 1.0F;
			int[] screen = MathUtil.project(buf, cam, view);
			if (seen && !fired) drawSpinner(gr, screen[0], screen[1]);
			if (!armed) continue;

			long now = GameScene.getTime();
			float t;
			int color;
			// After the trigger, t runs from 0 to 1 over the slot's interval. The color goes from
			// green to yellow by t = 0.5, then to red by t = 1; at t = 0.25, red is about half of
			// 0xff. Before the trigger, t tracks fireDelay and the color is white.
			if (triggered) {
				long delta = now - lastFireTimes[j];
				t = delta * 1.0f / (fireIntervals[j] * 1.0f);
				int g = (t < 0.5f) ? 0xff : MathUtil.lerp(0xff, 0, (t - 0.5f) * 2.0f);
				int red = (t < 0.5f) ? MathUtil.lerp(0, 0xff, t * 2.0f) : 0xff;
				color = 0xff000000 | (red << 16) | (g << 8);
			} else {
				long delta = now - startTime;
				t = delta * 1.0f / (fireDelay * 1.0f);
				color = 0xffffffff;
			}
            gr.setColor(color);

			if (seen) {
				drawPointer(gr, screen[0], screen[1], far);
				// drawGauge changes the color, so the slot color is set again before the reticle
				// is drawn.
				if (kind == 3 && far && locked && j == lockedIndex) { drawGauge(gr, screen[0], screen[1], j); gr.setColor(color); }
			}

			// Slots on screen get a shrinking reticle. Slots off screen get an edge arrow. The
			// near view draws neither.
			if (GameScreen.inBounds(screen[0], screen[1])) {
				if (far) drawReticle(gr, t, screen[0], screen[1], far);
			} else {
				if (far) drawDial(gr, screen[0], screen[1]);
			}
		}
		if (kind == 1) updateSprites();
	}

    /**
     * Used for the single-slot, non-moving targets. It draws nothing once slot 0 is freed or
     * before the array exists. t runs over the stationary timeout, and the color is white for kind
     * 1 and blue otherwise.
     */
    private final void drawLockedTarget(Graphics gr, Camera cam, Transform view, boolean far)
    {
        if (slotActive == null || !slotActive[0]) return;
        float[] buf = new float[4];
        Vector3 p = getPoint(-1);
        buf[0] = p.getX(); buf[1] = p.getY(); buf[2] = p.getZ(); buf[3] = 1.0F;
        int[] screen = MathUtil.project(buf, cam, view);
        gr.setColor((kind == 1) ? 0xffffffff : 0xff0000ff);
        if (seen) {
            if (!fired) drawSpinner(gr, screen[0], screen[1]);
            drawPointer(gr, screen[0], screen[1], far);
        }
        if (!armed) return;
        long now = GameScene.getTime();
        float t = (now - startTime) * 1.0f / (timeout * 1.0f);
        if (GameScreen.inBounds(screen[0], screen[1])) {
            if (far) drawReticle(gr, t, screen[0], screen[1], far);
        } else {
            if (far) drawDial(gr, screen[0], screen[1]);
        }
    }

	/**
	 * Kind 1 variant 50 and kind 2, which do not move, use the single-slot view. Moving kind 1
	 * draws per slot inside a guard that prints any exception. Kind 3 draws per slot without that
	 * guard.
	 */
	public final void draw(Graphics g, Camera cam, Transform view, boolean far)
	{
        switch (kind)
        {
            case 1:
                switch (variant)
                {
                    case 50: drawLockedTarget(g, cam, view, far); break;
                    default:
                        try {
                            drawTargets(g, cam, view, far);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;

            case 2: drawLockedTarget(g, cam, view, far); break;

            case 3: drawTargets(g, cam, view, far); break;
        }
	}
}
