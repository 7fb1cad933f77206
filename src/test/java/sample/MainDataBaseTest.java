/*
 * Checks Main's start-up database steps on files in a temporary folder. One step is
 * checkDatabaseFiles, called through reflection, which writes the bundled catalogue over the main
 * database file. The other is the fill task, which loads frequencies for the catalogue programs.
 * setUp points Main's paths and config at the folder, and tearDown drops Main's cached services,
 * so each test works on fresh services over its own files.
 */
package sample;

import Data.Entities.Frequency;
import Data.Entities.Group;
import Data.Models.BaseItem;
import Data.Models.FrequencyModel;
import Data.Services.FrequencyService;
import Data.Services.GroupService;
import Enums.CompanyType;
import Helpers.ConfigPropertiesService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Main's start-up database rules on real SQLite files.
 */
class MainDataBaseTest {
    @TempDir
    Path folder;

    @BeforeEach
    void setUp() throws Exception {
        TestDataFolder.use(folder);
    }

    @AfterEach
    void tearDown() throws Exception {
        TestDataFolder.clearCaches();
    }

    private boolean checkMainDatabase(Main main) throws Exception {
        // checkDatabaseFiles is private, so it is found by its name and its (String, File)
        // parameters and made accessible. It is then called with the main database's file name and
        // the test folder, and its boolean result is returned.
        Method method = Main.class.getDeclaredMethod("checkDatabaseFiles", String.class, File.class);
        method.setAccessible(true);
        return (boolean) method.invoke(main, Main.getMainDbName(), folder.toFile());
    }

    /**
     * The service Main opens first makes an empty file (version 0); the check exports the catalogue
     * over it and keeps that until the config's version is higher than the file's.
     */
    @Test
    void catalogueIsExportedOnceAndAgainForHigherVersion() throws Exception {
        Main main = new Main();
        GroupService groupService = main.getMainDataBaseGroupService();
        assertEquals(0, groupService.getUserDbVersion());
        assertTrue(checkMainDatabase(main));
        // After the export the file reports version 1, and the catalogue's fourth group has id 4.
        assertEquals(1, groupService.getUserDbVersion());
        assertEquals(4, groupService.getAll().get(3).getId());

        // A group added by hand survives a second check under the unchanged config, which gives
        // five groups, so the catalogue was not exported again.
        groupService.save(new Group(0, "kept"));
        assertTrue(checkMainDatabase(main));
        assertEquals(5, groupService.getAll().size());
        Files.writeString(folder.resolve("config.properties"), "main_database_version=2\n");
        // Main's config service is replaced with one built after the file is written, so the
        // raised version 2 is seen; the next check then exports again and the added group is gone.
        TestDataFolder.set("configPropertiesService", new ConfigPropertiesService(CompanyType.EnsoElectronics, folder));
        assertTrue(checkMainDatabase(main));
        assertEquals(4, groupService.getAll().size());
    }

    /**
     * Every catalogue program gets its frequencies; the second channel's output type
     * becomes 0 and the third channel a copy of the second with output type 1.
     */
    @Test
    void catalogueProgramsGetFrequenciesWithRewrittenChannels() throws Exception {
        List<BaseItem<?>> groups = TestDataFolder.catalogueGroups();
        // Runs the fill task on the test thread with true as the second argument; TestDataFolder's
        // user-list read passes false.
        Main.getFillProgramsChildListTask(groups, true).run();

        List<Frequency> stored = new FrequencyService(Main.getMainDbAbsolutePath()).getAll();
        // At least one stored frequency has a nonzero second-channel output type, so the zeros
        // checked below come from the rewrite and not from the stored data.
        assertTrue(stored.stream().anyMatch(frequency -> frequency.getOutputTypeSecondChannel() != 0));
        // Indexes the stored rows by id so each shown frequency can be matched with its row; toMap
        // would throw on duplicate ids.
        Map<Integer, Frequency> storedById = stored.stream().collect(Collectors.toMap(Frequency::getId, Function.identity()));
        // Flattens the group, complex, program and frequency levels into one list of the
        // frequencies shown in the tree.
        List<FrequencyModel> shown = groups.stream().flatMap(group -> group.getChildList().stream())
                .flatMap(complex -> complex.getChildList().stream()).flatMap(program -> program.getChildList().stream())
                .map(item -> (FrequencyModel) item).collect(Collectors.toList());
        assertEquals(stored.size(), shown.size());
        for (FrequencyModel frequency : shown) {
            // Each frequency hangs under the program whose id its stored row names as parent.
            assertEquals(frequency.getParentItem().getId(), storedById.get(frequency.getId()).getParentId());
            assertEquals(0, frequency.getOutputTypeSecondChannelValue());
            assertEquals(1, frequency.getOutputTypeThirdChannelValue());
            assertEquals(frequency.getSecondChannelValue(), frequency.getThirdChannelValue());
            assertEquals(frequency.getSecondChannelDuration(), frequency.getThirdChannelDuration());
        }
    }
}
