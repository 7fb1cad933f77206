package Controllers;

import Converters.ComPortDevice.ComPortDevice;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Enums.ItemType;

import Helpers.I18N;
import Helpers.SaveLoadItemsService;
import Helpers.StaticHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sample.Main;

/**
 * Controller of user_complex_list_scene.fxml: the complexes of My programs, the archive, the SD
 * directory or the USB device, and the programs of the opened complex, with each screen's buttons.
 * The screen shown (panelType) follows MainController's call order: setTitleText makes it My
 * programs, setComplexList the SD directory, and the archive and USB panel calls their own screen.
 * My programs and the archive are read from MainController's user list on every refresh; the SD
 * and USB lists are the ones handed in. MainController is reached through the base item controller.
 */
public class UserComplexListController {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserComplexListController.class);

    @FXML
    private ListView<BaseItem<?>> itemListView;
    @FXML
    private TextField nameTextField;
    @FXML
    private CheckBox restoreCheckBox;
    @FXML
    private Button openButton, backButton, newComplexButton, renameButton, deleteButton, copyButton, pasteButton,
            toArchiveButton, fromArchiveButton, newProgramButton, editProgramButton, saveToDeviceButton,
            saveSessionButton, updateInDeviceButton, deleteFromDeviceButton, deleteAllFromDeviceButton,
            copyToUserButton, copyToBaseButton;

    private BaseItemListSceneController baseItemController;
    private ItemType panelType = ItemType.UserProgram;
    private List<BaseItem<?>> handedComplexList = new ArrayList<>();
    private ComplexModel selectedComplex;

    @FXML
    private void initialize() {
        itemListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        itemListView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) openAction();
        });
        itemListView.getSelectionModel().selectedItemProperty().addListener((observable, oldItem, item) -> {
            // The menu's edit item works on MainController's selected item.
            if (panelType == ItemType.UserProgram && item != null) {
                getMainController().setSelectedItem(item);
                getMainController().getNavigationSlideMenu().getEditProgramButton().setDisable(false);
            }
        });
        // MainController clears its selected item on the start, settings and tutorial screens, so
        // the menu's edit item is enabled only while this list is shown.
        itemListView.sceneProperty().addListener((observable, oldScene, scene) -> {
            if (scene == null) getMainController().getNavigationSlideMenu().getEditProgramButton().setDisable(true);
        });
        bindText(openButton, "ucl_open");
        bindText(backButton, "ucl_back");
        bindText(newComplexButton, "ucl_new_complex");
        bindText(renameButton, "ucl_rename");
        bindText(deleteButton, "ucl_delete");
        bindText(copyButton, "ucl_copy");
        bindText(pasteButton, "ucl_paste");
        bindText(toArchiveButton, "ucl_to_archive");
        bindText(fromArchiveButton, "ucl_from_archive");
        bindText(newProgramButton, "ucl_new_program");
        bindText(editProgramButton, "ucl_edit_program");
        bindText(saveToDeviceButton, "ucl_save_to_device");
        bindText(restoreCheckBox, "ucl_restore");
        bindText(saveSessionButton, "ucl_save_session");
        bindText(updateInDeviceButton, "ucl_update_in_device");
        bindText(deleteFromDeviceButton, "ucl_delete_from_device");
        bindText(deleteAllFromDeviceButton, "ucl_delete_all_from_device");
        bindText(copyToUserButton, "ucl_copy_to_user");
        bindText(copyToBaseButton, "ucl_copy_to_base");
        nameTextField.promptTextProperty().bind(I18N.createStringBinding("ucl_name_prompt", false));
    }

    private static void bindText(Labeled labeled, String key) {
        labeled.textProperty().bind(I18N.createStringBinding(key, false));
    }

    private MainController getMainController() {
        return baseItemController.getMainController();
    }

    public void setBaseItemController(BaseItemListSceneController baseItemListSceneController) {
        if (baseItemController != baseItemListSceneController) {
            baseItemController = baseItemListSceneController;
            // The search field is shared by the screens, so only a shown list follows it.
            baseItemController.getSearchTextField().textProperty().addListener((observable, oldText, text) -> {
                if (itemListView.getScene() != null) refreshList();
            });
        }
    }

    /**
     * Shows My programs, unless a later call picks another screen.
     */
    public void setTitleText(String title) {
        baseItemController.getTitleLabel().setText(title);
        panelType = ItemType.UserProgram;
    }

    /**
     * Shows the SD directory's list, or the USB device's when setUsbDeviceItemListControlPanel
     * follows.
     */
    public void setComplexList(List<BaseItem<?>> complexList) {
        handedComplexList = new ArrayList<>(complexList);
        panelType = ItemType.SdDirectory;
        refreshList();
    }

    public void setArchiveItemListControlPanel() {
        panelType = ItemType.FromArchive;
        refreshList();
    }

    public void setUsbDeviceItemListControlPanel() {
        panelType = ItemType.UsbDevice;
        refreshList();
    }

    public boolean isSomeComplexSelected() {
        return selectedComplex != null;
    }

    public void setSelectedComplexModel(ComplexModel complexModel) {
        selectedComplex = complexModel;
        refreshList();
    }

    public void backButtonAction() {
        selectedComplex = null;
        refreshList();
    }

    /**
     * Opens the item's complex (a complex opens itself) and selects the item.
     */
    public void setSelectedItem(BaseItem<?> item) {
        if (item instanceof ProgramModel) {
            setSelectedComplexModel((ComplexModel) item.getParentItem());
        } else if (item instanceof ComplexModel) {
            setSelectedComplexModel((ComplexModel) item);
        }
        itemListView.getSelectionModel().clearSelection();
        itemListView.getSelectionModel().select(item);
        itemListView.scrollTo(item);
    }

    /**
     * The complexes saved on the drive folder dir (see SaveLoadItemsService), each keeping its
     * file path. Unreadable files are left out.
     */
    public List<BaseItem<?>> getComplexListFromFile(File dir) {
        List<BaseItem<?>> complexList = new ArrayList<>();
        File[] files = dir.listFiles((folder, name) -> name.endsWith(SaveLoadItemsService.COMPLEX_FILE_EXTENSION));
        if (files == null) return complexList;
        Arrays.sort(files);
        for (File file : files) {
            try {
                ComplexModel complexModel = SaveLoadItemsService.loadComplexFromFile(file);
                StaticHelpers.updateItemsLocale(complexModel);
                complexList.add(complexModel);
            } catch (IOException | NumberFormatException e) {
                LOGGER.error("Unexpected exception", e);
            }
        }
        return complexList;
    }

    /**
     * Rebuilds the shown list (the open complex's programs or the screen's complexes, filtered by
     * the search text), keeps the selection and shows the screen's buttons.
     */
    private void refreshList() {
        List<? extends BaseItem<?>> source;
        if (selectedComplex != null) {
            source = selectedComplex.getChildList();
        } else if (panelType == ItemType.UserProgram || panelType == ItemType.FromArchive) {
            source = getMainController().getUserFullComplexList().stream()
                    .filter(item -> item.getItemType() == panelType)
                    .collect(Collectors.toList());
        } else {
            source = handedComplexList;
        }
        String searchText = baseItemController.getSearchTextField().getText().toLowerCase();
        List<BaseItem<?>> selectedItems = new ArrayList<>(itemListView.getSelectionModel().getSelectedItems());
        itemListView.getItems().setAll(source.stream()
                .filter(item -> item.toString().toLowerCase().contains(searchText))
                .collect(Collectors.toList()));
        selectedItems.stream().filter(itemListView.getItems()::contains)
                .forEach(item -> itemListView.getSelectionModel().select(item));
        itemListView.refresh();

        baseItemController.getScreenSubTitleLabel().setText(selectedComplex == null ? "" : selectedComplex.toString());
        baseItemController.getScreenSubTitleLabel().setVisible(selectedComplex != null);
        updateControlPanel();
    }

    private void updateControlPanel() {
        boolean open = selectedComplex != null;
        boolean user = panelType == ItemType.UserProgram;
        boolean usb = panelType == ItemType.UsbDevice;
        show(openButton, !open);
        show(backButton, open);
        show(nameTextField, user && !open);
        show(newComplexButton, user && !open);
        show(renameButton, user && !open);
        show(toArchiveButton, user && !open);
        show(newProgramButton, user && open);
        show(editProgramButton, user && open);
        show(saveToDeviceButton, user);
        show(restoreCheckBox, user && !open);
        show(deleteButton, user || panelType == ItemType.FromArchive || (usb && open));
        show(pasteButton, user || (usb && open));
        show(fromArchiveButton, panelType == ItemType.FromArchive && !open);
        show(saveSessionButton, usb && open && selectedComplex.isSession());
        show(updateInDeviceButton, usb && open);
        show(deleteFromDeviceButton, usb && !open);
        show(deleteAllFromDeviceButton, usb && !open);
        show(copyToUserButton, usb && !open);
        show(copyToBaseButton, usb && !open);
    }

    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    private List<BaseItem<?>> getSelectedItems() {
        return new ArrayList<>(itemListView.getSelectionModel().getSelectedItems());
    }

    private List<ComplexModel> getSelectedComplexes() {
        return itemListView.getSelectionModel().getSelectedItems().stream()
                .filter(ComplexModel.class::isInstance)
                .map(item -> (ComplexModel) item)
                .collect(Collectors.toList());
    }

    /**
     * A complex opens; a program of My programs opens in the program editor.
     */
    @FXML
    private void openAction() {
        BaseItem<?> item = itemListView.getSelectionModel().getSelectedItem();
        if (item instanceof ComplexModel) {
            loadDevicePrograms((ComplexModel) item);
            setSelectedComplexModel((ComplexModel) item);
        } else if (item instanceof ProgramModel && panelType == ItemType.UserProgram) {
            editProgramAction();
        }
    }

    @FXML
    private void backAction() {
        backButtonAction();
    }

    /**
     * The complex gets the name field's text, or a default name when it is empty.
     */
    @FXML
    private void newComplexAction() {
        String name = nameTextField.getText().trim();
        if (name.isEmpty()) name = I18N.get("ucl_new_complex", false);
        getMainController().addComplexToUserComplexList(new ComplexModel(name, Main.getUserGroupModel()));
        nameTextField.clear();
        refreshList();
    }

    @FXML
    private void renameAction() {
        String name = nameTextField.getText().trim();
        List<ComplexModel> complexes = getSelectedComplexes();
        if (name.isEmpty() || complexes.isEmpty()) return;
        getMainController().updateComplexName(name, complexes.get(0).getId());
        complexes.get(0).updateSearchItem();
        nameTextField.clear();
        refreshList();
    }

    /**
     * On the USB screen only the open complex's list in memory changes; updateInDeviceAction then
     * writes it.
     */
    @FXML
    private void deleteAction() {
        List<BaseItem<?>> items = getSelectedItems();
        if (panelType == ItemType.UsbDevice) {
            selectedComplex.getChildList().removeAll(items);
        } else {
            getMainController().removeItemsFromUserList(items);
            clearMainSelection();
        }
        refreshList();
    }

    /**
     * Items moved or deleted from the shown list are no longer MainController's selection, so they
     * are not reopened on the next visit.
     */
    private void clearMainSelection() {
        getMainController().setSelectedItem(null);
        getMainController().getNavigationSlideMenu().getEditProgramButton().setDisable(true);
    }

    @FXML
    private void copyAction() {
        getSelectedComplexes().forEach(this::loadDevicePrograms);
        getMainController().setItemsToClipboard(getSelectedItems());
    }

    /**
     * Pastes copies of the clipboard's items, so the copied items stay as they are: complexes into
     * My programs, programs into the open complex after the selected program, or at the end when
     * none is selected.
     */
    @FXML
    private void pasteAction() {
        List<BaseItem<?>> clipboard = getMainController().getItemsFromClipboard();
        List<ComplexModel> complexes = clipboard.stream().filter(ComplexModel.class::isInstance)
                .map(item -> SaveLoadItemsService.copyComplex((ComplexModel) item))
                .collect(Collectors.toList());
        List<ProgramModel> programs = clipboard.stream().filter(ProgramModel.class::isInstance)
                .map(item -> SaveLoadItemsService.copyProgram((ProgramModel) item))
                .collect(Collectors.toList());

        if (!complexes.isEmpty() && panelType == ItemType.UserProgram) {
            complexes.forEach(StaticHelpers::updateItemsLocale);
            getMainController().addComplexListToUserComplexList(complexes);
        }
        if (!programs.isEmpty() && selectedComplex != null) {
            BaseItem<?> selected = itemListView.getSelectionModel().getSelectedItem();
            int index = selected instanceof ProgramModel ? selectedComplex.getChildList().indexOf(selected) + 1 : -1;
            programs.forEach(program -> program.setParentItem(selectedComplex));
            if (panelType == ItemType.UsbDevice) {
                selectedComplex.getChildList().addAll(index < 0 ? selectedComplex.getChildList().size() : index, programs);
            } else if (programs.size() == 1) {
                getMainController().addProgramToUserComplexList(index, programs.get(0));
            } else {
                getMainController().addProgramListToUserComplexList(index, programs);
            }
        }
        refreshList();
    }

    @FXML
    private void toArchiveAction() {
        getMainController().changeItemType(new ArrayList<>(getSelectedComplexes()), ItemType.FromArchive);
        clearMainSelection();
        refreshList();
    }

    @FXML
    private void fromArchiveAction() {
        getMainController().changeItemType(new ArrayList<>(getSelectedComplexes()), ItemType.UserProgram);
        clearMainSelection();
        refreshList();
    }

    @FXML
    private void newProgramAction() {
        getMainController().setSelectedItem(selectedComplex);
        getMainController().setCreateNewProgramSceneParent();
    }

    @FXML
    private void editProgramAction() {
        BaseItem<?> item = itemListView.getSelectionModel().getSelectedItem();
        if (!(item instanceof ProgramModel)) return;
        getMainController().setSelectedItem(item);
        getMainController().setCreateNewProgramSceneParent();
    }

    /**
     * An open complex goes to the drive when one is connected; otherwise the open complex or the
     * selected complexes go through saveComplexListToDevice, which wipes the device first when
     * restore is checked.
     */
    @FXML
    private void saveToDeviceAction() {
        if (selectedComplex != null && !getMainController().getZ4ConnectedDeviceAddress().isEmpty()) {
            getMainController().saveComplexToDeviceAction(selectedComplex);
            return;
        }
        List<ComplexModel> complexes = selectedComplex != null ? List.of(selectedComplex) : getSelectedComplexes();
        if (complexes.isEmpty()) return;
        getMainController().saveComplexListToDevice(new ArrayList<>(complexes), restoreCheckBox.isSelected(), false);
    }

    @FXML
    private void saveSessionAction() {
        getMainController().saveProgramListToDeviceSessionAction((byte) selectedComplex.getId(), selectedComplex.getChildList());
    }

    /**
     * A complex read from the drive is written back to its folder; a device complex or session
     * through the serial device.
     */
    @FXML
    private void updateInDeviceAction() {
        if (!selectedComplex.getFilePath().isEmpty()) {
            SaveLoadItemsService.saveComplexToFile(selectedComplex, new File(selectedComplex.getFilePath()).getParent());
            getMainController().getSnackBarService().getInformationSnackBar(
                    I18N.get("selected_complexes_saved_successfully", false, 1));
        } else {
            getMainController().updateComplexModelInDevice(selectedComplex);
        }
    }

    @FXML
    private void deleteFromDeviceAction() {
        List<ComplexModel> complexes = getSelectedComplexes();
        if (complexes.isEmpty()) return;
        getMainController().deleteSelectedComplexesFromDevice(complexes, false);
        handedComplexList.removeAll(complexes);
        refreshList();
    }

    @FXML
    private void deleteAllFromDeviceAction() {
        List<ComplexModel> complexes = handedComplexList.stream().filter(ComplexModel.class::isInstance)
                .map(item -> (ComplexModel) item)
                .collect(Collectors.toList());
        getMainController().deleteSelectedComplexesFromDevice(complexes, true);
        handedComplexList.clear();
        refreshList();
    }

    @FXML
    private void copyToUserAction() {
        List<ComplexModel> copies = getDeviceComplexCopies();
        getMainController().addComplexListToUserComplexList(copies);
        getMainController().getSnackBarService().getInformationSnackBar(I18N.get("ucl_complexes_copied", false, copies.size()));
    }

    @FXML
    private void copyToBaseAction() {
        List<ComplexModel> copies = getDeviceComplexCopies();
        getMainController().addComplexListToMainComplexList(copies);
        getMainController().getSnackBarService().getInformationSnackBar(I18N.get("ucl_complexes_copied", false, copies.size()));
    }

    private List<ComplexModel> getDeviceComplexCopies() {
        List<ComplexModel> copies = new ArrayList<>();
        for (ComplexModel complexModel : getSelectedComplexes()) {
            loadDevicePrograms(complexModel);
            ComplexModel copy = SaveLoadItemsService.copyComplex(complexModel);
            StaticHelpers.updateItemsLocale(copy);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * The device list holds complexes without their programs; they are read when first needed.
     */
    private void loadDevicePrograms(ComplexModel complexModel) {
        ComPortDevice comPortDevice = getMainController().getComPortDevice();
        if (panelType != ItemType.UsbDevice || comPortDevice == null || complexModel.isSession()
                || !complexModel.getFilePath().isEmpty() || !complexModel.getChildList().isEmpty()) {
            return;
        }
        try {
            complexModel.setChildList(comPortDevice.getProgramListByComplexId(complexModel.getId()));
            StaticHelpers.updateItemsLocale(complexModel);
        } catch (Exception e) {
            LOGGER.error("Unexpected exception", e);
            getMainController().getSnackBarService().getWarningSnackBar(e.getMessage());
        }
    }
}
