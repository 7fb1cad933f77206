/*
 * Runs as a JavaFX Task off the FX thread. It takes the server file path from the FtpUtil's last
 * update check, downloads the file beside the running program under a ".part" name, renames it
 * into place and starts it. Progress and message follow the download. An IOException removes the
 * partial file, puts the error into the message and returns false; success schedules the
 * application close and returns true.
 */
package Helpers;

import Controllers.MainController;
import javafx.application.Platform;
import javafx.concurrent.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Installs the update that the last check found: downloads the new program file into the working
 * directory, starts it and closes this program. A failed download stays in the message and the
 * program goes on.
 */
public class AppLoaderServerService extends Task<Boolean> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppLoaderServerService.class);
    private final MainController mainController;
    private final FtpUtil ftpUtil;

    public AppLoaderServerService(MainController mainController, FtpUtil ftpUtil) {
        this.mainController = mainController;
        this.ftpUtil = ftpUtil;
    }

    @Override
    protected Boolean call() {
        String serverPath = ftpUtil.getUpdateFileDescription().getFilePath();
        // Only the server file name is kept: "/software/app.jar" becomes app.jar in the working
        // directory.
        Path programPath = Path.of(System.getProperty("user.dir")).resolve(Path.of(serverPath).getFileName().toString());
        // Writing to app.jar.part means an existing app.jar is only replaced once the whole
        // transfer has succeeded.
        Path partPath = programPath.resolveSibling(programPath.getFileName() + ".part");
        updateMessage(I18N.get("update_downloading", false, programPath.getFileName()));
        try {
            try (OutputStream outputStream = Files.newOutputStream(partPath)) {
                ftpUtil.downloadFile(serverPath, outputStream, (done, total) -> {
                    updateProgress(done, total);
                    // total is -1 when the server reports no size, so then only the progress value
                    // moves and no percent text is shown.
                    if (total > 0) updateMessage(StaticHelpers.calculatePercentString(done, total / 100.0) + "%");
                });
            }
            Files.move(partPath, programPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("{}", "Update downloaded to " + programPath);
            // A jar is started with the running JVM's own java binary, so no java on the PATH is
            // needed; other files are run directly.
            ProcessBuilder processBuilder = programPath.toString().endsWith(".jar")
                    ? new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", programPath.toString())
                    : new ProcessBuilder(programPath.toString());
            programPath.toFile().setExecutable(true);
            processBuilder.directory(programPath.getParent().toFile()).inheritIO().start();
        } catch (IOException e) {
            LOGGER.error("Unexpected exception", e);
            try {
                Files.deleteIfExists(partPath);
            } catch (IOException deleteException) {
                LOGGER.error("Unexpected exception", deleteException);
            }
            updateMessage(I18N.get("update_error", false, e.getMessage()));
            return false;
        }
        // Closing comes only after the new process has started, and goes through runLater because
        // it touches the UI from this worker thread.
        Platform.runLater(mainController::closeApplication);
        return true;
    }
}
