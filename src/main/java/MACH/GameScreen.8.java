package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that draws the track view. It keeps bounded caches of 32 sprite-sheet image slots
 * and 6 text slots, loaded on demand and reloaded one entry per call after a pause.
 */
public class GameScreen extends GameCanvas
	implements Runnable, PlayerListener
{
    protected long startTime;

    // Whether the game is paused or not.
    public boolean paused = false;

    // Game size
    public static int viewWidth = 208;
    public static int viewHeight = 208;

    public StringBuffer textBuffer = null;

    // Phase
    public int phase = 0;

    // Graphics object related to the screen content
    public Graphics objGraphics;
    // Graphics object related to the shadow buffer content
    public Graphics objGraphicsShadow;

    public int menuState = 0;
    public int frameStep = 1;
    public byte option0;
    public byte[] dataBuffer;
    public byte option1;
    public byte[] byteTable;
    public StringBuffer[] menuTexts;
    public short[] parameters;
    public Player[] players;
    public static StringBuffer[] dataText;
    public int keysChord;

    // Random number generators
    public RandomSource effectRandom;
    public int cameraPos;
    public byte stage;
    public long tickTime;
    public RandomSource hazardRandom;

    public byte messageTimer = 0;
    public byte level = 0;
    public int[] pressedWeaponKeys;
    public byte running = 0;
    public int score;
    public char[] dataLetter;
    public char[][] lineChars;
    public int displayFlags;

    // 16 objects of 27 parameters each
    public int[] objectParams;
    public int horizonY;
    public byte[] layerId;
    public int effectX;
    public int effectY;
    public int tickCount;
    public int depth;

    // Length of the circular track; positions are taken modulo this value
    public int worldLength;
    public int primaryTarget;
    public int secondaryTarget;
    public int focusedObject;
    public int currentTime;

    // Two ints per marker: position, then packed attributes
    public int[] markers;
    public int[] markerTimes;
    public int[] visibleObjects;
    public int visibleObjectCount;
    public int[] visibleMarkers;
    public int visibleMarkerCount;
    public boolean toggled;

    // 7 ints per line: x, y, z, projected end x/y, projected start x/y
    public int[] rays;
    public int[] fanLines;

    // Image id -> loaded slot, -1 when not loaded
    public byte[] imageSlots;
    public short[][] frameSrcX;
    public short[][] frameSrcY;
    // Bit 15 of the width marks a mirrored frame
    public short[][] frameWidth;
    public short[][] frameHeight;
    public short[][] frameAnchorX;
    public short[][] frameAnchorY;
    public Image[] frameImages;

    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int imageReloadIndex = 0;

    public byte textSet;
    // Text id -> loaded slot, -1 when not loaded, -2 when all texts are loaded
    public byte[] textId;
    public StringBuffer[][] dialogArrayArrStrBuf;
    public int textReloadIndex = 0;
    public int[][] dataGrid;
    public MainMidlet midlet;

    // Whether the game screen is first called or not.
    public boolean firstCall = false;
    public int hideCount = 0;

    public void drawRays(int x, int y)
    {
        // With viewHeight 208 the horizon is 208 - 69 = 139.
        int horizon = viewHeight - viewHeight / 3;
        int offsetY = y - (horizon + 31);
        int step = 32;
        for (int ray = 0; ray < 6; ray++)
        {
            int v6 = 7 * ray;
            // Start point uses the depth before this frame's step. Projection is (coord << 8) /
            // depth plus the screen centre.
            this.rays[5 + v6] = (this.rays[0 + v6] << 8) / this.rays[2 + v6] + x;
            this.rays[6 + v6] = (this.rays[1 + v6] << 8) / this.rays[2 + v6] + horizon;
            this.rays[2 + v6] -= step;
            // Shade is taken before the zero bump, so it can be 0 while the depth becomes 1.
            int shade = this.rays[2 + v6];
            if (shade < 0)
                shade = 0;
            // Depth 0 would divide by zero in the projection below.
            if (this.rays[2 + v6] == 0)
                this.rays[2 + v6]++;

            this.rays[3 + v6] = (this.rays[0 + v6] << 8) / this.rays[2 + v6] + x;
            this.rays[4 + v6] = (this.rays[1 + v6] << 8) / this.rays[2 + v6] + horizon;

            // Each bound gets its own random margin, so this test advances effectRandom five times
            // per ray.
            if (this.rays[3 + v6] <= viewWidth + this.effectRandom.next() % 3 && this.rays[4 + v6] <= viewHeight + this.effectRandom.next() % 3
                && this.rays[3 + v6] >= this.effectRandom.next() % 3 && this.rays[4 + v6] >= this.effectRandom.next() % 3
                && this.rays[2 + v6] > this.effectRandom.next() % 3)
            {
                // Shift binds looser than minus, so every channel equals shade.
                this.objGraphics.setColor(0xff000000 | 255 - (255 - shade) << 16 | 255 - (255 - shade) << 8 | 255 - (255 - shade));
                this.objGraphics.drawLine(this.rays[5 + v6], this.rays[6 + v6] + offsetY, this.rays[3 + v6], this.rays[4 + v6] + offsetY);
            }
            else
                this.initSprite(ray, x, horizon, this.rays);
        }
    }

    public void drawFan(int x)
    {
        this.objGraphics.setColor(0x00ffffff);
        for (int line = 0; line < 20; line++)
        {
            int v6 = 7 * line;
            this.fanLines[5 + v6] = (this.fanLines[0 + v6] << 8) / this.fanLines[2 + v6] + x;
            this.fanLines[6 + v6] = (this.fanLines[1 + v6] << 8) / this.fanLines[2 + v6] + this.horizonY;
            // Fan lines move 40 depth units per frame, against 32 for rays.
            this.fanLines[2 + v6] -= 40;
            if (this.fanLines[2 + v6] == 0)
                this.fanLines[2 + v6]++;

            this.fanLines[3 + v6] = (this.fanLines[0 + v6] << 8) / this.fanLines[2 + v6] + x;
            this.fanLines[4 + v6] = (this.fanLines[1 + v6] << 8) / this.fanLines[2 + v6] + this.horizonY;

            if (this.fanLines[3 + v6] <= viewWidth && this.fanLines[4 + v6] <= viewHeight
                && this.fanLines[3 + v6] >= 0 && this.fanLines[4 + v6] >= 0
                && this.fanLines[2 + v6] > 0)
                this.objGraphics.drawLine(this.fanLines[5 + v6], this.fanLines[6 + v6], this.fanLines[3 + v6], this.fanLines[4 + v6]);
            else
                this.initSprite(line, 0, 0, this.fanLines);
        }
    }

    public void updateSprites()
    {
        // Screen boundaries on the circular track
        int left = (this.cameraPos - 4096 + this.worldLength) % this.worldLength;
        // With worldLength 100000 and cameraPos 1000: left = 96904 and right = 25576. The window
        // then wraps, so left > right.
        int right = (this.cameraPos + 24576) % this.worldLength;

        this.visibleObjectCount = 0;
        this.objectParams[18] &= ~0x10;

        int base = 0;
        int index = 0;
        while (index < 16)
        {
            check: {
                // Slots 1..7 are drawn only when displayFlags bit 2 is set and the slot is a
                // target or the focused object. Slots skipped here keep their old visibility bits.
                if (0 < index && index < 8)
                {
                    if ((this.displayFlags & 2) == 0
                        || index != this.primaryTarget + 1 && index != this.focusedObject && index != this.secondaryTarget + 1
                        || this.objectParams[base + 5] == 0 && this.objectParams[21] == 0)
                    {
                        this.objectParams[base + 18] &= ~6;
                        break check;
                    }
                    if (index == this.focusedObject && (this.objectParams[base + 18] & 4) == 0 && (this.objectParams[base + 18] & 2) == 0)
                    {
                        break check;
                    }
                }
                // Object 0's bit 0x10 is rebuilt every call. It is set when any type-51 object
                // from slot 8 up lies behind object 0 on the track.
                if (index >= 8 && this.objectParams[base + 0] == 51 && this.objectParams[base + 5] != -1 && this.objectParams[5] > this.objectParams[base + 5])
                {
                    this.objectParams[18] |= 0x10;
                }
                int visibleFlag;
                // Bit 0x8000 records visibility from the previous call. An object shown then gets
                // 0x18000 and so passes the 0x20000 gate on object 0's flags; one not shown then
                // stays hidden while that gate is set.
                if ((this.objectParams[base + 18] & 0x8000) != 0)
                {
                    visibleFlag = 98304;
                }
                else
                {
                    visibleFlag = 32768;
                }
                this.objectParams[base + 18] &= ~0x18000;
                // A position of -1 marks an unplaced object.
                if (((visibleFlag & 0x10000) != 0 || (this.objectParams[18] & 0x20000) == 0) && this.objectParams[base + 5] != -1)
                {
                    int position = this.objectParams[base + 5] % this.worldLength;
                    // When left < right the window is one span; otherwise it is the two spans at
                    // the ends of the track.
                    if (left < right)
                    {
                        if (position > left && position < right)
                        {
                            this.visibleObjects[this.visibleObjectCount++] = index;
                            this.objectParams[base + 18] |= visibleFlag;
                        }
                    }
                    else if (position > left && position < this.worldLength || position >= 0 && position < right)
                    {
                        this.visibleObjects[this.visibleObjectCount++] = index;
                        this.objectParams[base + 18] |= visibleFlag;
                    }
                }
            }
            index++;
            base += 27;
        }

        // Sort visible objects by track position
        for (int outer = 0; outer < this.visibleObjectCount; outer++)
        {
            int value1 = this.objectParams[this.visibleObjects[outer] * 27 + 5] % this.worldLength;
            // Positions behind the window's left edge are unwrapped by adding worldLength, so
            // order follows distance from the left edge.
            if (value1 < (this.cameraPos - 4096 + this.worldLength) % this.worldLength)
            {
                value1 += this.worldLength;
            }
            int inner = outer + 1;
            while (inner < this.visibleObjectCount)
            {
                int value2 = this.objectParams[this.visibleObjects[inner] * 27 + 5] % this.worldLength;
                if (value2 < (this.cameraPos - 4096 + this.worldLength) % this.worldLength)
                {
                    value2 += this.worldLength;
                }
                if (value2 >= value1)
                {
                    inner++;
                    continue;
                }
                int swap = this.visibleObjects[inner];
                this.visibleObjects[inner] = this.visibleObjects[outer];
                this.visibleObjects[outer] = swap;
                // After a swap, outer is revisited so the smaller value is compared against the
                // rest again.
                outer--;
                break;
            }
        }

        this.visibleMarkerCount = 0;
        for (int marker = 0; marker < 12; marker++)
        {
            // Slot in use, attribute low byte zero, and its time reached. Subtracting before
            // comparing keeps the test right across int overflow.
            if (this.markers[marker << 1] != Integer.MAX_VALUE && (this.markers[(marker << 1) + 1] & 0xff) == 0 && this.markerTimes[marker] - this.currentTime <= 0)
            {
                int position = this.markers[marker << 1] % this.worldLength;
                if (left < right)
                {
                    if (position > left && position < right)
                    {
                        // Stores the offset into markers (two ints per marker), not the marker
                        // number.
                        this.visibleMarkers[this.visibleMarkerCount++] = marker << 1;
                    }
                }
                else if (position > left && position < this.worldLength || position >= 0 && position < right)
                {
                    this.visibleMarkers[this.visibleMarkerCount++] = marker << 1;
                }
            }
        }

        // Sort visible markers by track position; types 102..106 go last
        for (int outer = 0; outer < this.visibleMarkerCount; outer++)
        {
            int value1 = this.markers[this.visibleMarkers[outer]] % this.worldLength;
            if (value1 < (this.cameraPos - 4096 + this.worldLength) % this.worldLength)
            {
                value1 += this.worldLength;
            }
            int type1 = this.markers[this.visibleMarkers[outer] + 1] >> 16 & 0xff;
            // These types sort after everything, so the farthest-first pass below draws them
            // first, behind all else.
            if (102 <= type1 && type1 <= 106)
            {
                value1 = Integer.MAX_VALUE;
            }
            int inner = outer + 1;
            while (inner < this.visibleMarkerCount)
            {
                int value2 = this.markers[this.visibleMarkers[inner]] % this.worldLength;
                if (value2 < (this.cameraPos - 4096 + this.worldLength) % this.worldLength)
                {
                    value2 += this.worldLength;
                }
                int type2 = this.markers[this.visibleMarkers[inner] + 1] >> 16 & 0xff;
                if (102 <= type2 && type2 <= 106)
                {
                    value2 = Integer.MAX_VALUE;
                }
                if (value2 >= value1)
                {
                    inner++;
                    continue;
                }
                int swap = this.visibleMarkers[inner];
                this.visibleMarkers[inner] = this.visibleMarkers[outer];
                this.visibleMarkers[outer] = swap;
                outer--;
                break;
            }
        }

        // Draw markers and objects together, farthest first
        int markerIndex = this.visibleMarkerCount - 1;
        // Walks both sorted lists from their ends and draws whichever is farther first. On equal
        // position the object is drawn before the marker.
        int objectIndex = this.visibleObjectCount - 1;
        while (markerIndex >= 0 || objectIndex >= 0)
        {
            int choice = 0;
            int farthest = Integer.MIN_VALUE;
            if (objectIndex >= 0)
            {
                int position = this.objectParams[this.visibleObjects[objectIndex] * 27 + 5] % this.worldLength;
                if (position < (this.cameraPos - 4096 + this.worldLength) % this.worldLength)
                {
                    position += this.worldLength;
                }
                if (position > farthest)
                {
                    choice = 2;
                    farthest = position;
                }
            }
            if (markerIndex >= 0)
            {
                int position = this.markers[this.visibleMarkers[markerIndex]] % this.worldLength;
                if (position < (this.cameraPos - 4096 + this.worldLength) % this.worldLength)
                {
                    position += this.worldLength;
                }
                int type = this.markers[this.visibleMarkers[markerIndex] + 1] >> 16 & 0xff;
                if (102 <= type && type <= 106)
                {
                    position = Integer.MAX_VALUE;
                }
                if (position > farthest)
                {
                    farthest = position;
                    choice = 1;
                }
            }
            if (choice == 1)
            {
                // Attribute layout: bits 24..31 are a signed value, 16..23 the type, and 8..15
                // another value; the two values are scaled by 256.
                this.drawMarker(this.markers[this.visibleMarkers[markerIndex] + 1] >> 24 << 8,
                    (this.markers[this.visibleMarkers[markerIndex] + 1] >> 8 & 0xff) << 8,
                    this.markers[this.visibleMarkers[markerIndex]] % 131072,
                    this.markers[this.visibleMarkers[markerIndex] + 1] >> 16 & 0xff,
                    this.visibleMarkers[markerIndex]);
                markerIndex--;
                continue;
            }
            if (choice != 0)
            {
                if (this.visibleObjects[objectIndex] < 8)
                {
                    this.drawSegment(this.visibleObjects[objectIndex]);
                }
                else
                {
                    int z = this.visibleObjects[objectIndex] * 27;
                    if (this.projectPoint(this.objectParams[z + 2], this.objectParams[z + 3], this.objectParams[z + 4], false))
                    {
                        // Depth picks one of 8 size frames. Depth 20000 gives 35188 / 5728 = 6,
                        // and deeper values clamp to 0.
                        int frame = (55188 - this.depth) / 5728;
                        if (frame < 0)
                        {
                            frame = 0;
                        }
                        else if (frame >= 8)
                        {
                            frame = 7;
                        }
                        // 1507328 is 23 << 16, so this draws frame "frame" of image 23.
                        this.drawRegionat(this.effectX, this.effectY, 1507328 + frame, this.objGraphics, this.objGraphicsShadow);
                    }
                }
                objectIndex--;
            }
        }
    }

    public void onTick() {}

    /**************************************************************
     * Memory related functions
     **************************************************************/
    public int getElementCount(){
        // Must match the 32 image ids scanned by resume and loadImage.
        return 32;
    }

    /**
     * Reloads one image id per call and returns true once id 31 is done.
     */
    public boolean resume(){
        if(this.imageSlots[this.imageReloadIndex] >= 0){
            this.loadImage(this.imageReloadIndex, this.imageSlots[this.imageReloadIndex]);
        }
        this.imageReloadIndex ++;
        return this.imageReloadIndex == 32;
    }

    public void unloadImage(int id){
        byte slot = this.imageSlots[id];
        if(slot >= 0){
            this.frameImages[slot] = null;
            short[][] frameSrcX = this.frameSrcX;
            short[][] frameSrcY = this.frameSrcY;
            short[][] frameWidth = this.frameWidth;
            short[][] frameHeight = this.frameHeight;
            short[][] frameAnchorX = this.frameAnchorX;
            this.frameAnchorY[slot] = null;
            frameAnchorX[slot] = null;
            frameHeight[slot] = null;
            frameWidth[slot] = null;
            frameSrcY[slot] = null;
            frameSrcX[slot] = null;
            this.imageSlots[id] = -1;
            System.gc();
        }
    }

    public int ensureImage(int id){
        // Slot 0 is the shared fallback slot, so an image there is reloaded instead of trusted.
        if(this.imageSlots[id] > 0){
            return this.imageSlots[id];
        }

        for(int i = 1; i < 32; i ++){
            if(this.frameImages[i] == null){
                return this.loadImage(id, i);
            }
        }

        // No free slot: reuse slot 0
        return this.loadImage(id, 0);
    }

    public int loadImage(int id, int imageNum){
        // Reloads unless this id already owns the slot and its image is present.
        if(this.imageSlots[id] == (byte)imageNum && this.frameImages[imageNum] != null){
            return imageNum;
        }

        // Release the slot from any image that uses it
        for(int other = 0; other < 32; other ++){
            // Several ids could map to one slot; all of them lose it before the slot is refilled.
            if(this.imageSlots[other] == imageNum){
                this.imageSlots[other] = -1;
            }
        }

        // Free its memory space
        this.frameImages[imageNum] = null;
        short[][] frameSrcX = this.frameSrcX;
        short[][] frameSrcY = this.frameSrcY;
        short[][] frameWidth = this.frameWidth;
        short[][] frameHeight = this.frameHeight;
        short[][] frameAnchorX = this.frameAnchorX;
        this.frameAnchorY[imageNum] = null;
        frameAnchorX[imageNum] = null;
        frameHeight[imageNum] = null;
        frameWidth[imageNum] = null;
        frameSrcY[imageNum] = null;
        frameSrcX[imageNum] = null;
        System.gc();

        InputStream fileInputStream = this.openResource("D1");
        this.skipBytes(fileInputStream, 0);

        // Frame counts of all images precede the frame records
        int frameOffset = 0;
        // D1 begins with 32 frame-count shorts, one per image, followed by 12-byte frame records.
        for(int other = 0; other < id; other ++){
            frameOffset += readShort(fileInputStream);
        }

        short frameCount = readShort(fileInputStream);

        for(int other = 0; other < (32 - id - 1) * 2; other ++){
            this.readByte(fileInputStream);
        }

        // For example, with id 2 and counts 5 and 3 before it, 8 records (96 bytes) are skipped.
        this.skipBytes(fileInputStream, frameOffset * 12);

        this.frameSrcX[imageNum] = new short[frameCount];
        this.frameSrcY[imageNum] = new short[frameCount];
        this.frameWidth[imageNum] = new short[frameCount];
        this.frameHeight[imageNum] = new short[frameCount];
        this.frameAnchorX[imageNum] = new short[frameCount];
        this.frameAnchorY[imageNum] = new short[frameCount];

        for(int z = 0; z < frameCount; z++){
            this.frameSrcX[imageNum][z] = readShort(fileInputStream);
            this.frameSrcY[imageNum][z] = readShort(fileInputStream);
            this.frameWidth[imageNum][z] = readShort(fileInputStream);
            this.frameHeight[imageNum][z] = readShort(fileInputStream);
            this.frameAnchorX[imageNum][z] = readShort(fileInputStream);
            this.frameAnchorY[imageNum][z] = readShort(fileInputStream);
        }

        closeStream(fileInputStream);

        this.frameImages[imageNum] = loadPng("BS" + id + ".png");
        this.imageSlots[id] = (byte)imageNum;

        return imageNum;
    }

    /**
     * The argument packs the image id in the high 16 bits and the frame index in the low 16.
     */
    public int getAnchorX(int a){
        int x = (a >> 16);
        int y = (a & 0xFFFF);

        int t0 = this.imageSlots[x];

        if(t0 < 0){
            // A missing image is loaded into slot 0, evicting whatever that slot held.
            t0 = this.loadImage(x, 0);
        }

        return this.frameAnchorX[t0][y];
    }

    public int getAnchorY(int a){
        int x = (a >> 16);
        int y = (a & 0xFFFF);

        int t0 = this.imageSlots[x];

        if(t0 < 0){
            t0 = this.loadImage(x, 0);
        }

        return this.frameAnchorY[t0][y];
    }

    public int getFrameWidth(int a){
        int x = (a >> 16);
        int y = (a & 0xFFFF);

        int t0 = this.imageSlots[x];

        if(t0 < 0){
            t0 = this.loadImage(x, 0);
        }

        return ((this.frameWidth[t0][y] & 0x7FFF));
    }

    public int getFrameHeight(int a){
        int x = (a >> 16);
        int y = (a & 0xFFFF);

        int t0 = this.imageSlots[x];

        if(t0 < 0){
            t0 = this.loadImage(x, 0);
        }

        return ((this.frameHeight[t0][y] & 0x7FFF));
    }

    public void setClipTestRegions(int x, int y, int width, int height){
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * Draws a frame with its leading width/height pixels cut off and its size capped at
     * maxWidth/maxHeight.
     */
    public void drawClippedRegionat(int x, int y, int a, Graphics objGraphics, Graphics objGraphicsShadow, int width, int height, int maxWidth, int maxHeight)
    {
        int t0 = (a >> 16);
        int t1 = (a & 0xFFFF);

        int slot = this.imageSlots[t0];
        if(slot < 0){
            slot = this.loadImage(t0, 0);
        }

        if(width < 0){
            width = 0;
        }
        if(height < 0){
            height = 0;
        }

        // Temporarily crop the frame, draw it, then restore it
        short savedWidth = this.frameWidth[slot][t1];
        short savedHeight = this.frameHeight[slot][t1];
        // Anchors are not adjusted, so the remaining pixels start at the uncropped frame's
        // top-left.
        this.frameSrcX[slot][t1] += width;
        this.frameSrcY[slot][t1] += height;
        // Keeps bit 15, the mirror flag, while shrinking the size.
        this.frameWidth[slot][t1] = (short)(this.frameWidth[slot][t1] & 0x8000 | (this.frameWidth[slot][t1] & 0x7FFF) - width);
        this.frameHeight[slot][t1] = (short)(this.frameHeight[slot][t1] & 0x8000 | (this.frameHeight[slot][t1] & 0x7FFF) - height);
        if ((this.frameWidth[slot][t1] & 0x7FFF) > maxWidth)
            this.frameWidth[slot][t1] = (short)(this.frameWidth[slot][t1] & 0x8000 | maxWidth);
        if ((this.frameHeight[slot][t1] & 0x7FFF) > maxHeight)
            this.frameHeight[slot][t1] = (short)(this.frameHeight[slot][t1] & 0x8000 | maxHeight);
        this.drawRegionat(x, y, a, objGraphics, objGraphicsShadow);
        // The tables are shared by every draw of this frame, so they are restored right after the
        // draw.
        this.frameSrcX[slot][t1] -= width;
        this.frameSrcY[slot][t1] -= height;
        this.frameWidth[slot][t1] = savedWidth;
        this.frameHeight[slot][t1] = savedHeight;
    }

    public void drawRegionat(int s, int r2, int a, Graphics objGraphics, Graphics objGraphicsShadow)
    {
        int x = (a >> 16);
        int y = (a & 0xFFFF);

        int t0 = this.imageSlots[x];
        if(t0 < 0){
            t0 = this.loadImage(x, 0);
        }

        // 2 is the mirror transform
        int transform = 0;
        // Sprite.TRANS_MIRROR is 2.
        if((this.frameWidth[t0][y] & 0x8000) != 0)
        {
            transform = 2;
        }

        int drawX = s - this.frameAnchorX[t0][y];
        int drawY = r2 - this.frameAnchorY[t0][y];
        int clippedX = drawX;
        int clippedY = drawY;

        int width = (this.frameWidth[t0][y] & 0x7FFF);
        int height = (this.frameHeight[t0][y] & 0x7FFF);

        // Trims the frame to the clip rectangle set by setClipTestRegions. Nothing is drawn if
        // either size ends up 0 or less.
        if (clippedX + width > this.clipX + this.clipWidth)
            width = this.clipX + this.clipWidth - clippedX;
        if (clippedY + height > this.clipY + this.clipHeight)
            height = this.clipY + this.clipHeight - clippedY;
        if (clippedX < this.clipX)
        {
            width -= this.clipX - clippedX;
            clippedX = this.clipX;
        }
        if (clippedY < this.clipY)
        {
            height -= this.clipY - clippedY;
            clippedY = this.clipY;
        }
        if (width > 0 && height > 0)
        {
            // Mirroring flips the source, so a cut on the screen's left removes source pixels from
            // the right edge.
            if (transform != 0)
                objGraphics.drawRegion(this.frameImages[t0],
                    this.frameSrcX[t0][y] + ((this.frameWidth[t0][y] & 0x7FFF) - clippedX + drawX) - width,
                    this.frameSrcY[t0][y] + clippedY - drawY, width, height,
                    transform, clippedX, clippedY, 0);
            else
                objGraphics.drawRegion(this.frameImages[t0], this.frameSrcX[t0][y] + clippedX - drawX,
                    this.frameSrcY[t0][y] + clippedY - drawY, width, height, transform, clippedX, clippedY, 0);
        }
    }

    /**************************************************************
     * Text related functions
     **************************************************************/
    public void selectTextSet(int set){
        // File and offset of every text depend on the set. A change drops all loaded lines and
        // reloads the slots still mapped in textId.
        if(this.textSet != set){
            this.releaseText();
            this.textSet = (byte)set;
            this.reloadText();
        }
    }

    public int getDialogCount(){
        // Must match the 6 text slots used by the text loaders.
        return 6;
    }

    public boolean resumeText(){
        if(this.textId[this.textReloadIndex] != -1){
            this.loadText(this.textReloadIndex, this.textId[this.textReloadIndex]);
        }

        if(0 == this.textReloadIndex && this.textId[0] == -2){
            this.loadTextAll();
        }

        this.textReloadIndex ++;
        return this.textReloadIndex == 6;
    }

    /**
     * Leaves textId as it is so reloadText can refill the same slots.
     */
    public void releaseText(){
        if(this.dialogArrayArrStrBuf == null){
            return;
        }
        for(int i = 0; i < 6; i++){
            if(this.dialogArrayArrStrBuf[i] != null){
                for(int j = 0; j < this.dialogArrayArrStrBuf[i].length; j++){
                    this.dialogArrayArrStrBuf[i][j] = null;
                }
                this.dialogArrayArrStrBuf[i] = null;
            }
        }

        this.dialogArrayArrStrBuf = null;
        System.gc();
    }

    public void reloadText(){
        for(int i = 0; i < 6; i++){
            if(this.textId[i] != -1){
                this.loadText(i, this.textId[i]);
            }
        }

        if(this.textId[0] == -2){
            this.loadTextAll();
        }
    }

    public void unloadText(int id){
        byte value = this.textId[id];
        if(value != -1){
            for(int z = 0; z < this.dialogArrayArrStrBuf[value].length; z++){
                this.dialogArrayArrStrBuf[value][z] = null;
            }
            this.dialogArrayArrStrBuf[value] = null;
            this.textId[id] = -1;
        }
        System.gc();
    }

    public int loadTextAll(){
        this.loadText(-2, 0);
        return 5;
    }

    /**
     * The high 16 bits give the text id and the low 16 the line. A missing text is loaded into
     * slot 0.
     */
    public StringBuffer getText(int packedId){
        int id = packedId >> 16;
        int slot = this.textId[id];
        if(slot < 0){
            slot = this.loadText(id, 0);
        }
        return this.dialogArrayArrStrBuf[slot][packedId & 0xFFFF];
    }

    public String bufferToString(StringBuffer buffer){
        return buffer.toString();
    }

    public int ensureText(int id){
        // Slot 0 is the shared fallback slot, as in ensureImage.
        if(this.textId[id] > 0){
            return this.textId[id];
        }

        for(int i = 1; i < 6; i ++){
            if(this.dialogArrayArrStrBuf == null || this.dialogArrayArrStrBuf[i] == null){
                return this.loadText(id, i);
            }
        }

        return this.loadText(id, 0);
    }

    /**
     * Id -2 loads 5 lines from offset 0 of the file named by the index's leading byte, and is not
     * recorded in textId.
     */
    public int loadText(int id, int textNum){
        if(this.dialogArrayArrStrBuf == null){
            this.dialogArrayArrStrBuf = new StringBuffer[6][];
        }

        for(int other = 0; other < 6; other ++){
            if(this.textId[other] == textNum){
                this.textId[other] = -1;
            }
        }

        if(this.dialogArrayArrStrBuf[textNum] != null){
            for(int line = 0; line < this.dialogArrayArrStrBuf[textNum].length; line ++){
                this.dialogArrayArrStrBuf[textNum][line] = null;
            }
            this.dialogArrayArrStrBuf[textNum] = null;
            System.gc();
        }

        short textOffset = 0;
        int fileIndex = 0;
        int lineCount = 5;

        // Text index table
        InputStream fileInputStream = this.openResource("D27");
        // The text index starts at byte 540 with a leading byte. That byte is the file index used
        // when id is -2 and is skipped otherwise.
        this.skipBytes(fileInputStream, 540);
        if(id != -2){
            this.readByte(fileInputStream);
            for(int entry = 0; entry <= id; entry++){
                lineCount = this.readByte(fileInputStream);
                int set;
                // Reading up to textSet keeps that set's file and offset. The loop below consumes
                // the remaining pairs so the next entry starts aligned.
                for(set = 0; set <= this.textSet; set ++){
                    fileIndex = this.readByte(fileInputStream);
                    textOffset = readShort(fileInputStream);
                }
                for(; set < 5; set ++){
                    this.readByte(fileInputStream);
                    readShort(fileInputStream);
                }
            }
        } else{
            fileIndex = this.readByte(fileInputStream);
        }
        closeStream(fileInputStream);

        // Zero-terminated lines of the text file
        InputStream textStream = this.openResource("D" + Integer.toString(fileIndex));
        this.skipBytes(textStream, textOffset);
        this.dialogArrayArrStrBuf[textNum] = new StringBuffer[lineCount];

        for(int line = 0; line < lineCount; line++){
            this.dialogArrayArrStrBuf[textNum][line] = new StringBuffer();
            // Lines are zero-terminated; each byte becomes one char.
            for(int ch = this.readByte(textStream); ch != 0; ch = this.readByte(textStream)){
                this.dialogArrayArrStrBuf[textNum][line].append((char)ch);
            }
        }

        closeStream(textStream);

        if(id >= 0){
            this.textId[id] = (byte)textNum;
        }
        return textNum;
    }

    public int[] getDataGrid(int idx){
        if(this.dataGrid == null){
            this.dataGrid = new int[28][];

            InputStream fileInputStream = this.openResource("D27");
            // 637 = 540 + 1 + 6 * 16, the end of the text index. These two offsets must change
            // together.
            this.skipBytes(fileInputStream, 637);

            for(int i = 0; i < 28; i ++){
                short count = readShort(fileInputStream);
                this.dataGrid[i] = new int[count];

                for(int j = 0; j < count; j ++){
                    // The packed id becomes the (high 16, low 16) layout of the lookups above. For
                    // example, 0x0C05 gives 3 << 16 | 5 = 0x30005.
                    short packed = readShort(fileInputStream);
                    // Upper 6 bits move to bit 16, lower 10 bits stay
                    this.dataGrid[i][j] = (packed & 0xFC00) << 6 | packed & 0x3FF;
                }
            }

            closeStream(fileInputStream);
        }

        return this.dataGrid[idx];
    }

    public GameScreen(MainMidlet parent){
        // False keeps key events delivered to the key callbacks.
        super(false);
        this.midlet = parent;
    }

    /**
     * Pauses and silences playback when the screen is hidden. It also resets menu and phase so the
     * next show starts from the first state.
     */
    public void hideNotify(){
        this.paused = true;
        this.silence();
        this.menuState = 0;
        this.firstCall = true;
        this.phase = 0;
        this.hideCount++;
    }

    public void showNotify(){
        this.menuState = 0;
        this.phase = 0;
        this.paused = false;
    }
}
