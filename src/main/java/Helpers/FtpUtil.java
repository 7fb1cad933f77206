package Helpers;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * FTP access to the update server named in the config. The connection is opened (login, passive
 * mode, binary type) on first use and reopened when the server has dropped it.
 */
public class FtpUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(FtpUtil.class);
    private static final int TIMEOUT_MILLIS = 3000;
    private final ConfigPropertiesService configPropertiesService;
    private final FTPClient ftpClient = new FTPClient();
    private UpdateFileDescription updateFileDescription = new UpdateFileDescription(0, "", false);

    public FtpUtil(ConfigPropertiesService configPropertiesService) {
        this.configPropertiesService = configPropertiesService;
    }

    private void connect() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                if (ftpClient.sendNoOp()) return;
            } catch (IOException e) {
                LOGGER.info("{}", "FTP connection lost: " + e.getMessage());
            }
            close();
        }
        ftpClient.setConnectTimeout(TIMEOUT_MILLIS);
        ftpClient.setDefaultTimeout(TIMEOUT_MILLIS);
        ftpClient.setDataTimeout(Duration.ofMillis(TIMEOUT_MILLIS));
        ftpClient.connect(configPropertiesService.getUpdateServerHost(), configPropertiesService.getUpdateServerPort());
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())
                || !ftpClient.login(configPropertiesService.getUpdateServerUser(), configPropertiesService.getUpdateServerPassword())) {
            String reply = ftpClient.getReplyString().trim();
            close();
            throw new IOException("FTP login refused: " + reply);
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * Reads the update description (properties version, status, file_name) at url. The update is
     * new when its version is higher than currentVersion. An unreachable server or a missing or
     * broken description gives "no new update". The result is kept for the loader.
     */
    public synchronized UpdateFileDescription checkUpdateVersion(String url, int currentVersion) {
        try {
            Properties properties = new Properties();
            properties.load(new ByteArrayInputStream(readFile(url)));
            int version = Integer.parseInt(properties.getProperty("version", "").trim());
            int status = Integer.parseInt(properties.getProperty("status", "").trim());
            String filePath = configPropertiesService.getUpdateProgramPath() + properties.getProperty("file_name", "").trim();
            LOGGER.info("{}", "Update on server: version " + version + ", status " + status + ", file " + filePath);
            updateFileDescription = new UpdateFileDescription(status, filePath, version > currentVersion);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Unexpected exception", e);
            updateFileDescription = new UpdateFileDescription(0, "", false);
        }
        return updateFileDescription;
    }

    /**
     * The description of the last checkUpdateVersion call.
     */
    public synchronized UpdateFileDescription getUpdateFileDescription() {
        return updateFileDescription;
    }

    /**
     * The entries of the server folder path, named without their path.
     */
    public synchronized FTPFile[] getListFile(String path) throws IOException {
        connect();
        return ftpClient.listFiles(path);
    }

    public synchronized byte[] readFile(String path) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        downloadFile(path, outputStream, (done, total) -> { });
        return outputStream.toByteArray();
    }

    /**
     * Copies the server file at path into outputStream, telling progress (bytes done, file size)
     * after each block.
     */
    public synchronized void downloadFile(String path, OutputStream outputStream, BiConsumer<Long, Long> progress) throws IOException {
        connect();
        String size = ftpClient.getSize(path);
        long total = size == null ? -1 : Long.parseLong(size.trim());
        try (InputStream inputStream = ftpClient.retrieveFileStream(path)) {
            if (inputStream == null) throw new IOException("Cannot read " + path + ": " + ftpClient.getReplyString().trim());
            byte[] buffer = new byte[8192];
            long done = 0;
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
                done += count;
                progress.accept(done, total);
            }
        }
        if (!ftpClient.completePendingCommand()) throw new IOException("Transfer of " + path + " failed: " + ftpClient.getReplyString().trim());
    }

    public synchronized void close() throws IOException {
        if (ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } catch (IOException e) {
                LOGGER.info("{}", "FTP logout: " + e.getMessage());
            } finally {
                ftpClient.disconnect();
            }
        }
    }
}
