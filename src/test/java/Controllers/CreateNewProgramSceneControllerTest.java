/*
 * Drives the program editor in the main window built by MainSceneTestSupport, using the press,
 * select and type helpers and the catalogue of UserComplexListControllerTest. One FX-thread block
 * pastes the catalogue's first complex into the user list, opens it, edits and saves its first
 * program, then starts a second edit and cancels it. Afterwards the user list stored on disk is
 * read back and compared with the source program. A loop then sets each device type in the test
 * data folder and collects the channel numbers the editor's table shows.
 */
package Controllers;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Enums.DeviceType;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;
import sample.TestDataFolder;

import static Controllers.MainSceneTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sample.TestDataFolder.readUserList;

/**
 * Editing a program: an edited program is stored in User.db, cancel leaves it as it was, both go
 * back to the open complex; and the channel columns each device type shows.
 */
class CreateNewProgramSceneControllerTest {

    @Test
    @SuppressWarnings("unchecked")
    void editSavesCancelKeepsAndBothReturnToTheComplex(@TempDir Path folder) throws Exception {
        // The other test class holds the UI helpers; setting its mc field to the loaded controller
        // makes those helpers act on this window.
        UserComplexListControllerTest ui = new UserComplexListControllerTest();
        ui.mc = MainSceneTestSupport.load(folder);
        try {
            ComplexModel catalogue = ui.catalogue();
            ProgramModel source = catalogue.getChildList().get(0);
            fx(() -> {
                // Putting the catalogue complex on the clipboard and pressing paste in the user
                // directory copies it there; the select and open pair that follows enters that
                // complex, so the list shows its programs.
                ui.mc.setItemsToClipboard(List.of(catalogue));
                ui.mc.setUserDirectory();
                ui.press("pasteButton");
                ui.select(ui.list().getItems().get(0));
                ui.press("openButton");
                ui.select(ui.list().getItems().get(0));
                ui.press("editProgramButton");
                ui.type("programNameTextField", "Edited");
                TableView<FrequencyModel> table = (TableView<FrequencyModel>) ui.node("frequencyTableView");
                table.getSelectionModel().select(0);
                // Removing the selected first row drops the program's first frequency, which is
                // why the stored values are later compared from index 1 on.
                ui.press("removeRowButton");
                ui.press("saveButton");
                assertEquals("Edited", ui.list().getItems().get(0).getName());

                ui.select(ui.list().getItems().get(0));
                ui.press("editProgramButton");
                ui.type("programNameTextField", "Dropped");
                ui.press("addRowButton");
                // Cancel comes after both a rename and an added row; neither may stay, and the
                // complex must still be selected, so cancel also goes back to the open complex.
                ui.press("cancelButton");
                assertTrue(ui.mc.getUserComplexListController().isSomeComplexSelected());
                assertEquals("Edited", ui.list().getItems().get(0).getName());
                return null;
            });
            // Runs after the FX block and reads User.db, so it checks what was saved to disk
            // rather than the list on screen.
            BaseItem<?> stored = readUserList().get(0).getChildList().get(0);
            assertEquals("Edited", stored.getName());
            // If the source program's values are a, b, c, the stored program must give b, c.
            assertEquals(UserComplexListControllerTest.values(source).subList(1, source.getChildList().size()),
                    UserComplexListControllerTest.values(stored));

            // Each string lists the distinct channel digits of the visible headers, in column
            // order: "23" for PARTNER_CT, "12" for SWEEPER_CT and "123" for SWEEPER_CT_4.
            List<String> expected = List.of("23", "12", "123");
            List<DeviceType> types = List.of(DeviceType.PARTNER_CT, DeviceType.SWEEPER_CT, DeviceType.SWEEPER_CT_4);
            for (int i = 0; i < types.size(); i++) {
                TestDataFolder.set("deviceType", types.get(i));
                String channels = fx(() -> {
                    ui.select(ui.list().getItems().get(0));
                    ui.press("editProgramButton");
                    TableView<FrequencyModel> table = (TableView<FrequencyModel>) ui.node("frequencyTableView");
                    String texts = table.getVisibleLeafColumns().stream().map(TableColumn::getText)
                            .filter(text -> text.startsWith("Channel")).map(text -> text.substring(8, 9)).distinct().collect(Collectors.joining());
                    ui.press("cancelButton");
                    return texts;
                });
                assertEquals(expected.get(i), channels);
            }
        } finally {
            // SWEEPER_CT is put back whether or not the test passes, so the next test starts from
            // that device type.
            TestDataFolder.set("deviceType", DeviceType.SWEEPER_CT);
            MainSceneTestSupport.close(ui.mc);
        }
    }
}
