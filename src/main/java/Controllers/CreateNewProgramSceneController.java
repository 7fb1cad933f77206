/*
 * Loads a program into an editable frequency table, lets rows be added, removed and edited, and on
 * save writes the name, pause and renumbered rows back into the program. setCurrentProgram must
 * run before saveAction, which reads currentProgram. checkSoftwareChannelsType relies on
 * initialize having built the columns it hides. The cancel task runs after every save as well as
 * on cancel, so it decides where the editor leads next.
 */
package Controllers;

import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Enums.DeviceType;

import Helpers.I18N;
import Helpers.SaveLoadItemsService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.StringConverter;
import javafx.util.converter.DefaultStringConverter;
import javafx.util.converter.IntegerStringConverter;

import sample.Main;

/**
 * Controller of create_new_program_scene.fxml: the program editor. It edits copies of the
 * program's frequency rows, so cancel leaves the program as it was. Save stores a new program
 * (id -1) in its complex through MainController and an edited one in User.db, then runs the cancel
 * task, which goes back where the editor was opened from.
 * Channel columns follow Main.getDeviceType(): PARTNER_CT has no channel 1, SWEEPER_CT has
 * channels 1 and 2, SWEEPER_CT_2 and SWEEPER_CT_4 have all three.
 */
public class CreateNewProgramSceneController {

    @FXML
    private Label nameLabel, pauseLabel;
    @FXML
    private TextField programNameTextField, programPauseTextField;
    @FXML
    private TableView<FrequencyModel> frequencyTableView;
    @FXML
    private Button addRowButton, removeRowButton, saveButton, cancelButton;

    /**
     * These columns are kept so checkSoftwareChannelsType can hide them by device type; every
     * other column is always shown.
     */
    private TableColumn<FrequencyModel, ?> firstChannelValueColumn, firstChannelDurationColumn,
            thirdChannelValueColumn, thirdChannelDurationColumn, outputTypeThirdChannelColumn;

    private MainController mainController;
    /**
     * When this is null, neither save nor cancel leaves the editor.
     */
    private Runnable cancelButtonTask;
    /**
     * The program under edit; it changes only in saveAction, since the table holds copies of its
     * rows.
     */
    private ProgramModel currentProgram;

    @FXML
    private void initialize() {
        nameLabel.textProperty().bind(I18N.createStringBinding("cnp_name", false));
        pauseLabel.textProperty().bind(I18N.createStringBinding("cnp_program_pause", false));
        addRowButton.textProperty().bind(I18N.createStringBinding("cnp_add_row", false));
        removeRowButton.textProperty().bind(I18N.createStringBinding("cnp_remove_row", false));
        saveButton.textProperty().bind(I18N.createStringBinding("cnp_save", false));
        cancelButton.textProperty().bind(I18N.createStringBinding("cnp_cancel", false));

        // The two converters are shared by all columns: value columns keep the cell text as it is,
        // and the others parse it as an integer.
        DefaultStringConverter text = new DefaultStringConverter();
        IntegerStringConverter number = new IntegerStringConverter();
        // Columns are appended in call order, which is the left-to-right order of the table.
        addColumn("cnp_frequency", text, FrequencyModel::getValue, FrequencyModel::setValue);
        firstChannelValueColumn = addColumn("cnp_channel1_value", text,
                FrequencyModel::getFirstChannelValue, FrequencyModel::setFirstChannelValue);
        firstChannelDurationColumn = addColumn("cnp_channel1_duration", number,
                FrequencyModel::getFirstChannelDuration, FrequencyModel::setFirstChannelDuration);
        addColumn("cnp_channel2_value", text, FrequencyModel::getSecondChannelValue, FrequencyModel::setSecondChannelValue);
        addColumn("cnp_channel2_duration", number,
                FrequencyModel::getSecondChannelDuration, FrequencyModel::setSecondChannelDuration);
        addColumn("cnp_channel2_output", number,
                FrequencyModel::getOutputTypeSecondChannelValue, FrequencyModel::setOutputTypeSecondChannelValue);
        thirdChannelValueColumn = addColumn("cnp_channel3_value", text,
                FrequencyModel::getThirdChannelValue, FrequencyModel::setThirdChannelValue);
        thirdChannelDurationColumn = addColumn("cnp_channel3_duration", number,
                FrequencyModel::getThirdChannelDuration, FrequencyModel::setThirdChannelDuration);
        outputTypeThirdChannelColumn = addColumn("cnp_channel3_output", number,
                FrequencyModel::getOutputTypeThirdChannelValue, FrequencyModel::setOutputTypeThirdChannelValue);
        addColumn("cnp_polarity", number, FrequencyModel::getPolarityValue, FrequencyModel::setPolarityValue);
        addColumn("cnp_pause", number, FrequencyModel::getPauseValue, FrequencyModel::setPauseValue);
    }

