/*
 * Each test loads the main window over a new temp folder and drives the user complex screens by
 * firing controls found by fx id in the centre of the main scene. It then reads User.db with
 * readUserList, which is what a restart loads, to check the screens' changes were stored. The
 * helpers node, press, type and select act on whatever screen is shown at the moment of the call,
 * so the order of presses decides which control an id reaches. Device tests use either a folder
 * named by the drive.folder property or a socat pseudo-terminal pair with SerialDeviceStandIn on
 * the far end.
 */
package Controllers;

import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;

import Converters.ComPortDevice.ComPortDevice;

import DeviceStandIn.SerialDeviceStandIn;

import Enums.ItemType;

import com.fazecast.jSerialComm.SerialPort;

import java.lang.reflect.Field;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static Controllers.MainSceneTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sample.TestDataFolder.readUserList;

/**
 * My programs, copy and paste, programs, archive, SD directory and the USB device screen through
 * the loaded main window, read back as a restart reads User.db.
 */
class UserComplexListControllerTest {
    @TempDir
    Path folder;
    /**
     * Loaded in setUp and closed in tearDown, so no test sees another test's window or data.
     */
    MainController mc;

    @BeforeEach
    void setUp() throws Exception {
        mc = MainSceneTestSupport.load(folder);
    }

    @AfterEach
    void tearDown() throws Exception {
        // The drive test sets this property; it is cleared here so that it does not reach later
        // tests in the same JVM.
        System.clearProperty("drive.folder");
        MainSceneTestSupport.close(mc);
    }

    Node node(String id) {
        // The lookup starts at the centre node, so it only finds controls of the screen shown now;
        // after a screen switch the same id can reach another control or none.
        return mc.getMainScene().getCenter().lookup("#" + id);
    }

    @SuppressWarnings("unchecked")
    ListView<BaseItem<?>> list() {
        // The user list, program list, archive, SD and device screens all use this id for their
        // list.
        return (ListView<BaseItem<?>>) node("itemListView");
    }

    void press(String id) {
        ((ButtonBase) node(id)).fire();
    }

    void type(String id, String text) {
        ((TextField) node(id)).setText(text);
    }

    /**
     * Clearing first keeps an earlier selection from adding to the items given here.
     */
    void select(BaseItem<?>... items) {
        list().getSelectionModel().clearSelection();
        for (BaseItem<?> item : items) list().getSelectionModel().select(item);
    }

    void newComplex(String name) {
        type("nameTextField", name);
        press("newComplexButton");
    }

    List<String> shown() {
        return names(list().getItems());
    }

    ComplexModel catalogue() {
        // The first complex of the first catalogue entry, used as a source of real programs to
        // paste and save.
        return (ComplexModel) mc.getDataBaseItemList().get(0).getChildList().get(0);
    }

    /**
     * Compares by getName, the stored name, not the locale name shown in the catalogue.
     */
    static List<String> names(List<? extends BaseItem<?>> items) {
        return items.stream().map(BaseItem::getName).collect(Collectors.toList());
    }

