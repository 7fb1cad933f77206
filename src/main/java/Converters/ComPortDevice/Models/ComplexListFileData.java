package Converters.ComPortDevice.Models;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's complex list file (commands 12 and 13). Layout:
 * <pre>
 * FileHead    6 bytes   next free complex number, item count
 * nameLength  1 byte    chars per name field in this file
 * items       count x ComplexItemBody
 * </pre>
 * A file is read with the name length it holds. It is written with the longest of: the device's
 * name length given when it was read, the longest item name, and 15. So a file first made by the
 * empty constructor keeps every name whole and takes the device's length on the next write.
 */
public class ComplexListFileData {
    public static final int DEFAULT_NAME_LENGTH = 15;
    private FileHead fileHead;
    private final List<ComplexItemBody> items = new ArrayList<>();
    private int nameArrayLength;

    public ComplexListFileData() {
        fileHead = new FileHead(0, (char) 0);
    }

    public ComplexListFileData(byte[] data, int nameArrayLength) {
        this.nameArrayLength = nameArrayLength;
        ByteBuffer buffer = FileHead.wrap(data);
        fileHead = new FileHead(buffer);
        int fileNameLength = buffer.get() & 0xFF;
        for (int i = 0; i < fileHead.getCountItems(); i++) items.add(new ComplexItemBody(buffer, fileNameLength));
    }

    public byte[] getBytes() {
        int nameLength = Math.max(DEFAULT_NAME_LENGTH, nameArrayLength);
        for (ComplexItemBody item : items) {
            nameLength = Math.max(nameLength, Arrays.stream(item.getNames()).mapToInt(String::length).max().orElse(0));
        }
        ByteBuffer buffer = FileHead.wrap(new byte[FileHead.SIZE + 1 + items.size() * ComplexItemBody.getSize(nameLength)]);
        fileHead.write(buffer);
        buffer.put((byte) nameLength);
        for (ComplexItemBody item : items) item.write(buffer, nameLength);
        return buffer.array();
    }

    public FileHead getFileHead() {
        return fileHead;
    }

    public void setFileHead(FileHead fileHead) {
        this.fileHead = fileHead;
    }

    public List<ComplexItemBody> getItems() {
        return items;
    }
}
