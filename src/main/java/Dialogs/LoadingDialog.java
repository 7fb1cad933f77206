/*
 * Shows a modal window whose progress bar, message and close button are bound to the loader's
 * progress, message and running properties. The loader starts on a daemon thread once the window
 * is shown. While it runs, the button is disabled and close requests are ignored. A successful
 * result of true closes the window; otherwise the message stays visible and the button closes it.
 */
package Dialogs;

import Helpers.AppLoaderServerService;
import Helpers.I18N;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import sample.Main;

/**
 * Modal window showing the progress and message of the update loader, which it starts when shown.
 * It closes itself when the update is installed; after a failure its button closes it.
 */
public class LoadingDialog extends Stage {

    public LoadingDialog(AppLoaderServerService appLoaderServerService) {
        initModality(Modality.APPLICATION_MODAL);
        // The window is owned by the main window only when one exists, so the dialog also works
        // before the main window is shown.
        if (Main.getPrimaryStage() != null) initOwner(Main.getPrimaryStage());
        setTitle(I18N.get("update_loading_title", false));

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPrefWidth(360);
        progressBar.progressProperty().bind(appLoaderServerService.progressProperty());
        Label messageLabel = new Label();
        messageLabel.setWrapText(true);
        messageLabel.setPrefWidth(360);
        messageLabel.setMinHeight(Label.USE_PREF_SIZE);
        messageLabel.textProperty().bind(appLoaderServerService.messageProperty());
        Button closeButton = new Button(I18N.get("close", false));
        // The button is enabled only while the loader is not running.
        closeButton.disableProperty().bind(appLoaderServerService.runningProperty());
        closeButton.setOnAction(event -> close());

        VBox root = new VBox(12, progressBar, messageLabel, closeButton);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(20));
        setScene(new Scene(root));

        appLoaderServerService.setOnSucceeded(event -> {
            // A result other than true leaves the window open, so the final message stays
            // readable.
            if (appLoaderServerService.getValue()) close();
        });
        setOnCloseRequest(event -> {
            // Consuming the request blocks closing by the window's frame while the loader runs.
            if (appLoaderServerService.isRunning()) event.consume();
        });
        setOnShown(event -> {
            // Starting only once the window is shown means the bindings are already in place when
            // the loader begins reporting. As a daemon, the thread does not keep the application
            // alive after exit.
            Thread thread = new Thread(appLoaderServerService);
            thread.setDaemon(true);
            thread.start();
        });
    }
}
