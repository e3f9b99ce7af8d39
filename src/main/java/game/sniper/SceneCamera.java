/*
 * Drives an M3G camera that hangs under a root Group, whose transform holds the camera's position
 * and yaw/pitch. Each frame, update() either runs player control or plays a keyframe path. Player
 * control pans a screen marker, turns the view with keys while zoomed, animates the FOV zoom and
 * runs a duck-hold-rise height animation. Once startPath is called, update() instead interpolates
 * position and angles along the path until its last keyframe, then hands control back.
 * startTransition zooms in by aiming at the marker and zooms out by restoring the reference
 * angles. Shake and sway add temporary offsets that applyTransform re-applies.
 */
package game.sniper;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;

public final class SceneCamera {
	/**
	 * Indexed as [route][segment][keyframe]. The constructor or selectPath picks one innermost
	 * array, and followPath walks it.
	 */
	private Keyframe[][][] keyframes;
	/**
	 * Holds a single route, used when the constructor is given useWaypoints.
	 */
	private Keyframe[][] waypoints;

	private static final double focalLength = 0.9333333373069763 / Math.tan(Math.toRadians(45));

	/**
	 * With focalLength equal to this numerator, the arctan argument is about 1, so this is twice
	 * atan(1), about 90 degrees. halfFrustum is then the yaw swing for a full half-screen pan.
	 */
	private static final double frustumSize = 2.0 * CordicMath.arctan(0.9333333373069763 / focalLength);

	/** Half frustum (used by pan computation) */
	private static final double halfFrustum = frustumSize / 2.0;

	/** Pan velocity */
	private float panVelX;
	/**
	 * Marker velocity in pixels per frame. It grows by 2 each frame a key is held, and is zeroed
	 * on release, on reversal or at a clamp edge.
	 */
	private float panVelY;

	/** Cached transform for matrix operations */
	private Transform transform;

	/** World matrix elements */
	private float[] matrix;

	/** Current world-space position */
	private float posX;
	/**
	 * Kept in step with the scene graph by refreshPosition, which reads them back from the group's
	 * composite transform.
	 */
	private float posY;
	private float posZ;

	/** Original idle-height Y position */
	private float restY;

    /** Reference yaw/pitch the view returns to */
	private float startYaw;
	private float startPitch;

    /** Accumulated yaw/pitch angles */
	private float yaw;
	private float pitch;

	/** Sway phase accumulator */
	private float swayPhase;

	/** Field of view */
	private float fov;
	/**
	 * Width over height, reused by every setPerspective call.
	 */
	private float aspect;

	/** Progress of the current duck or rise movement */
	private float progress;

	/**
	 * Set when followPath reaches the final keyframe; nothing in this class clears it.
	 */
	public boolean pathDone;

	/** Camera orientation matrix */
	private Transform baseTransform;

	/** Root scene graph group */
	private Group rootGroup;

	/** M3G camera */
	private Camera camera;

	/** Target FOV for zoom transitions */
	private float targetFov;

	/** FOV animation mode */
	private int mode;

	/** Mode transition start time */
	private long modeStartTime;

    /**
     * Duck phases run in the order ducking, holding, returning. update() advances them only while
     * free.
     */
    private boolean ducking = false;
    private boolean returning = false;
    private boolean holding = false;

    /**
     * Recomputed as restY - 20 on every duck or rise frame.
     */
    private float duckY;
    private long duckStart;
    private long holdStart;
    private long returnStart;

	/** Current panning position on screen */
	private static float panX;
	/**
	 * Static, so every instance shares one marker. Coordinates are clamped to x 0..240 and y
	 * 48..272, around a centre at (120, 160).
	 */
	private static float panY;

	/**
	 * Indices into path of the two keyframes the current segment blends. nextIndex is kept one
	 * above segIndex.
	 */
	private short segIndex;
	private short nextIndex;
	/**
	 * True while the player controls the view; false while followPath plays a path.
	 */
	private boolean free;

