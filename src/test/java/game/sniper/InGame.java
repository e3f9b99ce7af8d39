package game.sniper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Steps shared by the session tests: reaching a running mission as a player does, finding its
 * targets, putting the raised scope on one, moving the game clock on and bringing the mission
 * near its end, through the game's own loop.
 */
final class InGame {
    /** One pass of the game loop moves the game clock this far. */
    static final long TICK = 66L;

    private InGame() {
    }

    /** Main menu -> Play -> Story mode -> briefing -> left soft -> loading -> active play. */
    static GameScene startStory(SniperMIDlet midlet) {
        openStoryBriefing();
        Emulator.press(Emulator.SOFT_LEFT);
        return waitForPlay(midlet);
    }

    /**
     * As startStory, with the game's random numbers seeded while the stage banner shows, so the
     * targets of the first burst (drawn on the first pass of play) are always the same.
     */
    static GameScene startStory(SniperMIDlet midlet, long seed) {
        openStoryBriefing();
        return playSeeded(midlet, seed);
    }

    /** Main menu -> Play -> Stage select -> stage (index, unlocked) -> briefing -> play, seeded. */
    static GameScene startStage(SniperMIDlet midlet, int stage, long seed) {
        openStageSelect();
        // Left steps back through the stages, from the first round to the last.
        for (int i = 0; i < (4 - stage) % 4; i++) {
            Emulator.press(Emulator.LEFT);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the briefing", () -> Emulator.menuScreen(6), 10000);
        return playSeeded(midlet, seed);
    }

    private static void openStoryBriefing() {
        openStoryMode();
        Emulator.waitFor("the briefing", () -> Emulator.menuScreen(6), 10000);
    }

    /** Main menu -> Play -> Story mode; what follows depends on the saved progress. */
    static void openStoryMode() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(16);
        Emulator.press(Emulator.FIRE);
    }

