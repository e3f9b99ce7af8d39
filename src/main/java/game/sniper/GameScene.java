/*
 * Runs one sniper stage on an M3G World. The constructor builds the shared textures once, then
 * loads the skybox, level meshes, camera, targets and effect sprites in a fixed order, moving the
 * loading screen forward as it goes. Each call to update stores the time in the static currentTime
 * that targets and timers read. It then routes key flags to either the pause menu or the shooting
 * controls, recycles and spawns targets into numbered positions, applies enemy fire to health, and
 * casts a ray from the camera to score shots. Hits count toward a per-wave quota: meeting it ends
 * the wave after a short delay, and the third finished wave completes the stage and saves progress
 * and per-stage records through SniperMIDlet.storeRecord.
 */
package game.sniper;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class GameScene {
    /**
     * Loaded and textured by setupScene, then added to the world as an ordinary child.
     */
    public Mesh skybox;
    private SniperMIDlet midlet;
    private LoadingCanvas loadingScreen;
    private GameScreen state;
    /**
     * Shot statistics are static, so they are shared across scenes and zeroed only by initState
     * through resetCounters. getAccuracy derives the accuracy field from the hit and miss counts.
     */
    private static int missCount;
    private static int hitCount;
    private static int headshotCount;
    private static float accuracy;
    /**
     * Selected pause-menu entry, kept in 0–3 by the wraparound in updateMenu.
     */
    private byte menuIndex = 0;
    /**
     * A full clip is 6, set by initState, reloadAmmo and event 63.
     */
    private int ammo;
    /**
     * Starts at 100 outside story mode and at 0 in the demo. The game ends when damagePlayer
     * brings it to 0 or below.
     */
    private int health;
    /**
     * Never negative, because addScore clamps it at 0.
     */
    private int score;
    /**
     * The number of extra finished-explosion passes that updateExplosion grants a pinned target
     * before resolveHits. initState sets it to 2 and nothing refills it.
     */
    private int blinkCount;
    private World world;
    private SceneCamera player;
    /**
     * Hit point and ray distance of the latest pick, written by both classifyHit and handleHit.
     */
    private float hitX;
    private float hitY;
    private float hitZ;
    private float hitDistance;
    /**
     * Zone 0–5 of the last scored body hit, or -1 after a TimedEffect hit. Shots that miss every
     * zone leave it unchanged.
     */
    private int lastHitZone;
    /**
     * Written by markHitTime on scoring hits and read by checkTimeout.
     */
    private long lastEventTime;
    /**
     * specialPhase switches spawnTargets to its single kind-3 target, and specialFired limits that
     * spawn to once per initState.
     */
    private boolean specialPhase;
    private boolean specialFired;
    /**
     * Static stage number 0–3 that indexes every per-stage table below. initState must set it
     * before createPlayer, createTargets or resetWaveState read it.
     */
    public static int stageIndex;
    /**
     * waveIndex selects the row of targetPositions and the quota. quotaHits is the number of hits
     * the wave needs, and hitsMade counts hits through registerHit.
     */
    public int waveIndex;
    public int quotaHits;
    public int hitsMade;
    /**
     * Number of live spawned 51–53 variants, capped through canSpawnHostile and clamped at 0 by
     * adjustHostileCount.
     */
    private int hostileCount;
    /** The worker state pauseGame hands to SniperMIDlet.setNextState: 0, the menu. */
    public static short pauseState = 0;
    /**
     * Crosshair point after the player is hit, scattered by randomizeCrosshair to within 30 px of
     * (120, 112).
     */
    private int crosshairX;
    private int crosshairY;
    private boolean levelComplete;
    private boolean gameOver;
    private boolean demo;
    /**
     * Set by showExplosionAt. Together with targetPinned it makes updateExplosion blink and then
     * resolve hits.
     */
    private boolean targetHit;
    /**
     * Armed by event 62; checkPlayerHit spends it to absorb the next enemy hit.
     */
    private boolean bonusPending;
    /**
     * Set by event 63. While it is true, or SniperMIDlet.specialBullets is set, handleHit skips
     * consumeHit, so a body hit finishes a target at once.
     */
    private boolean reloadRequested;
    /**
     * playerHurt and hurtTime form a 2000 ms window in which checkPlayerHit deals no further
     * damage.
     */
    private boolean playerHurt;
    private long hurtTime;
    /**
     * handleActions queues these two requests, and update services them later in the same call,
     * after the wave logic.
     */
    private boolean fireRequested;
    private boolean reloadPending;
    /**
     * Blocks firing from the moment updateAmmo empties the clip until reloadAmmo runs.
     */
    private boolean outOfAmmo;
    /**
     * True until the first update after initState, which shows the stage title once.
     */
    private boolean showTitle;
    /**
     * True only for the first spawnTargets pass after initState, which spawns without the hostile
     * cap.
     */
    private boolean initialBurst;
    /**
     * Set when a TimedEffect hit leaves its target inactive. It stops updateSpecialPhase and
     * enables the explosion blink.
     */
    private boolean targetPinned;
    /**
     * spawnSlot is the latest pick. lastSpawnSlot is the slot updateTargets freed most recently,
     * which pickSpawnSlot avoids choosing next.
     */
    private int spawnSlot = -1;
    private int lastSpawnSlot = -1;
    /**
     * One flag per position in a targetPositions row, which holds 10 entries.
     */
    private boolean[] slotOccupied = {false, false, false, false, false, false, false, false, false, false};
    /**
     * handleHit looks targets up here by the owner id found on a hit mesh. The chain links the
     * same objects; pollTarget takes from its head and addTarget appends to it.
     */
    private Target[] targetArray;
    private NodeChain activeTargets;
    /**
     * Each effect sprite is created once per load and moved to wherever the effect is shown.
     */
    private AnimatedSprite explosionSprite;
    private AnimatedSprite impactSprite;
    private AnimatedSprite sparkSprite;
    /**
     * The message is visible while currentTime - messageStart is at most messageDuration. Wave-end
     * messages reuse messageDuration as their own length.
     */
    private String message;
    private long messageStart;
    private long messageDuration;
    /**
     * needsRedraw and timedOut are raised through setRedraw and setTimedOut, or assigned directly
     * by advanceWave and checkTimeout.
     */
    private boolean needsRedraw = false;
    private boolean timedOut = false;
    /**
     * Makes update advance to the next wave. It is set 500 ms after quotaReached or by the key
     * sequence, and cleared by resetWaveState.
     */
    private boolean waveFinished = false;
    /**
     * quotaReached stops updateWave. quotaTime marks when checkQuota set it, which starts the 500
     * ms delay in update.
     */
    public boolean quotaReached = false;
    public long quotaTime;
    /**
     * State for updateIntro: the current step, when that step began, and the text shown for it.
     */
    private boolean introActive = false;
    private byte introStep;
    private long introTime;
    private String introText;
    /**
     * Static arrays indexed by asset kind, built once by loadTextures and shared by every scene.
     * Index 4 holds the explosion frames and 12 the spark frames used by createSprites.
     */
    public static Texture2D[][] textures;
    public static Mesh[] meshes;
    /**
     * Indexed by stageIndex and passed as the second argument to setPath for the special-phase
     * target.
     */
    private static final int[] burstSizes = {2, 1, 1, 2};
    /**
     * Spawn points indexed [stage][wave][slot]: 4 stages, 3 waves and 10 slots each, so one row
     * matches slotOccupied. The array is static, and rotateTargets changes it in place.
     */
    public static Vector3[][][] targetPositions = {
        {
            {new Vector3(-62.0f, -68.352f, -171.892f), new Vector3(11.523f, -47.795f, -172.699f),
                new Vector3(60.049f, -26.802f, -135.092f), new Vector3(39.99f, -47.795f, -173.456f),
                new Vector3(-10.44f, -47.795f, -173.456f), new Vector3(-42.873f, -47.795f, -173.456f),
                new Vector3(-62.804f, -92.834f, -130.716f), new Vector3(-27.685f, -63.539f, -114.871f),
                new Vector3(49.302f, -18.234f, -197.814f), new Vector3(-97.755f, -25.026f, -169.993f)},
            {new Vector3(-62.0f, -68.352f, -171.892f), new Vector3(11.523f, -47.795f, -172.699f),
                new Vector3(60.049f, -26.802f, -135.092f), new Vector3(39.99f, -47.795f, -173.456f),
                new Vector3(-10.44f, -47.795f, -173.456f), new Vector3(-47.248f, -47.795f, -173.456f),
                new Vector3(-27.685f, -63.539f, -114.871f), new Vector3(49.302f, -18.234f, -197.814f),
                new Vector3(-97.755f, -25.026f, -169.993f), new Vector3(-105.137f, 19.083f, -171.892f)},
            {new Vector3(11.523f, -47.795f, -172.699f), new Vector3(-10.44f, -47.795f, -173.456f),
                new Vector3(-42.873f, -47.795f, -173.456f), new Vector3(-97.755f, -25.026f, -169.993f),
                new Vector3(-105.137f, 19.083f, -171.892f), new Vector3(-25.104f, 103.867f, -171.892f),
                new Vector3(-101.459f, 96.329f, -171.892f), new Vector3(-5.816f, 40.662f, -198.891f),
                new Vector3(-35.847f, -1.202f, -192.695f), new Vector3(-26.77f, 52.487f, -172.315f)}
        },
        {
            {new Vector3(-110.789f, 5.205f, -192.958f), new Vector3(-43.873f, 94.257f, -178.197f),
                new Vector3(-74.341f, 59.265f, -124.229f), new Vector3(-17.671f, -65.43f, -192.082f),
                new Vector3(28.084f, 14.66f, -192.082f), new Vector3(88.629f, -32.382f, -192.213f),
                new Vector3(-26.2f, 69.437f, -192.923f), new Vector3(47.465f, 22.04f, -119.835f),
                new Vector3(-67.85f, 38.363f, -192.082f), new Vector3(-96.001f, 12.916f, -192.082f)},
            {new Vector3(-17.671f, -65.43f, -192.082f), new Vector3(28.084f, 14.66f, -192.082f),
                new Vector3(35.841f, -116.009f, -177.756f), new Vector3(-26.2f, 69.437f, -192.923f),
                new Vector3(-18.08f, -34.111f, -192.082f), new Vector3(47.465f, 22.04f, -119.835f),
                new Vector3(-18.08f, -91.476f, -126.323f), new Vector3(-67.85f, 38.363f, -192.082f),
                new Vector3(-85.633f, -66.592f, -192.082f), new Vector3(84.467f, -103.663f, -178.264f)},
            {new Vector3(-43.873f, 94.257f, -178.197f), new Vector3(-74.341f, 59.265f, -124.229f),
                new Vector3(-17.671f, -65.43f, -192.082f), new Vector3(28.084f, 14.66f, -192.082f),
                new Vector3(88.629f, -32.382f, -192.213f), new Vector3(-26.2f, 69.437f, -192.923f),
                new Vector3(-18.08f, -34.111f, -192.082f), new Vector3(47.465f, 22.04f, -119.835f),
                new Vector3(-67.85f, 38.363f, -192.082f), new Vector3(25.275f, 90.48f, -179.081f)}
        },
        {
            {new Vector3(60.892f, -98.418f, -2.09f), new Vector3(80.973f, 91.029f, 2.986f),
                new Vector3(40.322f, -47.381f, 42.471f), new Vector3(102.951f, 43.652f, 3.501f),
                new Vector3(44.149f, 86.846f, 42.198f), new Vector3(133.137f, 117.332f, 3.098f),
                new Vector3(82.475f, 135.856f, 38.83f), new Vector3(-125.769f, -30.027f, 13.492f),
                new Vector3(-52.76f, -95.814f, -6.279f), new Vector3(-15.109f, -45.325f, 42.383f)},
            {new Vector3(54.78f, 47.039f, -27.699f), new Vector3(60.892f, -98.418f, -2.09f),
                new Vector3(80.973f, 91.029f, 2.986f), new Vector3(40.322f, -47.381f, 42.471f),
                new Vector3(-122.74f, 31.736f, 42.496f), new Vector3(102.951f, 43.652f, 3.501f),
                new Vector3(44.149f, 86.846f, 42.198f), new Vector3(111.018f, -114.842f, -2.09f),
                new Vector3(-125.769f, -30.027f, 13.492f), new Vector3(-15.109f, -45.325f, 42.383f)},
            {new Vector3(-48.992f, 52.064f, -5.625f), new Vector3(-53.817f, 94.759f, 42.461f),
                new Vector3(60.892f, -98.418f, -2.09f), new Vector3(40.322f, -47.381f, 42.471f),
                new Vector3(-80.328f, 51.778f, -6.256f), new Vector3(44.149f, 86.846f, 42.198f),
                new Vector3(-52.76f, -95.814f, -6.279f), new Vector3(-36.722f, -7.07f, -5.889f),
                new Vector3(-15.109f, -45.325f, 42.383f), new Vector3(138.957f, -35.022f, 3.43f)}
        },
        {
            {new Vector3(41.534f, 9.007f, 2.491f), new Vector3(-0.15f, -18.998f, 36.494f),
                new Vector3(-0.15f, -203.668f, 36.791f), new Vector3(89.895f, -188.462f, 2.126f),
                new Vector3(-115.478f, -18.998f, 84.6f), new Vector3(-64.3f, -166.05f, 88.0f),
                new Vector3(18.868f, -142.424f, 0.0f), new Vector3(7.534f, -77.569f, 36.236f),
                new Vector3(-82.088f, -24.907f, 35.977f), new Vector3(-103.035f, -108.48f, 43.661f)},
            {new Vector3(78.457f, -87.899f, 35.479f), new Vector3(-0.15f, -18.998f, 36.494f),
                new Vector3(-0.15f, -203.668f, 36.791f), new Vector3(89.895f, -188.462f, 2.126f),
                new Vector3(-64.3f, -166.05f, 88.0f), new Vector3(-73.767f, -159.406f, 4.416f),
                new Vector3(7.534f, -77.569f, 36.236f), new Vector3(-21.227f, -87.474f, 0.0f),
                new Vector3(-42.313f, -130.346f, -0.683f), new Vector3(-21.946f, -35.428f, 0.0f)},
            {new Vector3(-0.15f, -18.998f, 36.494f), new Vector3(-82.088f, -24.907f, 35.977f),
                new Vector3(-15.134f, -87.474f, 0.0f), new Vector3(-58.632f, 159.82f, 67.664f),
                new Vector3(113.739f, 15.889f, 84.789f), new Vector3(-0.15f, 159.356f, 67.664f),
                new Vector3(-95.578f, 51.15f, 0.0f), new Vector3(-16.404f, 91.329f, 0.0f),
                new Vector3(-21.946f, -35.428f, 0.0f), new Vector3(-0.15f, 68.895f, 35.977f)}
        }
    };
    /**
     * Rows are {x, y, width, height} in a 32×64 grid, measured from the target's left and top
     * edges. The row index is the zone id that handleHit scores: 0 is worth 500, 1 is worth 250,
     * and 2–5 are worth 100 each. hitTest picks a table by variant 50–53; tables 51 and 53 hold
     * the same numbers.
     */
    public static final int[][] hitZonesType50, hitZonesType51, hitZonesType52, hitZonesType53;
    /**
     * Same layout as the body tables. They are checked first only for variant 53 in alt mode, and
     * a match returns row + 10.
     */
    public static final int[][] headZones;
    /**
     * Both tables are indexed [stage][wave]. Target counts size targetArray, and the wave-0 column
     * is used at load; quotas set quotaHits. For example, stage 1 wave 2 needs 18 hits.
     */
    public static final int[][] waveTargetCounts, waveHitQuotas;
    /**
     * Static so that other code can read the frame time through getTime. update writes it before
     * any handler runs.
     */
    public static long currentTime;
    /**
     * classifyHit result for the aim ray on each update: 0 for a HitCounter, 1 for a TickCounter,
     * 2 for a TimedEffect, and -1 otherwise.
     */
    public int lastHitResult;

    static {
        hitZonesType50 = new int[][] {{10, 10, 7, 7}, {10, 20, 10, 14}, {19, 19, 6, 20}, {3, 19, 6, 20}, {17, 38, 9, 27}, {8, 38, 9, 27}};
        hitZonesType51 = new int[][] {{10, 5, 8, 9}, {9, 13, 12, 18}, {19, 15, 5, 17}, {4, 12, 7, 17}, {14, 31, 10, 28}, {4, 32, 9, 25}};
        hitZonesType52 = new int[][] {{11, 6, 9, 10}, {7, 15, 13, 16}, {19, 15, 5, 17}, {1, 15, 7, 17}, {13, 32, 7, 32}, {5, 32, 8, 28}};
        hitZonesType53 = new int[][] {{10, 5, 8, 9}, {9, 13, 12, 18}, {19, 15, 5, 17}, {4, 12, 7, 17}, {14, 31, 10, 28}, {4, 32, 9, 25}};
        headZones = new int[][] {{13, 15, 2, 2}, {15, 22, 4, 22}, {15, 22, 4, 22}, {15, 22, 4, 22}, {15, 22, 4, 22}, {15, 22, 4, 22}};
        waveTargetCounts = new int[][] {{2, 2, 2, 2}, {2, 2, 3, 2}, {2, 3, 3, 2}, {3, 3, 4, 2}};
        waveHitQuotas = new int[][] {{8, 10, 12, 1}, {14, 16, 18, 1}, {20, 22, 24, 1}, {26, 28, 30, 1}};
    }

    /**
     * Held-key flags indexed by the values passed to pressKey. Indices 0, 1, 4, 5 and 6 are read,
     * and out-of-range values are ignored.
     */
    private boolean[] keyStates = {false, false, false, false, false, false, false, false};

    /**
     * Textures load first because createSprites, which runs at the end of either load path, reads
     * textures[4] and textures[12].
     */
    public GameScene(SniperMIDlet midlet, LoadingCanvas loader, boolean demo) {
        this.midlet = midlet;
        loadingScreen = loader;
        world = new World();
        this.demo = demo;
        // The textures are static and built once; SniperMIDlet.texturesLoaded is the flag that
        // this has happened.
        if (!SniperMIDlet.texturesLoaded) {
            loadTextures();
            SniperMIDlet.texturesLoaded = true;
        }
        // The demo always runs stage 2 with health 0, so update never applies aim sway to it.
        if (demo) {
            loadDemoLevel(2);
        } else {
            // Both branches call getOpsLevel. Health comes from the saved value in story mode and
            // is 100 otherwise; play always starts at wave 0.
            int level = SniperMIDlet.storyMode ? SniperMIDlet.getOpsLevel() : SniperMIDlet.getOpsLevel();
            int wave = 0;
            int health = SniperMIDlet.storyMode ? SniperMIDlet.getSavedHealth() : 100;
            int score = SniperMIDlet.storyMode ? SniperMIDlet.getSavedScore() : 0;
            loadLevel(level, wave, health, score);
        }
        KeyInput.reset();
    }

    /**
     * Handlers call releaseKey after acting, so a held key acts once until it is pressed again.
     */
    public final void pressKey(int key) {
        if (key >= 0 && key < keyStates.length) {
            keyStates[key] = true;
        }
    }

    public final void setState(GameScreen state) {
        this.state = state;
    }

    public final void releaseKey(int key) {
        if (key >= 0 && key < keyStates.length) {
            keyStates[key] = false;
        }
    }

    public final byte getMenuIndex(){
        return menuIndex;
    }
    
    /**
     * Drives the pause menu through state.menuState: 0 is the four-entry list, 1 a scrolled page,
     * and 2 a quit confirmation.
     */
    private final void updateMenu() {
        if (state.menuState == 0) {
            // Key flag 4 or KeyInput code 65536 selects the entry. Otherwise flags 0 and 1 move
            // the choice with wraparound: from 3, moving forward gives (3 + 1) % 4 = 0, and from
            // 0, moving back gives 3.
            if (!keyStates[4] && !KeyInput.isPressed(65536)) {
                if (keyStates[0]) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 3;
                    }
                    releaseKey(0);
                } else if (keyStates[1]) {
                    menuIndex = (byte) ((menuIndex + 1) % 4);
                    releaseKey(1);
                }
            } else {
                // 0 resumes play in phase 3. 1 opens the scrolled page. 2 leaves: it stops the
                // screen, saves story progress for the current stage, and asks the midlet for
                // state 0. 3 opens the quit confirmation.
                switch (menuIndex) {
                    case 0:
                        SniperMIDlet.gamePaused = false;
                        state.setPhase((byte) 3);
                        SniperMIDlet.updateTimer();
                        break;
                    case 1:
                        state.menuState = 1;
                        break;
                    case 2:
                        SniperMIDlet.gamePaused = false;
                        state.setRunning(false);
                        reportStage(stageIndex);
                        midlet.setNextState((short) 0);
                        midlet.setStateParam((short) 0);
                        break;
                    case 3:
                        SniperMIDlet.gamePaused = false;
                        state.menuState = 2;
                        break;
                }
                releaseKey(4);
            }
            // Code 131072 also resumes. It is checked after the selection block, so both can act
            // in the same call.
            if (KeyInput.isPressed(131072)) {
                SniperMIDlet.gamePaused = false;
                state.setPhase((byte) 3);
                SniperMIDlet.updateTimer();
            }
        } else if (state.menuState == 1) {
            if (KeyInput.isPressed(65536)) {
                state.menuState = 0;
            } else if (keyStates[0]) {
                // scrollOffset is kept within -68..0, and each call moves it by 1 while the key
                // flag is held.
                state.scrollOffset++;
                if (state.scrollOffset > 0) {
                    state.scrollOffset = 0;
                }
            } else if (keyStates[1]) {
                state.scrollOffset--;
                if (state.scrollOffset < -68) {
                    state.scrollOffset = -68;
                }
            }
        } else if (state.menuState == 2) {
            // On the confirmation, 131072 returns to the list and 65536 quits the midlet.
            if (KeyInput.isPressed(131072)) {
                state.menuState = 0;
            } else if (KeyInput.isPressed(65536)) {
                midlet.quit();
            }
        }
    }

    /**
     * Only one of key flags 6, 4 and 5 is handled per call, in that priority. Pausing is checked
     * separately afterward, and only while the camera is free.
     */
    private final void handleActions() {
        if (keyStates[6]) {
            if (!isMoving()) {
                setTimedOut(true);
                setRedraw(true);
                player.startTransition();
            }
            releaseKey(6);
        } else if (keyStates[4]) {
            // Mode 2 is the only mode in which flag 4 fires. The shot is queued through
            // requestFire and taken later in update; in other modes flag 4 starts the same
            // transition as flag 6.
            if (player.getMode() == 2) {
                setTimedOut(true);
                if (!outOfAmmo) {
                    state.fireShot(currentTime);
                    requestFire();
                } else {
                    showMessage(ResourceLoader.getString(26), 1500L);
                }
            } else if (!isMoving()) {
                player.startTransition();
                setTimedOut(true);
                setRedraw(true);
            }
            releaseKey(4);
        } else if (keyStates[5]) {
            // Reload is refused while the quota is met, the camera is not free, or it is still
            // animating. Flag 5 is released only on this refusal path.
            if (quotaReached || !player.isFree() || player.isAnimating()) {
                releaseKey(5);
                return;
            } else {
                // A raised scope is lowered before the duck starts.
                if (player.isScopeRaised()) {
                    player.startTransition();
                }
                setTimedOut(true);
                setRedraw(true);
                requestReload();
            }
        }
        if (KeyInput.isPressed(65536) && player.isFree()) {
            state.pauseGame();
        }
    }

    /**
     * Only phases 0 and 3 have input handling; any other phase ignores keys.
     */
    public final void updateState() {
        switch (state.getPhase()) {
            case 0:
                updateMenu();
                break;
            case 3:
                handleActions();
                break;
        }
    }

    /**
     * Null frames leave null entries. Textures clamp on both axes, and FILTER_BASE_LEVEL with
     * FILTER_NEAREST means no mipmaps are used.
     */
    private static Texture2D[] createTextures(Image2D[] frames, int count) {
        Texture2D[] textures = new Texture2D[count];
        for (int i = 0; i < count; ++i) {
            if (frames[i] != null) {
                textures[i] = new Texture2D(frames[i]);
                textures[i].setBlending(Texture2D.FUNC_REPLACE);
                textures[i].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
                textures[i].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
            }
        }
        return textures;
    }

    private final void loadTextures() {
        // Built without pixel data, these 128×128 RGB images are mutable,
        // which the set() calls in loadTexture need. The two Texture2D objects are shared by every
        // level mesh and by the skybox.
        ResourceLoader.primaryTexture = new Texture2D(new Image2D(Image2D.RGB, 128, 128));
        ResourceLoader.secondaryTexture = new Texture2D(new Image2D(Image2D.RGB, 128, 128));
        // Thirteen slots indexed by asset kind. Slots 5 and 6 have no case and stay null. Each
        // count must not exceed the number of frames loadSpriteSheet returns for that sheet,
        // because createTextures indexes frames up to count - 1.
        textures = new Texture2D[13][];
        for (int i = 0; i < textures.length; i++) {
            switch (i) {
                case 0:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/innocent.png", 32, 64), 4);
                    break;

                case 1:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/terrorist1.png", 32, 64), 9);
                    break;

                case 2:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/terrorist2.png", 32, 64), 8);
                    break;

                case 3:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/terrorist3.png", 32, 64), 12);
                    break;

                case 4:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/explosion.png", 64, 64), 7);
                    break;

                case 7:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/pwrupLife.png", 32, 32), 1);
                    break;

                case 8:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/pwrupBullets.png", 32, 32), 1);
                    break;

                case 9:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/pwrupBoom.png", 32, 32), 1);
                    break;

                case 10:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/pwrupBulletProofVest.png", 32, 32), 1);
                    break;

                case 11:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/enemyfire.png", 8, 8), 3);
                    break;

                case 12:
                    textures[i] = createTextures(ResourceLoader.loadSpriteSheet("/x/sparkTexture.png", 8, 8), 3);
                    break;
            }
        }
    }

    /**
     * Drops alpha and returns red, green and blue. Each shift pair leaves one channel in the low 8
     * bits, which the byte cast keeps. Example: 0xFF336699 gives 0x33, 0x66 and 0x99, the last
     * stored as -103.
     */
    private static byte[] packPixel(int argb) {
        byte[] pixels = new byte[3];
        int r = (argb << 8) >> 24;
        int g = (argb << 16) >> 24;
        int b = (argb << 24) >> 24;
        pixels[0] = (byte) r;
        pixels[1] = (byte) g;
        pixels[2] = (byte) b;
        return pixels;
    }

    /**
     * Three bytes per pixel in the order given, which is the layout Image2D.RGB data takes. A
     * 128×128 image gives 49152 bytes.
     */
    private static byte[] packPixels(int[] argb) {
        byte[] pixels = new byte[argb.length * 3];
        for (int i = 0; i < argb.length; ++i) {
            byte[] pixel = packPixel(argb[i]);
            pixels[i * 3] = pixel[0];
            pixels[1 + i * 3] = pixel[1];
            pixels[2 + i * 3] = pixel[2];
        }
        return pixels;
    }

    /**
     * Copies a PNG into the mutable Image2D behind texture, so the image must fit the 128×128 target.
     * Any failure is printed and leaves the texture as it was. The stream is closed on both paths.
     */
    private void loadTexture(Texture2D texture, String resource) {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
        try {
            Image image = Image.createImage(in);

            // getRGB with the image width as scanlength fills argb row by row from the top-left
            // corner, matching the set call below.
            final int[] argb = new int[image.getWidth() * image.getHeight()];
            image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());

            final byte[] rgb = packPixels(argb);

            // The copy starts at the top-left of the texture image. An image too large for the
            // 128×128 target makes set throw, and the catch below handles it.
            texture.getImage().set(0, 0, image.getWidth(), image.getHeight(), rgb);

            in.close();
        } catch (Exception e) {
            try {
                in.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            System.out.println("Failed to create texture. Error: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Saves "stage#health#score" under "sniperOps", and only when SniperMIDlet.storyMode is set.
     * Example: stage 2, health 80, score 1500 gives "2#80#1500".
     */
    private void reportStage(int stage) {
        if(!SniperMIDlet.storyMode)
            return;
        
        SniperMIDlet.storeRecord("sniperOps",
                new StringBuffer().
                append(Integer.toString(stage)).append('#').
                append(Integer.toString(health)).append('#').
                append(Integer.toString(score)).
                toString()
                );
    }

    /**
     * Records are "score#accuracy" under "sniperOpsRecordStage" plus the stage number. An empty
     * load means no record exists yet, so one is written. Otherwise the record is replaced only if
     * the current accuracy is strictly higher; the score token is parsed but not compared.
     * Example: stored "4000#62.5" with a current accuracy of 70.0 gets overwritten.
     */
    private void checkStageRecord(int stage) {
        String recordKey = new StringBuffer().append("sniperOpsRecordStage").append(stage).toString();
        String recordData = SniperMIDlet.loadRecord(recordKey);
        if (recordData.equals("")) {
            saveStageRecord(stage);
        } else {
            try {
                Tokenizer tokenizer = new Tokenizer(recordData, '#');
                Integer.parseInt(tokenizer.nextToken());
                final float accuracy_record = Float.parseFloat(tokenizer.nextToken());
                if (GameScene.getAccuracy() > accuracy_record) {
                    saveStageRecord(stage);
                }
            } catch (Exception e) {
                // A record that fails to parse is left as it is.
            }
        }
    }

    private void saveStageRecord(int stage) {
        // Example: score 3200 and accuracy 75.0 on stage 2 store "3200#75.0" under
        // "sniperOpsRecordStage2".
        String recordData = new StringBuffer().append(Integer.toString(score)).append('#').append(Float.toString(getAccuracy())).toString();
        String recordKey = new StringBuffer().append("sniperOpsRecordStage").append(stage).toString();
        SniperMIDlet.storeRecord(recordKey, recordData);
    }

    public final boolean isDemo() {
        return demo;
    }
    
    public static boolean isReady(){
        return true;
    }

    public final boolean isTimedOut() {
        return timedOut;
    }

    /**
     * A repeated true is ignored and false always clears, so needsRedraw ends up equal to redraw.
     */
    public final void setRedraw(boolean redraw) {
        if (redraw && needsRedraw) {
            return;
        }
        needsRedraw = redraw;
    }

    public final void setTimedOut(boolean value) {
        if (value && timedOut) {
            return;
        }
        timedOut = value;
    }

    /**
     * Also true whenever SniperMIDlet.specialBullets is set, even without event 63.
     */
    public final boolean isReloadRequested() {
        return reloadRequested || SniperMIDlet.specialBullets;
    }

    public final boolean isBonusActive() {
        return bonusPending;
    }

    /**
     * The explosion and impact sprites share textures[4], and the spark uses textures[12]. Each
     * sprite is built on player.getRoot(), so createPlayer must run first, and each is added to
     * the world and left hidden by its play method.
     */
    private final void createExplosionSprite() {
        explosionSprite = new AnimatedSprite(textures[4],
                player.getRoot(), 15.0f, 1, false);
        world.addChild(explosionSprite.getMesh());
        playExplosion();
    }

    /**
     * Hides the sprite and sets its animation again. showExplosionAt or impactAt later position
     * it, make it visible and start it.
     */
    private final void playExplosion() {
        explosionSprite.setActive(false);
        explosionSprite.setAnimation(0, 7, false, 50);
    }

    private final void createImpactSprite() {
        impactSprite = new AnimatedSprite(textures[4],
                player.getRoot(), 15.0f, 1, false);
        world.addChild(impactSprite.getMesh());
        playImpact();
    }

    private final void playImpact() {
        impactSprite.setActive(false);
        impactSprite.setAnimation(0, 7, false, 50);
    }

    private final void createSparkSprite() {
        sparkSprite = new AnimatedSprite(textures[12],
                player.getRoot(), 3.0f, 1, false);
        world.addChild(sparkSprite.getMesh());
        playSpark();
    }

    private final void playSpark() {
        sparkSprite.setActive(false);
        sparkSprite.setAnimation(0, 3, false, 50);
    }

    /**
     * A random angle and a radius of 0–30 give a point around (120, 112). Example: angle 90 and
     * radius 30 give (120, 142).
     */
    private void randomizeCrosshair() {
        int angle = MathUtil.randomInt(0, 359);
        int radius = MathUtil.randomInt(0, 30);
        crosshairX = (int) (120 + (Math.cos(Math.toRadians(angle)) * radius));
        crosshairY = (int) (112 + (Math.sin(Math.toRadians(angle)) * radius));
    }

    public final int getCrosshairX() {
        return crosshairX;
    }

    public final int getCrosshairY() {
        return crosshairY;
    }

    /**
     * Called once per load with the wave-0 count, so the number of targets stays fixed for the
     * whole stage. Each target gets its own array index.
     */
    private void createTargets() {
        int count = waveTargetCounts[stageIndex][waveIndex];
        targetArray = new Target[count];
        for (int i = 0; i < count; i++) {
            targetArray[i] = new Target(i, this);
        }
        activeTargets = new NodeChain(targetArray);
    }

    public final boolean isPlayerHurt() {
        return playerHurt;
    }

    /**
     * Scene references are dropped first. The target chain is then walked through getParent links,
     * releasing each target, and is cleared last because the walk starts from it.
     */
    public final void release() {
        player = null;
        targetArray = null;
        meshes = null;
        impactSprite = null;
        sparkSprite = null;
        world = null;
        message = null;
        introText = null;
        midlet = null;
        loadingScreen = null;
        state = null;

        for (Target cur = (Target) activeTargets.getCursor(); cur != null; cur = (Target) cur.getParent()) {
            cur.release();
        }
        activeTargets = null;
        SniperMIDlet.gcPause();
    }

    /**
     * The hit point is measured from the sprite's top-left corner and scaled to the 32×64 zone
     * grid. The result is a zone id 0–5, a head id of 10 or more, or -1.
     */
    private final int hitTest(float x, float y, float width, float height, float ax, float ay, int variant, int targetIndex) {
        int[][] zones;

        // ax is the sprite's minimum X and ay its maximum Y, so these are the distances from the
        // left edge and down from the top edge.
        x = Math.abs(x - ax);
        y = Math.abs(ay - y);

        // Example: width 2 and height 4 with a hit 0.75 right of the corner and 0.75 below it give
        // nx = 0.75·32/2 = 12 and ny = 0.75·64/4 = 12. That point overlaps zone 0 {10, 10, 7, 7}
        // of hitZonesType50, so the result is 0.
        float nx = x * 32.0f / width;
        float ny = y * 64.0f / height;

        switch (variant) {
            case 50:
                zones = hitZonesType50;
                break;
            case 51:
                zones = hitZonesType51;
                break;
            case 52:
                zones = hitZonesType52;
                break;
            case 53:
                zones = hitZonesType53;
                break;
            // Variants outside 50–53, such as 60–63, return -1 without any lookup.
            default:
                return -1;
        }

        // Head zones are tried before the body table only for variant 53 when isAltMode()
        // is true. A point inside both therefore reports 10 or more, which handleHit turns into a
        // penalty instead of a score.
        if (targetArray[targetIndex].isAltMode() && variant == 53) {
            for (int i = 0; i < 6; ++i) {
                if (overlaps((int) nx, (int) ny, 1, 1, headZones[i][0],
                        headZones[i][1], headZones[i][2], headZones[i][3])) {
                    return i + 10;
                }
            }
        }

        // Zones are tried from 0 to 5 and the first overlap wins, so where rows overlap the lower
        // zone id is reported.
        for (int i = 0; i < 6; ++i) {
            if (overlaps((int) nx, (int) ny, 1, 1, zones[i][0],
                    zones[i][1], zones[i][2], zones[i][3])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true while less than 1500 ms have passed since markHitTime; after that it sets
     * timedOut and returns false. Example: a hit at 4000 gives true at 5499 and false at 5500.
     */
    public final boolean checkTimeout() {
        if ((GameScene.currentTime - lastEventTime) >= 1500) {
            timedOut = true;
            return false;
        }
        return true;
    }

    public final int getLastHitZone() {
        return lastHitZone;
    }

    private final void markHitTime() {
        lastEventTime = GameScene.currentTime;
    }

    /**
     * The health ratio is the interpolation factor, but each lerp has equal ends. With linear
     * interpolation the pair passed to applySway is therefore {2000, 0.05} at any health.
     */
    private float[] randomSpread() {
        float[] offsets = new float[2];
        float scale = health * 1.0f / 100.0f;
        float xRange = MathUtil.lerp(2000.0f, 2000.0f, scale);
        float yRange = MathUtil.lerp(0.05f, 0.05f, scale);
        offsets[0] = xRange;
        offsets[1] = yRange;
        return offsets;
    }

    /**
     * The order matters: initState sets stageIndex before the camera and targets read it, and the
     * sprites need the camera root. Each advance moves the loading screen one step. The score
     * argument is not used, because initState sets score to 0.
     */
    private void loadLevel(int level, int wave, int health, int score) {
        initState(level, wave, health);
        loadingScreen.advance();
        setupScene(world);
        loadingScreen.advance();
        createPlayer();
        loadingScreen.advance();
        createTargets();
        loadingScreen.advance();
        loadingScreen.advance();
        loadingScreen.advance();
        // Stages 0 and 1 use "/x/001.png", and stages 2 and 3 use "/x/002.png". The mesh file
        // number is level + 1.
        String texName = "/x/00" + String.valueOf((stageIndex / 2) + 1) + ".png";
        loadTexture(ResourceLoader.primaryTexture, texName);
        loadLevelMeshes(world, "/x/mesh_level_" + String.valueOf(level + 1) + ".m3g");
        loadingScreen.advance();
        loadingScreen.advance();
        createSprites();
        System.gc();
    }

    private void createSprites() {
        createExplosionSprite();
        createImpactSprite();
        createSparkSprite();
    }

    /**
     * Loads no level meshes or level texture; only the skybox, light, camera, targets and sprites
     * are built.
     */
    private void loadDemoLevel(int level) {
        initState(level, 0, 0);
        loadingScreen.advance();
        loadingScreen.advance();
        loadingScreen.advance();
        loadingScreen.advance();
        createPlayer();
        loadingScreen.advance();
        createTargets();
        setupScene(world);
        loadingScreen.advance();
        loadingScreen.advance();
        loadingScreen.advance();
        createSprites();
    }

    /**
     * stageIndex and waveIndex are assigned before resetWaveState, which reads the quota table
     * with them.
     */
    private void initState(int level, int wave, int health) {
        this.health = health;
        this.score = 0;
        stageIndex = level;
        blinkCount = 2;
        waveIndex = wave;
        spawnSlot = -1;
        levelComplete = false;
        gameOver = false;
        specialPhase = false;
        initialBurst = true;
        playerHurt = false;
        showTitle = true;
        bonusPending = false;
        specialFired = false;
        targetPinned = false;
        targetHit = false;
        introActive = false;
        ammo = 6;
        resetCounters();
        resetWaveState();
    }

    /**
     * Example: stage 0, wave 0 sets quotaHits to 8, with no hits made and no hostiles live.
     */
    private final void resetWaveState() {
        quotaHits = waveHitQuotas[stageIndex][waveIndex];
        hitsMade = 0;
        hostileCount = 0;
        waveFinished = false;
        quotaReached = false;
    }

    public final String getIntroText() {
        return introText;
    }

    /**
     * Steps advance on elapsed time since the step began: 0 to 1 after 3000 ms with string 78,
     * then 1 to 2 after 3000 ms with the stage's string 74 + stageIndex. Step 2 moves to 4 after
     * 6000 ms, showing string 80 for 3000 ms and clearing the text. Step 4 ends the intro after
     * 3000 ms.
     */
    private final void updateIntro() {
        long elapsed = currentTime - introTime;
        switch (introStep) {
            case 0:
                if (elapsed > 3000L) {
                    introTime = currentTime;
                    introStep = 1;
                    introText = ResourceLoader.getString(78);
                }
                break;

            case 1:
                if (elapsed > 3000L) {
                    introTime = currentTime;
                    introStep = 2;
                    introText = ResourceLoader.getString(74 + stageIndex);
                }
                break;

            case 2:
                if (elapsed > 6000L) {
                    introTime = currentTime;
                    introStep = 4;
                    showMessage(ResourceLoader.getString(80), 3000L);
                    introText = null;
                }
                break;

            case 3:
                if (elapsed > 3000L) {
                    introTime = currentTime;
                    introStep = 4;
                    showMessage(ResourceLoader.getString(80), 3000L);
                }
                break;

            case 4:
                if (elapsed > 3000L) {
                    introActive = false;
                }
                break;
        }
    }

    public final boolean isIntroActive() {
        return introActive;
    }

    public final byte getIntroStep() {
        return introStep;
    }

    public final boolean isSpecialPhase() {
        return specialPhase;
    }

    /**
     * For waves 1 and 2 the camera follows path waveIndex - 1 and the quota is reset for the new
     * wave. At 3 the stage record is checked and progress is stored when SniperMIDlet.storyMode is
     * set. levelComplete then stops further updates.
     */
    private final void advanceWave() {
        if (waveIndex < 3) {
            if (player.isScopeRaised()) {
                player.startTransition();
            }
            player.startPath();
            // The path index is waveIndex - 1, so wave 1 follows path 0 and wave 2 follows path 1.
            player.selectPath(stageIndex, waveIndex - 1);
            resetWaveState();
        } else if (waveIndex == 3) {
            player.resetToDefault();
            checkStageRecord(stageIndex);
            // Example: after stage 3, next is 0, and "0#100#0" is stored so the next run starts
            // fresh. Any other stage stores next#health#score through reportStage.
            final int next = (stageIndex + 1) % 4;
            if(SniperMIDlet.storyMode){
                SniperMIDlet.setOpsLevel(next);
                SniperMIDlet.setSavedHealth(health);
                SniperMIDlet.setSavedScore(score);
                if(next == 0){
                    SniperMIDlet.storeRecord("sniperOps",
                    new StringBuffer().
                    append(Integer.toString(next)).append('#').
                    append(Integer.toString(100)).append('#').
                    append(Integer.toString(0)).
                    toString()
                    );
                }
                else
                    reportStage(next);
                SniperMIDlet.unlockNext();
            }
            // messageDuration still holds the length of the wave-end message shown just before, so
            // the completion text lasts as long as that message.
            showMessage(ResourceLoader.getString(30),
                    messageDuration);
            levelComplete = true;
        } else {
            return;
        }
        // Both flags are assigned directly here rather than through setRedraw and setTimedOut.
        needsRedraw = true;
        timedOut = true;
    }

    /**
     * A hit is ignored while the quota is met, the camera is travelling, or the wave is finished.
     * Otherwise it counts toward the quota and frees one hostile allowance.
     */
    private final void registerHit() {
        if (quotaReached || !player.isFree() || waveFinished) {
            return;
        }
        hitsMade++;
        adjustHostileCount(-1);
    }

    public final boolean isLevelComplete() {
        return levelComplete;
    }

    public final boolean isGameOver() {
        return gameOver;
    }

    private void resetCounters() {
        missCount = 0;
        hitCount = 0;
        headshotCount = 0;
        accuracy = 0.0f;
    }

    private static void countMiss() {
        missCount++;
    }

    private static void countHit() {
        hitCount++;
    }

    private static void countHeadshot() {
        headshotCount++;
    }

    /**
     * Negative values are penalties, and the total is clamped at 0. Example: 300 - 500 leaves 0.
     */
    private void addScore(int val) {
        score += val;
        if (score < 0) {
            score = 0;
        }
        setRedraw(true);
    }

    public final World getWorld() {
        return world;
    }

    public final int getAmmo() {
        return ammo;
    }

    public final int getScore() {
        return score;
    }

    public final int getHealth() {
        return health;
    }

    /**
     * Example: a message shown at 10000 for 1500 ms is returned through 11500 and is null from
     * 11501.
     */
    public final String getMessage() {
        if ((currentTime - messageStart) > messageDuration) {
            return null;
        }
        return message;
    }

    private void showMessage(String msg, long timeout) {
        messageStart = currentTime;
        messageDuration = timeout;
        message = msg;
    }

    public final SceneCamera getPlayer() {
        return player;
    }

    /**
     * The camera gets a 240×224 size, the stage and wave for its paths, and the demo flag. It
     * becomes the world's active camera.
     */
    private void createPlayer() {
        player = new SceneCamera(240, 224,
                stageIndex, waveIndex, demo);
        world.addChild(player.getRoot());
        world.setActiveCamera(player.getCamera());
    }

    /**
     * The skybox is mesh id 16 from skybox.m3g, turned -90° about X, textured with the secondary
     * texture, and drawn with REPLACE blending and no alpha writes. A white ambient light at full
     * intensity lights the scene.
     */
    private final void setupScene(Group root) {
        
        skybox = loadMesh("/x/skybox.m3g", 16);
        skybox.postRotate(-90.0f, 1.0f, 0.0f, 0.0f);

        loadTexture(ResourceLoader.secondaryTexture, "/x/yg2.png");

        skybox.getAppearance(0).setTexture(0, ResourceLoader.secondaryTexture);
        skybox.getAppearance(0).getCompositingMode().setBlending(CompositingMode.REPLACE);
        skybox.getAppearance(0).getCompositingMode().setAlphaWriteEnable(false);
        
        root.addChild(skybox);

        Light light = new Light();
        light.setMode(Light.AMBIENT);
        light.setIntensity(1.0f);
        light.setColor(0xFFFFFFFF);
        root.addChild(light);
        
        System.gc();
    }

    /**
     * Only Worlds inside the file are read. Every appearance of each child Mesh, or of the first
     * child of a Group, gets perspective correction, back-face culling, REPLACE blending and
     * primaryTexture on unit 0, and then a duplicate of the child is added to root.
     */
    private static void loadLevelMeshes(Group root, String modelName) {

        Object3D[] models = null;
        try {
            models = Loader.load(modelName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int j = models.length - 1; j >= 0; --j) {
            if (models[j] instanceof World) {
                for (int c = 0; c < ((World) models[j]).getChildCount(); ++c) {
                    Object3D child = ((World) models[j]).getChild(c);

                    if (child instanceof Mesh) {
                        int index = 0;
                        Appearance appearance;

                        // walks the appearances until the index runs past the last one, then adds a copy
                        try {
                            // The loop has no exit of its own. It ends only when getAppearance
                            // runs past the last index or a cast throws, and the catch then adds
                            // the child.
                            while (true) {
                                if ((appearance = ((Mesh) child).getAppearance(index++)) != null) {
                                    PolygonMode pMode = appearance.getPolygonMode();
                                    pMode.setPerspectiveCorrectionEnable(true);
                                    pMode.setCulling(PolygonMode.CULL_BACK);
                                    appearance.getCompositingMode().setBlending(CompositingMode.REPLACE);
                                    appearance.setTexture(0, ResourceLoader.primaryTexture);
                                }
                            }

                        } catch (Exception e) {
                            root.addChild((Mesh) child.duplicate());
                        }
                    } else if (child instanceof Group) {
                        int index = 0;
                        Appearance appearance;

                        try {
                            while (true) {
                                if ((appearance = ((Mesh) ((Group) child).getChild(0)).getAppearance(index++)) != null) {
                                    PolygonMode pMode = appearance.getPolygonMode();
                                    pMode.setPerspectiveCorrectionEnable(true);
                                    pMode.setCulling(PolygonMode.CULL_BACK);
                                    appearance.getCompositingMode().setBlending(CompositingMode.REPLACE);
                                    appearance.setTexture(0, ResourceLoader.primaryTexture);
                                }
                            }
                        } catch (Exception e) {
                            root.addChild((Group) child.duplicate());
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans from the last loaded object and returns from the first World met: a duplicate of the
     * object with meshID if that object is a Mesh, and null otherwise.
     */
    private static Mesh loadMesh(String modelName, int meshID) {
        Object3D[] models = null;
        try {
            models = Loader.load(modelName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int j = models.length - 1; j >= 0; --j) {
            if (models[j] instanceof World) {
                Object3D object = ((World) models[j]).find(meshID);
                return (object instanceof Mesh) ? (Mesh) object.duplicate() : null;
            }
        }

        return null;
    }

    /**
     * Casts a ray along the camera's forward vector from its position, with scope -1 so every node
     * can be picked. Only a hit reaches handleHit; a ray that meets nothing counts no miss.
     */
    private final void pickTarget(final SceneCamera player) {

        player.startShake();

        RayIntersection ri = new RayIntersection();
        float[] position = player.getPosition();
        float[] direction = player.getForwardVector();

        if (world.pick(-1, position[0], position[1], position[2],
                direction[0], direction[1], direction[2], ri)) {
            handleHit(ri);
        }
    }

    /**
     * Same ray as pickTarget, but with no shake and no scoring. It only classifies what lies under
     * the aim and updates the stored hit point.
     */
    private int pickZone(final SceneCamera player) {
        RayIntersection ri = new RayIntersection();
        float[] position = player.getPosition();
        float[] direction = player.getForwardVector();

        if (world.pick(-1, position[0], position[1], position[2],
                direction[0], direction[1], direction[2], ri)) {
            return classifyHit(ri);
        }
        return -1;
    }

    /**
     * amount is added to health: negative values hurt, positive ones heal (event 60 passes 20), and
     * there is no upper bound here. At zero or below the game ends, after a camera in transition
     * is reset.
     */
    private final void damagePlayer(int amount) {
        setRedraw(true);
        health += amount;
        if (health <= 0) {
            if (player.isScopeRaised()) {
                player.resetToDefault();
            }
            gameOver = true;
        }
    }

    /**
     * Refills the clip to 6, clears reloadRequested and outOfAmmo, and raises timedOut.
     */
    private final void reloadAmmo() {
        ammo = 6;
        if (reloadRequested) {
            reloadRequested = false;
        }
        outOfAmmo = false;
        setTimedOut(true);
    }

    /**
     * With SniperMIDlet.infiniteAmmo set, ammo is left untouched. With SniperMIDlet.running set, ammo
     * refills at zero, so outOfAmmo is never set. Otherwise reaching 0 blocks firing until
     * reloadAmmo, and a pending reloadRequested is dropped unless SniperMIDlet.specialBullets is set.
     */
    private void updateAmmo() {
        if (SniperMIDlet.infiniteAmmo) {
            return;
        }
        // Example with SniperMIDlet.running unset: ammo 1 becomes 0 and outOfAmmo is set. That
        // shot still fires, because update calls pickTarget after updateAmmo.
        if (ammo > 0) {
            ammo--;
        }
        if (ammo == 0) {
            if (SniperMIDlet.running) {
                ammo = 6;
            } else {
                outOfAmmo = true;
                if (reloadRequested && !SniperMIDlet.specialBullets) {
                    reloadRequested = false;
                }
            }
        } else {
            outOfAmmo = false;
        }
        setRedraw(true);
    }

    /**
     * Only queues the reload. update calls reloadAmmo later in the same call, after any shot,
     * while the camera starts its duck.
     */
    private void requestReload() {
        reloadPending = true;
        player.startDuck();
    }

    /**
     * Places the explosion on the target and sets targetHit, which lets updateExplosion blink
     * before resolving hits.
     */
    private void showExplosionAt(Target target) {
        explosionSprite.setPosition(target.getPosition().getX(),
                target.getPosition().getY(), target.getPosition().getZ());
        explosionSprite.setActive(true);
        explosionSprite.setPlaying(true);
        targetHit = true;
    }

    /**
     * True exactly while the camera reports an animation, which blocks scope changes and damage.
     */
    public final boolean isMoving() {
        if (player.isAnimating()) {
            return true;
        }
        return false;
    }

    public static int getOrigin() {
        return 0x0;
    }

    /**
     * Maps camera progress to an angle. Ducking runs from 272 at progress 0 to 92 at 1, and
     * returning runs from 92 to 272. Holding stays at 92; any other state gives 0.
     */
    public final int getAngleOffset() {
        int offset = 0;
        if (player.isDucking()) {
            // Example: ducking at progress 0.5 gives 272 - 90 = 182, and returning at 0.5 gives 92
            // + 90 = 182.
            offset = 272 + (int) (player.getProgress() * -180);
        } else if (player.isReturning()) {
            offset = 92 + (int) (player.getProgress() * 180);
        } else if (player.isHolding()) {
            offset = 92 + (int) (player.getProgress() * 0);
        }
        return offset;
    }

    private void requestFire() {
        fireRequested = true;
    }

    /**
     * Rerolls while the slot is taken or equals lastSpawnSlot. The length is 10 and no wave count
     * in the table reaches 10, so the slot freed most recently is always skipped.
     */
    private final int pickSpawnSlot() {
        int length = slotOccupied.length;
        do {
            spawnSlot = MathUtil.randomInt(0, length - 1);
        } while (slotOccupied[spawnSlot] || (length != waveTargetCounts[stageIndex][waveIndex] && lastSpawnSlot == spawnSlot));
        slotOccupied[spawnSlot] = true;
        return spawnSlot;
    }

    /**
     * A roll of 1 or 2 gives type 2, whose variants 60–63 trigger handleEvent when shot; any other
     * roll gives type 1.
     */
    private static int pickTargetType() {
        int roll = MathUtil.randomInt(1, 10);
        if (roll <= 2) {
            return 2;
        }
        return 1;
    }

    /**
     * Type 1 maps to the body-zone variants 50–53 and type 2 to the event variants 60–63. Any
     * other type gives -1.
     */
    private static int pickVariant(int type) {
        switch (type) {
            case 1:
                return MathUtil.randomInt(50, 53);
            case 2:
                return MathUtil.randomInt(60, 63);
            default:
                return -1;
        }
    }

    /**
     * Only type-1 variants 51, 52 and 53 count toward hostileCount; variant 50 spawns without that
     * limit.
     */
    private static boolean isHostileTarget(int type, int variant) {
        if (type != 1) {
            return false;
        }
        switch (variant) {
            case 51:
            case 52:
            case 53:
                return true;
        }
        return false;
    }

    /**
     * Each point (x, y, z) becomes (x, z, -y), a -90° turn about X. Example: (1, 2, 3) becomes (1,
     * 3, -2). The static table changes in place, so every call adds another turn.
     */
    public static void rotateTargets() {
        for (int s = 0; s < targetPositions.length; ++s) {
            for (int v = 0; v < targetPositions[s].length; ++v) {
                for (int j = 0; j < targetPositions[s][v].length; ++j) {
                    final float y = targetPositions[s][v][j].getY();
                    final float z = targetPositions[s][v][j].getZ();
                    targetPositions[s][v][j].setY(z);
                    targetPositions[s][v][j].setZ(-y);
                }
            }
        }
    }

    /**
     * hostileCount never goes below 0.
     */
    private final void adjustHostileCount(int count) {
        hostileCount += count;
        if (hostileCount < 0) {
            hostileCount = 0;
        }
    }

    /**
     * Drains idle targets from the chain head. The first pass after initState (initialBurst)
     * spawns every target and ignores the canSpawnHostile limit. Later passes stop at a 51–53 variant once
     * canSpawnHostile is false. In the special phase a single kind-3 target is spawned, once.
     */
    private void spawnTargets() {

        // Targets are taken from the head of the chain until it is empty or a branch below returns
        // early.
        for (Target target; (target = pollTarget()) != null;) {
            if (specialPhase) {
                if (!specialFired) {
                    // The special target is kind 3 with variant 30 + stageIndex, spawned at the
                    // origin with slot 0. It follows the stage's keyframe path, and it plays back
                    // and forth only on stage 2.
                    target.spawn(3, 30 + stageIndex, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, player.getRoot(), world, 0);
                    target.setPath(Actor.keyframeTable[stageIndex], burstSizes[stageIndex]);
                    target.updateIntervals(GameScene.currentTime);
                    target.setPingPong(stageIndex == 2 ? true : false);

                    specialFired = true;
                    return;
                }
                return;
            }
            int slot = pickSpawnSlot();
            Vector3 pos = targetPositions[stageIndex][waveIndex][slot];
            int type, variant;
            // Type-2 targets are raised 1.5 units above their spawn point.
            float lift = 0.0f;
            type = pickTargetType();
            if (type == 2) {
                lift = 1.5f;
            }
            variant = pickVariant(type);
            if (initialBurst) {
                target.spawn(type, variant, pos.getX(), pos.getY() + lift,
                        pos.getZ(), 1.0f, 0.0f, player.getRoot(), world, slot);
                target.begin(GameScene.currentTime);
                if (isHostileTarget(type, variant)) {
                    adjustHostileCount(1);
                }
            } else if (isHostileTarget(type, variant)) {
                if (!canSpawnHostile()) {
                    // The target waits in the chain again and its slot is freed.
                    slotOccupied[slot] = false;
                    addTarget(target);
                    return;
                }
                target.spawn(type, variant, pos.getX(), pos.getY() + lift,
                        pos.getZ(), 1.0f, 0.0f, player.getRoot(), world, slot);
                target.begin(GameScene.currentTime);
                adjustHostileCount(1);
            } else {
                target.spawn(type, variant, pos.getX(), pos.getY() + lift,
                        pos.getZ(), 1.0f, 0.0f, player.getRoot(), world, slot);
                target.begin(GameScene.currentTime);
            }
            // Stores the slot in the target so that updateTargets can free it through getState.
            target.setState(slot);
        }
        // Cleared only after the chain has been drained in full. An early return above leaves the
        // flag set for the next pass.
        if (initialBurst) {
            initialBurst = false;
        }
    }

    /**
     * A target whose isActive() is false has finished. Its slot is freed and remembered,
     * so pickSpawnSlot will not reuse it straight away, and the target goes back into the chain
     * for spawnTargets to poll.
     */
    private void updateTargets() {
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            if (!t.isActive()) {
                int slot = t.getState();
                lastSpawnSlot = slot;
                slotOccupied[slot] = false;
                t.hideMeshes();
                switch (t.getKind()) {
                    case 1:
                    case 2:
                        t.stopAnimation();
                        break;
                }
                addTarget(t);
            }
        }
    }

    /**
     * The order matters: finished targets are recycled before spawning, so their slots and chain
     * places can be reused in the same update. Enemy fire is checked before animations advance.
     */
    private void updateWave() {
        if (levelComplete) {
            showMessage(ResourceLoader.getString(30), 1500L);
            return;
        }
        updateTargets();
        // Spawning stops for every type once canSpawnHostile is false, so non-hostile targets also
        // wait until a hit frees room.
        if (canSpawnHostile() && (!quotaReached && player.isFree() && !waveFinished)) {
            spawnTargets();
        }
        checkPlayerHit();
        if (specialPhase && !targetPinned) {
            updateSpecialPhase();
        }
        updateAnimations();
    }

    /**
     * Caps the number of live 51–53 variants at the hits still missing. Example: a quota of 8 with
     * 6 hits made allows 2. Spawning one adds 1 through adjustHostileCount, and registerHit takes 1 back.
     */
    private boolean canSpawnHostile() {
        if (hostileCount < (quotaHits - hitsMade)) {
            return true;
        }
        return false;
    }

    /**
     * For kind-1 targets whose animation has finished, phase 3 starts a retreat and phase 2 goes
     * back to the firing frame.
     */
    private final void updateAnimations() {
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            switch (t.getKind()) {
                case 1:
                    t.getAnimator().update();
                    if (t.getAnimator().isFinished()) {
                        switch (t.getPhase()) {
                            case 3:
                                t.setRetreating(true);
                                break;
                            case 2:
                                t.showFiringFrame();
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Only kind-3 targets are advanced here. update calls this through updateWave while
     * specialPhase is set and no target is pinned.
     */
    private final void updateSpecialPhase() {
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            switch (t.getKind()) {
                case 3:
                    t.update();
                    break;
            }
        }
    }

    /**
     * A true tick() costs 7 to 12 health. It does not while the player is already hurt, moving,
     * SniperMIDlet.godMode is set, or bonusPending is set. bonusPending absorbs the hit and is
     * cleared, but only while the camera is still. After a hit the player cannot be hurt again for
     * 2000 ms.
     */
    private final void checkPlayerHit() {
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            if (t.tick(player.getCamera(), player.copyTransform())) {
                if (playerHurt || isMoving() || bonusPending || SniperMIDlet.godMode) {
                    if (bonusPending && !isMoving()) {
                        showMessage(ResourceLoader.getString(64), 1500L);
                        bonusPending = false;
                        needsRedraw = true;
                    }
                } else {
                    // Example: health 100 and a roll of 9 leave 91, and the crosshair is
                    // scattered.
                    int trauma = -MathUtil.randomInt(7, 12);
                    damagePlayer(trauma);
                    randomizeCrosshair();
                    hurtTime = currentTime;
                    playerHurt = true;
                }
            }
        }
        // Example: a hit at 5000 clears playerHurt on the first update after 7000.
        if (playerHurt) {
            long elapsed = currentTime - hurtTime;
            if (elapsed > 2000L) {
                playerHurt = false;
            }
        }
    }

    /**
     * Each target draws itself with the active camera, a copy of its transform, and whether the
     * scope is raised.
     */
    public final void render(Graphics graphics) {
        boolean aiming = player.isScopeRaised();
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            t.draw(graphics, player.getCamera(), player.copyTransform(), aiming);
        }
    }

    /**
     * Every target whose isMoving() is true is hit at once, each adding one quota hit and 100
     * points.
     */
    private final void impactAt(float x, float y, float z) {
        explosionSprite.setPosition(x, y, z);
        explosionSprite.setActive(true);
        explosionSprite.setPlaying(true);
        Target t = (Target) activeTargets.getCursor();
        while (t != null) {
            if (t.isMoving()) {
                t.releaseAll();
                registerHit();
                addScore(100);
            }
            t = (Target) t.getParent();
        }
    }

    /**
     * Runs once a pinned explosion has finished blinking. It releases every target whose
     * isMoving() is true, and kind-3 targets also hide all their meshes.
     */
    private final void resolveHits() {
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            if (t.isMoving()) {
                t.releaseAll();
                if (t.getKind() == 3) {
                    t.hideAllMeshes();
                }
            }
        }
    }

    /**
     * A finished explosion without both targetPinned and targetHit is just hidden and re-armed. A
     * pinned hit is re-shown while blinkCount lasts, then hidden and resolved through resolveHits.
     * blinkCount is not restored, so only the first pinned explosion of a load blinks.
     */
    private final void updateExplosion() {
        explosionSprite.update();
        if (explosionSprite.isFinished()) {
            if (!targetPinned || !targetHit) {
                explosionSprite.setActive(false);
                explosionSprite.setAnimation(0, 7, false, 100);
                return;
            }
            if (blinkCount > 0) {
                explosionSprite.setActive(true);
                --blinkCount;
                return;
            }
            targetHit = false;
            explosionSprite.setActive(false);
            explosionSprite.setAnimation(0, 7, false, 100);
            resolveHits();
        }
    }

    /**
     * The impact and spark sprites hide themselves as soon as their animation finishes, with no
     * blinking.
     */
    private final void updateImpactSprite() {
        impactSprite.update();
        if (impactSprite.isFinished()) {
            impactSprite.setActive(false);
        }
    }

    private final void updateSparkSprite() {
        sparkSprite.update();
        if (sparkSprite.isFinished()) {
            sparkSprite.setActive(false);
        }
    }

    /**
     * Handles the type-2 variants 60–63. 60 adds 20 health through damagePlayer. 61 explodes at
     * the point and scores every target whose isMoving() is true. 62 arms bonusPending. 63
     * refills ammo to 6 and sets reloadRequested.
     */
    private final void handleEvent(int evt, float x, float y, float z) {
        // Any event raises timedOut first. Variants outside 60–63 do nothing else.
        setTimedOut(true);
        switch (evt) {
            case 60:
                showMessage(ResourceLoader.getString(62), 1500L);
                damagePlayer(20);
                break;

            case 61:
                showMessage(ResourceLoader.getString(60), 1500L);
                impactAt(x, y, z);
                break;

            case 62:
                bonusPending = true;
                showMessage(ResourceLoader.getString(63), 1500L);
                break;

            case 63:
                reloadRequested = true;
                ammo = 6;
                showMessage(ResourceLoader.getString(61), 1500L);
                break;
        }
    }

    /**
     * Computes the hit point as position plus direction times distance. Example: position (0, 0,
     * 0), direction (0, 0, -1) and distance 150 give (0, 0, -150). The user object on the mesh
     * decides the result.
     */
    private int classifyHit(final RayIntersection ri) {
        Object3D node = ri.getIntersected();
        if (node instanceof Mesh) {
            Object userData = node.getUserObject();
            hitDistance = ri.getDistance();
            final float[] pos = player.getPosition();
            final float[] dir = player.getForwardVector();
            hitX = pos[0] + (dir[0] * hitDistance);
            hitY = pos[1] + (dir[1] * hitDistance);
            hitZ = pos[2] + (dir[2] * hitDistance);
            if (userData instanceof HitCounter) {
                return 0;
            }
            if (userData instanceof TickCounter) {
                return 1;
            }
            if (userData instanceof TimedEffect) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * The user object on the picked mesh chooses the branch: HitCounter for scored body zones,
     * TickCounter for event targets, TimedEffect for lockable parts. Any other mesh is a miss with
     * a spark, and anything that is not a mesh is a miss.
     */
    private final void handleHit(RayIntersection ri) {

        boolean resetRequested = false;
        int zoneId;
        Object3D node = ri.getIntersected();
        if (node instanceof Mesh) {
            zoneId = -1;
            Object userData = node.getUserObject();
            hitDistance = ri.getDistance();
            final float[] pos = player.getPosition();
            final float[] dir = player.getForwardVector();
            hitX = pos[0] + (dir[0] * hitDistance);
            hitY = pos[1] + (dir[1] * hitDistance);
            hitZ = pos[2] + (dir[2] * hitDistance);
            if (userData instanceof HitCounter) {
                HitCounter counter = (HitCounter) userData;
                int index = counter.getOwnerId();

                // The bounds of part 0 give the sprite's width and height, and its min X and max Y
                // are the top-left corner that hitTest measures from.
                float miny = targetArray[index].getPart(0).getMin().getY();
                float maxy = targetArray[index].getPart(0).getMax().getY();
                float sizey = Math.abs(maxy - miny);

                float minx = targetArray[index].getPart(0).getMin().getX();
                float maxx = targetArray[index].getPart(0).getMax().getX();
                float sizex = Math.abs(maxx - minx);

                zoneId = hitTest(hitX, hitY, sizex,
                        sizey, targetArray[index].getPart(0).getMin().getX(),
                        targetArray[index].getPart(0).getMax().getY(),
                        targetArray[index].getVariant(), index);


                // Shots on a target in phase 3 are dropped without counting a hit or a miss.
                if (targetArray[index].getPhase() == 3) {
                    return;
                }

                // If isMoving() reports false, the shot costs 500 points and a miss before
                // any zone is looked at.
                if (!targetArray[index].isMoving()) {
                    countMiss();
                    addScore(-500);
                    showMessage(ResourceLoader.getString(72),
                            1500L);
                    targetArray[index].playDeathAnimation();
                    return;
                }

                // Zone 0 scores 500 and counts a headshot, zone 1 scores 250, and zones 2–5 score
                // 100. Each scored zone shows its points, marks the hit time, and counts a hit.
                switch (zoneId) {
                    case 0:
                        lastHitZone = zoneId;
                        addScore(500);
                        countHeadshot();
                        // While a reload is requested, or SniperMIDlet.specialBullets is set, consumeHit
                        // is skipped and resetRequested stays false. Any body hit then finishes
                        // the target at once below.
                        resetRequested = reloadRequested || SniperMIDlet.specialBullets
                                ? false : counter.consumeHit(lastHitZone);
                        showMessage(ResourceLoader.getString(27), 1500L);
                        markHitTime();
                        countHit();
                        break;

                    case 1:
                        lastHitZone = zoneId;
                        addScore(250);
                        resetRequested = reloadRequested || SniperMIDlet.specialBullets
                                ? false : counter.consumeHit(lastHitZone);
                        showMessage("250", 1500L);
                        markHitTime();
                        countHit();
                        break;

                    case 2:
                        lastHitZone = zoneId;
                        addScore(100);
                        resetRequested = reloadRequested || SniperMIDlet.specialBullets
                                ? false : counter.consumeHit(lastHitZone);
                        showMessage("100", 1500L);
                        markHitTime();
                        countHit();
                        break;

                    case 3:
                        lastHitZone = zoneId;
                        addScore(100);
                        resetRequested = reloadRequested || SniperMIDlet.specialBullets
                                ? false : counter.consumeHit(lastHitZone);
                        showMessage("100", 1500L);
                        markHitTime();
                        countHit();
                        break;

                    case 4:
                        lastHitZone = zoneId;
                        addScore(100);
                        resetRequested = reloadRequested || SniperMIDlet.specialBullets
                                ? false : counter.consumeHit(lastHitZone);
                        showMessage("100", 1500L);
                        markHitTime();
                        countHit();
                        break;

                    case 5:
                        lastHitZone = zoneId;
                        addScore(100);
                        resetRequested = reloadRequested || SniperMIDlet.specialBullets
                                ? false : counter.consumeHit(lastHitZone);
                        showMessage("100", 1500L);
                        markHitTime();
                        countHit();
                        break;

                    // Head ids of 10 or more cost 500 points, clear alt mode and set animator
                    // frame 4. A shot that misses every zone just keeps the target alive. Both
                    // cases count a miss.
                    default:
                        if (zoneId >= 10) {
                            resetRequested = true;
                            targetArray[index].setAltMode(false);
                            addScore(-500);
                            showMessage(ResourceLoader.getString(72), 1500L);
                            targetArray[index].getAnimator().setFrame(4);
                        } else {
                            resetRequested = true;
                        }
                        countMiss();
                        break;
                }

                // resetRequested false means the target is done: it plays its death animation and
                // the hit counts toward the quota. A variant 52 that survives a body hit instead
                // plays its wound animation, with a spark at the hit point.
                if (!resetRequested) {
                    if (targetArray[index].getPhase() == 3) {
                        return;
                    }
                    targetArray[index].playDeathAnimation();
                    registerHit();
                } else if (targetArray[index].getVariant() == 52) {
                    // Only zones 0–5 make variant 52 play its wound animation. A zone miss or a
                    // head id returns here without any effect.
                    if (zoneId < 0 || zoneId > 5) {
                        return;
                    }
                    targetArray[index].playWoundAnimation();
                    showSparkAt(hitX, hitY, hitZ);
                }
                return;

            }
            // The TickCounter value is the target's index. The hit always counts, and the target
            // releases part 0 when tick() returns false.
            if (userData instanceof TickCounter) {
                TickCounter tickCounter = (TickCounter) userData;
                int index = tickCounter.getValue();

                // Events are keyed by the target's variant (60–63 from pickVariant); the point
                // passed is 0.1 below getPoint(-1).
                handleEvent(targetArray[index].getVariant(),
                        targetArray[index].getPoint(-1).getX(),
                        targetArray[index].getPoint(-1).getY() - 0.1f,
                        targetArray[index].getPoint(-1).getZ());

                countHit();
                resetRequested = tickCounter.tick();
                if (!resetRequested) {
                    targetArray[index].release(0);
                }
                return;
            }
            // Types 70 and 71 only count a miss. Types 72 and 73 score 50, lock the part, and
            // release it with an impact when tick() returns false.
            if (userData instanceof TimedEffect) {
                lastHitZone = -1;
                TimedEffect timedEffect = (TimedEffect) userData;
                int index = timedEffect.getOwnerId();
                showSparkAt(hitX, hitY, hitZ);
                switch (timedEffect.getTypeId()) {
                    case 70:
                        countMiss();
                        break;

                    case 71:
                        countMiss();
                        break;

                    case 72: {
                        countHit();
                        addScore(50);
                        resetRequested = timedEffect.tick();
                        showMessage("50", 1500L);
                        markHitTime();
                        targetArray[index].lockPart(timedEffect.getIndex());

                        if (!resetRequested) {
                            targetArray[index].release(timedEffect.getIndex());
                            showImpactAt(targetArray[index]);
                        }
                        break;

                    }
                    case 73: {
                        countHit();
                        addScore(50);
                        resetRequested = timedEffect.tick();
                        showMessage("50", 1500L);
                        markHitTime();
                        targetArray[index].lockPart(timedEffect.getIndex());

                        if (!resetRequested) {
                            targetArray[index].release(timedEffect.getIndex());
                            showImpactAt(targetArray[index]);
                        }
                        break;

                    }

                    default:
                        break;
                }
                // A target left inactive by this hit gets the explosion and becomes pinned, which
                // enables the explosion blink and stops updateSpecialPhase.
                if (!targetArray[index].isActive()) {
                    showExplosionAt(targetArray[index]);
                    targetPinned = true;
                }
                return;

            }
            showSparkAt(hitX, hitY, hitZ);
            countMiss();
        } else {
            countMiss();
        }
    }

    private final void showImpactAt(Target target) {
        impactSprite.setPosition(target.getPosition().getX(), target.getPosition().getY(),
                target.getPosition().getZ());
        impactSprite.setActive(true);
        impactSprite.setPlaying(true);
    }

    private final void showSparkAt(float x, float y, float z) {
        sparkSprite.setPosition(x, y, z);
        sparkSprite.setActive(true);
        sparkSprite.setPlaying(true);
    }

    /**
     * Called on the first update after initState, before the stage title is shown.
     */
    private final void resetTargets() {
        for (Target t = (Target) activeTargets.getCursor(); t != null; t = (Target) t.getParent()) {
            t.restoreAnimation();
        }
    }

    public final void update(long time) {
        // The sequence is checked before the completion test, so it still acts after the level
        // ends. It sends every target retreating and finishes the wave.
        if (KeyInput.matchesSequence(GameScreen.keySequenceC)) {
            Target t = (Target) activeTargets.getCursor();
            while (t != null) {
                t.setRetreating(true);
                t = (Target) t.getParent();
            }
            waveFinished = true;
        }
        if (levelComplete || gameOver) {
            return;
        }
        // The time is stored before input handling, so the menu and controls see this call's time.
        currentTime = time;
        updateState();
        if (showTitle) {
            resetTargets();
            showTitle = false;
            showMessage(ResourceLoader.getString(71) + (stageIndex + 1), 1500);
        }
        // While the camera travels, the world is aligned before the camera updates as well as at
        // the end of the call.
        if (!player.isFree()) {
            world.align(null);
            if (player.pathDone) {
                player.pathDone = false;
            }
        }
        player.update();
        // Sway is applied only with the scope raised and health above 0.
        if (health > 0 && player.isScopeRaised()) {
            player.applySway(randomSpread());
        }
        if (introActive) {
            updateIntro();
        } else if (!quotaReached) {
            updateWave();
            checkQuota();
        }
        // Ammo is spent before the ray is cast. With the clip already empty, the out-of-ammo
        // message shows instead, and the request is cleared either way.
        if (fireRequested) {
            if (!outOfAmmo) {
                updateAmmo();
                pickTarget(player);
            } else {
                showMessage(ResourceLoader.getString(26),
                        1500L);
            }
            fireRequested = false;
        }
        // The aim is classified on every update, whether or not a shot was fired.
        lastHitResult = pickZone(player);
        // A reload queued this call lands after any shot, so that shot used the old clip.
        if (reloadPending) {
            reloadAmmo();
            reloadPending = false;
        }
        updateExplosion();
        updateImpactSprite();
        updateSparkSprite();
        // Example: a quota met at 10000 finishes the wave on the first update after 10500, then
        // clears quotaReached.
        if (quotaReached && currentTime - quotaTime > 500L) {
            waveFinished = true;
            quotaReached = false;
        }
        // Shows strings 69 and 70 around the one-based wave number, then moves to the next wave.
        // Its reset clears waveFinished for waves 1 and 2, while wave 3 completes the level.
        if (waveFinished) {
            showMessage(ResourceLoader.getString(69)
                    + (waveIndex + 1) + ResourceLoader.getString(70), messageDuration);
            ++waveIndex;
            advanceWave();
        }
        world.align(null);
    }

    /**
     * Fires once, when hitsMade reaches the quota or passes it, as a bomb hitting several targets
     * can.
     */
    private void checkQuota() {
        if (hitsMade >= quotaHits && !quotaReached) {
            quotaReached = true;
            quotaTime = currentTime;
        }
    }

    /**
     * Returns null once the chain is empty, which ends the loop in spawnTargets.
     */
    private Target pollTarget() {
        return (Target) activeTargets.takeHead();
    }

    private void addTarget(Target t) {
        activeTargets.append(t);
    }

    /**
     * Static, so code without a scene reference can read the frame time that update stored.
     */
    public static final long getTime() {
        return GameScene.currentTime;
    }

    public final int getHostileCount() {
        return hostileCount;
    }

    public static final int getMissCount() {
        return missCount;
    }

    public static final int getHitCount() {
        return hitCount;
    }

    /**
     * Hits divided by all shots, as a percentage; it also updates the static field. Example: 3
     * hits and 1 miss give 75.0.
     */
    public static final float getAccuracy() {
        accuracy = (hitCount * 1.0f) / ((hitCount + missCount) * 1.0f) * 100.0f;
        return accuracy;
    }

    public static final int getHeadshotCount() {
        return headshotCount;
    }
    
    /**
     * Edges are inclusive, so touching rectangles count as overlapping. Example: the point box
     * (17, 12, 1, 1) overlaps zone {10, 10, 7, 7} because 10 + 7 ≥ 17.
     */
    public static final boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (y2 + h2 >= y1 && y2 <= y1 + h1
                && x2 + w2 >= x1 && x2 <= x1 + w1) {
            return true;
        }
        return false;
    }

}
