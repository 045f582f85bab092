package com.valbedor.param.ecg;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The browsers' sample and pixel buffers: copies and trims keep the values that were added. */
public class EcgBuffersTest {

    @Test
    public void partlyFilledPackageQueueReadsTheSameFromItsCopyAndAfterTrimming() {
        PackageQueue queue = new PackageQueue(10, (short) 0);
        queue.addArray(new short[]{1, 2, 3, 4});
        assertArrayEquals(new short[]{1, 2, 3, 4}, queue.copy().getData(4));
        queue.redjust();
        queue.add((short) 5);
        assertArrayEquals(new short[]{2, 3, 4, 5}, queue.getData(4));
    }

    @Test
    public void pixelsAddedAtTheHeadSurviveACopy() {
        PixelQueue pixels = new PixelQueue(5, (short) 0, false);
        com.calnenex.osdk.ecgbrowser.PixelQueue osdkPixels = new com.calnenex.osdk.ecgbrowser.PixelQueue(5, 0, false);
        for (int i = 1; i <= 3; i++) {
            pixels.addAtHead((short) i);
            osdkPixels.addAtHead(i);
        }
        assertArrayEquals(new short[]{0, 0, 3, 2, 1}, pixels.copy().getData());
        assertArrayEquals(new int[]{0, 0, 3, 2, 1}, osdkPixels.copy().getData());
    }
}
