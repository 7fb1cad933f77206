package sample;

import Data.Entities.Complex;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.GroupModel;
import Data.Services.ComplexService;
import Data.Services.GroupService;
import Enums.CompanyType;
import Helpers.ConfigPropertiesService;
import Helpers.StaticHelpers;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

/**
 * Test support: Main's database paths and config on a test folder (as init() sets them), Main's
 * cached services dropped, and the FX toolkit the tasks and MainController need.
 */
public final class TestDataFolder {

    public static void use(Path folder) throws Exception {
        try {
            Platform.startup(() -> { });
        }
        catch (IllegalStateException alreadyStarted) {
            // an earlier test started it
        }
        set("configPropertiesService", new ConfigPropertiesService(CompanyType.EnsoElectronics, folder));
        set("mainDbName", "LifeCommanderDb_EnsoElectronics.db");
        set("mainDbAbsolutePath", folder.resolve("LifeCommanderDb_EnsoElectronics.db").toString());
        set("userDbAbsolutePath", folder.resolve("User.db").toString());
        clearCaches();
    }

    public static void clearCaches() throws Exception {
        for (String cached : List.of("userGroupService", "userComplexService", "userProgramService",
                "mainDataBaseFrequencyList", "mainDbDeviceGroup")) {
            set(cached, null);
        }
    }

    public static void set(String staticField, Object value) throws Exception {
        Field field = Main.class.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The catalogue resource exported to the folder and read as Main's start task reads it.
     */
    public static List<BaseItem<?>> catalogueGroups() throws Exception {
        StaticHelpers.ExportResource(Main.getMainDbName(), Path.of(Main.getMainDbAbsolutePath()).getParent(), false);
        List<BaseItem<?>> groups = new ArrayList<>();
        new GroupService(Main.getMainDbAbsolutePath()).getAll().forEach(group -> groups.add(new GroupModel(group)));
        return groups;
    }

    /**
     * User.db read as Main's start and fill tasks read it.
     */
    public static List<BaseItem<?>> readUserList() throws Exception {
        List<BaseItem<?>> userList = new ArrayList<>();
        for (Complex complex : new ComplexService(Main.getUserDbAbsolutePath()).getAll()) {
            complex.setParent(Main.getUserGroup());
            userList.add(new ComplexModel(complex));
        }
        Main.getFillProgramsChildListTask(userList, false).run();
        return userList;
    }
}
