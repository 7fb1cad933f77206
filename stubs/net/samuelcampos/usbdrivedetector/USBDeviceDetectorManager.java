/* Replacement for the unpublished modified usbdrivedetector's USBDeviceDetectorManager: the
 * published 2.2.1 jar lacks getZ4Device() and getRemovableDevicesByCaption(String). Real drives come
 * from the published library's detectors; the system property drive.folder names a local folder
 * that stands in for the drive, so the drive jobs run without one. */
package net.samuelcampos.usbdrivedetector;

import java.io.File;
import java.util.List;

import net.samuelcampos.usbdrivedetector.detectors.AbstractStorageDeviceDetector;

/**
 * Finds the program's drive. This class shadows the jar's class of the same name (stubs/ is
 * compiled into the program's classes, which come before the jar on the class path), so only the
 * members the program calls are here.
 */
public class USBDeviceDetectorManager {

    public static final String DRIVE_FOLDER_PROPERTY = "drive.folder";
    /**
     * A real removable drive counts as the program's drive when its name or caption holds this
     * text.
     */
    private static final String Z4_DEVICE_NAME = "Z4";

    public USBDeviceDetectorManager() {
    }

    /**
     * Root path of the drive: the existing folder named by drive.folder, else the first removable
     * drive whose name holds "Z4"; "" when there is none.
     */
    public String getZ4Device() {
        String folder = System.getProperty(DRIVE_FOLDER_PROPERTY, "");
        if (!folder.isEmpty()) {
            File file = new File(folder);
            return file.isDirectory() ? file.getAbsolutePath() : "";
        }
        return findRoot(Z4_DEVICE_NAME);
    }

    /**
     * Root path of the first removable drive whose name or caption holds caption, or "".
     */
    public String getRemovableDevicesByCaption(String caption) {
        return findRoot(caption);
    }

    private String findRoot(String name) {
        List<USBStorageDevice> devices = AbstractStorageDeviceDetector.getInstance().getStorageDevices();
        for (USBStorageDevice device : devices) {
            if (contains(device.getDeviceName(), name) || contains(device.getSystemDisplayName(), name)) {
                return device.getRootDirectory().getAbsolutePath();
            }
        }
        return "";
    }

    private static boolean contains(String text, String name) {
        return text != null && text.contains(name);
    }
}
