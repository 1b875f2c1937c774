package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public int enemyHealth[];
    public int centerX;
    public int centerY;
    public int channelFreqs[];
    public byte mode = 0;
    public Graphics graphics;

    public int lookupWaveSample(int phase)
    {
        // Only the low 8 bits pick the entry; phases above 256 return the negated table value, all
        // scaled by 655.
        int value = lookup[phase & 255];
        if(phase > 256)
            value = -value;
        return 655 * value;
    }

    public void resetChannel(int ch)
    {
        byte SLOT_SIZE = 27;
        int base = ch * SLOT_SIZE;
        // A nonzero field 11 leaves the slot untouched.
        if(angleTable[base + 11] != 0)
            return;
        if(ch == 0)
        {
            // Index 18 is slot 0's own field 18, so channel 0 edits its own flag bits here, and
            // below its field 24 drops by 10 instead of resetting.
            angleTable[18] |= 0x180;
            angleTable[18] &= ~0x10;
        }
        angleTable[base + 26] = 10;
        if(ch == 0)
            angleTable[base + 24] -= 10;
        else
            angleTable[base + 24] = 0;
        angleTable[base + 18] &= ~0x4400;
        angleTable[base + 9] = 614;
        angleTable[base + 18] &= ~0x4400;
        angleTable[base + 18] |= 0x40;
    }

    public void initSynth(int songId)
    {
        // Each slot in angleTable occupies 27 ints
        int SLOT_SIZE = 27;
        curveTable = new int[8];
        envDecay = new int[8];
        envSustain = new int[8];
        accelTable = new int[2];
        filterCoeffs = new int[48];
        InputStream is = openResource("D27");
        skipBytes(is, 817);
        readInts(is, curveTable, 0, 8);
        readInts(is, envDecay, 0, 8);
        readInts(is, envSustain, 0, 8);
        readInts(is, accelTable, 0, 2);
        readInts(is, filterCoeffs, 0, 48);
        closeStream(is);
        // 16 slots of 27 ints; only the first 8 are configured from the song tables.
        angleTable = new int[432];
        is = openResource("D27");
        skipBytes(is, 1113);
        readBytes(is, lookup, 0, 256);
        closeStream(is);
        int vColumnBase = 0;
        int vOrbitSpeed = (trackPosition + 768) % period;
        elapsed = 0;
        distance = 0;
        flags2 &= ~0x20;
        for(int v = 0; v < 16; v++)
        {
            angleTable[v * SLOT_SIZE + 0] = 0;
            angleTable[v * SLOT_SIZE + 1] = 0;
            angleTable[v * SLOT_SIZE + 2] = 0;
            angleTable[v * SLOT_SIZE + 3] = 0;
            angleTable[v * SLOT_SIZE + 6] = 0;
            angleTable[v * SLOT_SIZE + 7] = 0;
            angleTable[v * SLOT_SIZE + 8] = 0;
            angleTable[v * SLOT_SIZE + 9] = 0;
            angleTable[v * SLOT_SIZE + 10] = 0;
            angleTable[v * SLOT_SIZE + 11] = 0;
            angleTable[v * SLOT_SIZE + 12] = 0;
            angleTable[v * SLOT_SIZE + 13] = 0;
            angleTable[v * SLOT_SIZE + 14] = 0;
            angleTable[v * SLOT_SIZE + 16] = 0;
            angleTable[v * SLOT_SIZE + 15] = 0;
            angleTable[v * SLOT_SIZE + 17] = 0;
            angleTable[v * SLOT_SIZE + 19] = 0;
            angleTable[v * SLOT_SIZE + 21] = 0;
            angleTable[v * SLOT_SIZE + 20] = -1;
            angleTable[v * SLOT_SIZE + 18] = 32768;
            angleTable[v * SLOT_SIZE + 4] = -1;
            angleTable[v * SLOT_SIZE + 5] = -1;
        }

        int vColumnIncrement = songId;
        for(int v = 0; v < 8; v++)
        {
            // Field 21 runs in reverse: slot 0 gets 7, slot 7 gets 0.
            angleTable[v * SLOT_SIZE + 21] = 7 - v;
            angleTable[v * SLOT_SIZE + 0] = songId;
            angleTable[v * SLOT_SIZE + 1] = vColumnIncrement;
            angleTable[v * SLOT_SIZE + 2] = vColumnBase << 8;
            angleTable[v * SLOT_SIZE + 3] = 1024 * 10;
            angleTable[v * SLOT_SIZE + 9] = v != 0 ? 0 : 19 * 32;
            angleTable[v * SLOT_SIZE + 5] = vOrbitSpeed;
            angleTable[v * SLOT_SIZE + 4] = (angleTable[v * SLOT_SIZE + 5] + 0x20000) % 0x20000;
            angleTable[v * SLOT_SIZE + 22] = curveTable[songId];
            angleTable[v * SLOT_SIZE + 23] = envDecay[songId];
            angleTable[v * SLOT_SIZE + 24] = envSustain[songId];
            vColumnBase += halfWidth * 5 >> 3;
            // With halfWidth 128 the step is 80 and the wrap value -56, so slot bases run 0, -56,
            // 24, -56, 24..., and every slot after the first wrap gets field 5 = 0x7fffffff.
            if(vColumnBase > (halfWidth >> 1))
            {
                vColumnBase = -7 * (halfWidth >> 4);
                vOrbitSpeed = 0x7fffffff;
            }
            // songId indexes the three 8-entry tables on the next pass, so channelFreqs values
            // must stay within 0..7.
            songId = channelFreqs[(v + 1) % 8];
            vColumnIncrement = enemyHealth[(v + 1) % 4];
        }

        // Slot 1's fields 5 and 4 are overwritten after the loop with a larger offset.
        angleTable[5 + 27] = (trackPosition + 0x4800) % period;
        angleTable[4 + 27] = ((angleTable[5 + 27] + 0x20000) % 0x20000);
        projectPoint(angleTable[2], angleTable[3], ((angleTable[4] + 0x20000) % 0x20000), false);
        for(int n = 0; n < 6; n++)
            drawShape(n, centerX, centerY, cameraTable);

        for(int n = 0; n < 6; n++)
            drawShape(n, 0, 0, hazardIds);

        for(int n = 0; n < 20; n++)
            drawShape(n, 0, 0, cellFlags);

        for(int s = 0; s < 4; s++)
            laneCounts[0 + s * 1] = angleTable[5] + ((s + 1) * ((3 * 8192)) / 4);

        for(int v = 0; v < 4 * SLOT_SIZE; v += SLOT_SIZE)
        {
            // Always passes an odd value, taken from the first four slots.
            computePhaseStep(1 + (angleTable[v + 1] << 1));
        }
    }

    public StringBuffer textBuffer = null;
    public int flags2;
    public int elapsed;
    public int distance;
    public byte subMode;

    public int[] hazardIds;
    public int[] angleTable;
    public int[] envSustain;
    public int[] curveTable;
    public int[] filterCoeffs;
    public int[] envDecay;
    public int[] laneCounts;
    public int[] cellFlags;
    public byte[] lookup;
    public int[] accelTable;
    public int period;
    public int halfWidth;
    public int trackPosition;
    public int[] cameraTable;
    public short offsets[];
}
