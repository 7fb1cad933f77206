package Helpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte forms of the values the device protocol carries. Numbers are little-endian.
 */
public class JavaBinConverter {

    /**
     * The low 32 bits of the value as 4 little-endian bytes, e.g. 10 gives {10, 0, 0, 0}.
     */
    public static byte[] fromUnsignedIntToBytes(long value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    /**
     * Reads 4 little-endian bytes at offset as an unsigned number.
     */
    public static long toUnsignedInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFFL) | (bytes[offset + 1] & 0xFFL) << 8
                | (bytes[offset + 2] & 0xFFL) << 16 | (bytes[offset + 3] & 0xFFL) << 24;
    }

    /**
     * UTF-8 bytes of the text followed by one zero byte, the form the device takes file names in.
     */
    public static byte[] stringToBytesWithZero(String text) {
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(textBytes, textBytes.length + 1);
    }
}
