package com.obmenex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.obmenex.devicemanagement.bean.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    @Test
    public void appendChecksumAddsModbusCrcLowByteFirst() {
        // Coil write as DeviceUtils builds it: 6 body bytes, room for the CRC, which replaces what follows.
        byte[] frame = {0x01, 0x05, 0x00, 0x08, (byte) 0xFF, 0x00, 0x55, 0x55};
        assertArrayEquals(new byte[]{0x01, 0x05, 0x00, 0x08, (byte) 0xFF, 0x00, 0x0D, (byte) 0xF8},
                FormUtils.appendChecksum(frame, 6));
    }

    @Test
    public void startCommandTakesStationAddressAbove127() {
        Device device = new Device();
        device.setDevcode("0257");
        device.setStationnum("200");
        Map<String, String> output = new HashMap<>();
        assertTrue(DeviceUtils.buildStartStopCommand(device, true, output));
        assertEquals((byte) 200, Base64.decode(output.get("data"), Base64.DEFAULT)[0]);
    }

    @Test
    public void decompressInflatesZlibHistoryReply() throws Exception {
        String text = "[{\"C1\":\"2024-01-02 03:04:05\",\"C2\":\"温度\"}]";
        Deflater deflater = new Deflater();
        deflater.setInput(text.getBytes("gb2312"));
        deflater.finish();
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        byte[] buf = new byte[16];
        while (!deflater.finished()) {
            zipped.write(buf, 0, deflater.deflate(buf));
        }
        assertEquals(text, new String(ZipUtils.decompress(zipped.toByteArray()), "gb2312"));
    }
}
