/*
 * Both tests are skipped unless a serial port described as "STM32 Virtual ComPort" is present.
 * After loading the window, neither test starts detection itself; they only wait for the window's
 * own polling. The first waits for the connection flag and checks how the reported device name
 * maps to a device type. The second points the drive.folder property at the temp folder and
 * expects the drive to be chosen, with no serial device kept.
 */
package Controllers;

import Enums.DeviceType;

import com.fazecast.jSerialComm.SerialPort;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * Device detection, serial part: the main window's own 3-second polling finds the device that
 * stubs/serial-device-stand-in.sh presents, enables the USB item and switches the device type; a
 * drive found by the same polling wins over that device.
 */
class DeviceDetectionTest {

    @Test
    void pollingFindsDeviceAndSwitchesDeviceType(@TempDir Path folder) throws Exception {
        assumeTrue(Arrays.stream(SerialPort.getCommPorts()).anyMatch(port -> port.getPortDescription().equals("STM32 Virtual ComPort")),
                "no device port");
        MainController mainController = MainSceneTestSupport.load(folder);
        try {
            // Waits up to 20 seconds in 200 ms steps, which covers several 3-second polls; if the
            // flag never turns on, the assertion below fails.
            long deadline = System.currentTimeMillis() + 20_000;
            while (!mainController.isCheckDeviceConnectionProperty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(mainController.isCheckDeviceConnectionProperty());
            assertNotNull(mainController.getComPortDevice());
            // Maps the name the device reports to the expected type; SWEEPER_CT_3 maps to
            // SWEEPER_CT_4. A name missing from the map leaves expected null, and the test then
            // fails.
            DeviceType expected = Map.of("SWEEPER_CT_3", DeviceType.SWEEPER_CT_4, "SWEEPER_CT_2", DeviceType.SWEEPER_CT_2,
                    "SWEEPER_CT", DeviceType.SWEEPER_CT, "PARTNER_CT", DeviceType.PARTNER_CT)
                    .get(mainController.getComPortDevice().getDeviceName());
            assertEquals(expected, Main.getDeviceType());
            // The switch must reach both the running device type and the stored config, as the
            // same enum name.
            assertEquals(expected.toString(), Main.getConfigPropertiesService().getDeviceType());
            assertFalse(MainSceneTestSupport.fx(() -> mainController.getNavigationSlideMenu().getUsbDeviceButton().isDisabled()));
        } finally {
            MainSceneTestSupport.close(mainController);
            // Closes the port that detection opened, after the window and its polling are stopped.
            if (mainController.getComPortDevice() != null) mainController.getComPortDevice().closeSerialPort();
        }
    }

    @Test
    void driveTakesPrecedenceOverSerialDevice(@TempDir Path folder) throws Exception {
        assumeTrue(Arrays.stream(SerialPort.getCommPorts()).anyMatch(port -> port.getPortDescription().equals("STM32 Virtual ComPort")),
                "no device port");
        // Set before load so that the first poll already sees the drive folder; it is cleared in
        // finally.
        System.setProperty("drive.folder", folder.toString());
        MainController mainController = MainSceneTestSupport.load(folder);
        try {
            // Four seconds covers at least one 3-second poll.
            Thread.sleep(4_000);
            assertEquals(folder.toString(), mainController.getZ4ConnectedDeviceAddress());
            assertTrue(mainController.isCheckDeviceConnectionProperty());
            assertNull(mainController.getComPortDevice());
        } finally {
            System.clearProperty("drive.folder");
            MainSceneTestSupport.close(mainController);
        }
    }
}