    /** Path animation timing */
    private long segStart;
    /**
     * Taken from the destination keyframe of the segment, in the same units as GameScene.getTime.
     */
    private long segDuration;
    private Keyframe[] path;

    /** Shake state */
    private int shakeStep;
    /**
     * Set to -1 by startShake, so shakeAmp steps down from 5 by one per frame.
     */
    private int shakeDir;
    private float shakeAmp;
    private float shakePitchAmp;
    private float shakeYawAmp;
    private boolean shaking;

    /**
     * Builds the tables and a 90-degree camera with near plane 1 and far plane 900. Places the
     * group at the first keyframe of the chosen route. pathIdx and segIdx are ignored when
     * useWaypoints is true; otherwise they must be in range, e.g. route 1 has only segments 0 and
     * 1.
     */
    public SceneCamera(int width, int height, int pathIdx, int segIdx, boolean useWaypoints) {
        keyframes = new Keyframe[][][]{
                new Keyframe[][]{
                        new Keyframe[]{
                                new Keyframe(-104.574f, -138.219f, -100.942f, -152.0f, -17.404f, 0),
                                new Keyframe(44.613f, -151.918f, -105.991f, 153.399f, -3.0039978f, 3000)
                        },
                        new Keyframe[]{
                                new Keyframe(44.613f, -151.918f, -105.991f, 153.399f, -3.0039978f, 0),
                                new Keyframe(68.994f, -111.085f, 15.87f, 66.499f, -18.403f, 3000)
                        },
                        new Keyframe[]{
                                new Keyframe(68.994f, -111.085f, 15.87f, 66.499f, -18.403f, 0),
                                new Keyframe(68.994f, -111.085f, 15.87f, 66.499f, -18.403f, 3000)
                        },
                        new Keyframe[]{
                                new Keyframe(68.994f, -111.085f, 15.87f, 66.499f, -18.403f, 0),
                                new Keyframe(68.994f, -111.085f, 15.87f, 66.499f, -18.403f, 3000)
                        }
                },
                new Keyframe[][]{
                        new Keyframe[]{
                                new Keyframe(73.667f, -150.204f, 122.051f, 26.0f, 0.69999695f, 0),
                                new Keyframe(-52.292f, -132.234f, -102.683f, -162.1f, -19.099998f, 3000)
                        },
                        new Keyframe[]{
                                new Keyframe(-52.292f, -132.234f, -102.683f, -162.1f, -19.099998f, 0),
                                new Keyframe(-123.903f, -111.317f, 86.363f, -51.1f, -42.1f, 3000)
                        }
                },
                new Keyframe[][]{
                        new Keyframe[]{
                                new Keyframe(146.238f, 23.811f, 121.721f, 45.0f, -13.900002f, 0),
                                new Keyframe(129.343f, 94.08f, -121.731f, 144.2f, -46.6f, 3000)
                        },
                        new Keyframe[]{
                                new Keyframe(129.343f, 94.08f, -121.731f, 144.2f, -46.6f, 0),
                                new Keyframe(-100.891f, 59.619f, 119.25f, -38.2f, -29.7f, 3000)
                        }
                },
                new Keyframe[][]{
                        new Keyframe[]{
                                new Keyframe(100.863f, 74.992f, -93.38f, 145.5f, -13.600998f, 0),
                                new Keyframe(-91.633f, 100.843f, -10.166f, -144.8f, -18.101997f, 3000)
                        },
                        new Keyframe[]{
                                new Keyframe(-91.633f, 100.843f, -10.166f, -144.8f, -18.101997f, 0),
                                new Keyframe(-80.388f, 24.855f, 165.25f, -19.999f, 17.297997f, 3000)
                        }
                }
        };

        waypoints = new Keyframe[][]{
                {
                        new Keyframe(2.64f, 0.08f, 0.4f, 66.0f, 3.0f, 0),
                        new Keyframe(2.64f, 1.14f, 0.4f, 66.0f, 28.0f, 2200),
                        new Keyframe(2.11f, 1.5f, 0.2f, 39.0f, 38.0f, 2000),
                        new Keyframe(1.64f, 1.66f, 0.28f, 4.0f, 10.0f, 2000),
                        new Keyframe(0.92f, 1.66f, 0.08f, -45.0f, -34.0f, 2000),
                        new Keyframe(1.32f, 0.58f, -0.27f, 49.0f, -38.0f, 5000),
                        new Keyframe(0.56f, 0.39f, -1.51f, 120.0f, 4.0f, 2000),
                        new Keyframe(-0.32f, 0.35f, -1.39f, 59.0f, 6.0f, 2000),
                        new Keyframe(-1.36f, 0.36f, -0.84f, -81.0f, 7.0f, 2000),
                        new Keyframe(-1.46f, 0.33f, 0.39f, -59.0f, 0.0f, 2000),
                        new Keyframe(-0.77f, 0.56f, 0.66f, -53.0f, 51.0f, 2000),
                        new Keyframe(0.43f, 2.77f, 1.29f, 17.0f, -33.0f, 2000),
                        new Keyframe(2.55f, 0.78f, 0.7f, 57.0f, -49.0f, 2000),
                        new Keyframe(2.64f, 0.08f, 0.4f, 66.0f, 3.0f, 2000)
                }
        };
        // Default shake factors; startShake replaces them with random ones.
        shakePitchAmp = 0.35f;
        shakeYawAmp = -0.2f;
        shaking = false;

        transform = new Transform();
        matrix = new float[16];
        baseTransform = new Transform();

        pathDone = false;
        camera = new Camera();
        rootGroup = new Group();

        aspect = width / (float) height;
        fov = 90.0f;
        targetFov = 13.0f;

        camera.setPerspective(fov, aspect, 1.0f, 900.0f);
        camera.postRotate(0.0f, 0.0f, 1.0f, 0.0f);
        camera.postRotate(0.0f, 1.0f, 0.0f, 0.0f);

        swayPhase = 0.0f;

        if (useWaypoints) {
            posX = waypoints[0][0].getX();
            posY = waypoints[0][0].getY();
            posZ = waypoints[0][0].getZ();
            yaw = waypoints[0][0].getYaw();
            pitch = waypoints[0][0].getPitch();
            path = waypoints[0];
        } else {
            posX = keyframes[pathIdx][segIdx][0].getX();
            posY = keyframes[pathIdx][segIdx][0].getY();
            posZ = keyframes[pathIdx][segIdx][0].getZ();
            yaw = keyframes[pathIdx][segIdx][0].getYaw();
            pitch = keyframes[pathIdx][segIdx][0].getPitch();
            path = keyframes[pathIdx][segIdx];
        }

        // These are the reference angles that startTransition and resetToDefault return to, and
        // the height the duck moves relative to.
        startYaw = yaw;
        startPitch = pitch;
        restY = posY;

        rootGroup.addChild(camera);

        // Builds baseTransform up front, so getForwardVector is valid before the first update.
        updateBaseTransform();
        rootGroup.getTransform(transform);
        transform.setIdentity();
        transform.postTranslate(posX, posY, posZ);
        transform.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        transform.postRotate(pitch, 1.0f, 0.0f, 0.0f);
        rootGroup.setTransform(transform);

        // Screen centre, which computePanFromAngles maps to zero angle offset.
        panX = 120.0f;
        panY = 160.0f;

        free = true;
        mode = 0;
    }

