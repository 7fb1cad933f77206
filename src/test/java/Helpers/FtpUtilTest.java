/*
 * Runs FtpUtil.checkUpdateVersion against an embedded FTP server that serves a temporary folder.
 * describe writes the update description each time it is called, but it starts the server and
 * client only on the first call, so later calls just replace the file. @AfterEach closes the
 * client and stops the server. The static helpers are also used by the device upload and software
 * update tests.
 */
package Helpers;

import Enums.CompanyType;
import UpdateServer.UpdateFtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.*;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The update check against a real FTP server on a free 127.0.0.1 port.
 */
class FtpUtilTest {
    private static final String URL = "/software/update.properties";
    @TempDir
    Path tempDir;
    private DefaultFtpServer server;
    private FtpUtil ftpUtil;

    /**
     * Writes a config.properties holding only the server port into dataDir, then builds FtpUtil on
     * a config service for that folder, so the client connects to the given port.
     */
    static FtpUtil ftpUtil(Path dataDir, int port) throws IOException {
        Files.createDirectories(dataDir);
        Files.writeString(dataDir.resolve("config.properties"), "update_server_port=" + port + "\n");
        return new FtpUtil(new ConfigPropertiesService(CompanyType.EnsoElectronics, dataDir));
    }

    static DefaultFtpServer startServer(Path root) throws Exception {
        // Port 0 lets the server take any free port; port() reads back which one its listener got.
        return (DefaultFtpServer) UpdateFtpServer.start(root, 0);
    }

    static int port(DefaultFtpServer server) {
        // The port is read from the listener named default.
        return server.getServerContext().getListener("default").getPort();
    }

    private void describe(String text) throws Exception {
        Files.writeString(Files.createDirectories(tempDir.resolve("server/software")).resolve("update.properties"), text);
        if (server == null) {
            server = startServer(tempDir.resolve("server"));
            ftpUtil = ftpUtil(tempDir.resolve("data"), port(server));
        }
    }

    @AfterEach
    void stop() throws IOException {
        if (ftpUtil != null) ftpUtil.close();
        if (server != null) server.stop();
    }

    @Test
    void checkUpdateVersionComparesVersionsAndReadsStatus() throws Exception {
        describe("version=410\nstatus=0\nfile_name=program.jar\n");
        // Server version 410 is above the given 400, so this counts as a new update. file_name is
        // joined to the description's folder, which gives /software/program.jar.
        UpdateFileDescription newer = ftpUtil.checkUpdateVersion(URL, 400);
        assertTrue(newer.isNewUpdate());
        assertEquals(0, newer.getStatus());
        assertEquals("/software/program.jar", newer.getFilePath());
        // An equal version, 410 against 410, is not newer.
        assertFalse(ftpUtil.checkUpdateVersion(URL, 410).isNewUpdate());

        describe("version=500\nstatus=1\nfile_name=program.jar\n");
        assertEquals(1, ftpUtil.checkUpdateVersion(URL, 400).getStatus());

        // A version that is not a number, and a description file that is missing, both give no
        // update instead of an exception.
        describe("version=five\nstatus=1\n"); // broken
        assertFalse(ftpUtil.checkUpdateVersion(URL, 400).isNewUpdate());
        Files.delete(tempDir.resolve("server/software/update.properties"));
        assertFalse(ftpUtil.checkUpdateVersion(URL, 400).isNewUpdate());
    }

    @Test
    void noServerGivesNoUpdateAndReturnedServerIsUsedAgain() throws Exception {
        describe("version=410\nstatus=0\nfile_name=program.jar\n");
        assertTrue(ftpUtil.checkUpdateVersion(URL, 400).isNewUpdate());
        // Stops the server and then restarts it on the same port. The same FtpUtil, which failed
        // while the server was down, finds the update again without being rebuilt.
        int port = port(server);
        server.stop();
        assertFalse(ftpUtil.checkUpdateVersion(URL, 400).isNewUpdate());
        server = (DefaultFtpServer) UpdateFtpServer.start(tempDir.resolve("server"), port);
        assertTrue(ftpUtil.checkUpdateVersion(URL, 400).isNewUpdate());
    }
}
