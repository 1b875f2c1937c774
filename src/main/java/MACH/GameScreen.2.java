package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
  // ─── Display ───
  public boolean paused = false;
  public long startTime = 0L;
  public static int screenWidth = 208;
  public static int screenHeight = 208;
  public StringBuffer textBuffer = null;
  public Graphics graphics;
  public Graphics bufferGraphics;

  // ─── Settings (persisted in record "S0") ───
  public int choice = 1;
  public byte count;
  public byte count2;
  public short[] offsets;
  public static Font font;
  public static int maxTextWidth;
  public static StringBuffer[] labels2;

  // ─── Input ───
  public int cursor2;              // read position in the key event ring
  public int keyBufIndex;          // write position in the key event ring
  public int keyMask;
  public int keyState;
  public int[] keyBuffer;
  public int[] pendingRelease;
  public int currentKeys;
  public int lives;                // keys held on the previous update
  public int actionPressed;        // keys newly pressed on this update
  public int lastKeyCode;
  public int keyRepeat;
  public int cycleIndex;
  public int[] activeMap;
  public int scroll;
  public int velocity;
  public RandomSource clock;

  // ─── Menu ───
  public int lineHeight = 26;
  public int activeRowLimit = 26;
  public int lastSpawnTick;
  public int flags = 0;
  public byte drawMode = 0;
  public byte enterFlag = 0;
  public byte inputShift;
  public byte clipMode = 0;        // 0 = building item images, 1 = rendering
  public byte fadeLevel = 0;
  public int cursorRow = 0;        // frame counter
  public int multiplier = 1;       // selected menu item
  public int itemOffset = 0;       // initial Y for items
  public int pendingPosition = -1;
  public int itemIndex = 0;        // number of item images built so far
  public int[] itemPositions;      // per item: x, y
  public int[] itemScreenPos;      // per item: drawn x, y
  public Image[] images;           // per item rendered images (up to 15)
  public int[] itemSizes;          // per item: width, height
  public int[] menuMemory;         // saved selection per menu
  public int enabledMask = 0;      // one bit per selectable item
  public int checkedCount = 0;
  public int recoveryTimer = 0;
  public int scrollOffset;
  public int scrollBias;           // target scroll offset
  public boolean hasStarted;       // items extend past the visible area
  public int inputState = 0;       // menu flags
  public int[] dataTable;

  // ─── Text input ───
  public int cursorPos;
  public StringBuffer inputText;
  public int bannerTimer;          // frame of the last key press
  public int dirX;                 // number key currently cycling
  public int[] gridCounts;         // key map saved while text input is active
  public byte mode = 0;
  public byte gameMode = 0;
  public int phase;
  public int cursor;
  public int lastIndex;
  public int ammo;
  public int currentLevel;
  public int[] enemyHealth;
  public int[] channelFreqs;
  public int textColor;
  public int rowCount;
  public int highlightColor;
  public char[] charBuffer;
  public int[] levelStats;         // 12 slots × {time, lastIndex, highlightColor}
  public char[][] entries;         // 12 slots × 3 name chars
  public char[][] presetLabels =
  {
      { 'S', 'P', 'I' },
      { 'R', 'U', 'N' },
      { 'C', 'A', 'R' },
      { 'V', 'I', 'P' },
      { 'B', 'E', 'A' },
      { 'M', 'A', 'Y' },
      { 'G', 'R', 'E' },
      { 'P', 'H', 'O' },
  };
  public int[] playerSlots;
  public int[] highScores;
  public int[] order;
  public int flags2;
  public int[] flagMasks;
  public int loadState = -1;
  public byte cursor3;
  public int[] filterCoeffs;
  public byte[] lookup;
  public int[] defaultMap;


  // ═══════════════════════════════════════════════════
  // Input
  // ═══════════════════════════════════════════════════
  public void queueRelease(int key)
  {
    // Remove from held
    keyMask &= -1 - key;
    // Queue for next update
    pendingRelease[keyBufIndex] |= key;
    // The ring has 16 slots; & 15 wraps 15 back to 0.
    keyBufIndex = keyBufIndex + 1 & 15;
  }

  public void updateKeyEdges()
  {
    currentKeys = keyMask;
    // Keeps only the bits set now that were clear on the previous update, e.g. held 0101 with
    // previous 0100 gives 0001, so a held key registers once.
    actionPressed = currentKeys & (currentKeys ^ lives);
    lives = currentKeys;
  }

  /**
   * Drains one ring slot per update; within a slot releases are applied before presses, so a key
   * both released and pressed there counts as held.
   */
  public void consumeKeyQueue()
  {
    // Apply pending release events for the current slot
    keyState &= -1 - pendingRelease[cursor2];
    // Apply pending press events
    keyState |= keyBuffer[cursor2];
    // Clear buffer for this slot
    pendingRelease[cursor2] = 0;
    keyBuffer[cursor2] = 0;
    // Advance only if there are more pending events
    if (cursor2 != keyBufIndex)
    {
      cursor2 = cursor2 + 1 & 15;
    }

    currentKeys = keyState;
    actionPressed = currentKeys & (currentKeys ^ lives);
    lives = currentKeys;

  }

  public void resetKeyState()
  {
    cursor2 = 0;
    while (cursor2 < 16)
    {
      keyBuffer[cursor2] = 0;
      pendingRelease[cursor2] = 0;
      cursor2++;
    }

    lastKeyCode = keyRepeat = cycleIndex = 0;
    // Held and previous state are cleared together, so the next edge is computed from a clean
    // baseline.
    currentKeys = lives = actionPressed = keyState = keyMask = 0;
    keyBufIndex = 0;
    // With the write position at 0, the first consume reads the empty slot 15 and then advances to
    // 0, catching up with new events.
    cursor2 = 15;
  }

  // ═══════════════════════════════════════════════════
  // Settings save (record "S0")
  // ═══════════════════════════════════════════════════
  public void saveSettings()
  {
    // Layout:
    // [0-3] record length [5] choice [6] fadeLevel [7] inputShift [8] mode [9] gameMode
    // [10+i*12] levelStats[i*3..i*3+2], [154+i*3] entries[i]
    byte[] buf = new byte[190];
    buf[5] = (byte) choice;
    buf[6] = fadeLevel;
    buf[7] = inputShift;
    buf[8] = mode;
    buf[9] = gameMode;

    for (int i = 0; i < 12; i++)
    {
      intToBytes(levelStats[i * 3], buf, 10 + i * 12);
      intToBytes(levelStats[i * 3 + 1], buf, 14 + i * 12);
      intToBytes(levelStats[i * 3 + 2], buf, 18 + i * 12);
      for (int c = 0; c < 3; c++)
      {
        // Only the low 8 bits of each char are kept and loading sign-extends the byte, so only
        // chars 0 to 127 come back unchanged.
        buf[154 + i * 3 + c] = (byte) entries[i][c];
      }
    }
    // The length goes in last and acts as the validity marker; loadSettings accepts the record
    // only when it reads exactly 190.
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
    // Settings are read from storage at most once; later calls keep the values in memory.
    if (loadState == 1)
    {
      return;
    }
    loadState = 1;

    byte[] buf = loadRecord("S0", 0);
    // A missing record, a zero-length marker or any other size falls through to the defaults.
    if (buf != null && bytesToInt(buf, 0) == 190)
    {
      choice = buf[5];
      fadeLevel = buf[6];
      inputShift = buf[7];
      mode = buf[8];
      gameMode = buf[9];
      for (int i = 0; i < 12; i++)
      {
        levelStats[i * 3] = bytesToInt(buf, 10 + i * 12);
        levelStats[i * 3 + 1] = bytesToInt(buf, 14 + i * 12);
        levelStats[i * 3 + 2] = bytesToInt(buf, 18 + i * 12);
        for (int c = 0; c < 3; c++)
        {
          entries[i][c] = (char) buf[154 + i * 3 + c];
        }
      }
      cursor3 = 0;
    }
    else
    {
      // Defaults
      choice = 1;
      inputShift = 1;
      mode = 0;
      gameMode = 0;
      for (int i = 0; i < 12; i++)
      {
        // Slots 2, 6 and 10 start with a time of 0; all others start at 5400.
        levelStats[i * 3] = i / 1 % 4 == 2 ? 0 : 5400;
        levelStats[i * 3 + 1] = i % 8;
        levelStats[i * 3 + 2] = 0;
        for (int c = 0; c < 3; c++)
        {
          // presetLabels has 8 rows, so slots 8 to 11 reuse the first four names.
          entries[i][c] = presetLabels[i % 8][c];
        }
      }
      // cursor3 is 1 only when the defaults were used and 0 after a successful load.
      cursor3 = 1;
    }
    // Name entry starts at 'A'
    for (int i = 0; i < 3; i++)
    {
      charBuffer[i] = 'A';
    }
  }

  // ═══════════════════════════════════════════════════
  // Slot save (stores the entered name and time for the current level)
  // ═══════════════════════════════════════════════════
  public void saveSlot(int timeMs)
  {
    // currentLevel must be 0 to 11 to index entries and levelStats.
    int levelIdx = currentLevel * 1;
    for (int c = 0; c < 3; c++)
    {
      entries[levelIdx][c] = charBuffer[c];
    }
    int slot = levelIdx * 3;
    levelStats[slot] = timeMs;
    levelStats[slot + 1] = lastIndex;
    levelStats[slot + 2] = highlightColor;
    // Every slot change rewrites the whole 190-byte record.
    saveSettings();
  }

  // ═══════════════════════════════════════════════════
  // Resource release
  // ═══════════════════════════════════════════════════
  public void releaseImages()
  {
    for (int i = 0; i < 15; i++)
    {
      // Dropping the references lets the images be collected before the gc request.
      images[i] = null;
    }
    System.gc();
  }


  // ─────────────────────────────────────────────────
  // drawItemLabel — draws an item's text into its image
  // ─────────────────────────────────────────────────
  public void drawItemLabel(int stringIdx, Graphics g, int itemIdx, int drawY,
      int textX, int textColor)
  {
    drawWrappedText(lookupText(stringIdx), g, images[itemIdx].getWidth() >> 1, drawY + 1, 17, 0, 0, 0, 24, textX, 0, textColor, 1, 0, 8021367);
  }

  // ─────────────────────────────────────────────────
  // buildItemImage — renders one menu item into an image
  // ─────────────────────────────────────────────────
  public int buildItemImage(Graphics g, int stringIdx, int itemIdx, int x, int sx,
      int totalWidth, int panelWidth)
  {
    if (lineHeight == 7 || lineHeight == 12 || lineHeight == 23)
    {
      totalWidth -= 8;
    }
    // Measure the wrapped text height without drawing
    int textHeight = drawWrappedText(lookupText(stringIdx), null, screenWidth >> 1, 0, 17, 0, 0, 0, 24, totalWidth, 0, -1, 0, 0, 0) + 1;
    int textOffset = textHeight - textHeight >> 1;

    // Required image width (rounded up to 8 px)
    int width = maxTextWidth + 6 + 7 >> 3 << 3;

    // Unless bit 0 of flags is set, an item is at least half the screen wide; flags is cleared at
    // the end, so the bit covers one item only.
    if ((flags & 1) == 0 && width < screenWidth / 2)
    {
      width = screenWidth / 2;
    }

    // Centres the image horizontally, e.g. width 104 on a 208 px screen gives x = 52.
    itemPositions[itemIdx << 1] = screenWidth - width >> 1;
    itemPositions[(itemIdx << 1) + 1] = x;

    // For these line heights the label is laid out at the image width and the image gets 4 extra
    // pixels.
    if (lineHeight == 7 || lineHeight == 12 || lineHeight == 23)
    {
      totalWidth = width;
      width += 4;
    }

    // itemIdx << 1 >> 1 equals itemIdx here; images holds 15 entries, so itemIdx must stay in 0 to
    // 14.
    images[itemIdx << 1 >> 1] = Image.createImage(width, textHeight);
    Graphics ig = images[itemIdx << 1 >> 1].getGraphics();
    ig.setColor(8021367);
    ig.fillRect(0, 0, images[itemIdx << 1 >> 1].getWidth(), images[itemIdx << 1 >> 1].getHeight());
    ig.fillRect(0, 0, images[itemIdx << 1 >> 1].getWidth(), images[itemIdx << 1 >> 1].getHeight());
    drawItemLabel(stringIdx, ig, itemIdx << 1 >> 1, textOffset, totalWidth, 15656940);
    itemSizes[itemIdx << 1] = width;
    itemSizes[(itemIdx << 1) + 1] = textHeight;

    flags = 0;

    return textHeight;
  }

  // ─────────────────────────────────────────────────
  // paintItem — render one item on screen
  // ─────────────────────────────────────────────────
  public void paintItem(int itemIdx)
  {
    if (activeRowLimit == 0 && cursorRow >= 0)
    {
      return;
    }

    int itemX = itemPositions[itemIdx << 1];
    int itemY = itemPositions[(itemIdx << 1) + 1];
    int stripH = itemSizes[(itemIdx << 1) + 1];

    if ((inputState & 0x1000) != 0)
    {
      // With flag 0x1000 each item gets a band at least 24 px tall plus 2, with its image
      // recentred inside it.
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

    if (drawMode == 1)
    {
      if (lineHeight != 22)
      {
        graphics.setColor(15656940);
        graphics.drawLine(0, itemY - 1 - 2 + scrollOffset, screenWidth,
            itemY - 1 - 2 + scrollOffset);
        graphics.setColor(8021367);
        graphics.fillRect(0, itemY - 2 + scrollOffset, screenWidth,
            itemSizes[(itemIdx << 1) + 1] + 2 + 0);
        graphics.setColor(11908815);
        graphics.drawLine(0, itemY + itemSizes[(itemIdx << 1) + 1] + scrollOffset + 0,
            screenWidth, itemY + itemSizes[(itemIdx << 1) + 1] + scrollOffset + 0);

        for (int i = 0; i < 4; i++)
        {
          drawSprite((i >> 1)
              * (screenWidth - 32) + i % 2 * 16,
              itemY + itemSizes[(itemIdx << 1) + 1] + scrollOffset + 0, 1572872, graphics, bufferGraphics);
        }
      }

      graphics.drawImage(images[itemIdx], itemX, itemY + scrollOffset, 0);

      int arrowColor;
      int power;
      if ((inputState & 4) != 0
          && ((inputState & 0x10) == 0 || itemIdx != 0 || (inputState & 4) == 0)
          && (lineHeight != 10 || lastSpawnTick == 4))
      {
        drawSprite(0, itemY - 2 + scrollOffset, 1572866, graphics, bufferGraphics);
        drawSprite(2 + (recoveryTimer - 1) * 5, itemY - 2 + scrollOffset, 1572868, graphics, bufferGraphics);
        int sec = 2;
        // One box every 5 px; the first checkedCount boxes use a different sprite.
        for (int i = 0; i < recoveryTimer; i++)
        {
          drawSprite(sec, itemY - 2 + scrollOffset, 1572867, graphics, bufferGraphics);
          if (i < checkedCount)
          {
            arrowColor = 1572869;
          }
          else
          {
            arrowColor = 1572871;
          }
          drawSprite(sec, itemY - 2 + scrollOffset, arrowColor, graphics, bufferGraphics);
          sec += 5;
        }

        arrowColor = 1572870;
        drawSprite(2 + cursor * 5, itemY - 2 + scrollOffset, arrowColor, graphics, bufferGraphics);
      }
      else if (lineHeight != 22)
      {
        for (int i = 0; i < 3; i++)
        {
          power = iconSpacing(1572866 + i - 1);
          drawSprite(0 + i * power, itemY - 2 + scrollOffset, 1572866 + i, graphics, bufferGraphics);
        }
      }
    }

    // Content running into the bottom band enables the scroll indicators.
    if (drawMode == 1
        && itemY + scrollOffset + itemSizes[(itemIdx << 1) + 1]
        > screenHeight - 26)
    {
      hasStarted = true;
    }

    // Stored y excludes scrollOffset, matching itemPositions.
    itemScreenPos[itemIdx << 1] = itemX;
    itemScreenPos[(itemIdx << 1) + 1] = itemY;

    if ((inputState & 0x1000) != 0)
    {
      int iconY = itemY - 2 + scrollOffset + ((stripH - 24 >> 1) - 0);
      int iconX = 19;

      // With 0x10 set, item 0 is the heading and has no icon; every other item reads order[itemIdx
      // - 1], so itemIdx must be at least 1 here.
      if ((inputState & 0x10) != 0 && itemIdx == 0)
      {
        return;
      }

      int iconSprite = textColor
          + (order[itemIdx - 1] + lastIndex) % 8;
      int offset;

      if (order[itemIdx - 1] == 0)
      {
        // cursorRow >> 2 & 1 toggles every 4 frames, giving a 1 px bob; the header cursor uses the
        // same trick.
        offset = iconX - 9 + (cursorRow >> 2 & 1) + 0;
        int half = glyphWidth(iconSprite) >> 1;
        drawSprite(offset, iconY + half, 1572864, graphics, bufferGraphics);
      }

      offset = iconY + glyphHeight(iconSprite) - 0;
      drawSprite(iconX, offset, iconSprite, graphics, bufferGraphics);
    }
    if ((inputState & 8) == 0 && ((inputState & 0x10) == 0 || multiplier != 0)
        && itemIdx == multiplier)
    {
      int itemMidY = itemY
          + ((itemSizes[(itemIdx << 1) + 1] >> 1) + scrollOffset);
    }
  }

  // ─────────────────────────────────────────────────
  // paintMenu — build, render and navigate a complete menu
  // ─────────────────────────────────────────────────
  public int paintMenu(Graphics g, int[] menuData, int menuDataOffset,
      int count, int itemIdx)
  {
    // Return codes: 128 while building or idle, -1 on cancel, a plain index on confirm, and in
    // selection mode the current index with bit 7 set.
    int selected = 128;

    // Phase 0: build item images, one per call
    if (clipMode == 0)
    {
      // cursorRow 0 marks the first frame of a menu, so all item state is reset only then.
      if (cursorRow == 0)
      {
        for (int i = 0; i < 15; i++)
        {
          images[i] = null;
        }
        itemIndex = 0;
        enabledMask = 0;
        hasStarted = false;
        System.gc();
        if ((inputState & 1) != 0)
        {
          itemOffset = 31;
        }
        else
        {
          itemOffset = 4;
        }
      }

      // Compute Y position for current item
      int drawY = itemOffset + 6;
      if (itemIndex != 0)
      {
        // Each item starts 10 px below the bottom of the one before it.
        int prevIdx = 1 + (itemIndex - 1 << 1);
        drawY = itemPositions[prevIdx] + itemSizes[prevIdx]
            + 10;
      }

      // Mark enabled
      if (menuData[itemIndex + menuDataOffset] >= 0)
      {
        enabledMask |= 1 << itemIndex;
      }

      int evenItemX = screenWidth - 10 - 10;
      if ((inputState & 0x1000) != 0 && itemIndex != 0)
      {
      }

      // The override applies only to a single-item menu and is consumed after one use.
      if (pendingPosition != -1 && count == 1)
      {
        drawY = pendingPosition;
        pendingPosition = -1;
      }

      buildItemImage(g,
          menuData[itemIndex + menuDataOffset], itemIndex, drawY,
          itemIdx,
          evenItemX, screenWidth);
      itemIndex++;

      // Only one item image is built per call, spreading the work over frames; callers keep
      // getting 128 until all count items exist.
      if (itemIndex != count)
      {
        return selected;
      }

      clipMode = 1;

      int cursorLineHeight = lineHeight;
      // With bit 0x10, item 0 is a heading: it is removed from the selectable mask and a saved
      // selection of 0 is moved to 1.
      if ((inputState & 0x10) != 0)
      {
        enabledMask &= -2;
        // menuMemory is indexed by lineHeight and has 32 entries, so lineHeight must stay below
        // 32.
        if (menuMemory[cursorLineHeight] == 0)
        {
          menuMemory[cursorLineHeight] = 1;
        }
      }

      // Center items vertically when bit 5 is set
      if ((inputState & 0x20) != 0)
      {
        int availH = screenHeight - 26 - 5;
        int lastIdx = 1 + (itemIndex - 1 << 1);
        if (itemPositions[lastIdx] + itemSizes[lastIdx] < availH)
        {
          int startIdx = 0;
          if ((inputState & 0x10) != 0)
          {
            startIdx++;
          }
          // Spare space is split evenly above and below, e.g. availH 177 with content ending at
          // 137 gives spare 40 and shifts each item down 20.
          int spare = availH - (itemPositions[lastIdx] + itemSizes[lastIdx]);
          for (int i = startIdx; i < itemIndex; i++)
          {
            itemPositions[1 + (i << 1)] += spare >> 1;
          }
        }
      }

      multiplier = menuMemory[lineHeight];
      scrollOffset = 0;
      scrollBias = 0;
    }

    // Phase 1: Render
    if (drawMode == 1)
    {
      if ((inputState & 0x40) == 0)
      {
        scrollBias = 0;
        int targetIdx = 1 + (multiplier << 1);
        int target = itemPositions[targetIdx] + itemSizes[targetIdx];

        // Keeps the selected item's bottom above the bottom band: 26 px plus a 5 px margin.
        if (target > screenHeight - 26 - 5)
        {
          scrollBias = screenHeight - 26 - 5 - target;
        }
      }

      int diff = scrollOffset - scrollBias;
      if (diff != 0)
      {
        // Halves the gap each frame, e.g. offset 0 toward -40 goes -20, -30, -35.
        scrollOffset -= diff >> 1;
      }

      for (int i = 0; i < itemIndex; i++)
      {
        paintItem(i);
      }

      // Scroll indicators
      if (hasStarted)
      {
        int indX;
        int indSprite = 1638407;
        if (itemIndex == 1)
        {
          indX = screenWidth - 5;
        }
        else
        {
          indX = screenWidth - 5;
        }
        drawSprite(indX,
            itemOffset + 5
                + 10, indSprite,
            g, bufferGraphics);
        drawSprite(indX,
            screenHeight - 26 - 5
                - 10, indSprite + 1,
            g, bufferGraphics);
      }
    }

    // Selection mode
    if ((inputState & 0x40) == 0)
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
        return multiplier;
      }

      // Steps at most count times looking for an enabled item; with no direction key multiplier is
      // left as it was.
      for (int i = 0; i < count; i++)
      {
        multiplier += dir;
        if (multiplier < 0)
        {
          multiplier = count - 1;
        }
        else if (multiplier == count)
        {
          multiplier = 0;
        }
        if ((enabledMask & 1 << multiplier) != 0)
        {
          break;
        }
      }
      return multiplier | 0x80;
    }

    // Scroll mode
    if (hasStarted || itemIndex > 1)
    {
      if ((actionPressed & 4) != 0)
      {
        scrollBias += 8;
      }
      else if ((actionPressed & 8) != 0)
      {
        scrollBias -= 8;
      }
      else if ((currentKeys & 4) != 0)
      {
        scrollBias += 2;
      }
      else if ((currentKeys & 8) != 0)
      {
        scrollBias -= 2;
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

    int lastIdx = (itemIndex - 1 << 1) + 1;
    if (scrollBias + itemPositions[lastIdx]
        + itemSizes[lastIdx] + 10 + 5
        < screenHeight - 26)
    {
      // Stops scrolling once the last item's bottom would rise above the bottom band.
      scrollBias = screenHeight - 26 - 5 - itemPositions[lastIdx]
          - itemSizes[lastIdx] - 10;
    }

    // scrollBias stays at or below 0, so content never scrolls down past its starting position.
    if (scrollBias > 0)
    {
      scrollBias = 0;
    }

    return selected;
  }

  // ─────────────────────────────────────────────────
  // handleTextInput — name entry
  // Returns: 0=continue, 1=confirmed, -1=cancelled, 128=pending
  // ─────────────────────────────────────────────────
  public int handleTextInput(char[] charSet, int length)
  {
    String chars = null;

    if (enterFlag == 1)
    {
      // First call: initialise
      bannerTimer = 0;
      cursorPos = 0;
      inputText = new StringBuffer().append(charSet);

      // The current key map is saved in gridCounts and replaced by defaultMap while editing; both
      // confirm and cancel restore it.
      if (activeMap != defaultMap)
      {
        resetKeyState();
        gridCounts = activeMap;
        activeMap = defaultMap;
      }
      return 0;
    }

    StringBuffer item;
    if (actionPressed != 0)
    {
      // Remembers the frame of this press for the idle auto-advance below.
      bannerTimer = cursorRow;

      if (lastKeyCode >= 48 && lastKeyCode <= 57)
      {
        // Number keys: cycle through the letters of that key
        item = lookupText(lastKeyCode - 48 + 327688);

        // Pressing a different number key first moves to the next position, except on the very
        // first key, where dirX is still 0.
        if (dirX != lastKeyCode)
        {
          if (dirX != 0 && cursorPos < length - 1)
          {
            cursorPos++;
          }
          cycleIndex = 0;
          dirX = lastKeyCode;
        }

        // cycleIndex is wrapped by the key's letter count, so any cycle count picks a valid
        // letter.
        inputText.setCharAt(cursorPos, item.charAt(cycleIndex % item.length()));
        return 0;
      }

      // Non-number: move cursor or scroll char set
      dirX = 0;

      if ((actionPressed & 0x80) != 0)
      {
        resetKeyState();
        activeMap = gridCounts;
        return -1; // cancelled
      }
      if ((actionPressed & 0x10) != 0)
      {
        resetKeyState();
        activeMap = gridCounts;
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
        chars = lookupText(327687).toString();
        // A char not in the set gives indexOf -1: up lands on index 0 and down wraps to the last
        // char.
        int pos = chars.indexOf(inputText.charAt(cursorPos)) + 1;
        // Only a lone down press steps back; the +1 above and -2 here give a net -1.
        if (actionPressed == 4)
        {
          pos -= 2;
        }
        if (pos >= chars.length())
        {
          pos = 0;
        }
        if (pos < 0)
        {
          pos = chars.length() - 1;
        }
        inputText.setCharAt(cursorPos, chars.charAt(pos));
        return 0;
      }
    }
    else if (cursorRow - bannerTimer > 15
        && cursorPos < length - 1 && dirX != 0)
    {
      // Auto-advance after 15 frames idle
      dirX = 0;
      cycleIndex = 0;
      cursorPos++;
    }

    return 128; // still editing
  }

  // ─────────────────────────────────────────────────
  // buildStatusText — builds the status line text
  // ─────────────────────────────────────────────────
  public void buildStatusText(int tick)
  {
    int dayIdx = 327700;
    // progress is tick % 4, so 0 to 3 before the adjustments below.
    int progress = tick % 4;
    int levelOffset = 327715 + ammo;

    if (progress == 0)
    {
      dayIdx = 327721;
      progress = 0;
    }

    if (progress == 2)
    {
      levelOffset = 327720;
      dayIdx = 327722;
      if (ammo == 0)
      {
        progress--;
      }
      else if (ammo == 1)
      {
        dayIdx++;
        progress = 0;
      }
      // After a progress value of 2, ammo is always set to 3.
      ammo = 3;
    }

    if (dayIdx == 327700 && progress > 2)
    {
      progress--;
    }

    if (progress == 0)
    {
      labels2[0] = new StringBuffer().append(lookupText(levelOffset))
          .append(" - ").append(lookupText(dayIdx));
    }
    else
    {
      labels2[0] = new StringBuffer().append(lookupText(levelOffset))
          .append(" - ").append(lookupText(dayIdx)).append(" ")
          .append(progress).append(" ");
    }
  }

  // ─────────────────────────────────────────────────
  // drawHeader — header pane with label, time and flag
  // ─────────────────────────────────────────────────
  public void drawHeader(int remainSec, int charIdx, int flagType, int headerY,
      int hasCursor, int img)
  {
    int nameX = screenWidth - 21 - 40 - 24 >> 1;
    int paneH = 32;
    int paneShift = 0;

    // Without an image the pane is 27 px tall and sits 2 px lower.
    if (img == -1)
    {
      paneH = 27;
      paneShift = -2;
    }

    graphics.setColor(8021367);
    graphics.fillRect(0, headerY - paneShift, screenWidth, paneH);
    graphics.setColor(-1);
    graphics.drawLine(0, headerY - 1 - paneShift, screenWidth, headerY - 1 - paneShift);
    graphics.drawLine(0, headerY + paneH - paneShift, screenWidth, headerY + paneH - paneShift);

    if (img != -1)
    {
      nameX = 5;
      nameX += 0;
      graphics.drawImage(images[img],
          nameX + 21,
          headerY + (paneH - itemSizes[(img << 1) + 1] >> 1), 0);
    }

    if (hasCursor == 1)
    {
      drawSprite(nameX - 10 - 9 + (cursorRow >> 2 & 1), headerY - glyphHeight(1572873 + charIdx)
          + (glyphWidth(1572873 + charIdx) >> 1), 1572864, graphics, bufferGraphics);
    }

    drawSprite(nameX - 10, headerY + 0, 1572873 + charIdx, graphics, bufferGraphics);

    if (rowCount != -1)
    {
      int labelX = screenWidth - 8 - 68 - 0;
      int labelY = headerY + (-glyphHeight(1572873 + charIdx)
          + (glyphWidth(1572873 + charIdx) >> 1) - 7);

      if ((flags2 & 6) != 0)
      {
        drawSprite(labelX, labelY, 1572899, graphics, bufferGraphics);
        labelX += 68;
        labelY += 2;
        nameX = drawTime(remainSec, labelX, labelY);
      }
      else
      {
        labelX += 68;
        labelY += 2;
        labelX -= 8;
        // Two-digit display: remainSec must be 0 to 99, e.g. 47 draws 7 and then 4 to its left.
        drawSprite(labelX, labelY, 1572884 + remainSec % 10, graphics, bufferGraphics);
        labelX -= 8;
        drawSprite(labelX, labelY, 1572884 + remainSec / 10, graphics, bufferGraphics);
        labelX -= 16;
        labelY += 5;

        if ((flags2 & 16) != 0)
        {
          drawSprite(labelX, labelY, 1638409, graphics, bufferGraphics);
        }
        else
        {
          graphics.setColor(255);
          drawShape(labelX, labelY, 6, 0);
        }
        nameX = screenWidth - 8;
        nameX -= 64;
      }
    }

    if (lineHeight != 21 && lastSpawnTick != 19)
    {
      int flagX = 0 + (26 + itemSizes[img << 1] + nameX - 8 >> 1) - 10;
      flagX--;
      drawSprite(flagX, headerY + 16 - 10, 1638402 + flagType, graphics, bufferGraphics);
    }
  }

  // ─────────────────────────────────────────────────
  // drawTime — draws a time value as digit sprites from right to left,
  // returns the leftmost x
  // ─────────────────────────────────────────────────
  public int drawTime(int sec, int x, int y)
  {
    int secUnits = sec % 10;
    int secTens = sec / 10;
    if (secUnits > 10)
    {
      secUnits /= 10;
    }
    int minUnits = secTens % 60;
    int minFrac = minUnits % 10;
    int minTens = minUnits / 10;
    int hrFrac = secTens / 60;
    int hrUnits = hrFrac % 10;
    // E.g. sec 754 gives units 4, 75 → minutes 15 and hours 1, drawn as 01:15:4 followed by the
    // base digit sprite.
    int hrTens = hrFrac / 10;
    // Clamp to all nines when the value does not fit
    if (hrFrac / 100 != 0)
    {
      hrTens = 9;
      hrUnits = 9;
      minTens = 9;
      minFrac = 9;
      secUnits = 9;
    }
    int digitW = 8;
    x -= digitW;
    drawSprite(x, y, 1572884, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572884 + secUnits, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572894, graphics, bufferGraphics);  // separator
    x -= digitW;
    drawSprite(x, y, 1572884 + minFrac, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572884 + minTens, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572894, graphics, bufferGraphics);  // separator
    x -= digitW;
    drawSprite(x, y, 1572884 + hrUnits, graphics, bufferGraphics);
    x -= digitW;
    drawSprite(x, y, 1572884 + hrTens, graphics, bufferGraphics);
    return x;
  }

  public void initialize(GameScreen c)
  {
    this.menuMemory = new int[32];
    // 15 items × 2 ints each, for x and y or width and height.
    this.itemPositions = new int[30];
    this.itemScreenPos = new int[30];
    this.itemSizes = new int[30];
    this.images = new Image[15];
    this.levelStats = new int[36];
    this.entries = new char[12][3];
    this.charBuffer = new char[3];
    this.playerSlots = new int[24];
    this.enemyHealth = new int[4];
    this.channelFreqs = new int[8];
    this.highScores = new int[8];
    this.order = new int[8];
    this.clock = new RandomSource();
    this.clock.setSeed(System.currentTimeMillis());

    // loadSettings fills levelStats, entries and charBuffer, so those arrays must be allocated
    // above this call.
    this.loadSettings();
    this.dataTable = new int[32];
    InputStream is = openResource("D0");
    // D0 holds 32 ints for dataTable followed by 12 for flagMasks, read in that order.
    skipBytes(is, 0);
    readInts(is, this.dataTable, 0, 32);
    this.flagMasks = new int[12];
    readInts(is, this.flagMasks, 0, 12);
    closeStream(is);
  }
}