	/**
	 * Truncates toward zero; returns the same value as readPanX.
	 */
	public static final int getPanX() {
		return (int) panX;
	}

	public static final int getPanY() {
		return (int) panY;
	}

	/**
	 * Rebuilds the group from position and angles, plus shake: each angle gains shakeAmp times its
	 * factor. Example: shakeAmp 5 with shakeYawAmp -0.2 shifts yaw by -1 degree. Refreshing
	 * baseTransform first makes the forward vector include the shake.
	 */
	private void applyTransform() {
		updateBaseTransform();
		rootGroup.getTransform(transform);
		transform.setIdentity();
		transform.postTranslate(posX, posY, posZ);
		transform.postRotate(yaw + shakeAmp * shakeYawAmp, 0.0f, 1.0f, 0.0f);
		transform.postRotate(pitch + shakeAmp * shakePitchAmp, 1.0f, 0.0f, 0.0f);
		rootGroup.setTransform(transform);
	}

    private void followPath() {
        long now = GameScene.getTime();
        long elapsed = now - segStart;
        // Fraction of the segment done. Example: 1500 into a 3000 segment gives 0.5, so every
        // value sits halfway between the two keyframes.
        float t = elapsed * 1f / (segDuration * 1f);

        // Time past the end of a segment is dropped: the next segment restarts its clock at now
        // with t = 0.
        if (t >= 1) {
            // A path of n keyframes has n-1 segments. Finishing the last one puts the camera on
            // the final keyframe, hands control back and makes the final angles and end height
            // the new reference.
            if (segIndex == path.length - 2) {
                pathDone = true;
                free = true;
                posX = path[nextIndex].getX();
                posY = path[nextIndex].getY();
                posZ = path[nextIndex].getZ();
                yaw = path[nextIndex].getYaw();
                pitch = path[nextIndex].getPitch();
                applyTransform();
                startYaw = yaw;
                startPitch = pitch;
                // The duck height becomes relative to where the path ended.
                restY = path[nextIndex].getY();
                return;
            }
            segIndex = nextIndex;
            nextIndex++;
            segStart = now;
            segDuration = path[nextIndex].getDuration();
            t = 0.0f;
        }

        // Angles are blended as plain numbers. A segment from yaw -152 to 153.399 therefore sweeps
        // through 0 rather than across 180.
        posX = MathUtil.lerp(path[segIndex].getX(), path[nextIndex].getX(), t);
        posY = MathUtil.lerp(path[segIndex].getY(), path[nextIndex].getY(), t);
        posZ = MathUtil.lerp(path[segIndex].getZ(), path[nextIndex].getZ(), t);
        yaw = MathUtil.lerp(path[segIndex].getYaw(), path[nextIndex].getYaw(), t);
        pitch = MathUtil.lerp(path[segIndex].getPitch(), path[nextIndex].getPitch(), t);

        applyTransform();
    }

