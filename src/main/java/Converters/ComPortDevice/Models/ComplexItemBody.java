package Converters.ComPortDevice.Models;

import Converters.ComPortDevice.Enums.Languages;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * One complex in the complex list file. Layout, little-endian:
 * <pre>
 * numberFile  4 bytes   number of the complex's program list file
 * countFreq   2 bytes   programs in it
 * fullTime    4 bytes   seconds it runs
 * names       one field per Languages slot, each nameLength UTF-16LE chars, zero padded
 * </pre>
 */
public class ComplexItemBody {
    public static final int FIXED_SIZE = 10;
    private long numberFile;
    private char countFreq;
    private long fullTime;
    private final String[] names;

    public ComplexItemBody(String[] names) {
        this.names = Arrays.copyOf(names, Languages.values().length);
        checkNamesOffsets();
    }

    public ComplexItemBody(ByteBuffer buffer, int nameLength) {
        numberFile = Integer.toUnsignedLong(buffer.getInt());
        countFreq = buffer.getChar();
        fullTime = Integer.toUnsignedLong(buffer.getInt());
        names = readNames(buffer, nameLength);
    }

    /**
     * Normalizes the names: an empty slot becomes "", and a name ends at its first zero char.
     */
    public void checkNamesOffsets() {
        for (int i = 0; i < names.length; i++) {
            String name = names[i] == null ? "" : names[i];
            int zero = name.indexOf('\0');
            names[i] = zero < 0 ? name : name.substring(0, zero);
        }
    }

    public void write(ByteBuffer buffer, int nameLength) {
        buffer.putInt((int) numberFile).putChar(countFreq).putInt((int) fullTime);
        writeNames(buffer, names, nameLength);
    }

    public static int getSize(int nameLength) {
        return FIXED_SIZE + Languages.values().length * nameLength * 2;
    }

    /**
     * Writes one field per language slot: the name cut to nameLength chars, zero padded.
     */
    public static void writeNames(ByteBuffer buffer, String[] names, int nameLength) {
        for (int i = 0; i < Languages.values().length; i++) {
            String name = i < names.length && names[i] != null ? names[i] : "";
            byte[] field = Arrays.copyOf(name.getBytes(StandardCharsets.UTF_16LE), nameLength * 2);
            buffer.put(field);
        }
    }

    /**
     * Reads one field per language slot; a name ends at its first zero char.
     */
    public static String[] readNames(ByteBuffer buffer, int nameLength) {
        String[] names = new String[Languages.values().length];
        for (int i = 0; i < names.length; i++) {
            byte[] field = new byte[nameLength * 2];
            buffer.get(field);
            String name = new String(field, StandardCharsets.UTF_16LE);
            int zero = name.indexOf('\0');
            names[i] = zero < 0 ? name : name.substring(0, zero);
        }
        return names;
    }

    public long getNumberFile() {
        return numberFile;
    }

    public void setNumberFile(long numberFile) {
        this.numberFile = numberFile;
    }

    public void setCountFreq(char countFreq) {
        this.countFreq = countFreq;
    }

    public void setFullTime(long fullTime) {
        this.fullTime = fullTime;
    }

    public String[] getNames() {
        return names;
    }
}
