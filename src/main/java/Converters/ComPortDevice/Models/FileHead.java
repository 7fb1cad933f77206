package Converters.ComPortDevice.Models;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * First 6 bytes of the complex list file and of every program list file: the number (unsigned
 * 32-bit) and the item count (16-bit), little-endian. In the complex list the number is the next
 * free complex number; in a program list it is the complex (or session) number the file belongs to.
 */
public class FileHead {
    public static final int SIZE = 6;
    private final long numLastFile;
    private char countItems;

    public FileHead(long numLastFile, char countItems) {
        this.numLastFile = numLastFile;
        this.countItems = countItems;
    }

    public FileHead(ByteBuffer buffer) {
        this(Integer.toUnsignedLong(buffer.getInt()), buffer.getChar());
    }

    public long getNumLastFile() {
        return numLastFile;
    }

    public char getCountItems() {
        return countItems;
    }

    public void setCountItems(char countItems) {
        this.countItems = countItems;
    }

    public void write(ByteBuffer buffer) {
        buffer.putInt((int) numLastFile).putChar(countItems);
    }

    /**
     * A little-endian buffer over the bytes, the order every device file uses.
     */
    public static ByteBuffer wrap(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
