package Controllers;

import Helpers.I18N;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Tutorial screen. Each label of the text box names its bundle key in userData, so the text
 * follows the language.
 */
public class TutorialSceneController implements Initializable {

    @FXML
    private VBox tutorialTextBox;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        for (Node node : tutorialTextBox.getChildren()) {
            Label label = (Label) node;
            String key = (String) label.getUserData();
            label.textProperty().bind(I18N.createStringBinding(key, key.equals("tutorial")));
        }
    }
}