    /** Main menu -> Play -> Stage select, ready for keys. */
    static void openStageSelect() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(16);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForMenu(15);
    }

    /** Waits for the briefing (screen 6) to finish its opening, so its pages take keys. */
    static Object waitForBriefing() {
        Emulator.waitFor("the briefing text", () -> Emulator.menuScreen(6)
                && ((Byte) Emulator.get(Emulator.current(), "transitionPhase")).byteValue() == 4, 10000);
        return Emulator.current();
    }

    /** Waits for the game screen to show and returns the mission's scene. */
    static GameScene waitForGame(SniperMIDlet midlet) {
        Emulator.waitFor("the game screen", () -> Emulator.current() instanceof GameScreen
                && Emulator.get(midlet, "gameController") != null, 30000);
        return scene(midlet);
    }

    private static GameScene playSeeded(SniperMIDlet midlet, long seed) {
        Emulator.press(Emulator.SOFT_LEFT);
        Emulator.waitFor("the stage banner", () -> Emulator.current() instanceof GameScreen
                && screen().getPhase() >= 1 && screen().getPhase() <= 2, 30000);
        ((Random) Emulator.get(MathUtil.class, "random")).setSeed(seed);
        return waitForPlay(midlet);
    }

    /**
     * Lets the stage banner (phases 1 and 2) pass at once by moving the game clock on, then
     * waits for active play (phase 3) with the first burst of targets out.
     */
    static GameScene waitForPlay(SniperMIDlet midlet) {
        Emulator.waitFor("active play", () -> {
            if (!(Emulator.current() instanceof GameScreen)) {
                return false;
            }
            GameScreen screen = screen();
            if (screen.getPhase() == 1 || screen.getPhase() == 2) {
                Emulator.set(screen, "elapsedTime", Long.valueOf(clock(screen) + 500L));
            }
            return screen.getPhase() == 3 && !((Boolean) Emulator.get(scene(midlet), "initialBurst")).booleanValue();
        }, 30000);
        ticks(1);
        return scene(midlet);
    }

    static GameScreen screen() {
        return (GameScreen) Emulator.current();
    }

    static GameScene scene(SniperMIDlet midlet) {
        return (GameScene) Emulator.get(midlet, "gameController");
    }

    /** The game clock (GameScreen's elapsed time), which stops while the game is paused. */
    static long clock(GameScreen screen) {
        return ((Long) Emulator.get(screen, "elapsedTime")).longValue();
    }

    /** Moves the game clock on by ms at once, as if that much play had passed, and lets it run. */
    static void skipClock(GameScreen screen, long ms) {
        long to = clock(screen) + ms;
        Emulator.waitFor("the clock moved on", () -> {
            if (clock(screen) < to) {
                Emulator.set(screen, "elapsedTime", Long.valueOf(to));
            }
            return clock(screen) >= to;
        }, 5000);
        ticks(2);
    }

    /** Lets the game loop run n passes of play. */
    static void ticks(int n) {
        long start = GameScene.getTime();
        Emulator.waitFor(n + " game ticks", () -> GameScene.getTime() >= start + n * TICK, 10000);
    }

    /** The targets on the field: spawned and not finished. */
    static List<Target> live(GameScene scene) {
        List<Target> out = new ArrayList<Target>();
        for (Target t : (Target[]) Emulator.get(scene, "targetArray")) {
            if (t.getPosition() != null && t.isActive()) {
                out.add(t);
            }
        }
        return out;
    }

    /** The live target of a variant: 50 civilian, 51-53 enemies, 60-63 power-ups. */
    static Target find(GameScene scene, int variant) {
        for (Target t : live(scene)) {
            if (t.getVariant() == variant) {
                return t;
            }
        }
        throw new AssertionError("no target of variant " + variant + " on the field");
    }

    /** The live enemies still standing. */
    static int enemiesStanding(GameScene scene) {
        int n = 0;
        for (Target t : live(scene)) {
            if (t.getKind() == 1 && t.getVariant() != 50 && t.getPhase() != 3) {
                n++;
            }
        }
        return n;
    }

    /** The camera's position, from the transform the game sets on it. */
    static float[] cameraPosition(GameScene scene) {
        float[] m = new float[16];
        scene.getPlayer().copyTransform().get(m);
        return new float[] {m[3], m[7], m[11]};
    }

    /** Raises the scope with 7 and waits until it is fully zoomed (mode 2). */
    static void raiseScope(GameScene scene) {
        Emulator.press('7');
        Emulator.waitFor("the raised scope", () -> scene.getPlayer().getMode() == 2, 5000);
    }

    /**
     * Turns the raised scope onto a point of a target's picture, on the grid the game's hit zones
     * use: nx 0-32 across from its left edge, ny 0-64 down from its top.
     */
    static void aimAt(GameScene scene, Target target, float nx, float ny) {
        BoundingBox box = target.getPart(0);
        aimAt(scene, box.getMin().getX() + nx * (box.getMax().getX() - box.getMin().getX()) / 32.0f,
                box.getMax().getY() - ny * (box.getMax().getY() - box.getMin().getY()) / 64.0f,
                (box.getMin().getZ() + box.getMax().getZ()) / 2.0f);
    }

    /** Turns the raised scope (its yaw and pitch, which the arrows step) so its ray meets a point. */
    static void aimAt(GameScene scene, float x, float y, float z) {
        float[] p = cameraPosition(scene);
        double dx = x - p[0];
        double dy = y - p[1];
        double dz = z - p[2];
        Emulator.set(scene.getPlayer(), "yaw", Float.valueOf((float) Math.toDegrees(Math.atan2(-dx, -dz))));
        Emulator.set(scene.getPlayer(), "pitch",
                Float.valueOf((float) Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)))));
        ticks(2);
    }

    /** Fires once and waits for the shot's recoil shake to end. */
    static void fire(GameScene scene) {
        long start = GameScene.getTime();
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the shot", () -> GameScene.getTime() > start + 7 * TICK
                && !((Boolean) Emulator.get(scene.getPlayer(), "shaking")).booleanValue(), 10000);
    }

    /** Puts the mission on its last wave with the quota met; the loop then ends the wave and the stage. */
    static void meetLastQuota(GameScene scene) {
        scene.waveIndex = 2;
        scene.hitsMade = scene.quotaHits;
    }

    /** Moves a menu screen's timer field back by ms, as if that much time had passed. */
    static void moveBack(Object canvas, String timer, long ms) {
        Emulator.set(canvas, timer, Long.valueOf(((Long) Emulator.get(canvas, timer)).longValue() - ms));
    }
}
