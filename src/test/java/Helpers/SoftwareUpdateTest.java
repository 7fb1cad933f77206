/*
 * Loads the main scene into a stage on the FX thread and runs the update check, offer and install
 * against an embedded FTP server, finding dialogs by how their labels' text begins. It covers
 * three cases in order. A description with the program's own version gives the no-updates message.
 * A newer version whose file is missing gives an error dialog, and the main window stays open. A
 * newer version with the file present closes the window and starts the downloaded script, which
 * writes a marker file in the program folder. user.dir is pointed at a temporary program folder
 * and restored in finally.
 */
package Helpers;

import Controllers.MainController;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.*;
import javafx.scene.control.*;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sample.TestDataFolder;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The update jobs through MainController's window against a real FTP server (xvfb-run).
 */
class SoftwareUpdateTest {
    @TempDir
    Path tempDir;

    /**
     * Runs the callable on the FX thread and waits at most ten seconds; a timeout, or an exception
     * from the callable, is thrown to the test.
     */
    static <T> T onFx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(10, SECONDS);
    }

    private static Labeled waitForText(String text) throws Exception {
        Labeled labeled = null;
        // Searches every open window up to 150 times at 100 ms intervals, about 15 seconds in all,
        // because dialogs appear after background jobs. Each search runs on the FX thread, where
        // the scene graph is touched.
        for (int i = 0; i < 150 && labeled == null; i++, Thread.sleep(100)) labeled = onFx(() -> Window.getWindows()
                .stream().map(w -> find(w.getScene().getRoot(), text)).filter(Objects::nonNull).findFirst().orElse(null));
        assertNotNull(labeled, text);
        return labeled;
    }

    /**
     * Depth-first search that returns the first Labeled whose text starts with the given text, so
     * messages with detail appended after a known prefix can still be found.
     */
    private static Labeled find(Node node, String text) {
        if (node instanceof Labeled labeled && labeled.getText().startsWith(text)) return labeled;
        return !(node instanceof Parent parent) ? null : parent.getChildrenUnmodifiable().stream()
                .map(child -> find(child, text)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    private static void offerAndAccept(MainController mainController) throws Exception {
        // The check runs on the FX thread, while the test thread waits for the update message and
        // then for the Ok button in its dialog.
        Platform.runLater(mainController::checkSoftWareUpdate);
        waitForText(I18N.get("update_message", false));
        ButtonBase ok = (ButtonBase) waitForText("Ok");
        Platform.runLater(ok::fire); // the dialog's showAndWait holds this call
    }

    @Test
    void checkOfferAndInstallUpdate() throws Exception {
        Path software = Files.createDirectories(tempDir.resolve("server/software"));
        Path description = software.resolve("update.properties");
        // The description names new-program.sh, which is not yet on the server.
        Files.writeString(description, "version=400\nstatus=0\nfile_name=new-program.sh\n");
        Path programDir = Files.createDirectories(tempDir.resolve("program"));
        DefaultFtpServer server = FtpUtilTest.startServer(tempDir.resolve("server"));
        Path data = tempDir.resolve("data");
        FtpUtilTest.ftpUtil(data, FtpUtilTest.port(server)); // writes the config
        String userDir = System.getProperty("user.dir");
        try {
            // The update is expected to land in programDir, and the script's started.txt is looked
            // for there.
            System.setProperty("user.dir", programDir.toString());
            TestDataFolder.use(data);
            // Implicit exit is turned off, so closing the main stage does not shut down the FX
            // toolkit.
            Platform.setImplicitExit(false);
            Stage stage = onFx(Stage::new);
            // Registers this stage as Main's primaryStage; the install is expected to close it.
            TestDataFolder.set("primaryStage", stage);
            MainController mainController = onFx(() -> {
                FXMLLoader loader = new FXMLLoader(MainController.class.getResource("/fxml/main_scene.fxml"),
                        ResourceBundle.getBundle("bundles.strings", I18N.getLocale()));
                stage.setScene(new Scene(loader.load()));
                stage.show();
                return loader.getController();
            });

            // Same version as the program's 4.0.0: none.
            mainController.getAppLoaderService().checkSoftwareUpdate();
            waitForText(I18N.get("no_new_updates_found", true));

            // Newer, status 0: offered; no program file: the dialog tells it, the program goes on.
            Files.writeString(description, "version=410\nstatus=0\nfile_name=new-program.sh\n");
            offerAndAccept(mainController);
            // Without new-program.sh on the server, the update ends in an error dialog;
            // update_error is looked up with an empty detail so that its text serves as a prefix.
            Labeled error = waitForText(I18N.get("update_error", false, ""));
            assertTrue(onFx(stage::isShowing));
            // Nothing is written to the program folder when the download fails.
            assertEquals(0, programDir.toFile().list().length);
            // Closes the error dialog so that the next search does not find it again.
            onFx(() -> { ((Stage) error.getScene().getWindow()).close(); return null; });

            Files.writeString(software.resolve("new-program.sh"), "#!/bin/sh\necho started > started.txt\n");
            offerAndAccept(mainController);
            // Accepting the offer is expected to close the main window within about ten seconds,
            // and the script is expected to write started.txt within about five seconds more.
            for (int i = 0; i < 100 && onFx(stage::isShowing); i++) Thread.sleep(100);
            assertFalse(onFx(stage::isShowing));
            for (int i = 0; i < 50 && !Files.exists(programDir.resolve("started.txt")); i++) Thread.sleep(100);
            assertEquals("started\n", Files.readString(programDir.resolve("started.txt")));
        } finally {
            // Restores user.dir and clears primaryStage so that later tests in this JVM do not see
            // this test's values.
            System.setProperty("user.dir", userDir);
            TestDataFolder.set("primaryStage", null);
            server.stop();
        }
    }
}
