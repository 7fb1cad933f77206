package Converters.ComPortDevice.Data;

import Helpers.JavaBinConverter;

import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * One parsed command frame (request or reply). Layout, built by
 * ComPortDataConverter.getByteArrayByCommand:
 * <pre>
 * 0..1   0xA5 0x5A          frame start
 * 2      command
 * 3..5   parameters
 * 6..9   data length n, unsigned little-endian
 * 10..15 zero
 * 16..   data (n bytes)
 * last 4 CRC32 of every byte before it, little-endian
 * </pre>
 * So a frame is 20 + n bytes, at least 20.
 */
public class PackCommand {
    public static final int HEAD_SIZE = 16;
    public static final int CHECK_SIZE = 4;
    public static final byte START_BYTE_1 = (byte) 0xA5;
    public static final byte START_BYTE_2 = (byte) 0x5A;

    private final byte command;
    private final byte[] parameters;
    private final byte[] data;

    /**
     * Throws IllegalArgumentException when the frame start, its length or its CRC32 is wrong.
     */
    public PackCommand(byte[] frame) {
        if (frame.length < HEAD_SIZE + CHECK_SIZE || frame[0] != START_BYTE_1 || frame[1] != START_BYTE_2)
            throw new IllegalArgumentException("Not a command frame");
        if (getFrameLength(frame) != frame.length)
            throw new IllegalArgumentException("Frame length " + frame.length + " does not match its head");
        if (crc(frame, frame.length - CHECK_SIZE) != JavaBinConverter.toUnsignedInt(frame, frame.length - CHECK_SIZE))
            throw new IllegalArgumentException("Frame checksum mismatch");
        command = frame[2];
        parameters = Arrays.copyOfRange(frame, 3, 6);
        data = Arrays.copyOfRange(frame, HEAD_SIZE, frame.length - CHECK_SIZE);
    }

    /**
     * Whole frame length announced by a frame head (at least HEAD_SIZE bytes).
     */
    public static long getFrameLength(byte[] head) {
        return HEAD_SIZE + JavaBinConverter.toUnsignedInt(head, 6) + CHECK_SIZE;
    }

    static long crc(byte[] bytes, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes, 0, length);
        return crc32.getValue();
    }

    public byte getCommand() {
        return command;
    }

    public byte[] getParameters() {
        return parameters;
    }

    public byte[] getData() {
        return data;
    }
}
