/*
 * Turns each change of the search text into a new result list from
 * MainController.searchForFullBaseItems and shows each result as its location name and search
 * path. Choosing a result passes the item's type and the item to MainController.setSceneByItem.
 * setMainController must be called before the first non-empty search or choice, since both use it.
 */
package Controllers;

import Data.Models.BaseItem;

import Enums.ItemType;

import Helpers.I18N;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Start screen: a search over the catalogue and the user's items. Each result shows where it
 * lives and its path; choosing one (click or Enter) opens it in its own screen.
 */
public class StartMenuSceneController implements Initializable {

    @FXML
    private Label startTitleLabel;
    @FXML
    private Label startMessageLabel;
    @FXML
    private TextField search_text_field;
    @FXML
    private ListView<BaseItem<?>> search_result_listView;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        startTitleLabel.textProperty().bind(I18N.createStringBinding("start_title", true));
        startMessageLabel.textProperty().bind(I18N.createStringBinding("start_message", false));
        search_text_field.promptTextProperty().bind(I18N.createStringBinding("search", false));
        // Empty text clears the results without searching; any other text replaces them with a new
        // search.
        search_text_field.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == null || newValue.isEmpty()) {
                search_result_listView.getItems().clear();
            } else {
                search_result_listView.getItems().setAll(mainController.searchForFullBaseItems(newValue, true));
            }
        });
        // Cells are reused, so empty cells get null text and show nothing. Example: a program of
        // My programs shows as the my_programs text, then ":  ", then its search path.
        search_result_listView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(BaseItem<?> item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? null
                        : getItemTypeName(item.getItemType()) + ":  " + item.getItemSearchPathProperty());
            }
        });
        // Any click, single or double, opens the current selection.
        search_result_listView.setOnMouseClicked(event -> chooseSelectedItem());
        search_result_listView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                chooseSelectedItem();
            }
        });
    }

    /**
     * Maps a location type to its translated name. Every type not listed here falls back to the
     * base directory text.
     */
    private static String getItemTypeName(ItemType itemType) {
        switch (itemType) {
            case SdDirectory:
                return I18N.get("SD_directory", false);
            case UserProgram:
                return I18N.get("my_programs", false);
            case FromArchive:
                return I18N.get("archive", false);
            case UsbDevice:
                return I18N.get("usb_device", false);
            default:
                return I18N.get("base_directory", false);
        }
    }

    private void chooseSelectedItem() {
        BaseItem<?> item = search_result_listView.getSelectionModel().getSelectedItem();
        // With nothing selected, a click or Enter does nothing.
        if (item != null) {
            mainController.setSceneByItem(item.getItemType(), item);
        }
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public TextField getSearch_text_field() {
        return search_text_field;
    }
}
