package Converters.ComPortDevice.Models;

import Converters.ComPortDevice.Models.Sweeper_CT.InfoSave;
import Converters.ComPortDevice.Models.Sweeper_CT.ProgramItemBodySweeper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A program list file as read from the device (commands 16 and 26). Layout:
 * <pre>
 * FileHead   6 bytes   complex (or session) number, program count
 * signature  4 bytes   DeviceSignature of the model it was written for
 * fullSize   4 bytes   bytes of the whole file, little-endian
 * InfoSave   6 bytes
 * items      count x ProgramItemBodySweeper
 * </pre>
 */
public class ProgramListFileData {
    public static final int ProgramFileHeadSize = FileHead.SIZE + 4 + 4 + InfoSave.SIZE;
    protected FileHead fileHead = new FileHead(0, (char) 0);
    protected byte[] signatureArray = new byte[4];
    protected long fullSize;
    protected final InfoSave infoSave = new InfoSave();
    protected final List<ProgramItemBodySweeper> items = new ArrayList<>();

    protected ProgramListFileData() {
    }

    /**
     * Reads the file with name fields of namesArrayLength chars; throws on bytes that are no such
     * file (e.g. a status answer).
     */
    public ProgramListFileData(byte[] data, int namesArrayLength) {
        ByteBuffer buffer = FileHead.wrap(data);
        fileHead = new FileHead(buffer);
        buffer.get(signatureArray);
        fullSize = Integer.toUnsignedLong(buffer.getInt());
        if (fullSize != data.length) throw new IllegalArgumentException("Not a program list file");
        infoSave.read(buffer);
        for (int i = 0; i < fileHead.getCountItems(); i++) items.add(new ProgramItemBodySweeper(buffer, namesArrayLength));
    }

    public List<ProgramItemBodySweeper> getItems() {
        return items;
    }
}
