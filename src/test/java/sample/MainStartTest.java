/*
 * Starts the program the way its launch does, running init and then start on the FX thread, in a
 * LifeCommander4 folder under the working directory that is deleted first. It waits up to a minute
 * for the main stage to show, then checks the files that were created and the main layout. Finally
 * it fires a window close request on the FX thread and expects the stage to be hidden afterwards.
 */
package sample;

import Controls.NavigationSlideMenu;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start as the program runs it (init, splash, database task, main window) in a
 * fresh data folder under the test working directory, then closing the window.
 */
class MainStartTest {

    @Test
    void startShowsMainWindowAndCloseEndsIt() throws Exception {
        try {
            // Platform.startup can run only once per JVM, so the IllegalStateException thrown when
            // the toolkit is already running is ignored.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit of an earlier test in this JVM
        }
        // Implicit exit is off so the toolkit stays alive after the main window closes, for later
        // tests in the same JVM.
        Platform.setImplicitExit(false);
        File dataFolder = new File("LifeCommander4");
        // The data folder is removed, so start-up has to create the config and database files from
        // nothing.
        deleteTree(dataFolder);
        Main main = new Main();
        main.init();
        Platform.runLater(() -> main.start(new Stage()));
        // Checks every 200 ms for up to 60 seconds, because the stage appears only after the
        // splash and the database task.
        long deadline = System.currentTimeMillis() + 60_000;
        while ((Main.getPrimaryStage() == null || !Main.getPrimaryStage().isShowing()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertTrue(Main.getPrimaryStage().isShowing());
        assertTrue(new File(dataFolder, "config.properties").isFile());
        // The main database must be non-empty, which shows the catalogue was written and not just
        // an empty file opened.
        assertTrue(new File(dataFolder, Main.getMainDbName()).length() > 0);
        assertTrue(new File(dataFolder, "User.db").isFile());
        BorderPane mainScene = (BorderPane) Main.getMainParent();
        assertInstanceOf(NavigationSlideMenu.class, mainScene.getLeft());
        assertNotNull(mainScene.getCenter());

        CountDownLatch closed = new CountDownLatch(1);
        Platform.runLater(() -> {
            // The close request goes through the stage's close handlers, as a click on close
            // would. The latch counts down once fireEvent has returned.
            Main.getPrimaryStage().fireEvent(new javafx.stage.WindowEvent(Main.getPrimaryStage(), javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST));
            closed.countDown();
        });
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        // Gives the stage half a second to hide after the handlers have run.
        Thread.sleep(500);
        assertFalse(Main.getPrimaryStage().isShowing());
    }

    /**
     * Deletes the children before the folder, because File.delete removes only empty directories.
     * A missing folder makes listFiles return null and is skipped.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }
}