	public final boolean isFree() {
		return free;
	}

	/**
	 * Only swaps the table. followPath reads path every frame, so a swap during playback keeps the
	 * current segIndex.
	 */
	public final void selectPath(int pathIdx, int segIdx) {
		path = keyframes[pathIdx][segIdx];
	}


	/**
	 * Places the marker where the current angles point, relative to the reference angles, and
	 * stops its motion.
	 */
	private final void snapPanToView() {
		computePanFromAngles();
		panVelX = 0.0f;
		panVelY = 0.0f;
	}

	/**
	 * getTransform copies into the new object, so the caller may change the result freely.
	 */
	public final Transform copyTransform() {
		Transform result = new Transform();
		rootGroup.getTransform(result);
		return result;
	}

	public static int readPanX() {
		return (int) panX;
	}

	public static int readPanY() {
		return (int) panY;
	}

	public final Group getRoot() {
		return rootGroup;
	}

	public final Camera getCamera() {
		return camera;
	}

	public final int getMode() {
		return mode;
	}

	/**
	 * True while the zoom narrows (mode 1) or is held (mode 2). False while widening and for
	 * unknown modes.
	 */
	public final boolean isScopeRaised() {
		switch (mode) {
			default:
			case 0:
				return false;

			case 1:
				return true;

			case 2:
				return true;

			case 3:
				return false;
		}
	}

