/*
 * Draws frames cut from a single image by clipping to a rectangle and shifting the image so the
 * wanted source area lands there. A load layout method must run first: it fills frameRects and
 * frameTable, sets offset and looping, and caches each frame's start and end time. drawAtTime
 * turns time since startTime into a frame index, while drawFrame and drawStatic draw by index.
 * currentFrame is kept between lookups so they continue from the last frame.
 */
package game.sniper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {

    Image image;

    // Layout table: [rectIndex, x, y, duration]
    short[][] frameTable;
    // Source rectangles: [x, y, w, h]
    short[][] frameRects;

    short currentFrame = 0;
    short offsetX, offsetY;

    long totalDuration = 0L;
    long startTime;

    // Cache of frame time boundaries: [start, end]
    long[][] frameTimes;

    boolean looping;

    public SpriteAnimation(Image image) {
        this.image = image;
    }

    private void computeFrameTimes() {
        // Frames play back to back. Example: the six 100 ms frames of loadLayout give [0,100],
        // [100,200] … [500,600], with a total of 600.
        frameTimes = new long[frameTable.length][];
        long elapsed = 0;
        for (int i = 0; i < frameTable.length; i++) {
            long start = elapsed;
            elapsed += frameTable[i][3]; // duration
            long[] frameTime = {start, elapsed};
            frameTimes[i] = frameTime;
        }
        totalDuration = elapsed;
    }

    public final boolean drawAtTime(Graphics g, long timeMs) {
        return drawFrame(g, findFrame(timeMs));
    }

    public final boolean drawFrame(Graphics g, int frameIndex) {
        // An out-of-range index draws nothing, which is also how an ended animation (frame -1) is
        // reported.
        if (frameIndex < 0 || frameIndex >= frameTable.length) {
            return false;
        }

        // Several frames may share one source rectangle, as HUD frames 3 and 5 both use rect 3.
        short rectIndex = frameTable[frameIndex][0];

        // Clip to the destination rectangle
        g.clipRect(frameTable[frameIndex][1] + offsetX,
                frameTable[frameIndex][2] + offsetY,
                frameRects[rectIndex][2],
                frameRects[rectIndex][3]);

        // Draw the image offset so the source rect lands in the clip area
        g.drawImage(image,
                frameTable[frameIndex][1] - frameRects[rectIndex][0] + offsetX,
                frameTable[frameIndex][2] - frameRects[rectIndex][1] + offsetY,
                0);

        // Example, loadLayout frame 0: the clip is 9×11 at (9+offsetX, 6+offsetY), and the image
        // origin goes to (offsetX, offsetY), so source (9,6) lands in the clip corner. clipRect
        // intersects with the current clip, so the caller must restore the clip between draws.
        return true;
    }

    /**
     * Draws one source rectangle at the offset, ignoring frameTable positions and time.
     */
    public final boolean drawStatic(Graphics g, int rectIndex) {
        if (rectIndex < 0 || rectIndex >= frameRects.length) {
            return false;
        }

        g.clipRect(offsetX, offsetY,
                frameRects[rectIndex][2],
                frameRects[rectIndex][3]);

        g.drawImage(image,
                -frameRects[rectIndex][0] + offsetX,
                -frameRects[rectIndex][1] + offsetY,
                0);

        return true;
    }

    private int findFrame(long timeMs) {
        long elapsed = timeMs - startTime;

        // Past the end, a non-looping animation reports -1 and a looping one wraps. Example:
        // looping total 150, elapsed 170 gives 20, which is frame 0. Elapsed equal to the total is
        // not wrapped and stays on the last frame.
        if (elapsed > totalDuration) {
            if (!looping) {
                return -1;
            }
            elapsed %= totalDuration;
        }

        // Rewinds the cached frame when time moved back, and after a wrap; elapsed before
        // startTime therefore gives frame 0.
        if (elapsed < frameTimes[currentFrame][0]) {
            currentFrame = 0;
        }

        // A time equal to a frame's end still belongs to that frame, because the test is strictly
        // greater.
        while (elapsed > frameTimes[currentFrame][1]) {
            currentFrame++;
            if (currentFrame >= frameTimes.length) {
                return -1;
            }
        }

        return currentFrame;
    }

    // --- Layout loaders ---

    public final void loadLayout(short originX, short originY) {
        // The origin is added to every frame position when drawing.
        offsetX = originX;
        offsetY = originY;
        looping = false;

        frameRects = new short[][]{
            {9, 6, 9, 11},
            {11, 0, 5, 5},
            {0, 7, 9, 12},
            {18, 7, 9, 12},
            {8, 18, 6, 23},
            {13, 18, 6, 23}
        };

        frameTable = new short[][]{
            {0, 9, 6, 100},
            {1, 11, 0, 100},
            {2, 0, 7, 100},
            {3, 18, 7, 100},
            {4, 8, 18, 100},
            {5, 13, 18, 100}
        };

        computeFrameTimes();
    }

    public final void loadIconLayout() {
        offsetX = 0;
        offsetY = 0;
        looping = false;

        frameRects = new short[][]{
            {0, 0, 15, 19},
            {15, 0, 18, 19},
            {33, 0, 17, 19},
            {49, 0, 17, 19},
            {66, 0, 17, 19}
        };

        frameTable = new short[][]{
            {0, 0, 0, 100},
            {1, 0, 0, 100},
            {2, 0, 0, 100},
            {3, 0, 0, 100},
            {4, 0, 0, 100}
        };

        computeFrameTimes();
    }

    public final void loadHudLayout() {
        offsetX = 0;
        offsetY = 0;
        looping = false;

        frameRects = new short[][]{
            {5, 16, 26, 5},
            {21, 0, 19, 11},
            {0, 0, 5, 19},
            {5, 0, 16, 16},
            {21, 11, 19, 5}
        };

        frameTable = new short[][]{
            {0, 146, 167, 50},
            {1, 146, 158, 50},
            {2, 147, 146, 50},
            {3, 138, 147, 50},
            {4, 133, 168, 50},
            {3, 133, 181, 50}
        };

        computeFrameTimes();
    }

    public final void loadLoopingLayout() {
        offsetX = 0;
        offsetY = 0;
        // The only looping layout; its negative positions draw frames up and left of the offset.
        looping = true;

        frameRects = new short[][]{
            {0, 0, 90, 51},
            {0, 51, 90, 47},
            {0, 98, 90, 41}
        };

        frameTable = new short[][]{
            {0, -6, -27, 50},
            {1, -4, -26, 50},
            {2, -6, -23, 50}
        };

        computeFrameTimes();
    }
}
