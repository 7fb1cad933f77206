/*
 * Opens the catalogue from the navigation menu and works its controls directly inside one
 * onMainWindow body on the FX thread. The body covers the group list, a double click into a
 * complex, a program's frequencies, the search filter, copying to the clipboard, going back and
 * switching groups. The names checked come from the catalogue database exported into the temp
 * folder under the en_US locale.
 */
package Controllers;

import Data.Models.BaseItem;
import Data.Models.FrequencyModel;

import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static Controllers.MainSceneTestSupport.find;
import static Controllers.MainSceneTestSupport.names;
import static Controllers.MainSceneTestSupport.onMainWindow;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The catalogue, and copying from it.
 */
class MainBaseProgramsListSceneControllerTest {

    @Test
    void catalogueShowsGroupsComplexesProgramsAndFrequencies(@TempDir Path folder) throws Exception {
        onMainWindow(folder, mainController -> {
            mainController.getNavigationSlideMenu().getBaseDirectoryButton().getMenuButton().fire();
            ListView<BaseItem<?>> groups = find(mainController, "group_listView");
            ListView<BaseItem<?>> items = find(mainController, "item_listView");
            TableView<FrequencyModel> frequencies = find(mainController, "frequency_tableView");

            // all but the SD group; the first one open
            List<BaseItem<?>> dataBase = mainController.getDataBaseItemList();
            // The last entry of the database list is the SD group, which the group list leaves
            // out.
            assertEquals(dataBase.subList(0, dataBase.size() - 1), groups.getItems());
            assertSame(dataBase.get(0), groups.getSelectionModel().getSelectedItem());
            assertEquals(List.of("Cold prevention", "Immune support"), names(items));

            items.getSelectionModel().select(0);
            // A primary-button click with a click count of 2 opens the selected complex "Cold
            // prevention", and the item list is replaced by its programs.
            Event.fireEvent(items, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            assertEquals(List.of("Nose", "Throat", "Upper airways"), names(items));
            items.getSelectionModel().clearAndSelect(0);
            List<?> noseFrequencies = items.getItems().get(0).getChildList();
            assertEquals(noseFrequencies, frequencies.getItems());
            // Column 1 shows each frequency's value.
            assertEquals(frequencies.getItems().get(0).getValue(), frequencies.getColumns().get(1).getCellData(0));

            TextField search = find(mainController, "searchTextField");
            // Uppercase "TH" still finds "Throat", so the filter ignores case.
            search.setText("TH");
            assertEquals(List.of("Throat"), names(items));
            // Clearing the search restores the full program list before the copy.
            search.setText("");

            items.getSelectionModel().selectIndices(0, 1);
            ((Button) find(mainController, "copyButton")).fire();
            // The clipboard holds the two selected items in list order.
            assertEquals(items.getItems().subList(0, 2), mainController.getItemsFromClipboard());

            ((Button) find(mainController, "backButton")).fire();
            assertEquals("Cold prevention", items.getSelectionModel().getSelectedItem().getLocaleName());
            groups.getSelectionModel().select(1);
            assertTrue(names(items).contains("Joints"));
            // Switching to another group empties the frequency table.
            assertTrue(frequencies.getItems().isEmpty());
        });
    }
}