	/**
	 * Accelerates the marker. Example: three frames holding key 8 give velocities 2, 4, 6, so panX
	 * moves 12. A reversal zeroes the velocity before the new step is added. If both keys of an
	 * axis are held, key 4 or key 1 wins.
	 */
	private final void handlePanInput() {
		float velX;
		float velY;

		// Key bits 4 and 8 pan horizontally, 1 and 2 vertically
		if (KeyInput.isHeld(4) || KeyInput.isHeld(8)) {
			velX = 2.0f;

			if (KeyInput.isHeld(4)) {
				velX = -2.0f;
			}

			if ((panVelX * velX) < 0.0f) {
				panVelX = 0.0f;
			}

			panVelX += velX;
			panX += panVelX;

			clampPan();
		} else {
			panVelX = 0.0f;
		}

		if (KeyInput.isHeld(1) || KeyInput.isHeld(2)) {
			velY = 2.0f;

			if (KeyInput.isHeld(1)) {
				velY = -2.0f;
			}

			if ((panVelY * velY) < 0.0f) {
				panVelY = 0.0f;
			}

			panVelY += velY;
			panY += panVelY;

			clampPan();
		} else {
			panVelY = 0.0f;
		}
	}

	/**
	 * The limits lie 120 either side of x 120 and 112 either side of y 160. These match the
	 * divisors in aimAtPan and computePanFromAngles.
	 */
	private final void clampPan() {
		if (panY <= 48.0f) {
			panVelY = 0.0f;
			panY = 48.0f;
		}
		if (panY >= 272.0f) {
			panVelY = 0.0f;
			panY = 272.0f;
		}
		if (panX <= 0.0f) {
			panVelX = 0.0f;
			panX = 0.0f;
		}
		if (panX >= 240.0f) {
			panVelX = 0.0f;
			panX = 240.0f;
		}
	}

	/**
	 * Restarts the lowering from restY even mid-duck; it does not clear holding.
	 */
	public final void startDuck() {
        ducking = true;
        returning = false;
        duckStart = GameScene.getTime();
	}

    private void updateDuck() {
        // Ducking moves the camera 20 down over 800, holds for 1500 (see checkHold), then returns
        // over 500. Example: 400 in, progress is 0.5 and posY is restY - 10.
        duckY = restY - 20.0f;
        long duckElapsed = GameScene.getTime() - duckStart;
        progress = duckElapsed / 800.0f;
        // Past the end it snaps to exactly duckY, so the camera never overshoots.
        float newY = progress > 1 ? duckY : (restY + progress * (duckY - restY));
        if (progress > 1) {
            ducking = false;
            holding = true;
            holdStart = GameScene.getTime();
        }
        posY = newY;
        // Rebuilds without the shake offsets that applyTransform adds.
        rootGroup.getTransform(transform);
        transform.setIdentity();
        transform.postTranslate(posX, posY, posZ);
        transform.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        transform.postRotate(pitch, 1.0f, 0.0f, 0.0f);
        rootGroup.setTransform(transform);
    }

    private void checkHold() {
        long holdElapsed = GameScene.getTime() - holdStart;
        // The hold phase runs for more than 1500 before the rise begins.
        if (holdElapsed > 1500) {
            holding = false;
            returning = true;
            returnStart = GameScene.getTime();
        }
    }

    private void updateRise() {
        duckY = restY - 20.0f;
        long retElapsed = GameScene.getTime() - returnStart;
        // Example: 250 into the rise gives progress 0.5 and posY restY - 10.
        progress = retElapsed / 500.0f;
        float newY = progress > 1 ? restY : (duckY + progress * (restY - duckY));
        if (progress > 1) {
            returning = false;
        }
        posY = newY;
        rootGroup.getTransform(transform);
        transform.setIdentity();
        transform.postTranslate(posX, posY, posZ);
        transform.postRotate(yaw, 0.0f, 1.0f, 0.0f);
        transform.postRotate(pitch, 1.0f, 0.0f, 0.0f);
        rootGroup.setTransform(transform);
    }

	/**
	 * Reports the last duck or rise step. It can exceed 1 on the frame a phase ends.
	 */
	public final float getProgress() {
		return progress;
	}

	public final boolean isAnimating() {
		return ducking || returning || holding;
	}

	public final boolean isDucking() {
		return ducking;
	}

	public final boolean isReturning() {
		return returning;
	}

