/*
 * Both tests run inside onMainWindow and press menu items through open. The first recognizes each
 * screen by its title label or by a node with a known fx:id. The second keeps references to the
 * center VBox and its third child across screen changes. It shows that the catalogue, user list
 * and archive screens reuse one frame, that the archive reuses the user list node, and that an
 * extra label in the title box is gone after switching screens.
 */
package Controllers;

import Controls.NavigationMenuItem;
import Controls.NavigationSlideMenu;

import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static Controllers.MainSceneTestSupport.find;
import static Controllers.MainSceneTestSupport.onMainWindow;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Each menu item opens its screen; the list screens share a frame whose parts MainController swaps.
 */
class NavigationSlideMenuTest {

    @Test
    void eachMenuItemOpensItsScreen(@TempDir Path folder) throws Exception {
        onMainWindow(folder, mainController -> {
            NavigationSlideMenu menu = mainController.getNavigationSlideMenu();
            open(menu.getBaseDirectoryButton());
            assertEquals("CATALOGUE", title(mainController));
            open(menu.getUserDirectoryButton());
            assertEquals("MY PROGRAMS", title(mainController));
            open(menu.getArchiveButton());
            assertEquals("ARCHIVE", title(mainController));
            open(menu.getSdDirectoryButton());
            assertEquals("SD DIRECTORY", title(mainController));
            open(menu.getSettingsButton());
            // Settings and the tutorial have no title checked; a node with a known fx:id
            // identifies each of them instead.
            assertNotNull(find(mainController, "deviceTypeComboBox"));
            open(menu.getTutorialButton());
            assertNotNull(find(mainController, "tutorialPane"));
            open(menu.getEditProgramButton());
            // After the edit-program item is opened, the tutorial pane is gone and the item is
            // disabled again, even though open enabled it.
            assertNull(find(mainController, "tutorialPane"));
            assertTrue(menu.getEditProgramButton().isDisabled());
            open(menu.getStartSceneButton());
            // The start screen is recognized by its search_text_field.
            assertNotNull(find(mainController, "search_text_field"));
        });
    }

    @Test
    void listScreensSwapTheFrameContentAndTrimTheTitleBox(@TempDir Path folder) throws Exception {
        onMainWindow(folder, mainController -> {
            NavigationSlideMenu menu = mainController.getNavigationSlideMenu();
            open(menu.getBaseDirectoryButton());
            VBox rootBox = (VBox) mainController.getMainScene().getCenter();
            // Index 2 of the frame holds the list content, and index 0 holds the title box.
            Node catalogue = rootBox.getChildren().get(2);
            open(menu.getUserDirectoryButton());
            Node userList = rootBox.getChildren().get(2);
            open(menu.getArchiveButton());
            assertSame(rootBox, mainController.getMainScene().getCenter());
            assertEquals(3, rootBox.getChildren().size());
            // The archive keeps the user list node rather than a new one, and the frame still has
            // exactly three children.
            assertSame(userList, rootBox.getChildren().get(2));

            HBox titleBox = (HBox) rootBox.getChildren().get(0);
            Node firstTitleChild = titleBox.getChildren().get(0);
            // Adds a label at the front of the title box; after the switch to the catalogue, the
            // box must again have three children, with the original first child back at index 0.
            titleBox.getChildren().add(0, new Label("extra"));
            open(menu.getBaseDirectoryButton());
            assertEquals(3, titleBox.getChildren().size());
            assertSame(firstTitleChild, titleBox.getChildren().get(0));
            assertSame(catalogue, rootBox.getChildren().get(2));
        });
    }

    private static void open(NavigationMenuItem item) {
        // Menu items can be disabled, such as the edit-program item, and firing a disabled button
        // does nothing, so the item is enabled before its button is fired.
        item.setDisable(false);
        item.getMenuButton().fire();
    }

    private static String title(MainController mainController) {
        // Reads titleLabel through find; on a screen without one, find gives null and this throws.
        return ((Label) find(mainController, "titleLabel")).getText();
    }
}