    static List<String> values(BaseItem<?> program) {
        // Every child is cast to FrequencyModel, so this only works on programs.
        return program.getChildList().stream().map(item -> ((FrequencyModel) item).getValue()).collect(Collectors.toList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void myProgramsCreateRenameFillPasteDeleteSurviveRestart() throws Exception {
        ComplexModel catalogue = catalogue();
        // Two catalogue programs to paste; later they are compared with the stored copies by name
        // and by frequency values.
        ProgramModel first = catalogue.getChildList().get(0), second = catalogue.getChildList().get(1);
        fx(() -> {
            mc.setUserDirectory();
            newComplex("Mine");
            // The new complex is the only item, so it sits at index 0.
            select(list().getItems().get(0));
            type("nameTextField", "Renamed");
            press("renameButton");
            assertEquals(List.of("Renamed"), shown());
            // The renamed complex is also found by searchForFullBaseItems, so the rename reaches
            // the search as well as the list.
            assertTrue(mc.searchForFullBaseItems("Renamed", true).contains(list().getItems().get(0)));
            press("openButton");
            press("newProgramButton");
            type("programNameTextField", "P1");
            // Iteration i adds a row and fills row i - 1, the one just added: i = 1 sets row 0 to
            // "1.5", and i = 3 sets row 2 to "3.5".
            for (int i = 1; i < 4; i++) {
                press("addRowButton");
                ((TableView<FrequencyModel>) node("frequencyTableView")).getItems().get(i - 1).setValue(i + ".5");
            }
            press("saveButton");
            // back in the complex: pasted at the end, then after the selection
            assertEquals(List.of("P1"), shown());
            // With P1 alone in the list, first goes to the end, giving [P1, first]; then, with P1
            // selected, both copies of second go right after it, giving [P1, second, second,
            // first].
            mc.setItemsToClipboard(List.of(first));
            press("pasteButton");
            select(list().getItems().get(0));
            mc.setItemsToClipboard(List.of(second, second));
            press("pasteButton");
            assertEquals(List.of("P1", second.getName(), second.getName(), first.getName()), shown());

            mc.setStartScreen();
            // The start screen has no program to edit, so the menu's edit program button is off.
            assertTrue(mc.getNavigationSlideMenu().getEditProgramButton().isDisabled());
            ProgramModel p1 = (ProgramModel) mc.getUserFullComplexList().get(0).getChildList().get(0);
            mc.setSceneByItem(ItemType.UserProgram, p1);
            // Opening a user program by item shows its complex with that very instance selected,
            // not a copy.
            assertSame(p1, list().getSelectionModel().getSelectedItem());

            mc.getNavigationSlideMenu().getSdDirectoryButton().getMenuButton().fire();
            BaseItem<?> sd = list().getItems().get(0);
            select(sd);
            press("openButton");
            // Opening an SD directory item lists its own children unchanged.
            assertEquals(sd.getChildList(), list().getItems());
            press("backButton");
            select(sd);
            // The SD item is copied and pasted into My programs, where it becomes a second complex
            // after Renamed.
            press("copyButton");
            mc.setUserDirectory();
            press("pasteButton");
            return null;
        });
        // Read after the block returns, so the check covers what was written to User.db, not the
        // screens.
        List<BaseItem<?>> stored = readUserList();
        // The SD items are the children of the last database entry, so the pasted copy is compared
        // with the first of them.
        BaseItem<?> sd = mc.getDataBaseItemList().get(mc.getDataBaseItemList().size() - 1).getChildList().get(0);
        assertEquals(List.of("Renamed", sd.getName()), names(stored));
        assertEquals(List.of("P1", second.getName(), second.getName(), first.getName()), names(stored.get(0).getChildList()));
        // Three rows typed as 1.5, 2.5 and 3.5 are stored in that order.
        assertEquals(List.of("1.5", "2.5", "3.5"), values(stored.get(0).getChildList().get(0)));
        assertEquals(values(second), values(stored.get(0).getChildList().get(1)));
        assertEquals(names(sd.getChildList()), names(stored.get(1).getChildList()));
        assertEquals(values(sd.getChildList().get(0)), values(stored.get(1).getChildList().get(0)));

        fx(() -> {
            // My programs still shows [Renamed, SD copy] from the last paste, so index 1 deletes
            // the copy.
            select(list().getItems().get(1));
            press("deleteButton");
            // programs deleted, then one appended: the stored order is the shown one
            select(list().getItems().get(0));
            press("openButton");
            // Deleting P1 and the first copy of second leaves [second, first]; the pasted second
            // then goes to the end, which is the order asserted below.
            select(list().getItems().get(0), list().getItems().get(1));
            press("deleteButton");
            mc.setItemsToClipboard(List.of(second));
            press("pasteButton");
            return null;
        });
        // Only Renamed remains, so the SD copy's deletion was stored too.
        assertEquals(List.of("Renamed"), names(readUserList()));
        assertEquals(List.of(second.getName(), first.getName(), second.getName()), names(readUserList().get(0).getChildList()));
    }

    @Test
    void archiveListsMovedComplexesReopensThemAndMovesThemBack() throws Exception {
        fx(() -> {
            mc.setUserDirectory();
            // A is made before B and is listed first.
            newComplex("A");
            newComplex("B");
            BaseItem<?> a = list().getItems().get(0);
            select(a);
            // Moving A to the archive takes it out of My programs straight away.
            press("toArchiveButton");
            assertEquals(List.of("B"), shown());
            mc.getNavigationSlideMenu().getArchiveButton().getMenuButton().fire();
            assertEquals(List.of("A"), shown());
            // Opening an archived complex by item selects it in the user complex list controller.
            mc.setSceneByItem(ItemType.FromArchive, a);
            assertTrue(mc.getUserComplexListController().isSomeComplexSelected());
            press("backButton");
            select(a);
            press("fromArchiveButton");
            // Moving A back empties the archive screen at once.
            assertEquals(List.of(), list().getItems());
            mc.setUserDirectory();
            // Back in My programs A comes before B again, in creation order.
            assertEquals(List.of("A", "B"), shown());
            return null;
        });
        // Every stored complex is a user program again, so the move back also restored the item
        // type.
        assertTrue(readUserList().stream().allMatch(item -> item.getItemType() == ItemType.UserProgram));
    }

    @Test
    void driveSaveWithRestoreListAndDelete() throws Exception {
        // A stray old.txt is placed in the drive folder so the test can tell whether a restore
        // save wipes it.
        Path drive = Files.createDirectory(folder.resolve("drive"));
        Files.writeString(drive.resolve("old.txt"), "x");
        System.setProperty("drive.folder", drive.toString());
        // Polls every 100 ms until the controller reports a connection, giving up after 10 s; the
        // block below then runs either way.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!mc.isCheckDeviceConnectionProperty() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        fx(() -> {
            ComplexModel catalogue = catalogue();
            mc.setItemsToClipboard(List.of(catalogue));
            mc.setUserDirectory();
            press("pasteButton");
            newComplex("zz");
            // Both the pasted catalogue copy and zz are selected for the save.
            select(list().getItems().toArray(BaseItem<?>[]::new));
            ((CheckBox) node("restoreCheckBox")).setSelected(true);
            press("saveToDeviceButton");
            // With the restore box ticked, the save first clears the drive, so old.txt is gone.
            assertFalse(Files.exists(drive.resolve("old.txt")));
            // unreadable files are left out
            Files.writeString(drive.resolve("x.complex"), "");
            // An empty file and a file whose programs value is not a number must not show in the
            // device list.
            Files.writeString(drive.resolve("y.complex"), "name=Broken\nprograms=abc");

            mc.getNavigationSlideMenu().getUsbDeviceButton().getMenuButton().fire();
            // The device screen lists only the two complexes saved above, in save order.
            assertEquals(List.of(catalogue.getName(), "zz"), shown());
            BaseItem<?> copy = list().getItems().get(0);
            assertEquals(names(catalogue.getChildList()), names(copy.getChildList()));
            // The copy read from the drive keeps the program names and the first program's
            // frequency values.
            assertEquals(values(catalogue.getChildList().get(0)), values(copy.getChildList().get(0)));
            select(list().getItems().get(1));
            press("deleteFromDeviceButton");
            // Deleting zz from the device screen leaves only the catalogue copy.
            assertEquals(List.of(catalogue.getName()), shown());
            return null;
        });
        assertEquals(3, drive.toFile().list().length);

        // the drive gone before a restore save: the progress dialog still closes
        mc.getScheduledExecutorService().shutdownNow();
        mc.getScheduledExecutorService().awaitTermination(5, TimeUnit.SECONDS);
        // Files.delete only removes an empty directory, so its entries go first.
        for (String name : drive.toFile().list()) Files.delete(drive.resolve(name));
        Files.delete(drive);
        fx(() -> {
            mc.setUserDirectory();
            press("backButton");
            select(list().getItems().toArray(BaseItem<?>[]::new));
            ((CheckBox) node("restoreCheckBox")).setSelected(true);
            // The save runs with the drive folder gone; the test only needs this block to return.
            press("saveToDeviceButton");
            return null;
        });
    }

