package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// Game canvas: main loop, music playback, resource and record I/O,
// wrapped text, progress bars and keyboard handling.
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    static final int FB_BAR = 1;
    static final int FB_FADE = 2;
    static final int FB_BOX = 4;
    static final int PART_NONE = -1;

    public long delay;
    public long startTime2;
    public boolean paused = false;
    public long startTime = 0L;
    public static int screenWidth = 208;
    public static int screenHeight = 208;
    public int messagePending = 0;
    public StringBuffer textBuffer = null;
    public StringBuffer bottomText = null;
    public int phase = 0;
    public Graphics graphics;
    public Graphics bufferGraphics;
    public int screen = 0;
    public int animTick = 0;
    public int choice = 1;
    public byte currentTrack;
    public byte mode2;
    public byte[] dataBytes;
    public byte count2;
    public byte[] dataBuffer;
    public StringBuffer[] labels;
    public short[] offsets;
    public int tracksLoaded = 0;
    public Player[] players;
    public int activePlayer;
    public int cursor2 = 0;
    public static Font font;
    public static int maxTextWidth;
    public static StringBuffer[] labels2;
    public static int textScrollPos;
    public static int imageWidth;
    public static int imageHeight;
    public int cursorX;
    public int keyBufIndex;
    public int keyMask;
    public int keyState;
    public int[] keyBuffer;
    public int[] pendingRelease;
    public int currentKeys;
    public int lives;
    public int actionPressed;
    public int lastKeyCode;
    public int keyRepeat;
    public int cycleIndex;
    public int[] activeMap;
    public RandomSource leftLayer;
    public RandomSource effectRandom;
    public int cameraX;
    public int cameraAngle;
    public int scrollOffset2;
    public int bgOffset;
    public int horizonY;
    public int skyColor;
    public int fillColor;
    public int comboCount;
    public int shotCount;
    public byte activeRow;
    public long lastTickMillis;
    public int[] bannerColors = {0x1e0000, -1, 0x1e0001};
    public int[] bannerDurations = {2000, 2000, 2000};
    public RandomSource clock;
    public int lineHeight = 26;
    public int lastRow = 0;
    public int activeRowLimit = 26;
    public int lastSpawnTick;
    public int flags = 0;
    public int bestScore = 0;
    public byte drawMode = 0;
    public byte enterFlag = 0;
    public byte inputShift;
    public byte clipMode = 0;
    public byte fadeLevel = 0;
    public int cursorRow = 0;
    public int cursorCol = 0;
    public int dropCount = 0;
    public int returnScreen = 0;
    public int multiplier = 1;
    public int baseMultiplier = 1;
    public int itemOffset = 0;
    public int pendingPosition = -1;
    public int itemIndex = 0;
    public int[] itemPositions;
    public int[] itemScreenPos;
    public Image[] images;
    public int[] itemSizes;
    public int[] menuMemory;
    public int enabledMask = 0;
    public int checkedCount = 0;
    public int recoveryTimer = 0;
    public int scrollOffset;
    public int scrollBias;
    public boolean hasStarted;
    public int inputState = 0;
    public int[] dataTable;
    public int cursorPos;
    public StringBuffer inputText;
    public int bannerTimer;
    public int dirX;
    public int[] gridCounts;
    public int[] cheatCodes = {56, 52, 56, 51, 54, 51, 49, 54};
    public int frameTick;
    public byte mode = 0;
    public byte gameMode = 0;
    public int difficultyLevel = 0;
    public int attempts = 0;
    public int bulletCount;
    public int lastItem;
    public int cursor;
    public int lastIndex;
    public int ammo;
    public int currentLevel;
    public int[] enemyHealth;
    public int[] channelFreqs;
    public int enemyCount = 0;
    public int textColor;
    public int rowCount;
    public int highlightColor;
    public int[] comboLengths = {3, 4, 5, 5, 6, 6, 8, 8};
    public char[] charBuffer;
    public int[] levelStats;
    public char[][] entries;
    public char[][] presetLabels = {
            {'S', 'P', 'I'},
            {'R', 'U', 'N'},
            {'C', 'A', 'R'},
            {'V', 'I', 'P'},
            {'B', 'E', 'A'},
            {'M', 'A', 'Y'},
            {'G', 'R', 'E'},
            {'P', 'H', 'O'}
    };
    public int[] playerSlots;
    public int[] highScores;
    public int[] order;
    public int flags2;
    public int[] flagMasks;
    public int loadState = -1;
    public byte cursor3;
    public int[] angleTable;
    public int count;
    public int counter;
    public int[] envDecay;
    public int[] envSustain;
    public int[] accelTable;
    public int[] filterCoeffs;
    public int[] rateTable;
    public int halfWidth;
    public int nextIndex;
    public int horizon = 84;
    public int groundY;
    public int filterMode;
    public byte[] lookup;
    public int blinkTimer;
    public int dropRate;
    public int boostTimer;
    public int centerX;
    public int centerY;
    public int cursor4;
    public int depthScale;
    public int[] laneCounts;
    public Image[] frameImages;
    public int period;
    public int[] cellTable;
    public int[] segmentLengths;
    public int aiCount;
    public int segmentIndex;
    public int goalCount;
    public int bubbleCount;
    public int runTimer;
    public int[] aiThresholds;
    public int alertLevel;
    public int[] baseSpeeds;
    public int[] menuTable;
    public int basePosition;
    public int cameraTrack;
    public int kickTimer;
    public int[] drawCommands;
    public int[] fragmentX;
    public int[] collectedItems;
    public int[] activeIds;
    public int activeCount;
    public int[] commandIndices;
    public int remaining;
    public int hoverRow;
    public int hoverColumn;
    public boolean isGameOver;
    public boolean bonusFlag;
    public boolean slowFlag;
    public int[] cameraTable;
    public int[] hazardIds;
    public int[] cellFlags;
    public int menuIndex = 0;
    public int stageNumber = 1;
    public int aimAngle;
    public int autoFireTimer;
    public int needsRedraw;
    public int cursorIndex = -1;
    public int lastCursorIndex = -1;
    public int angularSpeed;
    public StringBuffer[] dotFrames = new StringBuffer[] {
            new StringBuffer(""),
            new StringBuffer("."),
            new StringBuffer(".."),
            new StringBuffer("...")
    };
    public int energy;
    public int[] defaultTable;
    public int[] defaultMap;
    public byte[] loadedFlags;
    public short[][] levelMaps;
    public short[][] tileMapB;
    public short[][] spriteSheets;
    public short[][] animationFrames;
    public short[][] collisionMaps;
    public short[][] backgroundMaps;
    public Image[] imageCache;
    public int cellWidth;
    public int cellHeight;
    public int endX;
    public int endY;
    public int bossPhase = 0;
    public byte loadedCount;
    public byte[] layerFlags;
    public StringBuffer[][] dialogLines;
    public int dialogIndex = 0;
    public int[][] gridValues;
    public MainMidlet midlet;
    public boolean forceRedraw = false;
    public int eventCounter = 0;

    public void run() {

        Thread currentThread = Thread.currentThread();
        int fps = 0;
        removeCommand(null);
        setFullScreenMode(true);
        Graphics graphicsObject = getGraphics();
        // Runs until midlet.runState becomes 0. Frames are updated and drawn only while the canvas
        // is shown.
        while (midlet.runState != 0) {
            if (isShown()) {
                startTime2 = System.currentTimeMillis();

                updateState();
                drawFrame(graphicsObject);
                updateCursor();
                flushGraphics();
                // wait until the frame has lasted longer than the delay
                while (true) {
                    startTime = System.currentTimeMillis() - startTime2;
                    if (startTime > delay) {
                        startTime = System.currentTimeMillis() - startTime2;
                        break;
                    }
                    Thread.yield();
                }
            }
            Thread.yield();
        }
        // Playback is stopped before the MIDlet is destroyed.
        silence();

        midlet.destroyApp(false);
        midlet.notifyDestroyed();

        shutdown();
    }

    public void setHeaderAndMessage(StringBuffer headerText, StringBuffer string) {
        messagePending = 1;


        this.bottomText = headerText;
        textBuffer = string;
    }

    /**
     * Synchronized because MMAPI delivers player events on its own thread.
     */
    synchronized public void playerUpdate(Player player, String event, Object eventData) {
        if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0) {
            stopPlayer(0);
        }
    }

    // The track table starts with a two-byte offset per track; each offset points
    // to a part count followed by the part ids.
    public int getTrackSize() {
        if (currentTrack == PART_NONE) return 0;
        int offset = dataBytes[currentTrack << 1] + (dataBytes[(currentTrack << 1) + 1] << 8);
        return dataBytes[offset];
    }

    /**
     * Loads one part of the current track per call, taking part number tracksLoaded. Returns true
     * once every part is loaded. A failed load does not advance tracksLoaded, so the next call
     * retries the same part.
     */
    public boolean loadNextPart() {
        if (currentTrack == PART_NONE) return true;
        int offset = dataBytes[currentTrack << 1] + (dataBytes[(currentTrack << 1) + 1] << 8);
        int index = 0;
        byte part = dataBytes[offset + 1 + tracksLoaded];
        try {
            InputStream is = getClass().getResourceAsStream("S0");
            // All parts live in resource "S0". offsets holds a (start, length) pair per part. For
            // example, part 3 starts at offsets[6] and has length offsets[7].
            is.skip(offsets[part << 1]);
            createPlayer(part, is, offsets[(part << 1) + 1]);
            tracksLoaded++;
        } catch (Exception err) {
        }
        return (tracksLoaded == getTrackSize());
    }

    /**
     * Loads every part of the track in one call. mode2 bounds the track index. currentTrack is set
     * even if a part failed to load.
     */
    public void loadTrack(int index) {
        if (currentTrack == index) return;
        if (index >= mode2) return;
        if (currentTrack != PART_NONE) stopTrack(false);
        int offset = dataBytes[index << 1] + (dataBytes[(index << 1) + 1] << 8);
        int numParts;
        byte part;
        try {
            numParts = dataBytes[offset++];
            while (numParts > 0) {
                part = dataBytes[offset++];
                InputStream is = getClass().getResourceAsStream("S0");
                is.skip(offsets[part << 1]);
                createPlayer(part, is, offsets[(part << 1) + 1]);
                numParts--;
            }
        } catch (Exception err) {
        }
        currentTrack = (byte) index;
    }


    /**
     * With deallocateOnly, currentTrack is kept and tracksLoaded is reset, so loadNextPart can
     * reload the same track from its first part. Otherwise the track becomes PART_NONE.
     */
    public void stopTrack(boolean deallocateOnly) {

        if (currentTrack == PART_NONE) return;

        // Mutes before stopping.
        setVolume(0, 0);

        stopPlayer(0);

        int offset = dataBytes[currentTrack << 1] + (dataBytes[(currentTrack << 1) + 1] << 8);
        int partsLeft = dataBytes[offset++];

        while (partsLeft != 0) {

            closePlayer(dataBytes[offset++]);
            partsLeft--;
        }

        if (!deallocateOnly) {
            currentTrack = PART_NONE;
        } else {
            tracksLoaded = 0;
        }
    }

    /**
     * A count of zero or less keeps the existing players array. cursor2 holds the slot count.
     */
    public void initPlayers(int id, int count) {
        if (count <= 0) return;

        players = new Player[count];
        cursor2 = count;
        activePlayer = -1;

        for (int i = 0; i < cursor2; i++)
            players[i] = null;
    }

    /**
     * Only an empty slot gets a player, so a part is created at most once until closePlayer clears
     * it. len is not used. Blocks until the player is PREFETCHED.
     */
    public void createPlayer(int part, InputStream is, int len) throws Exception {

        if (players[part] == null) {
            players[part] = Manager.createPlayer(is, "audio/midi");
            players[part].prefetch();

            while (players[part].getState() != Player.PREFETCHED) {
                Thread.currentThread();
                Thread.yield();
            }

            // The listener lets playerUpdate stop playback at END_OF_MEDIA.
            players[part].addPlayerListener(this);
        }
    }

    /**
     * x1 == 0 plays nothing. Volume is x1 * 50, so x1 = 2 gives level 100, the top of the
     * VolumeControl range. x2 is the loop count. Any playing part is stopped first, so at most one
     * part sounds at a time.
     */
    public void playSound(int part, int repeat, int x1, int x2) {
        if (players == null) return;
        if (x1 == 0) return;
        if (part > cursor2) return;
        if (players[part] == null) return;

        try {
            stopPlayer(0);
            players[part].setLoopCount(x2);

            // A null time base restores the player's default time base.
            players[part].setTimeBase(null);
            players[part].start();

            while (players[part].getState() != Player.STARTED) {
                Thread.currentThread();
                Thread.yield();
            }
            activePlayer = part;

            setVolume(repeat, x1 * 50);


        } catch (Exception ex) {
            // On failure no part counts as active.
            activePlayer = -1;
        }
    }

    public void setVolume(int ok, int value) {
        if (activePlayer == PART_NONE) return;
        if (players == null) return;

        if (players[activePlayer] != null) {
            try {
                VolumeControl vol = ((VolumeControl) ((Controllable) players[activePlayer]).getControl("VolumeControl"));

                // A value of 0 mutes, and any other value unmutes before the level is set.
                if (value == 0) vol.setMute(true);
                else vol.setMute(false);

                vol.setLevel(value);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Steps the player down one state at a time, STARTED to PREFETCHED to REALIZED to CLOSED,
     * waiting for each. It then clears the slot so createPlayer can build the part again.
     */
    public void closePlayer(int part) {
        if (players == null) return;

        try {
            if (players[part] != null) {
                if (players[part].getState() == Player.STARTED) {
                    players[part].stop();

                    while (players[part].getState() != Player.PREFETCHED) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }

                if (players[part].getState() == Player.PREFETCHED) {
                    players[part].deallocate();

                    while (players[part].getState() != Player.REALIZED) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }

                if (players[part].getState() == Player.REALIZED) {
                    players[part].close();

                    while (players[part].getState() != Player.CLOSED) {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }

                players[part] = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * REALIZED and PREFETCHED are both reported as 0, so callers only need to tell 0 apart from
     * STARTED.
     */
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
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
            }
        } catch (Exception err) {
        }
        // Cleared even if stopping threw.
        activePlayer = PART_NONE;
    }

    public void silence() {
        setVolume(0, 0);
        stopPlayer(0);
    }

    /**
     * Reads a little-endian 32-bit int. "+ 256 & 255" turns each signed byte into 0..255, and only
     * the top byte keeps its sign. For example, bytes {0x10, 0x27, 0, 0} give 10000.
     */
    public static int bytesToInt(byte[] data, int offset) {
        return (data[offset++] + 256 & 255)
                | (data[offset++] + 256 & 255) << 8
                | (data[offset++] + 256 & 255) << 16
                | data[offset] << 24;
    }

    /**
     * Writes little-endian, the inverse of bytesToInt. Returns the offset just past the four bytes
     * so several writes can be chained.
     */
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

    /**
     * End of stream and a 0xFF byte both come back as -1.
     */
    public static byte readSignedByte(InputStream stream) {
        try {
            return (byte) stream.read();
        } catch (Exception err) {
        }

        return -1;
    }

    /**
     * Little-endian: the first byte read is the low byte.
     */
    public static short readShort(InputStream stream) {
        short res = 0;

        try {
            res = (short) stream.read();
            res |= stream.read() << 8;
        } catch (Exception err) {
        }

        return res;
    }

    /**
     * Little-endian: the first byte is the lowest 8 bits.
     */
    public static int readInt32(InputStream stream) {
        int res = 0;

        try {
            res = (short) stream.read();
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

    public static int skipBytes(InputStream stream, int size) {
        try {
            return (int) stream.skip(size);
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

    /**
     * rec is zero-based, while RMS record ids start at 1, hence the increment. Empty records are
     * added until that id exists. Returns len on success, or -1 if the store lacks room or fails.
     */
    public static int saveRecord(String name, int rec, int len, byte[] data) {
        RecordStore rs = null;
        rec++;
        int result;
        try {
            rs = RecordStore.openRecordStore(name, true);
            while (rs.getNumRecords() < rec) rs.addRecord(null, 0, 0);

            // The space held by the record being replaced counts toward the room available.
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
        }

        return result;
    }

    /**
     * index is zero-based, like rec in saveRecord. Returns null if the store or the record does
     * not exist.
     */
    public static byte[] loadRecord(String name, int index) {
        RecordStore rs = null;
        index++;
        byte[] data;
        try {
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < index) return null;

            data = rs.getRecord(index);
            if (rs != null) rs.closeRecordStore();
        } catch (RecordStoreException re) {
            data = null;
        }

        return data;
    }

    /**
     * Draws the string at all nine offsets within one pixel, the center included. Drawing it again
     * in the text color on top leaves a 1-pixel outline.
     */
    public static void drawOutlinedString(String str, Graphics g, int x, int y, int flag) {
        for (int dx = -1; dx < 2; dx++)
            for (int dy = -1; dy < 2; dy++)
                g.drawString(str, x + dx, y + dy, flag);
    }

    // '@' forces a line break, "&n" inserts labels2[n - 1]; FB_FADE centers the block
    // vertically, FB_BOX pages through the text using textScrollPos.
    public static int drawWrappedText(StringBuffer strBuff, Graphics g, int x, int y, int anchor, int face, int style, int size, int leading, int width, int height, int color, int flags, int outlineColor, int unused) {
        String str = strBuff.toString();
        font = Font.getFont(face, style, size);

        if (g != null) g.setFont(font);

        String word = "";

        int line_index = leading;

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
            // A '@' ends the line at that point, and the text after it starts a new line.
            int pad1 = word.indexOf("@");

            if (pad1 != -1) {
                word = word.substring(0, pad1);
                start++;
            } else if (word.indexOf("&") != -1) {
                int word_obj = 0;
                int word_index;

                for (word_index = 1; word_index < word.length(); word_index++) {
                    char code = word.charAt(word_index);
                    if ((code < '0') || (code > '9')) break;
                    word_obj = 10 * word_obj + (code - 48);
                }

                String inject = labels2[word_obj - 1].toString();
                // The injected label is spliced into str and len is grown to match, so it is
                // wrapped like ordinary text.
                str = str.substring(0, wordStartPos) + inject + str.substring(wordStartPos + word_index);

                start += word_index;
                len += inject.length();
                word = "";
            } else {
                wordStartPos += word.length();
            }

            int total_width = font.stringWidth(word + line.toString()) + 0 * line.length();

            if ((total_width > width) || (start + line.length() >= len) || (pad1 != -1)) {
                if (pad1 != -1) {
                    if (total_width < width) {
                        line.append(word);
                        wordStartPos += (pad1 + 1);
                    }
                    word = "";
                }

                if ((flags & FB_FADE) == 0) {
                    // The section sign is drawn as a space but is not a split point, since words
                    // break only at ' ', so it acts as a non-breaking space.
                    String str2 = line.toString().replace('\u00a7', ' ');

                    if (g != null) {
                        int shift = 0;
                        if ((anchor & 1) != 0) shift = (str2.length() * 0) >> 1;

                        if ((flags & FB_BAR) != 0) {
                            g.setColor(outlineColor);
                            drawOutlinedString(str2, g, x - shift, y, anchor);
                        }

                        g.setColor(color);
                        g.drawString(str2, x - shift, y, anchor);
                    }

                    int line_width2 = font.stringWidth(str2) + str2.length() * 0;

                    if (line_width2 > maxTextWidth) maxTextWidth = line_width2;
                }
                start += line.length();

                line.setLength(0);

                y += leading;
                line_index += leading;

                // FB_BOX stops after the line that pushes the running height past the box height.
                if (((flags & FB_BOX) != 0) && (line_index > height)) break;
            }

            line.append(word);
        }

        // The FB_FADE pass only measures, starting at y = 0 and drawing nothing, so y now holds
        // the block height. The second pass draws with that flag cleared, starting half the height
        // above the given y, which centers the block there.
        if ((flags & FB_FADE) != 0) {
            return drawWrappedText(strBuff, g, x, (top - (y >> 1)), anchor, face, style, size, leading, width, height, color, flags & ~FB_FADE, outlineColor, unused);
        }

        // With FB_BOX, textScrollPos is advanced past the drawn text so the next call shows the
        // next page. It is reset to 0 once the whole string has fit.
        if ((flags & FB_BOX) != 0) {
            if (start < len) {
                textScrollPos += (wordStartPos - word.length());
            } else {
                textScrollPos = 0;
            }
        }

        // Returns the y just below the last line drawn.
        return y;
    }

    /**
     * Names are resolved under "/MACH/". The size of the last image loaded is kept in imageWidth
     * and imageHeight. Returns null on failure.
     */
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

    /**
     * The inner bar is 4 pixels narrower than the frame, leaving a 2-pixel margin on each side.
     * For example, w = 54, value 3 and max 10 give a 15-pixel bar. max must not be 0.
     */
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
     * Returns 0..34, where 34 means unmapped, so activeMap needs at least 35 entries. Raw key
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
        key = this.activeMap[key];

        queueRelease(key);

    }


    public void keyPressed(int keyCode) {
        int key = 0;
        int index;

        keyRepeat = phase;

        // cycleIndex counts consecutive presses of the same key and restarts at 1 when a different
        // key is pressed.
        if (lastKeyCode == keyCode) {
            cycleIndex++;
        } else {
            cycleIndex = 1;
        }

        lastKeyCode = keyCode;

        index = mapKeyToIndex(keyCode);


        key = activeMap[index];
        addKeyEvent(key);


    }


    // Records the key in the held mask and in a 16-slot ring buffer.
    public void addKeyEvent(int key) {
        this.keyMask |= key;
        this.keyBuffer[this.keyBufIndex++] |= key;
        this.keyBufIndex &= 15;
    }


}
