package Helpers;

import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.JFXSnackbarLayout;

import javafx.application.Platform;
import javafx.css.PseudoClass;
import javafx.scene.layout.BorderPane;
import javafx.util.Duration;

/**
 * Short messages at the bottom of the main scene. Callers may be worker threads, so every message
 * is shown on the FX thread.
 */
public class SnackBarService {

    private static final PseudoClass WARNING = PseudoClass.getPseudoClass("warning");
    private final JFXSnackbar jfxSnackbar;

    public SnackBarService(BorderPane mainScene) {
        jfxSnackbar = new JFXSnackbar(mainScene);
    }

    public JFXSnackbar getJfxSnackbar() {
        return jfxSnackbar;
    }

    public void getInformationSnackBar(String text) {
        runOnFxThread(() -> show(new JFXSnackbarLayout(text), Duration.seconds(3), null));
    }

    public void getWarningSnackBar(String text) {
        runOnFxThread(() -> show(new JFXSnackbarLayout(text), Duration.seconds(5), WARNING));
    }

    /**
     * A message with a button; pressing it closes the snackbar and runs the action on the FX thread.
     */
    public void getAddItemLinkedInformationSnackBar(String text, String buttonText, Runnable action) {
        runOnFxThread(() -> show(new JFXSnackbarLayout(text, buttonText, event -> {
            jfxSnackbar.close();
            action.run();
        }), Duration.seconds(10), null));
    }

    private void show(JFXSnackbarLayout layout, Duration timeout, PseudoClass pseudoClass) {
        jfxSnackbar.enqueue(new JFXSnackbar.SnackbarEvent(layout, timeout, pseudoClass));
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