	public final boolean isHolding() {
		return holding;
	}

	/**
	 * After startShake, shakeAmp goes 4, 3, 2, 1, 0 over five calls, each applied. The sixth call
	 * resets it to 0 and stops, so the view ends with no offset.
	 */
	private void updateShake() {
        shakeAmp += shakeDir;
        shakeStep++;
        if (shakeStep > 5) {
            shaking = false;
            shakeStep = 0;
            shakeAmp = 0.0f;
        } else {
            // The transform is rebuilt with the new shake offset; pitch is left to the keys.
            applyTransform();
        }
	}

    public final void startShake() {
        // Gives per-degree factors of about 0.10 to 0.25 for pitch and -0.07 to -0.15 for yaw. At
        // the starting amplitude of 5, that is roughly half a degree to just over a degree.
        shakePitchAmp = MathUtil.randomInt(10, 25) * 0.01f;
        shakeYawAmp = -MathUtil.randomInt(7, 15) * 0.01f;
        shakeAmp = 5.0f;
        shakeStep = 0;
        shakeDir = -1;
        shaking = true;
    }

	/**
	 * Shake runs first, so its offset is in place before any turn rebuilds the transform. In free
	 * mode the marker always pans. Turning happens only in mode 2, and vertical keys take priority
	 * over horizontal ones. During a path, updateFov runs every frame, so a zoom animation still
	 * completes.
	 */
	public final void update() {
        if (shaking) {
            updateShake();
        }

        if (free) {
            handlePanInput();

            if (KeyInput.isHeld(1) || KeyInput.isHeld(2)) {
                if (this.mode == 2) {
                    turnPitch();
                }
            } else if ((KeyInput.isHeld(4) || KeyInput.isHeld(8)) && this.mode == 2) {
                turnYaw();
            }

            switch (mode) {
                case 1:
                case 3:
                    updateFov();
                    break;
            }

            if (ducking)
                updateDuck();
            if (holding)
                checkHold();
            if (returning)
                updateRise();
        } else {
            updateFov();
            followPath();
        }
	}

	/**
	 * swayParams[0] divides the amplitude and swayParams[1] is the phase step. Each call adds
	 * sin(phase)/swayParams[0] to posY instead of setting an offset, so the height oscillates
	 * around its value when swaying began.
	 */
	public final void applySway(float[] swayParams) {
		swayPhase += swayParams[1];
		float offset = (float) Math.sin(swayPhase) / swayParams[0];
		posY += offset;
		applyTransform();
	}

	/**
	 * The path needs at least two keyframes. The first segment's duration comes from keyframe 1.
	 */
	public final void startPath() {
		free = false;
		segIndex = 0;
		nextIndex = 1;
		segDuration = path[nextIndex].getDuration();
		segStart = GameScene.getTime();
	}

	/**
	 * Degrees turned per frame. update() calls the turns only in mode 2, where the step is 0.332.
	 */
	private float getTurnStep() {
		switch (mode) {
			case 2:
				return 0.33200002f;

			default:
				return 1.0f;
		}
	}

	private final void turnYaw() {
		float step = getTurnStep();
		if (KeyInput.isHeld(4)) {
            yaw += step;
        } else if (KeyInput.isHeld(8)) {
            yaw -= step;
        }

        // Wrapping after this costs nothing, since a change of 360 degrees gives the same
        // rotation. It keeps yaw inside (-360, 360).
        updateBaseTransform();
        if (yaw >= 360) {
            yaw -= 360;
        } else if (yaw <= -360) {
            yaw += 360;
        }

        // Reads back the current translation, so the rebuild below keeps the position.
        refreshPosition();

        transform.setIdentity();
        transform.postTranslate(posX, posY, posZ);
        transform.postRotate(yaw + shakeAmp * shakeYawAmp, 0.0f, 1.0f, 0.0f);
        transform.postRotate(pitch + shakeAmp * shakePitchAmp, 1.0f, 0.0f, 0.0f);
        rootGroup.setTransform(transform);
	}

