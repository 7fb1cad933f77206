/*
 * Drives the loaded main window through the settings screen, picking a device type and the Russian
 * language. It checks that the open screen, the navigation menu and the catalogue switch language
 * at once, with no restart. It then reads the config in the temp folder as the next start would,
 * and checks the device type held on Main. The finally block restores Main's device type, so later
 * tests always start from SWEEPER_CT.
 */
package Controllers;

import Controls.NavigationSlideMenu;

import Data.Models.BaseItem;

import Enums.CompanyType;
import Enums.DeviceType;

import Helpers.ConfigPropertiesService;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sample.Main;

import static Controllers.MainSceneTestSupport.find;
import static Controllers.MainSceneTestSupport.names;
import static Controllers.MainSceneTestSupport.onMainWindow;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Language and device type settings, kept for the next start.
 */
class SettingsSceneControllerTest {

    @Test
    void chosenLanguageAndDeviceTypeApplyAndAreKept(@TempDir Path folder) throws Exception {
        try {
            onMainWindow(folder, mainController -> {
                NavigationSlideMenu menu = mainController.getNavigationSlideMenu();
                // The settings screen is opened first so that its two combo boxes are shown when
                // find looks them up by id.
                menu.getSettingsButton().getMenuButton().fire();
                ((ComboBox<String>) find(mainController, "deviceTypeComboBox")).setValue("PARTNER_CT");
                ((ComboBox<String>) find(mainController, "languageComboBox")).getSelectionModel().select("Русский");
                // Choosing the language relabels both the open screen and the menu button right
                // away.
                assertEquals("НАСТРОЙКИ", ((Label) find(mainController, "settingsTitleLabel")).getText());
                assertEquals("КАТАЛОГ", menu.getBaseDirectoryButton().getMenuButton().getText());

                // The catalogue opened after the switch already lists its groups in the chosen
                // language.
                menu.getBaseDirectoryButton().getMenuButton().fire();
                assertEquals("КАТАЛОГ", ((Label) find(mainController, "titleLabel")).getText());
                ListView<BaseItem<?>> items = find(mainController, "item_listView");
                assertEquals(List.of("Поддержка иммунитета", "Профилактика простуды"), names(items));
            });
            // A fresh ConfigPropertiesService over the same folder reads what the settings screen
            // stored, as the next start does.
            ConfigPropertiesService nextStartConfig = new ConfigPropertiesService(CompanyType.EnsoElectronics, folder);
            assertEquals("ru_RU", nextStartConfig.getCurrentLocale());
            assertEquals("PARTNER_CT", nextStartConfig.getDeviceType());
            // Main keeps the device type in static state, so the choice shows there as well as in
            // the config.
            assertEquals(DeviceType.PARTNER_CT, Main.getDeviceType());
        } finally {
            // Main's device type is static and outlives this test, so it is set back even when an
            // assertion above fails.
            Main.setDeviceType(DeviceType.SWEEPER_CT);
        }
    }
}
