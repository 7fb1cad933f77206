/*
 * Tests the start screen's search through the loaded main window. Text typed into
 * search_text_field fills search_result_listView, and pressing Enter on a selected result switches
 * to the catalogue screen with that result's group and item selected. The second test adds user
 * complexes, moves one of them to the archive, and checks three things: matching ignores case, a
 * name also matches the items below it, and results are ordered by item type rather than by the
 * order they were added.
 */
package Controllers;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;

import Enums.ItemType;

import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;

import static Controllers.MainSceneTestSupport.find;
import static Controllers.MainSceneTestSupport.names;
import static Controllers.MainSceneTestSupport.onMainWindow;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The start screen's search, and opening a result in its own screen.
 */
class StartMenuSceneControllerTest {

    @Test
    void typedNameListsCatalogueProgramAndChoosingOpensIt(@TempDir Path folder) throws Exception {
        onMainWindow(folder, mainController -> {
            ListView<BaseItem<?>> results = find(mainController, "search_result_listView");
            ((TextField) find(mainController, "search_text_field")).setText("kne");
            assertEquals(List.of("Knee"), names(results));
            results.getSelectionModel().select(0);
            // A KEY_PRESSED Enter event fired at the list opens the selected result, as the
            // keyboard does.
            Event.fireEvent(results, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));

            ListView<BaseItem<?>> groups = find(mainController, "group_listView");
            ListView<BaseItem<?>> items = find(mainController, "item_listView");
            // Opening the result selects its group and lists that group's items with the result
            // selected, and the subtitle shows the path as group / subgroup.
            assertEquals("Musculoskeletal system", groups.getSelectionModel().getSelectedItem().getLocaleName());
            assertEquals(List.of("Elbow", "Knee", "Shoulder"), names(items));
            assertEquals("Knee", items.getSelectionModel().getSelectedItem().getLocaleName());
            assertEquals("Musculoskeletal system / Joints", ((Label) find(mainController, "screenSubTitleLabel")).getText());
        });
    }

    @Test
    void searchMatchesPathsIgnoringCaseAndListsByItemType(@TempDir Path folder) throws Exception {
        onMainWindow(folder, mainController -> {
            // The complex is created under the user group and then turned into an archived item,
            // so the search meets three item types.
            ComplexModel archived = new ComplexModel("Knee archive", Main.getUserGroupModel());
            mainController.addComplexToUserComplexList(archived);
            mainController.changeItemType(List.of(archived), ItemType.FromArchive);
            mainController.addComplexToUserComplexList(new ComplexModel("Knee care", Main.getUserGroupModel()));

            TextField searchField = find(mainController, "search_text_field");
            ListView<BaseItem<?>> results = find(mainController, "search_result_listView");
            searchField.setText("KNEE");
            // "Knee archive" was added before "Knee care" but is listed last: the catalogue item
            // comes first, then the user complex, then the archived one.
            assertEquals(List.of("Knee", "Knee care", "Knee archive"), names(results));
            searchField.setText("joints");
            // "joints" matches the Joints group itself and, through their path, every item inside
            // it, listed after the group.
            assertEquals(List.of("Joints", "Elbow", "Knee", "Shoulder"), names(results));
            searchField.setText("");
            // Empty text clears the results instead of listing everything.
            assertTrue(results.getItems().isEmpty());
        });
    }
}
