/*
 * Full-screen MIDP canvas that drives a sniper game's front end as a numbered screen state
 * machine: logo intro, animated menus, stage records and stage selection, the briefing reveal, the
 * mission report, two timed splash scenes, language and sound prompts, and a letter-grid word
 * entry. setScreenState resets per-screen fields, loads that screen's images and builds its menu.
 * run then repeats updateFrame, a synchronous repaint and a 50 ms sleep until queueNextState or
 * switchScreen clears running, and releaseImages drops the references afterwards. Key events reach
 * the move and fire handlers through keyPressed and handleKey, while soft keys are polled from
 * KeyInput once per frame. Menu screens delay their exit by a 300 ms slide-out, holding the target
 * in pendingState and pendingSubState.
 */
package game.sniper;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SniperGameCanvas extends Canvas implements Runnable
{
    /**
     * Words typed on screen 19 are compared with these entries by checkCheatCode. Screen 18's last
     * phase shows the entry at cheatIndex.
     */
    private static final String[] cheatCodes = {
        "GODMODE", "BULLETX", "GIVEMEALL"
    };

    /**
     * Each bar rectangle is {x, y, width, height}. A is the grey inner fill, and B, C, D and E are
     * the left, top, right and bottom strips framing it. drawHelicopterScene adds 30 to each y so
     * the frame sits below the top letterbox bar.
     */
    public static final int[] barRectA = {
        8, 9, 223, 99
    };
    public static final int[] barRectB = {
        4, 4, 2, 109
    };
    public static final int[] barRectC = {
        6, 4, 226, 3
    };
    public static final int[] barRectD = {
        233, 4, 2, 109
    };
    public static final int[] barRectE = {
        6, 110, 226, 3
    };

    /**
     * Box {x, y, width, height} for the briefing text handed to the bitmap font, and for the first
     * helicopter-scene message, which is drawn 30 px lower.
     */
    private static final int[] messageRect = {
        84, 23, 140, 89
    };
    /**
     * Transition phase 1 interpolates panelX from element 0 to element 2 and panelY from element 1
     * to element 3. The second pair therefore acts as the end corner of the reveal, not as a size:
     * the clip grows from (4, 4) toward (226, 109).
     */
    private static final int[] panelRect = {
        4, 4, 226, 109
    };
    /**
     * Used like panelRect: phase 3 moves windowX from element 0 toward element 2 and windowY from
     * element 1 toward element 3. Phase 4 then parks the corner at the element sums, (227, 418).
     */
    private static final int[] slideRect = {
        3, 116, 224, 302
    };
    private SniperMIDlet midlet;
    /**
     * Loop flag for run. It is set true when run starts and cleared by resetState, queueNextState
     * and switchScreen. paint and keyPressed do nothing while it is false.
     */
    private boolean running;
    /**
     * Stays false while setScreenState is building a screen and is set true only after all setup,
     * so paint and key handling never see a half-initialised screen.
     */
    private boolean initialized;
    /**
     * Set by resetState, so the first paint of each new screen clears the whole 240×320 area to
     * black once.
     */
    private boolean needsClear;
    /**
     * Volume in tenths, 0 to 10. The sound manager gets and stores ten times this value, so a
     * stored 70 reads back as 7.
     */
    private int volumeLevel;
    /**
     * True for menu screens that slide their items in and out. Only those screens use animState
     * and the 300 ms timing in updateFrame.
     */
    private boolean needsAnimation;
    /**
     * Menu slide state: 0 slides the items in, 1 is idle and is the only state in which the menus
     * accept a choice, and 2 slides them out and then switches to pendingState.
     */
    private int animState;
    private long stateStartTime;
    /**
     * Elapsed slide time divided by 300 ms. drawMenuItems feeds it to MathUtil.lerp for the item x
     * position.
     */
    private float animProgress;
    /**
     * Screen handed to switchScreen when the slide-out ends. pendingSubState, declared next, is
     * passed to queueNextState at the same moment.
     */
    private short pendingState;
    private short pendingSubState;
    private String headerText;
    private String infoText;
    /**
     * Index into cheatCodes, chosen at random when the helicopter scene enters phase 4 and shown
     * by drawScreen.
     */
    private int cheatIndex;
    /**
     * Intro logo index from 0 to 2. updateIntro advances it every three seconds and leaves the
     * intro after index 2.
     */
    private byte introPhase;
    /**
     * Flips between 0 and 1 on each paint of the stage map. The selected stage's coloured border
     * is drawn only in phase 0, so the border flashes at half the frame rate.
     */
    private int blinkPhase;
    /**
     * menuLabels and menuCommands are parallel vectors filled by addMenuItemWithValue.
     * drawMenuItems renders only the labels.
     */
    private Vector menuLabels;
    private Vector menuCommands;
    private short screenState;
    /**
     * Bound used to wrap menuSelection. It does not always equal menuLabels.size(): stage screens
     * 2 and 15 set 4 with no labels, and the language screens set 5 to match the five flags.
     */
    private short menuItemCount;
    /**
     * Selected row on menus, selected stage on the stage screens and the briefing, and selected
     * language on the flag screens.
     */
    private short menuSelection;
    private long introStartTime;
    /**
     * Time of the last handled key press, set by markInputTime. The main menu compares it with the
     * current time for its idle timeout.
     */
    private long interactionTimer;
    /**
     * Top-left position that centres the third intro logo, computed once its image is loaded.
     */
    private int logoX;
    private int logoY;
    private int backButtonX;
    private int backButtonY;
    private int acceptButtonX;
    private int acceptButtonY;
    private String pageText;
    /**
     * Briefing reveal step from 0 to 4, advanced by updateTransition and drawn by drawTransition.
     * Steps 0 to 3 last 700 ms each, and step 4 holds until the briefing ends.
     */
    private byte transitionPhase;
    /**
     * Toggles 0/1 each frame in transition steps 0 and 2. A window corner is drawn only on frame
     * 0, so it blinks.
     */
    private int transitionFrame;
    /**
     * panelX/panelY and windowX/windowY are the moving bottom-right corners of the header panel
     * and the info window. The drawing code clips to them plus 8 px to reveal each box
     * progressively.
     */
    private int panelX;
    private int windowX;
    private int panelY;
    private int windowY;
    private long transitionStart;
    /**
     * pageIndex counts briefing pages within the level. levelIndex is the level whose briefing is
     * shown. rankIndex, from 0 to 4, is the grades sprite frame on the mission report.
     */
    private int pageIndex;
    private int levelIndex;
    private int rankIndex;
    /**
     * Size and centred top-left corner of the clipboard image on the report screen, from which all
     * report text positions are derived.
     */
    private int clipboardX;
    private int clipboardY;
    private int clipboardW;
    private int clipboardH;
    private String reportLabels;

    private String statsText;

    private String titleText;

    /**
     * Geometry of the letter grid: 8×4 tiles of 16 px. mapLeft, mapTop, mapRight and mapBottom are
     * its screen bounds after centring.
     */
    private int mapCols;
    private int mapRows;
    private int tileW;
    private int tileH;
    private int mapLeft;
    private int mapTop;
    /**
     * Screen position of the cursor on the letter grid, moved in 2 px steps and kept 4 px inside
     * the grid bounds.
     */
    private int cursorX;
    private int cursorY;
    private int mapRight;
    private int mapBottom;
    /**
     * Set by enterCharacter when a submit tile is chosen. handleFire checks the word and clears
     * it.
     */
    private boolean submitRequested;
    private String enteredWord;
    /**
     * cheatMessageTime, cheatMessageShown and cheatMessage control the one-second result line
     * under the letter grid.
     */
    private long cheatMessageTime;
    private boolean cheatMessageShown;
    private String cheatMessage;
    /**
     * Current helicopter position, interpolated between flightPath points and also used as the
     * blades sprite offset.
     */
    private int helicopterX;
    private int helicopterY;
    private long helicopterTime;
    /**
     * Indices into flightPath for the current flight leg. The helicopter travels from point
     * flightFrom to point flightTo over 5 s.
     */
    private int flightFrom;
    private int flightTo;
    private int flightStageX;
    private int flightStageY;
    /**
     * Timeline step of the cemetery and helicopter scenes, starting at -2, the fade-in. splashTime
     * marks when the current step began.
     */
    private byte splashPhase;
    private long splashTime;
    private int cemeteryOffsetY;
    private Image menuBackground;
    private Image zedLogo;
    private Image operatorLogo;
    private Image moLogo;
    private Image skipButton;
    private Image menuCursor;
    private Image[] stageImagesSelected;
    private Image[] stageImages;
    private Image copImage;
    private Image clipboardImage;
    private Image cemeteryImage;
    private Image fadeImage;
    private Image mapImage;
    private Image backIcon;
    private Image acceptIcon;
    private Image[] flagImages;
    private Image windowCornerImage;
    private Image gradesImage;
    private Image sniperFaceImage;
    private Image helicopterImage;
    private Image buildingsImage;
    private Image bladesImage;
    private Image sunImage;
    private SpriteAnimation gradesSprite;
    private SpriteAnimation bladesSprite;
    /**
     * upHeld, downHeld, leftHeld and rightHeld are set by the move handlers on key press and
     * cleared in keyReleased. updateFrame reads them to keep the letter-grid cursor moving while a
     * key is held.
     */
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    // 27-character chunk of the current briefing page being shown
    private int subPageIndex;
    
    /**
     * Stage centres as percentages of the screen, turned into pixels with scaleX and scaleY. For
     * example, {39, 56} becomes (93, 179).
     */
    public static final int[][] stagePositions = {
        { 39, 56 }, { 57, 52 }, { 43, 74 }, { 61, 70 }
    };
    
    /**
     * Helicopter waypoints in pixels. The first x is negative, so the flight starts off the left
     * edge. Two legs join the three points.
     */
    public static final int[][] flightPath = {
        { -67, 165 }, { -9, 185 }, { 6, 205 }
    };

    /**
     * Bobbing state for the selected menu label: bobOffset climbs from 0 to 10 while bobbingUp is
     * set, then falls back to 0 while bobbingDown is set.
     */
    private boolean bobbingDown;
    private boolean bobbingUp;
    private int bobOffset;
    /**
     * Starts with bobbing heading up and the help text at the top. running stays false until run
     * is started.
     */
    public SniperGameCanvas(SniperMIDlet midlet)
    {
    	bobbingDown = false;
    	bobbingUp = true;
    	bobOffset = 0;    	
        blinkPhase = 0;
        scrollOffset = 0;
        this.midlet = midlet;
        setFullScreenMode(true);
        running = false;
    }

    /**
     * Each call moves 2 px and clamps so the cursor centre stays at least 4 px inside the grid.
     * With the grid at x 56 to 184, the cursor x never exceeds 180. The other three move methods
     * follow the same pattern.
     */
    private final void moveCursorRight()
    {
        cursorX += 2;
        if(cursorX + 4 >= mapRight)
            cursorX = mapRight - 4;
    }

    private final void moveCursorLeft()
    {
        cursorX -= 2;
        if(cursorX - 4 <= mapLeft)
            cursorX = mapLeft + 4;
    }

    private final void moveCursorUp()
    {
        cursorY -= 2;
        if(cursorY - 4 <= mapTop)
            cursorY = mapTop + 4;
    }

    private final void moveCursorDown()
    {
        cursorY += 2;
        if(cursorY + 4 >= mapBottom)
            cursorY = mapBottom - 4;
    }

    /**
     * Refreshes infoText for the highlighted stage. Screen 2 shows the stored record for that
     * stage. Screen 15 shows one of two strings, depending on whether the stage is below the
     * unlock level. Other screens are left alone.
     */
    private final void updateStageInfo()
    {
        switch(screenState)
        {
        case 2:
        	String record;
            // The record key is the fixed prefix plus the zero-based stage index: selection 2
            // reads "sniperOpsRecordStage2" and is displayed as stage 3. An empty record shows
            // zero hits and zero accuracy.
            if((record = SniperMIDlet.loadRecord((new StringBuffer()).append("sniperOpsRecordStage").append(menuSelection).toString())).equals(""))
            {
                setRecordText(menuSelection + 1, 0, 0.0F);
                return;
            }
            try
            {
            	Tokenizer tokenizer;
                // A record holds hits and accuracy separated by '#', for example "12#87.5".
                int hits = Integer.parseInt((tokenizer = new Tokenizer(record, '#')).nextToken());
                float accuracy = Float.parseFloat(tokenizer.nextToken());
                setRecordText(menuSelection + 1, hits, accuracy);
                return;
            }
            catch(Exception ex)
            {
                // On a malformed record the stack trace is printed and infoText keeps whatever the
                // previously highlighted stage set.
                ex.printStackTrace();
            }
            break;

        case 15: 
        	// String 81 is chosen for a stage below SniperMIDlet.getUnlockLevel(), string 82
        	// otherwise. It follows a "0" and the one-based stage number, so stage 3 reads "03".
        	String text = ResourceLoader.getString(menuSelection < SniperMIDlet.getUnlockLevel() ? 81 : 82);
            infoText = (new StringBuffer()).append("0").append(menuSelection + 1).append("\n").append(text).toString();
            return;

        default:
            return;
        }
    }

    /**
     * Clears all key state so no key counts as still held when the canvas returns, and stops the
     * music while hidden.
     */
    public final void hideNotify()
    {
        KeyInput.reset();
        midlet.soundManager.stopMusic();
    }

    /**
     * Waits one second on the calling thread before restarting the music. An interruption just
     * cuts the wait short.
     */
    public final void showNotify()
    {
        try
        {
            Thread.sleep(1000L);
        }
        catch(InterruptedException ignored) { }
       
        midlet.soundManager.playMusic();
    }

    /**
     * Builds the three value lines shown beside headerText. Accuracy is truncated, not rounded:
     * stage 3 with 12 hits and 87.6 gives "03\n12\n87".
     */
    private final void setRecordText(int stage, int hits, float accuracy)
    {
        infoText = (new StringBuffer()).append("0").append(stage).append("\n").append(hits).append("\n").append((int)accuracy).toString();
    }

    /**
     * Renders the 128×64 letter grid once into an offscreen image and centres it. This puts its
     * left edge at 56 and its top at 128, with the right and bottom bounds at 184 and 192. The
     * cursor starts at the grid centre, (120, 160). Tile positions here match the tile-to-edit
     * mapping in enterCharacter.
     */
    private final void buildMapImage()
    {
        mapCols = 8;
        mapRows = 4;
        tileW = 16;
        tileH = 16;
        int mapHeight = tileH * mapRows;
        int mapWidth = tileW * mapCols;
        mapImage = Image.createImage(mapWidth, mapHeight);
        mapImage.getGraphics().setColor(0xff000000);
        mapImage.getGraphics().fillRect(0, 0, mapWidth, mapHeight);
        for(int row = 0; row < mapRows; row++)
        {
            for(int col = 0; col < mapCols; col++)
            {
                // Rows 0 to 2 show 'A' to 'X' in reading order. For example, row 1, column 2 is 8
                // + 2 + 65 = 75, 'K'.
                char letter = (char)(row * mapCols + col + 65);
                switch(row)
                {
                case 0:
                case 1:
                case 2:
                    SniperMIDlet.bitmap.drawWrapped(mapImage.getGraphics(), String.valueOf(letter), col * tileW, row * tileH, tileW, tileH, Graphics.HCENTER | Graphics.VCENTER);
                    break;

                case 3:
                    if(col == 3 || col == 4)
                    {
                        // In row 3 only columns 3 and 4 get letters, shifted back to the start of
                        // the row's range: column 3 gives 24 + 0 + 65 = 'Y', and column 4 gives
                        // 'Z'.
                        char letter2 = (char)(row * mapCols + (col - 3) + 65);
                        SniperMIDlet.bitmap.drawWrapped(mapImage.getGraphics(), String.valueOf(letter2), col * tileW, row * tileH, tileW, tileH, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
                }
            }

        }

        // Each of these two labels spans three tiles of the bottom row. Columns 0 to 2 are the
        // delete tiles in enterCharacter, and columns 5 to 7 are the submit tiles.
        SniperMIDlet.bitmap.drawWrapped(mapImage.getGraphics(), ResourceLoader.getString(65), 0, 3 * tileH, tileW * 3, tileH, Graphics.HCENTER | Graphics.VCENTER);
        SniperMIDlet.bitmap.drawWrapped(mapImage.getGraphics(), ResourceLoader.getString(38), 5 * tileW, 3 * tileH, tileW * 3, tileH, Graphics.HCENTER | Graphics.VCENTER);
        // Centring on 240×320 gives (240 − 128) / 2 = 56 and (320 − 64) / 2 = 128.
        mapLeft = (240 - mapWidth) / 2;
        mapTop = (320 - mapHeight) / 2;
        cursorX = mapLeft + mapWidth / 2;
        cursorY = mapTop + mapHeight / 2;
        mapRight = mapLeft + mapWidth;
        mapBottom = mapTop + mapHeight;
    }

    /**
     * Fills a new RGB image with black pixels whose alpha byte is the given value, with alpha
     * processing on. An alpha of 0 is fully transparent and 255 fully opaque. Fades call this
     * every frame with a new alpha, so a new pixel array and image are built each time.
     */
    private final void createFadeImage(int width, int height, int alpha)
    {
        int pixels[] = new int[width * height];
        int color = alpha << 24 | 0;
        for(int row = 0; row < height; row++)
        {
            for(int col = 0; col < width; col++)
                pixels[row * width + col] = color;

        }

        fadeImage = Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Advances the briefing reveal by elapsed time in 700 ms steps. Step 0 blinks a corner at the
     * panel origin. Step 1 grows the header panel. Step 2 blinks a corner at the window origin.
     * Step 3 grows the info window and, when it ends, loads the first briefing page and enters
     * step 4. Step 4 is not timed here and lasts until the text runs out.
     */
    private final void updateTransition()
    {
        long now;
        long elapsed = (now = System.currentTimeMillis()) - transitionStart;
        SniperGameCanvas target;
        int rhs;
        switch(transitionPhase)
        {
        case 0:
            if(elapsed > 700L)
            {
                transitionStart = now;
                transitionPhase = 1;
                return;
            }
            transitionFrame = (transitionFrame + 1) % 2;
            panelX = scaleX(2);
            panelY = scaleY(4);
            return;

        case 1:
            if(elapsed > 700L)
            {
                transitionStart = now;
                transitionPhase = 2;
                // Fixes both corners for step 2: the window corner at its origin (4, 112) and the
                // panel corner fully open, at 4 + 230 = 234 and 12 + 83 = 95.
                windowX = scaleX(2);
                windowY = scaleY(35);
                panelX = scaleX(2) + scaleX(96);
                panelY = scaleY(4) + scaleY(26);
                return;
            } else
            {
                // Fraction of the 700 ms step that has passed. At 350 ms the progress is 0.5.
                float progress = elapsed * 1.0F / 700F;
                panelX = MathUtil.lerp(panelRect[0], panelRect[2], progress);
                panelY = MathUtil.lerp(panelRect[1], panelRect[3], progress);
                return;
            }

        case 2:
            if(elapsed > 700L)
            {
                transitionStart = now;
                transitionPhase = 3;
                windowX = scaleX(2);
                // target and rhs carry the new windowY to the single assignment after the switch,
                // shared by steps 2 and 3.
                target = this;
                rhs = scaleY(35);
            } else
            {
                transitionFrame = (transitionFrame + 1) % 2;
                return;
            }
            break;

        case 3:
            if(elapsed > 700L)
            {
                // Restarts at page 0, chunk 0 as setScreenState does, so the text always begins at
                // the start of the level's briefing when the window finishes opening.
                pageIndex = 0;
                subPageIndex = 0;
                pageText = ResourceLoader.getString(ResourceLoader.briefingStringIds[levelIndex] + pageIndex);
                SniperMIDlet.bitmap.setFontSize(40);
                refreshTextDisplay();
                transitionPhase = 4;
                windowX = slideRect[0] + slideRect[2];
                target = this;
                rhs = slideRect[1] + slideRect[3];
            } else
            {
                float progress = elapsed * 1.0F / 700F;
                windowX = MathUtil.lerp(slideRect[0], slideRect[2], progress);
                target = this;
                rhs = MathUtil.lerp(slideRect[1], slideRect[3], progress);
            }
            break;

        default:
            return;
        }
        target.windowY = rhs;
    }

    /**
     * Drops the references to the per-screen images, sprites, text and menu vectors once the loop
     * ends, then calls SniperMIDlet.gcPause, so the next screen loads with that memory free to
     * reclaim.
     */
    private void releaseImages()
    {
        menuBackground = null;
        zedLogo = null;
        operatorLogo = null;
        moLogo = null;
        menuCursor = null;
        copImage = null;
        if(stageImagesSelected != null)
        {
            for(int index = 0; index < stageImagesSelected.length; index++)
                stageImagesSelected[index] = null;

        }
        stageImagesSelected = null;
        if(stageImages != null)
        {
            for(int index = 0; index < stageImages.length; index++)
                stageImages[index] = null;

            stageImages = null;
        }
        fadeImage = null;
        cemeteryImage = null;
        clipboardImage = null;
        backIcon = null;
        acceptIcon = null;
        windowCornerImage = null;
        skipButton = null;
        gradesImage = null;
        gradesSprite = null;
        sunImage = null;
        helicopterImage = null;
        sniperFaceImage = null;
        buildingsImage = null;
        bladesImage = null;
        bladesSprite = null;
        titleText = null;
        reportLabels = null;
        statsText = null;
        pageText = null;
        enteredWord = null;
        cheatMessage = null;
        headerText = null;
        infoText = null;
        menuLabels = null;
        menuCommands = null;
        SniperMIDlet.gcPause();
    }

    /**
     * Fills the report screen. Accuracy is truncated to an int before ranking: exactly 100 gives
     * rank 0, 80–99 rank 1, 60–79 rank 2, 50–59 rank 3, and anything lower rank 4. For example,
     * 85.9 becomes 85 and rank 1, which picks the grades sprite frame.
     */
    private final void loadMissionReport()
    {
        int accuracy = (int)GameScene.getAccuracy();
        titleText = ResourceLoader.getString(17);
        reportLabels = (new StringBuffer()).append(ResourceLoader.getString(19)).append("\n").append(ResourceLoader.getString(20)).append("\n").append(ResourceLoader.getString(21)).append("\n").append(ResourceLoader.getString(18)).append("\n").append(ResourceLoader.getString(22)).toString();
       SniperGameCanvas target;
        int rank;
         if(accuracy == 100F)
        { target=this;
         rank=  0;
         }
        else
        if(accuracy < 100F && accuracy >= 80F)
        { target=this;
        	rank = 1;
        }
        else
        if(accuracy < 80F && accuracy >= 60F)
        { target=this;
        	rank = 2;
        }
        else
        if(accuracy < 60F && accuracy >= 50F)
        { target=this;
        	rank = 3;
        }
        else
        { target=this;
        	rank = 4;
        }
         target.rankIndex=rank;
        // Five value lines aligned with the five label lines. The last is a blank space, because
        // the grade sprite is drawn on that row instead of text.
        statsText = (new StringBuffer()).append("").append(GameScene.getHitCount()).append("\n").append(GameScene.getMissCount()).append("\n").append(GameScene.getHeadshotCount()).append("\n").append(accuracy).append("\n").append(" ").toString();
    }

    private int scrollOffset;
    private void skipTextPage()
    {
        advanceTextPage();
    }

    // Returns the index-th 27-character chunk of the text
    private static String textPage(String text, int index)
    {
       // Precondition: index × 27 must not exceed the text length, or substring throws. For 60
       // characters, index 2 is the short last chunk substring(54), the final 6 characters.
       String page;
        if(text.length() < (index + 1) * 27)
            return page = text.substring(index * 27);
        else
            return page =text.substring(index * 27, index * 27 + 27);
    }

    /**
     * Moves to the next 27-character chunk. When the chunks run out it moves to the next page of
     * the level, and after the last page it queues state 1, a game session. The chunk count
     * rounds up: 60 characters give 2 + 1 = 3 chunks.
     */
    private void advanceTextPage()
    {
        String text;
        // The chunk count is taken from the current page string, not from pageText, which holds
        // only one chunk.
        int pages = (text = ResourceLoader.getString(ResourceLoader.briefingStringIds[levelIndex] + pageIndex)).length() / 27;
        if(text.length() % 27 != 0)
            pages++;
        subPageIndex++;
        SniperGameCanvas target;
        if(subPageIndex >= pages)
        {
            subPageIndex = 0;
            pageIndex++;
            // briefingPageCounts holds the page count per level, and the pages are consecutive
            // string ids starting at briefingStringIds.
            if(pageIndex >= ResourceLoader.briefingPageCounts[levelIndex])
            {
                queueNextState((short)1);
                return;
            }
            target=this;
        } else
        {
        	 target=this;
        }
        // Sets the next chunk, then refreshTextDisplay hands it to the bitmap font with a fresh
        // start time.
        target.pageText = textPage(ResourceLoader.getString(ResourceLoader.briefingStringIds[levelIndex] + pageIndex), subPageIndex);
        refreshTextDisplay();
    }

    /**
     * Clears the input and menu state shared by all screens and gives each screen new, empty menu
     * vectors. running stays false until run sets it again.
     */
    private final void resetState()
    {
        menuSelection = 0;
        initialized = false;
        needsAnimation = false;
        running = false;
        needsClear = true;
        submitRequested = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        menuLabels = new Vector();
        menuCommands = new Vector();
    }

    /**
     * Order matters: state is reset and the images are loaded before the per-screen setup, which
     * can read image sizes. initialized is set last. Screens with needsAnimation start the
     * slide-in clock at the end.
     */
    public final void setScreenState(short state)
    {
        resetState();
        screenState = state;
        loadButtonImages();
        loadScreenImages();
        SniperGameCanvas target;
        short count;
        switch(screenState)
        {
        case -1: 
            menuSelection = 0;
            introStartTime = System.currentTimeMillis();
            break;

        // Main menu with six entries. The order of the addMenuItem calls fixes the menuSelection
        // values that handleFire maps to screens.
        case 0:
            markInputTime();
            addMenuItem(ResourceLoader.getString(0));
            addMenuItem(ResourceLoader.getString(2));
            addMenuItem(ResourceLoader.getString(1));
            addMenuItem(ResourceLoader.getString(86));
            addMenuItem(ResourceLoader.getString(7));
            addMenuItem(ResourceLoader.getString(3));
            target=this;
            count = 6;
            target.menuItemCount=count;
            needsAnimation = true;
            break;

        case 1:
            addMenuItem(ResourceLoader.getString(6));
            target=this;
            count = 1;
            target.menuItemCount=count;
            needsAnimation = true;
            break;

        case 2: 
            // Screen 2 uses three label lines that sit beside the three value lines from
            // setRecordText.
            headerText = (new StringBuffer()).append(ResourceLoader.getString(16)).append("\n").append(ResourceLoader.getString(85)).append("\n").append(ResourceLoader.getString(18)).toString();
            updateStageInfo();
            menuItemCount = 4;
            break;

        case 4: 
        	 menuItemCount = 0;
            break;

        case 5: 
        	 menuItemCount = 0;
            break;

        case 6:
            transitionPhase = 0;
            transitionFrame = 0;
            transitionStart = System.currentTimeMillis();
            panelX = scaleX(2);
            panelY = scaleY(4);
            menuItemCount = 0;
            // The briefing takes its level from the saved progress. The same index is copied to
            // menuSelection, so the stage map highlights that stage.
            levelIndex = SniperMIDlet.getOpsLevel();
            menuSelection = (short)levelIndex;
            pageIndex = 0;
            subPageIndex = 0;
            pageText = ResourceLoader.getString(ResourceLoader.briefingStringIds[levelIndex] + pageIndex);
            SniperMIDlet.bitmap.setFontSize(40);
            refreshTextDisplay();
            break;

        case 7:
            loadMissionReport();
            break;

        case 9:
             menuItemCount = 0;
             break;

        case 10: 
            // The stored volume is divided by 10, so 70 becomes level 7. The first entry's label
            // reflects whether sound is currently on.
            volumeLevel = midlet.soundManager.getVolume() / 10;
            if(midlet.soundManager.isEnabled())
                addMenuItem(ResourceLoader.getString(10));
            else
                addMenuItem(ResourceLoader.getString(11));
            addMenuItem(ResourceLoader.getString(66));
            target=this;
            count = 2;
            target.menuItemCount=count;
            needsAnimation = true;
            break;

        case 11:
        case 20:
            menuItemCount = 5;
            break;

        case 12:
            menuItemCount = 0;
            break;

        case 13:
            addMenuItem(ResourceLoader.getString(4));
            addMenuItem(ResourceLoader.getString(5));
            needsAnimation = true;
            menuItemCount = 2;
            break;

        case 14:
           menuItemCount = 0;
           break;

        case 15: 
            headerText = (new StringBuffer()).append(ResourceLoader.getString(16)).append("\n").append(ResourceLoader.getString(84)).toString();
            updateStageInfo();
            target=this;
             count = 4;
            target.menuItemCount=count;
            needsAnimation = true;
            break;

        case 16: 
            addMenuItem(ResourceLoader.getString(14));
            addMenuItem(ResourceLoader.getString(15));
            target=this;
            count = 2;
            target.menuItemCount=count;
            needsAnimation = true;
            break;

        case 17:
            splashPhase = -2;
            splashTime = System.currentTimeMillis();
            menuItemCount = 0;
            cemeteryOffsetY = 30;
            // Starts fully opaque over the 240×260 band between the letterbox bars, so the scene
            // fades in from black.
            createFadeImage(240, 260, 255);
            break;

        case 18:
            splashPhase = -2;
            splashTime = System.currentTimeMillis();
            menuItemCount = 0;
            createFadeImage(240, 260, 255);
            break;

        case 19:
             menuItemCount = 0;
              // The word typed on the letter grid starts empty each time the screen opens.
              enteredWord = "";
            break;

        case 21: 
            addMenuItem(ResourceLoader.getString(8));
            addMenuItem(ResourceLoader.getString(9));
            target=this;
            count = 2;
            target.menuItemCount=count;
            needsAnimation = true;
            break;

        default:
            break;
        }
        if(needsAnimation)
        {
            stateStartTime = System.currentTimeMillis();
            animState = 0;
        }
        initialized = true;
    }

    /**
     * Gives the current chunk to the bitmap font, laid out in messageRect, and restarts its timing
     * at the current time.
     */
    private final void refreshTextDisplay()
    {
        SniperMIDlet.bitmap.setText(pageText, messageRect[0], messageRect[1], messageRect[2], messageRect[3], 20);
        SniperMIDlet.bitmap.setTimeMillis(System.currentTimeMillis());
    }

    /**
     * Places the back icon in the bottom-right corner with a 2 px margin and the accept icon at
     * the bottom-left on the same row. A 20×20 icon gives (218, 298) and (2, 298).
     */
    private void loadButtonImages()
    {
        backIcon = ResourceLoader.loadImage("/x/iconBack.png");
        backButtonX = 240 - backIcon.getWidth() - 2;
        backButtonY = 320 - backIcon.getHeight() - 2;
        acceptIcon = ResourceLoader.loadImage("/x/iconAccept.png");
        acceptButtonX = 2;
        acceptButtonY = backButtonY;
    }

    /**
     * Loads only the images the new screen draws. Screens sharing a layout share a case, for
     * example the menus, the two letter-grid screens and the three stage-map screens.
     */
    private void loadScreenImages()
    {
        switch(screenState)
        {
        case 17:
            cemeteryImage = ResourceLoader.loadImage("/x/cementery.png");
            return;

        case 18:
            sunImage = ResourceLoader.loadImage("/x/sun.png");
             helicopterImage = ResourceLoader.loadImage("/x/helicopter.png");
            sniperFaceImage = ResourceLoader.loadImage("/x/sniperFace.png");
            buildingsImage = ResourceLoader.loadImage("/x/buildings.png");
            bladesImage = ResourceLoader.loadImage("/x/blades.png");
            copImage = ResourceLoader.loadImage("/x/cop.png");
            // The blades sprite is created from the loaded image with its looping layout, and
            // drawAtTime later animates it by the clock.
            bladesSprite = new SpriteAnimation(bladesImage);
            bladesSprite.loadLoopingLayout();
            return;

        case -1: 
            zedLogo = ResourceLoader.loadImage("/x/zed.png");
            operatorLogo = ResourceLoader.loadImage("/x/cmcc.png");
            moLogo = ResourceLoader.loadImage("/x/mo.png");
            createFadeImage(240, 320, 0);
            logoX = (240 - zedLogo.getWidth()) / 2;
            logoY = (320 - zedLogo.getHeight()) / 2;
            return;

        case 0:
        case 1:
        case 13:
        case 21:
        case 16:
        case 10:
        case 14:
            menuBackground = ResourceLoader.loadImage("/x/menuImage.png");
            menuCursor = ResourceLoader.loadImage("/x/menuCursor.png");
            if(screenState == 14)
                ResourceLoader.loadImage("/x/messageFrame.png");
            break;

        case 3:
        case 19:
            menuCursor = ResourceLoader.loadImage("/x/menuCursor.png");
            buildMapImage();
            break;

        case 4:
        case 9:
            break;

        case 7:
            clipboardImage = ResourceLoader.loadImage("/x/clipboard.png");
            clipboardW = clipboardImage.getWidth();
            clipboardH = clipboardImage.getHeight();
            clipboardX = (240 - clipboardW) / 2;
            clipboardY = (320 - clipboardH) / 2;
            gradesImage = ResourceLoader.loadImage("/x/grades.png");
            skipButton = ResourceLoader.loadImage("/x/skip.png");
            gradesSprite = new SpriteAnimation(gradesImage);
            // The grades sprite uses the icon layout, and drawClipboardScreen picks one frame by
            // rankIndex.
            gradesSprite.loadIconLayout();
            return;

        case 6:
        case 2:
        case 15:
            windowCornerImage = ResourceLoader.loadImage("/x/windowcorner.png");
            copImage = ResourceLoader.loadImage("/x/cop.png");
            stageImagesSelected = new Image[4];
            for(int index = 0; index < 4; index++)
                stageImagesSelected[index] = ResourceLoader.loadImage((new StringBuffer()).append("/x/stage_").append(index + 1).append("_s.png").toString());

           stageImages = new Image[4];
            for(int index = 0; index < 4; index++)
                stageImages[index] = ResourceLoader.loadImage((new StringBuffer()).append("/x/stage_").append(index + 1).append(".png").toString());

            skipButton = ResourceLoader.loadImage("/x/skip.png");
            return;

        case 20:
        case 11:
            flagImages = new Image[5];
            for(int index = 0; index < 5; index++)
                flagImages[index] = ResourceLoader.loadImage((new StringBuffer()).append("/x/flag").append(index).append(".png").toString());

            return;

        default:
            break;
        }
    }

    /**
     * Uses the label as its own command value. Returns the new item's index.
     */
    private int addMenuItem(String label)
    {
    	
        return addMenuItemWithValue(label, label);
    }

    private int addMenuItemWithValue(String label, String value)
    {
        menuLabels.addElement(label);
        menuCommands.addElement(value);
        return menuLabels.size() - 1;
    }

    /**
     * Every press is recorded in KeyInput, even before the screen is ready, so the polled soft
     * keys still work. Direct handling happens only once the loop runs and setup is complete.
     */
    protected final void keyPressed(int keyCode)
    {
        KeyInput.pressKey(keyCode);
        if(running && initialized)
            handleKey(keyCode);
    }

    /**
     * Clears the held flag for a released direction. Both the digit key and the negative code are
     * accepted for each direction, as in handleKey.
     */
    protected final void keyReleased(int keyCode)
    {
        KeyInput.releaseKey(keyCode);
        if(keyCode != Canvas.KEY_NUM2 && keyCode != -1)
        {
            if(keyCode != Canvas.KEY_NUM8 && keyCode != -2)
            {
                if(keyCode != Canvas.KEY_NUM4 && keyCode != -3)
                {
                    if(keyCode == Canvas.KEY_NUM6 || keyCode == -4)
                        rightHeld = false;
                } else
                {
                    leftHeld = false;
                }
            } else
            {
                downHeld = false;
            }
        } else
        {
            upHeld = false;
        }
    }

    /**
     * Any handled key restarts the idle timer. The keys map as 2/up, 8/down, 4/left, 6/right and
     * 5/fire. Soft keys are not handled here; updateFrame polls them.
     */
    private final void handleKey(int keyCode)
    {
        markInputTime();
        if(keyCode != Canvas.KEY_NUM2 && keyCode != -1)
        {
            if(keyCode != Canvas.KEY_NUM8 && keyCode != -2)
            {
                if(keyCode != Canvas.KEY_NUM4 && keyCode != -3)
                {
                    if(keyCode != Canvas.KEY_NUM6 && keyCode != -4)
                    {
                        if(keyCode == Canvas.KEY_NUM5 || keyCode == -5)
                            handleFire();
                    } else
                    {
                        moveRight();
                    }
                } else
                {
                    moveLeft();
                }
            } else
            {
                moveDown();
            }
        } else
        {
            moveUp();
        }
    }

    /**
     * Left soft key, acting as "accept". On most menu screens it does the same as fire. On the
     * help screen it returns to the main menu. On the briefing it ends the text early through
     * moveLeft. On the sound prompt it enables sound and restarts the intro.
     */
    private final void handleSoftLeft()
    {
    	SniperGameCanvas target;
        short value;
        switch(screenState)
        {
        case 0:
        case 1:
        case 10:
        case 11:
        case 13:
        case 14:
        case 15:
        case 16: 
        case 17:
        case 18:
            handleFire();
            break;

        case 4: 
            queueNextState((short)0);
            target=this;
            value = 0;
            target.switchScreen(value);
            break;

        case 6: 
            moveLeft();
            break;

        case 12:
            midlet.soundManager.enable();
            queueNextState((short)0);
            target=this;
            value = -1;
            target.switchScreen(value);
            break;

        case 21: 
            // Like the fire handler, a choice is taken only once the slide-in has finished.
            if(animState != 1)
                return;
            switch(menuSelection)
            {
            case 0:
            	pendingSubState = 0;
                pendingState = 2;
                break;
            case 1:
            	pendingSubState = 0;
                pendingState = 19;
                break;
            case 2:
            	pendingSubState = 2;
                pendingState = -2;
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }
        // Starts the slide-out. updateFrame then switches to pendingState after 300 ms.
        if(needsAnimation)
        {
            stateStartTime = System.currentTimeMillis();
            animState = 2;
        }
    }

    /**
     * Right soft key, acting as "back". Each screen queues MIDlet state 0 and jumps straight to
     * its parent, with no slide-out: stage records and word entry go back to 21, stage select to
     * 16, the new-game prompt to 13, sound options to 1, the sound prompt to the intro with sound
     * off, and the rest to the main menu. On the briefing it advances the text, and on the report
     * it acts as fire.
     */
    private final void handleSoftRight()
    {
    	SniperGameCanvas self;
    	SniperGameCanvas target;
        short value;
        switch(screenState)
        {
        case 0:
            return;

        case 6: 
            moveRight();
            return;

        case 2: 
            queueNextState((short)0);
            target=this;
            value = 21;
            break;

        case 15: 
        	queueNextState((short)0);
            target=this;
            value = 16;
            break;

        case 4: 
        case 21: 
        case 16:
        case 3:
        case 1:
        	self=this;
            self.queueNextState((short)0);
            target=this;
            value = 0;
            break;

        case 9: 
        	self=this;
            self.queueNextState((short)0);
            target=this;
            value = 0;
            break;

        case 7:
            handleFire();
            return;

        case 13:
        	self=this;
            self.queueNextState((short)0);
            target=this;
            value = 0;
            break;

        case 14:
            queueNextState((short)0);
            target=this;
            value = 13;
            break;

        case 20: 
        	self=this;
            self.queueNextState((short)0);
            target=this;
            value = 0;
            break;

        case 19: 
            queueNextState((short)0);
            target=this;
            value = 21;
            break;

        case 10: 
            // The level is saved in the same ×10 scale the sound manager uses, so level 7 is
            // stored as 70.
            SniperMIDlet.saveSoundLevel(volumeLevel * 10);
            queueNextState((short)0);
            target=this;
            value = 1;
            break;

        case 12: 
            midlet.soundManager.disable();
            queueNextState((short)0);
            target=this;
            value = -1;
            break;

        default:
            return;
        }
        target.switchScreen(value);
    }

    /**
     * Selection wraps: moving up from row 0 of a six-item menu lands on row 5. Stage screens
     * refresh their info text for the new stage.
     */
    private final void moveUp()
    {
        upHeld = true;
        switch(screenState)
        {
        default:
            break;

        case 13:
        case 0:
        case 1:
        case 2:
        case 16: 
        case 10: 
        case 15: 
        case 21: 
        case 5:
        case 20:
        case 11:
            menuSelection--;
            if(menuSelection < 0)
                menuSelection = (short)(menuItemCount - 1);
            if(screenState == 2 || screenState == 15)
                updateStageInfo();
            break;

        // Up scrolls the help text back toward the top. An offset of 0 is the top and -68 the
        // bottom.
        case 4: 
            scrollOffset = scrollOffset + 1;
            if(scrollOffset > 0)
            {
                scrollOffset = 0;
                return;
            }
            break;

        case 3: 
        case 9: 
            return;

        case -1: 
            return;
        }
    }

    /**
     * Steps the level down by one, never below 0, and pushes level × 10 to the sound manager
     * immediately. increaseVolume mirrors this with a ceiling of 10.
     */
    private final void decreaseVolume()
    {
    	SniperGameCanvas target;
        int level;
        if(volumeLevel <= 0)
        {
        	target=this;
        level=	0;
        }
        else
        {target=this;
         level = target.volumeLevel -1;
        }
        target.volumeLevel = level;
        midlet.soundManager.setVolume(volumeLevel * 10);
    }

    private final void increaseVolume()
    {
    	SniperGameCanvas target;
        int level;
        if(volumeLevel >= 10)
        {target=this;
        level=10;
        } else
        {
        	target=this;
            level = target.volumeLevel + 1;
        }
        	target.volumeLevel= level;
        midlet.soundManager.setVolume(volumeLevel * 10);
    }

    /**
     * Moving down from the last row wraps to row 0.
     */
    private final void moveDown()
    {
        downHeld = true;
        switch(screenState)
        {
        default:
            break;

        case 13:
        case 0:
        case 1:
        case 2:
        case 16: 
        case 10: 
        case 15: 
        case 21: 
        case 5:
        case 20:
        case 11:
            menuSelection++;
            if(menuSelection >= menuItemCount)
                menuSelection = 0;
            if(screenState == 2 || screenState == 15)
                updateStageInfo();
            break;

        case 4: 
            // The help text moves 14 px per step, so the floor of −68 scrolls it up by at most 952
            // px.
            if(--scrollOffset < -68)
            {
                scrollOffset = -68;
                return;
            }
            break;

        case 3:
            return;

        case 9:
            return;

        case -1: 
            return;
        }
    }

    /**
     * Left and right also change the selection on the horizontal stage maps. Only on sound options
     * do they change the volume instead, and only when the volume row (selection 1) is selected.
     */
    private final void moveLeft()
    {
        leftHeld = true;
        switch(screenState)
        {
        default:
            break;

        case 4:
        case 5:
        case 21:
        case 13:
        case 15:
        case 0:
        case 1:
        case 2:
        case 11:
        case 16: 
            menuSelection--;
            if(menuSelection < 0)
                menuSelection = (short)(menuItemCount - 1);
            if(screenState == 2 || screenState == 15)
                updateStageInfo();
            return;

        case 3:
            return;

        case 6: 
            // Ends the briefing at once by queuing MIDlet state 1, the same state reached after
            // the last page.
            queueNextState((short)1);
            break;

        case 9:
            return;

        case 10: 
            if(menuSelection == 1)
            {
                decreaseVolume();
                return;
            }
            break;

        case -1: 
            return;
        }
    }

    /**
     * Maps one tile of the letter grid to an edit of the text. Rows 0–2 append 'A'..'X'. Row 3
     * column 3 appends 'Y' and column 4 'Z'. Columns 5–7 set submitRequested to submit the word,
     * columns 0–1 delete the last character, and column 2 does nothing. The text never grows past
     * 10 characters, and a full word or a delete on empty text comes back unchanged.
     */
    private final String enterCharacter(int column, int row, String text)
    {
        switch(row)
        {
        default:
            break;

        case 0:
        case 1:
        case 2:
            // For example, row 2, column 7 is index 23, so 'X' is appended.
            int index = row * 8 + column;
            if(text.length() < 10)
                return (new StringBuffer()).append(text).append(String.valueOf((char)(65 + index))).toString();
            break;

        case 3:
            switch(column)
            {
            case 3:
                // Index 24 gives 'Y', and the next case, index 25, gives 'Z', matching the letters
                // drawn in row 3 by buildMapImage.
                int yIndex = row * 8 + 0;
                if(text.length() < 10)
                    return (new StringBuffer()).append(text).append(String.valueOf((char)(65 + yIndex))).toString();
                break;

            case 4:
                int zIndex = row * 8 + 1;
                if(text.length() < 10)
                    return (new StringBuffer()).append(text).append(String.valueOf((char)(65 + zIndex))).toString();
                break;

            case 5:
            case 6:
            case 7:
                submitRequested = true;
                break;

            case 2:
            default:
                break;

            case 0:
            case 1:
                int length;
                if((length = text.length()) > 0)
                {
                    length--;
                    return text.substring(0, length);
                }
                break;
            }
            break;
        }
        return text;
    }

    /**
     * On the briefing, right shows the next text chunk. On sound options with the volume row
     * selected, it raises the volume.
     */
    private final void moveRight()
    {
        rightHeld = true;
        switch(screenState)
        {
        default:
            break;

        case 4:
        case 5:
        case 21:
        case 13:
        case 15:
        case 0:
        case 1:
        case 2:
        case 11:
        case 16: 
            menuSelection++;
            if(menuSelection >= menuItemCount)
                menuSelection = 0;
            if(screenState == 2 || screenState == 15)
                updateStageInfo();
            return;

        case 3:
            return;

        // Same as pressing fire on the briefing: advances to the next chunk or page.
        case 6: 
            skipTextPage();
            break;

        case 9:
            return;

        case 10: 
            if(menuSelection == 1)
            {
                increaseVolume();
                return;
            }
            break;

        case -1: 
            return;
        }
    }

    /**
     * Compares the typed word with the three entries in order. A match sets the matching
     * SniperMIDlet flags and keeps the word. No match shows the other message and clears the word.
     * Flags set here are not cleared by this method.
     */
    private final void checkCheatCode()
    {
        if(enteredWord.equals(cheatCodes[0]))
        {
            SniperMIDlet.godMode = true;
            cheatMessageTime = System.currentTimeMillis();
            cheatMessage = ResourceLoader.getString(24);
            cheatMessageShown = true;
            return;
        }
        if(enteredWord.equals(cheatCodes[1]))
        {
            SniperMIDlet.specialBullets = true;
            cheatMessageTime = System.currentTimeMillis();
            cheatMessage = ResourceLoader.getString(24);
            cheatMessageShown = true;
            return;
        }
        if(enteredWord.equals(cheatCodes[2]))
        {
            SniperMIDlet.specialBullets = true;
            SniperMIDlet.godMode = true;
            SniperMIDlet.infiniteAmmo = true;
            cheatMessageTime = System.currentTimeMillis();
            cheatMessage = ResourceLoader.getString(24);
            cheatMessageShown = true;
            return;
        } else
        {
            cheatMessageTime = System.currentTimeMillis();
            cheatMessageShown = true;
            cheatMessage = ResourceLoader.getString(25);
            enteredWord = "";
            return;
        }
    }

    /**
     * Fire or accept for the current screen. Menu screens only record pendingState and
     * pendingSubState while idle, and the slide-out at the end performs the switch. The other
     * screens switch immediately. The dispatch label lets the inner default leave the outer
     * switch.
     */
    private final void handleFire()
    {
        dispatch:
        switch(screenState)
        {
        case 0:
            if(animState != 1)
                return;
            // Main-menu row to screen: 0 → 16, 1 → 4 (help), 2 → 1 (options), 3 → 21, 4 → 9
            // (about), and 5 → −2 with sub-state −1.
            SniperGameCanvas target;
            short value;
            switch(menuSelection)
            {
            case 0:
                pendingSubState = 0;
                target=this;
                value = 16;
                target.pendingState=value;
                break;

            case 1:
                pendingSubState = 0;
                target=this;
                value = 4;
                target.pendingState=value;
                break;

            case 2:
                pendingSubState = 0;
                target=this;   
               	value = 1;
                target.pendingState=value;
                break;

            case 3:
                pendingSubState = 0;
                target=this;   
               	value = 21;
                target.pendingState=value;
                break;

            case 4:
                pendingSubState = 0;
                target=this;   
               	value = 9;
                target.pendingState=value;
                break;

            case 5:
                pendingSubState = -1;
                target=this;   
               	value = -2;
                target.pendingState=value;
                break;
            }
            break;

        case 1:
            if(animState != 1)
                return;
            switch(menuSelection)
            {
            case 0:
                pendingSubState = 0;
                target=this;
                value = 10;
                target.pendingState=value;
                break;

            case 1:
                pendingSubState = 0;
                target=this;
                value = 20;
                target.pendingState=value;
                break;

            default:
                break;
            }
            break;

        case 6:
            skipTextPage();
            break;

        case 7:
            // After a report in story mode, saved level 0 leads to the helicopter scene 18 and any
            // other level to the next briefing. Outside story mode the report returns to the main
            // menu.
            if(SniperMIDlet.storyMode)
            {
                if(SniperMIDlet.getOpsLevel() == 0)
                {
                    queueNextState((short)0);
                    switchScreen((short)18);
                    break;
                }
                queueNextState((short)0);
                switchScreen((short)6);
                break;
            }
            queueNextState((short)0);
            switchScreen((short)0);
            break;

        case 17:
            queueNextState((short)0);
            switchScreen((short)0);
            break;

        case 18:
            queueNextState((short)0);
            switchScreen((short)0);
            break;

        // Row 0 toggles sound. Row 1, the volume row, does nothing on fire.
        case 10:
            switch(menuSelection)
            {
            case 0:
                toggleSound();
                break;

            case 1:
                break;

            default:
                break dispatch;
            }
            animState = 1;
            break;

        case 11:
            // Loads the chosen language file, then turns each two-character backslash-N sequence
            // into a real newline. After saving the choice, screen 11 moves on to the sound
            // prompt.
            ResourceLoader.loadStrings((new StringBuffer()).append("/x/").append(ResourceLoader.languageFiles[menuSelection]).toString());
            for(int index = 0; index < ResourceLoader.strings.length; index++)
                ResourceLoader.strings[index] = ResourceLoader.replaceAll(ResourceLoader.strings[index], "\\N", "\n");

            SniperMIDlet.setLanguageIndex(menuSelection);
            SniperMIDlet.saveLanguage();
            queueNextState((short)0);
            switchScreen((short)12);
            break;

        case 12:
            midlet.soundManager.enable();
            queueNextState((short)0);
            switchScreen((short)-1);
            break;

        case 13:
            switch(menuSelection)
            {
            case 0:
                pendingSubState = 0;
                target = this;
                value = 6;
                target.pendingState=value;
                break;

            case 1: 
                pendingSubState = 0;
                target=this;
                value = 14;
                target.pendingState=value;
                break;
            }
            break;

        case 14: 
            // Same progress reset as a new story game, then straight to the level 0 briefing.
            SniperMIDlet.setOpsLevel(0);
            SniperMIDlet.setSavedHealth(100);
            SniperMIDlet.setSavedScore(0);
            queueNextState((short)0);
            switchScreen((short)6);
            break;

        case 15:
            // Locked stages ignore fire and return before the slide-out starts, so the screen
            // stays usable.
            if(menuSelection < SniperMIDlet.getUnlockLevel())
            {
                SniperMIDlet.setOpsLevel(menuSelection);
                pendingSubState = 0;
                pendingState = 6;
            }
            else
                return;
            break;

        // Story play. With saved progress (opsEnabled), the continue/new-game menu 13 comes next.
        // Otherwise progress resets to level 0, max count 100 and zero hits, and the briefing
        // screen 6 starts. storyMode marks the story route for screen 7.
        case 16: 
            if(animState != 1)
                return;
            switch(menuSelection)
            {
            case 0:
            SniperMIDlet.loadOps();
            if(SniperMIDlet.opsEnabled)
            {
            	pendingSubState = 0;
          	   
            	target=this;
            	  value = 13;
            } else
            {
            	 SniperMIDlet.setOpsLevel(0);
                 SniperMIDlet.setSavedHealth(100);
                 SniperMIDlet.setSavedScore(0);
                pendingSubState = 0;
                target=this;
                value = 6;
            }
            pendingState = value;
            SniperMIDlet.storyMode = true;
            break;

            // The stage-selection route. storyMode false makes screen 7 return to the main menu
            // afterwards.
            case 1:
                SniperMIDlet.storyMode = false;
                pendingSubState = 0;
                pendingState = 15;
                break;
            }
            break;

        // submitRequested is set only by the submit tiles and cleared after the check, so the
        // next submit is checked again.
        case 19: 
            // Converts the cursor pixel to a tile. Cursor (120, 180) gives column (120 − 56) / 16
            // = 4 and row (180 − 128) / 16 = 3, which appends 'Z'.
            enteredWord = enterCharacter((cursorX - mapLeft) / tileW, (cursorY - mapTop) / tileH, enteredWord);
            if(submitRequested)
            {
                checkCheatCode();
                submitRequested = false;
            }
            break;

        case 20:
            // Same loading as case 11, but this route returns to the main menu instead of the
            // sound prompt.
            ResourceLoader.loadStrings((new StringBuffer()).append("/x/").append(ResourceLoader.languageFiles[menuSelection]).toString());
            for(int index = 0; index < ResourceLoader.strings.length; index++)
                ResourceLoader.strings[index] = ResourceLoader.replaceAll(ResourceLoader.strings[index], "\\N", "\n");

            SniperMIDlet.setLanguageIndex(menuSelection);
            SniperMIDlet.saveLanguage();
            queueNextState((short)0);
            switchScreen((short)0);
            break;

        case 21: 
            if(animState != 1)
                return;
            switch(menuSelection)
            {
            case 0:
                pendingSubState = 0;
                target=this;
                value = 2;
                pendingState=value;
                break;

            case 1:
                pendingSubState = 0;
                target=this;
                value = 19;
                pendingState=value;
                break;

            case 2:
                pendingSubState = 2;
                target=this;
                value = -2;
                pendingState=value;
                break;

            default:
            	break;
            }
            break;

        default:
            break;
        }
        if(needsAnimation)
        {
            stateStartTime = System.currentTimeMillis();
            animState = 2;
        }
    }

    /**
     * Flips sound and rewrites the first menu label to match. Music is stopped before disabling
     * and started after enabling.
     */
    private void toggleSound()
    {
        if(midlet.soundManager.isEnabled())
        {
            midlet.soundManager.stopMusic();
            midlet.soundManager.disable();
            menuLabels.setElementAt(ResourceLoader.getString(11), 0);
            return;
        } else
        {
            menuLabels.setElementAt(ResourceLoader.getString(10), 0);
            midlet.soundManager.enable();
            midlet.soundManager.playMusic();
            return;
        }
    }

    /**
     * Hands the next screen to the MIDlet, stops the loop and forces a synchronous paint. Most
     * callers call queueNextState just before it.
     */
    private final void switchScreen(short state)
    {
        midlet.setStateParam(state);
        running = false;
        repaint();
        serviceRepaints();
    }

    /**
     * Hands the next MIDlet state over and stops the loop without repainting.
     */
    private final void queueNextState(short state)
    {
        midlet.setNextState(state);
        running = false;
    }

    /**
     * Draws nothing until the loop runs and setup is complete, and clears the screen once per new
     * screen before delegating to drawScreen.
     */
    protected final void paint(Graphics graphics)
    {
        if(running && initialized)
        {
            if(needsClear)
            {
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, 240, 320);
                needsClear = false;
            }
            drawScreen(graphics);
        }
    }

    /**
     * The new-game prompt (screen 14) shows a text label 3 px left of the icon position. Every
     * other screen draws the back icon.
     */
    private void drawBackButton(Graphics graphics)
    {
        if(screenState == 14)
        {
            SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(37), backButtonX - 3, backButtonY, Graphics.TOP | Graphics.LEFT);
            return;
        } else
        {
            graphics.drawImage(backIcon, backButtonX, backButtonY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    private void drawAcceptButton(Graphics graphics)
    {
        if(screenState == 14)
        {
            SniperMIDlet.bitmap.drawString(graphics, ResourceLoader.getString(36), acceptButtonX, acceptButtonY, Graphics.TOP | Graphics.LEFT);
            return;
        } else
        {
            graphics.drawImage(acceptIcon, acceptButtonX, acceptButtonY, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    /**
     * Resets the clip to the full screen first, so the corner marker is drawn even outside the
     * reveal clip.
     */
    private final void drawWindowCorner(Graphics g, int x, int y)
    {
        g.setClip(0, 0, 240, 320);
        g.drawImage(windowCornerImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The clip ends 8 px past the moving corner, so the grey header box (4, 12, 230×83) appears to
     * unfold from its top-left. The clip is restored to the full screen afterwards.
     */
    private final void drawPanel(Graphics graphics)
    {
        graphics.setClip(0, 0, panelX + 8, panelY + 8);
        graphics.setColor(0xff7f7f7f);
        graphics.fillRect(scaleX(2), scaleY(4), scaleX(96), scaleY(26));
        graphics.setColor(0);
        graphics.drawRect(scaleX(3), scaleY(5), scaleX(93), scaleY(24));
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws ten 4×12 bars 7 px apart, starting at x 95, y 235. The filled bars share one colour
     * chosen by the level: green up to 4, yellow for 5–7, red for 8–10. The remaining bars are
     * black. At level 6, bars 0–5 are yellow.
     */
    private final void drawVolumeBars(Graphics graphics)
    {
        graphics.setColor(0xff000000);
        for(int bar = 0; bar < 10; bar++)
        {
        	Graphics barGraphics;
        	int color;
            if(bar < volumeLevel)
                if(volumeLevel <= 4)
                {barGraphics=graphics;
                color=0xff00ff00;
                }
                else
                if(volumeLevel > 4 && volumeLevel <= 7)
                	{ barGraphics=graphics;
                	color=0xffffff00;
                	}
                else
                	{ barGraphics=graphics;
                	color=0xffff0000;
                	}
            else
            { barGraphics=graphics;
            color=0xff000000;
            }
            barGraphics.setColor(color);
            graphics.fillRect(95 + bar * 7, 235, 4, 12);
        }

    }

    /**
     * Reveals the info window up to its moving corner plus 8 px, then draws the corner marker at
     * the edge.
     */
    private final void drawWindow(Graphics g)
    {
        g.setClip(0, 0, windowX + 8, windowY + 8);
        drawInfoPanel(g);
        drawWindowCorner(g, windowX, windowY);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the stage map and flips the blink phase, so the selected stage's border flashes.
     */
    private final void drawStageGrid(Graphics g)
    {
        drawStageMap(g);
        blinkPhase = (blinkPhase + 1) % 2;
        g.setClip(0, 0, 240, 320);
    }

    private static void drawImageAt(Graphics g, int x, int y, Image image)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two skip icons at the bottom-left (x 6 and 16, y 298), paired with the single one drawn at
     * the bottom-right by drawSkipButton.
     */
    private final void drawSkipButtons(Graphics g)
    {
        for(int index = 0; index < 2; index++)
            g.drawImage(skipButton, index * 10 + 6, 298, Graphics.TOP | Graphics.LEFT);

    }

    private final void drawSkipButton(Graphics g)
    {
        g.drawImage(skipButton, 224, 298, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the reveal step chosen by updateTransition on a black background. Step 4 is the full
     * briefing layout: header panel, cop portrait, stage map, skip icons and the briefing text
     * rendered by drawClock.
     */
    private final void drawTransition(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        switch(transitionPhase)
        {
        case 0:
            switch(transitionFrame)
            {
            case 0:
                drawWindowCorner(g, panelX, panelY);
                return;
            }
            return;

        case 1:
            drawPanel(g);
            return;

        case 2:
            drawPanel(g);
            switch(transitionFrame)
            {
            case 0:
                drawWindowCorner(g, windowX, windowY);
                return;
            }
            return;

        case 3:
            drawPanel(g);
            drawWindow(g);
            return;

        case 4:
            drawPanel(g);
            g.setClip(0, 0, 240, 320);
            drawImageScaled(g, copImage, 25, 17, 10);
            drawStageGrid(g);
            drawSkipButtons(g);
            drawSkipButton(g);
            drawClock(g);
            return;
        }
    }

    /**
     * Stacks the five flags 25 px apart from y 45. The selected flag gets a green box 2 px larger
     * on each side, and its prompt appears in the top 45 px band. Index 2 puts the flag at y 95
     * and the box at y 93.
     */
    private final void drawFlagMenu(Graphics g)
    {
        int flagY = 45;
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        for(int index = 0; index < 5; index++)
        {
            if(index == menuSelection)
            {
                g.setColor(0xff00ff00);
                SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.languagePrompts[index], 0, 0, 240, 45, Graphics.HCENTER | Graphics.VCENTER);
                g.fillRect(103, flagY - 2, 33, 24);
            }
            g.drawImage(flagImages[index], 105, flagY, Graphics.TOP | Graphics.LEFT);
            flagY += 25;
        }

    }
    /**
     * With bobSpeed 1, every call moves the offset one step. It is called once per paint of the
     * selected item, so the label drifts up to 10 px right and back over a 20-frame cycle.
     */
    private void updateBobbing() {
        int bobSpeed=1;
    	frameCount++;
        if (frameCount % bobSpeed == 0)
        {
         
            if (bobbingUp) 
            {
                bobOffset++;
                if (bobOffset >= 10)
                {
                    bobbingDown = true;
                    bobbingUp = false;
                }
            } else if (bobbingDown)
            {
                bobOffset--;
                if (bobOffset == 0) {
                    bobbingUp = true;
                    bobbingDown = false;
                }
            }
            
        }
    }
    /**
     * Black 30 px bars at the top and bottom leave a 240×260 band from y 30 to 290. This is the
     * size and position of the splash fade images.
     */
    private static void drawLetterbox(Graphics graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, 240, 30);
        graphics.fillRect(0, 290, 240, 30);
    }

    /**
     * Screen 2 layout: grey frame, cop portrait, the label column at x 72 and the value column at
     * x 158, the stage map below, and only a back button.
     */
    private final void drawStatsScreen(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xff7f7f7f);
        g.fillRect(barRectA[0], barRectA[1], barRectA[2], barRectA[3]);
        g.fillRect(barRectB[0], barRectB[1], barRectB[2], barRectB[3]);
        g.fillRect(barRectC[0], barRectC[1], barRectC[2], barRectC[3]);
        g.fillRect(barRectD[0], barRectD[1], barRectD[2], barRectD[3]);
        g.fillRect(barRectE[0], barRectE[1], barRectE[2], barRectE[3]);
        drawImageAt(g, 12, 13, copImage);
        g.setClip(0, 0, 240, 320);
        SniperMIDlet.bitmap.drawWrapped(g, headerText, scaleX(30), scaleY(5) - SniperMIDlet.bitmap.glyphHeight / 2, scaleX(100), scaleY(36), Graphics.VCENTER | Graphics.LEFT);
        SniperMIDlet.bitmap.drawWrapped(g, infoText, scaleX(66), scaleY(5) - SniperMIDlet.bitmap.glyphHeight / 2, scaleX(100), scaleY(36), Graphics.VCENTER | Graphics.LEFT);
        drawStageMap(g);
        g.setClip(0, 0, 240, 320);
        drawBackButton(g);
        blinkPhase = (blinkPhase + 1) % 2;
    }

    /**
     * Converts a percentage of the 240 px width to pixels, truncating: 30 gives 72 and 2 gives 4.
     * scaleY does the same for the 320 px height, so 5 gives 16.
     */
    public static int scaleX(int value)
    {
        return value * 240 / 100;
    }

    public static int scaleY(int value)
    {
        return value * 320 / 100;
    }

    /**
     * Grey box at (4, 112), sized 230×179, with a black outline inset 3 px.
     */
    private static void drawInfoPanel(Graphics graphics)
    {
        graphics.setColor(0xff7f7f7f);
        graphics.fillRect(scaleX(2), scaleY(35), scaleX(96), scaleY(56));
        graphics.setColor(0);
        graphics.drawRect(scaleX(3), scaleY(36), scaleX(93), scaleY(54));
    }

    /**
     * Unselected stages use their _s images on a 1 px border, green if unlocked and red if locked.
     * The selected stage is drawn last with its normal image, and its border only on blink phase
     * 0.
     */
    private void drawStageMap(Graphics g)
    {
        drawInfoPanel(g);
        g.setClip(0, 0, 240, 320);
        for(int index = 0; index < 4; index++)
        {
            if(index != menuSelection)
            {
            	Graphics stageGraphics;
            int color;
                if(index < SniperMIDlet.getUnlockLevel())
                { stageGraphics=g;
                	color=0x00ff00;
                }
                else
                {stageGraphics=g;
                	color=0xff0000;                }
                stageGraphics.setColor(color);
                g.fillRect(scaleX(stagePositions[index][0]) - stageImagesSelected[index].getWidth() / 2 - 1, scaleY(stagePositions[index][1]) - stageImagesSelected[index].getHeight() / 2 - 1, stageImagesSelected[index].getWidth() + 2, stageImagesSelected[index].getHeight() + 2);
                g.drawImage(stageImagesSelected[index], scaleX(stagePositions[index][0]), scaleY(stagePositions[index][1]), Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if(blinkPhase == 0)
        {
			Graphics stageGraphics;
        	int color;
            if(menuSelection < SniperMIDlet.getUnlockLevel())
            {
            	stageGraphics=g;
                
                color=0x00ff00;
            }
            else
            {stageGraphics=g;
            color=0xff0000;            }
            stageGraphics.setColor(color);
            g.fillRect(scaleX(stagePositions[menuSelection][0]) - stageImages[menuSelection].getWidth() / 2 - 1, scaleY(stagePositions[menuSelection][1]) - stageImages[menuSelection].getHeight() / 2 - 1, stageImages[menuSelection].getWidth() + 2, stageImages[menuSelection].getHeight() + 2);
        }
        g.drawImage(stageImages[menuSelection], scaleX(stagePositions[menuSelection][0]), scaleY(stagePositions[menuSelection][1]), Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void drawHeaderPanel(Graphics graphics)
    {
        graphics.setColor(0xff7f7f7f);
        graphics.fillRect(scaleX(2), scaleY(4), scaleX(96), scaleY(26));
        graphics.setColor(0);
        graphics.drawRect(scaleX(3), scaleY(5), scaleX(93), scaleY(24));
    }

    /**
     * Screen 15 layout, like drawStatsScreen but with the cop drawn at scaled coordinates, values
     * at x 144, and both accept and back shown.
     */
    private final void drawStageSelectScreen(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        drawHeaderPanel(g);
        g.setClip(0, 0, 240, 320);
        drawImageScaled(g, copImage, 25, 17, 10);
        g.setClip(0, 0, 240, 320);
        SniperMIDlet.bitmap.drawWrapped(g, headerText, scaleX(30), scaleY(5) - SniperMIDlet.bitmap.glyphHeight / 2, scaleX(100), scaleY(32), Graphics.VCENTER | Graphics.LEFT);
        SniperMIDlet.bitmap.drawWrapped(g, infoText, scaleX(60), scaleY(5) - SniperMIDlet.bitmap.glyphHeight / 2, scaleX(100), scaleY(32), Graphics.VCENTER | Graphics.LEFT);
        drawStageMap(g);
        g.setClip(0, 0, 240, 320);
        drawAcceptButton(g);
        drawBackButton(g);
        blinkPhase = (blinkPhase + 1) % 2;
    }

    /**
     * Full-screen prompt with the question centred and the accept and back labels along the bottom
     * row.
     */
    private final void drawSoundPrompt(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(39), 0, 0, 240, 320, Graphics.HCENTER | Graphics.VCENTER);
        SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(36), acceptButtonX, acceptButtonY, 240, 320, Graphics.TOP | Graphics.LEFT);
        SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(37), 0, acceptButtonY, 238, 320, Graphics.TOP | Graphics.RIGHT);
    }

    private int frameCount;
    /**
     * Renders the two help strings as one block starting at y = scrollOffset × 14. The 9000 px
     * height leaves room for the whole text.
     */
    private void drawHelpScreen(Graphics graphics)
    {
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, 240, 320);
        SniperMIDlet.bitmap.drawWrapped(graphics, (new StringBuffer()).append(ResourceLoader.getString(59)).append(ResourceLoader.getString(97)).toString(), 12, scrollOffset * 14, 216, 9000, Graphics.TOP | Graphics.LEFT);
        // Blacks out a bottom band 1.5 times the back icon's height, so the help text never runs
        // under the back button. A 20 px icon gives a 30 px band.
        graphics.fillRect(0, 320 - backIcon.getHeight() * 3 / 2, 240, backIcon.getHeight() * 3 / 2);
    }

    /**
     * Items step 5 px left and 16 px down per row, so the third item sits at (126, 236) when idle.
     * Slide-in moves the column from x 340, past the right edge, to 136, and slide-out reverses
     * this. The cursor and the bob offset appear only on the selected item and only while idle.
     */
    private final void drawMenuItems(Graphics g)
    {
        int x = 136;
        int y = 204;
         int fromX;
         int toX;
         int lerpX;
        switch(animState)
        {
        case 0:
        	  fromX = 340;
        	  toX = 136;
             lerpX = MathUtil.lerp(fromX, toX, animProgress);
             x=lerpX;
              y = 204;
            break;

        case 2:
              fromX = 136;
        	  toX = 340;
            lerpX = MathUtil.lerp(fromX, toX, animProgress);
            x=lerpX;
              y = 204;
            break;

        case 1:
              lerpX = 136;
            x=lerpX;
              y = 204;
            break;
        }
        for(int index = 0; index < menuItemCount; index++)
        {
        	int bob;
            if(index == menuSelection && animState == 1)
            {
                g.drawImage(menuCursor, x - 9 - 10, y + SniperMIDlet.bitmap.glyphHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            	updateBobbing();
    	    	 bob=bobOffset;

            }else   bob=0;
	int offset=bob;
            SniperMIDlet.bitmap.drawString(g, (String)menuLabels.elementAt(index), x+offset, y, Graphics.TOP | Graphics.LEFT);
            x -= 5;
            y += 16;
        }

    }

    /**
     * Renders the text last given to the bitmap font by setText, at the current time.
     */
    private static void drawClock(Graphics g)
    {
        SniperMIDlet.bitmap.draw(g, System.currentTimeMillis());
    }

    /**
     * Cemetery scene: image, centred caption and letterbox. The fade overlay is drawn only in the
     * fade-in and fade-out steps (−2 and 2).
     */
    private final void drawCemeteryScreen(Graphics g)
    {
        g.drawImage(cemeteryImage, 0, cemeteryOffsetY, Graphics.TOP | Graphics.LEFT);
        SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(29), 0, 0, 240, 320, Graphics.HCENTER | Graphics.VCENTER);
        drawLetterbox(g);
        switch(splashPhase)
        {
        case -2: 
        case 2:
            g.drawImage(fadeImage, 0, 30, Graphics.TOP | Graphics.LEFT);
            break;
        default:
        	break;
        }
        drawAcceptButton(g);
    }

    /**
     * The sky fills the band between the letterbox bars. The helicopter, blades and buildings
     * appear once the fade-in step (−2) is over. The blades are drawn before the body so the body
     * covers their hub. Steps 0 and 1 add the grey frame with the cop portrait at the left or the
     * sniper face at the right.
     */
    private final void drawHelicopterScene(Graphics g)
    {
        g.setColor(0xffc88522);
        g.fillRect(0, 30, 240, 260);
        g.drawImage(sunImage, 88, 179, Graphics.TOP | Graphics.LEFT);
        if(splashPhase != -2)
        {
            bladesSprite.offsetX = (short)helicopterX;
            bladesSprite.offsetY = (short)helicopterY;
            g.setClip(0, 0, 240, 320);
            bladesSprite.drawAtTime(g, System.currentTimeMillis());
            g.setClip(0, 0, 240, 320);
            g.drawImage(helicopterImage, helicopterX, helicopterY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(buildingsImage, 0, 290, Graphics.BOTTOM | Graphics.LEFT);
        }
        Graphics drawGraphics;
        int x;
        int y;
        Image image;
        switch(splashPhase)
        {
	case 0: 
            g.setColor(0xff7f7f7f);
            g.fillRect(barRectA[0], barRectA[1] + 30, barRectA[2], barRectA[3]);
            g.fillRect(barRectB[0], barRectB[1] + 30, barRectB[2], barRectB[3]);
            g.fillRect(barRectC[0], barRectC[1] + 30, barRectC[2], barRectC[3]);
            g.fillRect(barRectD[0], barRectD[1] + 30, barRectD[2], barRectD[3]);
            g.fillRect(barRectE[0], barRectE[1] + 30, barRectE[2], barRectE[3]);
            drawGraphics=g;
              x = 12;
              y = 43;
            image=copImage;
            drawImageAt(drawGraphics, x, y, image);
            break;

        case 1:
            g.setColor(0xff7f7f7f);
            g.fillRect(barRectA[0], barRectA[1] + 30, barRectA[2], barRectA[3]);
            g.fillRect(barRectB[0], barRectB[1] + 30, barRectB[2], barRectB[3]);
            g.fillRect(barRectC[0], barRectC[1] + 30, barRectC[2], barRectC[3]);
            g.fillRect(barRectD[0], barRectD[1] + 30, barRectD[2], barRectD[3]);
            g.fillRect(barRectE[0], barRectE[1] + 30, barRectE[2], barRectE[3]);
            drawGraphics=g;
              x = 151;
            y = 43;
            image=sniperFaceImage;
            drawImageAt(drawGraphics, x, y, image);
            break;
        default:
        	break;
        }
        g.setClip(0, 0, 240, 320);
        drawLetterbox(g);
    }

    /**
     * Draws at percentage coordinates, so (25, 17) becomes (60, 54).
     */
    private static void drawImageScaled(Graphics graphics, Image img, int x, int y, int anchor)
    {
        graphics.drawImage(img, scaleX(x), scaleY(y), anchor);
    }

    /**
     * Per-screen painting. Screens that break out of the switch get the back button at the end.
     * Those that return have drawn their own buttons or need none.
     */
    private final void drawScreen(Graphics g)
    {
        switch(screenState)
        {
        default:
        	 return;

        case -1: 
            g.setColor(0xff000000);
            g.fillRect(0, 0, 240, 320);
            Graphics drawTarget;
            Image image;
            int x;
            int y;
            int anchor;
            // Logos 0 and 1 are centred on white, and logo 2 is drawn on black at the position
            // computed when it was loaded.
            switch(introPhase)
            {
            case 0:
               g.setColor(0xffffffff);
                g.fillRect(0, 0, 240, 320);
               drawTarget=g;
                image=moLogo;
               x = 120;
                 y = 160;
                 anchor=3;
                  
                break;

            case 1:
                g.setColor(0xffffffff);
                g.fillRect(0, 0, 240, 320);
               drawTarget=g;
                image=operatorLogo;
                 x = 120;
                 y = 160;
                 anchor=3;
                  
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
               drawTarget=g;
                image=zedLogo;
                 x = logoX;
                 y = logoY;
                 anchor=20;
                  
                break;

            default:
                return;
            }
            // Anchor 3 centres the logo on (120, 160); anchor 20 draws it from the top-left
            // corner. The fade of logos 1 and 2 covers the logo the same way.
            drawTarget.drawImage(image, x, y, anchor);
            if(introPhase != 0)
                drawTarget.drawImage(fadeImage, x, y, anchor);
            return;

        case 0:
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawMenuItems(g);
            if(screenState == 10 && menuSelection == 1)
                drawVolumeBars(g);
            drawAcceptButton(g);
            return;

        case 10:
        case 16: 
        	case 13: 
        	case 1:
        case 21: 
            g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawMenuItems(g);
            drawBackButton(g);
            if(screenState == 10 && menuSelection == 1)
                drawVolumeBars(g);
            drawAcceptButton(g);
            return;

        case 2:
            drawStatsScreen(g);
            return;

        case 4:
            drawHelpScreen(g);
            break;

        case 6:
            drawTransition(g);
            return;

        case 7:
            drawClipboardScreen(g);
            g.setClip(0, 0, 240, 320);
            drawSkipButton(g);
            return;

        case 9:
            drawAboutScreen(g);
            break;

        case 11:
        case 20:
            drawFlagMenu(g);
            drawAcceptButton(g);
            // Screen 20 breaks to get a back button. Screen 11, reached from the sound-prompt
            // route, returns without one.
            if(screenState == 20)
                break;
            return;

        case 12:
            drawSoundPrompt(g);
            return;

        case 14:
            drawNewGamePrompt(g);
            drawBackButton(g);
            drawAcceptButton(g);
            return;

        case 15:
            drawStageSelectScreen(g);
            return;

        case 17:
            drawCemeteryScreen(g);
            return;

        case 18:
            // The helicopter scene's overlay depends on the step. Step 0 shows a message in the
            // frame, step 1 another message beside the portrait, steps −2 and 2 the fade, and step
            // 4 a black screen with the chosen code.
            switch(splashPhase)
            {
            case -1: 
                drawHelicopterScene(g);
                break;

            case 0:
                drawHelicopterScene(g);
                SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(42), messageRect[0], messageRect[1] + 30, messageRect[2], messageRect[3], Graphics.TOP | Graphics.LEFT);
                break;

            case 1:
                drawHelicopterScene(g);
                SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(58), 12, 43, messageRect[2], messageRect[3], Graphics.TOP | Graphics.LEFT);
                break;

            case -2: 
            case 2: 
                drawHelicopterScene(g);
                g.drawImage(fadeImage, 0, 30, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
                g.setColor(0xff000000);
                g.fillRect(0, 0, 240, 320);
                SniperMIDlet.bitmap.drawWrapped(g, (new StringBuffer()).append(ResourceLoader.getString(9)).append(" : ").append(cheatCodes[cheatIndex]).toString(), 0, 0, 240, 320, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 3: 
            default:
                break;
            }
            drawAcceptButton(g);
            return;

        case 19:
            drawLetterScreen(g);
            break;
        }
        drawBackButton(g);
    }

    /**
     * Draws the grid, the cursor offset 4 px up and left of the cursor point, and the typed word 5
     * px below the grid. The result message goes 20 px below the grid and is hidden here once it
     * is more than 1 s old.
     */
    private final void drawLetterScreen(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(mapImage, mapLeft, mapTop, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuCursor, cursorX - 4, cursorY - 4, Graphics.TOP | Graphics.LEFT);
        SniperMIDlet.bitmap.drawWrapped(g, (new StringBuffer()).append(ResourceLoader.getString(23)).append(enteredWord).toString(), 0, mapTop + mapImage.getHeight() + 5, 240, 20, Graphics.HCENTER | Graphics.VCENTER);
        if(cheatMessageShown)
        {
            SniperMIDlet.bitmap.drawWrapped(g, cheatMessage, 0, mapTop + mapImage.getHeight() + 20, 240, 20, Graphics.HCENTER | Graphics.VCENTER);
            if(System.currentTimeMillis() - cheatMessageTime > 1000L)
                cheatMessageShown = false;
        }
    }

    /**
     * Single text block centred in the top half of the screen.
     */
    private static void drawAboutScreen(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(48), 0, 0, 240, 160, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * The prompt text is wrapped inside a 124×78 box at (58, 121), and the buttons are added by
     * drawScreen.
     */
    private static void drawNewGamePrompt(Graphics g)
    {
        SniperMIDlet.bitmap.drawWrapped(g, ResourceLoader.getString(41), 58, 121, 124, 78, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Titles the centred clipboard, then puts the labels right-aligned in the left half and the
     * values in the right half, 24 px past the centre. The grade frame is placed four text lines
     * below the values' top, which is the fifth row, left blank in statsText.
     */
    private final void drawClipboardScreen(Graphics g)
    {
        g.setColor(0xff000000);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(clipboardImage, clipboardX, clipboardY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        SniperMIDlet.bitmap.drawWrapped(g, titleText, clipboardX, clipboardY + scaleY(5), clipboardW, 16, Graphics.HCENTER | Graphics.VCENTER);
        SniperMIDlet.bitmap.drawWrapped(g, reportLabels, clipboardX, clipboardY + scaleY(20), clipboardW / 2, clipboardH, Graphics.TOP | Graphics.RIGHT);
        SniperMIDlet.bitmap.drawWrapped(g, statsText, clipboardX + clipboardW / 2 + scaleX(10), clipboardY + scaleY(20), clipboardW / 2, clipboardH, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
        gradesSprite.offsetX = (short)(clipboardX + clipboardW / 2 + scaleX(10));
        gradesSprite.offsetY = (short)(clipboardY + scaleY(20) + (SniperMIDlet.bitmap.glyphHeight + SniperMIDlet.bitmap.lineSpacing) * 4);
        gradesSprite.drawFrame(g, rankIndex);
    }

    private void markInputTime()
    {
        interactionTimer = System.currentTimeMillis();
    }

    /**
     * Only the main menu calls this. MIDlet state 2 is queued after 5 s with no handled key, and only
     * while the MIDlet reports itself paused.
     */
    private void checkIdleTimeout(long now)
    {
        if(now - interactionTimer >= 5000L && midlet.getPaused())
            queueNextState((short)2);
    }

    /**
     * Runs at the end of each 3 s logo slot. It advances to the next logo, restarts the slot clock
     * and resets the fade to transparent at the third logo's size. After the third logo it leaves
     * for the main menu.
     */
    private final void updateIntro(long now)
    {
        if(introPhase < 2)
        {
            introPhase++;
            introStartTime = now;
            switch(introPhase)
            {
            case 1:
            case 2:
                createFadeImage(zedLogo.getWidth(), zedLogo.getHeight(), 0);
                break;
            }
            return;
        } else
        {
            switchScreen((short)0);
            return;
        }
    }

    // Fades the current logo out during the second half of its three-second slot
    private final void updateIntroFade(long now)
    {
        if(now < 1500L)
        {
            return;
        } else
        {
            // Receives the time elapsed in the slot. At 2250 ms, progress is 0.75 / 1.5 = 0.5.
            // Only logos 1 and 2 fade; logo 1's fade covers the full screen, logo 2's only the
            // logo.
            int alpha = MathUtil.lerp(0, 255, (now - 1500L) * 1.0F / 1500F);
            SniperGameCanvas target;
            int width;
            int height;
            switch(introPhase)
            {
            case 1:
                target=this;
                width = 240;
                height = 320;
                break;

            case 2:
                target=this;
                width=zedLogo.getWidth();
                height = zedLogo.getHeight();
                break;

            default:
                return;
            }
            target.createFadeImage(width, height, alpha);
            return;
        }
    }

    /**
     * One tick of screen logic. It polls KeyInput once, handles the two soft keys by their bit
     * masks, and sets the unlock level to 4 while KeyCodes.unlockAll is held, which opens all four
     * stages. It then advances the current screen's timers.
     */
    private final void updateFrame()
    {
        KeyInput.update();
        if(KeyInput.isPressed(65536))
            handleSoftLeft();
        if(KeyInput.isPressed(131072))
            handleSoftRight();
        if(KeyInput.isHeld(KeyCodes.unlockAll))
            SniperMIDlet.unlockLevel = 4;
        long now = System.currentTimeMillis();
        switch(screenState)
        {
        default:
        	break;

        case -1: 
            long elapsed = now - introStartTime;
            updateIntroFade(elapsed);
            if(elapsed >= 3000L)
                updateIntro(now);
            return;

        case 0:
        case 1:
        case 13:
        case 21:
        case 16: 
        case 10: 
        case 15: 
            // Slides take 300 ms. At 150 ms the progress is 0.5. Slide-in becomes idle after 300
            // ms. Slide-out then queues pendingSubState and switches to pendingState, which ends
            // this loop.
            switch(animState)
            {
            case 0:
                elapsed = now - stateStartTime;
                animProgress = elapsed * 1.0F / 300F;
                if(elapsed > 300L)
                    animState = 1;
                break;

            case 2:
                    elapsed = now - stateStartTime;
                animProgress = elapsed * 1.0F / 300F;
                if(elapsed > 300L)
                {
                    queueNextState(pendingSubState);
                    switchScreen(pendingState);
                }
                break;
            }
            if(screenState == 0)
                checkIdleTimeout(now);
            return;

        // The cursor moves 2 px per frame for each direction held, so diagonals work and movement
        // continues until release.
        case 3:
        case 19:
            if(leftHeld)
                moveCursorLeft();
            if(rightHeld)
                moveCursorRight();
            if(downHeld)
                moveCursorDown();
            if(upHeld)
                moveCursorUp();
            return;

        case 4:
            return;

        case 6:
            updateTransition();
            break;

        // Cemetery timeline: a 5 s fade-in from black (step −2), then 5 s with the image nudged
        // (step 3), then a 5 s fade to black (step 2), then the main menu. Fire or accept skips to
        // the menu at any time.
        case 17:
            float progress;
              int from;
                    int to;
            switch(splashPhase)
            {
            case -2: 
                if((elapsed = now - splashTime) > 5000L)
                {
                    splashTime = now;
                    splashPhase = 3;
                    break;
                }
                progress = elapsed * 1.0F / 5000F;
                from = 255;
                to = 0;
                createFadeImage(240, 260, MathUtil.lerp(from, to, progress));
                break;

            case 2:
                if((elapsed = now - splashTime) > 5000L)
                {
                 switchScreen ((short)0);
                break;
                }
                progress = elapsed * 1.0F / 5000F;
                from = 0;
                to = 255;
                
                createFadeImage(240, 260, MathUtil.lerp(from, to, progress));
                break;

            case 3:
                if((elapsed = now - splashTime) > 5000L)
                {
                    splashPhase = 2;
                    splashTime = now;
                    break;
                } else
                {
                    cemeteryOffsetY = MathUtil.lerp(30, 31, elapsed * 1.0F / 6000F);
                    break;
                }
		 default:
	        	break;

            }
            break;

        // Helicopter timeline: a 5 s fade-in, two 5 s flight legs along flightPath, 5 s for each
        // of the two message steps, a 5 s fade-out that then picks a code to show, and finally 10
        // s on the code screen before screen 9.
        case 18:
            switch(splashPhase)
            {
			default:
	        	break;

            case -2: 
                if((elapsed = now - splashTime) > 5000L)
                {
                    splashTime = now;
        
                    helicopterTime = now;
                    flightFrom = 0;
                    flightTo = 1;
                    flightStageX = 320;
                     flightStageY = 201;
                    splashPhase = -1;
                    break;
                }
                progress = elapsed * 1.0F / 5000F;
            
                createFadeImage(240, 260, MathUtil.lerp(255, 0, progress));
                break;

            case -1: 
                if((progress = (elapsed = now - helicopterTime) * 1.0F / 5000F) > 1.0F)
                {
                    if(flightTo < 2)
                    {
                        flightStageY = 201;
                        flightStageX = 201;
                        flightFrom = flightTo;
                        flightTo = flightTo + 1;
                        helicopterTime = now;
                        progress = 0.0F;
                    } else
                    {
                        splashTime = now;
                        splashPhase = 0;
                    }
                }
                helicopterX = MathUtil.lerp(flightPath[flightFrom][0], flightPath[flightTo][0], progress);
                helicopterY = MathUtil.lerp(flightPath[flightFrom][1], flightPath[flightTo][1], progress);
                break;

            case 0:
                if((elapsed = now - splashTime) > 5000L)
                {
                    splashPhase = 1;
                    splashTime = now;
                    break;
                } else
                {
                    break;
                }

            case 1:
                if((elapsed = now - splashTime) > 5000L)
                {
                    splashPhase = 2;
                    splashTime = now;
                    // The fade image is reset to transparent as the fade-out step begins, so the
                    // scene does not jump to black.
                    createFadeImage(240, 260, 0);
                    break;
                } else
                {
                    break;
                }

            case 2:
                if((elapsed = now - splashTime) > 5000L)
                {
                    splashPhase = 4;
                    splashTime = now;
                    cheatIndex = MathUtil.randomInt(0, 2);
                    break;
                }
                progress = elapsed * 1.0F / 5000F;
                createFadeImage(240, 260, MathUtil.lerp(0, 255, progress));
                break;

            case 4:
                if((elapsed = now - splashTime) > 10000L)
                    switchScreen((short)9);
                break;
            }
            break;
        }
    }

    /**
     * Runs about one update and one paint every 50 ms, plus the time the work takes. The loop ends
     * once queueNextState or switchScreen sets running false, and the images are then released. An
     * exception ends the loop without releasing them.
     */
    public final void run()
    {
        try
        {
            running = true;
            while(running) 
            {
                // Logic runs before painting, so each frame shows the state of this tick.
                // serviceRepaints waits for the paint to finish before the sleep.
                updateFrame();
                repaint();
                serviceRepaints();
                try
                {
                    Thread.sleep(50L);
                }
                catch(InterruptedException ignored) { }
            }
            releaseImages();
        			return;
        } catch(Exception ex)
        {
            return;
        }
        
        
    }

}
