package game.sniper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Graphics3D;

/**
 * The main game rendering and logic loop.
 * Handles input, drawing the scene (3D and 2D), and managing game phases.
 */
public final class GameScreen extends GameCanvas
        implements Runnable {
    private boolean running;
    private boolean firstFrame;
    private long phaseStartTime;
    private long elapsedTime;
    private SniperMIDlet midlet;
    private GameScene gameState;
    private byte gamePhase;
    private boolean needsFullRepaint;
    private Graphics3D graphics3D;
    private Graphics offscreenGraphics;
    private Image sceneImage;
    private int bannerY;
    private int swayPhase;
    private Image scopeImage;
    private Image handImage;
    private Image bannerImage;
    private Image bulletsImage;
    private int handDirection = 1;
    private int animTick;
    private int handOffsetX;
    private int handOffsetY;
    private int handFrame;
    private Image bulletHoleImage;
    private int cursorHalfWidth;
    private int cursorHalfHeight;
    private Image cursorImage;
    private Image backdropImage;
    private int popupWidth;
    private int popupHeight;
    private int popupX;
    private int popupY;
    private Image impactZonesImage;
    private Image menuCursorImage;
    private Image bulletIconImage;
    private Image specialBulletImage;
    private Image vestIconImage;
    private Image magazineImage;
    private boolean sceneReady = false;
    private SpriteAnimation impactZoneSprite;
    private SpriteAnimation bulletSprite;
    private boolean shotActive;
    private int recoilFrame;
    private int recoilSubFrame;
    private boolean shotResolved;
    private Image humanBodyImage;
    private Image backIconImage;
    private int flashToggle = 0;
    private LoadingCanvas loadingCanvas;
    /**
     * Key sequences checked with KeyInput.matchesSequence. During gameplay keySequenceA toggles
     * god mode and keySequenceC ends the wave.
     */
    public static final int[] keySequenceA = { 16384, 32768, 32, 32768 };
    public static final int[] keySequenceB = { 16384, 32768, 128, 32768 };
    public static final int[] keySequenceC = { 16384, 32768, 16, 32768 };
    public byte menuState = 0;
    // Scroll position of the help text, in lines
    public int scrollOffset;
    Background background;
    long lastFrameTime = 0L;
    long currentFrameTime = 0L;
    public static int frameDelta = 0;
    
    // Frame counter for the hand animation when the scope is raised or lowered
    public static int handRiseFrames = 0;
    
    public GameScreen(SniperMIDlet midlet, GameScene gameState, LoadingCanvas loadingCanvas) {
        // Passing false keeps key events coming, so keyPressed and keyReleased are still called.
        super(false);
        // Set game to fullscreen mode
        setFullScreenMode(true);
        
        // Store references to the midlet, the game state and the loading screen
        this.midlet = midlet;
        this.loadingCanvas = loadingCanvas;
        this.gameState = gameState;
        // Set flag to indicate that all screen regions need to be redrawn
        needsFullRepaint = true;
        // Create the offscreen buffer the 3D scene is rendered into
        createSceneBuffer();
        // Initialize 3D graphics system
        graphics3D = Graphics3D.getInstance();
        // Configure the background used to clear each 3D frame
        background = new Background();
        // Set background clear color
        background.setColor(0xFF9BB1D9);
        // Enable color clearing
        background.setColorClearEnable(true);
        // Enable depth clearing
        background.setDepthClearEnable(true);
        // Apply background configuration to the game world
        gameState.getWorld().setBackground(background);
        buildBackdrop(); // static background image
        // Report loading progress
        loadingCanvas.advance();
        loadImages();
        // Report loading progress
        loadingCanvas.advance();
        // paint draws nothing but a black screen until this is set, so no frame uses images that
        // are still loading.
        sceneReady = true;
        // Set initial banner position above visible area for slide-in animation
        bannerY = -48;
        // Mark first frame so the intro phase records its start time
        firstFrame = true;
    }
    
    /**
     * Loads all necessary image assets for the game screen.
     */
    private void loadImages() {
        // Load targeting scope overlay
        scopeImage = ResourceLoader.loadImage("/x/scope.png");
        // Load bullet hole visual effect for impact feedback
        bulletHoleImage = ResourceLoader.loadImage("/x/bullethole.png");
        // Load bullet icons for ammunition display
        bulletsImage = ResourceLoader.loadImage("/x/bullets.png");
        // Initialize bullet sprite animation with loaded image
        bulletSprite = new SpriteAnimation(bulletsImage);
        // Load HUD layout configuration
        bulletSprite.loadHudLayout();
        // Load magazine image for ammunition display
        magazineImage = ResourceLoader.loadImage("/x/magazine.png");
        // Load crosshair cursor
        cursorImage = ResourceLoader.loadImage("/x/cursor.png");
        // Load impact zone indicators for target areas
        impactZonesImage = ResourceLoader.loadImage("/x/impactZones.png");
        // Load hand image for weapon animation
        handImage = ResourceLoader.loadImage("/x/hand.png");
        // Load top banner background image
        bannerImage = ResourceLoader.loadImage("/x/upBanner.png");
        // Load special bullet head icon
        specialBulletImage = ResourceLoader.loadImage("/x/specialBulletHead.png");
        // Load human body image for hit feedback
        humanBodyImage = ResourceLoader.loadImage("/x/humanBody.png");
        // Set popup box dimensions
        popupWidth = 170;
        // The popup box for drawPopup: popupX = (240-170)/2 = 35 and popupY = (224-128)/2 + 48 =
        // 96. This centers it in the play area below the 48 px top bar.
        popupHeight = 128;
        // Center the box horizontally on screen
        popupX = (240 - popupWidth) / 2;
        // Center the box vertically in playable area (below banner)
        popupY = (224 - popupHeight) / 2 + 48;
        // Load bulletproof vest icon for status indication
        vestIconImage = ResourceLoader.loadImage("/x/iconBulletProofVest.png");
        // Load bullet icon for status indication
        bulletIconImage = ResourceLoader.loadImage("/x/iconBullets.png");
        // Load menu navigation cursor
        menuCursorImage = ResourceLoader.loadImage("/x/menuCursor.png");
        // Load back navigation icon
        backIconImage = ResourceLoader.loadImage("/x/iconBack.png");
        
        // Initialize impact zone sprite animation
        impactZoneSprite = new SpriteAnimation(impactZonesImage);
        // Configure impact zone layout at its screen position
        impactZoneSprite.loadLayout((short)5, (short)274);
        // Calculate half-width for crosshair centering
        cursorHalfWidth = cursorImage.getWidth() / 2;
        // Calculate half-height for crosshair centering
        cursorHalfHeight = cursorImage.getHeight() / 2;
        // Request garbage collection to free unused memory after loading assets
        System.gc();
    }
    /**
     * Switches to the pause state, opens the in-game menu (phase 0)
     * and flags the game as suspended.
     */
    public final void pauseGame()
    {
        // gamePaused=true stops the game clock in run(). showNotify clears it again.
        SniperMIDlet.setNextState(GameScene.pauseState);
        // Show the in-game menu
        setPhase((byte) 0);
        // Stop advancing the game clock
        SniperMIDlet.gamePaused = true;
    }
    
    /**
     * Called when the game screen becomes hidden.
     * Clears the input state so no key stays pressed and pauses the game.
     */
    public final void hideNotify()
    {
        // Reset all input tracking to prevent ghost key presses when returning
        KeyInput.reset();
        // The keys are cleared before pausing, so no key held at the moment of hiding acts when
        // the screen shows again.
        pauseGame();
    }
    
    /**
     * Sets the current game phase that drives the game loop:
     * - 0: In-game menu
     * - 1: Short delay before the banner appears
     * - 2: Banner slides in
     * - 3: Active gameplay
     * - 4: Banner slides out, then the mission ends
     * - 5: Short delay, then the mission ends
     * 
     * @param phase The target game phase to transition to
     */
    public final void setPhase(byte phase)
    {
        // Update the current game phase to control game state flow
        gamePhase = phase;
    }
    
    /**
     * Returns the current game phase.
     * 
     * @return The current game phase (0-5 as described in setPhase)
     */
    public final byte getPhase()
    {
        return gamePhase;
    }
    
    /**
     * Called when the game screen becomes visible.
     */
    public final void showNotify()
    {
        // Let the game clock run again
        SniperMIDlet.gamePaused = false;
    }
    
    /**
     * Releases all allocated resources once the game loop has ended.
     * Nullifies all references so the garbage collector can reclaim memory.
     */
    private void releaseResources()
    {
        // Release all image resources
        scopeImage = null;
        // Once running is false, paint only clears the screen and reads none of these fields.
        sceneImage = null;
        backdropImage = null;
        specialBulletImage = null;
        bannerImage = null;
        bulletsImage = null;
        cursorImage = null;
        impactZonesImage = null;
        handImage = null;
        bulletHoleImage = null;
        bulletIconImage = null;
        vestIconImage = null;
        magazineImage = null;
        menuCursorImage = null;
        humanBodyImage = null;
        backIconImage = null;
        
        // Release sprite animations
        bulletSprite = null;
        impactZoneSprite = null;
        
        // Release object references
        midlet = null;
        gameState = null;
        offscreenGraphics = null;
        loadingCanvas = null;
        graphics3D = null;
        
        // Request garbage collection
        SniperMIDlet.gcPause();
    }
    
    /**
     * Checks if the given coordinates are within the play area.
     * 
     * @param x The x-coordinate to check (in pixels)
     * @param y The y-coordinate to check (in pixels)
     * @return true if the coordinates are within the 240x224 area, false otherwise
     */
    public static final boolean inBounds(int x, int y)
    {
        // Check if coordinates are within the play area (240x224)
        return x >= 0
        && x < 240 // Must be within horizontal bounds (0-239)
        && y >= 0
        && y < 224; // Must be within vertical bounds (0-223)
    }
    
    /**
     * Initiates the shooting sequence animation and state.
     * 
     * @param shootTime The timestamp when the shooting animation should begin
     */
    public final void fireShot(long shootTime)
    {
        // Mark the shot sequence as active to trigger animation updates
        shotActive = true;
        // Reset the resolution flag to start fresh animation
        shotResolved = false;
        // Reset recoil animation counters for new shot
        recoilFrame = 0;
        // The counters restart at 0 so advanceRecoil runs its full seven frames for each shot. The
        // bullet animation is timed from shootTime.
        recoilSubFrame = 0;
        // Start the bullet sprite animation from the provided time
        bulletSprite.startTime = shootTime;
    }
    /**
     * Builds the static background image used in the game.
     * Tiles the sill and wall images into a single background texture.
     */
    private void buildBackdrop()
    {
        // Load sill (top row) and wall images from resources
        Image sillImage = ResourceLoader.loadImage("/x/sill.png");
        Image wallImage = ResourceLoader.loadImage("/x/wall.png");
        
        // Get dimensions of the sill image for tiling calculations
        int sillWidth = sillImage.getWidth();
        int sillHeight = sillImage.getHeight();
        
        // Get dimensions of the wall image for tiling calculations
        int wallWidth = wallImage.getWidth();
        int wallHeight = wallImage.getHeight();
        
        // Create a new image buffer for the complete background
        Image backdrop = Image.createImage(240, 225);
        
        // Calculate how many times to tile the sill horizontally
        int sillRepeats = 240 / sillWidth + 1;
        
        // Draw the sill along the top of the background
        for (int x = 0; x < sillRepeats; x++)
        {
            backdrop.getGraphics().drawImage(sillImage, x * sillWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
        
        // Calculate how many times to tile the wall horizontally and vertically
        int xRepeats = 240 / wallWidth + 1;
        // The +1 makes the tiles cover the whole image even when the tile size does not divide it.
        // With a 50 px wall, 240/50 + 1 = 5 tiles cover 250 px.
        int yRepeats = (225 - sillHeight) / wallHeight + 1;
        
        // Tile the wall texture below the sill
        for (int y = 0; y < yRepeats; y++)
        {
            for (int x = 0; x < xRepeats; x++)
            {
                backdrop.getGraphics().drawImage(wallImage, x * wallWidth, sillHeight + y * wallHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        
        // Assign the built background
        backdropImage = backdrop;
        
        // Request garbage collection to free unused memory
        SniperMIDlet.gcPause();
    }
    
    /**
     * Creates a 240x224 image buffer for scene rendering and gets its Graphics object.
     */
    private final void createSceneBuffer()
    {
        sceneImage = Image.createImage(240, 224);
        offscreenGraphics = sceneImage.getGraphics();
    }
    
    /**
     * Handles key press events.
     * Updates the key state and forwards the mapped game action.
     * 
     * @param keyCode The code of the pressed key
     */
    protected final void keyPressed(int keyCode) {
        // Update key state in the key input handler
        KeyInput.pressKey(keyCode);
        
        // Only process input during active gameplay (phases 3 or 0) and not during intro
        if (!running || (gamePhase != 3 && gamePhase != 0) || gameState.isIntroActive())
        {
            // KeyInput.pressKey above runs before this gate, so the raw key state used by
            // KeyInput.matchesSequence is tracked in every phase.
            return;
        }
        
        // Map key codes to game actions
        int action;
        switch (keyCode)
        {
            // 50 to 57 are the Canvas.KEY_NUM2 to KEY_NUM9 codes. Each action also has one
            // negative device key code except action 5, which only key 9 gives.
            case Canvas.KEY_NUM7:
            case -1000:
                action = 6;
                break;
            case Canvas.KEY_NUM5:
            case -5:
                action = 4;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                action = 0;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                action = 1;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                action = 2;
                break;
            case Canvas.KEY_NUM6:
            case -4:
                action = 3;
                break;
            case Canvas.KEY_NUM9:
                action = 5;
                break;
            default:
                // Key code not mapped to any action
                return;
        }
        gameState.pressKey(action);
    }
    
    /**
     * Handles key release events.
     * Updates the key state and forwards the mapped game action.
     * 
     * @param keyCode The code of the released key
     */
    protected final void keyReleased(int keyCode) {
        // Update key state in the key input handler
        KeyInput.releaseKey(keyCode);
        
        // Only process input during active gameplay (phases 3 or 0)
        if (!running || (gamePhase != 3 && gamePhase != 0))
        {
            // Unlike keyPressed, releases are not blocked while the intro is active. A key pressed
            // before the intro and released during it still reaches gameState.releaseKey, so it
            // does not stay held.
            return;
        }
        
        // Map key codes to game actions
        int action;
        // This table must match the one in keyPressed, so that every action pressed gets the same
        // action released.
        switch (keyCode)
        {
            case Canvas.KEY_NUM7:
            case -1000:
                action = 6;
                break;
            case Canvas.KEY_NUM5:
            case -5:
                action = 4;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                action = 0;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                action = 1;
                break;
            case Canvas.KEY_NUM4:
            case -3:
                action = 2;
                break;
            case Canvas.KEY_NUM6:
            case -4:
                action = 3;
                break;
            case Canvas.KEY_NUM9:
                action = 5;
                break;
            default:
                // Key code not mapped to any action
                return;
        }
        gameState.releaseKey(action);
    }
    
    /**
     * Main rendering method of the game.
     * Handles the entire rendering pipeline including 3D scene, UI overlays, and game state visualization.
     */
    public final void paint(Graphics graphics) {
        // Update frame timing for smooth animations
        currentFrameTime = System.currentTimeMillis();
        // On the first paint, lastFrameTime is 0, so the difference is the full clock value. The
        // clamp below cuts it to 200.
        frameDelta = (int)(currentFrameTime - lastFrameTime);
        lastFrameTime = currentFrameTime;
        // Clamp frame delta to prevent excessive time jumps on slow devices
        if (frameDelta > 200) {
            frameDelta = 200;
        }
        
        // This shifts only the scene image sideways while the player is hurt; the bars and
        // overlays are drawn at fixed positions. (int)(2 * sin) keeps it within -2..2.
        int hurtOffset = 0;
        // Only render 3D scene if game is running and scene is ready
        if (running && sceneReady)
        {
            // bindTarget and releaseTarget must pair up. The finally block releases the target
            // even when clear or render throws; without it, the next frame's bindTarget would fail
            // because the target is still bound.
            try
            {
                // Render the 3D world into the offscreen buffer
                graphics3D.bindTarget(offscreenGraphics, true, 0);
                graphics3D.clear(background);
                graphics3D.render(gameState.getWorld());
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
            finally
            {
                // Always release the 3D render target
                graphics3D.releaseTarget();
            }
            
            // Handle 3D overlay rendering and hurt effects during gameplay
            if (!gameState.isDemo() && offscreenGraphics != null)
            {
                // Render game elements over the 3D scene
                gameState.render(offscreenGraphics);
                
                // Only apply hurt effects if player is hit and not in intro
                if (gameState.isPlayerHurt() && !gameState.isIntroActive())
                {
                    // Draw bullet hole effect on screen
                    drawBulletHole(offscreenGraphics);
                    // Update sway animation phase for screen shake effect
                    swayPhase += 15;
                    
                    // Calculate sway offset using sine wave
                    hurtOffset = (int)(Math.sin(swayPhase) * 2.0D);
                }
            }
            
            // Draw the rendered scene to the screen
            graphics.drawImage(sceneImage, hurtOffset, 48, Graphics.TOP | Graphics.LEFT);
        
            // Handle full screen redraw if needed
            if (!needsFullRepaint)
            {
                // Draw 2D UI elements when not in demo mode
                if (!gameState.isDemo())
                {
                    // Update top UI elements when notified by game logic
                    if (GameScene.isReady())
                    {
                        // Clear the top bar area
                        drawImageOrFill(graphics, 0, 0, 240, 48, null);
                        // Draw top UI elements
                        drawBanner(graphics);
                        drawStatusIcons(graphics);
                        // This clears the request, so the top bar is redrawn only on frames where
                        // it was asked for again. Phases 2 and 4 ask for it each tick while the
                        // banner moves.
                        gameState.setRedraw(false);// Reset the UI update flag
                    }
                    
                    // Always draw dynamic UI elements
                    drawCounters(graphics);

                    // Draw scope overlay, and the bottom bar when timed out
                    drawScopeOverlay(graphics);
                    if (gameState.isTimedOut())
                    {
                        drawBottomBar(graphics);
                        // This is a one-shot: the bottom bar is redrawn once per timeout and the
                        // flag is cleared.
                        gameState.setTimedOut(false);
                    }
                    
                    // Draw moving background when player is moving
                    if (gameState.isMoving()) {
                        drawBackdrop(graphics);
                    }
                    drawAimOverlay(graphics);
                    // Handle shooting animation
                    if (shotActive && gameState.getPlayer().isScopeRaised())
                    {
                        // Draw impact sequence during shot animation
                        drawImpactSequence(graphics);
                    }
                    else
                    {
                        // Draw default bottom bar elements
                        drawBottomBar(graphics);
                        // Draw body icon and bullets
                        drawBodyIcon(graphics);
                        drawBullets(graphics,0,0);
                    }
                    
                    // Earlier calls leave the clip on the play area; the zone overlay lies in the
                    // bottom bar, so the clip is widened first.
                    graphics.setClip(0, 0, 240, 320);
                    drawTargetZones(graphics);
                    
                    // Display game messages, flashing while the intro is active
                    if (!gameState.isIntroActive() || flashToggle == 0)
                    {
                        // While the intro is active, drawPopup flips flashToggle, so the message
                        // shows only on every other frame.
                        drawMessage(graphics);
                    }
                    
                    // Draw the in-game menu
                    if (gamePhase == 0)
                    {
                        drawMenu(graphics);
                    }
                    
                    if (gameState.isIntroActive())
                    {
                        drawPopup(graphics);
                    }
                }
                
                // The partial path ends here. needsFullRepaint stays false after the first full
                // repaint, so the full path runs only once.
                return;
            }
            
            // Handle full screen redraw
            // Clear entire screen
            drawImageOrFill(graphics, 0, 0, 240, 320, null);
            // Draw all UI elements if not in demo mode
            if (!gameState.isDemo())
            {
                drawBanner(graphics);
                drawBottomBar(graphics);
                drawCounters(graphics);
                drawStatusIcons(graphics);
                drawCrosshair(graphics);
            }
            else
            {
                // Draw demo mode messages
                SniperMIDlet.bitmap.drawWrapped(graphics, ResourceLoader.getString(33),
                                               0, 0, 240, 48, Graphics.HCENTER|Graphics.VCENTER);
                SniperMIDlet.bitmap.drawWrapped(graphics, ResourceLoader.getString(34),
                                               0, 272, 240, 48, Graphics.HCENTER|Graphics.VCENTER);
            }
            
            // Reset full repaint flag
            needsFullRepaint = false;
        }
        else
        {
            // Not ready yet: clear the entire screen
            drawImageOrFill(graphics, 0, 0, 240, 320, null);
        }
        
    }
    /**
     * Shown only while the scope is not raised. For player state code 3, the first four frames
     * play the hand animation backwards instead of the crosshair and hand.
     */
    private final void drawAimOverlay(Graphics graphics)
    {
        // Restrict drawing to the play area
        graphics.setClip(0, 48, 240, 224);
        // Crosshair and hand are only shown while the scope is not raised
        if (!gameState.getPlayer().isScopeRaised())
        {
            if( gameState.getPlayer().getMode()==3 && handRiseFrames<4)
            {
               handRiseFrames++;
               // Play the hand animation backwards
                animateHandRise(graphics, true);
                return;
            }
            // Draw regular crosshair and hand sway animation
            drawCrosshair(graphics);
            drawHandSway(graphics);
        }        
    }
    
    /**
     * Draws a bullet hole effect at the current crosshair position.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawBulletHole(Graphics graphics)
    {
        // Draw the bullet hole graphic at the crosshair position
        graphics.drawImage(bulletHoleImage, gameState.getCrosshairX(), 
                          gameState.getCrosshairY(), Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws the top banner of the game UI.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawBanner(Graphics graphics)
    {
        // Draw the top banner at its animated Y position
        graphics.drawImage(bannerImage, 0, bannerY, Graphics.TOP | Graphics.LEFT);
        
    }
    
    /**
     * Draws the bottom bar containing soft key labels.
     * The labels change based on the current menu state.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawBottomBar(Graphics graphics)
    {
        // Set clip to full screen for overlay drawing
        graphics.setClip(0, 0, 240, 320);
        // Draw black background for bottom bar (48 pixels high at y=272)
        graphics.setColor(0xFF000000);
        graphics.fillRect(0, 272, 240, 48);
        
        if (gamePhase == 0)
        {
            // Soft key labels of the in-game menu
            if (menuState == 2)
            {
                // Soft left label
                SniperMIDlet.bitmap.drawString(graphics, 
                                             ResourceLoader.getString(36), 
                                             1, 319, Graphics.BOTTOM|Graphics.LEFT);
                // Soft right label
                SniperMIDlet.bitmap.drawString(graphics, 
                                             ResourceLoader.getString(37), 
                                             239, 319, Graphics.BOTTOM|Graphics.RIGHT);
                return;
            }
            else if (menuState == 0)
            {
                // Main menu
                // Soft left label
                SniperMIDlet.bitmap.drawString(graphics, 
                                             ResourceLoader.getString(38), 
                                             1, 319, Graphics.BOTTOM|Graphics.LEFT);
                // Soft right label
                SniperMIDlet.bitmap.drawString(graphics, 
                                             ResourceLoader.getString(88), 
                                             239, 319, Graphics.BOTTOM|Graphics.RIGHT);
                return;
            }
            else if (menuState == 1)
            {
                // Help screen
                // Soft left label
                SniperMIDlet.bitmap.drawString(graphics, 
                                             ResourceLoader.getString(38), 
                                             1, 319, Graphics.BOTTOM|Graphics.LEFT);
                return;
            }
        }
        else
        {
            graphics.setColor(0xFFF1EED0);
            // A small downward triangle, 6 px wide, in the bottom-left corner, shown outside the
            // menu.
            graphics.fillTriangle(1, 313, 7, 313, 4, 319);
        }
    }
    
    /**
     * Draws the crosshair at the player's current aim position.
     * The crosshair position is determined by SceneCamera's pan coordinates.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawCrosshair(Graphics graphics)
    {
        // Get current camera position to align crosshair with view
        int panX = SceneCamera.readPanX();
        int panY = SceneCamera.readPanY();
        // Set clip area to gameplay region (excluding UI)
        graphics.setClip(0, 48, 240, 224);
        // Draw the crosshair centered at current camera position
        graphics.drawImage(cursorImage, panX - cursorHalfWidth, panY - cursorHalfHeight, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws the scope overlay while the scope is raised.
     * A green cross is added when the last hit result is non-negative.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawScopeOverlay(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        if (gameState.getPlayer().isScopeRaised())
        {
            // handRiseFrames is shared with drawAimOverlay. Whichever transition runs first uses up
            // the four animation frames until handRiseFrames is reset.
            if( handRiseFrames<4)
            {
              handRiseFrames++;
              // Play the hand animation forwards
               animateHandRise(graphics, false);
               return;
            }
            // The scope image is centered on the whole 240x320 screen, not on the play area.
            graphics.drawImage(scopeImage, 240/2, 320 / 2, Graphics.HCENTER|Graphics.VCENTER);
            
            if (gameState.lastHitResult >= 0)
            {
                
                graphics.setColor(0x00FF00);
                graphics.setClip(0, 0, 1000, 1000);
                // The green cross is centered on (120, 160), the screen center. The bar runs x
                // 115..124 at y 159..160, and the upright runs y 155..164 at x 119..120.
                graphics.fillRect(115,159, 10, 2);// horizontal bar
                graphics.fillRect(119, 155, 2, 10);// vertical bar
            }
        }
    }

    /**
     * Draws the hand in its current cell and makes it bob. The offsets move by one per call within
     * -1..18, and the direction flips every 19 calls. Offsets are divided by 4, so the drawn
     * position moves by at most 4 px.
     */
    private void drawHandSway(Graphics graphics)
    {
        // Get dimensions of the hand image
        int imageWidth = handImage.getWidth();
        int imageHeight = handImage.getHeight();
        // Calculate the width of each animation frame (image contains 3 frames)
        int frameWidth = imageWidth / 3;
        // Draw the current hand animation frame with adjusted position
        drawImageAligned(graphics, handImage, 246 + handOffsetX / 4, 222 + 56 + handOffsetY / 4, 
                        handFrame  * frameWidth, 0, frameWidth, imageHeight, Graphics.BOTTOM | Graphics.RIGHT);
        // Increment animation tick counter
        animTick++;
        
        // Change animation direction every 18 ticks
        if (animTick > 18)
        {
            // Reverse animation direction
            handDirection = -handDirection;
            // Reset counter
            animTick = 0;
        }
        
        // Update animation offsets based on current direction
        handOffsetX += handDirection;
        handOffsetY += handDirection;
        
        // Clamp X offset to valid range
        if (handOffsetX > 18)
        {
            handOffsetX = 18;
        }
        else if (handOffsetX < -1)
        {
            handOffsetX = -1;
        }
        
        // Clamp Y offset to valid range
        if (handOffsetY > 18)
        {
            handOffsetY = 18;
        }
        else if (handOffsetY < -1)
        {
            handOffsetY = -1;
        }
    }

    /**
     * Steps the hand animation at the bottom right corner.
     * The hand image holds 3 frames side by side; the frame index moves
     * by one every few calls until it leaves the range 0..1.
     * 
     * @param graphics The graphics context to draw on
     * @param reverse true to step the frames backwards, false to step forwards
     * @return true if the animation is complete, otherwise false.
     */
    private boolean animateHandRise(Graphics graphics,boolean reverse) {
        // Unlike drawHandSway, this draws cells 1..2 of the hand strip (handFrame+1), anchored at
        // the bottom-right of the play area at (240, 272).
        int screenW = 240;
        int startY = 272;

        int handW = handImage.getWidth();
        int handH = handImage.getHeight();  
        int handCellW = handW / 3;

        drawImageAligned(  graphics,
                         handImage, screenW, startY,
                          (handFrame+1) * handCellW, 0, handCellW, handH,
                          Graphics.BOTTOM | Graphics.RIGHT );

        // The frame moves once every third call. animTick is shared with drawHandSway, so its
        // starting value depends on the sway state.
        if( ++animTick > 2 ) {
         handFrame =   reverse? handFrame-1 : handFrame+1;
         // If the frame leaves 0..1 it is clamped back and true is returned. animTick is not reset
         // then, so each later call steps and clamps again at once.
         if(handFrame>1 || handFrame<0){
            if(handFrame>1) handFrame = 1;
            if(handFrame<0) handFrame =0;
            return true;
         }else{        
            animTick = 0;
         }
        }
        return false;
    }



    /**
     * Draws the sub-image (sx, sy, w, h) of img so that it lands on (x, y) by the given anchor. It
     * clips to the target rectangle and shifts the whole image, so it needs no drawRegion. For the
     * right anchor, with a 180 px image, sx=60, w=60 and x=240: clipW = min(180-60, 60) = 60, the
     * clip is x 180..240, and imgX = 240-60+180-60 = 300. That puts the image's left edge at 120,
     * so source column 60 falls on screen column 180. The clip is left changed on return.
     */
    private static void drawImageAligned(Graphics g, Image img, int x, int y,
                                          int sx, int sy, int w, int h, int anchor) {
        if (anchor == 0) {
            // Clip to the target area and offset the image so the source region lands in it
            g.setClip(x, y, w, h);
            g.drawImage(img, x - sx, y - sy, anchor);
        } else {
            if (w > img.getWidth()) {
                w = img.getWidth();
            }
            if (h > img.getHeight()) {
                h = img.getHeight();
            }
            int clipX = x, clipY = y;
            int clipW = w, clipH = h;
            int imgX = x - sx, imgY = y - sy;

            // Shrink the clip to the part of the image left after the source offset
            if (sx > 0) {
                clipW = img.getWidth() - sx;
                if (clipW > w) {
                    clipW = w;
                }
            }
            if (sy > 0) {
                clipH = img.getHeight() - sy;
                if (clipH > h) {
                    clipH = h;
                }
            }
            
            // Move the clip rectangle and image position to match the anchor
            if ((anchor & Graphics.RIGHT) != 0) {
                clipX -= clipW;
                imgX += img.getWidth() - clipW;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                clipX -= clipW>>1;
                imgX += (img.getWidth()>>1) - (clipW>>1);
            }
            
            if ((anchor & Graphics.BOTTOM) != 0) {
                clipY -= clipH;
                imgY += img.getHeight() - clipH;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                clipY -= clipH>>1;
                imgY += (img.getHeight()>>1) - (clipH>>1);
            }

            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(img, imgX, imgY, anchor);
        }
    }

    /**
     * Draws the human body icon.
     * The icon is only shown while the scope is raised and not in special phase.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawBodyIcon(Graphics graphics)
    {
        // Only draw if not in special phase and the scope is raised
        if (!gameState.isSpecialPhase() && gameState.getPlayer().isScopeRaised()) 
        {
            graphics.drawImage(humanBodyImage, 5, 272 + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Draws target impact zones and highlights the last hit area.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawTargetZones(Graphics graphics)
    {
        // Only draw target zones if the scope is raised and not in special phase
        if (gameState.getPlayer().isScopeRaised() && !gameState.isSpecialPhase())
        {
            // Draw base body icon
            drawBodyIcon(graphics);
            
            // Highlight the last hit area
            if (gameState.checkTimeout())
            {
                graphics.setClip(0, 0, 240, 320);
                
                // Zone numbers map to sprite frames in swapped pairs: 0 and 1, 2 and 3, 4 and 5
                // exchange places. Any other value only redraws the body icon.
                switch (gameState.getLastHitZone())
                {
                    case 0: 
                        impactZoneSprite.drawFrame(graphics, 1);
                        break;
                    
                    case 1:
                        impactZoneSprite.drawFrame(graphics, 0);
                        break;
                    
                    case 2:
                        impactZoneSprite.drawFrame(graphics, 3);
                        break; 

                    case 3:       
                        impactZoneSprite.drawFrame(graphics, 2);
                        break;
                    
                    case 4: 
                        impactZoneSprite.drawFrame(graphics, 5);
                        break; 

                    case 5: 
                        impactZoneSprite.drawFrame(graphics, 4);
                        break;

                    default:   
                        // Draw base body icon
                        drawBodyIcon(graphics);
                }
            }
        }
    }
    
    /**
     * Draws the backdrop at its current scroll offset.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawBackdrop(Graphics graphics)
    {
        // Set clip area to exclude UI elements
        graphics.setClip(0, 48, 240, 224);
        
        // Draw the backdrop with its offset
        graphics.drawImage(backdropImage, GameScene.getOrigin(), 
                          gameState.getAngleOffset(), Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws gameplay messages (notifications, status updates, etc.).
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawMessage(Graphics graphics)
    {
        String message;
        // Get current message, return if none
        if ((message = gameState.getMessage()) == null)
        {
            return;
        }
        
        // Set clip to full screen for overlay drawing
        graphics.setClip(0, 0, 240, 320);
        // Draw wrapped message centered in the play area
        SniperMIDlet.defaultBitmap.drawWrapped(graphics, message, 0, 48, 240, 224, Graphics.HCENTER|Graphics.VCENTER);
    }

    /**
     * Draws the status icons in the top bar.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawStatusIcons(Graphics graphics)
    {
        // Calculate Y position for status icons
        int yPos = SniperGameCanvas.scaleY(8);
        
        // Set clip to full screen for overlay drawing
        graphics.setClip(0, 0, 240, 320);
        
        // Show bullet icon
        if (gameState.isReloadRequested() || SniperMIDlet.specialBullets)
        {
            graphics.drawImage(bulletIconImage, SniperGameCanvas.scaleX(90), yPos, 
                             Graphics.HCENTER|Graphics.VCENTER);
        }
        
        // Show vest icon if bonus is active
        if (gameState.isBonusActive())
        {
            graphics.drawImage(vestIconImage, SniperGameCanvas.scaleX(80), yPos, 
                             Graphics.HCENTER|Graphics.VCENTER);
        }
    }
    
    /**
     * Draws the counters in the top bar.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawCounters(Graphics graphics )
    {        
        // Draw the hostile counter
        drawHostileCount(graphics);
        
        // Draw the score
        drawScore(graphics);
    }
    
    /**
     * Draws the in-game menu, the help screen or the message box
     * based on the current menu state.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawMenu(Graphics graphics)
    {
        // Menu entries
        if (menuState == 0)
        {
            graphics.setColor(0x7F7F7F);
            graphics.fillRoundRect(58, 121, 124, 78, 10, 10);
            // The label rows are glyphHeight apart starting at y. Rows 0..3 are thus centered on
            // y=160, the middle of the 58,121,124x78 box.
            int y = 160 - (3 * SniperMIDlet.bitmap.glyphHeight) / 2;
            
            for (int i=0; i < 5;i++) {
                if (i == gameState.getMenuIndex()) {
                    graphics.drawImage(menuCursorImage, 70, y+(i* SniperMIDlet.bitmap.glyphHeight), 
                    Graphics.LEFT|Graphics.VCENTER );
                }
                
                switch (i) {
                    case 0: 
                        SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(12), 
                                                     120,
                                                     y, 
                                                     Graphics.HCENTER|Graphics.VCENTER);
                        break;
                    case 1:
                        SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(2), 
                            120,
                            y+SniperMIDlet.bitmap.glyphHeight,
                            Graphics.HCENTER|Graphics.VCENTER);
                        break;
                    case 2: 
                        SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(13), 
                            120,
                            y+ 2*SniperMIDlet.bitmap.glyphHeight, 
                            Graphics.HCENTER|Graphics.VCENTER);
                        break;
                    case 3:  
                        SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(3), 
                            120,
                            y+ 3*SniperMIDlet.bitmap.glyphHeight, 
                            Graphics.HCENTER|Graphics.VCENTER);
                        break;
                }
            }
        }
        // Help screen with scrolling text
        else if (menuState == 1)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // The text top is at scrollOffset * 14 px, so one scroll step moves it 14 px. The
            // height 9000 lets the whole text wrap without being cut.
            SniperMIDlet.bitmap.drawWrapped(graphics, ResourceLoader.getString(59) +
            ResourceLoader.getString(97), 12, scrollOffset * 14,  216, 9000, Graphics.TOP | Graphics.LEFT);
            
                // This draws a strip in the current color, 1.5 times the back icon's height,
                // across the bottom so the text does not show behind the icon. For a 16 px icon it
                // runs from y=296 to 320.
                graphics.fillRect(0, (320 - backIconImage.getHeight() * 3 / 2), 240, 
                                  backIconImage.getHeight() * 3 / 2);
                // Draw back icon
                graphics.drawImage(backIconImage, 239, 319, 
                                 Graphics.RIGHT|Graphics.BOTTOM);                
        }
        // Message box
        else if (menuState == 2)
        {
            graphics.setColor(0x7F7F7F);
            graphics.fillRoundRect(58, 121, 124, 78, 10, 10);
            SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(87), 
                            120,
                            160, 
                            Graphics.HCENTER|Graphics.VCENTER);         
        }
        // The soft key labels are drawn last, over the menu panel.
        drawBottomBar(graphics);
    }
    
    /**
     * Draws the intro popup and toggles the message flashing.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawPopup(Graphics graphics)
    {
        switch (gameState.getIntroStep()) 
        {
            // No popup, only toggle the flashing
            case 0: 
                flashToggle = (flashToggle + 1) % 2;
                break;
            // Framed box with the intro text
            case 1: 
                graphics.setColor(0x7F7F7F);
                graphics.fillRoundRect(popupX, popupY, popupWidth, popupHeight, 3, 3);
                graphics.setColor(0);
                graphics.fillRoundRect(popupX + 3, popupY + 3, popupWidth - 6, popupHeight - 6, 3, 3);
                graphics.setClip(0, 0, 240, 320);               
                SniperMIDlet.bitmap.drawWrapped(graphics, 
                                              gameState.getIntroText(), 
                                              popupX + 3, popupY + 3, 
                                              popupWidth - 6, 
                                              popupHeight - 6, 
                                              Graphics.HCENTER|Graphics.VCENTER);
                break;
            // Framed box with a label on the left and the intro text on the right
            case 2: 
                graphics.setColor(0x7F7F7F);
                graphics.fillRoundRect(popupX, popupY, popupWidth, popupHeight, 3, 3);
                graphics.setColor(0);
                graphics.fillRoundRect(popupX + 3, popupY + 3, popupWidth - 6, popupHeight - 6, 3, 3);
                graphics.setClip(0, 0, 240, 320);               
                // Two columns inside the box. With popupX=35 and popupY=96, the label spans x
                // 43..112 (width 69) and the intro text spans x 118..197 (width 79). Both start at
                // y=112 and are 96 px high.
                SniperMIDlet.bitmap.drawWrapped(graphics, ResourceLoader.getString(73), popupX + 8, popupY + 16, popupWidth / 2 - 16, popupHeight - 32, Graphics.TOP|Graphics.LEFT);
                SniperMIDlet.bitmap.drawWrapped(graphics, 
                                              gameState.getIntroText(),                                 
                                              popupX + 8 + popupWidth / 2 - 10, popupY + 16, popupWidth / 2 - 16 + 10, popupHeight - 32, Graphics.TOP|Graphics.LEFT);
                break;
            // Black out the box, then toggle the flashing
            case 3: 
                graphics.setColor(0);
                graphics.fillRect(popupX, popupY, popupWidth, popupHeight);
            // Case 3 falls through on purpose: after blacking out the box it also toggles the
            // flashing, like case 4.
            case 4: 
                flashToggle = (flashToggle + 1) % 2;
        }
    }
    
    /**
     * Draws the hostile count in the top bar during gameplay.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawHostileCount(Graphics graphics)
    {
        // Calculate Y position for hostile count
        int yPos = SniperGameCanvas.scaleY(8);
        
        // Set clip to full screen for overlay drawing
        graphics.setClip(0, 0, 240, 320);
        
        // Only draw during active gameplay phase
        if (gamePhase == 3)
        {
            // Draw the hostile count centered on its position
            SniperMIDlet.bitmap.drawString(graphics, Integer.toString(gameState.getHostileCount()),
                                         SniperGameCanvas.scaleX(45), yPos, 
                                         Graphics.HCENTER|Graphics.VCENTER);
        }
    }
    
    /**
     * Draws the score in the top bar.
     * Only displays during active gameplay phase.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawScore(Graphics graphics)
    {
        // Calculate Y position for the score
        int yPos = SniperGameCanvas.scaleY(8);
        
        // Set clip to full screen for overlay drawing
        graphics.setClip(0, 0, 240, 320);
        
        // Only draw during active gameplay phase
        if (gamePhase == 3)
        {
            int xPos = SniperGameCanvas.scaleX(10);
            
            // Draw the score centered on its position
            SniperMIDlet.bitmap.drawString(graphics, Integer.toString(gameState.getScore()),
                                           xPos, yPos,
                                         Graphics.HCENTER|Graphics.VCENTER);
        }
    }


    /**
     * Draws the bullets and the magazine at the bottom of the screen.
     * 
     * @param graphics The graphics context to draw on
     * @param recoilOffsetX The X offset for recoil animation
     * @param recoilOffsetY The Y offset for recoil animation
     */
    private final void drawBullets(Graphics graphics, int recoilOffsetX, int recoilOffsetY)
    {
        // Only draw bullets if the scope is raised
        if (gameState.getPlayer().isScopeRaised())
        {
            // Iterate through available bullet slots
            for (int bulletIndex =0; bulletIndex<gameState.getAmmo(); bulletIndex++)
            {
                // Special handling for first bullet during shot resolution
                switch (bulletIndex)
                {
                    // The first bullet sits at x=195, 3 px right of the others, when no shot is
                    // resolving. While the fired bullet is still animating, it is moved back to
                    // 192 further down. After resolution it slides from 192 by recoilOffsetX.
                    case 0: 
                        if (!shotResolved) {
                            bulletSprite.offsetX = 195;
                        } else {
                            bulletSprite.offsetX = (short)(192 + recoilOffsetX);
                        }
                        break;
                    default:
                        bulletSprite.offsetX = 192;
                        break;
                }
                
                if (shotActive)
                {
                    if (shotResolved)
                    {
                        graphics.setClip(0, 0, 240, 320);
                        // Each bullet sits 5 px below the previous one. During a shot all bullets
                        // are drawn 5 px lower, and recoilOffsetY raises them again. For example,
                        // with recoilFrame 3, bullet 1 is at 256 + 5 - 3 + 5 = 263.
                        bulletSprite.offsetY = (short)(256 + bulletIndex * 5 - recoilOffsetY + 5);
                        bulletSprite.drawStatic(graphics, 0);
                    }
                    else 
                    {
                        if (bulletIndex == 0) {
                            bulletSprite.offsetX = 192;
                        }
                        graphics.setClip(0, 0, 240, 320);
                        bulletSprite.offsetY = (short)(256 + bulletIndex * 5 - recoilOffsetY + 5);
                        bulletSprite.drawStatic(graphics, 0);
                    }
                    if (gameState.isReloadRequested()) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(specialBulletImage, 
                          bulletSprite.offsetX+19, 
                          bulletSprite.offsetY+1, 
                          Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    // Draw default bullet positions
                    graphics.setClip(0, 0, 240, 320);
                    bulletSprite.offsetY = (short)(256 + bulletIndex * 5 - recoilOffsetY);
                    bulletSprite.drawStatic(graphics, 0);
                    if (gameState.isReloadRequested()) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(specialBulletImage, 
                          bulletSprite.offsetX+19, 
                          bulletSprite.offsetY+1, 
                          Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            graphics.setClip(0, 0, 240, 320);
            // The magazine is drawn after the bullets, so it lies over them.
            graphics.drawImage(magazineImage,  189, 255, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Handles the shooting animation and impact sequence.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void drawImpactSequence(Graphics graphics) 
    {
        // Reset bullet sprite position
        bulletSprite.offsetX = 0;
        bulletSprite.offsetY = 0;        
        
        graphics.setClip(0, 0, 240, 320);
        
        // The bottom bar is cleared first, so the magazine and the bullets are drawn on a fresh
        // bar every frame.
        drawBottomBar(graphics);
        graphics.drawImage(magazineImage,  189, 255, Graphics.TOP | Graphics.LEFT);
        
        // Animate the fired bullet
        if (!bulletSprite.drawAtTime(graphics, GameScene.getTime())) {
            // Bullet animation complete
            if (!shotResolved) {
                
                // Once the fired bullet's animation is over, the shot counts as resolved and the
                // recoil steps run on each later frame.
                shotResolved = true;
            }
            if (!gameState.isSpecialPhase()) {
                drawBodyIcon(graphics);
            }
            // Handle recoil animation
            if (shotResolved) {
                advanceRecoil(graphics);
                return;
            }
        }
        else
        {
            // Draw other bullets in default positions
            drawBullets(graphics, 0, 0);
        }
    }
    
    /**
     * Advances the bullet animation after a shot is taken.
     * 
     * @param graphics The graphics context to draw on
     */
    private final void advanceRecoil(Graphics graphics)
    {
        // The recoil runs once per paint after the bullet animation ends. Three frames lift the
        // bullets by 1..3 px, then three frames slide the first bullet right by 1..3 px, and the
        // seventh frame ends the shot and draws the bullets at rest.
        if (recoilFrame < 3)
        {
            // Move bullets up
            recoilFrame++;
            drawBullets(graphics,  recoilSubFrame, recoilFrame);
        }
        else if (recoilSubFrame < 3)
        {
            // Slide bullets sideways
            recoilSubFrame++;
            drawBullets(graphics,  recoilSubFrame, recoilFrame);
        }
        else 
        {
            // End of shot animation
            shotActive = false;
            shotResolved = false;
            drawBullets(graphics,  0, 0);
        }
    }
    
    /**
     * Sets the running state of the game loop.
     * 
     * @param isRunning true to start the game loop, false to stop it
     */
    public final void setRunning(boolean isRunning)
    {
        running = isRunning;
    }
    
    /**
     * Finishes the current game session and hands control back to the midlet
     * with a parameter depending on demo, game over or level complete.
     */
    private void finishMission()
    {
        // Stop the game loop
        running = false;
        // The checks run in order, so demo beats game over, and game over beats level complete. If
        // none holds, no state parameter is set.
        midlet.setNextState((short)0);
        
        // Handle different game completion scenarios
        if (gameState.isDemo())
        {
            // Demo finished
            midlet.setStateParam((short)21);
        }
        else if (gameState.isGameOver())
        {
            // Game over
            midlet.setStateParam((short)17);
        }
        else if (gameState.isLevelComplete())
        {
            // Level completed
            midlet.setStateParam((short)7);
        }
    }
    
    /**
     * Main game loop that handles all game logic and state transitions.
     * This method runs in a separate thread and manages the game's execution flow.
     */
    public final void run()
    {
        try {
            // Start the game loop
            running = true;
            // Begin with the delay phase
            gamePhase = 1;
            
            try
            {
                // Main game loop
                while (running)
                {
                    // Update key input states
                    KeyInput.update();
                        
                    // Advance the game clock unless the game is suspended
                    if (!SniperMIDlet.gamePaused)
                    {
                        // The game clock moves a fixed 66 ms per loop pass, not by wall time.
                        // While SniperMIDlet.gamePaused is true it stops, and so do all phase timers
                        // and gameState.update.
                        elapsedTime += 66L;
                    }
                    
                    // Handle different game phases
                    switch (gamePhase)
                    {
                        // In the menu only updateState runs; gameState.update is skipped, so the
                        // gameplay does not move on.
                        case 0: // In-game menu
                        {
                            // Update menu state
                            gameState.updateState();
                            break;
                        }
                        
                        case 1: // Delay before the banner appears
                        {
                            // firstFrame is set only by the constructor, so the phase 1 start time
                            // is taken once, on the first pass.
                            long currentTime = elapsedTime;
                            
                            // Initialize phase on first frame
                            if (firstFrame)
                            {
                                // Record the start time
                                phaseStartTime = elapsedTime;
                                firstFrame = false;
                            }
                            
                            long elapsedPhaseTime = currentTime - phaseStartTime;
                            // Because the clock moves in 66 ms steps, "> 500" first holds on the
                            // 8th tick after the phase starts (8 * 66 = 528).
                            if (elapsedPhaseTime > 500L) {
                                // Transition to next phase after 500ms
                                gamePhase = 2;
                                // The phase start time is reset here so phase 2 measures its 2000
                                // ms from its own start.
                                phaseStartTime = currentTime;
                                break;
                            }
                            break;
                        }
                        
                        case 2: // Banner slides in
                        {
                            long currentTime = elapsedTime;
                            long elapsedPhaseTime = currentTime-phaseStartTime;
                            // "> 2000" first holds on the 31st tick (31 * 66 = 2046; 30 ticks give
                            // only 1980). Until then the banner moves from y=-48 to 0 as
                            // elapsedPhaseTime / 2000 goes from 0 towards 1.
                            if (elapsedPhaseTime > 2000L)
                            {
                                // Transition to gameplay after 2 seconds
                                phaseStartTime = currentTime;
                                gamePhase = 3;
                            } else {
                                // Interpolate banner position
                                bannerY = MathUtil.lerp(-48, 0,
                                                elapsedPhaseTime * 1.0F / 2000.0F);
                                // Trigger UI update
                                gameState.setRedraw(true);
                            }
                            
                            break;
                        }
                        
                        case 3: // Active gameplay
                        {
                            // Matching the key sequence in keySequenceA toggles SniperMIDlet.godMode.
                            // This is checked only during active gameplay.
                            if( KeyInput.matchesSequence(keySequenceA) ) {
                                SniperMIDlet.godMode = !SniperMIDlet.godMode;
                            }
                            // Check for game completion conditions
                            if (!gameState.isLevelComplete() && !gameState.isGameOver())
                            {
                                // Update main gameplay state
                                gameState.update(elapsedTime);
                            }
                            else
                            {
                                // Transition to end phase
                                phaseStartTime = elapsedTime;
                                // Once the level is complete or the game is over, gameState.update
                                // is no longer called; only the banner slide-out runs.
                                gamePhase = 4;
                            }
                            break;
                        }
                        
                        case 4: // End phase
                        {
                            long currentTime = elapsedTime;
                            long elapsedPhaseTime = currentTime - phaseStartTime;
                                
                            if (elapsedPhaseTime > 2000L)
                            {
                                // Finish mission after 2 seconds
                                finishMission();
                            }
                            else
                            {
                                // Calculate animation progress
                                float progress = elapsedPhaseTime * 1.0F / 2000.0F;
                                // Animate banner sliding out
                                bannerY = MathUtil.lerp(0, -48, progress);
                                // Trigger UI update
                                gameState.setRedraw(true);
                            }
                            break;
                        }
                        
                        // Phase 5 is never set inside this loop; it is reached only through
                        // setPhase(5).
                        case 5: // Short delay before finishing
                            long currentTime = elapsedTime;
                            long elapsedPhaseTime = currentTime-phaseStartTime;
                            // Finish mission after 500ms
                            if (elapsedPhaseTime > 500L) {
                               finishMission();
                            }
                            break;
                    }
                    
                    // Schedule next frame paint
                    this.repaint();
                    // Process any pending repaint operations
                    this.serviceRepaints();
                    
                    // Small delay between frames
                    try {
                        // serviceRepaints above blocks until paint has run, so each frame is drawn
                        // after the logic step and before the next one starts. The frame period is
                        // this sleep plus the work time.
                        Thread.sleep(60);
                    }
                    catch (InterruptedException e) {}
                } 
            } catch (Exception e) {
                    // Any exception ends the loop. The resources are still released below, and the
                    // outer catch swallows anything thrown there.
                    e.printStackTrace();
            }
            // Clean up resources when game loop ends
            releaseResources();
            return;
        } catch (Exception e){}
    } // ends the run method
    
    /**
     * Helper method that either draws a single image or fills a rectangle with black.
     * Used for clearing areas of the screen.
     * 
     * @param graphics The graphics context to draw on
     * @param x The x-coordinate of the top-left corner
     * @param y The y-coordinate of the top-left corner
     * @param width The width of the area to fill
     * @param height The height of the area to fill
     * @param image The image to draw (can be null)
     */
    private static void drawImageOrFill(Graphics graphics, int x, int y, int width, int height, Image image)
    {
        // Set clip rectangle for drawing area
        graphics.setClip(x, y, width, height);
        
        // Draw image or fill with black
        if (image != null)
        {
            // Draw the image at origin (0,0) with top-left anchor
            graphics.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            // Fill with black if no image provided
            graphics.setColor(0xFF000000);
            // The clip is then reset to (0, 0, width, height). For the full-screen clears that is
            // the whole screen. After the 240x48 top-bar clear it stays limited to the top bar.
            graphics.fillRect(x, y, width, height);
        }
        
        // Reset clip to the area's size at the origin
        graphics.setClip(0, 0, width, height);
    }
}
