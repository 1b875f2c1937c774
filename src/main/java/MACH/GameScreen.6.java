package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	
	// Instance variables
	public long lastTime;
	public long delay;
	public long startTime = 0L;
	public static int screenHeight = 208;
	public StringBuffer textBuffer = null;
	public StringBuffer inputBuffer = null;
	public Graphics graphics;
	public Graphics bufferGraphics;
	public int frameStep = 1;
	public byte levelIndex;
	public byte stageIndex;
	public short[] offsets;
	public RandomSource trackRandom;
	public RandomSource effectRandom;
	public int cameraX;
	public int cameraZ;
	public int trackPosition;
	public int bgOffset;
	public int skyColor;
	public int fillColor;
	public int textColor;
	public int steerDirection;
	public byte racePosition;
	public RandomSource auxRandom;
	public int score;
	public int[] lapTimes;
	public int flags;
	// racer records, 27 ints each
	public int[] racers;
	public int[] accelTable;
	public int[] speedTable;
	public int[] maxHealth;
	public int[] handlingTable;
	public int[] racerStats;
	public int trackWidth;
	public int scaledTrackWidth;
	public int horizon = 84;
	public byte[] lookup;
	public int curveStart;
	public int curveSlope;
	public int curveOffset;
	public int screenX;
	public int screenY;
	public int groundY;
	public int depthScale;
	public int[] roundStats;
	public Image[] frameImages;
	public int trackLength;
	// four values per track segment
	public int[] segmentData;
	public int[] sectionLengths;
	public int rivalIndex;
	public int sectionCount;
	public int raceStage;
	public int lapLimit;
	public int raceTimer;
	// seven values per track section
	public int[] sectionProps;
	public int loadPhase;
	public int[] trackConfig;
	public int[] raceConfig;
	public int effectTimer;
	public int flashTimer;
	public int kickTimer;
	public int[] particleData;
	public int[] hudValues;
	public int[] itemSlots;
	public int[] trailData;
	public int[] weaponData;
	public int hoverRow;
	public int hoverColumn;
	public boolean raceFinished;
	public boolean raceStarted;
	public int[] sparkData;
	public int[] smokeData;
	public int[] skidMarks;

	public void drawRacer(int racer) {
		int base = racer * 27;
		int lift = 0;
		if (racer == 0) {
			// Only the player gets a lift. Stats rows are 12 ints, picked by field 0 >> 1. Field 9
			// near the row's upper limit moves the point 512 z-units ahead; above the lower limit
			// + 96 it moves 256.
			int upperLimit = racerStats[(racers[base + 0] >> 1) * 12 + 10 + 1];
			int lowerLimit = racerStats[(racers[base + 0] >> 1) * 12 + 4 + 1];
			if (racers[9] > upperLimit - 384) {
				lift = 512;
			} else if (racers[9] > lowerLimit + 96) {
				lift = 256;
			}
		}
		// Lift is added before wrapping, so z stays inside the 0..131071 range that project
		// expects.
		if (project(racers[base + 2], racers[base + 3], (racers[base + 4] + lift + 131072) % 131072, false)) {
			int screenX = this.screenX;
			int screenY = this.screenY;
			int groundY = this.groundY;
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
			// Size 0 uses the base sprite; each further step moves 7 ids on, plus 65536.
			int frame = size > 0 ? (size - 1) * 7 + 65536 : 0;
			// racers[base + 1] selects a block of 131072 sprite ids.
			int bodySprite = 3 + racers[base + 1] * 131072;
			int wheelSprite = 13 + racers[base + 1] * 131072;
			int headSprite = 27 + racers[base + 1] * 131072;
			int tilt = racers[base + 13] >> 6;
			if (tilt > 3) {
				tilt = 3;
			} else if (tilt < -3) {
				tilt = -3;
			}
			// Bounce grows with nearness: tilt 3 gives 3 px at depthScale 65536 and 1 px at 32768.
			int bounce = tilt * depthScale >> 16;
			if (spriteWidth(1441792 + size) > 1) {
				drawSprite(screenX + (effectRandom.nextInt() & 1), groundY + (effectRandom.nextInt() & 1) - bounce, 1441792 + size, graphics, bufferGraphics);
			}
			// Leaning frames are used only for sizes 0 to 4, at most 3 frames either way.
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
			// Either 0 or the scale shifted down with rounding toward minus infinity, so
			// depthScale 65536 and 32768 both give -1.
			int shake = -(effectRandom.nextInt() & 1) * depthScale >> 16;
			if (racer == 0) {
				if (frame == 0 && racers[26] > 0) {
					if ((racers[18] & 0x40) != 0) {
						drawSpritePartial(screenX, screenY, 1048608, 31);
					} else if ((racers[18] & 0x200) == 0) {
						int headLeftX = (spriteWidth(headSprite) >> 1) - spriteOffsetX(headSprite);
						int headRightX = (spriteWidth(headSprite + 1) >> 1) - spriteOffsetX(headSprite + 1);
						int headLeftY = (spriteHeight(headSprite) >> 1) - spriteOffsetY(headSprite);
						int headRightY = (spriteHeight(headSprite + 1) >> 1) - spriteOffsetY(headSprite + 1);
						if ((effectTimer & 1) == 0) {
							drawSprite(screenX, screenY + shake - bounce, headSprite, graphics, bufferGraphics);
							drawSprite(screenX, screenY + shake - bounce, headSprite + 1, graphics, bufferGraphics);
							if ((effectTimer & 2) == 0) {
								drawSprite(screenX + headLeftX, screenY + shake - bounce + headLeftY, 1048624, graphics, bufferGraphics);
								drawSprite(screenX + headRightX, screenY + shake - bounce + headRightY, 1048624, graphics, bufferGraphics);
							}
						}
					}
				}
				if ((racers[18] & 0x200) != 0) {
					screenX += effectRandom.nextInt() % 4;
					screenY += effectRandom.nextInt() % 4;
				}
			}
			drawSprite(screenX, screenY + shake - bounce, bodySprite + frame, graphics, bufferGraphics);
			int leftX = (spriteWidth(wheelSprite) >> 1) - spriteOffsetX(wheelSprite);
			int rightX = (spriteWidth(wheelSprite + 1) >> 1) - spriteOffsetX(wheelSprite + 1);
			int leftY = (spriteHeight(wheelSprite) >> 1) - spriteOffsetY(wheelSprite);
			int rightY = (spriteHeight(wheelSprite + 1) >> 1) - spriteOffsetY(wheelSprite + 1);
			if ((racers[base + 18] & 0x1000) != 0) {
				leftX = size;
				if (leftX >= 6) {
					leftX = 5;
				}
				if (racer != 0) {
					for (leftX = 0; leftX < 3; leftX++) {
						drawSprite(screenX + leftX + effectRandom.nextInt() % 5, screenY + leftX + effectRandom.nextInt() % 5, 1048592 + size + leftX, graphics, bufferGraphics);
					}
				} else {
					drawSpritePartial(screenX, screenY, 1048592 + leftX, spriteHeight(bodySprite + frame));
				}
			}
			if (racer == 0) {
				if ((racers[18] & 0x4000) != 0 || lift > 0) {
					if (size < 5) {
						drawSprite(screenX, screenY + shake - bounce, wheelSprite, graphics, bufferGraphics);
						drawSprite(screenX, screenY + shake - bounce, wheelSprite + 1, graphics, bufferGraphics);
					}
					if ((effectTimer & 1) == 0 && racer == 0) {
						drawSprite(screenX + leftX, screenY + shake - bounce + leftY, 1048576 + size, graphics, bufferGraphics);
						drawSprite(screenX + rightX, screenY + shake - bounce + rightY, 1048576 + size, graphics, bufferGraphics);
					}
				}
				if ((racers[18] & 0x4000) != 0) {
					drawBoostOverlay(screenX);
				} else {
					drawPlayerOverlay(screenX, screenY);
				}
				if (effectTimer > 0 && racers[3] == 0) {
					int jitterY = trackRandom.nextInt() % 3;
					int jitterX = trackRandom.nextInt() % 3;
					int halfWidth = spriteWidth(bodySprite) >> 1;
					int top = spriteHeight(bodySprite) - spriteOffsetY(bodySprite);
					if (steerDirection == 0) {
						drawSprite(screenX - halfWidth + jitterX, screenY + shake - bounce + jitterY + top, 1507363 + effectTimer % 3, graphics, bufferGraphics);
						drawSprite(screenX + halfWidth + jitterX, screenY + shake - bounce + jitterY + top, 1507360 + effectTimer % 3, graphics, bufferGraphics);
					} else if (steerDirection < 0) {
						drawSprite(screenX + halfWidth + jitterX, screenY + shake - bounce + jitterY + top, 1507360 + effectTimer % 3, graphics, bufferGraphics);
					} else {
						drawSprite(screenX - halfWidth + jitterX, screenY + shake - bounce + jitterY + top, 1507363 + effectTimer % 3, graphics, bufferGraphics);
					}
				}
				if ((racers[18] & 0x1000) == 0 && (racers[18] & 0x20000) == 0) {
					int threatened = 0;
					// Racers 1 to 7 are checked. The player counts as threatened when a racer with
					// health left has a larger field 21.
					for (int other = 1; other < 8; other++) {
						if (racers[other * 27 + 21] > racers[21] && racers[other * 27 + 24] > 0) {
							threatened = 1;
						}
					}
					if (racers[(rivalIndex + 1) * 27 + 19] > 4 && threatened == 1) {
						int spread = 6;
						if (racers[14] == 0) {
							spread = 2;
						}
						if (racers[(rivalIndex + 1) * 27 + 12] >= 10) {
							drawSprite(screenX + (effectTimer >> 1) % spread, screenY + shake - bounce + effectRandom.nextInt() % spread, 1376271, graphics, bufferGraphics);
						}
					}
				}
				// Debris uses the size index lowered by two, not below 0.
				size -= 2;
				if (size < 0) {
					size = 0;
				}
				if ((racers[18] & 0x200) != 0) {
					for (int piece = 0; piece < 3; piece++) {
						drawSprite(screenX + effectRandom.nextInt() % 5, screenY + shake - bounce + effectRandom.nextInt() % 5, 1048624 + size + piece % 3, graphics, bufferGraphics);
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
						drawSprite(screenX + effectRandom.nextInt() % 6, screenY + shake - bounce + effectRandom.nextInt() % 2, 1376269 + effectFrame, graphics, bufferGraphics);
					}
				}
				size -= 2;
				if (size < 0) {
					size = 0;
				}
				if ((racers[base + 18] & 0x200) != 0 && (effectTimer & 1) == 0) {
					for (int piece = 0; piece < 3; piece++) {
						drawSprite(screenX + effectRandom.nextInt() % 5, screenY + shake - bounce + effectRandom.nextInt() % 5, 1048624 + size + piece % 3, graphics, bufferGraphics);
					}
				} else if ((racers[base + 18] & 0x40) != 0) {
					for (int piece = 0; piece < 3; piece++) {
						drawSprite(screenX + effectRandom.nextInt() % 5, screenY + effectRandom.nextInt() % 5, 1048608 + size + piece % 3, graphics, bufferGraphics);
					}
				}
				// health bar above the racer
				graphics.setColor(65280);
				graphics.fillRect(screenX - 13, screenY - (spriteHeight(bodySprite + frame) + 6), 27, 4);
				// Example: 50 of 100 health gives 27 - 13 = 14 red pixels. Every maxHealth entry
				// used here must be nonzero.
				int lost = 27 - racers[base + 24] * 27 / maxHealth[racers[base + 0]];
				graphics.setColor(16711680);
				graphics.fillRect(screenX - 13, screenY - (spriteHeight(bodySprite + frame) + 6), lost, 4);
			}
		}
	}

	// projects a world point onto the screen; false when it lies too far ahead
	public boolean project(int x, int y, int z, boolean blend) {
		int worldX = x * 256 >> 8;
		int worldY = y * 256 >> 8;
		int depth = (z >> 8) - (cameraZ >> 8);
		// Z wraps every 131072 units, which is 512 after the >>8, so a point on the next loop just
		// behind the camera is brought forward. Only depths from -15 to 95 reach the projection.
		if (depth <= -16) {
			depth += 512;
		}
		if (depth >= 96) {
			return false;
		}
		// depth + 16 is at least 1 here, so the divisions never hit zero. Ground row example:
		// depth 0 gives 209, depth 16 gives 209 - 16*84/32 = 167, and far points approach 209 -
		// 84.
		groundY = 1 + screenHeight - depth * horizon / (depth + 16);
		screenY = screenHeight - depth * (horizon - (worldY >> 8)) / (depth + 16) - (worldY >> 8);
		int curve;
		// Beyond curveStart the road shifts by an offset that grows linearly with depth.
		if (depth < curveStart) {
			curve = 0;
		} else {
			curve = curveOffset + curveSlope * (depth - curveStart);
		}
		this.screenX = 104 + ((curve >> 10) - (cameraX >> 8) + (worldX * 16 >> 8) / (depth + 16));
		if (blend) {
			this.screenX = 104 + (curve >> 10) - (cameraX >> 8) + (worldX >> 8);
			int flatX = this.screenX;
			this.screenX = 104 + ((curve >> 10) - (cameraX >> 8) + (worldX * 16 >> 8) / (depth + 16));
			// With blend the result lies halfway between the flat x and the perspective x.
			this.screenX += flatX - this.screenX >> 1;
		}
		// 16.16 scale of the point: depth 0 gives 65536, depth 16 gives 32768. drawRacer derives
		// the sprite size, bounce and shake from it.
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
    
	public void buildFrameImages() {
		frameImages = new Image[16];
		int columnWidth = 11;
		for (int column = 0; column < 16; column++) {
			// 16 columns of 11 px copy a 176 by 141 region of the sprite chosen by kickTimer, so
			// loadTheme must run first.
			frameImages[column] = Image.createImage(columnWidth, 141);
			Graphics target = frameImages[column].getGraphics();
			drawSpriteRegion(0, 140, 1114112 + kickTimer, target, bufferGraphics, column * columnWidth, 0, columnWidth, 141);
		}
	}

	public void freeFrameImages() {
		for (int column = 0; column < 16; column++) {
			frameImages[column] = null;
		}
	}

	public void loadRace(int track, int opponents, int theme) {
		// Runs only the current loading step, not the whole sequence.
		loadRaceStep(track, opponents, theme);
		steerDirection = 0;
		horizon = 84;
	}

	// performs one loading step per call and returns the next step, 100 when done
	public int loadRaceStep(int track, int opponents, int theme) {
		if (loadPhase == 0) {
			raceConfig = new int[35];
			trackConfig = new int[24];
			InputStream stream = openResource("D27");
			skip(stream, 1369);
			readInts(stream, trackConfig, 0, 24);
			readInts(stream, raceConfig, 0, 35);
			closeStream(stream);
			effectTimer = -16;
			flashTimer = -16;
			lookup = new byte[256];
			hudValues = new int[12];
			itemSlots = new int[12];
			particleData = new int[24];
			trailData = new int[16];
			weaponData = new int[12];
			sparkData = new int[30];
			smokeData = new int[42];
			skidMarks = new int[140];
			roundStats = new int[4];
			for (int index = 0; index < 4; index++) {
				roundStats[index] = 0;
			}
			sectionLengths = new int[7];
			sectionCount = 0;
			rivalIndex = 0;
			raceStage = 0;
			lapLimit = 2;
			raceTimer = 0;
			flags &= ~0x40;
			sectionProps = new int[49];
			segmentData = new int[240];
			InputStream trackStream = openResource("D28");
			// skip the records of the preceding tracks
			for (int index = 0; index < track; index++) {
				readByte(trackStream);
				int value = 0;
				while (value != 255) {
					value = readByte(trackStream);
					if (value != 255) {
						skip(trackStream, 15);
					}
				}
			}
			// Seeding with the track number gives unused segments the same filler on every load.
			trackRandom.setSeed((track << 7) + 151293);
			int index = 0;
			while (index < segmentData.length) {
				// For every segment that a section fills, the section data below replaces this
				// filler.
				segmentData[index++] = trackRandom.nextInt() % 5 << 24;
			}
			trackLength = 0;
			trackWidth = readByte(trackStream) << 1;
			scaledTrackWidth = trackWidth * 256 >> 8;
			int count;
			do {
				count = readByte(trackStream);
				if (count != 255) {
					// Section lengths are stored doubled. The arrays hold at most 7 sections and
					// 60 segments in all; more throws ArrayIndexOutOfBoundsException.
					count <<= 1;
					sectionLengths[sectionCount] = count;
					for (int part = 0; part < 4; part++) {
						// The high byte is read first.
						segmentData[trackLength * 4 + part] = readByte(trackStream) << 8;
						segmentData[trackLength * 4 + part] |= readByte(trackStream);
					}
					// Every segment of a section repeats the four values of its first segment.
					for (int step = 1; step < count; step++) {
						for (int part = 0; part < 4; part++) {
							segmentData[(trackLength + step) * 4 + part] = segmentData[trackLength * 4 + part];
						}
					}
					int propBase = sectionCount * 7;
					sectionProps[propBase + 5] = readByte(trackStream);
					sectionProps[propBase + 6] = readByte(trackStream);
					sectionProps[propBase + 2] = readByte(trackStream);
					sectionProps[propBase + 3] = readByte(trackStream);
					sectionProps[propBase + 4] = readByte(trackStream);
					sectionProps[propBase + 0] = readByte(trackStream);
					sectionProps[propBase + 1] = readByte(trackStream);
					trackLength += count;
					sectionCount++;
				}
			} while (count != 255);
			segmentData[0] = 256;
			closeStream(trackStream);
			// The loaded count is not kept; sectionCount restarts at 0.
			sectionCount = 0;
			return ++loadPhase;
		}
		if (loadPhase == 1) {
			loadGraphic(23);
			return ++loadPhase;
		}
		if (loadPhase == 2) {
			loadGraphic(22);
			return ++loadPhase;
		}
		if (loadPhase == 3) {
			loadGraphic(21);
			return ++loadPhase;
		}
		if (loadPhase == 4) {
			// From here on, track positions are 16.16 values, and one segment is 65536.
			trackLength <<= 16;
			// Example: trackWidth 64 gives -8 << 7 = -1024.
			cameraX = -trackWidth / 8 << 7;
			// Always 0. A track with no sections makes trackLength 0 and throws
			// ArithmeticException here.
			trackPosition = trackLength % trackLength;
			cameraZ = trackPosition % 131072;
			setupRacers(opponents);
			return ++loadPhase;
		}
		if (loadPhase == 5) {
			loadTheme(theme);
			return ++loadPhase;
		}
		if (loadPhase == 6) {
			buildFrameImages();
			return ++loadPhase;
		}
		if (loadPhase == 7) {
			return ++loadPhase;
		}
		if (loadPhase == 8) {
			System.gc();
			return ++loadPhase;
		}
		return 100;
	}

	public void releaseRace() {
		raceConfig = null;
		racerStats = null;
		handlingTable = null;
		maxHealth = null;
		accelTable = null;
		speedTable = null;
		lookup = null;
		racers = null;
		hudValues = null;
		itemSlots = null;
		particleData = null;
		trailData = null;
		weaponData = null;
		sectionLengths = null;
		sectionProps = null;
		segmentData = null;
		sparkData = null;
		smokeData = null;
		skidMarks = null;
		roundStats = null;
		for (int index = 0; index < 8; index++) {
			releaseGraphic(1 + (index << 1));
		}
		// Matches the graphic that loadTheme loads for themes 0 to 3.
		releaseGraphic(17 + (kickTimer >> 16));
		releaseGraphic(21);
		releaseGraphic(23);
		releaseGraphic(22);
		System.gc();
		freeFrameImages();
		System.gc();
	}

	public void loadTheme(int theme) {
		if (theme == 0) {
			loadGraphic(17);
			skyColor = 7252965;
			fillColor = 6204857;
			textColor = 16777215;
		} else if (theme == 1) {
			loadGraphic(18);
			skyColor = 8503265;
			fillColor = 12896203;
			// 0xFFFFFF minus a color inverts each channel, so the text contrasts with the fill.
			textColor = 16777215 - fillColor;
		} else if (theme == 2) {
			loadGraphic(19);
			skyColor = 3040172;
			fillColor = 14067814;
			textColor = 16777215;
		} else {
			loadGraphic(20);
			skyColor = 14876928;
			fillColor = 16118934;
			textColor = 16777215 - fillColor;
		}
		// The theme sits in the upper 16 bits, where buildFrameImages and releaseRace read it.
		kickTimer = theme << 16;
		bgOffset = 0;
		hoverRow = -1;
		hoverColumn = -1;
		raceFinished = false;
		raceStarted = false;
		// Fills both alternating road buffers, picked by segment parity: one for the current
		// segment and one for the next, 65536 ahead.
		prepareRoadBuffer((cameraZ >> 16) % 2, trackPosition % trackLength);
		prepareRoadBuffer(((cameraZ >> 16) + 1) % 2, (trackPosition + 65536) % trackLength);
	}
	
}
