/*
 * Drives the custom title bar. On FXML load it shows the device type as the title, and minimize
 * iconifies the stage that holds the top panel. Close is handed to MainController, so
 * setMainController must be called before the close button can work.
 */
package Controllers;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import sample.Main;

/**
 * Title bar of the borderless window on Windows: the device type as title, minimize and close.
 */
public class WindowsTopPanelController implements Initializable {

    @FXML
    private HBox topPanel;
    @FXML
    private Label titleLabel;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        titleLabel.setText(Main.getDeviceType().toString());
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    /**
     * May be called from the device polling thread.
     */
    public void updateTitle(String title) {
        // Labels may only change on the JavaFX application thread. From any other thread the
        // update is queued with runLater, so the title changes a little later.
        if (Platform.isFxApplicationThread()) {
            titleLabel.setText(title);
        } else {
            Platform.runLater(() -> titleLabel.setText(title));
        }
    }

    @FXML
    private void minimizeAction() {
        ((Stage) topPanel.getScene().getWindow()).setIconified(true);
    }

    @FXML
    private void closeAction() {
        mainController.closeApplication();
    }
}
