package Enums;

/**
 * Where an item lives. The type number orders search results and is stored with user complexes.
 */
public enum ItemType {
    Base_Directory(0),
    SdDirectory(1),
    UserProgram(2),
    FromArchive(3),
    UsbDevice(4);

    private final int typeNumber;

    ItemType(int typeNumber) {
        this.typeNumber = typeNumber;
    }

    public int getTypeNumber() {
        return typeNumber;
    }

    public static ItemType getByTypeNumber(int typeNumber) {
        for (ItemType itemType : values()) {
            if (itemType.typeNumber == typeNumber) return itemType;
        }
        return UserProgram;
    }
}
