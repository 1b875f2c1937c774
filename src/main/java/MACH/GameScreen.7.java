package MACH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
  public long tickTime;
  public long lastTickTime = 0L;
  public static int screenWidth = 208;
  public static int screenHeight = 208;
  public StringBuffer textBuffer = null;
  public Graphics g;
  public Graphics gb;
  public int gameMode = 1;
  public byte phase;
  public byte subPhase;
  public RandomSource objectRandom;
  public RandomSource rng2;
  public int cameraDepth;
  public int cameraPos;
  public byte currentTrack = 0;
  public byte currentLevel = 0;
  public int courseId;
  public int gameFlags;
  public byte stateCode;
  // object records, 27 ints each; slots 8..15 hold projectiles
  public int[] entityData;
  public int hitCount;
  public int laneWidth;
  public byte[] sinTable;
  public int projX;
  public int projY;
  public int groundLineY;
  public int projZ;
  public int trackLength;
  // four cells per course row
  public int[] courseMap;
  public int[] segmentLengths;
  public int rivalIndex;
  public int segmentIndex;
  public int segmentCounter;
  public int targetRival;
  public int segmentStep;
  // seven values per segment
  public int[] segmentFlags;
  public int frameCount;
  // pairs of (track position, packed x/type/y)
  public int[] itemData;
  public int[] itemOffsets;
  public int[] itemState;
  public int[] drawOrder;
  public int drawCount;
  public int[] itemIndices;
  public int itemCount;
  public int lastRow;
  public int lastStep;
  public boolean pairPlaced;
  public boolean gatePlaced;
  public boolean segmentStart;
  // five values per star
  public int[] starField;
  // seven values per particle
  public int[] particles;

  /**
   * Lays out the item slots for one on-screen row from the course map. It does nothing unless the
   * row differs from lastRow, so the segment and step counters advance exactly once per new row.
   */
  public void buildRow(int row, int position) {
    int pairDone = 0;
    int mirrored = 0;
    int gateDone = 0;
    if (row != lastRow) {
      // Positions are 16.16 fixed point, so clearing the low 16 bits gives the start of the row
      // and shifting right by 16 gives the course cell.
      int rowPos = position & ~0xffff;
      int cell;
      if ((gameFlags & 2) != 0) {
        rivalIndex = segmentCounter % 7;
        if (lastStep == segmentLengths[segmentIndex] - 1) {
          int playerStat = entityData[21];
          int rivalStat = entityData[(rivalIndex + 1) * 27 + 21];
          // The rival's lead over the player, divided by 256. Within one row of the track end it
          // is forced to 33, and on courses 5 and 7 (and 11 past the first five) to 16, which
          // decides the branch below.
          int gap = entityData[(rivalIndex + 1) * 27 + 5] - entityData[5] >> 8;
          if (cameraPos + 65536 > trackLength) {
            gap = 33;
          }
          if (entityData[0] > 5 && courseId == 11) {
            gap = 16;
          }
          if (courseId == 5 || courseId == 7) {
            gap = 16;
          }
          if (playerStat >= rivalStat && (gameFlags & 2) != 0 && gap >= 32) {
            // When the player is stronger and at least 32 units behind, the previous segment is
            // replayed. This is undone when that segment's record has flag 0x1000, and it never
            // goes below segment 0.
            if (playerStat > rivalStat && cameraPos + 65536 <= trackLength) {
              segmentIndex--;
              if (segmentIndex < 0) {
                segmentIndex = 0;
              } else {
                segmentCounter--;
                int segmentBase = 27 * (segmentIndex + 1);
                if ((entityData[segmentBase + 18] & 0x1000) == 0) {
                  int rivalBase = (rivalIndex + 1) * 27;
                  targetRival = rivalIndex + 1;
                  // Flag 2 on the rival and 0x80 on gameFlags make the next row move that rival
                  // behind the player.
                  entityData[rivalBase + 18] |= 2;
                  gameFlags |= 0x80;
                } else {
                  segmentIndex++;
                  segmentCounter++;
                }
              }
            }
          } else {
            // Segments wrap after seven: for example, leaving segment 6 gives counter 7 and index
            // 0.
            segmentCounter = segmentIndex + 1;
            segmentIndex = segmentCounter % 7;
            int segmentBase = 27 * (segmentIndex + 1);
            entityData[segmentBase + 5] = rowPos;
            entityData[segmentBase + 4] = (rowPos + 131072) % 131072;
            int rivalBase = (rivalIndex + 1) * 27;
            targetRival = rivalIndex + 1;
            entityData[rivalBase + 18] |= 4;
          }
          segmentStep = 0;
        } else if ((gameFlags & 0x80) != 0) {
          gameFlags &= ~0x80;
          int rivalBase = 27 * (rivalIndex + 1);
          // The rival is put 768 behind the player, with speed 614.
          entityData[rivalBase + 5] = entityData[5] - 768;
          entityData[rivalBase + 4] = (entityData[rivalBase + 5] + 131072) % 131072;
          entityData[rivalBase + 9] = 614;
          entityData[rivalBase + 8] = 614 * (sinTable[128] * 655) >> 16;
        }
        int segmentStartCell = 0;
        // The segment's first cell is the sum of all earlier segment lengths.
        for (int s = 0; s <= segmentIndex - 1; s++) {
          segmentStartCell += segmentLengths[s];
        }
        cell = segmentStartCell + segmentStep % segmentLengths[segmentIndex];
      } else {
        cell = rowPos >> 16;
        int segmentEnd = 0;
        int s = 0;
        // This needs cell to be below the sum of all segment lengths, or the scan runs past
        // segmentLengths.
        while (segmentEnd <= cell) {
          segmentEnd += segmentLengths[s];
          s++;
        }
        segmentIndex = s - 1;
        // The step restarts only on a segment's first cell.
        if (segmentEnd - segmentLengths[segmentIndex] == cell) {
          segmentStep = 0;
        }
      }
      if (segmentStep == 0) {
        segmentStart = true;
      }
      // Raises the finish flag 0x40 on the last cell, or once within one row (65536) of
      // trackLength.
      if (cell == (trackLength >> 16) - 1 && rowPos > 0 || cameraPos + 65536 > trackLength) {
        if (cell != (trackLength >> 16) - 1) {
          // A value of 256 decodes below as type (1 + 100 - 1) = 100, the finish line.
          courseMap[cell * 4] = 256;
        }
        gameFlags |= 0x40;
      }
      // Each row owns six item slots: four columns plus the two extra posts a pair can add.
      // itemData uses two ints per slot.
      int slotBase = row * 6;
      // Player flag 0x20000 leaves the row's slots unchanged.
      if ((entityData[18] & 0x20000) == 0) {
        int column = 0;
        int slot = 0;
        while (column < 4) {
          if (courseMap[cell * 4 + column] != 0) {
            itemState[slot + slotBase] = 0;
            itemOffsets[slot + slotBase] = -50;
            this.itemData[(slot << 1) + (slotBase << 1)] = rowPos + (column * 64 << 8);
            // The high byte of a cell plus 99 gives the type, and the low byte is a 3x3 grid cell.
            // For example, 0x0304 gives type 102 in grid cell 4.
            int type = ((courseMap[cell * 4 + column] & 0xff00) >> 8) + 100 - 1;
            // pairPlaced blocks a pair on the row right after one that placed a pair. Such a cell
            // falls through and ends up marked empty.
            if (type == 101 && !pairPlaced) {
              // a centre marker followed by a left and a right post
              this.itemData[(column << 1) + 1 + (slotBase << 1)] = 0 << 24 | 106 << 16 | 0x2000 | 0;
              slot++;
              int leftX = (laneWidth >> 1) - 36;
              int leftType = 104;
              itemState[slot + slotBase] = 0;
              itemOffsets[slot + slotBase] = -50;
              this.itemData[(slot << 1) + (slotBase << 1)] = rowPos + (column * 64 << 8);
              this.itemData[(slot << 1) + 1 + (slotBase << 1)] = leftX << 24 | leftType << 16 | 0x5000 | 0;
              slot++;
              int rightX = -(laneWidth >> 1) + 36;
              int rightType = 105;
              itemState[slot + slotBase] = 0;
              itemOffsets[slot + slotBase] = -50;
              this.itemData[(slot << 1) + (slotBase << 1)] = rowPos + (column * 64 << 8);
              this.itemData[(slot << 1) + 1 + (slotBase << 1)] = rightX << 24 | rightType << 16 | 0x5000 | 0;
              pairPlaced = true;
              pairDone = 1;
            } else if (type != 100) {
              // gameFlags bits 0x18 lift the one-gate-per-row-run limit.
              if ((gameFlags & 0x18) != 0) {
                gatePlaced = false;
              }
              if (type == 102 && !gatePlaced || type == 103) {
                if (type == 102) {
                  gatePlaced = true;
                  gateDone = 1;
                }
                int baseX = 0;
                int baseY = 8;
                int gridCell = courseMap[cell * 4 + column] & 0xff;
                // mirror the 3x3 grid horizontally
                if (segmentFlags[segmentIndex * 7 + 5] == 1 && !segmentStart) {
                  if (gridCell % 3 == 0) {
                    gridCell += 2;
                  } else if (gridCell % 3 == 2) {
                    gridCell -= 2;
                  }
                  mirrored = 1;
                }
                // mirror the 3x3 grid vertically
                if (segmentFlags[segmentIndex * 7 + 6] == 1 && !segmentStart) {
                  if (gridCell / 3 == 0) {
                    gridCell += 6;
                  } else if (gridCell / 3 == 2) {
                    gridCell -= 6;
                  }
                  mirrored = 1;
                }
                // With laneWidth 192 the grid columns sit at x = -48, 0, 48. With screenHeight 208
                // the rows sit at y = 147, 89, 31.
                int itemX = -(laneWidth >> 1) + (laneWidth >> 2) + (laneWidth >> 2) * (gridCell % 3);
                int itemY = screenHeight - 32 - ((screenHeight - 32) / 3 >> 1) - (screenHeight - 32) / 3 * (gridCell / 3);
                int jitterX = itemX + objectRandom.nextInt() % 4;
                int jitterY = itemY + objectRandom.nextInt() % 4;
                // The x value is kept in the top byte and y in the next byte, so x must stay
                // within -128..127 and y within 0..255, or the bits spill into the type field.
                this.itemData[(slot << 1) + 1 + (slotBase << 1)] = jitterX << 24 | type << 16 | jitterY << 8 | 0;
              } else {
                int[] data = this.itemData;
                int[] offsets = itemOffsets;
                // Integer.MAX_VALUE in all three arrays marks a slot as empty.
                itemState[slot + slotBase] = Integer.MAX_VALUE;
                offsets[slot + slotBase] = Integer.MAX_VALUE;
                data[(slot << 1) + (slotBase << 1)] = Integer.MAX_VALUE;
              }
            } else {
              this.itemData[(slot << 1) + 1 + (slotBase << 1)] = 0 | type << 16 | 0 | 0;
              // Once the finish is flagged, a finish line stops the scan of the remaining columns.
              if ((gameFlags & 0x40) != 0) {
                column = 4;
              }
            }
          } else {
            int[] data = this.itemData;
            int[] offsets = itemOffsets;
            itemState[slot + slotBase] = Integer.MAX_VALUE;
            offsets[slot + slotBase] = Integer.MAX_VALUE;
            data[(slot << 1) + (slotBase << 1)] = Integer.MAX_VALUE;
          }
          column++;
          slot++;
        }
      }
      lastRow = row;
      // lastStep keeps this row's step, and the buildRow branch above compares it with the
      // segment's last step.
      lastStep = segmentStep++;
      if (pairPlaced && pairDone == 0) {
        pairPlaced = false;
      }
      if (gatePlaced && gateDone == 0) {
        gatePlaced = false;
      }
      // The first row of a segment is never mirrored, and a mirrored row sets segmentStart so the
      // next row is not. Mirrored rows therefore alternate.
      if (mirrored == 1) {
        segmentStart = true;
      }
      if (segmentStart && mirrored == 0) {
        segmentStart = false;
      }
    }
  }

  // returns a free projectile record, else the one farthest ahead
  public int allocateProjectile() {
    // Returns a record base, not a slot number. 216 is slot 8 × 27.
    int base = 216;
    int slot = 8;
    while (slot < 16) {
      // A position of -1 marks a free record.
      if (entityData[base + 5] == -1) {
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
      if ((entityData[candidate + 18] & 0x8000) == 0) {
        // The distance is measured forward from the player and wraps past the track end. Records
        // with flag 0x8000 are never reused.
        if (entityData[candidate + 5] % trackLength < entityData[5] % trackLength) {
          if (entityData[candidate + 5] % trackLength + trackLength - entityData[5] % trackLength > bestDistance) {
            best = candidate;
            bestDistance = entityData[candidate + 5] % trackLength + trackLength - entityData[5] % trackLength;
          }
        } else if (entityData[candidate + 5] % trackLength - entityData[5] % trackLength > bestDistance) {
          best = candidate;
          bestDistance = entityData[candidate + 5] % trackLength - entityData[5] % trackLength;
        }
      }
      candidateSlot++;
      candidate += 27;
    }
    if (best != -1) {
      return best;
    }
    // Slot 8 is used when every record is flagged or none is ahead of the player.
    return 216;
  }

  public void resetObject(int base) {
    entityData[base + 1] = 0;
    entityData[base + 6] = 0;
    entityData[base + 7] = 0;
    entityData[base + 8] = 0;
    entityData[base + 10] = 0;
    entityData[base + 11] = 0;
    entityData[base + 13] = 0;
    entityData[base + 14] = 0;
    entityData[base + 16] = 0;
    entityData[base + 15] = 0;
    entityData[base + 17] = 0;
    entityData[base + 18] = 0;
    entityData[base + 19] = 0;
    entityData[base + 20] = 0;
    entityData[base + 9] = 0;
    entityData[base + 3] = 0;
    entityData[base + 23] = 0;
  }

  /**
   * Both arguments are record bases, and base 0 is the player.
   */
  public void spawnProjectile(int base, int shooter) {
    int backOffset = 0;
    entityData[shooter + 19] = 0;
    resetObject(base);
    if (shooter != 0) {
      // Shots from a rival start 24576 (three eighths of a row) behind it.
      backOffset = 24576;
    }
    entityData[base + 0] = 51;
    // Lifetime in ticks, counted down by updateProjectiles.
    entityData[base + 10] = 100;
    // Speed depends on the player's field 0. For example, 9 gives 2832 - 256 = 2576.
    entityData[base + 9] = 2832 - (entityData[0] / 3 - 2) * 256;
    entityData[base + 2] = entityData[shooter + 2];
    if (shooter == 0) {
      // The player's shot starts 2560 off its x, on the side facing the current rival.
      if (entityData[shooter + 2] > entityData[(rivalIndex + 1) * 27 + 2]) {
        entityData[base + 2] -= 2560;
      } else {
        entityData[base + 2] += 2560;
      }
    }
    entityData[base + 3] = entityData[shooter + 3] - 4096;
    entityData[base + 5] = (entityData[shooter + 5] - backOffset + trackLength) % trackLength;
    entityData[base + 4] = (entityData[base + 5] + 131072) % 131072;
    // Field 23 is the percent chance, 0..99, that the shot may also hit the player.
    if (shooter != 0 && Math.abs(rng2.nextInt() % 100) < entityData[shooter + 23]) {
      entityData[base + 23] = 1;
    }
  }

  /**
   * attacker and target are slot numbers, which are multiplied by 27 here.
   */
  public void handleCollision(int attacker, int target) {
    int attackerBase = attacker * 27;
    int targetBase = target * 27;
    int hitChance = entityData[attackerBase + 23];
    // This runs before the early return, so it applies even when the hit is ignored.
    if (attacker != 0 && entityData[19] == 3) {
      entityData[11] = 40;
      entityData[19] = 0;
    }
    // && binds tighter than ||. A player attack on a target with flag 2 is ignored, and so is any
    // attack on a target whose field 11 is positive.
    if (attacker == 0 && (entityData[targetBase + 18] & 2) != 0 || entityData[targetBase + 11] > 0) {
      return;
    }
    entityData[attackerBase + 26] = 5;
    entityData[targetBase + 26] = 5;
    entityData[targetBase + 18] |= 0x200;
    // The attacker's field 23 is the hit percentage.
    if (Math.abs(rng2.nextInt() % 100) < hitChance) {
      if ((gameFlags & 0x10) != 0) {
        // hitCount counts only the first hit on an item.
        if (itemState[entityData[25] >> 1] == 0) {
          hitCount++;
        }
        itemState[entityData[25] >> 1] = 1;
      } else {
        entityData[targetBase + 24] -= 4;
        entityData[targetBase + 18] &= ~0x4400;
        entityData[targetBase + 9] -= 512;
      }
    }
  }

  public void updateProjectiles() {
    if ((gameFlags & 8) != 0) {
      for (int n = 0; n < itemCount; n++) {
        int itemPos = itemData[itemIndices[n]] % trackLength;
        // Items more than 4096 behind the camera are unwrapped by one track length.
        if (itemPos < (cameraPos - 4096 + trackLength) % trackLength) {
          itemPos += trackLength;
        }
        // An unhit gate (type 102) left behind the player sets flag 0x20.
        if ((itemData[itemIndices[n] + 1] >> 16 & 0xff) == 102 && itemPos < entityData[5] % trackLength && itemState[itemIndices[n] >> 1] == 0
                && (entityData[18] & 0x20000) == 0) {
          gameFlags |= 0x20;
        }
      }
    }
    int base = 216;
    int slot = 8;
    while (slot < 16) {
      if (entityData[base + 5] != -1) {
        if (entityData[base + 0] == 51) {
          entityData[base + 10]--;
          if (entityData[base + 10] <= 0) {
            entityData[base + 5] = -1;
            return;
          }
          // While behind the player, the shot is pulled 2560 toward the player whenever it is more
          // than 1280 off on an axis. It is drawn only within 16384 behind.
          if (entityData[base + 5] < entityData[5]) {
            if (Math.abs(entityData[base + 2] - entityData[2]) > 1280) {
              if (entityData[base + 2] > entityData[2]) {
                entityData[base + 2] -= 2560;
              } else {
                entityData[base + 2] += 2560;
              }
            }
            if (Math.abs(entityData[base + 3] - entityData[3]) > 1280) {
              if (entityData[base + 3] > entityData[3]) {
                entityData[base + 3] -= 2560;
              } else {
                entityData[base + 3] += 2560;
              }
            }
            project(entityData[base + 2], entityData[base + 3], entityData[4], true);
            if (entityData[base + 5] < entityData[5] && (entityData[18] & 0x20000) == 0) {
              if (entityData[base + 5] > entityData[5] - 16384) {
                if ((frameCount & 1) == 0) {
                  drawSprite(projX, projY, 1376269, g, gb);
                } else {
                  drawSprite(projX, projY, 1376271, g, gb);
                }
                if (entityData[11] > 0) {
                  entityData[base + 5] = -1;
                  return;
                }
              } else {
                drawSprite(projX, projY, 1376271, g, gb);
              }
            }
          }
          // steer toward the next racer after this projectile in draw order
          int order;
          for (order = 0; order < this.drawCount && drawOrder[order] != slot; order++) {}
          if (order < this.drawCount) {
            // Skips entries 8 and above, which are projectiles.
            for (; order < this.drawCount && drawOrder[order] >= 8; order++) {}
            if (order < this.drawCount) {
              if (entityData[base + 2] > entityData[drawOrder[order] * 27 + 2]) {
                entityData[base + 2] -= 2560;
              } else {
                entityData[base + 2] += 2560;
              }
              if (entityData[base + 3] > entityData[drawOrder[order] * 27 + 3]) {
                entityData[base + 3] -= 2560;
              } else {
                entityData[base + 3] += 2560;
              }
            }
          }
        }
        entityData[base + 5] += entityData[base + 9];
        entityData[base + 4] = (entityData[base + 5] + 131072) % 131072;
        // The shot spans 1024 on each side of its position, and the target spans 768. Both are
        // wrapped into 0..trackLength.
        int rear = (entityData[base + 5] - 1024 + trackLength) % trackLength;
        int front = (entityData[base + 5] + 1024) % trackLength;
        for (int k = 0; k < this.drawCount; k++) {
          if (drawOrder[k] < 8 && (entityData[drawOrder[k] * 27 + 18] & 0x40) == 0) {
            int targetFront = (entityData[drawOrder[k] * 27 + 5] + 768) % trackLength;
            int targetRear = (entityData[drawOrder[k] * 27 + 5] - 768 + trackLength) % trackLength;
            // Interval overlap, with one case for each combination of either interval wrapping
            // past the track end.
            if (targetRear < targetFront && rear < front && front > targetRear && rear < targetFront || targetRear > targetFront && rear < front && front > targetRear && rear > targetFront
                    || targetRear > targetFront && rear > front && front < targetRear && rear > targetFront || targetRear < targetFront && rear > front && front > targetRear && rear > targetFront) {
              int target = drawOrder[k];
              // Boxes overlap on x and y. The player is hit only by shots with field 23 set to 1,
              // and rivals only when their flag 2 is clear.
              if (entityData[base + 2] - 3072 < entityData[target * 27 + 2] + 9344
                      && entityData[base + 2] + 3072 > entityData[target * 27 + 2] - 9344
                      && entityData[base + 3] - 4672 < entityData[target * 27 + 3] + 9344
                      && entityData[base + 3] + 4672 > entityData[target * 27 + 3] - 9344
                      && (entityData[base + 23] == 1 || target != 0 && (entityData[target * 27 + 18] & 2) == 0)) {
                entityData[base + 5] = -1;
                hitObject(target);
                int count = this.drawCount;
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
    // Only types 100 and above, and only when project reports the point visible.
    if (type >= 100 && visible != 0) {
      int frame = (55188 - projZ) / 5728;
      if (frame < 0) {
        int clamped = 0;
      } else if (frame >= 8) {
        int clamped = 7;
      }
      if (type == 100) {
        if ((gameFlags & 0x40) != 0 && (entityData[18] & 0x20000) == 0) {
          g.setColor(16777215);
          g.fillRect(0, groundLineY, screenWidth, 2);
        }
      } else if (type == 102 && (gameFlags & 0x10) != 0) {
        // With projZ 0 this gives 9, which is clamped to 7. Far items give 0 and are not drawn.
        int size = (55188 - projZ) / 5728;
        if (size < 0) {
          size = 0;
        } else if (size >= 8) {
          size = 7;
        }
        // A hit gate draws three jittered sprites instead.
        if (itemState[index >> 1] == 1) {
          for (int n = 0; n < 3; n++) {
            drawSprite(projX + rng2.nextInt() % 5, projY + rng2.nextInt() % 5, 1048608 + n % 3, g, gb);
          }
          return;
        }
        if (size > 0) {
          drawSprite(projX, projY, 1507344 + size, g, gb);
          drawSprite(projX + rng2.nextInt() % 2, projY + rng2.nextInt() % 2, 1376271, g, gb);
          g.setColor(0);
          g.fillRect(projX - (spriteWidth(1507344 + size) >> 1), groundLineY, spriteWidth(1507344 + size), 2);
        }
      } else if (102 <= type && type <= 106 && project(x, y == 2048 ? 20480 : y, z, true)) {
        // The range 0..34 makes pole width 36 - size always positive.
        int size = (55188 - projZ) / 1309;
        if (size < 0) {
          size = 0;
        } else if (size >= 35) {
          size = 34;
        }
        g.setColor(16711680);
        if (type == 103) {
          g.setColor(16776960);
        }
        if (type == 102) {
          g.setColor(16744448);
          if ((gameFlags & 8) != 0) {
            g.setColor(255);
          }
        }
        if (itemState[index >> 1] == 1) {
          g.setColor(65280);
        }
        int topY = screenHeight;
        int spread = 35 - size;
        // The pole shifts by 1.5 × spread toward the item's side. For example, size 30 gives a
        // shift of 7.
        int shiftX = spread + (spread >> 1);
        if (x < 0) {
          shiftX = -shiftX;
        }
        if (x == 0) {
          shiftX = 0;
        }
        if (z > cameraDepth - 1024 && size == 0 || size > 0) {
          // Types 102 and 103 pass 0 to drawPole, while 104, 105 and 106 pass 1, 2 and 3.
          if (type - 102 <= 1) {
            topY = drawPole(projX + shiftX, projY, 36 - size, 0);
          } else {
            type--;
            topY = drawPole(projX + shiftX, projY, 36 - size, type - 102);
          }
        }
        // Keeps the ground line at least two pixels below the pole top.
        groundLineY = groundLineY < topY ? topY + 2 : groundLineY;
        g.setColor(0);
        g.fillRect(projX - (36 - size >> 1) + shiftX, groundLineY, 36 - size, 2);
      }
    }
  }

  /**
   * Handles starField, at five values each, and particles, at seven values each. Depth is reset to
   * 255.
   */
  public void resetStar(int index, int x, int y, int[] stars) {
    int spreadX = -36;
    // Even stars spread over 37 values and odd ones over -36.
    if (index % 2 == 0) {
      spreadX += 73;
    }
    int spread = 3;
    int xIdx = 7 * index + 0;
    int yIdx = 7 * index + 1;
    int driftXIdx = 7 * index + 5;
    int driftYIdx = 7 * index + 6;
    int depthIdx = 7 * index + 2;
    if (stars == starField) {
      spread = 3;
      xIdx = 5 * index + 0;
      yIdx = 5 * index + 1;
      driftXIdx = 5 * index + 3;
      driftYIdx = 5 * index + 4;
      depthIdx = 5 * index + 2;
    }
    stars[xIdx] = x + rng2.nextInt() % spreadX - ((screenWidth >> 1) + rng2.nextInt() % spread);
    stars[yIdx] = y - ((screenHeight >> 1) + rng2.nextInt() % spread);
    // Particles are instead placed anywhere on screen, relative to its centre.
    if (stars == particles) {
      spread = 1;
      int particleXIdx = 7 * index + 0;
      int particleYIdx = 7 * index + 1;
      driftXIdx = 7 * index + 5;
      driftYIdx = 7 * index + 6;
      depthIdx = 7 * index + 2;
      stars[particleXIdx] = Math.abs(rng2.nextInt() % (screenWidth + 1)) - (screenWidth >> 1);
      stars[particleYIdx] = Math.abs(rng2.nextInt() % (screenHeight + 1)) - (screenHeight >> 1);
    }
    stars[driftXIdx] = rng2.nextInt() % spread;
    stars[driftYIdx] = rng2.nextInt() % spread;
    stars[depthIdx] = 255;
  }

  public void drawStarField(int centerX, int baseY, int sprite, int offset) {
    // With screenHeight 208 the horizon is 139.
    int horizon = screenHeight - screenHeight / 3;
    int shiftY = baseY - offset - (horizon + 31);
    for (int star = 0; star < 6; star++) {
      int base = 5 * star;
      // perspective projection of the star, then move it closer
      starField[3 + base] = (starField[0 + base] << 8) / starField[2 + base] + centerX;
      starField[4 + base] = (starField[1 + base] << 8) / starField[2 + base] + horizon;
      // Depth shrinks by 32 per frame, so a star starting at 255 becomes -1 after eight frames and
      // is then reset.
      starField[2 + base] -= 32;
      // Keeps the next frame's division away from zero.
      if (starField[2 + base] == 0) {
        starField[2 + base]++;
      }
      if (starField[3 + base] <= screenWidth + rng2.nextInt() % 3 && starField[4 + base] <= screenHeight + rng2.nextInt() % 3 && starField[3 + base] >= rng2.nextInt() % 3
              && starField[4 + base] >= rng2.nextInt() % 3 && starField[2 + base] > rng2.nextInt() % 3) {
        drawSprite(starField[3 + base], starField[4 + base] + shiftY, sprite + (rng2.nextInt() & 2), g, gb);
      } else {
        resetStar(star, centerX, horizon, starField);
      }
    }
  }
}
