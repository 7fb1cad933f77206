package Converters.ComPortDevice.Models.Sweeper_CT;

import Converters.ComPortDevice.Models.FileHead;
import Converters.ComPortDevice.Models.ProgramListFileData;

import java.nio.ByteBuffer;

/**
 * A program list file written to (commands 15 and 27) or read from the device; layout in
 * ProgramListFileData. The name length follows the device model; the layout is the same for
 * every firmware version.
 */
public class ProgramListFileDataSweeper extends ProgramListFileData {

    public ProgramListFileDataSweeper() {
    }

    public ProgramListFileDataSweeper(byte[] data, String deviceName, int fwVersion) {
        super(data, ProgramItemBodySweeper.getNameLength(deviceName));
    }

    public InfoSave getInfoSave() {
        return infoSave;
    }

    public void setSignatureArray(byte[] signatureArray) {
        this.signatureArray = signatureArray;
    }

    public void setFileHead(FileHead fileHead) {
        this.fileHead = fileHead;
    }

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    public byte[] getBytes() {
        long size = ProgramFileHeadSize;
        for (ProgramItemBodySweeper item : items) size += item.getSize();
        ByteBuffer buffer = FileHead.wrap(new byte[(int) size]);
        fileHead.write(buffer);
        buffer.put(signatureArray).putInt((int) fullSize);
        infoSave.write(buffer);
        for (ProgramItemBodySweeper item : items) item.write(buffer);
        return buffer.array();
    }
}
