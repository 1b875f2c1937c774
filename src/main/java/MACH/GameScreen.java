/*
 * Runs a racing game on a MIDP GameCanvas: run() repeats updateState, drawFrame, updateMusic and
 * flushGraphics, then waits out delay milliseconds. Until loadedParts reaches GAME, updateState
 * loads music parts, images and texts one per frame while drawFrame shows a progress bar. After
 * that, drawFrame runs the menu state machine in updateScreen or, on screen 0, loads and plays a
 * race. Key events from the UI thread go into 16-slot rings that consumeKeyQueue or updateKeyEdges
 * turn into currentKeys and actionPressed. Images, frame tables and texts sit in slot caches
 * filled on demand, and all cars and projectiles share racers, 16 records of 27 ints.
 */
package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: main loop, music playback, resource and record I/O,
// wrapped text, progress bars and keyboard handling.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Flag bits for drawWrappedText. FB_BAR draws each line over a one-pixel outline in
     * outlineColor. FB_FADE lays the text out twice so the block is centred vertically on y.
     * FB_BOX shows one page starting at textScrollPos and stops once the height limit is passed.
     */
    static final int FB_BAR = 1;
    static final int FB_FADE = 2;
    static final int FB_BOX = 4;
    /**
     * Shared "nothing" value: currentTrack holds it when no track is loaded and activePlayer when
     * no part is playing.
     */
    static final int PART_NONE = -1;
    /**
     * loadedParts equals this once the music (1), image (2) and text (4) reload stages have all
     * finished.
     */
    static final byte GAME = 0x7;

    /**
     * Minimum frame length in milliseconds for the wait loop in run. updateScreen sets 40, the
     * race intro 33, the running race 100, and loading 0, on every frame.
     */
    public long delay;
    /**
     * Taken at the start of each shown frame; frameMillis is measured from it.
     */
    public long frameStartMillis;
    public boolean paused = false;
    public long frameMillis = 0L;
    /**
     * Fixed canvas size used by every layout. On most screens the bottom 26 pixels are the
     * soft-label bar and stay outside the content clip.
     */
    public static int screenWidth = 208;
    public static int screenHeight = 208;
    /**
     * 1 asks drawFrame to repaint the bottom bar with leftSoftLabel and rightSoftLabel; drawFrame
     * clears it once painted, and it waits while the loading view is up.
     */
    public int softLabelsPending = 0;
    public StringBuffer rightSoftLabel = null;
    public StringBuffer leftSoftLabel = null;
    /**
     * Frames since the canvas was shown or the screen changed. drawFrame raises it at the end of
     * every frame and resets it to 0 on a screen change; 0 triggers the first-frame work in
     * updateScreen and the race intro.
     */
    public int screenFrame = 0;
    /**
     * drawFrame sets both to the frame's Graphics and nulls them when it ends, so drawing helpers
     * that use these fields only work while drawFrame is running.
     */
    public Graphics graphics;
    public Graphics bufferGraphics;
    /**
     * Bit mask of reload stages finished since the last show: 1 music parts, 2 images, 4 texts.
     * hideNotify and showNotify reset it to 0, which restarts loading.
     */
    public int loadedParts = 0;
    /**
     * Value of the loading progress bar; drawFrame adds 1 per frame and updateState moves it up to
     * each stage boundary.
     */
    public int loadProgress = 0;
    /**
     * 1 lets updateMusic play, 0 keeps music off; stored in byte 5 of the settings record.
     */
    public int sound = 1;
    /**
     * Index of the track whose players are built, or PART_NONE.
     */
    public byte currentTrack;
    public byte trackCount;
    /**
     * Read from SB. It starts with a 2-byte little-endian offset per track, each pointing at a
     * part count byte followed by that many part ids.
     */
    public byte[] trackTable;
    public byte partCount;
    public byte[] dataBuffer;
    public StringBuffer[] labels;
    /**
     * A (start, length) pair per music part inside resource S0.
     */
    public short[] partOffsets;
    public int partsLoaded = 0;
    /**
     * One Player per music part, indexed by part id; a slot is null until createPlayer fills it
     * and again after closePlayer.
     */
    public Player[] players;
    /**
     * Part whose player playSound started last; PART_NONE after stopPlayer or a failed start.
     */
    public int activePlayer;
    public int playerCount = 0;
    public static Font font;
    /**
     * Width in pixels of the widest line from the last drawWrappedText call; buildItemImage reads
     * it right after measuring to size the item image.
     */
    public static int maxTextWidth;
    /**
     * Replacement strings for the &1, &2 ... tokens of drawWrappedText, where token &n reads entry
     * n - 1. loadResources allocates 20 entries.
     */
    public static StringBuffer[] textParams;
    /**
     * Character offset where the next FB_BOX page starts. drawWrappedText moves it past the page
     * it drew and puts it back to 0 after the last page.
     */
    public static int textScrollPos;
    /**
     * Size of the last image loaded by the static loadImage; both keep their old values when a
     * load fails.
     */
    public static int imageWidth;
    public static int imageHeight;
    /**
     * Read and write positions of the 16-slot press and release rings; both wrap with & 15.
     */
    public int keyReadIndex;
    public int keyWriteIndex;
    /**
     * Keys down right now as action bits, changed directly by key events on the UI thread.
     */
    public int heldKeys;
    public int queuedKeys;
    public int[] pressQueue;
    public int[] releaseQueue;
    public int currentKeys;
    public int previousKeys;
    public int actionPressed;
    public int lastKeyCode;
    public int lastKeyFrame;
    public int cycleIndex;
    public int[] keyMap;
    public Lcg trackRandom;
    public Lcg effectRandom;
    public int cameraX;
    public int cameraZ;
    public int cameraPosition;
    public int skyScroll;
    public int horizonY;
    public int skyColor;
    public int groundColor;
    public int dotColor;
    public int roadTilt;
    public byte splashStep;
    public long stepStartMillis;
    public int[] splashSprites = {0x1e0000, -1, 0x1e0001};
    public int[] splashDurations = {2000, 2000, 2000};
    public Lcg random;
    public int currentScreen = 26;
    public int enteredScreen = 0;
    public int nextScreen = 26;
    public int previousScreen;
    public int itemFlags = 0;
    public int labelHeight = 0;
    public byte screenPhase = 0;
    public byte firstFrame = 0;
    public byte controls;
    public byte contentReady = 0;
    public byte language = 0;
    public int phaseFrame = 0;
    public int page = 0;
    public int menuResult = 0;
    public int returnScreen = 0;
    public int selectedItem = 1;
    public int lastSelectedItem = 1;
    public int menuTop = 0;
    public int pendingItemY = -1;
    public int itemCount = 0;
    public int[] itemPositions;
    public int[] itemScreenPos;
    public Image[] itemImages;
    public int[] itemSizes;
    public int[] menuMemory;
    public int enabledMask = 0;
    public int optionCount = 0;
    public int indicatorCount = 0;
    public int scrollOffset;
    public int scrollTarget;
    public boolean scrollable;
    public int screenFlags = 0;
    public int[] screenFlagTable;
    public int cursorPos;
    public StringBuffer inputText;
    public int lastInputFrame;
    public int lastDigitKey;
    public int[] savedKeyMap;
    public int[] cheatCodes = {56, 52, 56, 51, 54, 51, 49, 54};
    public int cheatProgress;
    public byte topDifficulty = 0;
    public byte difficultiesWon = 0;
    public int difficultyLevel = 0;
    public int championshipRace = 0;
    public int playerRow;
    public int lastItem;
    public int cursor;
    public int playerCar;
    public int theme;
    public int currentLevel;
    public int[] raceCars;
    public int[] startingOrder;
    public int topReached = 0;
    public int iconSpriteBase;
    public int resultTime;
    public int rating;
    public int[] carStatBars = {3, 4, 5, 5, 6, 6, 8, 8};
    public char[] playerName;
    public int[] records;
    public char[][] recordNames;
    public char[][] defaultNames = {
            {'S', 'P', 'I'},
            {'R', 'U', 'N'},
            {'C', 'A', 'R'},
            {'V', 'I', 'P'},
            {'B', 'E', 'A'},
            {'M', 'A', 'Y'},
            {'G', 'R', 'E'},
            {'P', 'H', 'O'}
    };
    public int[] results;
    public int[] championshipPoints;
    public int[] order;
    public int raceFlags;
    public int[] levelFlags;
    public int settingsLoaded = -1;
    public byte firstRun;
    public int[] racers;
    public int pickupCount;
    public int hitCount;
    public int[] carBoost;
    public int[] carHitChance;
    public int[] carHealth;
    public int[] steerRates;
    public int[] speedTable;
    public int roadWidth;
    public int nextIndex;
    public int horizon = 84;
    public int groundY;
    public int filterMode;
    public byte[] sineTable;
    public int curveStart;
    public int curveSlope;
    public int curveOffset;
    public int projectedX;
    public int projectedY;
    public int projectedGroundY;
    public int depthScale;
    public int[] dotPositions;
    public Image[] skyColumns;
    public int trackLength;
    public int[] trackCells;
    public int[] sectionLengths;
    public int rival;
    public int section;
    public int sectionCounter;
    public int parkedRacer;
    public int sectionStep;
    public int[] sectionProps;
    public int loadStep;
    public int[] levelTargets;
    public int[] raceKeyMap;
    public int raceTimer;
    public int finishTime;
    public int themeImage;
    public int[] itemData;
    public int[] itemTimes;
    public int[] collectedItems;
    public int[] visibleObjects;
    public int visibleObjectCount;
    public int[] visibleItems;
    public int visibleItemCount;
    public int lastBuiltRow;
    public int lastStep;
    public boolean pairPlaced;
    public boolean gatePlaced;
    public boolean sectionStart;
    public int[] starField;
    public int[] rays;
    public int[] fanLines;
    public int raceStage = 0;
    public int stageNumber = 1;
    public int resumePending;
    public int loadingDrawn;
    public int showLoading;
    public int musicPart = -1;
    public int lastMusicPart = -1;
    public int musicHeld;
    public StringBuffer[] dotFrames = new StringBuffer[] {
            new StringBuffer(""),
            new StringBuffer("."),
            new StringBuffer(".."),
            new StringBuffer("...")
    };
    public int musicState;
    public int[] menuKeyMap;
    public int[] textKeyMap;
    public byte[] imageSlots;
    public short[][] frameX;
    public short[][] frameY;
    public short[][] frameWidths;
    public short[][] frameHeights;
    public short[][] frameAnchorX;
    public short[][] frameAnchorY;
    public Image[] imageCache;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int imageReloadIndex = 0;
    public byte textSet;
    public byte[] textSlots;
    public StringBuffer[][] texts;
    public int textReloadIndex = 0;
    public int[][] menuLists;
    public MACH_2 midlet;
    public boolean forceRedraw = false;
    public int hideCount = 0;

    public void run() {

        // No commands were added, so none are removed (the host throws on removeCommand(null)).
        setFullScreenMode(true);
        Graphics graphicsObject = getGraphics();
        // Runs until midlet.state becomes 0. Frames are updated and drawn only while the canvas
        // is shown.
        while (midlet.state != 0) {
            if (isShown()) {
                frameStartMillis = System.currentTimeMillis();

                updateState();
                drawFrame(graphicsObject);
                updateMusic();
                flushGraphics();
                // wait until the frame has lasted longer than the delay
                while (true) {
                    frameMillis = System.currentTimeMillis() - frameStartMillis;
                    if (frameMillis > delay) {
                        frameMillis = System.currentTimeMillis() - frameStartMillis;
                        break;
                    }
                    Thread.yield();
                }
            }
            Thread.yield();
        }
        silence();

        midlet.destroyApp(false);
        midlet.notifyDestroyed();

        shutdown();
    }

    public void setSoftLabels(StringBuffer left, StringBuffer right) {
        softLabelsPending = 1;


        this.leftSoftLabel = left;
        rightSoftLabel = right;
    }

    synchronized public void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
            stopPlayer(0);
        }
    }

    // The track table starts with a two-byte offset per track; each offset points
    // to a part count followed by the part ids.
    public int getTrackPartCount() {
        if (currentTrack == PART_NONE) return 0;
        int offset = (trackTable[currentTrack << 1] & 255) + (trackTable[(currentTrack << 1) + 1] << 8);
        return trackTable[offset];
    }

    /**
     * Loads one part of the current track per call, taking part number partsLoaded. Returns true
     * once every part is loaded. A failed load does not advance partsLoaded, so the next call
     * retries the same part.
     */
    public boolean loadNextPart() {
        if (currentTrack == PART_NONE) return true;
        int offset = (trackTable[currentTrack << 1] & 255) + (trackTable[(currentTrack << 1) + 1] << 8);
        int index = 0;
        byte part = trackTable[offset + 1 + partsLoaded];
        try {
            InputStream is = getClass().getResourceAsStream("S0");
            // All parts live in resource "S0". partOffsets holds a (start, length) pair per part. For
            // example, part 3 starts at partOffsets[6] and has length partOffsets[7].
            skipBytes(is, partOffsets[part << 1]);
            createPlayer(part, is, partOffsets[(part << 1) + 1]);
            partsLoaded++;
        } catch (Exception err) {
        }
        return (partsLoaded == getTrackPartCount());
    }

    /**
     * Loads every part of the track in one call. trackCount bounds the track index. currentTrack is set
     * even if a part failed to load.
     */
    public void loadTrack(int index) {
        if (currentTrack == index) return;
        if (index >= trackCount) return;
        if (currentTrack != PART_NONE) stopTrack(false);
        int offset = (trackTable[index << 1] & 255) + (trackTable[(index << 1) + 1] << 8);
        int numParts;
        byte part;
        try {
            numParts = trackTable[offset++];
            while (numParts > 0) {
                part = trackTable[offset++];
                InputStream is = getClass().getResourceAsStream("S0");
                skipBytes(is, partOffsets[part << 1]);
                createPlayer(part, is, partOffsets[(part << 1) + 1]);
                numParts--;
            }
        } catch (Exception err) {
        }
        currentTrack = (byte) index;
    }


    /**
     * With deallocateOnly, currentTrack is kept and partsLoaded is reset, so loadNextPart can
     * reload the same track from its first part. Otherwise the track becomes PART_NONE.
     */
    public void stopTrack(boolean deallocateOnly) {

        if (currentTrack == PART_NONE) return;

        setVolume(0, 0);

        stopPlayer(0);

        int offset = (trackTable[currentTrack << 1] & 255) + (trackTable[(currentTrack << 1) + 1] << 8);
        int partsLeft = trackTable[offset++];

        while (partsLeft != 0) {

            closePlayer(trackTable[offset++]);
            partsLeft--;
        }

        if (!deallocateOnly) {
            currentTrack = PART_NONE;
        } else {
            partsLoaded = 0;
        }
    }

    /**
     * A count of zero or less keeps the existing players array. playerCount holds the slot count.
     */
    public void initPlayers(int id, int count) {
        if (count <= 0) return;

        players = new Player[count];
        playerCount = count;
        activePlayer = PART_NONE;

        for (int i = 0; i < playerCount; i++)
            players[i] = null;
    }

    public void createPlayer(int part, InputStream is, int len) throws Exception {

        if (players[part] == null) {
            players[part] = Manager.createPlayer(is, "audio/midi");
            players[part].prefetch();

            while (players[part].getState() != Player.PREFETCHED) {
                Thread.yield();
            }

            players[part].addPlayerListener(this);
        }
    }

    /**
     * volume 0 plays nothing. The level is volume * 50, so volume 2 gives level 100, the top of the
     * VolumeControl range. Any playing part is stopped first, so at most one
     * part sounds at a time.
     */
    public void playSound(int part, int id, int volume, int loopCount) {
        if (players == null) return;
        if (volume == 0) return;
        if (part >= playerCount) return;
        if (players[part] == null) return;

        try {
            stopPlayer(0);
            players[part].setLoopCount(loopCount);

            // The player keeps its default time base: the host's MMAPI Player has no setTimeBase.
            players[part].start();

            while (players[part].getState() != Player.STARTED) {
                Thread.yield();
            }
            activePlayer = part;

            setVolume(id, volume * 50);


        } catch (Exception ex) {
            activePlayer = PART_NONE;
        }
    }

    public void setVolume(int id, int value) {
        if (activePlayer == PART_NONE) return;
        if (players == null) return;

        if (players[activePlayer] != null) {
            try {
                VolumeControl vol = ((VolumeControl) players[activePlayer].getControl("VolumeControl"));

                if (value == 0) vol.setMute(true);
                else vol.setMute(false);

                vol.setLevel(value);
            } catch (Exception ex) {
            }
        }
    }

    public void closePlayer(int part) {
        if (players == null) return;

        try {
            if (players[part] != null) {
                if (players[part].getState() == Player.STARTED) {
                    players[part].stop();

                    while (players[part].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }

                if (players[part].getState() == Player.PREFETCHED) {
                    players[part].deallocate();

                    while (players[part].getState() != Player.REALIZED) {
                        Thread.yield();
                    }
                }

                if (players[part].getState() == Player.REALIZED) {
                    players[part].close();

                    while (players[part].getState() != Player.CLOSED) {
                        Thread.yield();
                    }
                }

                players[part] = null;
            }
        } catch (Exception ex) {
        }
    }

    public int getPlayerState(int id) {
        if (activePlayer == PART_NONE) return Player.UNREALIZED;
        if (players == null) return Player.UNREALIZED;
        try {
            if (players[activePlayer] != null) {
                int state = players[activePlayer].getState();
                if (state == Player.REALIZED) return 0;
                else if (state == Player.PREFETCHED) return 0;
                else return state;
            }
        } catch (Exception err) {
        }
        return 0;
    }

    public void stopPlayer(int id) {
        if (activePlayer == PART_NONE) return;
        if (players == null) return;

        try {
            if (players[activePlayer] != null) {
                if (players[activePlayer].getState() == Player.STARTED) {
                    players[activePlayer].stop();

                    while (players[activePlayer].getState() != Player.PREFETCHED) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception err) {
        }
        activePlayer = PART_NONE;
    }

    public void silence() {
        setVolume(0, 0);
        stopPlayer(0);
    }

    public static int bytesToInt(byte[] data, int offset) {
        return (data[offset++] + 256 & 255)
                | (data[offset++] + 256 & 255) << 8
                | (data[offset++] + 256 & 255) << 16
                | data[offset] << 24;
    }

    public static int intToBytes(int i, byte[] dest, int offset) {
        dest[offset++] = (byte) (i & 255);
        dest[offset++] = (byte) (i >> 8 & 255);
        dest[offset++] = (byte) (i >> 16 & 255);
        dest[offset++] = (byte) (i >> 24 & 255);

        return offset;
    }

    public InputStream openResource(String name) {
        return getClass().getResourceAsStream(name);
    }

    public static int readByte(InputStream stream) {
        try {
            return stream.read();
        } catch (Exception err) {
        }

        return -1;
    }

    public static byte readSignedByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception err) {
        }

        return -1;
    }

    public static short readShort(InputStream stream) {
        short res = 0;

        try {
            res = (short) stream.read();
            res |= stream.read() << 8;
        } catch (Exception err) {
        }

        return res;
    }

    public static int readInt32(InputStream stream) {
        int res = 0;

        try {
            res = stream.read();
            res |= stream.read() << 8;
            res |= stream.read() << 16;
            res |= stream.read() << 24;
        } catch (Exception err) {
        }

        return res;
    }

    public static void readBytes(InputStream stream, byte[] dest, int offset, int size) {
        try {
            int n = 0;

            while (n < size) {
                dest[offset++] = readSignedByte(stream);
                n++;
            }
        } catch (Exception err) {
        }
    }

    public static void readShorts(InputStream stream, short[] dest, int offset, int size) {
        try {
            int n = 0;

            while (n < size) {
                dest[offset++] = readShort(stream);
                n++;
            }
        } catch (Exception err) {
        }
    }

    public static void readInts(InputStream stream, int[] dest, int offset, int size) {
        try {
            int n = 0;

            while (n < size) {
                dest[offset++] = readInt32(stream);
                n++;
            }
        } catch (Exception err) {
        }
    }

    /**
     * skip may pass over fewer bytes than asked, so it is called until size bytes are skipped or
     * it skips none. Returns the count skipped.
     */
    public static int skipBytes(InputStream stream, int size) {
        try {
            int n = 0;
            long step;
            while (n < size && (step = stream.skip(size - n)) > 0) n += (int) step;
            return n;
        } catch (Exception err) {
        }
        return -1;
    }

    public static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception err) {
        }
    }

    public static int saveRecord(String name, int rec, int len, byte[] data) {
        RecordStore rs = null;
        rec++;
        int result;
        try {
            rs = RecordStore.openRecordStore(name, true);
            while (rs.getNumRecords() < rec) rs.addRecord(null, 0, 0);

            if ((rs.getSizeAvailable() + rs.getRecordSize(rec)) < len) {
                rs.closeRecordStore();
                return -1;
            }

            rs.setRecord(rec, data, 0, len);
            result = len;
            if (rs != null) rs.closeRecordStore();
            return result;
        } catch (RecordStoreException err) {
            result = -1;
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException closeErr) {
            }
        }

        return result;
    }

    public static byte[] loadRecord(String name, int index) {
        RecordStore rs = null;
        index++;
        byte[] data;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < index) {
                rs.closeRecordStore();
                return null;
            }

            data = rs.getRecord(index);
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException re) {
            data = null;
        }

        return data;
    }

    public static void drawOutlinedString(String str, Graphics g, int x, int y, int flag) {
        for (int dx = -1; dx < 2; dx++)
            for (int dy = -1; dy < 2; dy++)
                g.drawString(str, x + dx, y + dy, flag);
    }

    // '@' forces a line break, "&n" inserts textParams[n - 1]; FB_FADE centers the block
    // vertically, FB_BOX pages through the text using textScrollPos.
    public static int drawWrappedText(StringBuffer strBuff, Graphics g, int x, int y, int anchor, int face, int style, int size, int leading, int width, int height, int color, int flags, int outlineColor, int unused) {
        String str = strBuff.toString();
        font = Font.getFont(face, style, size);

        if (g != null) g.setFont(font);

        String word = "";

        int textHeight = leading;

        if ((flags & FB_BOX) != 0) str = str.substring(textScrollPos);

        int wordStartPos = 0;
        int start = 0;
        StringBuffer line = new StringBuffer();

        int len = str.length();

        maxTextWidth = 0;
        int top = y;

        if ((flags & FB_FADE) != 0) y = 0;

        while (start < len) {
            int wordEnd = str.indexOf(" ", wordStartPos);
            if (wordEnd == -1) wordEnd = str.length() - 1;
            word = str.substring(wordStartPos, wordEnd + 1);
            int breakPos = word.indexOf("@");

            if (breakPos != -1) {
                word = word.substring(0, breakPos);
                start++;
            } else if (word.indexOf("&") != -1) {
                int paramNumber = 0;
                int digitEnd;

                for (digitEnd = 1; digitEnd < word.length(); digitEnd++) {
                    char code = word.charAt(digitEnd);
                    if ((code < '0') || (code > '9')) break;
                    paramNumber = 10 * paramNumber + (code - '0');
                }

                String inject = textParams[paramNumber - 1].toString();
                str = str.substring(0, wordStartPos) + inject + str.substring(wordStartPos + digitEnd);

                start += digitEnd;
                len += inject.length();
                word = "";
            } else {
                wordStartPos += word.length();
            }

            int totalWidth = font.stringWidth(word + line.toString());

            if ((totalWidth > width) || (start + line.length() >= len) || (breakPos != -1)) {
                if (breakPos != -1) {
                    if (totalWidth < width) {
                        line.append(word);
                        wordStartPos += (breakPos + 1);
                    }
                    word = "";
                }

                if ((flags & FB_FADE) == 0) {
                    String shown = line.toString().replace('\u00a7', ' ');

                    if (g != null) {
                        if ((flags & FB_BAR) != 0) {
                            g.setColor(outlineColor);
                            drawOutlinedString(shown, g, x, y, anchor);
                        }

                        g.setColor(color);
                        g.drawString(shown, x, y, anchor);
                    }

                    int lineWidth = font.stringWidth(shown);

                    if (lineWidth > maxTextWidth) maxTextWidth = lineWidth;
                }
                start += line.length();

                line.setLength(0);

                y += leading;
                textHeight += leading;

                if (((flags & FB_BOX) != 0) && (textHeight > height)) break;
            }

            line.append(word);
        }

        if ((flags & FB_FADE) != 0) {
            return drawWrappedText(strBuff, g, x, (top - (y >> 1)), anchor, face, style, size, leading, width, height, color, flags & ~FB_FADE, outlineColor, unused);
        }

        if ((flags & FB_BOX) != 0) {
            if (start < len) {
                textScrollPos += (wordStartPos - word.length());
            } else {
                textScrollPos = 0;
            }
        }

        return y;
    }

    public static Image loadImage(String name) {
        Image img;
        String fixed = "/MACH/" + name;

        try {
            img = Image.createImage(fixed);

            imageWidth = img.getWidth();
            imageHeight = img.getHeight();
        } catch (Exception err) {
            img = null;
        }

        return img;
    }

    public static void drawProgressBar(int x, int y, int w, int h, int value, int max, int border, int bar, Graphics g) {
        w -= 4;

        g.setColor(0x00FFFFFF);
        g.fillRect(x, y, w + 4, h);

        g.setColor(border);
        g.drawRect(x, y, w + 3, h - 1);

        int barW = (value * w) / max;

        g.setColor(bar);
        g.fillRect(x + 2, y + 2, barW, (h - 4));
    }

    /**
     * Returns 0..34, where 34 means unmapped, so keyMap needs at least 35 entries. Raw key
     * codes are tested before getGameAction, so they take precedence over game actions.
     */
    public int mapKeyToIndex(int keyCode) {
        if (keyCode == Canvas.KEY_NUM0) return 0;
        if (keyCode == Canvas.KEY_NUM1) return 1;
        if (keyCode == Canvas.KEY_NUM2) return 2;
        if (keyCode == Canvas.KEY_NUM3) return 3;
        if (keyCode == Canvas.KEY_NUM4) return 4;
        if (keyCode == Canvas.KEY_NUM5) return 5;
        if (keyCode == Canvas.KEY_NUM6) return 6;
        if (keyCode == Canvas.KEY_NUM7) return 7;
        if (keyCode == Canvas.KEY_NUM8) return 8;
        if (keyCode == Canvas.KEY_NUM9) return 9;
        if (keyCode == Canvas.KEY_STAR) return 10;
        if (keyCode == Canvas.KEY_POUND) return 11;
        if (keyCode == 32768) return 32;
        if (keyCode == 32769) return 33;
        if (keyCode == -3) return 20;
        if (keyCode == -4) return 21;
        if (keyCode == -1) return 18;
        if (keyCode == -2) return 19;
        if (keyCode == -6) return 15;
        if (keyCode == -7) return 16;
        if (keyCode == -10) return 12;
        if (keyCode == -8) return 14;
        int id = getGameAction(keyCode);

        if (id == Canvas.UP) return 23;
        else if (id == Canvas.DOWN) return 24;
        else if (id == Canvas.LEFT) return 25;
        else if (id == Canvas.RIGHT) return 26;
        else if (id == Canvas.FIRE) return 27;
        else if (id == Canvas.GAME_A) return 28;
        else if (id == Canvas.GAME_B) return 29;
        else if (id == Canvas.GAME_C) return 30;
        else if (id == Canvas.GAME_D) return 31;


        return 34;
    }

    public void keyReleased(int keyCode) {
        int key;
        key = mapKeyToIndex(keyCode);
        key = this.keyMap[key];

        queueRelease(key);

    }


    public void keyPressed(int keyCode) {
        int key = 0;
        int index;

        lastKeyFrame = screenFrame;

        if (lastKeyCode == keyCode) {
            cycleIndex++;
        } else {
            cycleIndex = 1;
        }

        lastKeyCode = keyCode;

        index = mapKeyToIndex(keyCode);


        key = keyMap[index];
        addKeyEvent(key);


    }


    // Records the key in the held mask and in a 16-slot ring buffer.
    public void addKeyEvent(int key) {
        this.heldKeys |= key;
        this.pressQueue[this.keyWriteIndex++] |= key;
        this.keyWriteIndex &= 15;
    }





  // ═══════════════════════════════════════════════════
  // Input
  // ═══════════════════════════════════════════════════
  public void queueRelease(int key)
  {
    // Remove from held
    heldKeys &= -1 - key;
    // Queue for next update
    releaseQueue[keyWriteIndex] |= key;
    keyWriteIndex = keyWriteIndex + 1 & 15;
  }

  public void updateKeyEdges()
  {
    currentKeys = heldKeys;
    actionPressed = currentKeys & (currentKeys ^ previousKeys);
    previousKeys = currentKeys;
  }

  public void consumeKeyQueue()
  {
    // Apply pending release events for the current slot
    queuedKeys &= -1 - releaseQueue[keyReadIndex];
    // Apply pending press events
    queuedKeys |= pressQueue[keyReadIndex];
    // Clear buffer for this slot
    releaseQueue[keyReadIndex] = 0;
    pressQueue[keyReadIndex] = 0;
    // Advance only if there are more pending events
    if (keyReadIndex != keyWriteIndex)
    {
      keyReadIndex = keyReadIndex + 1 & 15;
    }

    currentKeys = queuedKeys;
    actionPressed = currentKeys & (currentKeys ^ previousKeys);
    previousKeys = currentKeys;

  }

  public void resetKeyState()
  {
    keyReadIndex = 0;
    while (keyReadIndex < 16)
    {
      pressQueue[keyReadIndex] = 0;
      releaseQueue[keyReadIndex] = 0;
      keyReadIndex++;
    }

    lastKeyCode = lastKeyFrame = cycleIndex = 0;
    currentKeys = previousKeys = actionPressed = queuedKeys = heldKeys = 0;
    keyWriteIndex = 0;
    keyReadIndex = 15;
  }

  // ═══════════════════════════════════════════════════
  // Settings save (record "S0")
  // ═══════════════════════════════════════════════════
  public void saveSettings()
  {
    // Layout:
    // [0-3] record length [5] sound [6] language [7] controls [8] topDifficulty [9] difficultiesWon
    // [10+i*12] records[i*3..i*3+2], [154+i*3] recordNames[i]
    byte[] buf = new byte[190];
    buf[5] = (byte) sound;
    buf[6] = language;
    buf[7] = controls;
    buf[8] = topDifficulty;
    buf[9] = difficultiesWon;

    for (int i = 0; i < 12; i++)
    {
      intToBytes(records[i * 3], buf, 10 + i * 12);
      intToBytes(records[i * 3 + 1], buf, 14 + i * 12);
      intToBytes(records[i * 3 + 2], buf, 18 + i * 12);
      for (int c = 0; c < 3; c++)
      {
        buf[154 + i * 3 + c] = (byte) recordNames[i][c];
      }
    }
    intToBytes(190, buf, 0);

    // On a failed write, store a zero length so the record is treated as missing
    if (saveRecord("S0", 0, 190, buf) != 190)
    {
      intToBytes(0, buf, 0);
      saveRecord("S0", 0, 4, buf);
    }
  }

  // ═══════════════════════════════════════════════════
  // Settings load (record "S0")
  // ═══════════════════════════════════════════════════
  public void loadSettings()
  {
    if (settingsLoaded == 1)
    {
      return;
    }
    settingsLoaded = 1;

    byte[] buf = loadRecord("S0", 0);
    if (buf != null && bytesToInt(buf, 0) == 190)
    {
      sound = buf[5];
      language = buf[6];
      controls = buf[7];
      topDifficulty = buf[8];
      difficultiesWon = buf[9];
      for (int i = 0; i < 12; i++)
      {
        records[i * 3] = bytesToInt(buf, 10 + i * 12);
        records[i * 3 + 1] = bytesToInt(buf, 14 + i * 12);
        records[i * 3 + 2] = bytesToInt(buf, 18 + i * 12);
        for (int c = 0; c < 3; c++)
        {
          recordNames[i][c] = (char) buf[154 + i * 3 + c];
        }
      }
      firstRun = 0;
    }
    else
    {
      // Defaults
      sound = 1;
      controls = 1;
      topDifficulty = 0;
      difficultiesWon = 0;
      for (int i = 0; i < 12; i++)
      {
        records[i * 3] = i % 4 == 2 ? 0 : 5400;
        records[i * 3 + 1] = i % 8;
        records[i * 3 + 2] = 0;
        for (int c = 0; c < 3; c++)
        {
          // defaultNames has 8 rows, so slots 8 to 11 reuse the first four names.
          recordNames[i][c] = defaultNames[i % 8][c];
        }
      }
      // firstRun is 1 only when the defaults were used and 0 after a successful load.
      firstRun = 1;
    }
    // Name entry starts at 'A'
    for (int i = 0; i < 3; i++)
    {
      playerName[i] = 'A';
    }
  }

  // ═══════════════════════════════════════════════════
  // Slot save (stores the entered name and time for the current level)
  // ═══════════════════════════════════════════════════
  public void saveLevelRecord(int timeMs)
  {
    // currentLevel must be 0 to 11 to index recordNames and records.
    int levelIdx = currentLevel;
    for (int c = 0; c < 3; c++)
    {
      recordNames[levelIdx][c] = playerName[c];
    }
    int slot = levelIdx * 3;
    records[slot] = timeMs;
    records[slot + 1] = playerCar;
    records[slot + 2] = rating;
    saveSettings();
  }

  // ═══════════════════════════════════════════════════
  // Resource release
  // ═══════════════════════════════════════════════════
  public void releaseItemImages()
  {
    for (int i = 0; i < 15; i++)
    {
      itemImages[i] = null;
    }
    System.gc();
  }


  // ─────────────────────────────────────────────────
  // drawItemLabel — draws an item's text into its image
  // ─────────────────────────────────────────────────
  public void drawItemLabel(int stringIdx, Graphics g, int itemIdx, int drawY,
      int width, int textColor)
  {
    drawWrappedText(getText(stringIdx), g, itemImages[itemIdx].getWidth() >> 1, drawY + 1, 17, 0, 0, 0, 24, width, 0, textColor, FB_BAR, 0, 8021367);
  }

  // ─────────────────────────────────────────────────
  // buildItemImage — renders one menu item into an image
  // ─────────────────────────────────────────────────
  public int buildItemImage(Graphics g, int stringIdx, int itemIdx, int y, int sx,
      int totalWidth, int panelWidth)
  {
    if (currentScreen == 7 || currentScreen == 12 || currentScreen == 23)
    {
      totalWidth -= 8;
    }
    // Measure the wrapped text height without drawing
    int textHeight = drawWrappedText(getText(stringIdx), null, screenWidth >> 1, 0, 17, 0, 0, 0, 24, totalWidth, 0, -1, 0, 0, 0) + 1;
    int textOffset = textHeight - textHeight >> 1;

    // Required image width (rounded up to 8 px)
    int width = maxTextWidth + 6 + 7 >> 3 << 3;

    // Unless bit 0 of itemFlags is set, an item is at least half the screen wide; itemFlags is cleared at
    // the end, so the bit covers one item only.
    if ((itemFlags & 1) == 0 && width < screenWidth / 2)
    {
      width = screenWidth / 2;
    }

    itemPositions[itemIdx << 1] = screenWidth - width >> 1;
    itemPositions[(itemIdx << 1) + 1] = y;

    if (currentScreen == 7 || currentScreen == 12 || currentScreen == 23)
    {
      totalWidth = width;
      width += 4;
    }

    // itemImages holds 15 entries, so itemIdx must stay in 0 to 14.
    itemImages[itemIdx] = Image.createImage(width, textHeight);
    Graphics ig = itemImages[itemIdx].getGraphics();
    ig.setColor(8021367);
    ig.fillRect(0, 0, itemImages[itemIdx].getWidth(), itemImages[itemIdx].getHeight());
    ig.fillRect(0, 0, itemImages[itemIdx].getWidth(), itemImages[itemIdx].getHeight());
    drawItemLabel(stringIdx, ig, itemIdx, textOffset, totalWidth, 15656940);
    itemSizes[itemIdx << 1] = width;
    itemSizes[(itemIdx << 1) + 1] = textHeight;

    itemFlags = 0;

    return textHeight;
  }

  // ─────────────────────────────────────────────────
  // paintItem — render one item on screen
  // ─────────────────────────────────────────────────
  public void paintItem(int itemIdx)
  {
    if (nextScreen == 0 && phaseFrame >= 0)
    {
      return;
    }

    int itemX = itemPositions[itemIdx << 1];
    int itemY = itemPositions[(itemIdx << 1) + 1];
    int stripH = itemSizes[(itemIdx << 1) + 1];

    if ((screenFlags & 0x1000) != 0)
    {
      int stripY = itemY - 4 + scrollOffset;
      if (24 > stripH)
      {
        stripH = 24;
      }
      stripH += 2;
      graphics.setColor(8021367);
      graphics.fillRect(0, stripY, screenWidth, stripH);
      graphics.setColor(-1);
      graphics.drawLine(0, stripY - 1, screenWidth, stripY - 1);
      graphics.drawLine(0, stripY + stripH, screenWidth, stripY + stripH);
      itemY = stripY + (stripH - itemSizes[(itemIdx << 1) + 1] >> 1) - scrollOffset;
    }

    if (screenPhase == 1)
    {
      if (currentScreen != 22)
      {
        graphics.setColor(15656940);
        graphics.drawLine(0, itemY - 1 - 2 + scrollOffset, screenWidth,
            itemY - 1 - 2 + scrollOffset);
        graphics.setColor(8021367);
        graphics.fillRect(0, itemY - 2 + scrollOffset, screenWidth,
            itemSizes[(itemIdx << 1) + 1] + 2);
        graphics.setColor(11908815);
        graphics.drawLine(0, itemY + itemSizes[(itemIdx << 1) + 1] + scrollOffset,
            screenWidth, itemY + itemSizes[(itemIdx << 1) + 1] + scrollOffset);

        for (int i = 0; i < 4; i++)
        {
          drawSprite((i >> 1)
              * (screenWidth - 32) + i % 2 * 16,
              itemY + itemSizes[(itemIdx << 1) + 1] + scrollOffset, 1572872, graphics, bufferGraphics);
        }
      }

      graphics.drawImage(itemImages[itemIdx], itemX, itemY + scrollOffset, 0);

      int boxSprite;
      int capWidth;
      if ((screenFlags & 4) != 0
          && ((screenFlags & 0x10) == 0 || itemIdx != 0 || (screenFlags & 4) == 0)
          && (currentScreen != 10 || previousScreen == 4))
      {
        drawSprite(0, itemY - 2 + scrollOffset, 1572866, graphics, bufferGraphics);
        drawSprite(2 + (indicatorCount - 1) * 5, itemY - 2 + scrollOffset, 1572868, graphics, bufferGraphics);
        int boxX = 2;
        // One box every 5 px; the first optionCount boxes use a different sprite.
        for (int i = 0; i < indicatorCount; i++)
        {
          drawSprite(boxX, itemY - 2 + scrollOffset, 1572867, graphics, bufferGraphics);
          if (i < optionCount)
          {
            boxSprite = 1572869;
          }
          else
          {
            boxSprite = 1572871;
          }
          drawSprite(boxX, itemY - 2 + scrollOffset, boxSprite, graphics, bufferGraphics);
          boxX += 5;
        }

        boxSprite = 1572870;
        drawSprite(2 + cursor * 5, itemY - 2 + scrollOffset, boxSprite, graphics, bufferGraphics);
      }
      else if (currentScreen != 22)
      {
        for (int i = 0; i < 3; i++)
        {
          capWidth = getFrameWidth(1572866 + i - 1);
          drawSprite(i * capWidth, itemY - 2 + scrollOffset, 1572866 + i, graphics, bufferGraphics);
        }
      }
    }

    if (screenPhase == 1
        && itemY + scrollOffset + itemSizes[(itemIdx << 1) + 1]
        > screenHeight - 26)
    {
      scrollable = true;
    }

    itemScreenPos[itemIdx << 1] = itemX;
    itemScreenPos[(itemIdx << 1) + 1] = itemY;

    if ((screenFlags & 0x1000) != 0)
    {
      int iconY = itemY - 2 + scrollOffset + (stripH - 24 >> 1);
      int iconX = 19;

      if ((screenFlags & 0x10) != 0 && itemIdx == 0)
      {
        return;
      }

      int iconSprite = iconSpriteBase
          + (order[itemIdx - 1] + playerCar) % 8;
      int offset;

      if (order[itemIdx - 1] == 0)
      {
        // phaseFrame >> 2 & 1 toggles every 4 frames, giving a 1 px bob; the result pane cursor uses the
        // same trick.
        offset = iconX - 9 + (phaseFrame >> 2 & 1);
        int half = getFrameHeight(iconSprite) >> 1;
        drawSprite(offset, iconY + half, 1572864, graphics, bufferGraphics);
      }

      offset = iconY + getAnchorY(iconSprite);
      drawSprite(iconX, offset, iconSprite, graphics, bufferGraphics);
    }
  }

  // ─────────────────────────────────────────────────
  // paintMenu — build, render and navigate a complete menu
  // ─────────────────────────────────────────────────
  public int paintMenu(Graphics g, int[] menuData, int menuDataOffset,
      int count, int itemIdx)
  {
    int selected = 128;

    // Phase 0: build item images, one per call
    if (contentReady == 0)
    {
      // phaseFrame 0 marks the first frame of a menu, so all item state is reset only then.
      if (phaseFrame == 0)
      {
        for (int i = 0; i < 15; i++)
        {
          itemImages[i] = null;
        }
        itemCount = 0;
        enabledMask = 0;
        scrollable = false;
        System.gc();
        if ((screenFlags & 1) != 0)
        {
          menuTop = 31;
        }
        else
        {
          menuTop = 4;
        }
      }

      // Compute Y position for current item
      int drawY = menuTop + 6;
      if (itemCount != 0)
      {
        int prevIdx = 1 + (itemCount - 1 << 1);
        drawY = itemPositions[prevIdx] + itemSizes[prevIdx]
            + 10;
      }

      // Mark enabled
      if (menuData[itemCount + menuDataOffset] >= 0)
      {
        enabledMask |= 1 << itemCount;
      }

      int evenItemX = screenWidth - 10 - 10;
      if (pendingItemY != -1 && count == 1)
      {
        drawY = pendingItemY;
        pendingItemY = -1;
      }

      buildItemImage(g,
          menuData[itemCount + menuDataOffset], itemCount, drawY,
          itemIdx,
          evenItemX, screenWidth);
      itemCount++;

      if (itemCount != count)
      {
        return selected;
      }

      contentReady = 1;

      int cursorLineHeight = currentScreen;
      if ((screenFlags & 0x10) != 0)
      {
        enabledMask &= -2;
        // menuMemory is indexed by currentScreen and has 32 entries, so currentScreen must stay below
        // 32.
        if (menuMemory[cursorLineHeight] == 0)
        {
          menuMemory[cursorLineHeight] = 1;
        }
      }

      // Center items vertically when bit 5 is set
      if ((screenFlags & 0x20) != 0)
      {
        int availH = screenHeight - 26 - 5;
        int lastIdx = 1 + (itemCount - 1 << 1);
        if (itemPositions[lastIdx] + itemSizes[lastIdx] < availH)
        {
          int startIdx = 0;
          if ((screenFlags & 0x10) != 0)
          {
            startIdx++;
          }
          int spare = availH - (itemPositions[lastIdx] + itemSizes[lastIdx]);
          for (int i = startIdx; i < itemCount; i++)
          {
            itemPositions[1 + (i << 1)] += spare >> 1;
          }
        }
      }

      selectedItem = menuMemory[currentScreen];
      scrollOffset = 0;
      scrollTarget = 0;
    }

    // Phase 1: Render
    if (screenPhase == 1)
    {
      if ((screenFlags & 0x40) == 0)
      {
        scrollTarget = 0;
        int targetIdx = 1 + (selectedItem << 1);
        int target = itemPositions[targetIdx] + itemSizes[targetIdx];

        if (target > screenHeight - 26 - 5)
        {
          scrollTarget = screenHeight - 26 - 5 - target;
        }
      }

      int diff = scrollOffset - scrollTarget;
      if (diff != 0)
      {
        scrollOffset -= diff >> 1;
      }

      for (int i = 0; i < itemCount; i++)
      {
        paintItem(i);
      }

      // Scroll indicators
      if (scrollable)
      {
        int indX = screenWidth - 5;
        int indSprite = 1638407;
        drawSprite(indX,
            menuTop + 5
                + 10, indSprite,
            g, bufferGraphics);
        drawSprite(indX,
            screenHeight - 26 - 5
                - 10, indSprite + 1,
            g, bufferGraphics);
      }
    }

    // Selection mode
    if ((screenFlags & 0x40) == 0)
    {
      int dir = 0;
      if ((actionPressed & 0x80) != 0)
      {
        return -1;
      }
      if ((actionPressed & 8) != 0)
      {
        dir++;
      }
      else if ((actionPressed & 4) != 0)
      {
        dir--;
      }
      else if ((actionPressed & 0x10) != 0)
      {
        return selectedItem;
      }

      // Steps at most count times looking for an enabled item; with no direction key selectedItem is
      // left as it was.
      for (int i = 0; i < count; i++)
      {
        selectedItem += dir;
        if (selectedItem < 0)
        {
          selectedItem = count - 1;
        }
        else if (selectedItem == count)
        {
          selectedItem = 0;
        }
        if ((enabledMask & 1 << selectedItem) != 0)
        {
          break;
        }
      }
      return selectedItem | 0x80;
    }

    // Scroll mode
    if (scrollable || itemCount > 1)
    {
      if ((actionPressed & 4) != 0)
      {
        scrollTarget += 8;
      }
      else if ((actionPressed & 8) != 0)
      {
        scrollTarget -= 8;
      }
      else if ((currentKeys & 4) != 0)
      {
        scrollTarget += 2;
      }
      else if ((currentKeys & 8) != 0)
      {
        scrollTarget -= 2;
      }
    }

    if ((actionPressed & 0x80) != 0)
    {
      return -1;
    }
    if ((actionPressed & 0x10) != 0)
    {
      return 1;
    }

    int lastIdx = (itemCount - 1 << 1) + 1;
    if (scrollTarget + itemPositions[lastIdx]
        + itemSizes[lastIdx] + 10 + 5
        < screenHeight - 26)
    {
      scrollTarget = screenHeight - 26 - 5 - itemPositions[lastIdx]
          - itemSizes[lastIdx] - 10;
    }

    // scrollTarget stays at or below 0, so content never scrolls down past its starting position.
    if (scrollTarget > 0)
    {
      scrollTarget = 0;
    }

    return selected;
  }

  // ─────────────────────────────────────────────────
  // handleTextInput — name entry
  // Returns: 0=continue, 1=confirmed, -1=cancelled, 128=pending
  // ─────────────────────────────────────────────────
  public int handleTextInput(char[] initialText, int length)
  {
    String charSet = null;

    if (firstFrame == 1)
    {
      // First call: initialise
      lastInputFrame = 0;
      cursorPos = 0;
      inputText = new StringBuffer().append(initialText);

      // The current key map is saved in savedKeyMap and replaced by textKeyMap while editing; both
      // confirm and cancel restore it.
      if (keyMap != textKeyMap)
      {
        resetKeyState();
        savedKeyMap = keyMap;
        keyMap = textKeyMap;
      }
      return 0;
    }

    StringBuffer letters;
    if (actionPressed != 0)
    {
      lastInputFrame = phaseFrame;

      if (lastKeyCode >= Canvas.KEY_NUM0 && lastKeyCode <= Canvas.KEY_NUM9)
      {
        // Number keys: cycle through the letters of that key
        letters = getText(lastKeyCode - Canvas.KEY_NUM0 + 327688);

        // Pressing a different number key first moves to the next position, except on the very
        // first key, where lastDigitKey is still 0.
        if (lastDigitKey != lastKeyCode)
        {
          if (lastDigitKey != 0 && cursorPos < length - 1)
          {
            cursorPos++;
          }
          cycleIndex = 0;
          lastDigitKey = lastKeyCode;
        }

        inputText.setCharAt(cursorPos, letters.charAt(cycleIndex % letters.length()));
        return 0;
      }

      // Non-number: move cursor or scroll char set
      lastDigitKey = 0;

      if ((actionPressed & 0x80) != 0)
      {
        resetKeyState();
        keyMap = savedKeyMap;
        return -1; // cancelled
      }
      if ((actionPressed & 0x10) != 0)
      {
        resetKeyState();
        keyMap = savedKeyMap;
        return 1; // confirmed
      }

      if (cursorPos > 0 && (actionPressed & 1) != 0)
      {
        cursorPos--;
      }
      if (cursorPos < length - 1 && (actionPressed & 2) != 0)
      {
        cursorPos++;
      }
      if ((actionPressed & 0xc) != 0)
      {
        // Up/down cycles through the character set
        charSet = getText(327687).toString();
        int pos = charSet.indexOf(inputText.charAt(cursorPos)) + 1;
        if (actionPressed == 4)
        {
          pos -= 2;
        }
        if (pos >= charSet.length())
        {
          pos = 0;
        }
        if (pos < 0)
        {
          pos = charSet.length() - 1;
        }
        inputText.setCharAt(cursorPos, charSet.charAt(pos));
        return 0;
      }
    }
    else if (phaseFrame - lastInputFrame > 15
        && cursorPos < length - 1 && lastDigitKey != 0)
    {
      // Auto-advance after 15 frames idle
      lastDigitKey = 0;
      cycleIndex = 0;
      cursorPos++;
    }

    return 128; // still editing
  }

  // ─────────────────────────────────────────────────
  // buildLevelTitle — builds the level title text
  // ─────────────────────────────────────────────────
  public void buildLevelTitle(int level)
  {
    int kindText = 327700;
    // number is level % 4, so 0 to 3 before the adjustments below.
    int number = level % 4;
    int themeText = 327715 + theme;

    if (number == 0)
    {
      kindText = 327721;
      number = 0;
    }

    if (number == 2)
    {
      themeText = 327720;
      kindText = 327722;
      if (theme == 0)
      {
        number--;
      }
      else if (theme == 1)
      {
        kindText++;
        number = 0;
      }
      // After a number of 2, theme is always set to 3.
      theme = 3;
    }

    if (kindText == 327700 && number > 2)
    {
      number--;
    }

    if (number == 0)
    {
      textParams[0] = new StringBuffer().append(getText(themeText))
          .append(" - ").append(getText(kindText));
    }
    else
    {
      textParams[0] = new StringBuffer().append(getText(themeText))
          .append(" - ").append(getText(kindText)).append(" ")
          .append(number).append(" ");
    }
  }

  // ─────────────────────────────────────────────────
  // drawResultPane — result pane with portrait, time and rating flag
  // ─────────────────────────────────────────────────
  public void drawResultPane(int time, int car, int ratingFlag, int y,
      int hasCursor, int img)
  {
    int nameX = screenWidth - 21 - 40 - 24 >> 1;
    int paneH = 32;
    int paneShift = 0;

    if (img == -1)
    {
      paneH = 27;
      paneShift = -2;
    }

    graphics.setColor(8021367);
    graphics.fillRect(0, y - paneShift, screenWidth, paneH);
    graphics.setColor(-1);
    graphics.drawLine(0, y - 1 - paneShift, screenWidth, y - 1 - paneShift);
    graphics.drawLine(0, y + paneH - paneShift, screenWidth, y + paneH - paneShift);

    if (img != -1)
    {
      nameX = 5;
      graphics.drawImage(itemImages[img],
          nameX + 21,
          y + (paneH - itemSizes[(img << 1) + 1] >> 1), 0);
    }

    if (hasCursor == 1)
    {
      drawSprite(nameX - 10 - 9 + (phaseFrame >> 2 & 1), y - getAnchorY(1572873 + car)
          + (getFrameHeight(1572873 + car) >> 1), 1572864, graphics, bufferGraphics);
    }

    drawSprite(nameX - 10, y, 1572873 + car, graphics, bufferGraphics);

    if (resultTime != -1)
    {
      int labelX = screenWidth - 8 - 68;
      int labelY = y + (-getAnchorY(1572873 + car)
          + (getFrameHeight(1572873 + car) >> 1) - 7);

      if ((raceFlags & 6) != 0)
      {
        drawSprite(labelX, labelY, 1572899, graphics, bufferGraphics);
        labelX += 68;
        labelY += 2;
        nameX = drawTime(time, labelX, labelY);
      }
      else
      {
        labelX += 68;
        labelY += 2;
        labelX -= 8;
        // Two-digit display: time must be 0 to 99, e.g. 47 draws 7 and then 4 to its left.
        drawSprite(labelX, labelY, 1572884 + time % 10, graphics, bufferGraphics);
        labelX -= 8;
        drawSprite(labelX, labelY, 1572884 + time / 10, graphics, bufferGraphics);
        labelX -= 16;
        labelY += 5;

        if ((raceFlags & 16) != 0)
        {
          drawSprite(labelX, labelY, 1638409, graphics, bufferGraphics);
        }
        else
        {
          graphics.setColor(255);
          drawMarker(labelX, labelY, 6, 0);
        }
        nameX = screenWidth - 8;
        nameX -= 64;
      }
    }

    if (currentScreen != 21 && previousScreen != 19)
    {
      int flagX = (26 + itemSizes[img << 1] + nameX - 8 >> 1) - 10;
      flagX--;
      drawSprite(flagX, y + 16 - 10, 1638402 + ratingFlag, graphics, bufferGraphics);
    }
  }

  // ─────────────────────────────────────────────────
  // drawTime — draws a time value as digit sprites from right to left,
  // returns the leftmost x
  // ─────────────────────────────────────────────────
  public int drawTime(int tenths, int x, int y)
  {
    int tenthDigit = tenths % 10;
    int seconds = tenths / 10;
    if (tenthDigit > 10)
    {
      tenthDigit /= 10;
    }
    int secondOfMinute = seconds % 60;
    int secondUnits = secondOfMinute % 10;
    int secondTens = secondOfMinute / 10;
    int minutes = seconds / 60;
    int minuteUnits = minutes % 10;
    // E.g. 754 tenths give tenth digit 4 and 75 seconds, that is 1 minute 15, drawn as 01:15:4 followed by the
    // base digit sprite.
    int minuteTens = minutes / 10;
    // Clamp to all nines when the value does not fit
    if (minutes / 100 != 0)
    {
      minuteTens = 9;
      minuteUnits = 9;
      secondTens = 9;
      secondUnits = 9;
      tenthDigit = 9;
    }
    int digitW = 8;
    x -= digitW;
    drawSprite(x, y, 1572884, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572884 + tenthDigit, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572894, graphics, bufferGraphics);  // separator
    x -= digitW;
    drawSprite(x, y, 1572884 + secondUnits, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572884 + secondTens, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572894, graphics, bufferGraphics);  // separator
    x -= digitW;
    drawSprite(x, y, 1572884 + minuteUnits, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572884 + minuteTens, graphics, bufferGraphics);
    return x;
  }

  public void initialize(GameScreen c)
  {
    this.menuMemory = new int[32];
    this.itemPositions = new int[30];
    this.itemScreenPos = new int[30];
    this.itemSizes = new int[30];
    this.itemImages = new Image[15];
    this.records = new int[36];
    this.recordNames = new char[12][3];
    this.playerName = new char[3];
    this.results = new int[24];
    this.raceCars = new int[4];
    this.startingOrder = new int[8];
    this.championshipPoints = new int[8];
    this.order = new int[8];
    this.random = new Lcg();
    this.random.setSeed(System.currentTimeMillis());

    // loadSettings fills records, recordNames and playerName, so those arrays must be allocated
    // above this call.
    this.loadSettings();
    this.screenFlagTable = new int[32];
    InputStream is = openResource("D0");
    // D0 holds 32 ints for screenFlagTable followed by 12 for levelFlags, read in that order.
    skipBytes(is, 0);
    readInts(is, this.screenFlagTable, 0, 32);
    this.levelFlags = new int[12];
    readInts(is, this.levelFlags, 0, 12);
    closeStream(is);
  }

    // Runs one frame of the screen state machine: reads input, draws the current screen and switches screens.
    public void updateScreen() {
        // firstFrame is cleared every frame and set only in the screenFrame 0 block below. Screen
        // branches test it for their one-time setup.
        firstFrame = 0;
        keyMap = menuKeyMap;
        delay = 40L;
        // A reset restarts the current screen in the entry phase with phaseFrame 0.
        if (screenFrame == 0) {
            selectTextSet(language);
            phaseFrame = 0;
            contentReady = 0;
            screenPhase = 0;
            firstFrame = 1;
        }
        // screenPhase 0 is the entry phase, and screenFlags is reloaded from screenFlagTable for the current
        // screen on every frame of it. The screen turns active (screenPhase 1) only after its setup
        // sets contentReady to 1 and more than one frame has passed. A key press or bit 0x80 skips
        // that wait. A screen that holds contentReady at 0, as screen 10 does while building its text,
        // stays in entry.
        if (screenPhase == 0) {
            if (screenFlags == 1024) {
                screenFlags = 0;
            }
            screenFlags = screenFlagTable[currentScreen];
            if (contentReady == 1 && (phaseFrame > 1 || actionPressed != 0 || (screenFlags & 0x80) != 0)) {
                resetKeyState();
                screenPhase = 1;
                actionPressed = 0;
            }
        } else if (screenPhase == 2 && (phaseFrame == 1 || actionPressed != 0 || (screenFlags & 0x100) != 0)) {
            phaseFrame = 1;
            actionPressed = 0;
        }
        // Unless screenFlags has bit 0x200 or 0x800, the bottom 26 pixels stay outside the drawing
        // area.
        int clipHeight = screenHeight;
        if ((screenFlags & 0xa00) == 0) {
            clipHeight = screenHeight - 26;
        }
        setSpriteClip(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        if (currentScreen != 1 && currentScreen != 29 && currentScreen != 27 && currentScreen != 26 && currentScreen != 17) {
            setSpriteClip(0, 0, screenWidth, screenHeight - 26);
            graphics.setClip(0, 0, screenWidth, screenHeight - 26);
            graphics.setColor(2427917);
            graphics.fillRect(0, 0, screenWidth, clipHeight);
        }
        if ((screenFlags & 2) != 0) {
            drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 1703936, graphics, bufferGraphics);
        }
        setSpriteClip(0, 0, screenWidth, clipHeight);
        graphics.setClip(0, 0, screenWidth, clipHeight);
        // Bit 0x800 clips from the top. Otherwise drawing starts at menuTop - 4, which leaves
        // the area above untouched.
        if ((screenFlags & 0x800) != 0) {
            int areaHeight = screenHeight;
            if ((screenFlags & 0x200) == 0) {
                areaHeight -= 26;
            }
            graphics.setClip(0, 0, screenWidth, areaHeight);
            setSpriteClip(0, 0, screenWidth, areaHeight);
        } else {
            int areaHeight = screenHeight - (menuTop - 4);
            if ((screenFlags & 0x200) == 0) {
                areaHeight -= 26;
            }
            graphics.setClip(0, menuTop - 4, screenWidth, areaHeight);
            setSpriteClip(0, menuTop - 4, screenWidth, areaHeight);
        }
        if (currentScreen == 26) {
            if (phaseFrame == 0) {
                ensureImage(30);
            } else if (phaseFrame == 2) {
                ensureImage(28);
            } else if (phaseFrame == 4) {
                nextScreen = 1;
            }
        } else if (currentScreen == 1) {
            if (splashStep == 3) {
                if (splashStep != 3) {
                    splashStep = 0;
                }
                nextScreen = 13;
                ensureImage(29);
                // firstRun 0 skips screen 13 and goes straight to 15.
                if (firstRun == 0) {
                    unloadText(1);
                    selectTextSet(language);
                    nextScreen = 15;
                }
            } else if (phaseFrame == 1 && splashStep == 1) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                Image image = loadImage("D.png");
                if (image != null) {
                    graphics.drawImage(image, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                stepStartMillis = System.currentTimeMillis();
            } else if (phaseFrame == 1 && screenPhase == 0 && splashStep != 1) {
                setSoftLabels(null, null);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawSprite(screenWidth >> 1, screenHeight >> 1, splashSprites[splashStep], graphics, bufferGraphics);
                stepStartMillis = System.currentTimeMillis();
            } else if (phaseFrame > 0 && System.currentTimeMillis() - stepStartMillis >= splashDurations[splashStep]) {
                splashStep++;
                phaseFrame = 0;
            }
        } else if (currentScreen == 2) {
            if (firstFrame == 1) {
                setSoftLabels(null, null);
            }
            musicPart = 0;
            drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 1900544, graphics, bufferGraphics);
            drawSprite(screenWidth >> 1, 4, 1835008, graphics, bufferGraphics);
            drawWrappedText(getText(7), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0, 24,
                    screenWidth - 8, 0, 15656940, FB_BAR, 0, 0);
            if (actionPressed != 0) {
                returnScreen = 3;
                nextScreen = 27;
            }
        } else if (currentScreen == 13) {
            if (firstFrame == 1) {
                cursor = language;
                loadLanguageNames();
                for (int line = 2; line < 7; line++) {
                    textParams[line] = new StringBuffer().append(texts[0][line - 2]);
                }
                // textParams[1] mirrors the option under the cursor. Options sit at textParams[2..6], so
                // cursor must stay in 0..4.
                textParams[1] = textParams[cursor + 2];
                if (previousScreen == 5) {
                    setSoftLabels(getText(2), getText(3));
                } else {
                    setSoftLabels(getText(2), null);
                }
                textParams[0] = new StringBuffer().append(getText(15));
                lastItem = cursor;
                optionCount = 5;
                indicatorCount = 5;
            }
            if (cursor != lastItem) {
                textParams[1] = textParams[cursor + 2];
                buildItemImage(graphics, 27, 1, itemPositions[3], 1, screenWidth - 10, screenWidth);
                lastItem = cursor;
            }
            menuResult = paintMenu(graphics, getMenuList(24), 0, 2, 1);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 4;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % 5;
            }
            if (menuResult == -1 && previousScreen == 5) {
                unloadText(1);
                nextScreen = 5;
            } else if ((menuResult & 0x80) == 0) {
                unloadText(1);
                language = (byte) cursor;
                selectTextSet(language);
                if (previousScreen == 5) {
                    nextScreen = 5;
                } else {
                    nextScreen = 15;
                }
                saveSettings();
            }
        } else if (currentScreen == 14) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), getText(3));
                indicatorCount = optionCount = getMenuList(5).length;
                lastItem = -1;
                cursor = controls;
                contentReady = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 18 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1, screenWidth - 10,
                        screenWidth);
            }
            paintItem(0);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % optionCount;
            } else if (actionPressed == 16) {
                // controls keeps the selection for the next visit.
                controls = (byte) cursor;
                saveSettings();
                nextScreen = previousScreen;
            } else if (actionPressed == 128) {
                nextScreen = previousScreen;
            }
        } else if (currentScreen == 15) {
            if (firstFrame == 1) {
                if (previousScreen != 5 && previousScreen != 18) {
                    setSoftLabels(getText(2), null);
                } else {
                    setSoftLabels(getText(2), getText(3));
                }
                // sound and cursor are stored inverted: sound 1 shows as cursor 0 and the
                // reverse.
                cursor = (sound + 1) % 2;
                textParams[0] = new StringBuffer().append(getText(17));
                lastItem = cursor;
                textParams[1] = new StringBuffer().append(getText(4 + cursor));
                indicatorCount = optionCount = getMenuList(4).length;
            }
            if (cursor != lastItem) {
                textParams[1] = new StringBuffer().append(getText(4 + cursor));
                buildItemImage(graphics, 27, 1, itemPositions[3], 1, screenWidth - 10, screenWidth);
                lastItem = cursor;
            }
            menuResult = paintMenu(graphics, getMenuList(24), 0, 2, 1);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[3] + (itemSizes[3] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = 1;
                }
            }
            if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % 2;
            }
            if (menuResult == -1) {
                if (previousScreen == 5 || previousScreen == 18) {
                    nextScreen = previousScreen;
                }
            } else if ((menuResult & 0x80) == 0) {
                sound = (cursor + 1) % 2;
                if (previousScreen != 5 && previousScreen != 18) {
                    stopTrack(false);
                    loadTrack(0);
                    nextScreen = 2;
                } else {
                    nextScreen = previousScreen;
                }
                saveSettings();
            }
        } else if (currentScreen == 27) {
            if (phaseFrame == 0) {
                ensureText(5);
                musicPart = -1;
                unloadImage(30);
                unloadImage(29);
            } else if (phaseFrame == 1) {
                stopTrack(false);
            } else if (phaseFrame == 2) {
                loadTrack(-1);
            } else if (phaseFrame == 3) {
                ensureImage(0);
            } else if (phaseFrame == 4) {
                ensureImage(16);
            } else if (phaseFrame == 5) {
                ensureImage(27);
            } else if (phaseFrame == 6) {
                ensureImage(24);
            } else if (phaseFrame == 7) {
                ensureImage(26);
            } else if (phaseFrame == 9) {
                ensureImage(2);
            } else if (phaseFrame == 10) {
                ensureImage(4);
            } else if (phaseFrame == 11) {
                ensureImage(6);
            } else if (phaseFrame == 12) {
                ensureImage(8);
            } else if (phaseFrame == 13) {
                ensureImage(10);
            } else if (phaseFrame == 14) {
                ensureImage(12);
            } else if (phaseFrame == 15) {
                ensureImage(14);
            } else if (phaseFrame == 16) {
                ensureImage(25);
            } else if (phaseFrame == 17) {
                ensureImage(21);
            } else if (phaseFrame == 18) {
                musicPart = -1;
            } else if (phaseFrame == 19) {
                // Step 19 enters returnScreen by setting currentScreen and nextScreen together.
                // That skips the leave phase and leaves previousScreen unchanged.
                currentScreen = nextScreen = returnScreen;
            }
            showLoading = 1;
        } else if (currentScreen == 3) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), null);
                cheatProgress = 0;
                indicatorCount = optionCount = getMenuList(0).length;
                lastItem = -1;
                cursor = 0;
                contentReady = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, getMenuList(0)[cursor], 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1,
                        screenWidth - 10, screenWidth);
            }
            paintItem(0);
            // Key sequence that unlocks all levels.
            if (actionPressed != 0) {
                if (lastKeyCode == cheatCodes[cheatProgress]) {
                    cheatProgress++;
                    if (cheatProgress == 8) {
                        topDifficulty = 2;
                        difficultiesWon = 3;
                        saveSettings();
                        cheatProgress = 0;
                    }
                } else {
                    cheatProgress = 0;
                }
            }
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % optionCount;
            } else if (actionPressed == 16) {
                nextScreen = 4 + cursor;
                if (cursor == 3) {
                    page = 11;
                } else if (cursor == 0 && firstRun != 0) {
                    ensureText(1);
                    page = 7;
                    nextScreen = 12;
                } else if (cursor == 4) {
                    textParams[0] = getText(25);
                    nextScreen = 16;
                    returnScreen = -1;
                }
            }
        } else if (currentScreen == 4) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), getText(3));
                indicatorCount = optionCount = getMenuList(1).length;
                lastItem = -1;
                cursor = 0;
                contentReady = 1;
                raceFlags = 0;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 327680 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1,
                        screenWidth - 10, screenWidth);
            }
            paintItem(0);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1),
                        1572864, graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % optionCount;
            } else if (actionPressed == 16) {
                nextScreen = 8 + cursor;
            } else if (actionPressed == 128) {
                nextScreen = 3;
            }
        } else if (currentScreen == 16) {
            if (firstFrame == 1) {
                setSoftLabels(getText(4), getText(5));
                menuMemory[currentScreen] = 0;
                pendingItemY = (screenHeight - 26 >> 1) - 12 + 25 + 12;
            }
            menuResult = paintMenu(graphics, getMenuList(24), 0, 1, 1);
            if (menuResult == -1) {
                nextScreen = previousScreen;
            } else if (menuResult == 0) {
                // Confirming after screen 18 drops the running level: bit 1 of raceFlags is cleared
                // and assets are released first.
                if (previousScreen == 18) {
                    raceFlags &= ~1;
                    releaseRace();
                    setSoftLabels(null, null);
                }
                // returnScreen -1 marks a request to quit, set by main menu item 4 and screen 18
                // item 1, and leads to screen 29. Any other value goes back through screen 27,
                // whose last step enters returnScreen. Setting currentScreen too makes the switch
                // immediate.
                if (returnScreen == -1) {
                    nextScreen = 29;
                    currentScreen = 29;
                } else {
                    if (returnScreen == 3) {
                        resultTime = 0;
                    }
                    resetKeyState();
                    nextScreen = 27;
                    currentScreen = 27;
                }
            }
        } else if (currentScreen == 20) {
            if (phaseFrame == 0) {
                if (previousScreen == 19) {
                    setSoftLabels(getText(2), getText(3));
                } else {
                    setSoftLabels(getText(2), null);
                }
            }
            menuResult = handleTextInput(playerName, 3);
            if ((menuResult & 0x80) == 0) {
                if ((screenFlags & 1) != 0) {
                    menuTop = 31;
                } else {
                    menuTop = 6;
                }
                if (resultTime != -1) {
                    buildItemImage(graphics, 327713, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12 + 1, 1,
                            screenWidth - 10, screenWidth);
                } else {
                    buildItemImage(graphics, 327719, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12 + 1, 1,
                            screenWidth - 10, screenWidth);
                }
                itemFlags |= 1;
                int textY = itemPositions[1] + itemSizes[1] + 10;
                if (resultTime != -1) {
                    textY = ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - itemSizes[1] >> 1) + 25;
                }
                textParams[1] = inputText;
                buildItemImage(graphics, 27, 1, textY, 1, screenWidth - 10, screenWidth);
                itemPositions[2] = 29;
                contentReady = 1;
            }
            paintItem(0);
            drawResultPane(results[playerRow * 3 + 1], results[playerRow * 3], rating,
                    ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - itemSizes[1] >> 1) + 25, 0, 1);
            // Blinking underline under the character being edited.
            if (screenPhase == 1 && (phaseFrame & 2) == 2) {
                font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                graphics.setFont(font);
                int textWidth = font.stringWidth(inputText.toString());
                int caretOffset = font.stringWidth(inputText.toString().substring(0, cursorPos));
                int boxHeight = itemSizes[3];
                if (boxHeight < 23) {
                    boxHeight = 23;
                }
                boxHeight += 2;
                int caretY = ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - itemSizes[1] >> 1) + 25
                        + (boxHeight - itemSizes[3] >> 1);
                int caretX = caretOffset + (itemPositions[2] - 1 + (itemSizes[2] - textWidth >> 1));
                graphics.setColor(-1);
                graphics.fillRect(caretX - 3, caretY + 1 + itemSizes[3],
                        font.stringWidth(inputText.toString().substring(cursorPos, cursorPos + 1)) + 2, 2);
            }
            if (menuResult == 1) {
                for (int index = 0; index < 3; index++) {
                    playerName[index] = inputText.charAt(index);
                }
                // resultTime -1 means the name was asked before a championship; screen 19 sets it.
                // championshipRace -1 marks a new one: standings are cleared, and championshipRace becomes 0 for
                // the first race. Otherwise the name belongs to a record and is saved with the
                // value in resultTime.
                if (resultTime == -1) {
                    if (championshipRace == -1) {
                        for (int slot = 0; slot < 8; slot++) {
                            championshipPoints[slot] = 0;
                            order[slot] = slot;
                        }
                    }
                    championshipRace++;
                    nextScreen = 24;
                } else {
                    saveLevelRecord(resultTime);
                    if ((raceFlags & 3) != 0) {
                        nextScreen = 21;
                    } else {
                        nextScreen = 10;
                    }
                }
            } else if (menuResult == -1 && previousScreen == 19) {
                nextScreen = 19;
            }
        } else if (currentScreen == 28) {
            // topDifficulty, the top open difficulty, ranges 0..2. A step to 3 is folded back, and
            // topReached 1 records that the top was already reached.
            if (topDifficulty == 3) {
                topDifficulty = 2;
                topReached = 1;
            }
            saveSettings();
            textParams[0] = new StringBuffer();
            if (topReached == 0) {
                textParams[0].append(getText(327709)).append("@").append(getText(327712));
                page = 24;
                nextScreen = 23;
            } else {
                nextScreen = 17;
            }
        } else if (currentScreen == 29) {
            if (firstFrame == 1) {
                setSoftLabels(null, null);
                stepStartMillis = System.currentTimeMillis();
                splashStep = 0;
                graphics.setClip(0, 0, screenWidth, screenHeight - 26);
                setSpriteClip(0, 0, screenWidth, screenHeight - 26);
                graphics.setColor(2427917);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 26);
                drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 1900544, graphics, bufferGraphics);
                drawSprite(screenWidth >> 1, 4, 1835008, graphics, bufferGraphics);
                drawWrappedText(getText(327698), graphics, screenWidth >> 1, screenHeight - 26 >> 1, 65, 0, 0, 0, 24,
                        screenWidth - 8, 0, -1, FB_BAR, 0, 0);
            }
            // After 2 s the message is set once, guarded by splashStep. Key 128 then sets
            // midlet.state to 0.
            if (System.currentTimeMillis() - stepStartMillis >= 2000L) {
                if (splashStep == 0) {
                    phaseFrame = 1;
                    setSoftLabels(null, getText(1));
                    splashStep++;
                }
                if (actionPressed == 128) {
                    midlet.state = 0;
                }
            }
        } else if (currentScreen == 23) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), null);
                menuMemory[currentScreen] = -1;
                // Entering from a page of a sequence (page 6-8 or 13-15) advances to the next
                // page. Screen 12 shows pages and comes back here on confirm, so a run from 6 goes
                // up to 9 and one from 13 up to 16, then returns to screen 6.
                if (6 <= page && page <= 8 || 13 <= page && page <= 15) {
                    page++;
                }
            }
            menuResult = paintMenu(graphics, getMenuList(page), 0, 1, 1);
            if (page == 20 && screenPhase == 1) {
                drawSprite(itemPositions[0] + itemSizes[0], itemPositions[1] + itemSizes[1], 1769476, graphics,
                        bufferGraphics);
            }
            if (menuResult == 0 || (actionPressed & 0x10) != 0) {
                if (page != 9 && page != 16) {
                    if (6 <= page && page <= 8 || 13 <= page && page <= 15) {
                        currentScreen = 12;
                        nextScreen = 12;
                    } else if (page == 20) {
                        topReached = 0;
                        // Winning at the highest open difficulty (difficultyLevel equal to topDifficulty)
                        // opens the next one through screen 28. Otherwise the flow returns to the
                        // main menu.
                        if (difficultyLevel == topDifficulty) {
                            topDifficulty++;
                            nextScreen = 28;
                        } else {
                            nextScreen = 3;
                        }
                    } else if (page == 21) {
                        nextScreen = 0;
                    } else if (topReached == 1) {
                        nextScreen = 17;
                    } else {
                        nextScreen = 3;
                    }
                } else {
                    unloadText(1);
                    unloadText(2);
                    nextScreen = 6;
                    // page 9 with firstRun at 1 clears firstRun and goes to screen 4 instead.
                    if (page == 9 && firstRun == 1) {
                        firstRun = 0;
                        nextScreen = 4;
                        previousScreen = 3;
                    }
                }
            }
        } else if (currentScreen == 25) {
            if ((raceFlags & 1) != 0) {
                int points = 10;
                int slotIndex = 0;
                for (int slot = 0; slot < 8; slot++) {
                    int player = results[slot * 3] - playerCar;
                    // Car ids are rotated so the player's car (playerCar) always lands in
                    // championshipPoints[0]. With playerCar 5, car 3 gives 3 - 5 + 8 = 6.
                    if (player < 0) {
                        player += 8;
                    }
                    if (results[slot * 3 + 2] == 0 && points > 0) {
                        championshipPoints[player] += points;
                    }
                    results[slot * 3 + 2] = 0;
                    points = points == 2 ? points - 1 : points - 2;
                }
                // Sort the ranking by score, highest first.
                int swapped = 1;
                while (swapped == 1) {
                    swapped = 0;
                    for (int rank = 0; rank < 7; rank++) {
                        if (championshipPoints[order[rank]] < championshipPoints[order[rank + 1]]) {
                            order[rank] = order[rank] ^ order[rank + 1];
                            order[rank + 1] = order[rank + 1] ^ order[rank];
                            order[rank] = order[rank] ^ order[rank + 1];
                            swapped = 1;
                        }
                    }
                }
                int playerRank = 0;
                int topScore = -1;
                for (int rank = 0; rank < 8; rank++) {
                    if (topScore < championshipPoints[rank]) {
                        topScore = championshipPoints[rank];
                    }
                    if (order[rank] == 0) {
                        playerRank = rank;
                    }
                }
                if (topScore == championshipPoints[0] && order[0] != 0) {
                    order[playerRank] = order[0];
                    order[0] = 0;
                }
            }
            int newRecord = 0;
            resultTime = 0;
            int level = currentLevel;
            for (int slot = 0; slot < 8; slot++) {
                if (playerCar == results[slot * 3 + 0]) {
                    playerRow = slot;
                    resultTime = results[slot * 3 + 1];
                }
            }
            // Bit 0x20 of raceFlags turns record checks off. Levels with bit value 2 or 4 set (mask
            // 6) need a smaller value than records[level * 3] for a record. Levels with 8 or 16
            // (mask 0x18) need a larger one. On equal values, rating must beat the third
            // entry.
            if ((raceFlags & 0x20) == 0) {
                if ((raceFlags & 6) != 0) {
                    if (resultTime < records[level * 3]) {
                        newRecord = 1;
                    } else if (resultTime == records[level * 3] && rating > records[level * 3 + 2]) {
                        newRecord = 1;
                    }
                } else if ((raceFlags & 0x18) != 0) {
                    if (resultTime > records[level * 3]) {
                        newRecord = 1;
                    } else if (resultTime == records[level * 3] && rating > records[level * 3 + 2]) {
                        newRecord = 1;
                    }
                }
                // With bit 1 of raceFlags set, the record is saved at once without asking for a name.
                // newRecord is cleared so the flow continues to screen 21.
                if ((raceFlags & 1) != 0 && newRecord == 1) {
                    saveLevelRecord(resultTime);
                    newRecord = 0;
                }
            }
            // Other records go to name entry, screen 20. previousScreen is set by hand because the
            // direct switch skips the leave phase that normally sets it.
            if (newRecord == 1) {
                previousScreen = 25;
                currentScreen = 20;
                nextScreen = 20;
            } else if ((raceFlags & 1) != 0) {
                currentScreen = 21;
                nextScreen = 21;
            } else if ((raceFlags & 2) != 0 && (raceFlags & 0x20) == 0) {
                currentScreen = 21;
                nextScreen = 21;
            } else {
                currentScreen = 9;
                nextScreen = 9;
            }
        } else if (currentScreen == 22) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), getText(6));
                textParams[0] = new StringBuffer().append(getText(327714));
                // championshipRace -1 still marks a fresh championship here, so the standings shown start
                // from zero.
                if (championshipRace == -1) {
                    for (int slot = 0; slot < 8; slot++) {
                        championshipPoints[slot] = 0;
                        order[slot] = slot;
                    }
                }
                for (int rank = 0; rank < 8; rank++) {
                    textParams[1 + rank] = new StringBuffer().append(championshipPoints[order[rank]]).append(" ")
                            .append(getText(327718));
                }
                iconSpriteBase = 1572873;
            }
            menuResult = paintMenu(graphics, getMenuList(24), 0, 9, 1);
            if (menuResult == -1) {
                textParams[0] = getText(23);
                nextScreen = 16;
                returnScreen = 3;
            } else if ((menuResult & 0x80) == 0) {
                selectedItem = -1;
                // championshipRace counts finished races 0..3, so the championship ends after its fourth
                // race. If the player (index 0) leads order, difficultiesWon is raised to one above
                // difficultyLevel. It is never lowered.
                if (championshipRace == 3) {
                    if (order[0] == 0) {
                        if (difficultiesWon < (byte) (difficultyLevel + 1)) {
                            difficultiesWon = (byte) (difficultyLevel + 1);
                        }
                        page = 20;
                        nextScreen = 23;
                    } else {
                        page = 19;
                        nextScreen = 23;
                    }
                } else {
                    championshipRace++;
                    nextScreen = 24;
                }
            }
        } else if (currentScreen == 21) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), null);
                if ((screenFlags & 1) != 0) {
                    menuTop = 31;
                } else {
                    menuTop = 4;
                }
                buildItemImage(graphics, 327724, 0, menuTop + 6, 1, screenWidth - 10, screenWidth);
                contentReady = 1;
                scrollOffset = 0;
            }
            if (screenPhase == 1) {
                paintItem(0);
                int rowY = itemPositions[1] + itemSizes[1] + 10;
                for (int slot = 0; slot < 3; slot++) {
                    int highlight = 0;
                    int value = 2 + Math.abs(random.next() % 3);
                    if (results[slot * 3] == playerCar) {
                        highlight++;
                        value = rating;
                    }
                    drawResultPane(results[slot * 3 + 1], results[slot * 3], value, rowY + scrollOffset, highlight,
                            -1);
                    rowY += 33;
                }
                if (rowY + scrollOffset > screenHeight - 26) {
                    drawSprite(screenWidth - 5, screenHeight - 26 - 5 - 10, 1638408, graphics, bufferGraphics);
                    if (currentKeys == 8) {
                        scrollOffset -= 2;
                    }
                }
                if (scrollOffset < 0) {
                    drawSprite(screenWidth - 5, itemPositions[1] + itemSizes[1] + 10, 1638407, graphics,
                            bufferGraphics);
                    if (currentKeys == 4) {
                        scrollOffset += 2;
                    }
                }
            }
            if (actionPressed == 16) {
                if ((raceFlags & 1) != 0) {
                    nextScreen = 22;
                } else {
                    nextScreen = 9;
                }
            }
        } else if (currentScreen == 17) {
            topReached = 0;
            if (firstFrame == 1) {
                stepStartMillis = System.currentTimeMillis();
                splashStep = 0;
                setSoftLabels(getText(2), null);
                graphics.setClip(0, 0, screenWidth, screenHeight - 26);
                setSpriteClip(0, 0, screenWidth, screenHeight - 26);
                graphics.setColor(2427917);
                graphics.fillRect(0, 0, screenWidth, screenHeight - 26);
                drawSprite(screenWidth >> 1, screenHeight - 26 >> 1, 2031616, graphics, bufferGraphics);
            }
            if (System.currentTimeMillis() - stepStartMillis >= 2000L && splashStep == 0) {
                drawWrappedText(getText(327699), graphics, screenWidth >> 1, screenHeight - 26 >> 2, 65, 0, 0, 0, 24,
                        screenWidth - 8, 0, -1, FB_BAR, 0, 0);
                splashStep++;
            }
            if ((actionPressed & 0x10) != 0) {
                nextScreen = 3;
            }
        } else if (currentScreen == 18) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), getText(3));
                returnScreen = 0;
                indicatorCount = optionCount = getMenuList(21).length;
                if ((raceFlags & 1) == 0) {
                    indicatorCount = optionCount = getMenuList(22).length;
                }
                lastItem = -1;
                cursor = 0;
                contentReady = 1;
                musicPart = -1;
            }
            if (cursor != lastItem) {
                // While this screen is open, returnScreen holds the menu list id: 21, or 22
                // without bit 1 of raceFlags. It is cleared on confirm, and items 14 and 1 set it
                // again for screen 16.
                returnScreen = 21;
                if ((raceFlags & 1) == 0) {
                    returnScreen = 22;
                }
                buildItemImage(graphics, getMenuList(returnScreen)[cursor], 0, (screenHeight - 26 >> 1) - 12 + 25 + 12,
                        1, screenWidth - 10, screenWidth);
            }
            paintItem(0);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1),
                        1572864, graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % optionCount;
            } else if (actionPressed == 16) {
                // menuResult is reused for the id of the chosen item.
                menuResult = getMenuList(returnScreen)[cursor];
                returnScreen = 0;
                if (menuResult == 12) {
                    nextScreen = 0;
                    musicPart = -1;
                } else if (menuResult == 16) {
                    nextScreen = 14;
                } else if (menuResult == 13) {
                    loadStep = 0;
                    raceStage = 0;
                    loadRace(currentLevel, playerCar, theme);
                    nextScreen = 0;
                } else if (menuResult == 17) {
                    nextScreen = 15;
                } else if (menuResult == 14) {
                    if ((raceFlags & 1) != 0) {
                        textParams[0] = getText(23);
                    } else {
                        textParams[0] = getText(24);
                    }
                    nextScreen = 16;
                    returnScreen = 3;
                } else if (menuResult == 1) {
                    textParams[0] = getText(25);
                    nextScreen = 16;
                    returnScreen = -1;
                }
            } else if (actionPressed == 128) {
                nextScreen = 0;
                musicPart = -1;
            }
        } else if (currentScreen == 5) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), getText(3));
                indicatorCount = optionCount = getMenuList(3).length;
                lastItem = -1;
                cursor = 0;
                contentReady = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 15 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1, screenWidth - 10,
                        screenWidth);
            }
            paintItem(0);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572864,
                        graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % optionCount;
            } else if (actionPressed == 16) {
                nextScreen = 13 + cursor;
            } else if (actionPressed == 128) {
                nextScreen = 3;
            }
        } else if (currentScreen == 6) {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), getText(3));
                indicatorCount = optionCount = getMenuList(2).length;
                lastItem = -1;
                cursor = 0;
                contentReady = 1;
            }
            if (cursor != lastItem) {
                buildItemImage(graphics, 327684 + cursor, 0, (screenHeight - 26 >> 1) - 12 + 25 + 12, 1,
                        screenWidth - 10, screenWidth);
            }
            paintItem(0);
            if (screenPhase == 1) {
                drawSprite(18 + (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1), 1572865, graphics,
                        bufferGraphics);
                drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, itemPositions[1] + (itemSizes[1] >> 1),
                        1572864, graphics, bufferGraphics);
            }
            lastItem = cursor;
            if ((actionPressed & 1) != 0) {
                cursor--;
                if (cursor < 0) {
                    cursor = optionCount - 1;
                }
            } else if ((actionPressed & 2) != 0) {
                cursor = (cursor + 1) % optionCount;
            } else if (actionPressed == 16) {
                // The sums match cursor 1 (page 10) and cursor 2 (page 13). Cursor 0
                // starts the sequence at 6 and clears firstRun.
                page = 6;
                if (327684 + cursor == 327685) {
                    page = 10;
                } else if (327684 + cursor == 327686) {
                    page = 13;
                } else {
                    firstRun = 0;
                }
                if (page == 6) {
                    ensureText(1);
                } else {
                    ensureText(2);
                }
                previousScreen = currentScreen;
                nextScreen = 12;
            } else if (actionPressed == 128) {
                nextScreen = 3;
            }
        }
        if (currentScreen != 12 && currentScreen != 7) {
            if (currentScreen == 8) {
                if (firstFrame == 1) {
                    setSoftLabels(getText(2), getText(3));
                    lastItem = -1;
                    cursor = 0;
                    raceFlags |= 1;
                    if ((screenFlags & 1) != 0) {
                        menuTop = 31;
                    } else {
                        menuTop = 6;
                    }
                    textParams[0] = new StringBuffer().append(getText(327715 + cursor));
                    labelHeight = buildItemImage(graphics, 26, 0, screenHeight - 26 - (screenHeight - 26 >> 2), 1,
                            screenWidth - 10, screenWidth);
                    pendingItemY = (screenHeight - 26 - (74 + menuTop + 2) >> 1) + 74 + menuTop + 2
                            - (labelHeight >> 1);
                    indicatorCount = 3;
                    // Only difficulties up to topDifficulty can be chosen.
                    optionCount = topDifficulty + 1;
                    contentReady = 1;
                }
                if (cursor != lastItem) {
                    textParams[0] = new StringBuffer().append(getText(327715 + cursor));
                    buildItemImage(graphics, 26, 0,
                            (screenHeight - 26 - (74 + menuTop + 2) >> 1) + 74 + menuTop + 2 - (labelHeight >> 1),
                            1, screenWidth - 10, screenWidth);
                    lastItem = cursor;
                }
                paintItem(0);
                int arrowY = itemScreenPos[1] >> 1;
                int centerX = itemScreenPos[0] + (itemSizes[0] >> 1);
                if (screenPhase == 1 && optionCount > 1) {
                    int arrowFrame = 1572864;
                    drawSprite(18 + (phaseFrame >> 2 & 1) * 2, arrowY, arrowFrame + 1, graphics, bufferGraphics);
                    drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, arrowY, arrowFrame, graphics,
                            bufferGraphics);
                }
                arrowY -= 37;
                drawSprite(centerX - 30, arrowY, 1769472 + cursor % 4, graphics, bufferGraphics);
                // difficultiesWon counts won difficulties: difficultiesWon 2 marks difficulties 0 and 1.
                if (cursor + 1 <= difficultiesWon) {
                    drawSprite(centerX + 30 - 7, arrowY + 74 - 9, 1769476, graphics, bufferGraphics);
                }
                lastItem = cursor;
                if ((actionPressed & 1) != 0) {
                    cursor--;
                    if (cursor < 0) {
                        cursor = optionCount - 1;
                    }
                } else if ((actionPressed & 2) != 0) {
                    cursor = (cursor + 1) % optionCount;
                }
                if (actionPressed == 128) {
                    nextScreen = 4;
                } else if (actionPressed == 16) {
                    difficultyLevel = cursor;
                    // championshipRace -1 marks a fresh championship for screens 20 and 22.
                    championshipRace = -1;
                    nextScreen = 19;
                }
            } else if (currentScreen == 9) {
                if (firstFrame == 1) {
                    setSoftLabels(getText(2), getText(3));
                    lastItem = -1;
                    cursor = menuMemory[currentScreen];
                    raceFlags = 0;
                    if ((screenFlags & 1) != 0) {
                        menuTop = 31;
                    } else {
                        menuTop = 6;
                    }
                    indicatorCount = 12;
                    // Levels open in fours: topDifficulty 0 lists 4 and topDifficulty 2 all 12.
                    optionCount = 4 * (topDifficulty + 1);
                    contentReady = 1;
                }
                int track = cursor % 4;
                if (firstFrame == 1) {
                    textParams[0] = new StringBuffer().append(getText(327715 + theme)).append(" ").append(track + 1);
                    labelHeight = buildItemImage(graphics, 26, 0,
                            (screenHeight - 26 - (74 + menuTop + 2) >> 1) + 74 + menuTop + 2 - (labelHeight >> 1),
                            1, screenWidth - 10, screenWidth);
                }
                if (cursor != lastItem) {
                    // cursor 6 gives theme 1 and track 2, shown as number 3.
                    theme = cursor / 4;
                    buildLevelTitle(cursor);
                    buildItemImage(graphics, 26, 0,
                            (screenHeight - 26 - (74 + menuTop + 2) >> 1) + 74 + menuTop + 2 - (labelHeight >> 1),
                            1, screenWidth - 10, screenWidth);
                    lastItem = cursor;
                }
                paintItem(0);
                int centerX = itemScreenPos[0] + (itemSizes[0] >> 1);
                int arrowY = itemScreenPos[1] >> 1;
                if (screenPhase == 1) {
                    int arrowFrame = 1572864;
                    drawSprite(18 + (phaseFrame >> 2 & 1) * 2, arrowY, arrowFrame + 1, graphics, bufferGraphics);
                    drawSprite(screenWidth - 18 - (phaseFrame >> 2 & 1) * 2, arrowY, arrowFrame, graphics,
                            bufferGraphics);
                }
                arrowY -= 37;
                drawSprite(centerX - 30, arrowY, 1769472 + theme % 4, graphics, bufferGraphics);
                if (screenPhase == 1) {
                    int levelCount = 4 * (topDifficulty + 1);
                    if (actionPressed == 1) {
                        cursor--;
                        if (cursor < 0) {
                            cursor = levelCount - 1;
                        }
                    } else if (actionPressed == 2) {
                        cursor = (cursor + 1) % levelCount;
                    }
                }
                if (actionPressed == 128) {
                    nextScreen = 4;
                } else if (actionPressed == 16) {
                    menuMemory[currentScreen] = cursor;
                    currentLevel = cursor;
                    raceFlags |= levelFlags[cursor];
                    nextScreen = 19;
                }
            } else if (currentScreen == 24) {
                if (firstFrame == 1) {
                    setSoftLabels(getText(2), null);
                    theme = difficultyLevel;
                    // Championship levels come in groups of four: difficultyLevel 1 with championshipRace
                    // 2 gives level 6. Clearing 0x1e drops the previous level's rule bits but
                    // keeps bit 1 and 0x20.
                    currentLevel = difficultyLevel * 4 + championshipRace;
                    raceFlags &= ~0x1e;
                    raceFlags |= levelFlags[currentLevel];
                    buildLevelTitle(currentLevel);
                    pendingItemY = (screenHeight - 26 >> 1) - 12 + 25 + 12;
                }
                menuResult = paintMenu(graphics, getMenuList(24), 0, 1, 1);
                if (screenPhase == 1) {
                    int iconY = itemScreenPos[1] >> 1;
                    iconY -= 37;
                    drawSprite((screenWidth >> 1) - 30, iconY, 1769472 + theme, graphics, bufferGraphics);
                }
                // A confirm clears loadStep and raceStage and goes through loading screen 30 to
                // the level.
                if ((menuResult & 0x80) == 0) {
                    loadStep = 0;
                    raceStage = 0;
                    setSoftLabels(null, null);
                    nextScreen = 30;
                }
            } else if (currentScreen == 30) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                setSpriteClip(0, 0, screenWidth, screenHeight);
                textParams[0] = dotFrames[phaseFrame % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0,
                        24, screenWidth - 8, 0, 15656940, FB_BAR, 0, 0);
                // Dots cycle with phaseFrame % 4, and screen 0 follows after five frames.
                if (phaseFrame > 4) {
                    nextScreen = 0;
                }
            } else if (currentScreen == 19) {
                // + binds tighter than <<, so this is (difficultiesWon + 1) * 2. difficultiesWon 0 offers 2 cars
                // and difficultiesWon 3 offers 8.
                int carCount = difficultiesWon + 1 << 1;
                if (firstFrame == 1) {
                    setSoftLabels(getText(2), getText(3));
                    playerCar = -1;
                    playerRow = 0;
                    contentReady = 1;
                    if ((screenFlags & 1) != 0) {
                        menuTop = 31;
                    } else {
                        menuTop = 6;
                    }
                    labelHeight = buildItemImage(graphics, 26, 0, screenHeight - 26 - (screenHeight - 26 >> 2), 1,
                            screenWidth - 10, screenWidth);
                    indicatorCount = 8;
                    optionCount = carCount;
                }
                int changed = 0;
                // playerCar is -1 on entry, so the first frame always builds the label.
                if (playerCar != playerRow) {
                    playerCar = playerRow;
                    changed = 1;
                }
                if (screenPhase == 1 && actionPressed == 16) {
                    if ((raceFlags & 1) != 0) {
                        resultTime = -1;
                        nextScreen = 20;
                        results[playerRow * 3] = playerCar;
                    } else {
                        setSoftLabels(null, null);
                        loadStep = 0;
                        raceStage = 0;
                        nextScreen = 30;
                    }
                }
                if (changed == 1) {
                    textParams[0] = new StringBuffer().append(getText(327701 + playerRow));
                    buildItemImage(graphics, 26, 0, screenHeight - 26 - 48, 1, screenWidth - 10, screenWidth);
                }
                paintItem(0);
                if (screenPhase != 2) {
                    int frameBase = playerRow * 131072;
                    int maxWidth = 0;
                    for (int car = 0; car < 8; car++) {
                        if (maxWidth < getFrameWidth(3 + car * 131072)) {
                            maxWidth = getFrameWidth(3 + car * 131072);
                        }
                    }
                    for (int x = (screenWidth >> 1) - (maxWidth >> 1) - 9;
                            x < (screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth; x += 9) {
                        if (x + 9 > (screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth) {
                            drawSpriteCropped(x, (screenHeight - 26 >> 1), 1638400, graphics, bufferGraphics, 0, 0,
                                    (screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth - x, 40);
                        } else {
                            drawSprite(x, (screenHeight - 26 >> 1), 1638400, graphics, bufferGraphics);
                        }
                    }
                    for (int row = 0; row < 3; row++) {
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 + 18 + maxWidth,
                                (screenHeight - 26 >> 1) - 19 - 9 + row * 14 - row, 1572882, graphics,
                                bufferGraphics);
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9,
                                (screenHeight - 26 >> 1) - 19 - 9 + row * 14 - row, 1572881, graphics,
                                bufferGraphics);
                    }
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 26 >> 1) - 19 - 20,
                            1572881, graphics, bufferGraphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 26 >> 1) - 19 - 20,
                            1572883, graphics, bufferGraphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12, (screenHeight - 26 >> 1) - 19 - 20,
                            1572873 + playerRow, graphics, bufferGraphics);
                    drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12 + 38 - 5,
                            (screenHeight - 26 >> 1) - 19 - 20 + 16 - 7, 1572899, graphics, bufferGraphics);
                    for (int bar = 0; bar < carStatBars[playerRow]; bar++) {
                        drawSprite((screenWidth >> 1) - (maxWidth >> 1) - 9 - 12 + 38 - 5 + bar * 8,
                                (screenHeight - 26 >> 1) - 19 - 20 + 16 - 7, 1638401, graphics, bufferGraphics);
                    }
                    drawSprite(screenWidth >> 1,
                            (screenHeight - 26 >> 1) + getAnchorY(3 + frameBase)
                                    - (getFrameHeight(3 + frameBase) >> 1),
                            3 + frameBase, graphics, bufferGraphics);
                    if (screenPhase == 1) {
                        drawSprite(18 - (phaseFrame >> 2 & 1) * 2, (screenHeight - 26 >> 1), 1572865, graphics,
                                bufferGraphics);
                        drawSprite(screenWidth - 18 + (phaseFrame >> 2 & 1) * 2, (screenHeight - 26 >> 1), 1572864,
                                graphics, bufferGraphics);
                    }
                }
                if (actionPressed == 1) {
                    playerRow--;
                    if (playerRow < 0) {
                        playerRow = carCount - 1;
                    }
                } else if (actionPressed == 2) {
                    playerRow++;
                    if (playerRow == carCount) {
                        playerRow = 0;
                    }
                }
                cursor = playerRow;
                if (actionPressed == 128) {
                    if ((raceFlags & 1) == 0) {
                        nextScreen = 9;
                    } else {
                        nextScreen = 8;
                    }
                }
            } else if (currentScreen == 10) {
                if (firstFrame == 1) {
                    if (previousScreen == 4) {
                        setSoftLabels(null, getText(3));
                    } else {
                        setSoftLabels(getText(2), null);
                    }
                    lastItem = -1;
                    cursor = 0;
                    contentReady = 0;
                    itemCount = 0;
                    scrollOffset = 0;
                    resultTime = 0;
                    stepStartMillis = System.currentTimeMillis();
                    cursor = currentLevel;
                    textParams[0] = new StringBuffer().append(getText(327715 + cursor / 3));
                    buildItemImage(graphics, 26 + itemCount, itemCount, screenHeight - 26 - 24 - 6 - 4 + scrollOffset, 1,
                            screenWidth - 10, screenWidth);
                    indicatorCount = 12;
                    optionCount = 4 * (topDifficulty + 1);
                }
                int track = cursor % 4;
                // The level description is built over two frames, one line per frame.
                if (cursor != lastItem) {
                    // raceFlags is replaced with the level's bits, not merged.
                    raceFlags = 0;
                    raceFlags |= levelFlags[cursor];
                    theme = cursor / 4;
                    // itemCount 0 frees the 15 cached images and builds the level title. itemCount
                    // 1 builds line 1 from recordNames[cursor]. contentReady turns 1 only after both,
                    // which lets the entry phase end.
                    if (itemCount == 0) {
                        for (int image = 0; image < 15; image++) {
                            itemImages[image] = null;
                        }
                        System.gc();
                        buildLevelTitle(cursor);
                        if ((screenFlags & 1) != 0) {
                            menuTop = 31;
                        } else {
                            menuTop = 16;
                        }
                    } else {
                        int entry = cursor;
                        textParams[itemCount] = new StringBuffer().append(recordNames[entry + itemCount - 1][0])
                                .append(recordNames[entry + itemCount - 1][1]).append(recordNames[entry + itemCount - 1][2]);
                    }
                    itemFlags |= 1;
                    buildItemImage(graphics, 26 + itemCount, itemCount, screenHeight - 26 - 48 - 6 - 4 + scrollOffset,
                            1, screenWidth - 10, screenWidth);
                    itemCount++;
                    if (itemCount == 2) {
                        lastItem = cursor;
                        contentReady = 1;
                    }
                }
                int contentBottom = 0;
                if (contentReady == 1) {
                    contentBottom = menuTop + 10;
                    int level = cursor;
                    int statIndex = level * 3;
                    drawResultPane(records[statIndex], records[statIndex + 1], records[statIndex + 2],
                            menuTop + 10 - 1 + scrollOffset + 1, 0, 1);
                    paintItem(0);
                }
                if (screenPhase == 1) {
                    if (previousScreen == 4 && System.currentTimeMillis() - stepStartMillis >= 750L && contentReady == 1) {
                        drawSprite(9 + (phaseFrame >> 2 & 1), (screenHeight - 26 >> 1) + 1, 1572865, graphics,
                                bufferGraphics);
                        drawSprite(screenWidth - 9 - (phaseFrame >> 2 & 1), (screenHeight - 26 >> 1) + 1, 1572864,
                                graphics, bufferGraphics);
                    }
                    int levelCount = 4 * (topDifficulty + 1);
                    if (previousScreen == 4 && System.currentTimeMillis() - stepStartMillis >= 750L) {
                        if (actionPressed == 1) {
                            contentReady = 0;
                            itemCount = 0;
                            stepStartMillis = System.currentTimeMillis();
                            cursor--;
                            if (cursor < 0) {
                                cursor = levelCount - 1;
                            }
                        } else if (actionPressed == 2) {
                            contentReady = 0;
                            itemCount = 0;
                            stepStartMillis = System.currentTimeMillis();
                            cursor = (cursor + 1) % levelCount;
                        }
                    }
                    if (contentBottom + scrollOffset > screenHeight - 26) {
                        drawSprite(screenWidth - 5, screenHeight - 26 - 5 - 10, 1638408, graphics, bufferGraphics);
                        if (currentKeys == 8) {
                            scrollOffset -= 2;
                        }
                    }
                    if (scrollOffset < 0) {
                        drawSprite(screenWidth - 5, itemPositions[1] + itemSizes[1] + 10, 1638407, graphics,
                                bufferGraphics);
                        if (currentKeys == 4) {
                            scrollOffset += 2;
                        }
                    }
                }
                if (previousScreen == 4) {
                    if (actionPressed == 128) {
                        nextScreen = 4;
                    }
                } else if (actionPressed == 16) {
                    nextScreen = 9;
                }
            } else if (currentScreen == 11) {
                if (firstFrame == 1) {
                    setSoftLabels(null, getText(3));
                    textParams[0] = new StringBuffer().append(getText(327683));
                    pendingItemY = (screenHeight - 26 >> 1) - 12 + 25 + 12;
                }
                menuResult = paintMenu(graphics, getMenuList(24), 0, 1, 1);
                drawSprite((screenWidth >> 1) - 36, ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - 14 >> 1) + 25,
                        1572899, graphics, bufferGraphics);
                int totalTime = 0;
                for (int level = 0; level < 12; level++) {
                    if (level % 2 == 1) {
                        totalTime += records[level * 3];
                    }
                }
                if (totalTime > 48600) {
                    totalTime = 48600;
                }
                drawTime(totalTime, (screenWidth >> 1) - 36 + 73 - 5,
                        ((screenHeight - 26 >> 1) - 12 + 25 + 12 - 25 - 14 >> 1) + 25 + 2);
                if (actionPressed == 128) {
                    nextScreen = 4;
                }
            }
        } else {
            if (firstFrame == 1) {
                setSoftLabels(getText(2), null);
                menuMemory[currentScreen] = -1;
                pendingItemY = -1;
                if (currentScreen == 7) {
                    ensureText(3);
                }
            }
            if (page == 11) {
                textParams[0] = new StringBuffer().append("MACH");
                textParams[1] = new StringBuffer().append("0.5.1");
            }
            menuResult = paintMenu(graphics, getMenuList(page), 0, 1, 1);
            // For page 11, any press with bit 0x10 returns to the main menu.
            if (page == 11 && (actionPressed & 0x10) != 0) {
                unloadText(3);
                nextScreen = 3;
            } else if (menuResult == 1) {
                nextScreen = 23;
                // page 10 is a single page that returns to the screen it came from instead of
                // screen 23.
                if (page == 10) {
                    nextScreen = previousScreen;
                }
            }
        }
        // The top sprite is drawn last so it stays over the screen content. Screens use menuTop
        // 31 instead of 6 with bit 1 set to leave room for it.
        if ((screenFlags & 1) != 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight - 26);
            setSpriteClip(0, 0, screenWidth, screenHeight - 26);
            if ((screenFlags & 4) != 0 && (screenFlags & 4) == 0) {
                drawSprite(screenWidth >> 1, (screenHeight - 26 >> 1) - 12, 1835008, graphics, bufferGraphics);
            } else {
                drawSprite(screenWidth >> 1, 4, 1835008, graphics, bufferGraphics);
            }
        }
        // The screen switch happens here, at the end of the frame, so the outgoing screen draws
        // once more while it leaves. The screen just left is kept in previousScreen. Screens
        // compare it to know where they came from, and many go back with nextScreen =
        // previousScreen. Without a key press, the leave starts with phaseFrame at 0, the next frame
        // ends with phaseFrame at 1, and the frame after that switches. A key press sets phaseFrame
        // to 1 at once, so the switch happens in that same frame.
        if (screenPhase == 2 && phaseFrame == 1) {
            scrollOffset = 0;
            contentReady = 0;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            phaseFrame = 0;
            screenPhase = 0;
            itemCount = 0;
        }
        // phaseFrame counts frames within the current phase. It is raised after the switch, so a
        // new screen sees 1 on its first frame.
        phaseFrame++;
        if (currentScreen == 0) {
            screenFlags = 1024;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            setSpriteClip(0, 0, screenWidth, screenHeight);
            releaseItemImages();
            unloadText(5);
            if (previousScreen != 18) {
                setSoftLabels(null, null);
                ensureText(4);
                softLabelsPending = 0;
                graphics.setColor(2427917);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                textParams[0] = dotFrames[phaseFrame % dotFrames.length];
                drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0,
                        24, screenWidth - 8, 0, 15656940, FB_BAR, 0, 0);
                unloadImage(25);
                unloadImage(27);
                unloadImage(26);
                unloadImage(28);
                if ((raceFlags & 1) == 0 || championshipRace == 0) {
                    // Random starting order; the player's car is always first.
                    startingOrder[0] = playerCar;
                    raceCars[0] = playerCar;
                    for (int slot = 1; slot < 8; slot++) {
                        startingOrder[slot] = -1;
                        // A draw equal to an earlier slot is thrown away and redrawn, so startingOrder
                        // becomes an arrangement of 0..7 with playerCar first. Math.abs of
                        // Integer.MIN_VALUE stays negative, but its remainder by 8 is 0, so the
                        // value stays in 0..7.
                        while (startingOrder[slot] == -1) {
                            startingOrder[slot] = Math.abs(random.next()) % 8;
                            for (int previous = 0; previous < slot && startingOrder[slot] != -1; previous++) {
                                if (startingOrder[slot] == startingOrder[previous]) {
                                    startingOrder[slot] = -1;
                                }
                            }
                        }
                        // The first four slots are copied to raceCars. Every car not among them
                        // is passed to unloadImage as car << 1, so car 5 gives 10.
                        if (slot < 4) {
                            raceCars[slot] = startingOrder[slot];
                        }
                    }
                    int car = 0;
                    int found = 0;
                    while (car < 8) {
                        for (int slot = 0; slot < 4 && found != -1; slot++) {
                            if (raceCars[slot] == car) {
                                found = -1;
                            }
                        }
                        if (found != -1) {
                            unloadImage(0 + (car << 1));
                        }
                        car++;
                        found = 0;
                    }
                }
            }
            if (previousScreen != 18) {
                loadRace(currentLevel, playerCar, theme);
            }
        } else if (nextScreen != currentScreen) {
            if (screenPhase != 2) {
                screenPhase = 2;
                phaseFrame = 0;
            }
        } else if (selectedItem != lastSelectedItem) {
            lastSelectedItem = selectedItem;
        }
    }

    public int sine(int angle)
    {
        int value = sineTable[angle & 255];
        if(angle > 256)
            value = -value;
        return 655 * value;
    }

    public void hitByShot(int racer)
    {
        byte SLOT_SIZE = 27;
        int base = racer * SLOT_SIZE;
        if(racers[base + 11] != 0)
            return;
        if(racer == 0)
        {
            racers[18] |= 0x180;
            racers[18] &= ~0x10;
        }
        racers[base + 26] = 10;
        if(racer == 0)
            racers[base + 24] -= 10;
        else
            racers[base + 24] = 0;
        racers[base + 18] &= ~0x4400;
        racers[base + 9] = 614;
        racers[base + 18] &= ~0x4400;
        racers[base + 18] |= 0x40;
    }

    public void initRacers(int carType)
    {
        // Each slot in racers occupies 27 ints
        int SLOT_SIZE = 27;
        carBoost = new int[8];
        carHitChance = new int[8];
        carHealth = new int[8];
        steerRates = new int[2];
        speedTable = new int[48];
        InputStream is = openResource("D27");
        skipBytes(is, 817);
        readInts(is, carBoost, 0, 8);
        readInts(is, carHitChance, 0, 8);
        readInts(is, carHealth, 0, 8);
        readInts(is, steerRates, 0, 2);
        readInts(is, speedTable, 0, 48);
        closeStream(is);
        racers = new int[432];
        is = openResource("D27");
        skipBytes(is, 1113);
        readBytes(is, sineTable, 0, 256);
        closeStream(is);
        int startX = 0;
        int startPosition = (cameraPosition + 768) % trackLength;
        pickupCount = 0;
        hitCount = 0;
        raceFlags &= ~0x20;
        for(int v = 0; v < 16; v++)
        {
            racers[v * SLOT_SIZE + 0] = 0;
            racers[v * SLOT_SIZE + 1] = 0;
            racers[v * SLOT_SIZE + 2] = 0;
            racers[v * SLOT_SIZE + 3] = 0;
            racers[v * SLOT_SIZE + 6] = 0;
            racers[v * SLOT_SIZE + 7] = 0;
            racers[v * SLOT_SIZE + 8] = 0;
            racers[v * SLOT_SIZE + 9] = 0;
            racers[v * SLOT_SIZE + 10] = 0;
            racers[v * SLOT_SIZE + 11] = 0;
            racers[v * SLOT_SIZE + 12] = 0;
            racers[v * SLOT_SIZE + 13] = 0;
            racers[v * SLOT_SIZE + 14] = 0;
            racers[v * SLOT_SIZE + 16] = 0;
            racers[v * SLOT_SIZE + 15] = 0;
            racers[v * SLOT_SIZE + 17] = 0;
            racers[v * SLOT_SIZE + 19] = 0;
            racers[v * SLOT_SIZE + 21] = 0;
            racers[v * SLOT_SIZE + 20] = -1;
            racers[v * SLOT_SIZE + 18] = 32768;
            racers[v * SLOT_SIZE + 4] = -1;
            racers[v * SLOT_SIZE + 5] = -1;
        }

        int carImage = carType;
        for(int v = 0; v < 8; v++)
        {
            racers[v * SLOT_SIZE + 21] = 7 - v;
            racers[v * SLOT_SIZE + 0] = carType;
            racers[v * SLOT_SIZE + 1] = carImage;
            racers[v * SLOT_SIZE + 2] = startX << 8;
            racers[v * SLOT_SIZE + 3] = 1024 * 10;
            racers[v * SLOT_SIZE + 9] = v != 0 ? 0 : 19 * 32;
            racers[v * SLOT_SIZE + 5] = startPosition;
            racers[v * SLOT_SIZE + 4] = (racers[v * SLOT_SIZE + 5] + 0x20000) % 0x20000;
            racers[v * SLOT_SIZE + 22] = carBoost[carType];
            racers[v * SLOT_SIZE + 23] = carHitChance[carType];
            racers[v * SLOT_SIZE + 24] = carHealth[carType];
            startX += roadWidth * 5 >> 3;
            // With roadWidth 128 the step is 80 and the wrap value -56, so slot bases run 0, -56,
            // 24, -56, 24..., and every slot after the first wrap gets field 5 = 0x7fffffff.
            if(startX > (roadWidth >> 1))
            {
                startX = -7 * (roadWidth >> 4);
                startPosition = 0x7fffffff;
            }
            // carType indexes the three 8-entry tables on the next pass, so startingOrder values
            // must stay within 0..7.
            carType = startingOrder[(v + 1) % 8];
            carImage = raceCars[(v + 1) % 4];
        }

        racers[5 + 27] = (cameraPosition + 0x4800) % trackLength;
        racers[4 + 27] = ((racers[5 + 27] + 0x20000) % 0x20000);
        project(racers[2], racers[3], ((racers[4] + 0x20000) % 0x20000), false);
        for(int n = 0; n < 6; n++)
            resetParticle(n, projectedX, projectedY, starField);

        for(int n = 0; n < 6; n++)
            resetParticle(n, 0, 0, rays);

        for(int n = 0; n < 20; n++)
            resetParticle(n, 0, 0, fanLines);

        for(int s = 0; s < 4; s++)
            dotPositions[s] = racers[5] + ((s + 1) * ((3 * 8192)) / 4);

        for(int v = 0; v < 4 * SLOT_SIZE; v += SLOT_SIZE)
        {
            ensureImage(1 + (racers[v + 1] << 1));
        }
    }

    /**
     * Updates one racer per tick. Each racer is a 27-int record in racers; record 0 is the
     * player, read directly as racers[n]. Flags live at +18, speed at +9 and track position at
     * +5.
     */
    public void updateRacer(int racerIndex) {
        int base = racerIndex * 27;
        int z = (this.racers[base + 4] + 512 + 131072) % 131072;

        int racerSection = (racerIndex == 0) ? this.rival : racerIndex - 1;

        boolean isActive = (this.racers[base + 18] & 0x8000) != 0;

        if (racerIndex != 0) {
            this.racers[18] &= ~0x800;
        } else if ((raceFlags & 0x10) != 0) {
            this.racers[18] &= ~0x800;
        }

        this.racers[base + 18] &= ~9;

        this.racers[base + 12] += 1;

        if (isActive) {
            // The racer window runs from 768 behind to 1536 ahead of this racer, modulo trackLength.
            // Above a forward step of 5120 the front edge is pulled back by 2688.
            int windowFront = (this.racers[base + 5] + 1536) % trackLength;

            if (this.racers[base + 8] > 5120) {
                windowFront -= 2688;
            }

            int windowRear = (this.racers[base + 5] + trackLength - 768) % trackLength;

            for (int i = 0; i < this.visibleItemCount; i++) {
                int type = (itemData[visibleItems[i] + 1] & 0x00ff0000) >> 16;

                if ((raceFlags & 0x10) != 0) {
                    // project overwrites projectedX/projectedY, so the player's projected point is
                    // saved before the object is projected.
                    project(racers[2], racers[3], z, false);

                    int oldCenterX = this.projectedX;
                    int oldCenterY = this.projectedY;

                    project(itemData[visibleItems[i] + 1] >> 24 << 8,
                            (itemData[visibleItems[i] + 1] >> 8 & 0xFF) << 8,
                            z, true);

                    switch (type) {
                    case 102:
                        if ((oldCenterX - 36 < this.projectedX + 12)
                                && (oldCenterX + 36 > this.projectedX - 12)
                                && (oldCenterY - 36 < this.projectedY + 6)
                                && (oldCenterY + 36 > this.projectedY - 6)) {

                            int z0 = itemData[visibleItems[i]] % trackLength;
                            int vZ0 = racers[5] % trackLength;
                            int delta = vZ0 - z0;
                            if (delta < 0 && Math.abs(delta) < 16384) {
                                this.racers[18] |= 0x800;
                                this.racers[25] = visibleItems[i];
                            }
                        }
                        break;
                    }
                }

                int z1 = (itemData[visibleItems[i]] + 1024) % trackLength;
                int z2 = (itemData[visibleItems[i]] + trackLength - 1792) % trackLength;

                // A command is handled only if one of these four orderings holds between the
                // object window [z2, z1] and the racer window [windowRear, windowFront]. Each pairs z2
                // < z1 or z2 > z1 (whether the object window wraps at trackLength) with a test of how
                // the racer window is ordered. A command matching none is skipped.
                if (!((z2 < z1) && (windowRear < windowFront)
                        && (windowFront > z2) && (windowRear < z1))) {
                    if (!((z2 > z1) && (windowRear < windowFront)
                            && (windowFront > z2) && (windowRear > z1))) {
                        if (!((z2 > z1) && (windowRear > windowFront)
                                && (windowFront < z2) && (windowRear > z1))) {
                            if (!((z2 < z1) && (windowRear > windowFront)
                                    && (windowFront > z2) && (windowRear > z1))) {
                                continue;
                            }
                        }
                    }
                }
                project(this.racers[base + 2],
                        this.racers[base + 3], z, false);

                int oldCenterX = this.projectedX;
                int oldCenterY = this.projectedY;

                int sideSign = itemData[visibleItems[i] + 1] >> 24 << 8;

                project(sideSign,
                        (itemData[visibleItems[i] + 1] >> 8 & 0xFF) << 8,
                        z, true);
                int d = (55188 - depthScale) / 1309;
                {
                    if (d < 0) {
                        d = 0;
                    } else if (d >= 35) {
                        d = 34;
                    }
                }
                d = 35 - d;
                d = d + (d >> 1);
                if (sideSign < 0) {
                    d = -d;
                } else if (sideSign == 0) {
                    d = 0;
                }

                if ((oldCenterX - 36 < this.projectedX + d + 18)
                        && (oldCenterX + 36 > this.projectedX + d - 18)
                        && (oldCenterY - 36 < this.projectedY + 18)
                        && (oldCenterY + 36 > this.projectedY - 18)) {

                    this.racers[base + 18] |= 8;

                    if (this.racers[base + 20] != visibleItems[i]) {
                        switch (type) {
                        case 104:
                        case 106:
                        case 105:

                            if (racerIndex == 0) {
                                this.racers[12] = 0;
                                if (type == 104) {
                                    this.racers[19] = 2;
                                } else if (type == 106) {
                                    this.racers[19] = 7;
                                } else if (type == 105) {
                                    this.racers[19] = 3;
                                }

                                if (this.racers[(this.rival + 1) * 27 + 19] == 0) {
                                    int randRange = 100;
                                    int rand = Math.abs(this.effectRandom.next()
                                            % randRange);

                                    if (rand < this.sectionProps[racerSection * 7 + 3]) {
                                        this.racers[(this.rival + 1) * 27 + 19] = 7;
                                    } else if (rand < this.sectionProps[racerSection * 7 + 2]) {
                                        racers[(rival + 1) * 27 + 19] = 2;
                                    } else if (rand < this.sectionProps[racerSection * 7 + 4]) {
                                        racers[(rival + 1) * 27 + 19] = 3;
                                    }

                                    racerIndex = 0;

                                    this.racers[(rival + 1) * 27 + 12] = 0;
                                }
                                // Each command is two ints in itemData, so halving its index
                                // gives the slot in collectedItems.
                                collectedItems[(visibleItems[i] >> 1)] = 1;
                            }
                            break;
                        case 103:

                            if (racers[base + 3] > 0
                                    && (racers[base + 18] & 64) == 0) {
                                // The player always gets the boost. An AI racer gets it only when
                                // its sectionProps row offset 0 is 2, flag 4 is clear and the
                                // boost is not already running. The boost is flag 16384 with a
                                // 15-tick timer in +10.
                                if (racerIndex == 0
                                        || (racerIndex != 0
                                                && (racers[base + 18] & 4) == 0
                                                && sectionProps[(racerIndex - 1) * 7 + 0] == 2 && (racers[base + 18] & 16384) == 0)) {
                                    racers[base + 18] |= 16384;
                                    racers[base + 10] = 15;
                                }

                                if ((racers[18] & 131072) == 0
                                        && racerIndex == 0) {
                                    // raceFlags bit 8 decides which object type scores. Type 103
                                    // counts when it is clear and type 102 when it is set. Bit
                                    // 0x20000 on the player means the finish block already ran, so
                                    // nothing is collected after that.
                                    if ((raceFlags & 8) == 0) {
                                        this.pickupCount += 1;
                                    }
                                    collectedItems[(visibleItems[i] >> 1)] = 1;
                                }
                            }
                            this.racers[base + 20] = visibleItems[i];
                            break;
                        case 102:
                            if ((this.raceFlags & 16) == 0) {
                                if ((racers[18] & 131072) == 0
                                        && racerIndex == 0) {
                                    if ((raceFlags & 8) != 0) {
                                        this.pickupCount += 1;
                                    } else {
                                        int carType = this.racers[base + 0];
                                        int maxHealth = carHealth[carType];
                                        // Adding maxHealth and then capping at maxHealth leaves +24 at maxHealth whenever
                                        // it was not negative. Example: 3 + 10 = 13, capped to 10.
                                        this.racers[base + 24] += maxHealth;
                                        if (this.racers[base + 24] > maxHealth) {
                                            this.racers[base + 24] = maxHealth;
                                        }
                                    }

                                    collectedItems[(visibleItems[i] >> 1)] = 1;
                                }

                                this.racers[base + 20] = visibleItems[i];
                            }
                        }
                    }
                    break;
                }
            }

            if ((this.racers[base + 18] & 8) == 0) {
                this.racers[base + 20] = -1;
            }
        } else {
            // An inactive racer whose index equals parkedRacer is parked and skips all motion. Its
            // position is set to 0, or to Integer.MAX_VALUE when flag 2 is set, and flags 2 and 4
            // are cleared.
            if (racerIndex == this.parkedRacer) {
                this.racers[base + 5] = 0;
                if ((racers[base + 18] & 2) != 0) {
                    this.racers[base + 5] = Integer.MAX_VALUE;
                }
                this.racers[base + 18] &= ~6;
                return;
            }
        }

        int laps = this.racers[5] / trackLength;

        if (racerIndex == 0 && laps < 1
                && (racers[base + 18] & 131072) == 0
                && (raceFlags & 32) == 0) {
            if ((this.racers[18] & 128) == 0) {

                if ((currentKeys & 0x000F) != 0) {
                    this.racers[18] |= 1024;
                }

                // Java applies shifts before &. With controls 0 the bits are 8 and 4; with
                // controls 1 they swap to 4 and 8, reversing which key lowers +15.
                if ((currentKeys & 8 >> this.controls) != 0) {
                    racers[15] -= steerRates[0];

                    // While the value is still on the opposite side, the extra steerRates[1] makes
                    // reversing faster than building up. Targets are capped at ±13824 here and
                    // ±28672 for +14.
                    if (racers[15] > 0) {
                        racers[15] -= steerRates[1];
                    }
                    if (racers[15] < -13824) {
                        racers[15] = -13824;
                    }
                } else if ((currentKeys & 4 << this.controls) != 0) {
                    racers[15] += steerRates[0];

                    if (racers[15] < 0) {
                        racers[15] += steerRates[1];
                    }
                    if (racers[15] > 13824) {
                        racers[15] = 13824;
                    }
                }

                if ((currentKeys & 0x0001) != 0) {
                    racers[14] -= steerRates[0];

                    if (racers[14] > 0) {
                        racers[14] -= steerRates[1];
                    }

                    if (racers[14] < -28672) {
                        racers[14] = -28672;
                    }
                } else if ((currentKeys & 2) != 0) {
                    racers[14] += steerRates[0];

                    if (racers[14] < 0) {
                        racers[14] += steerRates[1];
                    }

                    if (racers[14] > 28672) {
                        racers[14] = 28672;
                    }
                } else {
                    // With no steering key, +14 returns to 0 without overshooting. The positive
                    // side uses steerRates[0] and the negative side steerRates[1].
                    if (racers[14] > 0) {
                        racers[14] -= steerRates[0];

                        if (racers[14] < 0) {
                            racers[14] = 0;
                        }
                    } else {
                        if (racers[14] < 0) {
                            racers[14] += steerRates[1];

                            if (racers[14] > 0) {
                                racers[14] = 0;
                            }
                        }
                    }
                }

            }

        } else {
            // The finish block runs once. It needs the player record, bit 0x20000 clear (it is set
            // just below), and either a completed lap or raceFlags bit 32. The crash at the 0x1000
            // check sets that bit.
            if (((racerIndex == 0)
                    && (((racers[18] & 0x20000) == 0) && (laps >= 1) || ((raceFlags & 32) != 0)))
                    && ((racers[18] & 0x20000) == 0)) {

                int score;
                this.racers[18] |= 0x20000;
                this.racers[11] = 40;
                score = raceTimer;

                if ((raceFlags & 8) != 0) {
                    score = this.pickupCount;
                } else if ((raceFlags & 0x10) != 0) {
                    score = this.hitCount;
                }

                // A player with +24 below zero scores 0, or 5400 in the raceFlags 0x6 modes.
                if (this.racers[24] < 0) {
                    score = 0;

                    if ((raceFlags & 0x6) != 0) {
                        score = 5400;
                    }
                }

                if ((raceFlags & 0x3C) != 0) {

                    for (int i = 7; i >= 0; i--) {
                        this.racers[i * 27 + 21] = 7 - i;
                    }
                }

                // results is 8 rows of 3 ints (car, score, flag), indexed by rank.
                results[this.racers[21] * 3] = this.racers[0];

                results[this.racers[21] * 3 + 1] = score;

                for (int i = 7; i > 0; i--) {
                    results[this.racers[i * 27 + 21] * 3] = this.racers[i * 27
                            + 0];

                    if ((raceFlags & 0x18) != 0) {

                        // The step is about a quarter of the base score per place. Example:
                        // levelTargets = 100 gives ((25600 / 100) * 25) >> 8 = 25, so record 7
                        // scores 75 and record 1 scores 100 - 175, clamped to 0. Adding the random
                        // low bit can lift either by 1.
                        int value = levelTargets[this.currentLevel << 1] - (((levelTargets[this.currentLevel << 1] << 8) / 100 * 25) >> 8)
                                * (7 - i + 1);
                        value += this.effectRandom.next() & 1;

                        if (value < 0) {
                            value = 0;
                        }
                        score = value;
                    } else {
                        results[this.racers[i * 27 + 21] * 3 + 2] = 0;

                        if ((racers[i * 27 + 18] & 4096) != 0) {
                            results[this.racers[i * 27 + 21] * 3 + 2] = 1;
                        }
                        score = raceTimer;

                        if (this.racers[24] < 0) {
                            score = trackLength / 1536;
                        }

                        score = score
                                + (15 * (this.racers[i * 27 + 21] - this.racers[21]));
                        score = score
                                + (effectRandom.next() % 4);

                        if ((raceFlags & 4) != 0) {
                            score = levelTargets[this.currentLevel << 1];
                            score = score
                                    + 15 * this.racers[i * 27 + 21];
                            score = score
                                    + (effectRandom.next() % 4);
                        }
                    }

                    results[this.racers[i * 27 + 21] * 3 + 1] = score;
                }

                if ((raceFlags & 0x1C) != 0) {
                    for (int i = 0; i < 8; i++) {
                        int a0 = results[i * 3 + 1];
                        int b0 = results[this.racers[21] * 3 + 1];

                        if ((raceFlags & 4) != 0) {
                            a0 = results[this.racers[21] * 3 + 1];
                            b0 = results[i * 3 + 1];
                        }

                        // The player is inserted before the first row whose score is at or below
                        // the player's, so higher scores rank first. With raceFlags bit 4 the
                        // operands swap and lower scores rank first. The player's own row compares
                        // equal to itself, so at i == 7 nothing moves. Setting i = 8 stops the
                        // scan after the first match.
                        if (a0 <= b0) {
                            if (i < 7) {
                                int t0 = results[i * 3];
                                int t1 = results[i * 3 + 1];

                                results[i * 3] = results[this.racers[21] * 3];
                                results[i * 3 + 1] = results[this.racers[21] * 3 + 1];

                                this.racers[21] = i;

                                // Row 7 (results[21], [22]) doubles as the carry buffer while
                                // rows i+1..7 slide down one place. This works because the 0x3C
                                // branch above gave the player rank 7, and the player's row has
                                // just been copied to row i. The old row 7 is dropped and column 2
                                // is not moved.
                                results[21] = results[(i + 1) * 3];
                                results[22] = results[(i + 1) * 3 + 1];

                                for (int j = i + 1; j < 8; j++) {
                                    results[j * 3] = t0;
                                    results[j * 3 + 1] = t1;
                                    if (j + 1 < 8) {
                                        t0 = results[21];
                                        t1 = results[22];

                                        results[21] = results[(j + 1) * 3];
                                        results[22] = results[(j + 1) * 3 + 1];
                                    }
                                }
                            }
                            i = 8;
                        }
                    }

                    for (int i3 = 7, ki = 0; i3 > 0; i3--, ki++) {
                        if (ki >= this.racers[21]) {
                            this.racers[i3 * 27 + 21] += 1;
                        }
                    }
                }

                int speed = levelTargets[(this.currentLevel << 1) + 1];

                int collected = this.pickupCount;

                if ((raceFlags & 0x10) != 0) {
                    collected = this.hitCount;
                }
                for (int i = 0; i < 5; i++) {
                    // The bands are 5, 25, 45, 65 and 85 percent of the level speed, and the
                    // highest one exceeded wins. Example: speed 200 gives thresholds 10, 50, 90,
                    // 130 and 170. If none is exceeded, rating keeps its earlier value.
                    if (collected > (5 + i * 20) * (speed << 8) / 100 >> 8) {
                        this.rating = i;
                    }
                }

                if (this.racers[24] > 0) {
                    raceFlags = raceFlags & ~0x20;
                }

                this.finishTime = this.raceTimer;
            }

            if ((this.racers[base + 18] & 0xC0) == 0) {
                this.racers[base + 18] |= 1024;
                if (isActive) {
                    if ((this.racers[base + 18] & 65536) == 0) {
                        int px = this.racers[5] % trackLength;
                        int qx = this.racers[base + 5] % trackLength;
                        int dx = px - qx;
                        if (dx < -29184) {
                            dx = dx + trackLength;
                        } else if (dx > 29184) {
                            dx = dx - trackLength;
                        }
                        if (dx > 0
                                && Math.abs(racers[base + 2]
                                        - racers[2]) < 14016) {

                            if (racers[base + 2] < racers[2]
                                    && this.racers[2] - 9344 - 4672 > -((roadWidth << 7) - 5120)) {
                                this.racers[base + 2] = this.racers[2]
                                        - 9344 - 4672;
                            } else {
                                this.racers[base + 2] = this.racers[2]
                                        + 9344 + 4672;
                            }
                        }
                    }

                    int laneBucket = 20;
                    int heightBucket = 30;

                    // Cost buckets: laneCosts covers lateral buckets -6..6 at index + 6, each 20 << 8 =
                    // 5120 wide. heightCosts covers 5 vertical buckets of 30 << 8 = 7680. Every bucket
                    // starts at laneBucket.
                    int[] laneCosts = new int[6 + 6 + 1];
                    for (int i = 0; i < laneCosts.length; i++) {
                        laneCosts[i] = laneBucket;
                    }
                    int[] heightCosts = new int[5];
                    for (int i = 0; i < heightCosts.length; i++) {
                        heightCosts[i] = laneBucket;
                    }

                    for (int i = 0, addr = 0; i < 16; i++, addr += 27) {
                        if (i != racerIndex
                                && ((this.racers[addr + 18] & 32768) != 0)) {
                            int ticks = 0;

                            int px = this.racers[addr + 5] % trackLength;
                            int qx = this.racers[base + 5] % trackLength;
                            int dx = px - qx;
                            if (dx < -29184) {
                                dx = dx + trackLength;
                            } else if (dx > 29184) {
                                dx = dx - trackLength;
                            }

                            if (dx > 0) {
                                if (racers[base + 8] + 256 > racers[addr + 8]) {
                                    // ticks is the distance divided by the closing step, so a racer
                                    // reached sooner adds a larger cost (laneBucket - ticks). The divisor
                                    // is positive here because of the test above.
                                    ticks = dx
                                            / (racers[base + 8] + 256 - racers[addr + 8]);
                                }
                            } else {
                                if (this.racers[addr + 0] == 51
                                        && racers[base + 8] < racers[addr + 8]) {
                                    ticks = -dx
                                            / (racers[addr + 8]
                                                    - racers[base + 8] + 1);
                                }

                                if (this.sectionProps[racerSection * 7 + 1] == 1) {
                                    ticks = -dx
                                            / (racers[base + 8] + 1);
                                }
                            }
                            if (ticks != 0) {
                                int p1 = (racers[addr + 2] - 4672) >> 8;
                                int p2 = (racers[addr + 2] + 4672 + 5120) >> 8;
                                for (int ip = p1 / laneBucket; ip < p2 / laneBucket; ip++) {
                                    if (0 <= ip + 6 && ip + 6 < laneCosts.length) {
                                        laneCosts[ip + 6] += laneBucket - ticks;
                                    }
                                }
                                int yp = racers[addr + 3];
                                p1 = (yp - 2336) >> 8;
                                p2 = (yp + 2336) >> 8;
                                for (int ip = p1 / heightBucket; ip < p2 / heightBucket; ip++) {
                                    if (ip < heightCosts.length) {
                                        heightCosts[ip] += laneBucket - ticks;
                                        heightCosts[(ip + 3) % 5] -= laneBucket - ticks;
                                    }
                                }
                            }
                        }
                        // after slot 0 the scan continues at slot 9
                        if (addr == 0) {
                            addr = 216;
                            i = 8;
                        }
                    }

                    for (int j = 0; j < this.visibleItemCount; j++) {
                        int type = (itemData[visibleItems[j] + 1] >> 16) & 0xFF;
                        int ticks = 0;
                        int px = itemData[visibleItems[j]] % trackLength;
                        int qx = this.racers[base + 5] % trackLength;
                        int dx = px - qx;
                        if (dx < -29184) {
                            dx = dx + trackLength;
                        } else if (dx > 29184) {
                            dx = dx - trackLength;
                        }

                        if (dx > 0) {
                            // Object types 102..106 ahead that are reached within laneBucket ticks lower
                            // the cost of their buckets, drawing the racer toward them.
                            if (102 <= type && type <= 106) {
                                ticks = dx / (racers[base + 8] + 1);
                                if (0 != ticks && ticks < laneBucket) {
                                    int p1 = (itemData[visibleItems[j] + 1] >> 24 << 8);
                                    int p2 = (itemData[visibleItems[j] + 1] >> 24 << 8);

                                    for (int ip = ((p1 - 2336 + 2560) >> 8) / laneBucket; ip < ((p2 + 2336) >> 8)
                                            / laneBucket; ip++) {
                                        if (0 <= ip + 6 && ip + 6 < laneCosts.length) {
                                            laneCosts[ip + 6] -= laneBucket - ticks;
                                        }
                                    }
                                    int yp = (itemData[visibleItems[j] + 1] >> 8 & 0xFF) << 8;
                                    p1 = (yp - 2336) >> 8;
                                    p2 = (yp + 2336) >> 8;
                                    for (int ip = p1 / heightBucket; ip < p2 / heightBucket; ip++) {
                                        if (ip < heightCosts.length) {
                                            heightCosts[ip] -= laneBucket - ticks;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    int target = 0;
                    int minBucket = 0;
                    int minCost = 99999;

                    for (int i = ((racers[base + 2] + 128 * 20) >> 8) / laneBucket; i < 6; i++) {
                        if (i + 6 >= 0 && laneCosts[6 + i] < minCost) {
                            minCost = laneCosts[6 + i];
                            minBucket = i;
                        }
                    }

                    int leftMinCost = 99999;

                    for (int i = ((racers[base + 2] + 128 * 20) >> 8) / laneBucket; i >= -6; i--) {
                        if (i + 6 < laneCosts.length) {
                            if (laneCosts[6 + i] < leftMinCost) {
                                leftMinCost = laneCosts[6 + i];
                                target = i;
                            }
                        }
                    }

                    if (minCost < leftMinCost) {
                        target = minBucket;
                    }

                    int px = ((racers[base + 2] + 128 * 20) >> 8) / laneBucket;
                    if (px > target) {
                        target = px - target;
                        target = target << 14;
                        if (racers[base + 14] > -target) {
                            racers[base + 14] -= steerRates[0] << 1;
                        } else {
                            racers[base + 14] += steerRates[1] << 1;
                        }
                    } else if (((racers[base + 2] + 128 * 20) >> 8) / laneBucket < target) {
                        target = target - ((racers[base + 2] + 128 * 20) >> 8)
                                / laneBucket;
                        target = target << 14;
                        if (racers[base + 14] < target) {
                            racers[base + 14] += steerRates[0] << 1;
                        } else {
                            racers[base + 14] -= steerRates[1] << 1;
                        }
                    }

                    target = 0;
                    minBucket = 0;
                    minCost = 99999;

                    for (int i = 0; i < 5; i++) {
                        if (heightCosts[i] < minCost) {
                            minCost = heightCosts[i];
                            minBucket = i;
                        }
                    }

                    int diff = minBucket
                            - (((racers[base + 3] + 128 * 20) >> 8) / heightBucket);
                    this.racers[base + 18] |= 1024;

                    if (diff < 0) {
                        racers[base + 15] = -57344;
                    } else {
                        racers[base + 15] = 28672;
                    }
                } else {

                    this.racers[base + 14] = 0;

                    this.racers[base + 16] = 0;

                    if (this.racers[base + 2] > (roadWidth << 7)
                            - 9344) {
                        this.racers[base + 2] = (roadWidth << 7)
                                - 9344;
                    } else if (this.racers[base + 2] < -(roadWidth << 7)
                            + 9344) {
                        this.racers[base + 2] = -(roadWidth << 7)
                                + 9344;
                    }

                    // The running sum plus sectionStep modulo the current segment length gives a cell
                    // index into trackCells, which holds 4 ints per cell.
                    int cell = 0;
                    for (int j = 0; j <= this.rival - 1; j++) {
                        cell += this.sectionLengths[j];
                    }
                    cell = cell + this.sectionStep
                            % this.sectionLengths[this.rival];

                    int cellType = -1;
                    int item = 0;
                    if ((this.racers[base + 5] & 0xFF00) < racers[base + 8]) {
                        cellType = ((trackCells[cell * 4] & 0xFF00) >> 8)
                                + 100 - 1;
                    } else if ((this.racers[base + 5] & 0xFF00) < 32768
                            + racers[base + 8]) {
                        cellType = ((trackCells[cell * 4 + 2] & 0xFF00) >> 8)
                                + 100 - 1;
                    }

                    if ((cellType == 101)
                            && (this.racers[base + 19] == 0)) {
                        int range = 100;
                        int roll = Math.abs(this.effectRandom.next() % range);

                        if (roll < this.sectionProps[racerSection * 7 + 3]) {
                            item = 7;
                        } else if (roll < this.sectionProps[racerSection * 7 + 2]) {
                            item = 2;
                        } else if (roll < this.sectionProps[racerSection * 7 + 4]) {
                            item = 3;
                        }

                        if (item != 0) {
                            this.racers[base + 19] = item;
                            this.racers[base + 12] = 0;
                        }
                    } else if ((cellType == 103)
                            && (racers[base + 18] & 4) == 0) {
                        this.racers[base + 10] = 10;
                        racers[base + 18] |= 16384;
                    }

                }

                boolean leading = false;

                for (int i = 1; i < 8; i++) {
                    if ((this.racers[i * 27 + 21] > this.racers[21])
                            && (this.racers[i * 27 + 24] > 0)
                            && ((this.racers[i * 27 + 18] & 0x00011000) == 0)) {
                        leading = true;
                    }
                }

                if (((this.racers[18] & 0x20000) == 0)
                        && ((this.racers[18] & 0x10) == 0) && leading) {
                    if (this.racers[base + 19] > 4) {
                        if (this.racers[base + 12] > 20) {
                            attackRacer(racerIndex, 0);

                            this.racers[base + 12] = 0;

                            this.racers[base + 19] -= 1;

                            if (this.racers[base + 19] <= 4) {
                                this.racers[base + 19] = 0;
                            }

                        }
                    } else if (this.racers[base + 19] == 2) {
                        if (this.racers[base + 12] > 20) {
                            int itemSlot = allocateProjectile();

                            spawnProjectile(itemSlot, base);
                        }
                    } else if (this.racers[base + 19] == 3) {
                        int z0 = this.racers[base + 5];
                        int z1 = this.racers[5];
                        if ((z0 > z1)
                                || this.racers[base + 12] > 50) {
                            this.racers[base + 19] = 0;
                            this.racers[base + 11] = 30;
                        }
                    }
                }
            }
            if (((raceFlags & 0x0002) != 0)
                    && ((this.racers[18] & 0x20000) == 0)) {

                if (((this.racers[2] - 9344) < (this.racers[base
                        + 2] + 9344))
                        && ((this.racers[2] + 9344) > (this.racers[base
                                + 2] - 9344))
                        && ((this.racers[3] - 9344) < (this.racers[base
                                + 3] + 9344))
                        && ((this.racers[3] + 9344) > (this.racers[base
                                + 3] - 9344)) && (this.racers[5] < this.racers[base + 5])) {

                    this.racers[18] |= 2048;
                }

            }
        }

        if ((this.racers[base + 18] & 0x40) != 0) {
            if (racers[base + 26] <= 0) {
                this.racers[base + 18] &= ~0xC0;
            }
        }

        if ((this.racers[base + 18] & 0x200) != 0) {
            if (racers[base + 26] <= 0) {
                this.racers[base + 18] &= ~0x200;
            }
        }

        if (this.racers[base + 11] != 0) {
            this.racers[base + 11] -= 1;
        }

        if ((raceFlags & 2) != 0
                && (this.racers[base + 18] & 2048) != 0
                && this.racers[base + 19] == 2) {
            this.racers[base + 25] += 1;
            if (this.racers[base + 25] > 5) {
                this.racers[base + 25] = 5;
            }
        }

        int playerCarType = this.racers[0];

        int row = (playerCarType >> 1);
        row *= 12;
        row = row + 4;

        // This gives the 65536-wide block of the track holding cameraPosition. The "+ 2" shift is
        // skipped in the last block, (trackLength >> 16) - 1.
        int block = ((this.cameraPosition + 65536) % this.trackLength) & ~65535;

        block = block >> 16;

        if (racerIndex != 0) {
            if (this.racers[base + 5] > this.racers[5] + 8192
                    - 2304) {
                row = row - 4;
            } else {
                if ((racers[base + 18] & 4) == 0) {
                    if (block != (trackLength >> 16) - 1
                            && this.racers[base + 5] < this.racers[5]
                                    + 2304) {
                        row = row + 2;
                    }
                }
            }
        }

        int speedStep = 0;
        if ((racers[base + 18] & 0x2) != 0) {
            row = (playerCarType >> 1);
            row *= 12;
            row += 10;
            speedStep = speedTable[row]
                    / (1 + ((this.racers[base + 9]) >> 8));
        } else if ((racers[base + 18] & 0x4) != 0
                && racerIndex != (this.rival + 1)) {
            row = (playerCarType >> 1);

            row *= 12;

            speedStep = speedTable[row]
                    / (1 + ((this.racers[base + 9]) >> 8));
        } else if ((racers[base + 18] & 0x0400) != 0) {
            if ((racers[base + 18] & 16384) != 0) {
                row = (playerCarType >> 1);
                row *= 12;
                row += 6;

                if (racerIndex != 0) {
                    row += sectionProps[(racerIndex - 1) * 7 + 0] << 1;
                } else {
                    row += carBoost[playerCarType] << 1;
                }
            }

            speedStep = speedTable[row]
                    / (1 + ((this.racers[base + 9]) >> 8));
        }

        if (this.racers[base + 9]
                + speedStep > speedTable[row
                        + 1] * 256 >> 8) {

            if (racerIndex != 0 && (racers[base + 18] & 2) == 0) {
                speedStep = -128;
            } else {
                speedStep = -96;
            }
        }

        this.racers[base + 13] = speedStep;

        this.racers[base + 9] += speedStep;

        row = (playerCarType >> 1);
        row *= 12;
        row += 10;

        int maxSpeed = speedTable[row + 1];

        if (racerIndex != 0) {
            if ((racers[base + 18] & 0x0400) == 0) {
                maxSpeed = 256 * 2 * 3;
            }
        }

        // With flag 4, apart from record rival + 1, the racer's cap follows the player's current
        // speed.
        if ((racers[base + 18] & 0x4) != 0
                && racerIndex != (this.rival + 1)) {
            maxSpeed = this.racers[9];
        }

        if (!isActive) {
            if (this.racers[base + 5] < this.racers[5]
                    + 8192 - 2304
                    && (racers[base + 18] & 4) == 0) {
                row = (playerCarType >> 1);
                row *= 12;
                row += 6;
                maxSpeed = speedTable[row + 1];
            } else {
                if (this.racers[base + 5] > this.racers[5]) {
                    maxSpeed = 0;
                    racers[base + 18] = (this.racers[base + 18] & ~0x0400);
                }
            }
        }

        if (this.racers[14] != 0) {
            if (racerIndex == 0) {
                this.racers[9] -= 48;
            }
        }

        if (this.racers[base + 9] < 614) {
            this.racers[base + 9] = 614;
        } else if (this.racers[base + 9] > maxSpeed
                && (this.racers[base + 18] & 0x2) == 0) {
            this.racers[base + 9] = maxSpeed;
        }

        if (this.racers[base + 10] != 0) {
            this.racers[base + 10] -= 1;
        } else {
            racers[base + 18] = (this.racers[base + 18] & ~0x4000);
        }

        if (this.racers[base + 26] > 0) {
            this.racers[base + 26] -= 1;
        }

        this.racers[base + 16] -= (this.racers[base + 16]
                - this.racers[base + 14]);
        this.racers[base + 17] -= (this.racers[base + 17]
                - this.racers[base + 15]);

        this.racers[base + 6] = (this.racers[base + 9]
                * sine(
                        (this.racers[base + 16] >> 8) & 0x01FF))
                >> 16;

        if ((this.racers[base + 18] & 0x1000) != 0) {
            this.racers[base + 6] = (256 * 19 * sine(24))
                    >> 16;
            if (this.racers[base + 2] < 0) {
                this.racers[base + 6] = (256 * 19
                        * sine(488))
                        >> 16;
            }

            if (racerIndex == 0
                    && (this.racers[18] & 0x20000) == 0) {
                this.raceFlags |= 32;
            }
        }

        // 655 is about 65536 / 100, so sineTable[128] acts as a percentage. Example: 100 gives a step
        // of about the speed itself.
        this.racers[base + 8] = (this.racers[base + 9]
                * (sineTable[128] * 655)) >> 16;

        this.racers[base + 7] = ((this.racers[base + 9]
                >> 2)
                * sine((this.racers[base + 17] >> 7)
                        & 0x01FF))
                >> 16;

        this.racers[base + 5] += this.racers[base + 8];
        this.racers[base + 4] = (this.racers[base + 5]
                + 131072) % 131072;

        if (racerIndex == 0) {
            this.roadTilt = -(this.racers[6] >> 9);

            if (this.roadTilt > 3) {
                this.roadTilt = 3;
            } else if (this.roadTilt < -3) {
                this.roadTilt = -3;
            }

            if ((this.racers[2] <= ((roadWidth << 7) + 5120))
                    && (this.racers[2] >= -((roadWidth << 7) + 5120))
                    || (racers[base + 18] & 0x1000) != 0) {

                this.racers[2] += this.racers[6] << 2;

            }

            if ((racers[base + 18] & 0x80) == 0
                    && (this.racers[18] & 0x20000) == 0) {

                if ((currentKeys & 0x000c) != 0) {

                    if (47 < (this.horizon
                            - (this.racers[7] >> 7))
                            && (this.horizon - (this.racers[7] >> 7)) < (screenHeight
                                    - 47)) {
                        this.horizon -= this.racers[7] >> 7;
                    }
                    this.racers[3] += this.racers[7] << 2;
                }
            }

        } else {
            this.racers[base + 2] += this.racers[base
                    + 6] << 2;

            this.racers[base + 3] += this.racers[base
                    + 7] << 2;
        }

        if (this.racers[base + 24] <= 0) {
            if ((this.racers[base + 18] & 0x1000) == 0) {

                project(this.racers[base + 2],
                        this.racers[base + 3],
                        (this.racers[base + 4] + 131072) % 131072, false);
                for (int i = 0; i < 6; i++) {
                    resetParticle(i, this.projectedX, this.projectedY, this.starField);
                }

                this.finishTime = this.raceTimer;
            }
            this.racers[base + 24] = 0;

            this.racers[base + 18] |= 4096;
        }

        if ((this.racers[base + 18] & 0x1000) == 0) {
            if (this.racers[base + 2] > ((roadWidth << 7) + 5120)) {
                this.racers[base + 2] = ((roadWidth << 7) + 5120);
            } else if (this.racers[base + 2] < -((roadWidth << 7)
                    + 5120)) {
                this.racers[base + 2] = -((roadWidth << 7) + 5120);
            }
        }

        if (this.racers[base + 3] < 0) {
            this.racers[base + 3] = 0;
            if (this.racers[base + 7] < 0) {
                this.racers[base + 7] = 0;
            }
        }

        if (this.racers[base + 3] > (screenHeight - 53) << 8) {
            this.racers[base + 3] = (screenHeight - 53) << 8;
            if (this.racers[base + 7] > 0) {
                this.racers[base + 7] = 0;
            }
        }

        if (racerIndex == 0) {
            if (this.racers[3] == 0) {
                this.racers[18] |= 1;

                if (this.racers[9] > 768) {
                    this.racers[9] -= 512 * this.racers[9] / 304 / 8;
                }

                this.racers[24] -= 1;
            }

            laps = this.racers[5] / trackLength;
            if ((laps < 1)
                    && ((this.racers[18] & 0x80) == 0)
                    && ((this.racers[18] & 0x00020000) == 0)) {
                if ((actionPressed & 0x0010) != 0) {
                    if (this.racers[19] != 0) {
                        if (this.racers[19] == 2
                                && this.racers[25] == 5) {
                            int itemSlot = allocateProjectile();

                            spawnProjectile(itemSlot, 0);
                            this.racers[25] = 0;
                        }
                    }
                } else {

                    if (this.racers[19] > 4
                            && ((this.racers[base
                                    + 18] & 0x00000800) != 0)) {
                        if (this.racers[12] > 5) {

                            // The target is record rival + 1, or section + 1 when the
                            // player is already ahead of it.
                            int addr = this.rival + 1;

                            if (this.racers[base
                                    + 5] > this.racers[addr * 27
                                            + 5]) {
                                addr = this.section + 1;

                            }

                            attackRacer(0, addr);

                            this.racers[12] = 0;

                            this.racers[19] -= 1;

                            if (this.racers[19] <= 4) {
                                this.racers[19] = 0;
                            }
                        }
                    } else if (this.racers[19] == 3) {
                        if ((this.racers[18] & 0x00000010) != 0) {
                            this.racers[11] = 40;
                            this.racers[19] = 0;
                        }
                    }
                }
            }
        }
    }

	public void drawRacer(int racer) {
		int base = racer * 27;
		int lift = 0;
		if (racer == 0) {
			int upperLimit = speedTable[(racers[base + 0] >> 1) * 12 + 10 + 1];
			int lowerLimit = speedTable[(racers[base + 0] >> 1) * 12 + 4 + 1];
			if (racers[9] > upperLimit - 384) {
				lift = 512;
			} else if (racers[9] > lowerLimit + 96) {
				lift = 256;
			}
		}
		if (project(racers[base + 2], racers[base + 3], (racers[base + 4] + lift + 131072) % 131072, false)) {
			int centerX = this.projectedX;
			int centerY = this.projectedY;
			int shadowY = this.projectedGroundY;
			// sprite size step picked from the projected depth
			int size = (55188 - depthScale) / 5728;
			if (size < 0) {
				size = 0;
			} else if (size >= 8) {
				size = 7;
			}
			if (racer == 0 && lift > 0) {
				size++;
			}
			int frame = size > 0 ? (size - 1) * 7 + 65536 : 0;
			int bodySprite = 3 + racers[base + 1] * 131072;
			int wheelSprite = 13 + racers[base + 1] * 131072;
			int headSprite = 27 + racers[base + 1] * 131072;
			int tilt = racers[base + 13] >> 6;
			if (tilt > 3) {
				tilt = 3;
			} else if (tilt < -3) {
				tilt = -3;
			}
			int bounce = tilt * depthScale >> 16;
			if (getFrameWidth(1441792 + size) > 1) {
				drawSprite(centerX + (effectRandom.next() & 1), shadowY + (effectRandom.next() & 1) - bounce, 1441792 + size, graphics, bufferGraphics);
			}
			if (size <= 4) {
				int lean = racers[base + 6] >> 9;
				if (lean < -3) {
					lean = -3;
				} else if (lean > 3) {
					lean = 3;
				}
				bodySprite -= lean;
				wheelSprite -= lean << 1;
				headSprite -= lean << 1;
			}
			int shake = -(effectRandom.next() & 1) * depthScale >> 16;
			if (racer == 0) {
				if (frame == 0 && racers[26] > 0) {
					if ((racers[18] & 0x40) != 0) {
						drawStarField(centerX, centerY, 1048608, 31);
					} else if ((racers[18] & 0x200) == 0) {
						int headLeftX = (getFrameWidth(headSprite) >> 1) - getAnchorX(headSprite);
						int headRightX = (getFrameWidth(headSprite + 1) >> 1) - getAnchorX(headSprite + 1);
						int headLeftY = (getFrameHeight(headSprite) >> 1) - getAnchorY(headSprite);
						int headRightY = (getFrameHeight(headSprite + 1) >> 1) - getAnchorY(headSprite + 1);
						if ((raceTimer & 1) == 0) {
							drawSprite(centerX, centerY + shake - bounce, headSprite, graphics, bufferGraphics);
							drawSprite(centerX, centerY + shake - bounce, headSprite + 1, graphics, bufferGraphics);
							if ((raceTimer & 2) == 0) {
								drawSprite(centerX + headLeftX, centerY + shake - bounce + headLeftY, 1048624, graphics, bufferGraphics);
								drawSprite(centerX + headRightX, centerY + shake - bounce + headRightY, 1048624, graphics, bufferGraphics);
							}
						}
					}
				}
				if ((racers[18] & 0x200) != 0) {
					centerX += effectRandom.next() % 4;
					centerY += effectRandom.next() % 4;
				}
			}
			drawSprite(centerX, centerY + shake - bounce, bodySprite + frame, graphics, bufferGraphics);
			int leftX = (getFrameWidth(wheelSprite) >> 1) - getAnchorX(wheelSprite);
			int rightX = (getFrameWidth(wheelSprite + 1) >> 1) - getAnchorX(wheelSprite + 1);
			int leftY = (getFrameHeight(wheelSprite) >> 1) - getAnchorY(wheelSprite);
			int rightY = (getFrameHeight(wheelSprite + 1) >> 1) - getAnchorY(wheelSprite + 1);
			if ((racers[base + 18] & 0x1000) != 0) {
				leftX = size;
				if (leftX >= 6) {
					leftX = 5;
				}
				if (racer != 0) {
					for (leftX = 0; leftX < 3; leftX++) {
						drawSprite(centerX + leftX + effectRandom.next() % 5, centerY + leftX + effectRandom.next() % 5, 1048592 + size + leftX, graphics, bufferGraphics);
					}
				} else {
					drawStarField(centerX, centerY, 1048592 + leftX, getFrameHeight(bodySprite + frame));
				}
			}
			if (racer == 0) {
				if ((racers[18] & 0x4000) != 0 || lift > 0) {
					if (size < 5) {
						drawSprite(centerX, centerY + shake - bounce, wheelSprite, graphics, bufferGraphics);
						drawSprite(centerX, centerY + shake - bounce, wheelSprite + 1, graphics, bufferGraphics);
					}
					if ((raceTimer & 1) == 0 && racer == 0) {
						drawSprite(centerX + leftX, centerY + shake - bounce + leftY, 1048576 + size, graphics, bufferGraphics);
						drawSprite(centerX + rightX, centerY + shake - bounce + rightY, 1048576 + size, graphics, bufferGraphics);
					}
				}
				if ((racers[18] & 0x4000) != 0) {
					drawFan(centerX);
				} else {
					drawRays(centerX, centerY);
				}
				if (raceTimer > 0 && racers[3] == 0) {
					int jitterY = trackRandom.next() % 3;
					int jitterX = trackRandom.next() % 3;
					int halfWidth = getFrameWidth(bodySprite) >> 1;
					int top = getFrameHeight(bodySprite) - getAnchorY(bodySprite);
					if (roadTilt == 0) {
						drawSprite(centerX - halfWidth + jitterX, centerY + shake - bounce + jitterY + top, 1507363 + raceTimer % 3, graphics, bufferGraphics);
						drawSprite(centerX + halfWidth + jitterX, centerY + shake - bounce + jitterY + top, 1507360 + raceTimer % 3, graphics, bufferGraphics);
					} else if (roadTilt < 0) {
						drawSprite(centerX + halfWidth + jitterX, centerY + shake - bounce + jitterY + top, 1507360 + raceTimer % 3, graphics, bufferGraphics);
					} else {
						drawSprite(centerX - halfWidth + jitterX, centerY + shake - bounce + jitterY + top, 1507363 + raceTimer % 3, graphics, bufferGraphics);
					}
				}
				if ((racers[18] & 0x1000) == 0 && (racers[18] & 0x20000) == 0) {
					int threatened = 0;
					for (int other = 1; other < 8; other++) {
						if (racers[other * 27 + 21] > racers[21] && racers[other * 27 + 24] > 0) {
							threatened = 1;
						}
					}
					if (racers[(rival + 1) * 27 + 19] > 4 && threatened == 1) {
						int spread = 6;
						if (racers[14] == 0) {
							spread = 2;
						}
						if (racers[(rival + 1) * 27 + 12] >= 10) {
							drawSprite(centerX + (raceTimer >> 1) % spread, centerY + shake - bounce + effectRandom.next() % spread, 1376271, graphics, bufferGraphics);
						}
					}
				}
				size -= 2;
				if (size < 0) {
					size = 0;
				}
				if ((racers[18] & 0x200) != 0) {
					for (int piece = 0; piece < 3; piece++) {
						drawSprite(centerX + effectRandom.next() % 5, centerY + shake - bounce + effectRandom.next() % 5, 1048624 + size + piece % 3, graphics, bufferGraphics);
					}
					return;
				}
			} else {
				if ((racers[19] > 4 || racers[19] == 2) && racers[5] < racers[base + 5]) {
					int effectFrame = 0;
					if (racers[19] == 2 && racers[25] == 5 || racers[19] > 4 && (racers[18] & 0x800) != 0) {
						effectFrame = 2;
					}
					if ((racers[18] & 0x800) != 0) {
						drawSprite(centerX + effectRandom.next() % 6, centerY + shake - bounce + effectRandom.next() % 2, 1376269 + effectFrame, graphics, bufferGraphics);
					}
				}
				size -= 2;
				if (size < 0) {
					size = 0;
				}
				if ((racers[base + 18] & 0x200) != 0 && (raceTimer & 1) == 0) {
					for (int piece = 0; piece < 3; piece++) {
						drawSprite(centerX + effectRandom.next() % 5, centerY + shake - bounce + effectRandom.next() % 5, 1048624 + size + piece % 3, graphics, bufferGraphics);
					}
				} else if ((racers[base + 18] & 0x40) != 0) {
					for (int piece = 0; piece < 3; piece++) {
						drawSprite(centerX + effectRandom.next() % 5, centerY + effectRandom.next() % 5, 1048608 + size + piece % 3, graphics, bufferGraphics);
					}
				}
				// health bar above the racer
				graphics.setColor(65280);
				graphics.fillRect(centerX - 13, centerY - (getFrameHeight(bodySprite + frame) + 6), 27, 4);
				// Example: 50 of 100 health gives 27 - 13 = 14 red pixels. Every carHealth entry
				// used here must be nonzero.
				int lost = 27 - racers[base + 24] * 27 / carHealth[racers[base + 0]];
				graphics.setColor(16711680);
				graphics.fillRect(centerX - 13, centerY - (getFrameHeight(bodySprite + frame) + 6), lost, 4);
			}
		}
	}

	// projects a world point onto the screen; false when it lies too far ahead
	public boolean project(int x, int y, int z, boolean blend) {
		int worldX = x * 256 >> 8;
		int worldY = y * 256 >> 8;
		int depth = (z >> 8) - (cameraZ >> 8);
		if (depth <= -16) {
			depth += 512;
		}
		if (depth >= 96) {
			return false;
		}
		projectedGroundY = 1 + screenHeight - depth * horizon / (depth + 16);
		projectedY = screenHeight - depth * (horizon - (worldY >> 8)) / (depth + 16) - (worldY >> 8);
		int curve;
		if (depth < curveStart) {
			curve = 0;
		} else {
			curve = curveOffset + curveSlope * (depth - curveStart);
		}
		this.projectedX = 104 + ((curve >> 10) - (cameraX >> 8) + (worldX * 16 >> 8) / (depth + 16));
		if (blend) {
			this.projectedX = 104 + (curve >> 10) - (cameraX >> 8) + (worldX >> 8);
			int flatX = this.projectedX;
			this.projectedX = 104 + ((curve >> 10) - (cameraX >> 8) + (worldX * 16 >> 8) / (depth + 16));
			this.projectedX += flatX - this.projectedX >> 1;
		}
		depthScale = 1048576 / (depth + 16);
		return true;
	}

	// shape: 0 octagon, 1 diamond, 2 square, 3 triangle
	public int drawMarker(int x, int y, int size, int shape) {
		int top = 0;
		int bottom = 0;
		if (shape == 3) {
			for (int line = 0; line < 4; line++) {
				graphics.drawLine(x - (size >> 1) - line, y + line, x + (size >> 1) + line, y + line);
				graphics.drawLine(x, y - size - line, x - (size >> 1) - line, y + line);
				graphics.drawLine(x, y - size - line, x + (size >> 1) + line, y + line);
			}
			return y + 4;
		}
		if (shape == 1) {
			for (int line = 0; line < 4; line++) {
				graphics.drawLine(x - (size >> 1) - line, y, x, y - size - line);
				graphics.drawLine(x + (size >> 1) + line, y, x, y - size - line);
				graphics.drawLine(x - (size >> 1) - line, y, x, y + size + line);
				graphics.drawLine(x + (size >> 1) + line, y, x, y + size + line);
			}
			return y + size + 4;
		}
		if (shape == 0) {
			for (int line = 0; line < 4; line++) {
				graphics.drawLine(x - (size >> 1), y - size - line, x + (size >> 1), y - size - line);
				graphics.drawLine(x + (size >> 1), y - size - line, x + size + line, y - (size >> 1));
				graphics.drawLine(x + size + line, y - (size >> 1), x + size + line, y + (size >> 1));
				graphics.drawLine(x + size + line, y + (size >> 1), x + (size >> 1), y + size + line);
				graphics.drawLine(x + (size >> 1), y + size + line, x - (size >> 1), y + size + line);
				graphics.drawLine(x - (size >> 1), y + size + line, x - size - line, y + (size >> 1));
				graphics.drawLine(x - size - line, y + (size >> 1), x - size - line, y - (size >> 1));
				graphics.drawLine(x - size - line, y - (size >> 1), x - (size >> 1), y - size - line);
			}
			return y + size + 4;
		}
		if (shape == 2) {
			for (int line = 0; line < 4; line++) {
				graphics.drawLine(x - (size >> 1) - line, y - (size >> 1) - line, x + (size >> 1) + line, y - (size >> 1) - line);
				graphics.drawLine(x + (size >> 1) + line, y - (size >> 1) - line, x + (size >> 1) + line, y + (size >> 1) + line);
				graphics.drawLine(x + (size >> 1) + line, y + (size >> 1) + line, x - (size >> 1) - line, y + (size >> 1) + line);
				graphics.drawLine(x - (size >> 1) - line, y + (size >> 1) + line, x - (size >> 1) - line, y - (size >> 1) - line);
			}
			return y + (size >> 1) + 4;
		}
		return bottom;
	}
    
	public void buildSkyColumns() {
		skyColumns = new Image[16];
		int columnWidth = 11;
		for (int column = 0; column < 16; column++) {
			// 16 columns of 11 px copy a 176 by 141 region of the sprite chosen by themeImage, so
			// loadTheme must run first.
			skyColumns[column] = Image.createImage(columnWidth, 141);
			Graphics target = skyColumns[column].getGraphics();
			drawSpriteCropped(0, 140, 1114112 + themeImage, target, bufferGraphics, column * columnWidth, 0, columnWidth, 141);
		}
	}

	public void freeSkyColumns() {
		for (int column = 0; column < 16; column++) {
			skyColumns[column] = null;
		}
	}

	public void loadRace(int track, int car, int theme) {
		loadRaceStep(track, car, theme);
		roadTilt = 0;
		horizon = 84;
	}

	// performs one loading step per call and returns the next step, 100 when done
	public int loadRaceStep(int track, int car, int theme) {
		if (loadStep == 0) {
			raceKeyMap = new int[35];
			levelTargets = new int[24];
			InputStream stream = openResource("D27");
			skipBytes(stream, 1369);
			readInts(stream, levelTargets, 0, 24);
			readInts(stream, raceKeyMap, 0, 35);
			closeStream(stream);
			raceTimer = -16;
			finishTime = -16;
			sineTable = new byte[256];
			itemTimes = new int[12];
			collectedItems = new int[12];
			itemData = new int[24];
			visibleObjects = new int[16];
			visibleItems = new int[12];
			starField = new int[30];
			rays = new int[42];
			fanLines = new int[140];
			dotPositions = new int[4];
			for (int index = 0; index < 4; index++) {
				dotPositions[index] = 0;
			}
			sectionLengths = new int[7];
			section = 0;
			rival = 0;
			sectionCounter = 0;
			parkedRacer = 2;
			sectionStep = 0;
			raceFlags &= ~0x40;
			sectionProps = new int[49];
			trackCells = new int[240];
			InputStream trackStream = openResource("D28");
			// skip the records of the preceding tracks
			for (int index = 0; index < track; index++) {
				readByte(trackStream);
				int value = 0;
				while (value != 255) {
					value = readByte(trackStream);
					if (value != 255) {
						skipBytes(trackStream, 15);
					}
				}
			}
			trackRandom.setSeed((track << 7) + 151293);
			int index = 0;
			while (index < trackCells.length) {
				trackCells[index++] = trackRandom.next() % 5 << 24;
			}
			trackLength = 0;
			roadWidth = readByte(trackStream) << 1;
			nextIndex = roadWidth * 256 >> 8;
			int count;
			do {
				count = readByte(trackStream);
				if (count != 255) {
					count <<= 1;
					sectionLengths[section] = count;
					for (int part = 0; part < 4; part++) {
						trackCells[trackLength * 4 + part] = readByte(trackStream) << 8;
						trackCells[trackLength * 4 + part] |= readByte(trackStream);
					}
					for (int step = 1; step < count; step++) {
						for (int part = 0; part < 4; part++) {
							trackCells[(trackLength + step) * 4 + part] = trackCells[trackLength * 4 + part];
						}
					}
					int propBase = section * 7;
					sectionProps[propBase + 5] = readByte(trackStream);
					sectionProps[propBase + 6] = readByte(trackStream);
					sectionProps[propBase + 2] = readByte(trackStream);
					sectionProps[propBase + 3] = readByte(trackStream);
					sectionProps[propBase + 4] = readByte(trackStream);
					sectionProps[propBase + 0] = readByte(trackStream);
					sectionProps[propBase + 1] = readByte(trackStream);
					trackLength += count;
					section++;
				}
			} while (count != 255);
			trackCells[0] = 256;
			closeStream(trackStream);
			// The loaded count is not kept; section restarts at 0.
			section = 0;
			return ++loadStep;
		}
		if (loadStep == 1) {
			ensureImage(23);
			return ++loadStep;
		}
		if (loadStep == 2) {
			ensureImage(22);
			return ++loadStep;
		}
		if (loadStep == 3) {
			ensureImage(21);
			return ++loadStep;
		}
		if (loadStep == 4) {
			trackLength <<= 16;
			// Example: roadWidth 64 gives -8 << 7 = -1024.
			cameraX = -roadWidth / 8 << 7;
			cameraPosition = trackLength % trackLength;
			cameraZ = cameraPosition % 131072;
			initRacers(car);
			return ++loadStep;
		}
		if (loadStep == 5) {
			loadTheme(theme);
			return ++loadStep;
		}
		if (loadStep == 6) {
			buildSkyColumns();
			return ++loadStep;
		}
		if (loadStep == 7) {
			return ++loadStep;
		}
		if (loadStep == 8) {
			System.gc();
			return ++loadStep;
		}
		return 100;
	}

	public void releaseRace() {
		raceKeyMap = null;
		speedTable = null;
		steerRates = null;
		carHealth = null;
		carBoost = null;
		carHitChance = null;
		sineTable = null;
		racers = null;
		itemTimes = null;
		collectedItems = null;
		itemData = null;
		visibleObjects = null;
		visibleItems = null;
		sectionLengths = null;
		sectionProps = null;
		trackCells = null;
		starField = null;
		rays = null;
		fanLines = null;
		dotPositions = null;
		for (int index = 0; index < 8; index++) {
			unloadImage(1 + (index << 1));
		}
		unloadImage(17 + (themeImage >> 16));
		unloadImage(21);
		unloadImage(23);
		unloadImage(22);
		System.gc();
		freeSkyColumns();
		System.gc();
	}

	public void loadTheme(int theme) {
		if (theme == 0) {
			ensureImage(17);
			skyColor = 7252965;
			groundColor = 6204857;
			dotColor = 16777215;
		} else if (theme == 1) {
			ensureImage(18);
			skyColor = 8503265;
			groundColor = 12896203;
			dotColor = 16777215 - groundColor;
		} else if (theme == 2) {
			ensureImage(19);
			skyColor = 3040172;
			groundColor = 14067814;
			dotColor = 16777215;
		} else {
			ensureImage(20);
			skyColor = 14876928;
			groundColor = 16118934;
			dotColor = 16777215 - groundColor;
		}
		// The theme sits in the upper 16 bits, where buildSkyColumns and releaseRace read it.
		themeImage = theme << 16;
		skyScroll = 0;
		lastBuiltRow = -1;
		lastStep = -1;
		pairPlaced = false;
		gatePlaced = false;
		buildRow((cameraZ >> 16) % 2, cameraPosition % trackLength);
		buildRow(((cameraZ >> 16) + 1) % 2, (cameraPosition + 65536) % trackLength);
	}

  /**
   * Lays out the item slots for one on-screen row from the course map. It does nothing unless the
   * row differs from enteredScreen, so the segment and step counters advance exactly once per new row.
   */
  public void buildRow(int row, int position) {
    int pairDone = 0;
    int mirrored = 0;
    int gateDone = 0;
    if (row != lastBuiltRow) {
      int rowPos = position & ~0xffff;
      int cell;
      if ((raceFlags & 2) != 0) {
        rival = sectionCounter % 7;
        if (lastStep == sectionLengths[section] - 1) {
          int playerPlace = racers[21];
          int rivalPlace = racers[(rival + 1) * 27 + 21];
          int gap = racers[(rival + 1) * 27 + 5] - racers[5] >> 8;
          if (cameraPosition + 65536 > trackLength) {
            gap = 33;
          }
          if (racers[0] > 5 && currentLevel == 11) {
            gap = 16;
          }
          if (currentLevel == 5 || currentLevel == 7) {
            gap = 16;
          }
          if (playerPlace >= rivalPlace && (raceFlags & 2) != 0 && gap >= 32) {
            if (playerPlace > rivalPlace && cameraPosition + 65536 <= trackLength) {
              section--;
              if (section < 0) {
                section = 0;
              } else {
                sectionCounter--;
                int racerBase = 27 * (section + 1);
                if ((racers[racerBase + 18] & 0x1000) == 0) {
                  int rivalBase = (rival + 1) * 27;
                  parkedRacer = rival + 1;
                  // Flag 2 on the rival and 0x80 on raceFlags make the next row move that rival
                  // behind the player.
                  racers[rivalBase + 18] |= 2;
                  raceFlags |= 0x80;
                } else {
                  section++;
                  sectionCounter++;
                }
              }
            }
          } else {
            // Segments wrap after seven: for example, leaving segment 6 gives sectionCounter 7 and index
            // 0.
            sectionCounter = section + 1;
            section = sectionCounter % 7;
            int racerBase = 27 * (section + 1);
            racers[racerBase + 5] = rowPos;
            racers[racerBase + 4] = (rowPos + 131072) % 131072;
            int rivalBase = (rival + 1) * 27;
            parkedRacer = rival + 1;
            racers[rivalBase + 18] |= 4;
          }
          sectionStep = 0;
        } else if ((raceFlags & 0x80) != 0) {
          raceFlags &= ~0x80;
          int rivalBase = 27 * (rival + 1);
          racers[rivalBase + 5] = racers[5] - 768;
          racers[rivalBase + 4] = (racers[rivalBase + 5] + 131072) % 131072;
          racers[rivalBase + 9] = 614;
          racers[rivalBase + 8] = 614 * (sineTable[128] * 655) >> 16;
        }
        int segmentStartCell = 0;
        for (int s = 0; s <= section - 1; s++) {
          segmentStartCell += sectionLengths[s];
        }
        cell = segmentStartCell + sectionStep % sectionLengths[section];
      } else {
        cell = rowPos >> 16;
        int segmentEnd = 0;
        int s = 0;
        // This needs cell to be below the sum of all segment lengths, or the scan runs past
        // sectionLengths.
        while (segmentEnd <= cell) {
          segmentEnd += sectionLengths[s];
          s++;
        }
        section = s - 1;
        if (segmentEnd - sectionLengths[section] == cell) {
          sectionStep = 0;
        }
      }
      if (sectionStep == 0) {
        sectionStart = true;
      }
      if (cell == (trackLength >> 16) - 1 && rowPos > 0 || cameraPosition + 65536 > trackLength) {
        if (cell != (trackLength >> 16) - 1) {
          trackCells[cell * 4] = 256;
        }
        raceFlags |= 0x40;
      }
      int slotBase = row * 6;
      if ((racers[18] & 0x20000) == 0) {
        int column = 0;
        int slot = 0;
        while (column < 4) {
          if (trackCells[cell * 4 + column] != 0) {
            collectedItems[slot + slotBase] = 0;
            itemTimes[slot + slotBase] = -50;
            this.itemData[(slot << 1) + (slotBase << 1)] = rowPos + (column * 64 << 8);
            int type = ((trackCells[cell * 4 + column] & 0xff00) >> 8) + 100 - 1;
            if (type == 101 && !pairPlaced) {
              // a centre marker followed by a left and a right post
              this.itemData[(column << 1) + 1 + (slotBase << 1)] = 106 << 16 | 0x2000;
              slot++;
              int leftX = (roadWidth >> 1) - 36;
              int leftType = 104;
              collectedItems[slot + slotBase] = 0;
              itemTimes[slot + slotBase] = -50;
              this.itemData[(slot << 1) + (slotBase << 1)] = rowPos + (column * 64 << 8);
              this.itemData[(slot << 1) + 1 + (slotBase << 1)] = leftX << 24 | leftType << 16 | 0x5000;
              slot++;
              int rightX = -(roadWidth >> 1) + 36;
              int rightType = 105;
              collectedItems[slot + slotBase] = 0;
              itemTimes[slot + slotBase] = -50;
              this.itemData[(slot << 1) + (slotBase << 1)] = rowPos + (column * 64 << 8);
              this.itemData[(slot << 1) + 1 + (slotBase << 1)] = rightX << 24 | rightType << 16 | 0x5000;
              pairPlaced = true;
              pairDone = 1;
            } else if (type != 100) {
              // raceFlags bits 0x18 lift the one-gate-per-row-run limit.
              if ((raceFlags & 0x18) != 0) {
                gatePlaced = false;
              }
              if (type == 102 && !gatePlaced || type == 103) {
                if (type == 102) {
                  gatePlaced = true;
                  gateDone = 1;
                }
                int baseX = 0;
                int baseY = 8;
                int gridCell = trackCells[cell * 4 + column] & 0xff;
                // mirror the 3x3 grid horizontally
                if (sectionProps[section * 7 + 5] == 1 && !sectionStart) {
                  if (gridCell % 3 == 0) {
                    gridCell += 2;
                  } else if (gridCell % 3 == 2) {
                    gridCell -= 2;
                  }
                  mirrored = 1;
                }
                // mirror the 3x3 grid vertically
                if (sectionProps[section * 7 + 6] == 1 && !sectionStart) {
                  if (gridCell / 3 == 0) {
                    gridCell += 6;
                  } else if (gridCell / 3 == 2) {
                    gridCell -= 6;
                  }
                  mirrored = 1;
                }
                // With roadWidth 192 the grid columns sit at x = -48, 0, 48. With screenHeight 208
                // the rows sit at y = 147, 89, 31.
                int itemX = -(roadWidth >> 1) + (roadWidth >> 2) + (roadWidth >> 2) * (gridCell % 3);
                int itemY = screenHeight - 32 - ((screenHeight - 32) / 3 >> 1) - (screenHeight - 32) / 3 * (gridCell / 3);
                int jitterX = itemX + trackRandom.next() % 4;
                int jitterY = itemY + trackRandom.next() % 4;
                this.itemData[(slot << 1) + 1 + (slotBase << 1)] = jitterX << 24 | type << 16 | jitterY << 8;
              } else {
                collectedItems[slot + slotBase] = Integer.MAX_VALUE;
                itemTimes[slot + slotBase] = Integer.MAX_VALUE;
                this.itemData[(slot << 1) + (slotBase << 1)] = Integer.MAX_VALUE;
              }
            } else {
              this.itemData[(slot << 1) + 1 + (slotBase << 1)] = type << 16;
              if ((raceFlags & 0x40) != 0) {
                column = 4;
              }
            }
          } else {
            collectedItems[slot + slotBase] = Integer.MAX_VALUE;
            itemTimes[slot + slotBase] = Integer.MAX_VALUE;
            this.itemData[(slot << 1) + (slotBase << 1)] = Integer.MAX_VALUE;
          }
          column++;
          slot++;
        }
      }
      lastBuiltRow = row;
      lastStep = sectionStep++;
      if (pairPlaced && pairDone == 0) {
        pairPlaced = false;
      }
      if (gatePlaced && gateDone == 0) {
        gatePlaced = false;
      }
      // The first row of a segment is never mirrored, and a mirrored row sets sectionStart so the
      // next row is not. Mirrored rows therefore alternate.
      if (mirrored == 1) {
        sectionStart = true;
      }
      if (sectionStart && mirrored == 0) {
        sectionStart = false;
      }
    }
  }

  // returns a free projectile record, else the one farthest ahead
  public int allocateProjectile() {
    int base = 216;
    int slot = 8;
    while (slot < 16) {
      if (racers[base + 5] == -1) {
        return base;
      }
      slot++;
      base += 27;
    }
    int bestDistance = 0;
    int best = -1;
    int candidate = 216;
    int candidateSlot = 8;
    while (candidateSlot < 16) {
      if ((racers[candidate + 18] & 0x8000) == 0) {
        if (racers[candidate + 5] % trackLength < racers[5] % trackLength) {
          if (racers[candidate + 5] % trackLength + trackLength - racers[5] % trackLength > bestDistance) {
            best = candidate;
            bestDistance = racers[candidate + 5] % trackLength + trackLength - racers[5] % trackLength;
          }
        } else if (racers[candidate + 5] % trackLength - racers[5] % trackLength > bestDistance) {
          best = candidate;
          bestDistance = racers[candidate + 5] % trackLength - racers[5] % trackLength;
        }
      }
      candidateSlot++;
      candidate += 27;
    }
    if (best != -1) {
      return best;
    }
    return 216;
  }

  public void resetObject(int base) {
    racers[base + 1] = 0;
    racers[base + 6] = 0;
    racers[base + 7] = 0;
    racers[base + 8] = 0;
    racers[base + 10] = 0;
    racers[base + 11] = 0;
    racers[base + 13] = 0;
    racers[base + 14] = 0;
    racers[base + 16] = 0;
    racers[base + 15] = 0;
    racers[base + 17] = 0;
    racers[base + 18] = 0;
    racers[base + 19] = 0;
    racers[base + 20] = 0;
    racers[base + 9] = 0;
    racers[base + 3] = 0;
    racers[base + 23] = 0;
  }

  public void spawnProjectile(int base, int shooter) {
    int backOffset = 0;
    racers[shooter + 19] = 0;
    resetObject(base);
    if (shooter != 0) {
      backOffset = 24576;
    }
    racers[base + 0] = 51;
    racers[base + 10] = 100;
    racers[base + 9] = 2832 - (racers[0] / 3 - 2) * 256;
    racers[base + 2] = racers[shooter + 2];
    if (shooter == 0) {
      if (racers[shooter + 2] > racers[(rival + 1) * 27 + 2]) {
        racers[base + 2] -= 2560;
      } else {
        racers[base + 2] += 2560;
      }
    }
    racers[base + 3] = racers[shooter + 3] - 4096;
    racers[base + 5] = (racers[shooter + 5] - backOffset + trackLength) % trackLength;
    racers[base + 4] = (racers[base + 5] + 131072) % 131072;
    if (shooter != 0 && Math.abs(effectRandom.next() % 100) < racers[shooter + 23]) {
      racers[base + 23] = 1;
    }
  }

  public void attackRacer(int attacker, int target) {
    int attackerBase = attacker * 27;
    int targetBase = target * 27;
    int hitChance = racers[attackerBase + 23];
    if (attacker != 0 && racers[19] == 3) {
      racers[11] = 40;
      racers[19] = 0;
    }
    if (attacker == 0 && (racers[targetBase + 18] & 2) != 0 || racers[targetBase + 11] > 0) {
      return;
    }
    racers[attackerBase + 26] = 5;
    racers[targetBase + 26] = 5;
    racers[targetBase + 18] |= 0x200;
    if (Math.abs(effectRandom.next() % 100) < hitChance) {
      if ((raceFlags & 0x10) != 0) {
        if (collectedItems[racers[25] >> 1] == 0) {
          hitCount++;
        }
        collectedItems[racers[25] >> 1] = 1;
      } else {
        racers[targetBase + 24] -= 4;
        racers[targetBase + 18] &= ~0x4400;
        racers[targetBase + 9] -= 512;
      }
    }
  }

  public void updateProjectiles() {
    if ((raceFlags & 8) != 0) {
      for (int n = 0; n < visibleItemCount; n++) {
        int itemPos = itemData[visibleItems[n]] % trackLength;
        if (itemPos < (cameraPosition - 4096 + trackLength) % trackLength) {
          itemPos += trackLength;
        }
        if ((itemData[visibleItems[n] + 1] >> 16 & 0xff) == 102 && itemPos < racers[5] % trackLength && collectedItems[visibleItems[n] >> 1] == 0
                && (racers[18] & 0x20000) == 0) {
          raceFlags |= 0x20;
        }
      }
    }
    int base = 216;
    int slot = 8;
    while (slot < 16) {
      if (racers[base + 5] != -1) {
        if (racers[base + 0] == 51) {
          racers[base + 10]--;
          if (racers[base + 10] <= 0) {
            racers[base + 5] = -1;
            return;
          }
          if (racers[base + 5] < racers[5]) {
            if (Math.abs(racers[base + 2] - racers[2]) > 1280) {
              if (racers[base + 2] > racers[2]) {
                racers[base + 2] -= 2560;
              } else {
                racers[base + 2] += 2560;
              }
            }
            if (Math.abs(racers[base + 3] - racers[3]) > 1280) {
              if (racers[base + 3] > racers[3]) {
                racers[base + 3] -= 2560;
              } else {
                racers[base + 3] += 2560;
              }
            }
            project(racers[base + 2], racers[base + 3], racers[4], true);
            if (racers[base + 5] < racers[5] && (racers[18] & 0x20000) == 0) {
              if (racers[base + 5] > racers[5] - 16384) {
                if ((raceTimer & 1) == 0) {
                  drawSprite(projectedX, projectedY, 1376269, graphics, bufferGraphics);
                } else {
                  drawSprite(projectedX, projectedY, 1376271, graphics, bufferGraphics);
                }
                if (racers[11] > 0) {
                  racers[base + 5] = -1;
                  return;
                }
              } else {
                drawSprite(projectedX, projectedY, 1376271, graphics, bufferGraphics);
              }
            }
          }
          // steer toward the next racer after this projectile in draw order
          int index;
          for (index = 0; index < this.visibleObjectCount && visibleObjects[index] != slot; index++) {}
          if (index < this.visibleObjectCount) {
            for (; index < this.visibleObjectCount && visibleObjects[index] >= 8; index++) {}
            if (index < this.visibleObjectCount) {
              if (racers[base + 2] > racers[visibleObjects[index] * 27 + 2]) {
                racers[base + 2] -= 2560;
              } else {
                racers[base + 2] += 2560;
              }
              if (racers[base + 3] > racers[visibleObjects[index] * 27 + 3]) {
                racers[base + 3] -= 2560;
              } else {
                racers[base + 3] += 2560;
              }
            }
          }
        }
        racers[base + 5] += racers[base + 9];
        racers[base + 4] = (racers[base + 5] + 131072) % 131072;
        int rear = (racers[base + 5] - 1024 + trackLength) % trackLength;
        int front = (racers[base + 5] + 1024) % trackLength;
        for (int k = 0; k < this.visibleObjectCount; k++) {
          if (visibleObjects[k] < 8 && (racers[visibleObjects[k] * 27 + 18] & 0x40) == 0) {
            int targetFront = (racers[visibleObjects[k] * 27 + 5] + 768) % trackLength;
            int targetRear = (racers[visibleObjects[k] * 27 + 5] - 768 + trackLength) % trackLength;
            if (targetRear < targetFront && rear < front && front > targetRear && rear < targetFront || targetRear > targetFront && rear < front && front > targetRear && rear > targetFront
                    || targetRear > targetFront && rear > front && front < targetRear && rear > targetFront || targetRear < targetFront && rear > front && front > targetRear && rear > targetFront) {
              int target = visibleObjects[k];
              if (racers[base + 2] - 3072 < racers[target * 27 + 2] + 9344
                      && racers[base + 2] + 3072 > racers[target * 27 + 2] - 9344
                      && racers[base + 3] - 4672 < racers[target * 27 + 3] + 9344
                      && racers[base + 3] + 4672 > racers[target * 27 + 3] - 9344
                      && (racers[base + 23] == 1 || target != 0 && (racers[target * 27 + 18] & 2) == 0)) {
                racers[base + 5] = -1;
                hitByShot(target);
                break;
              }
            }
          }
        }
      }
      slot++;
      base += 27;
    }
  }

  public void drawItem(int x, int y, int z, int type, int index) {
    int visible = 0;
    if (project(x, y, z, true)) {
      visible = 1;
    }
    if (type >= 100 && visible != 0) {
      if (type == 100) {
        if ((raceFlags & 0x40) != 0 && (racers[18] & 0x20000) == 0) {
          graphics.setColor(16777215);
          graphics.fillRect(0, projectedGroundY, screenWidth, 2);
        }
      } else if (type == 102 && (raceFlags & 0x10) != 0) {
        // Depth 0 gives -1, clamped to 0, and the farthest depth gives 7. Size 0, the nearest, is not drawn.
        int size = (55188 - depthScale) / 5728;
        if (size < 0) {
          size = 0;
        } else if (size >= 8) {
          size = 7;
        }
        if (collectedItems[index >> 1] == 1) {
          for (int n = 0; n < 3; n++) {
            drawSprite(projectedX + effectRandom.next() % 5, projectedY + effectRandom.next() % 5, 1048608 + n % 3, graphics, bufferGraphics);
          }
          return;
        }
        if (size > 0) {
          drawSprite(projectedX, projectedY, 1507344 + size, graphics, bufferGraphics);
          drawSprite(projectedX + effectRandom.next() % 2, projectedY + effectRandom.next() % 2, 1376271, graphics, bufferGraphics);
          graphics.setColor(0);
          graphics.fillRect(projectedX - (getFrameWidth(1507344 + size) >> 1), projectedGroundY, getFrameWidth(1507344 + size), 2);
        }
      } else if (102 <= type && type <= 106 && project(x, y == 2048 ? 20480 : y, z, true)) {
        int size = (55188 - depthScale) / 1309;
        if (size < 0) {
          size = 0;
        } else if (size >= 35) {
          size = 34;
        }
        graphics.setColor(16711680);
        if (type == 103) {
          graphics.setColor(16776960);
        }
        if (type == 102) {
          graphics.setColor(16744448);
          if ((raceFlags & 8) != 0) {
            graphics.setColor(255);
          }
        }
        if (collectedItems[index >> 1] == 1) {
          graphics.setColor(65280);
        }
        int topY = screenHeight;
        int spread = 35 - size;
        int shiftX = spread + (spread >> 1);
        if (x < 0) {
          shiftX = -shiftX;
        }
        if (x == 0) {
          shiftX = 0;
        }
        if (z > cameraZ - 1024 && size == 0 || size > 0) {
          // Types 102 and 103 pass 0 to drawMarker, while 104, 105 and 106 pass 1, 2 and 3.
          if (type - 102 <= 1) {
            topY = drawMarker(projectedX + shiftX, projectedY, 36 - size, 0);
          } else {
            type--;
            topY = drawMarker(projectedX + shiftX, projectedY, 36 - size, type - 102);
          }
        }
        projectedGroundY = projectedGroundY < topY ? topY + 2 : projectedGroundY;
        graphics.setColor(0);
        graphics.fillRect(projectedX - (36 - size >> 1) + shiftX, projectedGroundY, 36 - size, 2);
      }
    }
  }

  public void resetParticle(int index, int x, int y, int[] particles) {
    int spreadX = -36;
    if (index % 2 == 0) {
      spreadX += 73;
    }
    int spread = 3;
    int xIdx = 7 * index + 0;
    int yIdx = 7 * index + 1;
    int driftXIdx = 7 * index + 5;
    int driftYIdx = 7 * index + 6;
    int depthIdx = 7 * index + 2;
    if (particles == starField) {
      spread = 3;
      xIdx = 5 * index + 0;
      yIdx = 5 * index + 1;
      driftXIdx = 5 * index + 3;
      driftYIdx = 5 * index + 4;
      depthIdx = 5 * index + 2;
    }
    particles[xIdx] = x + effectRandom.next() % spreadX - ((screenWidth >> 1) + effectRandom.next() % spread);
    particles[yIdx] = y - ((screenHeight >> 1) + effectRandom.next() % spread);
    if (particles == fanLines) {
      spread = 1;
      int particleXIdx = 7 * index + 0;
      int particleYIdx = 7 * index + 1;
      driftXIdx = 7 * index + 5;
      driftYIdx = 7 * index + 6;
      depthIdx = 7 * index + 2;
      particles[particleXIdx] = Math.abs(effectRandom.next() % (screenWidth + 1)) - (screenWidth >> 1);
      particles[particleYIdx] = Math.abs(effectRandom.next() % (screenHeight + 1)) - (screenHeight >> 1);
    }
    particles[driftXIdx] = effectRandom.next() % spread;
    particles[driftYIdx] = effectRandom.next() % spread;
    particles[depthIdx] = 255;
  }

  public void drawStarField(int centerX, int baseY, int sprite, int offset) {
    int horizon = screenHeight - screenHeight / 3;
    int shiftY = baseY - offset - (horizon + 31);
    for (int star = 0; star < 6; star++) {
      int base = 5 * star;
      // perspective projection of the star, then move it closer
      starField[3 + base] = (starField[0 + base] << 8) / starField[2 + base] + centerX;
      starField[4 + base] = (starField[1 + base] << 8) / starField[2 + base] + horizon;
      starField[2 + base] -= 32;
      if (starField[2 + base] == 0) {
        starField[2 + base]++;
      }
      if (starField[3 + base] <= screenWidth + effectRandom.next() % 3 && starField[4 + base] <= screenHeight + effectRandom.next() % 3 && starField[3 + base] >= effectRandom.next() % 3
              && starField[4 + base] >= effectRandom.next() % 3 && starField[2 + base] > effectRandom.next() % 3) {
        drawSprite(starField[3 + base], starField[4 + base] + shiftY, sprite + (effectRandom.next() & 2), graphics, bufferGraphics);
      } else {
        resetParticle(star, centerX, horizon, starField);
      }
    }
  }

    public void drawRays(int x, int y)
    {
        // With screenHeight 208 the horizon is 208 - 69 = 139.
        int horizon = screenHeight - screenHeight / 3;
        int offsetY = y - (horizon + 31);
        int step = 32;
        for (int ray = 0; ray < 6; ray++)
        {
            int base = 7 * ray;
            this.rays[5 + base] = (this.rays[0 + base] << 8) / this.rays[2 + base] + x;
            this.rays[6 + base] = (this.rays[1 + base] << 8) / this.rays[2 + base] + horizon;
            this.rays[2 + base] -= step;
            int shade = this.rays[2 + base];
            if (shade < 0)
                shade = 0;
            if (this.rays[2 + base] == 0)
                this.rays[2 + base]++;

            this.rays[3 + base] = (this.rays[0 + base] << 8) / this.rays[2 + base] + x;
            this.rays[4 + base] = (this.rays[1 + base] << 8) / this.rays[2 + base] + horizon;

            if (this.rays[3 + base] <= screenWidth + this.effectRandom.next() % 3 && this.rays[4 + base] <= screenHeight + this.effectRandom.next() % 3
                && this.rays[3 + base] >= this.effectRandom.next() % 3 && this.rays[4 + base] >= this.effectRandom.next() % 3
                && this.rays[2 + base] > this.effectRandom.next() % 3)
            {
                this.graphics.setColor(0xff000000 | 255 - (255 - shade) << 16 | 255 - (255 - shade) << 8 | 255 - (255 - shade));
                this.graphics.drawLine(this.rays[5 + base], this.rays[6 + base] + offsetY, this.rays[3 + base], this.rays[4 + base] + offsetY);
            }
            else
                this.resetParticle(ray, x, horizon, this.rays);
        }
    }

    public void drawFan(int x)
    {
        this.graphics.setColor(0x00ffffff);
        for (int line = 0; line < 20; line++)
        {
            int base = 7 * line;
            this.fanLines[5 + base] = (this.fanLines[0 + base] << 8) / this.fanLines[2 + base] + x;
            this.fanLines[6 + base] = (this.fanLines[1 + base] << 8) / this.fanLines[2 + base] + this.groundY;
            this.fanLines[2 + base] -= 40;
            if (this.fanLines[2 + base] == 0)
                this.fanLines[2 + base]++;

            this.fanLines[3 + base] = (this.fanLines[0 + base] << 8) / this.fanLines[2 + base] + x;
            this.fanLines[4 + base] = (this.fanLines[1 + base] << 8) / this.fanLines[2 + base] + this.groundY;

            if (this.fanLines[3 + base] <= screenWidth && this.fanLines[4 + base] <= screenHeight
                && this.fanLines[3 + base] >= 0 && this.fanLines[4 + base] >= 0
                && this.fanLines[2 + base] > 0)
                this.graphics.drawLine(this.fanLines[5 + base], this.fanLines[6 + base], this.fanLines[3 + base], this.fanLines[4 + base]);
            else
                this.resetParticle(line, 0, 0, this.fanLines);
        }
    }

    public void updateSprites()
    {
        // Screen boundaries on the circular track
        int left = (this.cameraPosition - 4096 + this.trackLength) % this.trackLength;
        // With trackLength 100000 and cameraPosition 1000: left = 96904 and right = 25576. The window
        // then wraps, so left > right.
        int right = (this.cameraPosition + 24576) % this.trackLength;

        this.visibleObjectCount = 0;
        this.racers[18] &= ~0x10;

        int base = 0;
        int index = 0;
        while (index < 16)
        {
            check: {
                // Slots 1..7 are drawn only when raceFlags bit 2 is set and the slot is a
                // target or the focused object. Slots skipped here keep their old visibility bits.
                if (0 < index && index < 8)
                {
                    if ((this.raceFlags & 2) == 0
                        || index != this.rival + 1 && index != this.parkedRacer && index != this.section + 1
                        || this.racers[base + 5] == 0 && this.racers[21] == 0)
                    {
                        this.racers[base + 18] &= ~6;
                        break check;
                    }
                    if (index == this.parkedRacer && (this.racers[base + 18] & 4) == 0 && (this.racers[base + 18] & 2) == 0)
                    {
                        break check;
                    }
                }
                if (index >= 8 && this.racers[base + 0] == 51 && this.racers[base + 5] != -1 && this.racers[5] > this.racers[base + 5])
                {
                    this.racers[18] |= 0x10;
                }
                int visibleFlag;
                if ((this.racers[base + 18] & 0x8000) != 0)
                {
                    visibleFlag = 98304;
                }
                else
                {
                    visibleFlag = 32768;
                }
                this.racers[base + 18] &= ~0x18000;
                if (((visibleFlag & 0x10000) != 0 || (this.racers[18] & 0x20000) == 0) && this.racers[base + 5] != -1)
                {
                    int position = this.racers[base + 5] % this.trackLength;
                    if (left < right)
                    {
                        if (position > left && position < right)
                        {
                            this.visibleObjects[this.visibleObjectCount++] = index;
                            this.racers[base + 18] |= visibleFlag;
                        }
                    }
                    else if (position > left && position < this.trackLength || position >= 0 && position < right)
                    {
                        this.visibleObjects[this.visibleObjectCount++] = index;
                        this.racers[base + 18] |= visibleFlag;
                    }
                }
            }
            index++;
            base += 27;
        }

        // Sort visible objects by track position
        for (int outer = 0; outer < this.visibleObjectCount; outer++)
        {
            int value1 = this.racers[this.visibleObjects[outer] * 27 + 5] % this.trackLength;
            // Positions behind the window's left edge are unwrapped by adding trackLength, so
            // order follows distance from the left edge.
            if (value1 < (this.cameraPosition - 4096 + this.trackLength) % this.trackLength)
            {
                value1 += this.trackLength;
            }
            int inner = outer + 1;
            while (inner < this.visibleObjectCount)
            {
                int value2 = this.racers[this.visibleObjects[inner] * 27 + 5] % this.trackLength;
                if (value2 < (this.cameraPosition - 4096 + this.trackLength) % this.trackLength)
                {
                    value2 += this.trackLength;
                }
                if (value2 >= value1)
                {
                    inner++;
                    continue;
                }
                int swap = this.visibleObjects[inner];
                this.visibleObjects[inner] = this.visibleObjects[outer];
                this.visibleObjects[outer] = swap;
                outer--;
                break;
            }
        }

        this.visibleItemCount = 0;
        for (int marker = 0; marker < 12; marker++)
        {
            if (this.itemData[marker << 1] != Integer.MAX_VALUE && (this.itemData[(marker << 1) + 1] & 0xff) == 0 && this.itemTimes[marker] - this.raceTimer <= 0)
            {
                int position = this.itemData[marker << 1] % this.trackLength;
                if (left < right)
                {
                    if (position > left && position < right)
                    {
                        this.visibleItems[this.visibleItemCount++] = marker << 1;
                    }
                }
                else if (position > left && position < this.trackLength || position >= 0 && position < right)
                {
                    this.visibleItems[this.visibleItemCount++] = marker << 1;
                }
            }
        }

        // Sort visible markers by track position; types 102..106 go last
        for (int outer = 0; outer < this.visibleItemCount; outer++)
        {
            int value1 = this.itemData[this.visibleItems[outer]] % this.trackLength;
            if (value1 < (this.cameraPosition - 4096 + this.trackLength) % this.trackLength)
            {
                value1 += this.trackLength;
            }
            int type1 = this.itemData[this.visibleItems[outer] + 1] >> 16 & 0xff;
            if (102 <= type1 && type1 <= 106)
            {
                value1 = Integer.MAX_VALUE;
            }
            int inner = outer + 1;
            while (inner < this.visibleItemCount)
            {
                int value2 = this.itemData[this.visibleItems[inner]] % this.trackLength;
                if (value2 < (this.cameraPosition - 4096 + this.trackLength) % this.trackLength)
                {
                    value2 += this.trackLength;
                }
                int type2 = this.itemData[this.visibleItems[inner] + 1] >> 16 & 0xff;
                if (102 <= type2 && type2 <= 106)
                {
                    value2 = Integer.MAX_VALUE;
                }
                if (value2 >= value1)
                {
                    inner++;
                    continue;
                }
                int swap = this.visibleItems[inner];
                this.visibleItems[inner] = this.visibleItems[outer];
                this.visibleItems[outer] = swap;
                outer--;
                break;
            }
        }

        // Draw markers and objects together, farthest first
        int markerIndex = this.visibleItemCount - 1;
        int objectIndex = this.visibleObjectCount - 1;
        while (markerIndex >= 0 || objectIndex >= 0)
        {
            int choice = 0;
            int farthest = Integer.MIN_VALUE;
            if (objectIndex >= 0)
            {
                int position = this.racers[this.visibleObjects[objectIndex] * 27 + 5] % this.trackLength;
                if (position < (this.cameraPosition - 4096 + this.trackLength) % this.trackLength)
                {
                    position += this.trackLength;
                }
                if (position > farthest)
                {
                    choice = 2;
                    farthest = position;
                }
            }
            if (markerIndex >= 0)
            {
                int position = this.itemData[this.visibleItems[markerIndex]] % this.trackLength;
                if (position < (this.cameraPosition - 4096 + this.trackLength) % this.trackLength)
                {
                    position += this.trackLength;
                }
                int type = this.itemData[this.visibleItems[markerIndex] + 1] >> 16 & 0xff;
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
                this.drawItem(this.itemData[this.visibleItems[markerIndex] + 1] >> 24 << 8,
                    (this.itemData[this.visibleItems[markerIndex] + 1] >> 8 & 0xff) << 8,
                    this.itemData[this.visibleItems[markerIndex]] % 131072,
                    this.itemData[this.visibleItems[markerIndex] + 1] >> 16 & 0xff,
                    this.visibleItems[markerIndex]);
                markerIndex--;
                continue;
            }
            if (choice != 0)
            {
                if (this.visibleObjects[objectIndex] < 8)
                {
                    this.drawRacer(this.visibleObjects[objectIndex]);
                }
                else
                {
                    int z = this.visibleObjects[objectIndex] * 27;
                    if (this.project(this.racers[z + 2], this.racers[z + 3], this.racers[z + 4], false))
                    {
                        int frame = (55188 - this.depthScale) / 5728;
                        if (frame < 0)
                        {
                            frame = 0;
                        }
                        else if (frame >= 8)
                        {
                            frame = 7;
                        }
                        this.drawSprite(this.projectedX, this.projectedY, 1507328 + frame, this.graphics, this.bufferGraphics);
                    }
                }
                objectIndex--;
            }
        }
    }

    public void shutdown() {}

    /**************************************************************
     * Memory related functions
     **************************************************************/
    public int getImageCount(){
        // Must match the 32 image ids scanned by reloadNextImage and loadImage.
        return 32;
    }

    public boolean reloadNextImage(){
        if(this.imageSlots[this.imageReloadIndex] >= 0){
            this.loadImage(this.imageReloadIndex, this.imageSlots[this.imageReloadIndex]);
        }
        this.imageReloadIndex ++;
        return this.imageReloadIndex == 32;
    }

    public void unloadImage(int id){
        byte slot = this.imageSlots[id];
        if(slot >= 0){
            this.imageCache[slot] = null;
            this.frameAnchorY[slot] = null;
            this.frameAnchorX[slot] = null;
            this.frameHeights[slot] = null;
            this.frameWidths[slot] = null;
            this.frameY[slot] = null;
            this.frameX[slot] = null;
            this.imageSlots[id] = -1;
            System.gc();
        }
    }

    public int ensureImage(int id){
        if(this.imageSlots[id] > 0){
            return this.imageSlots[id];
        }

        for(int i = 1; i < 32; i ++){
            if(this.imageCache[i] == null){
                return this.loadImage(id, i);
            }
        }

        // No free slot: reuse slot 0
        return this.loadImage(id, 0);
    }

    public int loadImage(int id, int slot){
        if(this.imageSlots[id] == (byte)slot && this.imageCache[slot] != null){
            return slot;
        }

        // Release the slot from any image that uses it
        for(int other = 0; other < 32; other ++){
            if(this.imageSlots[other] == slot){
                this.imageSlots[other] = -1;
            }
        }

        // Free its memory space
        this.imageCache[slot] = null;
        this.frameAnchorY[slot] = null;
        this.frameAnchorX[slot] = null;
        this.frameHeights[slot] = null;
        this.frameWidths[slot] = null;
        this.frameY[slot] = null;
        this.frameX[slot] = null;
        System.gc();

        InputStream fileInputStream = this.openResource("D1");
        this.skipBytes(fileInputStream, 0);

        // Frame counts of all images precede the frame records
        int frameOffset = 0;
        for(int other = 0; other < id; other ++){
            frameOffset += readShort(fileInputStream);
        }

        short frameCount = readShort(fileInputStream);

        for(int other = 0; other < (32 - id - 1) * 2; other ++){
            this.readByte(fileInputStream);
        }

        this.skipBytes(fileInputStream, frameOffset * 12);

        this.frameX[slot] = new short[frameCount];
        this.frameY[slot] = new short[frameCount];
        this.frameWidths[slot] = new short[frameCount];
        this.frameHeights[slot] = new short[frameCount];
        this.frameAnchorX[slot] = new short[frameCount];
        this.frameAnchorY[slot] = new short[frameCount];

        for(int frame = 0; frame < frameCount; frame++){
            this.frameX[slot][frame] = readShort(fileInputStream);
            this.frameY[slot][frame] = readShort(fileInputStream);
            this.frameWidths[slot][frame] = readShort(fileInputStream);
            this.frameHeights[slot][frame] = readShort(fileInputStream);
            this.frameAnchorX[slot][frame] = readShort(fileInputStream);
            this.frameAnchorY[slot][frame] = readShort(fileInputStream);
        }

        closeStream(fileInputStream);

        this.imageCache[slot] = loadImage("BS" + id + ".png");
        this.imageSlots[id] = (byte)slot;

        return slot;
    }

    public int getAnchorX(int sprite){
        int image = (sprite >> 16);
        int frame = (sprite & 0xFFFF);

        int slot = this.imageSlots[image];

        if(slot < 0){
            slot = this.loadImage(image, 0);
        }

        return this.frameAnchorX[slot][frame];
    }

    public int getAnchorY(int sprite){
        int image = (sprite >> 16);
        int frame = (sprite & 0xFFFF);

        int slot = this.imageSlots[image];

        if(slot < 0){
            slot = this.loadImage(image, 0);
        }

        return this.frameAnchorY[slot][frame];
    }

    public int getFrameWidth(int sprite){
        int image = (sprite >> 16);
        int frame = (sprite & 0xFFFF);

        int slot = this.imageSlots[image];

        if(slot < 0){
            slot = this.loadImage(image, 0);
        }

        return ((this.frameWidths[slot][frame] & 0x7FFF));
    }

    public int getFrameHeight(int sprite){
        int image = (sprite >> 16);
        int frame = (sprite & 0xFFFF);

        int slot = this.imageSlots[image];

        if(slot < 0){
            slot = this.loadImage(image, 0);
        }

        return ((this.frameHeights[slot][frame] & 0x7FFF));
    }

    public void setSpriteClip(int x, int y, int width, int height){
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    public void drawSpriteCropped(int x, int y, int sprite, Graphics graphics, Graphics bufferGraphics, int cutLeft, int cutTop, int maxWidth, int maxHeight)
    {
        int image = (sprite >> 16);
        int frame = (sprite & 0xFFFF);

        int slot = this.imageSlots[image];
        if(slot < 0){
            slot = this.loadImage(image, 0);
        }

        if(cutLeft < 0){
            cutLeft = 0;
        }
        if(cutTop < 0){
            cutTop = 0;
        }

        // Temporarily crop the frame, draw it, then restore it
        short savedWidth = this.frameWidths[slot][frame];
        short savedHeight = this.frameHeights[slot][frame];
        this.frameX[slot][frame] += cutLeft;
        this.frameY[slot][frame] += cutTop;
        this.frameWidths[slot][frame] = (short)(this.frameWidths[slot][frame] & 0x8000 | (this.frameWidths[slot][frame] & 0x7FFF) - cutLeft);
        this.frameHeights[slot][frame] = (short)(this.frameHeights[slot][frame] & 0x8000 | (this.frameHeights[slot][frame] & 0x7FFF) - cutTop);
        if ((this.frameWidths[slot][frame] & 0x7FFF) > maxWidth)
            this.frameWidths[slot][frame] = (short)(this.frameWidths[slot][frame] & 0x8000 | maxWidth);
        if ((this.frameHeights[slot][frame] & 0x7FFF) > maxHeight)
            this.frameHeights[slot][frame] = (short)(this.frameHeights[slot][frame] & 0x8000 | maxHeight);
        this.drawSprite(x, y, sprite, graphics, bufferGraphics);
        this.frameX[slot][frame] -= cutLeft;
        this.frameY[slot][frame] -= cutTop;
        this.frameWidths[slot][frame] = savedWidth;
        this.frameHeights[slot][frame] = savedHeight;
    }

    public void drawSprite(int x, int y, int sprite, Graphics graphics, Graphics bufferGraphics)
    {
        int image = (sprite >> 16);
        int frame = (sprite & 0xFFFF);

        int slot = this.imageSlots[image];
        if(slot < 0){
            slot = this.loadImage(image, 0);
        }

        int transform = 0;
        if((this.frameWidths[slot][frame] & 0x8000) != 0)
        {
            transform = Sprite.TRANS_MIRROR;
        }

        int drawX = x - this.frameAnchorX[slot][frame];
        int drawY = y - this.frameAnchorY[slot][frame];
        int clippedX = drawX;
        int clippedY = drawY;

        int width = (this.frameWidths[slot][frame] & 0x7FFF);
        int height = (this.frameHeights[slot][frame] & 0x7FFF);

        // Trims the frame to the clip rectangle set by setSpriteClip. Nothing is drawn if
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
            if (transform != 0)
                graphics.drawRegion(this.imageCache[slot],
                    this.frameX[slot][frame] + ((this.frameWidths[slot][frame] & 0x7FFF) - clippedX + drawX) - width,
                    this.frameY[slot][frame] + clippedY - drawY, width, height,
                    transform, clippedX, clippedY, 0);
            else
                graphics.drawRegion(this.imageCache[slot], this.frameX[slot][frame] + clippedX - drawX,
                    this.frameY[slot][frame] + clippedY - drawY, width, height, transform, clippedX, clippedY, 0);
        }
    }

    /**************************************************************
     * Text related functions
     **************************************************************/
    public void selectTextSet(int set){
        // File and offset of every text depend on the set. A change drops all loaded lines and
        // reloads the slots still mapped in textSlots.
        if(this.textSet != set){
            this.releaseText();
            this.textSet = (byte)set;
            this.reloadText();
        }
    }

    public int getTextSlotCount(){
        return 6;
    }

    public boolean reloadNextText(){
        if(this.textSlots[this.textReloadIndex] != -1){
            this.loadText(this.textReloadIndex, this.textSlots[this.textReloadIndex]);
        }

        if(0 == this.textReloadIndex && this.textSlots[0] == -2){
            this.loadLanguageNames();
        }

        this.textReloadIndex ++;
        return this.textReloadIndex == 6;
    }

    /**
     * Leaves textSlots as it is so reloadText can refill the same slots.
     */
    public void releaseText(){
        if(this.texts == null){
            return;
        }
        for(int i = 0; i < 6; i++){
            if(this.texts[i] != null){
                for(int j = 0; j < this.texts[i].length; j++){
                    this.texts[i][j] = null;
                }
                this.texts[i] = null;
            }
        }

        this.texts = null;
        System.gc();
    }

    public void reloadText(){
        for(int i = 0; i < 6; i++){
            if(this.textSlots[i] != -1){
                this.loadText(i, this.textSlots[i]);
            }
        }

        if(this.textSlots[0] == -2){
            this.loadLanguageNames();
        }
    }

    public void unloadText(int id){
        byte slot = this.textSlots[id];
        if(slot != -1){
            for(int z = 0; z < this.texts[slot].length; z++){
                this.texts[slot][z] = null;
            }
            this.texts[slot] = null;
            this.textSlots[id] = -1;
        }
        System.gc();
    }

    public int loadLanguageNames(){
        this.loadText(-2, 0);
        return 5;
    }

    public StringBuffer getText(int packedId){
        int id = packedId >> 16;
        int slot = this.textSlots[id];
        if(slot < 0){
            slot = this.loadText(id, 0);
        }
        return this.texts[slot][packedId & 0xFFFF];
    }

    public String bufferToString(StringBuffer buffer){
        return buffer.toString();
    }

    public int ensureText(int id){
        if(this.textSlots[id] > 0){
            return this.textSlots[id];
        }

        for(int i = 1; i < 6; i ++){
            if(this.texts == null || this.texts[i] == null){
                return this.loadText(id, i);
            }
        }

        return this.loadText(id, 0);
    }

    /**
     * Id -2 loads 5 lines from offset 0 of the file named by the index's leading byte, and is not
     * recorded in textSlots.
     */
    public int loadText(int id, int slot){
        if(this.texts == null){
            this.texts = new StringBuffer[6][];
        }

        for(int other = 0; other < 6; other ++){
            if(this.textSlots[other] == slot){
                this.textSlots[other] = -1;
            }
        }

        if(this.texts[slot] != null){
            for(int line = 0; line < this.texts[slot].length; line ++){
                this.texts[slot][line] = null;
            }
            this.texts[slot] = null;
            System.gc();
        }

        short textOffset = 0;
        int fileIndex = 0;
        int lineCount = 5;

        // Text index table
        InputStream fileInputStream = this.openResource("D27");
        this.skipBytes(fileInputStream, 540);
        if(id != -2){
            this.readByte(fileInputStream);
            for(int entry = 0; entry <= id; entry++){
                lineCount = this.readByte(fileInputStream);
                int set;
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
        this.texts[slot] = new StringBuffer[lineCount];

        for(int line = 0; line < lineCount; line++){
            this.texts[slot][line] = new StringBuffer();
            for(int ch = this.readByte(textStream); ch != 0; ch = this.readByte(textStream)){
                this.texts[slot][line].append((char)ch);
            }
        }

        closeStream(textStream);

        if(id >= 0){
            this.textSlots[id] = (byte)slot;
        }
        return slot;
    }

    public int[] getMenuList(int idx){
        if(this.menuLists == null){
            this.menuLists = new int[28][];

            InputStream fileInputStream = this.openResource("D27");
            this.skipBytes(fileInputStream, 637);

            for(int i = 0; i < 28; i ++){
                short count = readShort(fileInputStream);
                this.menuLists[i] = new int[count];

                for(int j = 0; j < count; j ++){
                    short packed = readShort(fileInputStream);
                    // Upper 6 bits move to bit 16, lower 10 bits stay
                    this.menuLists[i][j] = (packed & 0xFC00) << 6 | packed & 0x3FF;
                }
            }

            closeStream(fileInputStream);
        }

        return this.menuLists[idx];
    }

    public GameScreen(MACH_2 parent){
        super(false);
        this.midlet = parent;
    }

    /**
     * Pauses and silences playback when the screen is hidden. It also resets loadedParts and screenFrame so the
     * next show starts from the first state.
     */
    public void hideNotify(){
        this.paused = true;
        this.silence();
        // The players are released and the reload on show starts again from the first part,
        // image and text.
        this.stopTrack(true);
        this.imageReloadIndex = this.textReloadIndex = 0;
        this.loadedParts = 0;
        this.forceRedraw = true;
        this.screenFrame = 0;
        this.hideCount++;
    }

    public void showNotify(){
        this.loadedParts = 0;
        this.screenFrame = 0;
        this.paused = false;
    }




	public void updateMusic(){
	if(loadedParts!=GAME){return;}
	if((sound==1)&&(musicPart!=PART_NONE)&&(musicHeld!=1)&&(showLoading==0)){
	// Same part as last time: play it unless musicState is STARTED, and return without updating
	// lastMusicPart.
	if(musicPart==lastMusicPart){
	if(musicState!=Player.STARTED){playSound(musicPart,0,sound,1);}
	return;
	}
	}
	if(musicState==Player.STARTED){stopPlayer(0);}
	lastMusicPart=musicPart;
	}




	public    void loadResources(){
		
		currentTrack=PART_NONE;
		try{
		// Stream layout: trackCount byte, short length and that many bytes, mode conditions, twice as
		// many shorts, a label count, then zero-terminated labels.
		InputStream is=this.getClass().getResourceAsStream("SB");
        
        trackCount=(byte)is.read();
        
        int t;
        
        t=readShort(is);
        trackTable=new byte[t];
        readBytes(is,trackTable,0,t);
        
        partCount=(byte)is.read();
        
        dataBuffer=new byte[partCount];
        readBytes(is,dataBuffer,0,partCount);
        
        partOffsets=new short[partCount<<1]; 
        readShorts(is,partOffsets,0,partCount<<1);
        
		t=is.read(); 
        labels=new StringBuffer[t];
    for(int i=0;i<t;i++){labels[i]=new StringBuffer();
    for(int c=is.read();c!=0;c=is.read()){labels[i].append((char)c);}
    }
         is.close();
		} catch (Exception e){ 
		} 
		
		initPlayers(2,partCount);
		
		pressQueue=new int[16];
		releaseQueue=new int[16];
		resetKeyState();

		setSpriteClip(0,0,screenWidth,screenHeight);

		imageSlots=new byte[32];
		frameX=new short[32][];
		frameY=new short[32][];
		frameWidths=new short[32][];
		frameHeights=new short[32][];
		frameAnchorX=new short[32][];
		frameAnchorY=new short[32][];
		imageCache=new Image[32];
		for(int i=0;i<32;i++){
		imageSlots[i]=-1;
		}
		textSlots=new byte[6];
		textSet=0;
		for(int i=0;i<6;i++){
		textSlots[i]=-1;
		}
		textParams=new StringBuffer[20];
		initialize(this);
		enteredScreen=currentScreen-1;
		
		trackRandom=new Lcg();
		effectRandom=new Lcg();
		
		menuKeyMap=new int[35];
		textKeyMap=new int[35];
		InputStream is=openResource("D28");
		skipBytes(is,1144);
		readInts(is,menuKeyMap,0,35);
		readInts(is,textKeyMap,0,35);
		closeStream(is);
		keyMap=menuKeyMap;
	}


	public void updateState(){
	if(loadedParts==GAME){
	int t=hideCount;
	musicState=getPlayerState(0);
	
	if(forceRedraw){
	musicHeld=1;
	resumePending=1;
	}else{
	if(currentKeys!=0){
	musicHeld=0;
	}
	if(showLoading==0){
	if(resumePending==1){
	resumePending=0;
	stageNumber=1;
	if(currentScreen==0){
	keyMap=menuKeyMap;
	currentScreen=18;

	nextScreen=18;
	}
	}
	if(loadingDrawn==1){
	stageNumber=loadingDrawn;
	loadingDrawn=0;
	}
	}
	showLoading=0;
	
	}
	// forceRedraw is cleared only if hideCount did not change during this update.
	if(t==hideCount){forceRedraw=false;}
	
	}else{
	delay=0;
	int t=getImageCount()+getTextSlotCount()+getTrackPartCount();
	
	if((loadedParts&1)==0){
	
	if(loadNextPart()){
    loadProgress=getTrackPartCount()-1;
	loadedParts|=1;
	}
	
	}else{if((loadedParts&2)==0){
    if(loadProgress<getTrackPartCount()){loadProgress=getTrackPartCount();}
	if(reloadNextImage()){
	loadProgress=getImageCount()-1;
	loadProgress+=getTrackPartCount();
	loadedParts|=2;
	}
	}else{if((loadedParts&4)==0){
    if(loadProgress<(getTrackPartCount()+getImageCount())){loadProgress=getTrackPartCount()+getImageCount();}	
	if(reloadNextText()){
	loadedParts|=4;
	}
	}
	}
	}
	// All three bits set makes loadedParts equal GAME (0x7). Example: track 10, level 20, final 5
	// leaves loadProgress at 34.
	if(loadedParts==GAME){
	loadProgress=t-1;
screenFrame=0;
	}
	}
	}

  public void drawFrame(Graphics g) {
    graphics = g;
    bufferGraphics = g;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (loadedParts != GAME) {
      if (screenFrame == 0) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      int total = getImageCount() + getTextSlotCount() + getTrackPartCount();
      loadProgress++;
      drawProgressBar(0, screenHeight - 11, screenWidth, 11, loadProgress, total, 0, 0, graphics);
    } else {
      if (forceRedraw) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        resetKeyState();
        screenFrame = 0;
      }
      // A new screen restarts screenFrame at 0 so its first-frame drawing runs, and key bits from
      // the previous screen are dropped.
      if (enteredScreen != currentScreen) {
        resetKeyState();
        enteredScreen = currentScreen;
        screenFrame = 0;
      }
      if (currentScreen != 0) {
        consumeKeyQueue();
        updateScreen();
      } else {
        delay = 33L;
        if (raceStage == 0) {
          // Race introduction screen
          consumeKeyQueue();
          if (forceRedraw || screenFrame == 0) {
            graphics.setColor(2427917);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(8021367);
            graphics.fillRect(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 1, screenWidth, 95);
            graphics.setColor(16777215);
            graphics.drawLine(0, (screenHeight - 26 >> 2) - 23 - 4 + 19, screenWidth,
                (screenHeight - 26 >> 2) - 23 - 4 + 19);
            int character;
            // pick a character different from the current one
            for (character = effectRandom.next() & 7; character == playerCar; character = effectRandom.next() & 7) {}
            if ((raceFlags & 2) == 0) {
              character = playerCar;
            }
            drawSprite(19, (screenHeight - 26 >> 2) - 23 - 4, 1572881, graphics, bufferGraphics);
            drawSprite(19, (screenHeight - 26 >> 2) - 23 - 4, 1572883, graphics, bufferGraphics);
            drawSprite(57, (screenHeight - 26 >> 2) - 23 - 4, 1572882, graphics, bufferGraphics);
            drawSprite(19, (screenHeight - 26 >> 2) - 23 - 4, 1572873 + character, graphics, bufferGraphics);
            int textBase = 262144;
            int textMask = 9;
            if ((raceFlags & 2) == 0) {
              textBase = 262154;
              textMask = 5;
            }
            drawWrappedText(getText(textBase + (effectRandom.next() & textMask)), graphics, screenWidth >> 1,
                (screenHeight - 26 >> 2) + 23, 65, 0, 0, 0, 24, screenWidth - 8,
                0, 15656940, FB_BAR, 0, 0);
            graphics.drawLine(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 96, screenWidth,
                (screenHeight - 26 >> 2) - 23 - 4 + 19 + 96);
          }
          // The loading view with dots stays until loadRaceStep reaches 9. After that, any key
          // moves on to the race with raceStage 1.
          if (!forceRedraw && loadRaceStep(currentLevel, playerCar, theme) >= 9) {
            if (loadRaceStep(currentLevel, playerCar, theme) >= 9) {
              graphics.setColor(2427917);
              graphics.fillRect(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 96 + 1, screenWidth,
                  screenHeight - ((screenHeight - 26 >> 2) - 23 - 4 + 19 + 96 + 1));
              drawWrappedText(getText(7), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0,
                  24, screenWidth - 8, 0, 15656940, FB_BAR,
                  0, 0);
              if (actionPressed != 0) {
                unloadText(4);
                raceStage = 1;
                keyMap = raceKeyMap;
                resetKeyState();
                stopTrack(false);
                loadTrack(-1);
                musicPart = -1;
              }
            }
          } else {
            if (previousScreen != 18) {
              drawProgressBar(0, screenHeight - 11, screenWidth, 11, loadStep, 8, 0, 5395285, graphics);
            }
            graphics.setColor(2427917);
            graphics.fillRect(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 96 + 1, screenWidth,
                screenHeight - 11 - ((screenHeight - 26 >> 2) - 23 - 4 + 19 + 96 + 1));
            textParams[0] = dotFrames[screenFrame % dotFrames.length];
            drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0,
                24, screenWidth - 8, 0, 15656940, FB_BAR, 0,
                0);
          }
        } else {
          // Race in progress
          updateKeyEdges();
          if ((racers[18] & 0x100) == 0) {
            if (screenFrame == 0) {
              keyMap = raceKeyMap;
              graphics.setClip(0, 0, screenWidth, screenHeight);
              setSpriteClip(0, 0, screenWidth, screenHeight);
            }
            // init, or key 0x80 before bit 0x20000 is set, switches to screen 18.
            if (forceRedraw || (currentKeys & 0x80) != 0 && (racers[18] & 0x20000) == 0) {
              keyMap = menuKeyMap;
              currentScreen = 18;
              nextScreen = 18;
            }
            delay = 100L;
            this.raceTimer++;
            // The sky scrolls only while racers[2] is within (roadWidth<<7)+5120 either side of
            // zero.
            if (racers[2] < (roadWidth << 7) + 5120 && racers[2] > -((roadWidth << 7) + 5120)) {
              skyScroll -= racers[6];
            }
            groundY = screenHeight + 1;
            filterMode = 106;
            int depth = 95;
            int horizon = screenHeight - depth * this.horizon / (depth + 16);
            if (horizon >= 0 && groundY > horizon) {
              groundY = horizon;
            }
            horizonY = horizon + 5;
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, screenWidth, (horizonY >> 1));
            int scrollX = (skyScroll >> 8) % 176;
            int tileWidth = 11;
            int rows = 16;
            int tiltSign = roadTilt < 0 ? -1 : 1;
            int tiltLevel = Math.abs(roadTilt) - 1;
            if (roadTilt != 0) {
              rows = 16 / (8 / (1 << tiltLevel));
            } else {
              tiltSign = 0;
            }
            int columns = 16 / rows;
            int rowShift = (rows >> 1) * tiltSign;
            int tile = 0;
            // sky strip, repeated four times across the screen
            for (int row = 0; row < rows; row++) {
              for (int column = 0; column < columns; column++) {
                int y0 = horizonY - rowShift * 3;
                graphics.drawImage(skyColumns[tile], (row * columns + column) * tileWidth + scrollX - 176,
                    y0 + row * tiltSign - 140, 0);
                int y1 = horizonY - rowShift;
                graphics.drawImage(skyColumns[tile], (row * columns + column) * tileWidth + scrollX, y1 + row * tiltSign - 140, 0);
                int y2 = horizonY + rowShift;
                graphics.drawImage(skyColumns[tile], (row * columns + column) * tileWidth + scrollX + 176,
                    y2 + row * tiltSign - 140, 0);
                int y3 = horizonY + rowShift * 3;
                graphics.drawImage(skyColumns[tile], (row * columns + column) * tileWidth + scrollX + 352,
                    y3 + row * tiltSign - 140, 0);
                tile++;
              }
            }
            int bandHeight = 6;
            int y1;
            int y2;
            int x1;
            int x2;
            if (roadTilt != 0) {
              y1 = horizonY - 5 - ((rows >> 1) << 1);
              y2 = horizonY - 5;
              x1 = roadTilt < 0 ? screenWidth : 0;
              x2 = roadTilt < 0 ? 0 : screenWidth;
            } else {
              y1 = groundY + bandHeight;
              y2 = groundY;
              x1 = screenWidth;
              x2 = 0;
            }
            int x3 = x1;
            int y3 = y2;
            int bandColor = this.groundColor;
            // ground bands, each one a little darker
            do {
              graphics.setColor(bandColor);
              graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
              y2 = roadTilt != 0 ? y2 + bandHeight : y1;
              int cornerX = x2;
              if (roadTilt != 0) {
                y1 = y3;
              }
              graphics.fillTriangle(x1, y1, x2, y2, cornerX, y3);
              if (roadTilt != 0) {
                y3 = y2;
              }
              x3 = x1;
              bandColor -= 197379;
              if (roadTilt == 0) {
                y3 = y1;
                y1 += bandHeight;
              }
            } while (y1 < screenHeight || y3 < screenHeight);
            // Dots are spaced one third of roadWidth apart (<<8 puts it in 8-bit fixed point), in
            // 8 columns starting four steps left of racers[6].
            int markerX = racers[6] - 4 * ((roadWidth << 8) / 3);
            int markerStep = (roadWidth << 8) / 3;
            graphics.setColor(dotColor);
            for (int lane = 0; lane < 4; lane++) {
              for (int column = 0; column < 8; column++) {
                project(markerX + column * markerStep, 0, (dotPositions[lane] + 131072) % 131072, false);
                // A lane that falls behind racers[5] is moved 24576 ahead; it is drawn only while
                // at or ahead of it. Adding 131072 before % keeps the projected value in
                // 0..131071.
                if (dotPositions[lane] < racers[5]) {
                  dotPositions[lane] += 24576;
                } else {
                  graphics.fillRect(projectedX, projectedY, 1, 1);
                }
              }
            }
            updateSprites();
            if (this.raceTimer < 10) {
              // Holding key bit 4 while raceTimer is -1..1 sets racers[9] to 1216, half of the
              // 2432 that fills the speed gauge. Otherwise, below 10, only bit 0x400 is set.
              if (-1 <= this.raceTimer && this.raceTimer <= 1) {
                if ((currentKeys & 4) != 0) {
                  racers[18] |= 0x4400;
                  racers[10] = 50;
                  racers[9] = 1216;
                }
              } else {
                racers[18] |= 0x400;
              }
              int countdown = 0;
              if (this.raceTimer <= -11) {
                countdown = 0;
              } else if (this.raceTimer <= -6) {
                countdown = 1;
              } else if (this.raceTimer < -1) {
                countdown = 2;
              }
              if (this.raceTimer < -1) {
                drawSprite(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 1572881, graphics, bufferGraphics);
                drawSprite(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 1572883, graphics, bufferGraphics);
                drawSprite((screenWidth - 38 >> 1) + 38, screenHeight - 32 >> 1, 1572882, graphics, bufferGraphics);
                drawSprite(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 1376272 + countdown, graphics, bufferGraphics);
              }
            }
            if (this.raceTimer >= 0) {
              updateRacer(0);
              if ((raceFlags & 2) != 0 && (racers[18] & 0x20000) == 0) {
                int rivalBase = (rival + 1) * 27;
                if ((racers[rivalBase + 18] & 0x1000) != 0) {
                  racers[rivalBase + 6] = 2432 * sine(24) >> 16;
                  if (racers[rivalBase + 2] < 0) {
                    racers[rivalBase + 6] = 2432 * sine(488) >> 16;
                  }
                } else {
                  if (section != rival) {
                    updateRacer(section + 1);
                  } else if (parkedRacer != rival + 1) {
                    int nearestBase = parkedRacer * 27;
                    if ((racers[nearestBase + 18] & 6) != 0) {
                      updateRacer(parkedRacer);
                    }
                  }
                  updateRacer(rival + 1);
                  if ((raceFlags & 0x40) != 0 && 8 - racers[21] < 8 && rival + 1 != 8 - racers[21]) {
                    updateRacer(8 - racers[21]);
                  }
                }
              }
            } else {
              // Before the start, position advances directly from sineTable[128]. The +131072
              // keeps racers[4] in 0..131071 for positions down to -131072.
              racers[8] = 608 * (sineTable[128] * 655) >> 16;
              racers[5] += racers[8];
              racers[4] = (racers[5] + 131072) % 131072;
            }
            // swap race positions with overtaken cars
            if ((racers[18] & 0x20000) == 0) {
              for (int car = 1; car < 8; car++) {
                if ((racers[car * 27 + 18] & 0x8000) != 0) {
                  int playerPlace = racers[21];
                  int otherPlace = racers[car * 27 + 21];
                  int otherPosition = racers[car * 27 + 5];
                  if (racers[5] > otherPosition && playerPlace > otherPlace || racers[5] < otherPosition && playerPlace < otherPlace) {
                    racers[21] = otherPlace;
                    racers[car * 27 + 21] = playerPlace;
                  }
                }
              }
            }
            int hudX = screenWidth - 134 >> 1;
            drawSprite(hudX, 10, 1572881, graphics, bufferGraphics);
            drawSprite(hudX, 10, 1572883, graphics, bufferGraphics);
            drawSprite(hudX, 10, 1572873 + playerCar, graphics, bufferGraphics);
            if ((raceFlags & 0x40) != 0 && (screenFrame & 4) == 4 && (racers[18] & 0x20000) == 0) {
              drawSprite(hudX, 10, 1376268, graphics, bufferGraphics);
            }
            hudX += 96;
            drawSprite(hudX, 10, 1572883, graphics, bufferGraphics);
            drawSprite(hudX + 38, 10, 1572882, graphics, bufferGraphics);
            hudX -= 58;
            for (int offset = 0; offset < 58; offset += 37) {
              int partWidth = offset + 37 > 58 ? 58 - offset : 37;
              drawSpriteCropped(hudX + offset, 19, 1376260, graphics, bufferGraphics, 0, 0, partWidth, 14);
            }
            int boxX = (screenWidth - 134 >> 1) + 19 - 16;
            int boxY = 40;
            drawSprite(boxX, boxY, 1376266, graphics, bufferGraphics);
            if ((raceFlags & 2) != 0) {
              drawSprite(boxX + 5, boxY + 2, 1572884 + racers[21] + 1, graphics, bufferGraphics);
              drawSprite(boxX + 5 + 8, boxY + 2, 1572895, graphics, bufferGraphics);
              drawSprite(boxX + 5 + 16, boxY + 2, 1572892, graphics, bufferGraphics);
            }
            boxX += 96;
            drawSprite(boxX, boxY, 1376266, graphics, bufferGraphics);
            if ((raceFlags & 0x10) != 0) {
              drawSprite(boxX + 5 + 4, boxY + 2, 1572884 + hitCount / 10, graphics, bufferGraphics);
              drawSprite(boxX + 5 + 4 + 8, boxY + 2, 1572884 + hitCount % 10, graphics, bufferGraphics);
            }
            if ((raceFlags & 0x10) != 0) {
              racers[19] = 5;
            }
            // Values above 4 pick the first item sprite. When raceFlags has 0x10, racers[19] is
            // forced to 5 just above.
            int item = racers[19] > 4 ? 1 : racers[19];
            if ((raceFlags & 0xc) != 0) {
              if ((raceFlags & 8) != 0) {
                drawSprite((screenWidth - 134 >> 1) + 38 + 58, 10, 1572901, graphics, bufferGraphics);
              } else {
                drawSprite((screenWidth - 134 >> 1) + 38 + 58, 10, 1572900, graphics, bufferGraphics);
              }
              drawSprite(boxX + 9, boxY + 2, 1572884 + pickupCount / 10, graphics, bufferGraphics);
              drawSprite(boxX + 9 + 8, boxY + 2, 1572884 + pickupCount % 10, graphics, bufferGraphics);
            } else if ((raceFlags & 0x10) != 0) {
              drawSprite((screenWidth - 134 >> 1) + 38 + 58 + 19, 26, 1638409, graphics, bufferGraphics);
            } else if ((racers[18] & 0x20000) == 0 && item != 0) {
              drawSprite((screenWidth - 134 >> 1) + 38 + 58, 10, 1376256 + item - 1, graphics, bufferGraphics);
              drawSprite(boxX + 9, boxY + 2, 1572884, graphics, bufferGraphics);
              if (racers[19] > 4) {
                drawSprite(boxX + 9 + 8, boxY + 2, 1572884 + (racers[19] - 4), graphics, bufferGraphics);
              } else {
                drawSprite(boxX + 9 + 8, boxY + 2, 1572885, graphics, bufferGraphics);
              }
            } else {
              drawSprite((screenWidth - 134 >> 1) + 38 + 58, 10, 1376267, graphics, bufferGraphics);
            }
            int gaugeY = 29;
            int gaugeX = 67 + ((screenWidth - 134 >> 1) - 29);
            drawSprite(gaugeX, gaugeY, 1376264, graphics, bufferGraphics);
            // racers[9] of 2432 fills 61 px; 1216 gives 30.
            int speedWidth = 61 * racers[9] / 2432;
            if ((racers[18] & 0x1000) == 0) {
              drawSpriteCropped(gaugeX, gaugeY, 1376265, graphics, bufferGraphics, 0, 0, speedWidth, 6);
            }
            int progressY = gaugeY;
            if ((raceFlags & 4) != 0) {
              progressY += 11;
            }
            if ((racers[18] & 0x20000) != 0) {
              progressY = gaugeY;
            }
            gaugeX += 2;
            int progressX = cameraPosition * 37 / trackLength;
            if ((racers[18] & 0x20000) != 0) {
              progressX = 37;
            }
            drawSprite(gaugeX, progressY + 9, 1376275, graphics, bufferGraphics);
            if (racers[24] >= 0) {
              drawSprite(gaugeX + progressX, progressY + 9, 1376276, graphics, bufferGraphics);
            }
            int meterX = 67 + ((screenWidth - 134 >> 1) - 13);
            drawSprite(meterX, gaugeY, 1376261, graphics, bufferGraphics);
            // The capacity for the player's racers[0] must not be zero. A full meter is 19 px.
            int meterHeight = racers[24] * 19 / carHealth[racers[0]];
            if (racers[24] >= 0) {
              drawSpriteCropped(meterX, gaugeY, 1376262, graphics, bufferGraphics, 0, 0, 20, meterHeight);
            }
            if ((racers[18] & 0x240) != 0 && (this.raceTimer & 1) == 0 && racers[11] <= 0) {
              drawSprite(meterX, gaugeY, 1376263, graphics, bufferGraphics);
            }
            int timeX = 67 + ((screenWidth - 134 >> 1) - 36);
            int timeY = 36;
            if ((racers[18] & 0x20000) != 0) {
              timeY = screenHeight >> 1;
              timeX = (screenWidth - 134 >> 1) + 38 - 3;
            }
            if ((raceFlags & 4) == 0 && ((raceFlags & 2) == 0 || (racers[18] & 0x20000) == 0)) {
              if ((raceFlags & 0x18) != 0 && (racers[18] & 0x20000) != 0 && (raceFlags & 0x20) == 0) {
                if ((raceFlags & 8) != 0) {
                  drawSprite(screenWidth - 134 >> 1, screenHeight >> 1, 1572881, graphics, bufferGraphics);
                  drawSprite(screenWidth - 134 >> 1, screenHeight >> 1, 1572883, graphics, bufferGraphics);
                  graphics.setColor(255);
                  drawSprite(screenWidth - 134 >> 1, screenHeight >> 1, 1572901, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3, (screenHeight >> 1) + 16 - 7, 1572899, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + pickupCount / 10, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 8, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + pickupCount % 10, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 16, (screenHeight >> 1) + 16 - 7 + 2, 1572895,
                      graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 24, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + levelTargets[currentLevel << 1] / 10, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + levelTargets[currentLevel << 1] % 10, graphics, bufferGraphics);
                } else if ((raceFlags & 0x10) != 0) {
                  drawSprite(screenWidth - 134 >> 1, screenHeight >> 1, 1572881, graphics, bufferGraphics);
                  drawSprite(screenWidth - 134 >> 1, screenHeight >> 1, 1572883, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 19, (screenHeight >> 1) + 16, 1638409, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3, (screenHeight >> 1) + 16 - 7, 1572899, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4, (screenHeight >> 1) + 16 - 7 + 2, 1572884 + hitCount / 10,
                      graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 8, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + hitCount % 10, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 16, (screenHeight >> 1) + 16 - 7 + 2, 1572895,
                      graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 24, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + levelTargets[currentLevel << 1] / 10, graphics, bufferGraphics);
                  drawSprite((screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + levelTargets[currentLevel << 1] % 10, graphics, bufferGraphics);
                }
              }
            } else if ((racers[18] & 0x20000) == 0 || (raceFlags & 0x20) == 0) {
              if ((racers[18] & 0x20000) != 0) {
                drawSprite(screenWidth - 134 >> 1, timeY - 16 + 7, 1572881, graphics, bufferGraphics);
                drawSprite(screenWidth - 134 >> 1, timeY - 16 + 7, 1572883, graphics, bufferGraphics);
                drawSprite(screenWidth - 134 >> 1, timeY - 16 + 7, 1376268, graphics, bufferGraphics);
              }
              drawSprite(timeX, timeY, 1572899, graphics, bufferGraphics);
              if (this.raceTimer > 0) {
                timeX += 68;
                timeY += 2;
                int shownTime = this.raceTimer;
                if ((racers[18] & 0x20000) != 0) {
                  shownTime = results[racers[21] * 3 + 1];
                }
                drawTime(shownTime, timeX, timeY);
              }
            }
            updateProjectiles();
            cameraX = racers[2] >> 1;
            // camera follows the player's position along the track
            int distance = (racers[5] - 768 + trackLength) % trackLength - cameraPosition;
            if (distance < -29184) {
              distance += trackLength;
            }
            if (distance > 2304) {
              cameraPosition += 2304 + (distance - 2304 >> 2);
            } else {
              cameraPosition += distance;
            }
            cameraPosition = (cameraPosition + trackLength) % trackLength;
            cameraZ = cameraPosition % 131072;
            if ((racers[18] & 0x20000) == 0) {
              // cameraZ>>16 is 0 or 1, so the other half of the 131072 window is prepared for
              // the position 65536 ahead.
              buildRow(((cameraZ >> 16) + 1) % 2, (cameraPosition + 65536) % trackLength);
            }
            // The first frame with bit 0x20000 only raises raceStage to 2. Ending by key 0x10, or
            // once raceTimer exceeds finishTime + 50, is checked from the next frame on.
            if ((racers[18] & 0x20000) != 0 && raceStage == 1) {
              raceStage++;
            } else if ((racers[18] & 0x20000) != 0 && (currentKeys & 0x10) != 0
                || (racers[18] & 0x20000) != 0 && this.raceTimer - 50 > finishTime) {
              releaseRace();
              keyMap = menuKeyMap;
              returnScreen = 25;
              currentScreen = 27;
              nextScreen = 27;
            }
          } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            racers[18] &= ~0x100;
          }
        }
        if (this.raceTimer == -15 || this.raceTimer == -14) {
          graphics.setColor(2427917);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
      }
      if (!forceRedraw && showLoading == 1) {
        loadingDrawn = 1;
      }
      if (showLoading != 0) {
        setSoftLabels(null, null);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(2427917);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        textParams[0] = dotFrames[screenFrame % dotFrames.length];
        drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0, 24, screenWidth - 8, 0, 15656940, FB_BAR, 0, 0);
        delay = 0L;
      }
    }
    // Bottom 26 px message bar: rightSoftLabel is right-aligned and leftSoftLabel left-aligned.
    if (softLabelsPending == 1 && showLoading == 0) {
      softLabelsPending = 0;
      graphics.setClip(0, screenHeight - 26, screenWidth, 26);
      graphics.setColor(-1);
      graphics.fillRect(0, screenHeight - 26, screenWidth, 26);
      graphics.setColor(0);
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      graphics.setFont(font);
      if (rightSoftLabel != null) {
        graphics.drawString(bufferToString(rightSoftLabel), screenWidth - 2, screenHeight - 26 + 2, Graphics.TOP | Graphics.RIGHT);
      }
      if (leftSoftLabel != null) {
        graphics.drawString(bufferToString(leftSoftLabel), 2, screenHeight - 26 + 2, Graphics.TOP | Graphics.LEFT);
      }
    }
    System.gc();
    graphics = null;
    bufferGraphics = null;
    screenFrame++;
    try {
      Thread.sleep(30L);
    } catch (Exception e) {}
  }
}
