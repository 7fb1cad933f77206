package Converters.ComPortDevice.Models.Sweeper_CT;

import java.nio.ByteBuffer;

/**
 * Run settings saved in a program list file head: the time-frequency switch (1 = the complex is
 * for one person), the full time in seconds and the polarity time in percent. Layout: 1 byte,
 * 4 bytes little-endian, 1 byte.
 */
public class InfoSave {
    public static final int SIZE = 6;
    private byte timeFreqSw;
    private long fullTime;
    private int timePol;

    public void read(ByteBuffer buffer) {
        timeFreqSw = buffer.get();
        fullTime = Integer.toUnsignedLong(buffer.getInt());
        timePol = buffer.get() & 0xFF;
    }

    public void write(ByteBuffer buffer) {
        buffer.put(timeFreqSw).putInt((int) fullTime).put((byte) timePol);
    }

    public byte getTimeFreqSw() {
        return timeFreqSw;
    }

    public void setTimeFreqSw(byte timeFreqSw) {
        this.timeFreqSw = timeFreqSw;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
    }

    public void setTimePol(int timePol) {
        this.timePol = timePol;
    }
}
