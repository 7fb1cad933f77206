/*
 * Holds the shared header of the list screens and hands out its parts through getters, so each
 * screen controller that receives it sets the title, subtitle and search handling itself. It keeps
 * the MainController reference so those controllers can reach MainController through this frame.
 */
package Controllers;

import Helpers.I18N;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * Frame of the list screens: a title box and a search row. MainController puts the shown
 * screen's content below them, as the root box's third child.
 */
public class BaseItemListSceneController implements Initializable {

    @FXML
    private VBox rootBox;
    @FXML
    private HBox titleBox;
    @FXML
    private Label titleLabel;
    @FXML
    private Label titleSeparatorLabel;
    @FXML
    private Label screenSubTitleLabel;
    @FXML
    private TextField searchTextField;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The prompt is bound rather than set once, so it follows later language changes.
        searchTextField.promptTextProperty().bind(I18N.createStringBinding("search", false));
        // The separator shows only while the subtitle is visible and has text, so a screen that
        // hides the subtitle or sets it to an empty text gets no stray separator.
        titleSeparatorLabel.visibleProperty().bind(screenSubTitleLabel.visibleProperty()
                .and(screenSubTitleLabel.textProperty().isNotEmpty()));
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public MainController getMainController() {
        return mainController;
    }

    /**
     * Setting the text fires every listener the screen controllers put on the field, so clearing
     * it also resets their filters.
     */
    public void cleanSearchTextField() {
        searchTextField.setText("");
    }

    public VBox getRootBox() {
        return rootBox;
    }

    public HBox getTitleBox() {
        return titleBox;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Label getScreenSubTitleLabel() {
        return screenSubTitleLabel;
    }

    public TextField getSearchTextField() {
        return searchTextField;
    }
}
