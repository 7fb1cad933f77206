/*
 * Drives MainController's user-list jobs against SQLite files in a temporary folder and checks
 * each one: add, rename, paste, delete, archive move and SD tagging. Each result is checked by
 * rebuilding the stored tree through TestDataFolder.readUserList. setUp points Main at the folder,
 * saves Main's user group and builds the controller on the FX thread. tearDown drops Main's cached
 * services so that the next test's folder is not served by this test's services.
 */
package Data.Services;

import Controllers.MainController;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.ProgramModel;
import Enums.ItemType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;
import sample.TestDataFolder;

import static sample.TestDataFolder.readUserList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * MainController's list jobs on real SQLite files, read back as a restart reads them.
 */
class UserDataBaseJobsTest {
    /**
     * JUnit gives each test method a fresh folder, so each test starts with no database files.
     */
    @TempDir
    Path folder;
    private MainController controller;

    @BeforeEach
    void setUp() throws Exception {
        TestDataFolder.use(folder);
        // Stores Main's user group in User.db before any complex is added under it; the rename
        // test expects every stored complex to carry this group's id as its parent id.
        Main.getUserGroupService().save(Main.getUserGroup());
        FutureTask<MainController> task = new FutureTask<>(MainController::new); // its dialog needs the FX thread
        Platform.runLater(task);
        // get blocks the test thread until the constructor has run on the FX thread, and it
        // rethrows any failure wrapped in an ExecutionException.
        controller = task.get();
        // Gives the controller an empty user list, to which the jobs below add.
        controller.setUserFullComplexList(new ArrayList<>());
    }

    @AfterEach
    void tearDown() throws Exception {
        TestDataFolder.clearCaches();
    }

    /**
     * Builds an in-memory complex with one program per given name, in the given order, and each
     * program holds the two frequencies that program() adds.
     */
    private static ComplexModel complex(String name, String... programs) {
        ComplexModel complexModel = new ComplexModel(name, null);
        for (String programName : programs) {
            complexModel.addChild(program(programName));
        }
        return complexModel;
    }

    /**
     * Each program gets two frequencies, valued "100.00" and "200.00", so two frequencies per
     * program is the expected count once stored.
     */
    private static ProgramModel program(String name) {
        ProgramModel programModel = new ProgramModel(name);
        for (String value : List.of("100.00", "200.00")) {
            FrequencyModel frequencyModel = new FrequencyModel();
            frequencyModel.setValue(value);
            programModel.addChild(frequencyModel);
        }
        return programModel;
    }

    /**
     * Maps an item's children through the given getter and keeps their order, so lists of names,
     * numbers or sizes can be compared with assertEquals.
     */
    private static <T> List<T> children(BaseItem<?> item, Function<BaseItem<?>, T> value) {
        return item.getChildList().stream().map(value).collect(Collectors.toList());
    }

    @Test
    void createdRenamedAndDeletedItemsSurviveRestart() throws Exception {
        ComplexModel complex = complex("complex", "a", "b");
        controller.addComplexToUserComplexList(complex);
        // Kept so that it can be removed later; removing it must delete the program and its two
        // frequencies from User.db.
        ProgramModel first = complex.getChildList().get(0);
        controller.updateComplexName("renamed", complex.getId());

        BaseItem<?> stored = readUserList().get(0);
        assertEquals("renamed", stored.getName());
        assertEquals(Main.getUserGroup().getId(), stored.getParentId());
        assertEquals(List.of("a", "b"), children(stored, BaseItem::getName));
        // The first stored program's frequencies come back with their string values and in the
        // order they were added.
        assertEquals(List.of("100.00", "200.00"), children(stored.getChildList().get(0), item -> ((FrequencyModel) item).getValue()));

        controller.removeItemsFromUserList(List.of(first));
        assertEquals(List.of("b"), children(readUserList().get(0), BaseItem::getName));
        // After program a is removed, only program b's two frequencies remain in the frequency
        // table.
        FrequencyService frequencyService = new FrequencyService(Main.getUserDbAbsolutePath());
        assertEquals(2, frequencyService.getAll().size());
        // Removing the complex also removes the frequencies of its remaining program, which leaves
        // the table empty.
        controller.removeItemsFromUserList(List.of(complex));
        assertEquals(0, readUserList().size());
        assertEquals(0, frequencyService.getAll().size());
    }

    /** Inserting renumbers from 1, appending numbers on from the last. */
    @Test
    void pastedProgramsAndComplexesAreStoredInOrder() throws Exception {
        ComplexModel complex = complex("complex", "a", "b");
        controller.addComplexToUserComplexList(complex);
        // Each pasted program first takes the complex's id as its parent id. Index 1 places it
        // between a and b, and -1 appends it after the last program.
        for (String name : List.of("inserted", "appended")) {
            ProgramModel programModel = program(name);
            programModel.setParentId(complex.getId());
            controller.addProgramToUserComplexList(name.equals("inserted") ? 1 : -1, programModel);
        }
        BaseItem<?> stored = readUserList().get(0);
        assertEquals(List.of("a", "inserted", "b", "appended"), children(stored, BaseItem::getName));
        // Trace: after the insert, a=1, inserted=2 and b=3; the appended program then takes 4 as
        // the number after b.
        assertEquals(List.of(1, 2, 3, 4), children(stored, item -> ((ProgramModel) item).getOrderNumber()));
        // Each pasted program keeps both of its frequencies in the stored copy.
        assertEquals(List.of(2, 2, 2, 2), children(stored, item -> item.getChildList().size()));

        // A complex pasted as part of a list is stored as the second entry with its own program,
        // and it reads back typed as UserProgram.
        controller.addComplexListToUserComplexList(List.of(complex("copy", "c")));
        BaseItem<?> storedCopy = readUserList().get(1);
        assertEquals(List.of("c"), children(storedCopy, BaseItem::getName));
        assertEquals(ItemType.UserProgram, storedCopy.getItemType());
    }

    @Test
    void archiveMoveIsStored() throws Exception {
        ComplexModel complex = complex("complex", "a");
        controller.addComplexToUserComplexList(complex);
        // Moves the complex to the archive and back again, and checks the stored type after each
        // move, so both directions must write to User.db.
        for (ItemType itemType : List.of(ItemType.FromArchive, ItemType.UserProgram)) {
            controller.changeItemType(List.of(complex), itemType);
            assertEquals(itemType, readUserList().get(0).getItemType());
        }
    }

    /** The group whose id is the number of groups is the SD group. */
    @Test
    void sdGroupIsTagged() throws Exception {
        List<BaseItem<?>> groups = TestDataFolder.catalogueGroups();
        controller.setDataBaseItemList(groups);
        for (BaseItem<?> group : groups) {
            // The catalogue holds four groups, and the one at index 3 has id 4 (the start-up
            // database test asserts this), so it alone is expected to be SdDirectory.
            ItemType expected = group == groups.get(3) ? ItemType.SdDirectory : ItemType.Base_Directory;
            assertEquals(expected, group.getItemType());
            // The group's type is also expected two levels down, on the first program of the
            // group's first complex.
            assertEquals(expected, group.getChildList().get(0).getChildList().get(0).getItemType());
        }
    }
}
