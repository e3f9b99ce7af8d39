package game.sniper;

/**
 * Steps shared by the story, stage select and mission end tests: getting from the main menu into
 * a running mission and bringing a running mission near its end, through the game's own loop.
 */
final class Sessions {
    private Sessions() {
    }

    /**
     * Emulator.stop, allowing for the MIDlet destroying itself while stop looks at its display
     * (MicroEmulator then briefly has a MIDlet but no display): the worker has quit by then.
     */
    static void stop(SniperMIDlet midlet) {
        try {
            Emulator.stop(midlet);
        } catch (NullPointerException e) {
            Thread worker = (Thread) Emulator.get(midlet, "worker");
            Emulator.waitFor("the worker to end", () -> !worker.isAlive(), 5000);
        }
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
        return (GameScene) Emulator.get(midlet, "gameController");
    }

    /** Waits for the game screen to reach active play (phase 3) and returns the mission's scene. */
    static GameScene waitForPlay(SniperMIDlet midlet) {
        GameScene scene = waitForGame(midlet);
        Emulator.waitFor("active play", () -> ((GameScreen) Emulator.current()).getPhase() == 3, 10000);
        return scene;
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