	private final void turnPitch() {
		float step = getTurnStep();
        if (KeyInput.isHeld(1)) {
            pitch += step;
        } else if (KeyInput.isHeld(2)) {
            pitch -= step;
        }

		updateBaseTransform();
		// Stops the view at straight up or straight down, so it cannot flip over.
		if (pitch > 90.0f) {
			pitch = 90.0f;
		} else if (pitch < -90.0f) {
			pitch = -90.0f;
		}

        refreshPosition();

        transform.setIdentity();
        transform.postTranslate(posX, posY, posZ);
        transform.postRotate(yaw + shakeAmp * shakeYawAmp, 0.0f, 1.0f, 0.0f);
        transform.postRotate(pitch + shakeAmp * shakePitchAmp, 1.0f, 0.0f, 0.0f);
        rootGroup.setTransform(transform);
	}

	/**
	 * A rotation-only copy of the view, including shake, that getForwardVector uses.
	 */
	private final void updateBaseTransform() {
        baseTransform.setIdentity();
        baseTransform.postRotate(yaw + shakeAmp * shakeYawAmp, 0.0f, 1.0f, 0.0f);
        baseTransform.postRotate(pitch + shakeAmp * shakePitchAmp, 1.0f, 0.0f, 0.0f);
	}

	private final void aimAtPan() {
		float panXDist;
		float panXOffset;
		float panYDist;
		float panYOffset;

		// Maps the marker's offset from centre to an angle change relative to the current view.
		// Example: panX 180 gives 60, stretched by 24% to 74.4, then 0.62 after dividing by 120,
		// so yaw drops by 0.62 of halfFrustum. panY 216 gives 56/112 = 0.5, so pitch drops by
		// 22.5.
		panXDist = panX - 120.0f;
		panXOffset = Math.abs(panXDist) * 0.24f;

		if (panXDist < 0.0f) {
			panXDist -= panXOffset;
		} else {
			panXDist += panXOffset;
		}

		panYDist = panY - 160.0f;
		// The factor is 0, so the vertical offset gets no stretch.
		panYOffset = Math.abs(panYDist) * 0.0f;

		if (panYDist < 0.0f) {
			panYDist -= panYOffset;
		} else {
			panYDist += panYOffset;
		}

		panXDist = 1.0f * panXDist / 120.0f;
		panYDist = 1.0f * panYDist / 112.0f;

		float yawRange = MathUtil.lerp(0.0f, (float) halfFrustum, Math.abs(panXDist));
		float pitchRange = MathUtil.lerp(0.0f, 45.0f, Math.abs(panYDist));

		if (panXDist < 0.0f) {
			yaw += yawRange;
		} else {
			yaw -= yawRange;
		}

		if (panYDist < 0.0f) {
			pitch += pitchRange;
		} else {
			pitch -= pitchRange;
		}
	}

	/**
	 * Reverse of the aimAtPan mapping, without the 24% stretch. An angle offset from the
	 * start angles becomes a marker offset from (120, 160). Example: pitch 22.5 below startPitch
	 * gives 0.5 * 112 = 56, so panY is 216.
	 */
	private final void computePanFromAngles() {
		float deltaYaw = yaw - startYaw;
		float deltaPitch = pitch - startPitch;

		float normalizedYaw = Math.abs(deltaYaw) / (float) halfFrustum;
		float normalizedPitch = Math.abs(deltaPitch) / 45.0f;

		int panXOffset = MathUtil.lerp(0, 120, normalizedYaw);
		int panYOffset = MathUtil.lerp(0, 112, normalizedPitch);

		if (deltaPitch < 0.0f) {
			panY = 160 + panYOffset;
		} else {
			panY = 160 - panYOffset;
		}

		if (deltaYaw < 0.0f) {
			panX = 120 + panXOffset;
		} else {
			panX = 120 - panXOffset;
		}
	}

