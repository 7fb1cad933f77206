package Dialogs;

import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Modal spinning indicator shown while a worker thread runs. The worker ends it with close()
 * through Platform.runLater; closing a dialog that is not showing does nothing, and showing one
 * that is already showing returns at once.
 */
public class ProgressIndicatorDialog {

    private final Stage stage = new Stage(StageStyle.TRANSPARENT);

    public ProgressIndicatorDialog() {
        StackPane root = new StackPane(new ProgressIndicator());
        root.getStyleClass().add("progress_indicator_dialog");
        root.setStyle("-fx-background-color: transparent;");
        Scene scene = new Scene(root, 120, 120, Color.TRANSPARENT);
        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
    }

    public void showAndWait() {
        if (!stage.isShowing()) {
            stage.showAndWait();
        }
    }

    public void close() {
        stage.close();
    }
}
