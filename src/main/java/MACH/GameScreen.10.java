package MACH;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Draws one frame per call. While screen is not 7 it shows a loading bar. Otherwise it draws by
 * mode: mode 0 is the race intro while menuIndex is 0 and the race after that. state counts frames
 * and restarts at 0 on init or a mode change.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
  public long delay;
  public long frameTime;
  public boolean paused = false;
  public long startTime = 0L;
  public static int screenWidth = 208;
  public static int screenHeight = 208;
  public int messagePending = 0;
  public StringBuffer textBuffer = null;
  public StringBuffer textBuffer2 = null;
  public int state = 0;
  public Graphics graphics;
  public Graphics bufferGraphics;
  public int screen = 0;
  public int animTick = 0;
  public int stepSize = 1;
  public byte subMode;
  public byte selection;
  public byte[] saveData;
  public int eventCode = 0;
  public static Font font;
  public static StringBuffer[] textArgs;
  public int keyStates;
  public int pressedKey;
  public int[] activeMenu;
  public Randomizer raceRandom;
  public Randomizer menuRandom;
  public int lateralOffset;
  public int trackPhase;
  public int trackPosition;
  public int skyScroll;
  public int horizonY;
  public int skyColor;
  public int groundColor;
  public int dotColor;
  public int roadTilt;
  public int mode = 26;
  public int lastPhase = 0;
  public int nextMode = 26;
  public int previousMode;
  public byte pauseState = 0;
  public int transitionTimer = 0;
  public int gameCounter = 0;
  public byte soundState = 0;
  public int points;
  public int characterIndex;
  public int classIndex;
  public int trackIndex;
  public char[][] textData;
  public int[] results;
  public int gameFlags;
  public int[] carData;
  public int currentLap;
  public int collected;
  public int[] carCapacity;
  public int roadWidth;
  public int horizonOffset = 84;
  public int horizonLine;
  public int farPlane;
  public byte[] controlData;
  public int projectedX;
  public int projectedY;
  public int[] markerPositions;
  public Image[] skyImages;
  public int trackLength;
  public int rivalIndex;
  public int targetIndex;
  public int nearestIndex;
  public int loadProgress;
  public int[] trackLaps;
  public int[] raceMenuTable;
  public int raceTimer;
  public int finishDelay;
  public int menuIndex = 0;
  public int autoFireTimer;
  public int needsRedraw;
  public int dotsFrameIndex = -1;
  public StringBuffer[] dotFrames = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
      new StringBuffer("...")};
  public int[] resultMenuTable;
  public boolean init = false;

  public void drawFrame(Graphics g) {
    graphics = g;
    bufferGraphics = g;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (screen != 7) {
      if (state == 0) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      int total = imageCount() + dataCount() + resourceCount();
      animTick++;
      drawProgressBar(0, screenHeight - 11, screenWidth, 11, animTick, total, 0, 0, graphics);
    } else {
      if (init) {
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        clearKeyBitField();
        state = 0;
      }
      // A new mode restarts state at 0 so its first-frame drawing runs, and key bits from the
      // previous mode are dropped.
      if (lastPhase != mode) {
        clearKeyBitField();
        lastPhase = mode;
        state = 0;
      }
      if (mode != 0) {
        dispatchKeyEvents();
        updateMode();
      } else {
        delay = 33L;
        if (menuIndex == 0) {
          // Race introduction screen
          dispatchKeyEvents();
          if (init || state == 0) {
            graphics.setColor(2427917);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(8021367);
            // The shift applies to the difference: (208-26)>>2 = 45. The top line is at 45-27+19 =
            // 37, the panel covers 38..132 and the lower line is at 133.
            graphics.fillRect(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 1, screenWidth, 95);
            graphics.setColor(16777215);
            graphics.drawLine(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0, screenWidth,
                (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0);
            int character;
            // pick a character different from the current one
            for (character = menuRandom.next() & 7; character == characterIndex; character = menuRandom.next() & 7) {}
            if ((gameFlags & 2) == 0) {
              character = characterIndex;
            }
            drawIcon(19, (screenHeight - 26 >> 2) - 23 - 4 + 0, 1572881, graphics, bufferGraphics);
            drawIcon(19, (screenHeight - 26 >> 2) - 23 - 4 + 0, 1572883, graphics, bufferGraphics);
            drawIcon(57, (screenHeight - 26 >> 2) - 23 - 4 + 0, 1572882, graphics, bufferGraphics);
            drawIcon(19, (screenHeight - 26 >> 2) - 23 - 4 + 0, 1572873 + character, graphics, bufferGraphics);
            int textBase = 262144;
            int textMask = 9;
            if ((gameFlags & 2) == 0) {
              textBase = 262154;
              textMask = 5;
            }
            // Mask 9 yields offsets 0, 1, 8 and 9 from textBase; mask 5 yields 0, 1, 4 and 5.
            drawWrappedText(getText(textBase + (menuRandom.next() & textMask)), graphics, screenWidth >> 1,
                (screenHeight - 26 >> 2) + 23 - 0, 65, 0, 0, 0, 24, screenWidth - 8,
                0, 15656940, 1, 0, 0);
            graphics.drawLine(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 96, screenWidth,
                (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 96);
          }
          // The loading view with dots stays until getProgress reaches 9. After that, any key
          // moves on to the race with menuIndex 1.
          if (!init && getProgress(trackIndex, characterIndex, classIndex) >= 9) {
            if (getProgress(trackIndex, characterIndex, classIndex) >= 9) {
              graphics.setColor(2427917);
              graphics.fillRect(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 96 + 1, screenWidth,
                  screenHeight - ((screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 96 + 1));
              drawWrappedText(getText(7), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4 + 0, 65, 0, 0, 0,
                  24, screenWidth - 8, 0, 15656940, 1,
                  0, 0);
              if (pressedKey != 0) {
                playSound(4);
                menuIndex = 1;
                activeMenu = raceMenuTable;
                clearKeyBitField();
                setPaused(false);
                performPendingAction(-1);
                dotsFrameIndex = -1;
              }
            }
          } else {
            if (previousMode != 18) {
              drawProgressBar(0, screenHeight - 11, screenWidth, 11, loadProgress, 8, 0, 5395285, graphics);
            }
            graphics.setColor(2427917);
            graphics.fillRect(0, (screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 96 + 1, screenWidth,
                screenHeight - 11 - ((screenHeight - 26 >> 2) - 23 - 4 + 19 + 0 + 96 + 1));
            // state rises once per frame, so the dots cycle through the 4 frames.
            textArgs[0] = dotFrames[state % dotFrames.length];
            drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4 + 0, 65, 0, 0, 0,
                24, screenWidth - 8, 0, 15656940, 1, 0,
                0);
          }
        } else {
          // Race in progress
          updateRace();
          if ((carData[18] & 0x100) == 0) {
            if (state == 0) {
              activeMenu = raceMenuTable;
              graphics.setClip(0, 0, screenWidth, screenHeight);
              repaintArea(0, 0, screenWidth, screenHeight);
            }
            // init, or key 0x80 before bit 0x20000 is set, switches to mode 18.
            if (init || (keyStates & 0x80) != 0 && (carData[18] & 0x20000) == 0) {
              activeMenu = resultMenuTable;
              mode = 18;
              nextMode = 18;
            }
            delay = 100L;
            this.raceTimer++;
            // The sky scrolls only while carData[2] is within (roadWidth<<7)+5120 either side of
            // zero.
            if (carData[2] < (roadWidth << 7) + 5120 && carData[2] > -((roadWidth << 7) + 5120)) {
              skyScroll -= carData[6];
            }
            horizonLine = screenHeight + 1;
            farPlane = 106;
            int originX = 0;
            int originY = 0;
            int depth = 95;
            // With the defaults: 208 - 95*84/111 = 208 - 71 = 137, so horizonY becomes 142.
            int horizon = screenHeight - depth * horizonOffset / (depth + 16);
            if (horizon >= 0 && horizonLine > horizon) {
              horizonLine = horizon;
            }
            horizonY = horizon + 5;
            graphics.setColor(skyColor);
            // Only the top horizonY/2 rows get the flat sky colour, which is 71 with the defaults.
            graphics.fillRect(0, 0, screenWidth, (horizonY >> 1) + 0);
            // skyScroll carries 8 fractional bits. Java % keeps the sign, so scrollX lies in
            // -175..175, and copies at -176, 0, 176 and 352 still cover the full 208 px width.
            int scrollX = (skyScroll >> 8) % 176;
            int tileWidth = 11;
            int rows = 16;
            int tiltSign = roadTilt < 0 ? -1 : 1;
            int tiltLevel = Math.abs(roadTilt) - 1;
            if (roadTilt != 0) {
              // For roadTilt magnitudes 1, 2, 3 and 4 this gives 2, 4, 8 and 16 rows, with 16/rows
              // columns. Every strip is therefore 16 tiles of 11 px, which is 176 px, the same 176
              // the scroll modulo and copy offsets use.
              rows = 16 / (8 / (1 << tiltLevel));
            } else {
              tiltSign = 0;
            }
            int columns = 16 / rows;
            int rowShift = (rows >> 1) * tiltSign * 1;
            int tile = 0;
            // sky strip, repeated four times across the screen
            for (int row = 0; row < rows; row++) {
              for (int column = 0; column < columns; column++) {
                // Neighbouring copies are offset by 2*rowShift, which equals rows*tiltSign. That
                // is the drop across one copy at one pixel per tile row, so the slope continues
                // from copy to copy. With roadTilt 2 there are 4 rows, rowShift is 2 and the
                // copies sit at -6, -2, +2 and +6.
                int y0 = horizonY - rowShift * 3;
                graphics.drawImage(skyImages[tile], (row * columns + column) * tileWidth + scrollX - 176,
                    y0 + row * tiltSign * 1 - 140, 0);
                int y1 = horizonY - rowShift;
                graphics.drawImage(skyImages[tile], (row * columns + column) * tileWidth + scrollX, y1 + row * tiltSign * 1 - 140, 0);
                int y2 = horizonY + rowShift;
                graphics.drawImage(skyImages[tile], (row * columns + column) * tileWidth + scrollX + 176,
                    y2 + row * tiltSign * 1 - 140, 0);
                int y3 = horizonY + rowShift * 3;
                graphics.drawImage(skyImages[tile], (row * columns + column) * tileWidth + scrollX + 352,
                    y3 + row * tiltSign * 1 - 140, 0);
                tile++;
              }
            }
            int bandHeight = 6;
            int y1;
            int y2;
            int x1;
            int x2;
            if (roadTilt != 0) {
              int direction = roadTilt < 0 ? -1 : 1;
              y1 = horizonY - 5 - ((rows >> 1) * 1 << 1);
              y2 = horizonY - 5;
              x1 = roadTilt < 0 ? screenWidth : 0;
              x2 = roadTilt < 0 ? 0 : screenWidth;
            } else {
              y1 = horizonLine + bandHeight;
              y2 = horizonLine;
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
              // 197379 is 0x030303, so each band lowers R, G and B by 3. A groundColor channel
              // below 3 would borrow from the next channel.
              bandColor -= 197379;
              if (roadTilt == 0) {
                y3 = y1;
                y1 += bandHeight;
              }
            } while (y1 < screenHeight || y3 < screenHeight);
            // Dots are spaced one third of roadWidth apart (<<8 puts it in 8-bit fixed point), in
            // 8 columns starting four steps left of carData[6].
            int markerX = carData[6] - 4 * ((roadWidth << 8) / 3);
            int markerStep = (roadWidth << 8) / 3;
            graphics.setColor(dotColor);
            for (int lane = 0; lane < 4; lane++) {
              for (int column = 0; column < 8; column++) {
                project(markerX + column * markerStep, 0, (markerPositions[0 + 1 * lane] + 131072) % 131072, false);
                // A lane that falls behind carData[5] is moved 24576 ahead; it is drawn only while
                // at or ahead of it. Adding 131072 before % keeps the projected value in
                // 0..131071.
                if (markerPositions[0 + 1 * lane] < carData[5]) {
                  markerPositions[0 + 1 * lane] += 24576;
                } else {
                  graphics.fillRect(projectedX, projectedY, 1, 1);
                }
              }
            }
            drawTrack();
            if (this.raceTimer < 10) {
              // Holding key bit 4 while raceTimer is -1..1 sets carData[9] to 1216, half of the
              // 2432 that fills the speed gauge. Otherwise, below 10, only bit 0x400 is set.
              if (-1 <= this.raceTimer && this.raceTimer <= 1) {
                if ((keyStates & 4) != 0) {
                  carData[18] |= 0x4400;
                  carData[10] = 50;
                  carData[9] = 1216;
                }
              } else {
                carData[18] |= 0x400;
              }
              // raceTimer -11 and below gives 0, -10..-6 gives 1 and -5..-2 gives 2. The icons
              // show only while raceTimer < -1.
              int countdown = 0;
              if (this.raceTimer <= -11) {
                countdown = 0;
              } else if (this.raceTimer <= -6) {
                countdown = 1;
              } else if (this.raceTimer < -1) {
                countdown = 2;
              }
              if (this.raceTimer < -1) {
                drawIcon(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 1572881, graphics, bufferGraphics);
                drawIcon(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 1572883, graphics, bufferGraphics);
                drawIcon((screenWidth - 38 >> 1) + 38, screenHeight - 32 >> 1, 1572882, graphics, bufferGraphics);
                drawIcon(screenWidth - 38 >> 1, screenHeight - 32 >> 1, 1376272 + countdown, graphics, bufferGraphics);
              }
            }
            if (this.raceTimer >= 0) {
              drawCar(0);
              if ((gameFlags & 2) != 0 && (carData[18] & 0x20000) == 0) {
                // Blocks start at 27 because block 0 is the player.
                int rivalBase = (rivalIndex + 1) * 27;
                if ((carData[rivalBase + 18] & 0x1000) != 0) {
                  carData[rivalBase + 6] = 2432 * sine(24) >> 16;
                  if (carData[rivalBase + 2] < 0) {
                    carData[rivalBase + 6] = 2432 * sine(488) >> 16;
                  }
                } else {
                  if (targetIndex != rivalIndex) {
                    drawCar(targetIndex + 1);
                  } else if (nearestIndex != rivalIndex + 1) {
                    int nearestBase = nearestIndex * 27;
                    if ((carData[nearestBase + 18] & 6) != 0) {
                      drawCar(nearestIndex);
                    }
                  }
                  drawCar(rivalIndex + 1);
                  if ((gameFlags & 0x40) != 0 && 8 - carData[21] < 8 && rivalIndex + 1 != 8 - carData[21]) {
                    drawCar(8 - carData[21]);
                  }
                }
              }
            } else {
              // Before the start, position advances directly from controlData[128]. The +131072
              // keeps carData[4] in 0..131071 for positions down to -131072.
              carData[8] = 608 * (controlData[128] * 655) >> 16;
              carData[5] += carData[8];
              carData[4] = (carData[5] + 131072) % 131072;
            }
            // swap race positions with overtaken cars
            if ((carData[18] & 0x20000) == 0) {
              for (int car = 1; car < 8; car++) {
                if ((carData[car * 27 + 18] & 0x8000) != 0) {
                  int playerPlace = carData[21];
                  int otherPlace = carData[car * 27 + 21];
                  int otherPosition = carData[car * 27 + 5];
                  if (carData[5] > otherPosition && playerPlace > otherPlace || carData[5] < otherPosition && playerPlace < otherPlace) {
                    carData[21] = otherPlace;
                    carData[car * 27 + 21] = playerPlace;
                  }
                }
              }
            }
            // (208-134)>>1 = 37 with the default width.
            int hudX = 0 + (screenWidth - 134 >> 1);
            drawIcon(hudX, 10, 1572881, graphics, bufferGraphics);
            drawIcon(hudX, 10, 1572883, graphics, bufferGraphics);
            drawIcon(hudX, 10, 1572873 + characterIndex, graphics, bufferGraphics);
            if ((gameFlags & 0x40) != 0 && (state & 4) == 4 && (carData[18] & 0x20000) == 0) {
              drawIcon(hudX, 10, 1376268, graphics, bufferGraphics);
            }
            hudX += 96;
            drawIcon(hudX, 10, 1572883, graphics, bufferGraphics);
            drawIcon(hudX + 38, 10, 1572882, graphics, bufferGraphics);
            hudX -= 58;
            // The 58 px bar is drawn from slices at most 37 px wide: 37 then 21.
            for (int offset = 0; offset < 58; offset += 37) {
              int partWidth = offset + 37 > 58 ? 58 - offset : 37;
              drawIconPart(hudX + offset, 19, 1376260, graphics, bufferGraphics, 0, 0, partWidth, 14);
            }
            int boxX = 0 + (screenWidth - 134 >> 1) + 19 - 16;
            int boxY = 40;
            drawIcon(boxX, boxY, 1376266, graphics, bufferGraphics);
            if ((gameFlags & 2) != 0) {
              // The same base is indexed with /10 and %10 below for digits, so the place is stored
              // from 0 and shown from 1.
              drawIcon(boxX + 5, boxY + 2, 1572884 + carData[21] + 1, graphics, bufferGraphics);
              drawIcon(boxX + 5 + 8, boxY + 2, 1572895, graphics, bufferGraphics);
              drawIcon(boxX + 5 + 16, boxY + 2, 1572892, graphics, bufferGraphics);
            }
            boxX += 96;
            drawIcon(boxX, boxY, 1376266, graphics, bufferGraphics);
            if ((gameFlags & 0x10) != 0) {
              drawIcon(boxX + 5 + 4, boxY + 2, 1572884 + collected / 10, graphics, bufferGraphics);
              drawIcon(boxX + 5 + 4 + 8, boxY + 2, 1572884 + collected % 10, graphics, bufferGraphics);
            }
            if ((gameFlags & 0x10) != 0) {
              carData[19] = 5;
            }
            // Values above 4 pick the first item sprite. When gameFlags has 0x10, carData[19] is
            // forced to 5 just above.
            int item = carData[19] > 4 ? 1 : carData[19];
            if ((gameFlags & 0xc) != 0) {
              if ((gameFlags & 8) != 0) {
                drawIcon(0 + (screenWidth - 134 >> 1) + 38 + 58, 10, 1572901, graphics, bufferGraphics);
              } else {
                drawIcon(0 + (screenWidth - 134 >> 1) + 38 + 58, 10, 1572900, graphics, bufferGraphics);
              }
              drawIcon(boxX + 9, boxY + 2, 1572884 + currentLap / 10, graphics, bufferGraphics);
              drawIcon(boxX + 9 + 8, boxY + 2, 1572884 + currentLap % 10, graphics, bufferGraphics);
            } else if ((gameFlags & 0x10) != 0) {
              drawIcon(0 + (screenWidth - 134 >> 1) + 38 + 58 + 19, 26, 1638409, graphics, bufferGraphics);
            } else if ((carData[18] & 0x20000) == 0 && item != 0) {
              drawIcon(0 + (screenWidth - 134 >> 1) + 38 + 58, 10, 1376256 + item - 1, graphics, bufferGraphics);
              drawIcon(boxX + 9, boxY + 2, 1572884, graphics, bufferGraphics);
              if (carData[19] > 4) {
                drawIcon(boxX + 9 + 8, boxY + 2, 1572884 + (carData[19] - 4), graphics, bufferGraphics);
              } else {
                drawIcon(boxX + 9 + 8, boxY + 2, 1572885, graphics, bufferGraphics);
              }
            } else {
              drawIcon(0 + (screenWidth - 134 >> 1) + 38 + 58, 10, 1376267, graphics, bufferGraphics);
            }
            int gaugeY = 29;
            int gaugeX = 67 + ((screenWidth - 134 >> 1) - 29);
            drawIcon(gaugeX, gaugeY, 1376264, graphics, bufferGraphics);
            // carData[9] of 2432 fills 61 px; 1216 gives 30.
            int speedWidth = 61 * carData[9] / 2432;
            if ((carData[18] & 0x1000) == 0) {
              drawIconPart(gaugeX, gaugeY, 1376265, graphics, bufferGraphics, 0, 0, speedWidth, 6);
            }
            int progressY = gaugeY;
            if ((gameFlags & 4) != 0) {
              progressY += 11;
            }
            if ((carData[18] & 0x20000) != 0) {
              progressY = gaugeY;
            }
            gaugeX += 2;
            // This gives 0..36 while racing, so trackLength must not be zero. It is set to 37 once
            // bit 0x20000 is set.
            int progressX = trackPosition * 37 / trackLength;
            if ((carData[18] & 0x20000) != 0) {
              progressX = 37;
            }
            drawIcon(gaugeX, progressY + 9, 1376275, graphics, bufferGraphics);
            if (carData[24] >= 0) {
              drawIcon(gaugeX + progressX, progressY + 9, 1376276, graphics, bufferGraphics);
            }
            int meterX = 67 + ((screenWidth - 134 >> 1) - 13);
            drawIcon(meterX, gaugeY, 1376261, graphics, bufferGraphics);
            // The capacity for the player's carData[0] must not be zero. A full meter is 19 px.
            int meterHeight = carData[24] * 19 / carCapacity[carData[0]];
            if (carData[24] >= 0) {
              drawIconPart(meterX, gaugeY, 1376262, graphics, bufferGraphics, 0, 0, 20, meterHeight);
            }
            if ((carData[18] & 0x240) != 0 && (this.raceTimer & 1) == 0 && carData[11] <= 0) {
              drawIcon(meterX, gaugeY, 1376263, graphics, bufferGraphics);
            }
            int timeX = 67 + ((screenWidth - 134 >> 1) - 36);
            int timeY = 36;
            if ((carData[18] & 0x20000) != 0) {
              timeY = screenHeight >> 1;
              timeX = 0 + (screenWidth - 134 >> 1) + 38 - 3;
            }
            if ((gameFlags & 4) == 0 && ((gameFlags & 2) == 0 || (carData[18] & 0x20000) == 0)) {
              if ((gameFlags & 0x18) != 0 && (carData[18] & 0x20000) != 0 && (gameFlags & 0x20) == 0) {
                if ((gameFlags & 8) != 0) {
                  drawIcon(0 + (screenWidth - 134 >> 1), screenHeight >> 1, 1572881, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1), screenHeight >> 1, 1572883, graphics, bufferGraphics);
                  graphics.setColor(255);
                  drawIcon(0 + (screenWidth - 134 >> 1), screenHeight >> 1, 1572901, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3, (screenHeight >> 1) + 16 - 7, 1572899, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + currentLap / 10, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 8, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + currentLap % 10, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 16, (screenHeight >> 1) + 16 - 7 + 2, 1572895,
                      graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 24, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + trackLaps[trackIndex << 1] / 10, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + trackLaps[trackIndex << 1] % 10, graphics, bufferGraphics);
                } else if ((gameFlags & 0x10) != 0) {
                  drawIcon(0 + (screenWidth - 134 >> 1), screenHeight >> 1, 1572881, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1), screenHeight >> 1, 1572883, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 19, (screenHeight >> 1) + 16, 1638409, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3, (screenHeight >> 1) + 16 - 7, 1572899, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4, (screenHeight >> 1) + 16 - 7 + 2, 1572884 + collected / 10,
                      graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 8, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + collected % 10, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 16, (screenHeight >> 1) + 16 - 7 + 2, 1572895,
                      graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 24, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + trackLaps[trackIndex << 1] / 10, graphics, bufferGraphics);
                  drawIcon(0 + (screenWidth - 134 >> 1) + 38 - 3 + 5 + 8 + 4 + 32, (screenHeight >> 1) + 16 - 7 + 2,
                      1572884 + trackLaps[trackIndex << 1] % 10, graphics, bufferGraphics);
                }
              }
            } else if ((carData[18] & 0x20000) == 0 || (gameFlags & 0x20) == 0) {
              if ((carData[18] & 0x20000) != 0) {
                drawIcon(0 + (screenWidth - 134 >> 1), timeY - 16 + 7, 1572881, graphics, bufferGraphics);
                drawIcon(0 + (screenWidth - 134 >> 1), timeY - 16 + 7, 1572883, graphics, bufferGraphics);
                drawIcon(0 + (screenWidth - 134 >> 1), timeY - 16 + 7, 1376268, graphics, bufferGraphics);
              }
              drawIcon(timeX, timeY, 1572899, graphics, bufferGraphics);
              if (this.raceTimer > 0) {
                timeX += 68;
                timeY += 2;
                int shownTime = this.raceTimer;
                if ((carData[18] & 0x20000) != 0) {
                  // results holds 3 ints per place, and element 1 is the time shown after the
                  // finish.
                  shownTime = results[carData[21] * 3 + 1];
                }
                drawTime(shownTime, timeX, timeY);
              }
            }
            updatePhysics();
            lateralOffset = carData[2] >> 1;
            // camera follows the player's position along the track
            int distance = (carData[5] - 768 + trackLength) % trackLength - trackPosition;
            if (distance < -29184) {
              distance += trackLength;
            }
            if (distance > 2304) {
              // Beyond 2304 the camera moves 2304 plus a quarter of the rest: a distance of 4304
              // moves it 2804.
              trackPosition += 2304 + (distance - 2304 >> 2);
            } else {
              trackPosition += distance;
            }
            trackPosition = (trackPosition + trackLength) % trackLength;
            trackPhase = trackPosition % 131072;
            if ((carData[18] & 0x20000) == 0) {
              // trackPhase>>16 is 0 or 1, so the other half of the 131072 window is prepared for
              // the position 65536 ahead.
              prepareSegment(((trackPhase >> 16) + 1) % 2, (trackPosition + 65536) % trackLength);
            }
            // The first frame with bit 0x20000 only raises menuIndex to 2. Ending by key 0x10, or
            // once raceTimer exceeds finishDelay + 50, is checked from the next frame on.
            if ((carData[18] & 0x20000) != 0 && menuIndex == 1) {
              menuIndex++;
            } else if ((carData[18] & 0x20000) != 0 && (keyStates & 0x10) != 0
                || (carData[18] & 0x20000) != 0 && this.raceTimer - 50 > finishDelay) {
              endRace();
              activeMenu = resultMenuTable;
              transitionTimer = 25;
              mode = 27;
              nextMode = 27;
            }
          } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            // One white frame is shown and bit 0x100 cleared, so the race view returns on the next
            // frame.
            carData[18] &= ~0x100;
          }
        }
        // At raceTimer -15 and -14 the whole frame is painted over in the background colour.
        if (this.raceTimer == -15 || this.raceTimer == -14) {
          graphics.setColor(2427917);
          graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
      }
      if (!init && needsRedraw == 1) {
        autoFireTimer = 1;
      }
      // While a redraw is pending, the frame is replaced by the loading text, delay drops to 0 and
      // the message bar below is skipped.
      if (needsRedraw != 0) {
        setHeaderAndMessage(null, null);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(2427917);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        textArgs[0] = dotFrames[state % dotFrames.length];
        drawWrappedText(getText(22), graphics, screenWidth >> 1, screenHeight - 26 - 24 - 4, 65, 0, 0, 0, 24, screenWidth - 8, 0, 15656940, 1, 0, 0);
        delay = 0L;
      }
    }
    // Bottom 26 px message bar. Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so textBuffer is
    // right-aligned and textBuffer2 left-aligned.
    if (messagePending == 1 && needsRedraw == 0) {
      messagePending = 0;
      graphics.setClip(0, screenHeight - 26, screenWidth, 26);
      graphics.setColor(-1);
      graphics.fillRect(0, screenHeight - 26, screenWidth, 26);
      graphics.setColor(0);
      // Zero face, style and size mean system, plain and medium.
      font = Font.getFont(0, 0, 0);
      graphics.setFont(font);
      if (textBuffer != null) {
        graphics.drawString(bufferToString(textBuffer), screenWidth - 2, screenHeight - 26 + 2, 24);
      }
      if (textBuffer2 != null) {
        graphics.drawString(bufferToString(textBuffer2), 2, screenHeight - 26 + 2, 20);
      }
    }
    System.gc();
    // Dropping both references keeps no frame's Graphics past this call.
    graphics = null;
    bufferGraphics = null;
    state++;
    try {
      Thread.sleep(30L);
    } catch (Exception e) {}
  }
}
