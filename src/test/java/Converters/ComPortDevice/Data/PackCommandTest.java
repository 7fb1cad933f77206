/*
 * Builds a device frame with ComPortDataConverter, parses it back with PackCommand, and checks
 * that the command, parameters and data survive the round trip. A flipped bit, a dropped last byte
 * or a changed first byte must each make the PackCommand constructor throw
 * IllegalArgumentException.
 */
package Converters.ComPortDevice.Data;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class PackCommandTest {

    @Test
    void framesCarryTheirDataAndCorruptedFramesAreRefused() {
        // With an empty data array the frame is still 20 bytes long, so 20 is the frame size when
        // there is no data.
        assertEquals(20, ComPortDataConverter.getByteArrayByCommand((byte) 16, new byte[0], new byte[]{1, 0, 0}).length);
        byte[] data = {1, 2, 3, 4, 5};
        byte[] frame = ComPortDataConverter.getByteArrayByCommand((byte) 13, data, new byte[]{2, 1, 0});
        PackCommand command = new PackCommand(frame);
        assertArrayEquals(data, command.getData());
        assertEquals(13, command.getCommand());
        assertArrayEquals(new byte[]{2, 1, 0}, command.getParameters());

        byte[] corrupted = frame.clone();
        // Flips the lowest bit of one byte inside the frame, and the constructor must detect that
        // change.
        corrupted[17] ^= 1;
        assertThrows(IllegalArgumentException.class, () -> new PackCommand(corrupted));
        assertThrows(IllegalArgumentException.class, () -> new PackCommand(Arrays.copyOf(frame, frame.length - 1)));
        byte[] badStart = frame.clone();
        badStart[0] = 0;
        assertThrows(IllegalArgumentException.class, () -> new PackCommand(badStart));
    }
}