	/**
	 * Turns the view onto the marker and rebuilds the transform without shake offsets.
	 */
	private final void aimViewAtPan() {
		aimAtPan();

		updateBaseTransform();
        refreshPosition();
		transform.setIdentity();
		transform.postTranslate(posX, posY, posZ);
		transform.postRotate(yaw, 0.0f, 1.0f, 0.0f);
		transform.postRotate(pitch, 1.0f, 0.0f, 0.0f);
		rootGroup.setTransform(transform);
	}

	/**
	 * The cycle is 0 -> 1 (narrowing) -> 2 (zoomed) -> 3 (widening) -> 0. handRiseFrames is cleared
	 * on entering each animated mode.
	 */
	private final void advanceMode() {
		switch (mode) {
			case 0:
				mode = 1;
				GameScreen.handRiseFrames = 0;
				break;

			case 1:
				mode = 2;
				break;

			case 2:
				mode = 3;
				GameScreen.handRiseFrames = 0;
				break;

			case 3:
				mode = 0;
				break;

			default:
				break;
		}
	}

	/**
	 * Acts only in modes 0 and 2; calls during an animated mode return before touching the marker
	 * velocity. Zooming in aims at the marker and then starts the FOV timer. Zooming out first
	 * places the marker where the view points, then restores the reference angles.
	 */
	public final void startTransition() {
		switch (mode) {
			case 0:
				aimViewAtPan();
				modeStartTime = GameScene.getTime();
				advanceMode();
				break;

			case 2:
				snapPanToView();
				pitch = startPitch;
				yaw = startYaw;
				applyTransform();

				advanceMode();

				modeStartTime = GameScene.getTime();
				break;

			default:
				return;
		}

		panVelY = 0.0f;
		panVelX = 0.0f;
	}

	/**
	 * Drops straight back to the unzoomed view with no animation. The marker is placed from the
	 * angles before they are reset, so it shows where the zoomed view pointed.
	 */
	public final void resetToDefault() {
		snapPanToView();

		mode = 0;
		camera.setPerspective(90.0F, aspect, 1.0f, 900.0f);

		pitch = startPitch;
		yaw = startYaw;
		applyTransform();
	}

	/**
	 * Returns a fresh array, synced from the scene graph first.
	 */
	public final float[] getPosition() {
        refreshPosition();
		return new float[] { posX, posY, posZ };
	}

    /**
     * M3G's Transform.get fills a row-major 4x4 matrix, so elements 3, 7 and 11 are the
     * translation column.
     */
    private void refreshPosition() {
        rootGroup.getCompositeTransform(transform);
        transform.get(matrix);
        posX = matrix[3];
        posY = matrix[7];
        posZ = matrix[11];
    }

	public final float[] getForwardVector() {
		// M3G cameras look down -Z. w is 0, so only the rotation acts on the vector.
		float[] dir = {0.0f, 0.0f, -1.0f, 0.0f};
		baseTransform.transform(dir);
		return new float[] { dir[0], dir[1], dir[2] };
	}

	private final void updateFov() {
		float t;

		switch (mode) {
			case 1:
				// Example: 400 into the narrowing gives t 0.5 and fov 90 + 0.5 * (13 - 90) = 51.5.
				// The switch to mode 2 happens here directly, not through advanceMode.
				t = ((GameScene.getTime() - modeStartTime) * 1.0f) / 800.0f;
				if (t >= 1.0f) {
					mode = 2;
					fov = targetFov;
				} else {
					fov = MathUtil.lerp(90.0f, targetFov, t);
				}
				break;

			default:
			case 0:
			case 2:
				break;

			case 3:
				t = ((GameScene.getTime() - modeStartTime) * 1.0f) / 800.0f;
				if (t >= 1.0f) {
					mode = 0;
					fov = 90.0f;
				} else {
					fov = MathUtil.lerp(targetFov, 90.0f, t);
				}
				break;
		}

		// Runs on every call, even in modes 0 and 2. Any exception is swallowed, and the camera
		// keeps its previous projection.
		try {
            camera.setPerspective(fov, aspect, 1.0f, 900.0f);
		} catch (Exception e) {
		}
	}
}