    @Test
    void usbScreenSavesListsUpdatesCopiesAndDeletesOnTheDeviceStandIn() throws Exception {
        // socat links two pseudo-terminals: the controller uses host and SerialDeviceStandIn
        // answers on device.
        Path host = folder.resolve("host"), end = folder.resolve("device");
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + end).start();
        // Waits at most 50 × 100 ms for socat to create the device link.
        for (int i = 0; i < 50 && !Files.exists(end); i++) Thread.sleep(100);
        // Answers as a SWEEPER_CT_2 with firmware version 1.4.0.
        SerialDeviceStandIn standIn = new SerialDeviceStandIn(end.toString(), "SWEEPER_CT_2", "1.4.0");
        standIn.start();
        // polling would drop this pseudo-terminal port
        mc.getScheduledExecutorService().shutdownNow();
        // The private comPortDevice field is set by reflection to a device on the host end,
        // because port discovery is bypassed.
        Field field = MainController.class.getDeclaredField("comPortDevice");
        field.setAccessible(true);
        field.set(mc, new ComPortDevice(SerialPort.getCommPort(host.toString())));
        try {
            ComplexModel catalogue = catalogue();
            int programs = catalogue.getChildList().size();
            fx(() -> {
                // Marks the device as connected so that the device buttons act.
                mc.checkDeviceConnectionProperty().set(true);
                mc.setItemsToClipboard(List.of(catalogue));
                mc.setUserDirectory();
                // Pastes a copy of the catalogue complex into My programs, which the next press
                // saves to the device.
                press("pasteButton");
                select(list().getItems().get(0));
                press("saveToDeviceButton");
                mc.getNavigationSlideMenu().getUsbDeviceButton().getMenuButton().fire();
                select(list().getItems().get(0));
                press("openButton");
                // The device copy, opened, lists as many programs as the catalogue complex has.
                assertEquals(programs, list().getItems().size());
                select(list().getItems().get(0));
                // One program is deleted and the catalogue's second is pasted back, so the count
                // stays the same before updateInDeviceButton writes the list back.
                press("deleteButton");
                mc.setItemsToClipboard(List.of(catalogue.getChildList().get(1)));
                press("pasteButton");
                press("updateInDeviceButton");
                // the device list read anew: Copy, then Paste in My programs, and Copy to my programs
                mc.getNavigationSlideMenu().getUsbDeviceButton().getMenuButton().fire();
                select(list().getItems().get(0));
                press("copyButton");
                mc.setUserDirectory();
                press("pasteButton");
                mc.getNavigationSlideMenu().getUsbDeviceButton().getMenuButton().fire();
                select(list().getItems().get(0));
                press("copyToUserButton");
                return null;
            });
            // Read straight from the device, not the screen, to check what the update stored.
            long id = mc.getComPortDevice().getComplexList().get(0).getId();
            List<ProgramModel> onDevice = mc.getComPortDevice().getProgramListByComplexId(id);
            assertEquals(programs, onDevice.size());
            // No program on the device lost its name during the update.
            assertFalse(names(onDevice).contains(""));
            // User list entry 1 is the pasted device copy and entry 2 the one from
            // copyToUserButton; both carry the device's program names.
            assertEquals(names(onDevice), names(readUserList().get(1).getChildList()));
            assertEquals(names(onDevice), names(readUserList().get(2).getChildList()));
            fx(() -> {
                select(list().getItems().get(0));
                press("deleteFromDeviceButton");
                return null;
            });
            // Deleting the only complex from the device screen leaves the device list empty.
            assertEquals(List.of(), mc.getComPortDevice().getComplexList());
        } finally {
            mc.getComPortDevice().closeSerialPort();
            standIn.stop();
            socat.destroy();
        }
    }
}
