/*
 * Keeps the settings as one Properties object backed by config.properties in the data folder. The
 * constructor loads the file if present, adds the company's defaults for absent keys and writes
 * the whole file back; each setter changes one key and rewrites the file. Getters return "" for
 * any absent key, and the numeric getters parse that text, so a blank or non-numeric value throws
 * NumberFormatException. Read and write failures are only logged.
 */
package Helpers;

import Enums.CompanyType;
import Enums.DeviceType;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's settings in config.properties of the data folder. Keys missing from the file get
 * the company's defaults and are written back, so the file always shows every setting; a value set
 * here is saved at once.
 */
public class ConfigPropertiesService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigPropertiesService.class);
    private static final String CONFIG_FILE_NAME = "config.properties";
    private final Path configFilePath;
    private final Properties properties = new Properties();

    public ConfigPropertiesService(CompanyType companyType, Path dataDirectory) {
        this.configFilePath = dataDirectory.resolve(CONFIG_FILE_NAME);
        if (Files.exists(configFilePath)) {
            try (Reader reader = Files.newBufferedReader(configFilePath, StandardCharsets.UTF_8)) {
                // A failed read is only logged; the defaults below still fill every absent key.
                properties.load(reader);
            } catch (IOException exception) {
                LOGGER.error("Unexpected exception", exception);
            }
        }
        Properties defaults = new Properties();
        defaults.setProperty("company_name", companyType.getCompanyName());
        defaults.setProperty("company_logo_path", companyType.getLogoPath());
        defaults.setProperty("copyright", "\u00a9 2026 " + companyType.getCompanyName() + ".");
        defaults.setProperty("locale", "en_US");
        // Stays empty until setDeviceType stores an enum name such as SWEEPER_CT_4.
        defaults.setProperty("device_type", "");
        defaults.setProperty("application_version", "4.0.0");
        defaults.setProperty("main_database_version", "1");
        defaults.setProperty("user_database_version", "0");
        defaults.setProperty("update_server_host", "127.0.0.1");
        defaults.setProperty("update_server_port", "2121");
        defaults.setProperty("update_server_user", "anonymous");
        defaults.setProperty("update_server_password", "");
        defaults.setProperty("update_description_path", "/software/update.properties");
        defaults.setProperty("update_program_path", "/software/");
        defaults.setProperty("device_files_path", "/device_files/");
        // putIfAbsent keeps values already read from the file, so edited settings survive and only
        // new or missing keys take defaults.
        defaults.stringPropertyNames().forEach(key -> properties.putIfAbsent(key, defaults.getProperty(key)));
        // This rewrites the file even when nothing changed; Properties.store writes its own header
        // and a timestamp line, and comments a user put in the file are lost.
        save();
    }

    private String get(String key) {
        return properties.getProperty(key, "");
    }

    private void set(String key, String value) {
        properties.setProperty(key, value);
        // The value stays in memory even when the write fails, so the program and the file can
        // differ until the next successful save.
        save();
    }

    private void save() {
        try (Writer writer = Files.newBufferedWriter(configFilePath, StandardCharsets.UTF_8)) {
            properties.store(writer, "Program settings");
        } catch (IOException exception) {
            LOGGER.error("Unexpected exception", exception);
        }
    }

    public String getCurrentLocale() {
        return get("locale");
    }

    public void setCurrentLocale(String locale) {
        set("locale", locale);
    }

    public String getDeviceType() {
        return get("device_type");
    }

    public void setDeviceType(DeviceType deviceType) {
        set("device_type", deviceType.toString());
    }

    public String getCompanyName() {
        return get("company_name");
    }

    public String getCompanyLogoPath() {
        return get("company_logo_path");
    }

    public String getCopyrightString() {
        return get("copyright");
    }

    public String getApplicationVersion() {
        return get("application_version");
    }

    /**
     * The version without its dots: "4.0.1" gives 401.
     */
    public int getApplicationVersionInteger() {
        // Any text besides digits and dots, as in "4.0.0-beta", throws NumberFormatException.
        return Integer.parseInt(getApplicationVersion().replace(".", ""));
    }

    public int getMainDataBaseVersion() {
        // With the defaults the main database version is 1 and the user database version is 0.
        return Integer.parseInt(get("main_database_version"));
    }

    public int getUserDataBaseVersion() {
        return Integer.parseInt(get("user_database_version"));
    }

    public String getUpdateServerHost() {
        return get("update_server_host");
    }

    public int getUpdateServerPort() {
        // The default "2121" parses to 2121, the port FtpUtil connects to.
        return Integer.parseInt(get("update_server_port"));
    }

    public String getUpdateServerUser() {
        return get("update_server_user");
    }

    public String getUpdateServerPassword() {
        return get("update_server_password");
    }

    public String getUpdateDescriptionPath() {
        return get("update_description_path");
    }

    public String getUpdateProgramPath() {
        return get("update_program_path");
    }

    public String getDeviceFilesPath() {
        return get("device_files_path");
    }
}
