package Helpers;

import Converters.ComPortDevice.ComPortDevice;
import DeviceStandIn.SerialDeviceStandIn;
import Enums.CompanyType;
import com.fazecast.jSerialComm.SerialPort;
import javafx.concurrent.Task;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sample.TestDataFolder;

import java.io.IOException;
import java.nio.file.*;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sample server tree's device files reach the device stand-in over socat (xvfb-run).
 */
class DeviceFilesUploadTest {
    @TempDir
    Path tempDir;

    @Test
    void deviceFileTreeArrivesWithoutDottedFolders() throws Exception {
        Path server = Path.of(System.getProperty("basedir", ""), "stubs/update-server");
        DefaultFtpServer ftpServer = FtpUtilTest.startServer(server);
        FtpUtil ftpUtil = FtpUtilTest.ftpUtil(tempDir, FtpUtilTest.port(ftpServer));
        TestDataFolder.use(tempDir);
        Path end = tempDir.resolve("device");
        // socat creates two linked raw pseudo-terminals with echo off and exposes them as the host
        // and device symlinks in the temp folder.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tempDir.resolve("host"), "pty,raw,echo=0,link=" + end).start();
        for (int i = 0; i < 50 && !Files.exists(end); i++) Thread.sleep(100);
        SerialDeviceStandIn standIn = new SerialDeviceStandIn(end.toString(), "SWEEPER_CT", "1.4.0");
        standIn.start();
        ComPortDevice device = new ComPortDevice(SerialPort.getCommPort(tempDir.resolve("host").toString()));
        try {
            Task<Boolean> upload = device.saveFileOnSDTask(ftpUtil);
            // run executes the upload on the test thread. get then returns the task's result, or
            // it throws ExecutionException if the task failed.
            upload.run();
            assertTrue(upload.get());
            assertEquals(Set.of("info.txt", "languages/en.txt", "languages/ru.txt"), standIn.getSdFiles().keySet());
            for (String name : standIn.getSdFiles().keySet()) {
                // Each stored file must equal the server's file under device_files/SWEEPER_CT with
                // the same relative name.
                assertArrayEquals(Files.readAllBytes(server.resolve("device_files/SWEEPER_CT/" + name)), standIn.getSdFiles().get(name));
            }

            // a file the server fails to send fails the upload
            FtpUtil failing = new FtpUtil(new ConfigPropertiesService(CompanyType.EnsoElectronics, tempDir)) {
                @Override
                public synchronized byte[] readFile(String path) throws IOException {
                    // Any path ending in ru.txt throws, while other files are read normally, so
                    // the upload fails partway through.
                    if (path.endsWith("ru.txt")) throw new IOException("Cannot read " + path);
                    return super.readFile(path);
                }
            };
            Task<Boolean> failed = device.saveFileOnSDTask(failing);
            failed.run();
            assertThrows(ExecutionException.class, failed::get);
            failing.close();
        } finally {
            device.closeSerialPort();
            standIn.stop();
            socat.destroy();
            ftpUtil.close();
            ftpServer.stop();
        }
    }
}
