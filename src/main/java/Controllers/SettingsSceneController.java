package Controllers;

import Enums.DeviceType;

import Helpers.I18N;

import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sample.Main;

/**
 * Settings screen: program language, device type, and the check for a newer program version.
 * Language and device type are saved in the config and read back at the next start.
 */
public class SettingsSceneController implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsSceneController.class);
    /**
     * Stored locale of each entry of the language box, in the same order.
     */
    private static final String[] LOCALE_CODES = {"en_US", "ru_RU"};

    @FXML
    private Label settingsTitleLabel;
    @FXML
    private Label languageLabel;
    @FXML
    private Label deviceTypeLabel;
    @FXML
    private ComboBox<String> languageComboBox;
    @FXML
    private ComboBox<String> deviceTypeComboBox;
    @FXML
    private Button checkUpdateButton;

    private MainController mainController;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        settingsTitleLabel.textProperty().bind(I18N.createStringBinding("settings", true));
        languageLabel.textProperty().bind(I18N.createStringBinding("language", false));
        deviceTypeLabel.textProperty().bind(I18N.createStringBinding("device_type", false));
        checkUpdateButton.textProperty().bind(I18N.createStringBinding("check_for_updates", false));

        languageComboBox.getItems().setAll("English", "Русский");
        languageComboBox.getSelectionModel().select(I18N.getLocale().getLanguage().equals("ru") ? 1 : 0);
        languageComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.intValue() >= 0) {
                changeLanguage(LOCALE_CODES[newValue.intValue()]);
            }
        });

        for (DeviceType deviceType : DeviceType.values()) {
            deviceTypeComboBox.getItems().add(deviceType.toString());
        }
        deviceTypeComboBox.setValue(Main.getDeviceType().toString());
        deviceTypeComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null && !newValue.equals(Main.getDeviceType().toString())) {
                mainController.updateDeviceType(DeviceType.valueOf(newValue));
            }
        });

        checkUpdateButton.setOnAction(event -> mainController.getAppLoaderService().checkSoftwareUpdate());
    }

    /**
     * Saves the locale ("language_COUNTRY") for the next start, switches the texts and re-sorts
     * the item lists by the new language's names.
     */
    private void changeLanguage(String localeCode) {
        LOGGER.info("{}", "Change language to " + localeCode);
        Main.getConfigPropertiesService().setCurrentLocale(localeCode);
        String[] localeArray = localeCode.split("_");
        I18N.setLocale(new Locale(localeArray[0], localeArray[1]));
        mainController.updateDataBaseItemsLocalization();
    }

    public void setMainController(MainController mainController) {
        this.mainController = mainController;
    }

    public ComboBox<String> getDeviceTypeComboBox() {
        return deviceTypeComboBox;
    }
}
