/*
 * Drives the three catalogue panes from two fields, openedGroup and openedComplex. Opening a group
 * fills shownItems with its complexes, opening a complex replaces them with its programs, and back
 * reopens the group and reselects the complex. The middle list shows shownItems through
 * filteredItems, whose predicate is set by the shared search field. The group list is filled
 * through setMainBaseItemObservableList. The subtitle stays unset until
 * setBaseItemListSceneController attaches the frame, and the copy action reaches MainController
 * only through that frame.
 */
package Controllers;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Helpers.I18N;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.util.Callback;

/**
 * The catalogue: its groups on the left; the open group's complexes, or the open complex's
 * programs, in the middle; the chosen program's frequencies on the right. A complex opens on a
 * double click or Enter.
 */
public class MainBaseProgramsListSceneController implements Initializable {

    @FXML
    private ListView<BaseItem<?>> group_listView;
    @FXML
    private ListView<BaseItem<?>> item_listView;
    @FXML
    private TableView<FrequencyModel> frequency_tableView;
    @FXML
    private TableColumn<FrequencyModel, String> orderColumn;
    @FXML
    private TableColumn<FrequencyModel, String> valueColumn;
    @FXML
    private TableColumn<FrequencyModel, String> firstChannelColumn;
    @FXML
    private TableColumn<FrequencyModel, String> secondChannelColumn;
    @FXML
    private TableColumn<FrequencyModel, String> thirdChannelColumn;
    @FXML
    private TableColumn<FrequencyModel, String> pauseColumn;
    @FXML
    private Label groupsLabel;
    @FXML
    private Button backButton;
    @FXML
    private Button copyButton;

    /**
     * The middle pane's backing list; it is always replaced as a whole with setAll.
     */
    private final ObservableList<BaseItem<?>> shownItems = FXCollections.observableArrayList();
    /**
     * The predicate belongs to the FilteredList, not to the items, so it still applies after
     * shownItems is replaced by another group or complex.
     */
    private final FilteredList<BaseItem<?>> filteredItems = new FilteredList<>(shownItems);
    private BaseItemListSceneController baseItemListSceneController;
    private BaseItem<?> openedGroup;
    /**
     * Null while a group's complexes are shown; set only while a complex's programs are shown.
     */
    private ComplexModel openedComplex;
    /**
     * Becomes true once the group list is filled, so callers can tell whether it still needs
     * loading.
     */
    private boolean mainBaseListInitialize = false;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        groupsLabel.textProperty().bind(I18N.createStringBinding("groups", true));
        backButton.textProperty().bind(I18N.createStringBinding("back", false));
        copyButton.textProperty().bind(I18N.createStringBinding("copy", false));
        Label placeholder = new Label();
        placeholder.textProperty().bind(I18N.createStringBinding("choose_program", false));
        frequency_tableView.setPlaceholder(placeholder);
        setColumn(orderColumn, "number", item -> String.valueOf(item.getOrderNumber()));
        setColumn(valueColumn, "frequency", FrequencyModel::getValue);
        // Channel cells join value and duration; for example, value 10 and duration 5 shows as "10
        // / 5".
        setColumn(firstChannelColumn, "channel_1",
                item -> item.getFirstChannelValue() + " / " + item.getFirstChannelDuration());
        setColumn(secondChannelColumn, "channel_2",
                item -> item.getSecondChannelValue() + " / " + item.getSecondChannelDuration());
        setColumn(thirdChannelColumn, "channel_3",
                item -> item.getThirdChannelValue() + " / " + item.getThirdChannelDuration());
        setColumn(pauseColumn, "pause", item -> String.valueOf(item.getPauseValue()));

