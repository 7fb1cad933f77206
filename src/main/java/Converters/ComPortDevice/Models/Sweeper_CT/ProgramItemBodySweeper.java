package Converters.ComPortDevice.Models.Sweeper_CT;

import Converters.ComPortDevice.Enums.Languages;
import Converters.ComPortDevice.Models.ComplexItemBody;

import Data.Models.FrequencyModel;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One program in a program list file. Layout, little-endian:
 * <pre>
 * size           4 bytes  bytes of this item
 * numberFile     4 bytes  complex (or session) number
 * generatorType  1 byte   bit 0 channel 1, bit 1 channel 2, bit 2 external, bit 3 internal inductor
 * orderNumber    2 bytes
 * pause          4 bytes  seconds after the program
 * fullTime       4 bytes  seconds it runs
 * names          one field per language slot of nameLength UTF-16LE chars (see ComplexItemBody)
 * count          2 bytes  frequencies, then for each:
 *   orderNumber 2, frequency text, channel 1..3 each as value text + duration 4,
 *   output type of channel 2 and 3 (1 each), polarity 1, pause 4
 * </pre>
 * A text is 1 length byte and its UTF-8 bytes, so values come back exactly as written. Names take
 * 20 chars on SWEEPER_CT_3 and 15 on every other model.
 */
public class ProgramItemBodySweeper {
    private static final int FIXED_SIZE = 21;
    private static final int FREQUENCY_FIXED_SIZE = 25;
    private long numberFile;
    private byte generatorType;
    private int orderNumber;
    private long pauseValue;
    private long fullTime;
    private final String[] names;
    private final int nameLength;
    private final List<FrequencyModel> frequencies;

    public ProgramItemBodySweeper(String[] names, int nameLength, List<FrequencyModel> frequencies) {
        this.names = names;
        this.nameLength = nameLength;
        this.frequencies = frequencies;
    }

    public ProgramItemBodySweeper(ByteBuffer buffer, int nameLength) {
        this.nameLength = nameLength;
        buffer.getInt();
        numberFile = Integer.toUnsignedLong(buffer.getInt());
        generatorType = buffer.get();
        orderNumber = buffer.getChar();
        pauseValue = Integer.toUnsignedLong(buffer.getInt());
        fullTime = Integer.toUnsignedLong(buffer.getInt());
        names = ComplexItemBody.readNames(buffer, nameLength);
        int count = buffer.getChar();
        frequencies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            FrequencyModel frequency = new FrequencyModel();
            frequency.setOrderNumber(buffer.getChar());
            frequency.setValue(readText(buffer));
            frequency.setFirstChannelValue(readText(buffer));
            frequency.setFirstChannelDuration(buffer.getInt());
            frequency.setSecondChannelValue(readText(buffer));
            frequency.setSecondChannelDuration(buffer.getInt());
            frequency.setThirdChannelValue(readText(buffer));
            frequency.setThirdChannelDuration(buffer.getInt());
            frequency.setOutputTypeSecondChannelValue(buffer.get());
            frequency.setOutputTypeThirdChannelValue(buffer.get());
            frequency.setPolarityValue(buffer.get());
            frequency.setPauseValue(buffer.getInt());
            frequencies.add(frequency);
        }
    }

    /**
     * Name field length of a device model: 20 chars on SWEEPER_CT_3, else 15.
     */
    public static int getNameLength(String deviceName) {
        return "SWEEPER_CT_3".equals(deviceName) ? 20 : 15;
    }

    public void write(ByteBuffer buffer) {
        buffer.putInt((int) getSize()).putInt((int) numberFile).put(generatorType).putChar((char) orderNumber)
                .putInt((int) pauseValue).putInt((int) fullTime);
        ComplexItemBody.writeNames(buffer, names, nameLength);
        buffer.putChar((char) frequencies.size());
        for (FrequencyModel frequency : frequencies) {
            buffer.putChar((char) frequency.getOrderNumber());
            writeText(buffer, frequency.getValue());
            writeText(buffer, frequency.getFirstChannelValue());
            buffer.putInt(frequency.getFirstChannelDuration());
            writeText(buffer, frequency.getSecondChannelValue());
            buffer.putInt(frequency.getSecondChannelDuration());
            writeText(buffer, frequency.getThirdChannelValue());
            buffer.putInt(frequency.getThirdChannelDuration());
            buffer.put((byte) frequency.getOutputTypeSecondChannelValue()).put((byte) frequency.getOutputTypeThirdChannelValue())
                    .put((byte) frequency.getPolarityValue()).putInt(frequency.getPauseValue());
        }
    }

    /**
     * Bytes this item takes in the file.
     */
    public long getSize() {
        long size = FIXED_SIZE + Languages.values().length * nameLength * 2L;
        for (FrequencyModel frequency : frequencies) {
            size += FREQUENCY_FIXED_SIZE + textBytes(frequency.getValue()).length + textBytes(frequency.getFirstChannelValue()).length
                    + textBytes(frequency.getSecondChannelValue()).length + textBytes(frequency.getThirdChannelValue()).length;
        }
        return size;
    }

    private static byte[] textBytes(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }

    private static void writeText(ByteBuffer buffer, String text) {
        byte[] bytes = textBytes(text);
        buffer.put((byte) bytes.length).put(bytes);
    }

    private static String readText(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.get() & 0xFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void setNumberFile(long numberFile) {
        this.numberFile = numberFile;
    }

    public byte getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(byte generatorType) {
        this.generatorType = generatorType;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public long getPauseValue() {
        return pauseValue;
    }

    public void setPauseValue(long pauseValue) {
        this.pauseValue = pauseValue;
    }

    public long getFullTime() {
        return fullTime;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
    }

    public String[] getNames() {
        return names;
    }

    public List<FrequencyModel> getFrequencies() {
        return frequencies;
    }
}