    /**
     * An editable text column; an edit is written into the row's frequency when committed.
     */
    private <T> TableColumn<FrequencyModel, T> addColumn(String key, StringConverter<T> converter,
                                                         Function<FrequencyModel, T> getter,
                                                         BiConsumer<FrequencyModel, T> setter) {
        TableColumn<FrequencyModel, T> column = new TableColumn<>();
        column.textProperty().bind(I18N.createStringBinding(key, false));
        // The cell value is a new property built from the getter, so the column only reads the
        // row; changes reach the row only through the commit handler below.
        column.setCellValueFactory(data -> new SimpleObjectProperty<>(getter.apply(data.getValue())));
        // Each cell shows the converter's text and turns edited text back into T through the same
        // converter.
        column.setCellFactory(TextFieldTableCell.forTableColumn(converter));
        // Without this handler a committed edit would be shown but never stored in the
        // FrequencyModel, because the cell's property is detached from it.
        column.setOnEditCommit(event -> setter.accept(event.getRowValue(), event.getNewValue()));
        frequencyTableView.getColumns().add(column);
        return column;
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public void setCancelButtonTask(Runnable cancelButtonTask) {
        this.cancelButtonTask = cancelButtonTask;
    }

    /**
     * Shows the program's displayed name and pause and loads copies of its rows. Edits, additions
     * and removals stay off the program until saveAction.
     */
    public void setCurrentProgram(ProgramModel programModel) {
        currentProgram = programModel;
        programNameTextField.setText(programModel.toString());
        programPauseTextField.setText(String.valueOf(programModel.getPauseValue()));
        // setAll replaces any rows left over from an earlier program.
        frequencyTableView.getItems().setAll(programModel.getChildList().stream()
                .map(SaveLoadItemsService::copyFrequency)
                .collect(Collectors.toList()));
    }

    /**
     * Example: PARTNER_CT hides the channel 1 value and duration columns and shows channel 3.
     * SWEEPER_CT shows channel 1 and hides the channel 3 value, duration and output columns. Any
     * other type shows both.
     */
    public void checkSoftwareChannelsType() {
        DeviceType deviceType = Main.getDeviceType();
        boolean firstChannel = deviceType != DeviceType.PARTNER_CT;
        boolean thirdChannel = deviceType != DeviceType.SWEEPER_CT;
        firstChannelValueColumn.setVisible(firstChannel);
        firstChannelDurationColumn.setVisible(firstChannel);
        thirdChannelValueColumn.setVisible(thirdChannel);
        thirdChannelDurationColumn.setVisible(thirdChannel);
        outputTypeThirdChannelColumn.setVisible(thirdChannel);
    }

    /**
     * A new row after the selected one, or at the end.
     */
    @FXML
    private void addRowAction() {
        // The index is -1 when nothing is selected, which sends the row to the end. With index 2
        // selected, the new row goes to index 3.
        int index = frequencyTableView.getSelectionModel().getSelectedIndex();
        frequencyTableView.getItems().add(index < 0 ? frequencyTableView.getItems().size() : index + 1, new FrequencyModel());
    }

    @FXML
    private void removeRowAction() {
        // The selection is copied first, because removing items changes the live selected-items
        // list while removeAll is still reading it.
        frequencyTableView.getItems().removeAll(new ArrayList<>(frequencyTableView.getSelectionModel().getSelectedItems()));
    }

    /**
     * A name left as shown keeps the stored name, so a catalogue name stays a translatable key.
     */
    @FXML
    private void saveAction() {
        String name = programNameTextField.getText().trim();
        if (!name.equals(currentProgram.toString())) {
            currentProgram.setName(name);
            currentProgram.setLocaleName(name);
        }
        // Empty or non-numeric pause text makes parseInt throw NumberFormatException, so the save
        // stops here and the editor stays open.
        currentProgram.setPauseValue(Integer.parseInt(programPauseTextField.getText().trim()));
        List<FrequencyModel> frequencies = new ArrayList<>(frequencyTableView.getItems());
        // Order numbers restart at 1 in table order, so three rows become 1, 2 and 3 whatever
        // numbers they had before.
        for (int i = 0; i < frequencies.size(); i++) {
            frequencies.get(i).setOrderNumber(i + 1);
        }
        // The program's rows are cleared and refilled with the edited copies, not merged with
        // them.
        currentProgram.getChildList().clear();
        currentProgram.addChildList(frequencies);
        // A program with no item type of its own takes its parent's type.
        if (currentProgram.getItemType() == null && currentProgram.getParentItem() != null) {
            currentProgram.setItemType(currentProgram.getParentItem().getItemType());
        }
        // Id -1 marks a program not stored yet. It goes into its complex with index -1, the same
        // value pasteAction passes when no program is selected.
        if (currentProgram.getId() == -1) {
            mainController.addProgramToUserComplexList(-1, currentProgram);
        } else {
            // An existing program is updated in User.db. Its parent's search entry is then
            // refreshed, since the name may have changed.
            Main.getUserProgramService().updateProgramModel(List.of(currentProgram));
            if (currentProgram.getParentItem() != null) currentProgram.getParentItem().updateSearchItem();
        }
        cancelAction();
    }

    @FXML
    private void cancelAction() {
        if (cancelButtonTask != null) cancelButtonTask.run();
    }
}
