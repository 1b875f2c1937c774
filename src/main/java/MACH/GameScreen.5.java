package MACH;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public long startTime = 0L;

    public static int screenHeight = 208;

    public StringBuffer textBuffer = null;

    public int cursor2 = 0;

    // Car/gameplay state
    public int currentKeys;
    public int actionPressed;
    public RandomGenerator effectRandom;
    public int scrollOffset2;
    public int shotCount;
    public byte inputShift;
    public byte stateCode = 0;
    public byte stepCode = 0;
    public int currentLevel;
    public int highlightColor;
    public int[] playerSlots;
    public int flags2;
    public int[] angleTable;
    public int count;
    public int counter;
    public int[] curveTable;
    public int[] envSustain;
    public int[] accelTable;
    public int[] filterCoeffs;
    public int halfWidth;
    public int horizon = 84;
    public byte[] lookup;
    public int centerX;
    public int centerY;
    public int depthScale;
    public int period;
    public int[] cellTable;
    public int[] segmentLengths;
    public int aiCount;
    public int segmentIndex;
    public int bubbleCount;
    public int runTimer;
    public int[] aiThresholds;
    public int[] baseSpeeds;
    public int basePosition;
    public int cameraTrack;
    public int[] drawCommands;
    public int[] collectedItems;
    public int[] commandIndices;
    public int commandCount;
    public int[] cameraTable;

    /**
     * Updates one racer per tick. Each racer is a 27-int record in angleTable; record 0 is the
     * player, read directly as angleTable[n]. Flags live at +18, speed at +9 and track position at
     * +5.
     */
    public void updateRacer(int racerIndex) {
        int segmentBase = racerIndex * 27;
        int heading = (this.angleTable[segmentBase + 4] + 512 + 131072) % 131072;

        int prevRacer = (racerIndex == 0) ? this.aiCount : racerIndex - 1;

        // This reads flag 0x8000 before any flags below are changed.
        boolean isActive = (this.angleTable[segmentBase + 18] & 0x8000) != 0;

        if (racerIndex != 0) {
            // 0x800 on the player lives only for the tick in which the proximity test above sets
            // it. It is cleared by any AI update, and by the player's own update in bit-0x10 mode.
            this.angleTable[18] &= ~0x800;
        } else if ((flags2 & 0x10) != 0) {
            this.angleTable[18] &= ~0x800;
        }

        // Bit 8 (contact) and bit 1 (grounded) are set again only if this tick earns them.
        this.angleTable[segmentBase + 18] &= ~9;

        // +12 counts ticks since the value in +19 was set; it gates reuse at 5, 20 and 50 ticks.
        this.angleTable[segmentBase + 12] += 1;

        if (isActive) {
            // The racer window runs from 768 behind to 1536 ahead of this racer, modulo period.
            // Above a forward step of 5120 the front edge is pulled back by 2688.
            int posYLeft = (this.angleTable[segmentBase + 5] + 1536) % period;

            if (this.angleTable[segmentBase + 8] > 5120) {
                posYLeft -= 2688;
            }

            int posYRight = (this.angleTable[segmentBase + 5] + period - 768) % period;

            for (int i = 0; i < this.commandCount; i++) {
                int type = (drawCommands[commandIndices[i] + 1] & 0x00ff0000) >> 16;

                if ((flags2 & 0x10) != 0) {
                    // projectPoint overwrites centerX/centerY, so the player's projected point is
                    // saved before the object is projected.
                    projectPoint(angleTable[2], angleTable[3], heading, false);

                    int oldCenterX = this.centerX;
                    int oldCenterY = this.centerY;

                    projectPoint(drawCommands[commandIndices[i] + 1] >> 24 << 8,
                            (drawCommands[commandIndices[i] + 1] >> 8 & 0xFF) << 8,
                            heading, true);

                    switch (type) {
                    case 102:
                        if ((oldCenterX - 36 < this.centerX + 12)
                                && (oldCenterX + 36 > this.centerX - 12)
                                && (oldCenterY - 36 < this.centerY + 6)
                                && (oldCenterY + 36 > this.centerY - 6)) {

                            int z0 = drawCommands[commandIndices[i]] % period;
                            int vZ0 = angleTable[5] % period;
                            int delta = vZ0 - z0;
                            // The player must be behind the object by less than 16384 along the
                            // track. Flag 0x800 is then read at the end of this method and cleared
                            // at the top of every update.
                            if (delta < 0 && Math.abs(delta) < 16384) {
                                this.angleTable[18] |= 0x800;
                                this.angleTable[25] = commandIndices[i];
                            }
                        }
                        break;
                    }
                }

                int z1 = (drawCommands[commandIndices[i]] + 1024) % period;
                int z2 = (drawCommands[commandIndices[i]] + period - 1792) % period;

                // A command is handled only if one of these four orderings holds between the
                // object window [z2, z1] and the racer window [posYRight, posYLeft]. Each pairs z2
                // < z1 or z2 > z1 (whether the object window wraps at period) with a test of how
                // the racer window is ordered. A command matching none is skipped.
                if (!((z2 < z1) && (posYRight < posYLeft)
                        && (posYLeft > z2) && (posYRight < z1))) {
                    if (!((z2 > z1) && (posYRight < posYLeft)
                            && (posYLeft > z2) && (posYRight > z1))) {
                        if (!((z2 > z1) && (posYRight > posYLeft)
                                && (posYLeft < z2) && (posYRight > z1))) {
                            if (!((z2 < z1) && (posYRight > posYLeft)
                                    && (posYLeft > z2) && (posYRight > z1))) {
                                continue;
                            }
                        }
                    }
                }
                projectPoint(this.angleTable[segmentBase + 2],
                        this.angleTable[segmentBase + 3], heading, false);

                int oldCenterX = this.centerX;
                int oldCenterY = this.centerY;

                int sideSign = drawCommands[commandIndices[i] + 1] >> 24 << 8;

                projectPoint(sideSign,
                        (drawCommands[commandIndices[i] + 1] >> 8 & 0xFF) << 8,
                        heading, true);
                // The sideways offset grows with nearness. d is clamped to 0..34, 35 - d gives
                // 1..35, and times 1.5 gives 1..52. Example: depthScale 55188 gives d = 0, then
                // 35, then 52. The sign follows the object's side; a centred object gets 0.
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

                if ((oldCenterX - 36 < this.centerX + d + 18)
                        && (oldCenterX + 36 > this.centerX + d - 18)
                        && (oldCenterY - 36 < this.centerY + 18)
                        && (oldCenterY + 36 > this.centerY - 18)) {

                    this.angleTable[segmentBase + 18] |= 8;

                    // +20 holds the command touched last tick. A command stays inert while contact
                    // continues and is cleared to -1 once no contact bit 8 is set.
                    if (this.angleTable[segmentBase + 20] != commandIndices[i]) {
                        switch (type) {
                        case 104:
                        case 106:
                        case 105:

                            if (racerIndex == 0) {
                                this.angleTable[12] = 0;
                                if (type == 104) {
                                    this.angleTable[19] = 2;
                                } else if (type == 106) {
                                    this.angleTable[19] = 7;
                                } else if (type == 105) {
                                    this.angleTable[19] = 3;
                                }

                                if (this.angleTable[(this.aiCount + 1) * 27 + 19] == 0) {
                                    int randRange = 100;
                                    // Math.abs of the remainder gives 0..99. The thresholds at row
                                    // offsets 3, 2 and 4 are tested in that order, so each acts as
                                    // a cumulative bound. Example: 10, 30, 50 gives 7 for 10%, 2
                                    // for 20%, 3 for 20%, and no change for the rest.
                                    int rand = Math.abs(this.effectRandom.next()
                                            % randRange);

                                    if (rand < this.aiThresholds[prevRacer * 7 + 3]) {
                                        this.angleTable[(this.aiCount + 1) * 27 + 19] = 7;
                                    } else if (rand < this.aiThresholds[prevRacer * 7 + 2]) {
                                        angleTable[(aiCount + 1) * 27 + 19] = 2;
                                    } else if (rand < this.aiThresholds[prevRacer * 7 + 4]) {
                                        angleTable[(aiCount + 1) * 27 + 19] = 3;
                                    }

                                    racerIndex = 0;

                                    this.angleTable[(aiCount + 1) * 27 + 12] = 0;
                                }
                                // Each command is two ints in drawCommands, so halving its index
                                // gives the slot in collectedItems.
                                collectedItems[(commandIndices[i] >> 1)] = 1;
                            }
                            break;
                        case 103:

                            if (angleTable[segmentBase + 3] > 0
                                    && (angleTable[segmentBase + 18] & 64) == 0) {
                                // The player always gets the boost. An AI racer gets it only when
                                // its aiThresholds row offset 0 is 2, flag 4 is clear and the
                                // boost is not already running. The boost is flag 16384 with a
                                // 15-tick timer in +10.
                                if (racerIndex == 0
                                        || (racerIndex != 0
                                                && (angleTable[segmentBase + 18] & 4) == 0
                                                && aiThresholds[(racerIndex - 1) * 7 + 0] == 2 && (angleTable[segmentBase + 18] & 16384) == 0)) {
                                    angleTable[segmentBase + 18] |= 16384;
                                    angleTable[segmentBase + 10] = 15;
                                }

                                if ((angleTable[18] & 131072) == 0
                                        && racerIndex == 0) {
                                    // flags2 bit 8 decides which object type scores. Type 103
                                    // counts when it is clear and type 102 when it is set. Bit
                                    // 0x20000 on the player means the finish block already ran, so
                                    // nothing is collected after that.
                                    if ((flags2 & 8) == 0) {
                                        this.count += 1;
                                    }
                                    collectedItems[(commandIndices[i] >> 1)] = 1;
                                }
                            }
                            this.angleTable[segmentBase + 20] = commandIndices[i];
                            break;
                        case 102:
                            if ((this.flags2 & 16) == 0) {
                                if ((angleTable[18] & 131072) == 0
                                        && racerIndex == 0) {
                                    if ((flags2 & 8) != 0) {
                                        this.count += 1;
                                    } else {
                                        int carType = this.angleTable[segmentBase + 0];
                                        int w = envSustain[carType];
                                        // Adding w and then capping at w leaves +24 at w whenever
                                        // it was not negative. Example: 3 + 10 = 13, capped to 10.
                                        this.angleTable[segmentBase + 24] += w;
                                        if (this.angleTable[segmentBase + 24] > w) {
                                            this.angleTable[segmentBase + 24] = w;
                                        }
                                    }

                                    collectedItems[(commandIndices[i] >> 1)] = 1;
                                }

                                this.angleTable[segmentBase + 20] = commandIndices[i];
                            }
                        }
                    }
                    // Only the first command touched per tick is handled.
                    break;
                }
            }

            if ((this.angleTable[segmentBase + 18] & 8) == 0) {
                this.angleTable[segmentBase + 20] = -1;
            }
        } else {
            // An inactive racer whose index equals bubbleCount is parked and skips all motion. Its
            // position is set to 0, or to Integer.MAX_VALUE when flag 2 is set, and flags 2 and 4
            // are cleared.
            if (racerIndex == this.bubbleCount) {
                this.angleTable[segmentBase + 5] = 0;
                if ((angleTable[segmentBase + 18] & 2) != 0) {
                    this.angleTable[segmentBase + 5] = Integer.MAX_VALUE;
                }
                this.angleTable[segmentBase + 18] &= ~6;
                return;
            }
        }

        // Laps are counted from the player's position only, so after the player's first lap every
        // racer takes the else branch.
        int laps = this.angleTable[5] / period;

        if (racerIndex == 0 && laps < 1
                && (angleTable[segmentBase + 18] & 131072) == 0
                && (flags2 & 32) == 0) {
            if ((this.angleTable[18] & 128) == 0) {

                if ((currentKeys & 0x000F) != 0) {
                    this.angleTable[18] |= 1024;
                }

                // Java applies shifts before &. With inputShift 0 the bits are 8 and 4; with
                // inputShift 1 they swap to 4 and 8, reversing which key lowers +15.
                if ((currentKeys & 8 >> this.inputShift) != 0) {
                    angleTable[15] -= accelTable[0];

                    // While the value is still on the opposite side, the extra accelTable[1] makes
                    // reversing faster than building up. Targets are capped at ±13824 here and
                    // ±28672 for +14.
                    if (angleTable[15] > 0) {
                        angleTable[15] -= accelTable[1];
                    }
                    if (angleTable[15] < -13824) {
                        angleTable[15] = -13824;
                    }
                } else if ((currentKeys & 4 << this.inputShift) != 0) {
                    angleTable[15] += accelTable[0];

                    if (angleTable[15] < 0) {
                        angleTable[15] += accelTable[1];
                    }
                    if (angleTable[15] > 13824) {
                        angleTable[15] = 13824;
                    }
                }

                if ((currentKeys & 0x0001) != 0) {
                    angleTable[14] -= accelTable[0];

                    if (angleTable[14] > 0) {
                        angleTable[14] -= accelTable[1];
                    }

                    if (angleTable[14] < -28672) {
                        angleTable[14] = -28672;
                    }
                } else if ((currentKeys & 2) != 0) {
                    angleTable[14] += accelTable[0];

                    if (angleTable[14] < 0) {
                        angleTable[14] += accelTable[1];
                    }

                    if (angleTable[14] > 28672) {
                        angleTable[14] = 28672;
                    }
                } else {
                    // With no steering key, +14 returns to 0 without overshooting. The positive
                    // side uses accelTable[0] and the negative side accelTable[1].
                    if (angleTable[14] > 0) {
                        angleTable[14] -= accelTable[0];

                        if (angleTable[14] < 0) {
                            angleTable[14] = 0;
                        }
                    } else {
                        if (angleTable[14] < 0) {
                            angleTable[14] += accelTable[1];

                            if (angleTable[14] > 0) {
                                angleTable[14] = 0;
                            }
                        }
                    }
                }

            }

        } else {
            // The finish block runs once. It needs the player record, bit 0x20000 clear (it is set
            // just below), and either a completed lap or flags2 bit 32. The crash at the 0x1000
            // check sets that bit.
            if (((racerIndex == 0)
                    && (((angleTable[18] & 0x20000) == 0) && (laps >= 1) || ((flags2 & 32) != 0)))
                    && ((angleTable[18] & 0x20000) == 0)) {

                int countIndex;
                this.angleTable[18] |= 0x20000;
                this.angleTable[11] = 40;
                countIndex = basePosition;

                if ((flags2 & 8) != 0) {
                    countIndex = this.count;
                } else if ((flags2 & 0x10) != 0) {
                    countIndex = this.counter;
                }

                // A player with +24 below zero scores 0, or 5400 in the flags2 0x6 modes.
                if (this.angleTable[24] < 0) {
                    countIndex = 0;

                    if ((flags2 & 0x6) != 0) {
                        countIndex = 5400;
                    }
                }

                // In these modes the ranks are rebuilt so record i gets 7 - i, putting the player
                // last before the insertion below.
                if ((flags2 & 0x3C) != 0) {

                    for (int i = 7; i >= 0; i--) {
                        this.angleTable[i * 27 + 21] = 7 - i;
                    }
                }

                // playerSlots is 8 rows of 3 ints (car, score, flag), indexed by rank.
                playerSlots[this.angleTable[21] * 3] = this.angleTable[0];

                playerSlots[this.angleTable[21] * 3 + 1] = countIndex;

                for (int i = 7; i > 0; i--) {
                    playerSlots[this.angleTable[i * 27 + 21] * 3] = this.angleTable[i * 27
                            + 0];

                    if ((flags2 & 0x18) != 0) {

                        // The step is about a quarter of the base score per place. Example:
                        // baseSpeeds = 100 gives ((25600 / 100) * 25) >> 8 = 25, so record 7
                        // scores 75 and record 1 scores 100 - 175, clamped to 0. Adding the random
                        // low bit can lift either by 1.
                        int value = baseSpeeds[this.currentLevel << 1] - (((baseSpeeds[this.currentLevel << 1] << 8) / 100 * 25) >> 8)
                                * (7 - i + 1);
                        value += this.effectRandom.next() & 1;

                        if (value < 0) {
                            value = 0;
                        }
                        countIndex = value;
                    } else {
                        playerSlots[this.angleTable[i * 27 + 21] * 3 + 2] = 0;

                        if ((angleTable[i * 27 + 18] & 4096) != 0) {
                            playerSlots[this.angleTable[i * 27 + 21] * 3 + 2] = 1;
                        }
                        countIndex = basePosition;

                        if (this.angleTable[24] < 0) {
                            countIndex = period / 1536;
                        }

                        countIndex = countIndex
                                + (15 * (this.angleTable[i * 27 + 21] - this.angleTable[21]));
                        countIndex = countIndex
                                + (effectRandom.next() % 4);

                        if ((flags2 & 4) != 0) {
                            countIndex = baseSpeeds[this.currentLevel << 1];
                            countIndex = countIndex
                                    + 15 * this.angleTable[i * 27 + 21];
                            countIndex = countIndex
                                    + (effectRandom.next() % 4);
                        }
                    }

                    playerSlots[this.angleTable[i * 27 + 21] * 3 + 1] = countIndex;
                }

                if ((flags2 & 0x1C) != 0) {
                    for (int i = 0; i < 8; i++) {
                        int a0 = playerSlots[i * 3 + 1];
                        int b0 = playerSlots[this.angleTable[21] * 3 + 1];

                        if ((flags2 & 4) != 0) {
                            a0 = playerSlots[this.angleTable[21] * 3 + 1];
                            b0 = playerSlots[i * 3 + 1];
                        }

                        // The player is inserted before the first row whose score is at or below
                        // the player's, so higher scores rank first. With flags2 bit 4 the
                        // operands swap and lower scores rank first. The player's own row compares
                        // equal to itself, so at i == 7 nothing moves. Setting i = 8 stops the
                        // scan after the first match.
                        if (a0 <= b0) {
                            if (i < 7) {
                                int t0 = playerSlots[i * 3];
                                int t1 = playerSlots[i * 3 + 1];

                                playerSlots[i * 3] = playerSlots[this.angleTable[21] * 3];
                                playerSlots[i * 3 + 1] = playerSlots[this.angleTable[21] * 3 + 1];

                                this.angleTable[21] = i;

                                // Row 7 (playerSlots[21], [22]) doubles as the carry buffer while
                                // rows i+1..7 slide down one place. This works because the 0x3C
                                // branch above gave the player rank 7, and the player's row has
                                // just been copied to row i. The old row 7 is dropped and column 2
                                // is not moved.
                                playerSlots[21] = playerSlots[(i + 1) * 3];
                                playerSlots[22] = playerSlots[(i + 1) * 3 + 1];

                                for (int j = i + 1; j < 8; j++) {
                                    playerSlots[j * 3] = t0;
                                    playerSlots[j * 3 + 1] = t1;
                                    if (j + 1 < 8) {
                                        t0 = playerSlots[21];
                                        t1 = playerSlots[22];

                                        playerSlots[21] = playerSlots[(j + 1) * 3];
                                        playerSlots[22] = playerSlots[(j + 1) * 3 + 1];
                                    }
                                }
                            }
                            i = 8;
                        }
                    }

                    // Record i3 held rank 7 - i3 == ki. Every AI racer at or behind the player's
                    // new rank drops one place to make room.
                    for (int i3 = 7, ki = 0; i3 > 0; i3--, ki++) {
                        if (ki >= this.angleTable[21]) {
                            this.angleTable[i3 * 27 + 21] += 1;
                        }
                    }
                }

                int speed = baseSpeeds[(this.currentLevel << 1) + 1];

                int di = this.count;

                if ((flags2 & 0x10) != 0) {
                    di = this.counter;
                }
                for (int i = 0; i < 5; i++) {
                    // The bands are 5, 25, 45, 65 and 85 percent of the level speed, and the
                    // highest one exceeded wins. Example: speed 200 gives thresholds 10, 50, 90,
                    // 130 and 170. If none is exceeded, highlightColor keeps its earlier value.
                    if (di > (5 + i * 20) * (speed << 8) / 100 >> 8) {
                        this.highlightColor = 0 + i;
                    }
                }

                if (this.angleTable[24] > 0) {
                    flags2 = flags2 & ~0x20;
                }

                this.cameraTrack = this.basePosition;
            }

            if ((this.angleTable[segmentBase + 18] & 0xC0) == 0) {
                this.angleTable[segmentBase + 18] |= 1024;
                if (isActive) {
                    if ((this.angleTable[segmentBase + 18] & 65536) == 0) {
                        int px = this.angleTable[5] % period;
                        int qx = this.angleTable[segmentBase + 5] % period;
                        int dx = px - qx;
                        if (dx < -29184) {
                            dx = dx + period;
                        } else if (dx > 29184) {
                            dx = dx - period;
                        }
                        if (dx > 0
                                && Math.abs(angleTable[segmentBase + 2]
                                        - angleTable[2]) < 14016) {

                            // A racer closing on the player within 14016 sideways is moved to
                            // exactly 14016 (9344 + 4672) beside the player. It goes left only if
                            // that stays inside the road edge.
                            if (angleTable[segmentBase + 2] < angleTable[2]
                                    && this.angleTable[2] - 9344 - 4672 > -((halfWidth << 7) - 5120)) {
                                this.angleTable[segmentBase + 2] = this.angleTable[2]
                                        - 9344 - 4672;
                            } else {
                                this.angleTable[segmentBase + 2] = this.angleTable[2]
                                        + 9344 + 4672;
                            }
                        }
                    }

                    int div = 20;
                    int div2 = 30;

                    // Cost buckets: left covers lateral buckets -6..6 at index + 6, each 20 << 8 =
                    // 5120 wide. jp covers 5 vertical buckets of 30 << 8 = 7680. Every bucket
                    // starts at div.
                    int[] left = new int[6 + 6 + 1];
                    for (int i = 0; i < left.length; i++) {
                        left[i] = div;
                    }
                    int[] jp = new int[5];
                    for (int i = 0; i < jp.length; i++) {
                        jp[i] = div;
                    }

                    for (int i = 0, addr = 0; i < 16; i++, addr += 27) {
                        if (i != racerIndex
                                && ((this.angleTable[addr + 18] & 32768) != 0)) {
                            int mul4 = 0;

                            int px = this.angleTable[addr + 5] % period;
                            int qx = this.angleTable[segmentBase + 5] % period;
                            int dx = px - qx;
                            if (dx < -29184) {
                                dx = dx + period;
                            } else if (dx > 29184) {
                                dx = dx - period;
                            }

                            if (dx > 0) {
                                if (angleTable[segmentBase + 8] + 256 > angleTable[addr + 8]) {
                                    // mul4 is the distance divided by the closing step, so a racer
                                    // reached sooner adds a larger cost (div - mul4). The divisor
                                    // is positive here because of the test above.
                                    mul4 = dx
                                            / (angleTable[segmentBase + 8] + 256 - angleTable[addr + 8]);
                                }
                            } else {
                                if (this.angleTable[addr + 0] == 51
                                        && angleTable[segmentBase + 8] < angleTable[addr + 8]) {
                                    mul4 = -dx
                                            / (angleTable[addr + 8]
                                                    - angleTable[segmentBase + 8] + 1);
                                }

                                if (this.aiThresholds[prevRacer * 7 + 1] == 1) {
                                    mul4 = -dx
                                            / (angleTable[segmentBase + 8] + 1);
                                }
                            }
                            if (mul4 != 0) {
                                int p1 = (angleTable[addr + 2] - 4672) >> 8;
                                int p2 = (angleTable[addr + 2] + 4672 + 5120) >> 8;
                                for (int ip = p1 / div; ip < p2 / div; ip++) {
                                    if (0 <= ip + 6 && ip + 6 < left.length) {
                                        left[ip + 6] += div - mul4;
                                    }
                                }
                                int yp = angleTable[addr + 3];
                                p1 = (yp - 2336) >> 8;
                                p2 = (yp + 2336) >> 8;
                                for (int ip = p1 / div2; ip < p2 / div2; ip++) {
                                    if (ip < jp.length) {
                                        jp[ip] += div - mul4;
                                        jp[(ip + 3) % 5] -= div - mul4;
                                    }
                                }
                            }
                        }
                        // after slot 0 the scan continues at slot 9
                        if (addr == 0) {
                            // Together with the loop increments this lands on i = 9, addr = 243 =
                            // 9 * 27, keeping addr == i * 27.
                            addr = 216;
                            i = 8;
                        }
                    }

                    for (int j = 0; j < this.commandCount; j++) {
                        int type = (drawCommands[commandIndices[j] + 1] >> 16) & 0xFF;
                        int mul4 = 0;
                        int px = drawCommands[commandIndices[j]] % period;
                        int qx = this.angleTable[segmentBase + 5] % period;
                        int dx = px - qx;
                        if (dx < -29184) {
                            dx = dx + period;
                        } else if (dx > 29184) {
                            dx = dx - period;
                        }

                        if (dx > 0) {
                            // Object types 102..106 ahead that are reached within div ticks lower
                            // the cost of their buckets, drawing the racer toward them.
                            if (102 <= type && type <= 106) {
                                mul4 = dx / (angleTable[segmentBase + 8] + 1);
                                if (0 != mul4 && mul4 < div) {
                                    int p1 = (drawCommands[commandIndices[j] + 1] >> 24 << 8);
                                    int p2 = (drawCommands[commandIndices[j] + 1] >> 24 << 8);

                                    for (int ip = ((p1 - 2336 + 2560) >> 8) / div; ip < ((p2 + 2336) >> 8)
                                            / div; ip++) {
                                        if (0 <= ip + 6 && ip + 6 < left.length) {
                                            left[ip + 6] -= div - mul4;
                                        }
                                    }
                                    int yp = (drawCommands[commandIndices[j] + 1] >> 8 & 0xFF) << 8;
                                    p1 = (yp - 2336) >> 8;
                                    p2 = (yp + 2336) >> 8;
                                    for (int ip = p1 / div2; ip < p2 / div2; ip++) {
                                        if (ip < jp.length) {
                                            jp[ip] -= div - mul4;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    int countl = 0;
                    int mulle = 0;
                    int mull = 99999;

                    // Strict < keeps the first minimum, so each scan picks the cheapest bucket
                    // nearest the current one. The right side wins only if strictly cheaper than
                    // the left.
                    for (int i = ((angleTable[segmentBase + 2] + 128 * 20) >> 8) / div; i < 6; i++) {
                        if (i + 6 < 0) {
                        } else if (left[6 + i] < mull) {
                            mull = left[6 + i];
                            mulle = i;
                        }
                    }

                    int mulr = 99999;

                    for (int i = ((angleTable[segmentBase + 2] + 128 * 20) >> 8) / div; i >= -6; i--) {
                        if (i + 6 < left.length) {
                            if (left[6 + i] < mulr) {
                                mulr = left[6 + i];
                                countl = i;
                            }
                        }
                    }

                    if (mull < mulr) {
                        countl = mulle;
                    }

                    int px = ((angleTable[segmentBase + 2] + 128 * 20) >> 8) / div;
                    if (px > countl) {
                        countl = px - countl;
                        // The steering target is 16384 per bucket of distance, approached at twice
                        // the player's rates.
                        countl = countl << 14;
                        if (angleTable[segmentBase + 14] > -countl) {
                            angleTable[segmentBase + 14] -= accelTable[0] << 1;
                        } else {
                            angleTable[segmentBase + 14] += accelTable[1] << 1;
                        }
                    } else if (((angleTable[segmentBase + 2] + 128 * 20) >> 8) / div < countl) {
                        countl = countl - ((angleTable[segmentBase + 2] + 128 * 20) >> 8)
                                / div;
                        countl = countl << 14;
                        if (angleTable[segmentBase + 14] < countl) {
                            angleTable[segmentBase + 14] += accelTable[0] << 1;
                        } else {
                            angleTable[segmentBase + 14] -= accelTable[1] << 1;
                        }
                    }

                    countl = 0;
                    mulle = 0;
                    mull = 99999;

                    for (int i = 0; i < 5; i++) {
                        if (jp[i] < mull) {
                            mull = jp[i];
                            mulle = i;
                        }
                    }

                    int diff = mulle
                            - (((angleTable[segmentBase + 3] + 128 * 20) >> 8) / div2);
                    this.angleTable[segmentBase + 18] |= 1024;

                    // Only the side of the cheapest vertical bucket matters: above aims +15 at
                    // -57344, otherwise at 28672.
                    if (diff < 0) {
                        angleTable[segmentBase + 15] = -57344;
                    } else {
                        angleTable[segmentBase + 15] = 28672;
                    }
                } else {

                    this.angleTable[segmentBase + 14] = 0;

                    this.angleTable[segmentBase + 16] = 0;

                    if (this.angleTable[segmentBase + 2] > (halfWidth << 7)
                            - 9344) {
                        this.angleTable[segmentBase + 2] = (halfWidth << 7)
                                - 9344;
                    } else if (this.angleTable[segmentBase + 2] < -(halfWidth << 7)
                            + 9344) {
                        this.angleTable[segmentBase + 2] = -(halfWidth << 7)
                                + 9344;
                    }

                    // The running sum plus runTimer modulo the current segment length gives a cell
                    // index into cellTable, which holds 4 ints per cell.
                    int lastsegm = 0;
                    for (int j = 0; j <= this.aiCount - 1; j++) {
                        lastsegm += this.segmentLengths[j];
                    }
                    lastsegm = lastsegm + this.runTimer
                            % this.segmentLengths[this.aiCount];

                    int turnDirection = -1;
                    int nextRandom = 0;
                    if ((this.angleTable[segmentBase + 5] & 0xFF00) < angleTable[segmentBase + 8]) {
                        turnDirection = ((cellTable[lastsegm * 4] & 0xFF00) >> 8)
                                + 100 - 1;
                    } else if ((this.angleTable[segmentBase + 5] & 0xFF00) < 32768
                            + angleTable[segmentBase + 8]) {
                        turnDirection = ((cellTable[lastsegm * 4 + 2] & 0xFF00) >> 8)
                                + 100 - 1;
                    }

                    // A high byte of 2 gives 101 here, and a high byte of 4 gives 103.
                    if ((turnDirection == 101)
                            && (this.angleTable[segmentBase + 19] == 0)) {
                        int to = 100;
                        int rg = Math.abs(this.effectRandom.next() % to);

                        if (rg < this.aiThresholds[prevRacer * 7 + 3]) {
                            nextRandom = 7;
                        } else if (rg < this.aiThresholds[prevRacer * 7 + 2]) {
                            nextRandom = 2;
                        } else if (rg < this.aiThresholds[prevRacer * 7 + 4]) {
                            nextRandom = 3;
                        }

                        if (nextRandom != 0) {
                            this.angleTable[segmentBase + 19] = nextRandom;
                            this.angleTable[segmentBase + 12] = 0;
                        }
                    } else if ((turnDirection == 103)
                            && (angleTable[segmentBase + 18] & 4) == 0) {
                        this.angleTable[segmentBase + 10] = 10;
                        angleTable[segmentBase + 18] |= 16384;
                    }

                }

                boolean leading = false;

                for (int i = 1; i < 8; i++) {
                    if ((this.angleTable[i * 27 + 21] > this.angleTable[21])
                            && (this.angleTable[i * 27 + 24] > 0)
                            && ((this.angleTable[i * 27 + 18] & 0x00011000) == 0)) {
                        leading = true;
                    }
                }

                if (((this.angleTable[18] & 0x20000) == 0)
                        && ((this.angleTable[18] & 0x10) == 0) && (leading == true)) {
                    // Values above 4 count uses: 7 gives hits at 7, 6 and 5, then drops to 0. Each
                    // use waits more than 20 ticks.
                    if (this.angleTable[segmentBase + 19] > 4) {
                        if (this.angleTable[segmentBase + 12] > 20) {
                            applyHit(racerIndex, 0);

                            this.angleTable[segmentBase + 19] -= 1;

                            if (this.angleTable[segmentBase + 19] <= 4) {
                                this.angleTable[segmentBase + 19] = 0;
                            }

                        }
                    } else if (this.angleTable[segmentBase + 19] == 2) {
                        if (this.angleTable[segmentBase + 12] > 20) {
                            int itemSlot = findFreeSlot();

                            spawnEntity(itemSlot, segmentBase);
                        }
                    } else if (this.angleTable[segmentBase + 19] == 3) {
                        int z0 = this.angleTable[segmentBase + 5];
                        int z1 = this.angleTable[5];
                        if (((z0 > z1) && (z0 > z1))
                                || this.angleTable[segmentBase + 12] > 50) {
                            this.angleTable[segmentBase + 19] = 0;
                            this.angleTable[segmentBase + 11] = 30;
                        }
                    }
                }
            }
            if (((flags2 & 0x0002) != 0)
                    && ((this.angleTable[18] & 0x20000) == 0)) {

                // The boxes overlap when both axes are within 18688 (2 * 9344), and the player
                // must be behind this racer.
                if (((this.angleTable[2] - 9344) < (this.angleTable[segmentBase
                        + 2] + 9344))
                        && ((this.angleTable[2] + 9344) > (this.angleTable[segmentBase
                                + 2] - 9344))
                        && ((this.angleTable[3] - 9344) < (this.angleTable[segmentBase
                                + 3] + 9344))
                        && ((this.angleTable[3] + 9344) > (this.angleTable[segmentBase
                                + 3] - 9344)) && (this.angleTable[5] < this.angleTable[segmentBase + 5])) {

                    this.angleTable[18] |= 2048;
                }

            }
        }

        if ((this.angleTable[segmentBase + 18] & 0x40) != 0) {
            if (angleTable[segmentBase + 26] <= 0) {
                this.angleTable[segmentBase + 18] &= ~0xC0;
            }
        }

        if ((this.angleTable[segmentBase + 18] & 0x200) != 0) {
            if (angleTable[segmentBase + 26] <= 0) {
                this.angleTable[segmentBase + 18] &= ~0x200;
            }
        }

        if (this.angleTable[segmentBase + 11] != 0) {
            this.angleTable[segmentBase + 11] -= 1;
        }

        // +25 is a charge that caps at 5. The player fires a held value of 2 only when it reaches
        // 5, then resets it.
        if ((flags2 & 2) != 0
                && (this.angleTable[segmentBase + 18] & 2048) != 0
                && this.angleTable[segmentBase + 19] == 2) {
            this.angleTable[segmentBase + 25] += 1;
            if (this.angleTable[segmentBase + 25] > 5) {
                this.angleTable[segmentBase + 25] = 5;
            }
        }

        int tNo1 = this.angleTable[0];

        // The table row always comes from the player's car (record 0): 12 ints per pair of car
        // numbers, read as (gain, cap) pairs. Offset 4 is the default, 0 is used far ahead of the
        // player and 6 is used close behind.
        int indexStart = (tNo1 >> 1);
        indexStart *= 12;
        indexStart = indexStart + 4;

        // This gives the 65536-wide block of the track holding scrollOffset2. The "+ 2" shift is
        // skipped in the last block, (period >> 16) - 1.
        int quadrant = ((this.scrollOffset2 + 65536) % this.period) & ~65535;

        quadrant = quadrant >> 16;

        if (racerIndex != 0) {
            if (this.angleTable[segmentBase + 5] > this.angleTable[5] + 8192
                    - 2304) {
                indexStart = indexStart - 4;
            } else {
                if ((angleTable[segmentBase + 18] & 4) == 0) {
                    if (quadrant != (period >> 16) - 1
                            && this.angleTable[segmentBase + 5] < this.angleTable[5]
                                    + 2304) {
                        indexStart = indexStart + 2;
                    }
                }
            }
        }

        int sub2 = 0;
        if ((angleTable[segmentBase + 18] & 0x2) != 0) {
            indexStart = (tNo1 >> 1);
            indexStart *= 12;
            indexStart += 10;
            // The gain falls with speed. Example: coefficient 512 at speed 1024 gives 512 / 5 =
            // 102.
            sub2 = filterCoeffs[indexStart]
                    / (1 + ((this.angleTable[segmentBase + 9]) >> 8));
        } else if ((angleTable[segmentBase + 18] & 0x4) != 0
                && racerIndex != (this.aiCount + 1)) {
            indexStart = (tNo1 >> 1);

            indexStart *= 12;

            sub2 = filterCoeffs[indexStart]
                    / (1 + ((this.angleTable[segmentBase + 9]) >> 8));
        } else if ((angleTable[segmentBase + 18] & 0x0400) != 0) {
            if ((angleTable[segmentBase + 18] & 16384) != 0) {
                indexStart = (tNo1 >> 1);
                indexStart *= 12;
                indexStart += 6;

                if (racerIndex != 0) {
                    indexStart += aiThresholds[(racerIndex - 1) * 7 + 0] << 1;
                } else {
                    indexStart += curveTable[tNo1] << 1;
                }
            }

            sub2 = filterCoeffs[indexStart]
                    / (1 + ((this.angleTable[segmentBase + 9]) >> 8));
        }

        // Past the cap of the chosen pair the racer decelerates instead: by 128 for AI racers
        // without flag 2, by 96 otherwise.
        if (this.angleTable[segmentBase + 9]
                + sub2 > filterCoeffs[indexStart
                        + 1] * 256 >> 8) {

            if (racerIndex != 0 && (angleTable[segmentBase + 18] & 2) == 0) {
                sub2 = -128;
            } else {
                sub2 = -96;
            }
        }

        this.angleTable[segmentBase + 13] = sub2;

        this.angleTable[segmentBase + 9] += sub2;

        indexStart = (tNo1 >> 1);
        indexStart *= 12;
        indexStart += 10;

        int maxSpeed = filterCoeffs[indexStart + 1];

        if (racerIndex != 0) {
            if ((angleTable[segmentBase + 18] & 0x0400) == 0) {
                maxSpeed = 256 * 2 * 3;
            }
        }

        // With flag 4, apart from record aiCount + 1, the racer's cap follows the player's current
        // speed.
        if ((angleTable[segmentBase + 18] & 0x4) != 0
                && racerIndex != (this.aiCount + 1)) {
            maxSpeed = this.angleTable[9];
        }

        if (isActive == false) {
            if (this.angleTable[segmentBase + 5] < this.angleTable[5]
                    + 8192 - 2304
                    && (angleTable[segmentBase + 18] & 4) == 0) {
                indexStart = (tNo1 >> 1);
                indexStart *= 12;
                indexStart += 6;
                maxSpeed = filterCoeffs[indexStart + 1];
            } else {
                if (this.angleTable[segmentBase + 5] > this.angleTable[5]) {
                    maxSpeed = 0;
                    angleTable[segmentBase + 18] = (this.angleTable[segmentBase + 18] & ~0x0400);
                }
            }
        }

        if (this.angleTable[14] != 0) {
            if (racerIndex == 0) {
                this.angleTable[9] -= 48;
            }
        }

        // Speed never drops below 614. Flag 2 lets it exceed maxSpeed.
        if (this.angleTable[segmentBase + 9] < 614) {
            this.angleTable[segmentBase + 9] = 614;
        } else if (this.angleTable[segmentBase + 9] > maxSpeed
                && (this.angleTable[segmentBase + 18] & 0x2) == 0) {
            this.angleTable[segmentBase + 9] = maxSpeed;
        }

        if (this.angleTable[segmentBase + 10] != 0) {
            this.angleTable[segmentBase + 10] -= 1;
        } else {
            angleTable[segmentBase + 18] = (this.angleTable[segmentBase + 18] & ~0x4000);
        }

        if (this.angleTable[segmentBase + 26] > 0) {
            this.angleTable[segmentBase + 26] -= 1;
        }

        // These leave +16 equal to +14 and +17 equal to +15.
        this.angleTable[segmentBase + 16] -= (this.angleTable[segmentBase + 16]
                - this.angleTable[segmentBase + 14]);
        this.angleTable[segmentBase + 17] -= (this.angleTable[segmentBase + 17]
                - this.angleTable[segmentBase + 15]);

        // The velocity is speed times the wave sample, scaled down by 65536. The angle index is
        // masked to 0..511.
        this.angleTable[segmentBase + 6] = (this.angleTable[segmentBase + 9]
                * lookupWaveSample(
                        (this.angleTable[segmentBase + 16] >> 8) & 0x01FF))
                >> 16;

        if ((this.angleTable[segmentBase + 18] & 0x1000) != 0) {
            this.angleTable[segmentBase + 6] = (256 * 19 * lookupWaveSample(24))
                    >> 16;
            if (this.angleTable[segmentBase + 2] < 0) {
                this.angleTable[segmentBase + 6] = (256 * 19
                        * lookupWaveSample(488))
                        >> 16;
            }

            if (racerIndex == 0
                    && (this.angleTable[18] & 0x20000) == 0) {
                this.flags2 |= 32;
            }
        }

        // 655 is about 65536 / 100, so lookup[128] acts as a percentage. Example: 100 gives a step
        // of about the speed itself.
        this.angleTable[segmentBase + 8] = (this.angleTable[segmentBase + 9]
                * (lookup[128] * 655)) >> 16;

        this.angleTable[segmentBase + 7] = ((this.angleTable[segmentBase + 9]
                >> 2)
                * lookupWaveSample((this.angleTable[segmentBase + 17] >> 7)
                        & 0x01FF))
                >> 16;

        this.angleTable[segmentBase + 5] += this.angleTable[segmentBase + 8];
        this.angleTable[segmentBase + 4] = (this.angleTable[segmentBase + 5]
                + 131072) % 131072;

        if (racerIndex == 0) {
            this.shotCount = -(this.angleTable[6] >> 9);

            if (this.shotCount > 3) {
                this.shotCount = 3;
            } else if (this.shotCount < -3) {
                this.shotCount = -3;
            }

            if ((this.angleTable[2] <= ((halfWidth << 7) + 5120))
                    && (this.angleTable[2] >= -((halfWidth << 7) + 5120))
                    || (angleTable[segmentBase + 18] & 0x1000) != 0) {

                // Lateral movement stops once the player is past the road edge plus 5120, unless
                // crashed.
                this.angleTable[2] += this.angleTable[6] << 2;

            }

            if ((angleTable[segmentBase + 18] & 0x80) == 0
                    && (this.angleTable[18] & 0x20000) == 0) {

                if ((currentKeys & 0x000c) != 0) {

                    // The horizon moves only while it stays strictly between 47 and screenHeight -
                    // 47, which is 48..160 at height 208.
                    if (47 < (this.horizon
                            - (this.angleTable[7] >> 7))
                            && (this.horizon - (this.angleTable[7] >> 7)) < (screenHeight
                                    - 47)) {
                        this.horizon -= this.angleTable[7] >> 7;
                    }
                    this.angleTable[3] += this.angleTable[7] << 2;
                }
            }

        } else {
            this.angleTable[segmentBase + 2] += this.angleTable[segmentBase
                    + 6] << 2;

            this.angleTable[segmentBase + 3] += this.angleTable[segmentBase
                    + 7] << 2;
        }

        // At zero the racer crashes once. Six sprites start at its projected point, +24 is held at
        // 0 and flag 4096 is set.
        if (this.angleTable[segmentBase + 24] <= 0) {
            if ((this.angleTable[segmentBase + 18] & 0x1000) == 0) {

                projectPoint(this.angleTable[segmentBase + 2],
                        this.angleTable[segmentBase + 3],
                        (this.angleTable[segmentBase + 4] + 131072) % 131072, false);
                for (int i = 0; i < 6; i++) {
                    initSprite(i, this.centerX, this.centerY, this.cameraTable);
                }

                this.cameraTrack = this.basePosition;
            }
            this.angleTable[segmentBase + 24] = 0;

            this.angleTable[segmentBase + 18] |= 4096;
        }

        if ((this.angleTable[segmentBase + 18] & 0x1000) == 0) {
            if (this.angleTable[segmentBase + 2] > ((halfWidth << 7) + 5120)) {
                this.angleTable[segmentBase + 2] = ((halfWidth << 7) + 5120);
            } else if (this.angleTable[segmentBase + 2] < -((halfWidth << 7)
                    + 5120)) {
                this.angleTable[segmentBase + 2] = -((halfWidth << 7) + 5120);
            }
        }

        if (this.angleTable[segmentBase + 3] < 0) {
            this.angleTable[segmentBase + 3] = 0;
            if (this.angleTable[segmentBase + 7] < 0) {
                this.angleTable[segmentBase + 7] = 0;
            }
        }

        // The height is capped at (208 - 53) << 8 = 39680 at the default height. Velocity into
        // either bound is zeroed.
        if (this.angleTable[segmentBase + 3] > (screenHeight - 53) << 8) {
            this.angleTable[segmentBase + 3] = (screenHeight - 53) << 8;
            if (this.angleTable[segmentBase + 7] > 0) {
                this.angleTable[segmentBase + 7] = 0;
            }
        }

        if (racerIndex == 0) {
            if (this.angleTable[3] == 0) {
                this.angleTable[18] |= 1;

                if (this.angleTable[9] > 768) {
                    // On the ground the player loses speed and one unit of +24 per tick. Example:
                    // speed 1024 loses 512 * 1024 / 304 / 8 = 215.
                    this.angleTable[9] -= 512 * this.angleTable[9] / 304 / 8;
                }

                this.angleTable[24] -= 1;
            }

            laps = this.angleTable[5] / period;
            if ((laps < 1)
                    && ((this.angleTable[18] & 0x80) == 0)
                    && ((this.angleTable[18] & 0x00020000) == 0)) {
                if ((actionPressed & 0x0010) != 0) {
                    if (this.angleTable[19] != 0) {
                        if (this.angleTable[19] == 2
                                && this.angleTable[25] == 5) {
                            int itemSlot = findFreeSlot();

                            spawnEntity(itemSlot, 0);
                            this.angleTable[25] = 0;
                        }
                    }
                } else {

                    if (this.angleTable[19] > 4
                            && ((this.angleTable[segmentBase
                                    + 18] & 0x00000800) != 0)) {
                        if (this.angleTable[12] > 5) {

                            // The target is record aiCount + 1, or segmentIndex + 1 when the
                            // player is already ahead of it.
                            int addr = this.aiCount + 1;

                            if (this.angleTable[segmentBase
                                    + 5] > this.angleTable[addr * 27
                                            + 5]) {
                                addr = this.segmentIndex + 1;

                            }

                            applyHit(0, addr);

                            this.angleTable[12] = 0;

                            this.angleTable[19] -= 1;

                            if (this.angleTable[19] <= 4) {
                                this.angleTable[19] = 0;
                            }
                        }
                    } else if (this.angleTable[19] == 3) {
                        if ((this.angleTable[18] & 0x00000010) != 0) {
                            this.angleTable[11] = 40;
                            this.angleTable[19] = 0;
                        }
                    }
                }
            }
        }
    }
}