        item_listView.setItems(filteredItems);
        // Multiple selection lets one copy take several complexes or programs.
        item_listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        group_listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // clickItemEvent sets openedGroup before it selects the group. When that selection
            // fires this listener, newValue equals openedGroup and the group is not opened a
            // second time.
            if (newValue != null && newValue != openedGroup) {
                clickItemEvent(newValue);
            }
        });
        item_listView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            // Every selection change clears the table first, so a complex or an empty selection
            // leaves it empty with the placeholder shown.
            frequency_tableView.getItems().clear();
            if (newValue instanceof ProgramModel) {
                frequency_tableView.getItems().setAll(((ProgramModel) newValue).getChildList());
            }
        });
        item_listView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                openSelectedComplex();
            }
        });
        item_listView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                openSelectedComplex();
            }
        });
        copyButton.disableProperty().bind(item_listView.getSelectionModel().selectedItemProperty().isNull());
        // Back stays disabled until a complex is open; clickItemEvent disables it again.
        backButton.setDisable(true);
        backButton.setOnAction(event -> {
            // The complex is kept first because clickItemEvent clears openedComplex. Reselecting
            // and scrolling to it puts the user back on the complex they left.
            BaseItem<?> complex = openedComplex;
            clickItemEvent(openedGroup);
            item_listView.getSelectionModel().select(complex);
            item_listView.scrollTo(complex);
        });
        copyButton.setOnAction(event -> copySelectedItems());
    }

    private void setColumn(TableColumn<FrequencyModel, String> column, String textKey,
                           Callback<FrequencyModel, String> valueFactory) {
        column.textProperty().bind(I18N.createStringBinding(textKey, false));
        column.setCellValueFactory(cell -> new ReadOnlyStringWrapper(valueFactory.call(cell.getValue())));
    }

    public ListView<BaseItem<?>> getGroup_listView() {
        return group_listView;
    }

    public void setMainBaseItemObservableList(List<BaseItem<?>> groupList) {
        group_listView.getItems().setAll(groupList);
        mainBaseListInitialize = true;
    }

    public boolean isMainBaseListInitialize() {
        return mainBaseListInitialize;
    }

    /**
     * Takes the frame over: the catalogue title, the path as subtitle, and the search field
     * filtering the middle list by shown name.
     */
    public void setBaseItemListSceneController(BaseItemListSceneController baseItemListSceneController) {
        if (this.baseItemListSceneController == null) {
            // Both sides are lower-cased, so the text "Alp" keeps an item shown as "alpha". Null
            // or empty text shows every item.
            baseItemListSceneController.getSearchTextField().textProperty().addListener((observable, oldValue, newValue) ->
                    filteredItems.setPredicate(item -> newValue == null || newValue.isEmpty()
                            || item.getLocaleName().toLowerCase().contains(newValue.toLowerCase())));
        }
        this.baseItemListSceneController = baseItemListSceneController;
        baseItemListSceneController.getTitleLabel().setText(I18N.get("base_directory", true));
        // The subtitle is made visible here because other screens can hide the shared label.
        baseItemListSceneController.getScreenSubTitleLabel().setVisible(true);
        updateSubTitle();
    }

    /**
     * Opens a group: its complexes fill the middle list.
     */
    public void clickItemEvent(BaseItem<?> group) {
        // openedGroup is set before the selection so the group list listener recognises the group
        // and does not reopen it.
        openedGroup = group;
        openedComplex = null;
        group_listView.getSelectionModel().select(group);
        // Any filter already set on filteredItems applies at once to the new complexes.
        shownItems.setAll(group.getChildList());
        backButton.setDisable(true);
        updateSubTitle();
    }

    private void openComplex(ComplexModel complex) {
        openedComplex = complex;
        shownItems.setAll(complex.getChildList());
        backButton.setDisable(false);
        updateSubTitle();
    }

    private void openSelectedComplex() {
        BaseItem<?> selected = item_listView.getSelectionModel().getSelectedItem();
        if (selected instanceof ComplexModel) {
            openComplex((ComplexModel) selected);
        }
    }

    /**
     * Shows a complex or program found by the search: opens the group and complex holding it and
     * selects it.
     */
    public void searchClickItemEvent(BaseItem<?> item) {
        // A found program's complex is its parent, and a found complex stands for itself. In both
        // cases the group is that complex's parent.
        BaseItem<?> complex = item instanceof ProgramModel ? item.getParentItem() : item;
        if (baseItemListSceneController != null) {
            // Clearing the search first resets the filter, so the found item is in the filtered
            // list when it is selected.
            baseItemListSceneController.cleanSearchTextField();
        }
        clickItemEvent(complex.getParentItem());
        if (item instanceof ProgramModel) {
            openComplex((ComplexModel) complex);
        }
        // Clearing first drops any earlier multiple selection, so only the found item stays
        // selected.
        item_listView.getSelectionModel().clearSelection();
        item_listView.getSelectionModel().select(item);
        item_listView.scrollTo(item);
    }

    private void copySelectedItems() {
        // The selection is copied, so later selection changes don't alter what went to the
        // clipboard; the snackbar count is the size of that copy.
        List<BaseItem<?>> selectedItems = new ArrayList<>(item_listView.getSelectionModel().getSelectedItems());
        MainController mainController = baseItemListSceneController.getMainController();
        mainController.setItemsToClipboard(selectedItems);
        mainController.getSnackBarService().getInformationSnackBar(I18N.get("items_copied", false, selectedItems.size()));
    }

    private void updateSubTitle() {
        // Nothing is written before the frame is attached or a group has been opened.
        if (baseItemListSceneController == null || openedGroup == null) {
            return;
        }
        // Example: group "A" with complex "B" open gives "A / B"; with no complex open, just "A".
        String path = openedGroup.getLocaleName();
        if (openedComplex != null) {
            path = path + " / " + openedComplex.getLocaleName();
        }
        baseItemListSceneController.getScreenSubTitleLabel().setText(path);
    }
}
