package Converters.ComPortDevice.Enums;

/**
 * First parameter byte of a firmware block (command 19): where the block stands in the sequence.
 */
public class WriteFlashPosition {
    public static final byte START_FLASH = 1;
    public static final byte NEXT_FLASH = 2;
    public static final byte FINISH_FLASH = 3;
}
