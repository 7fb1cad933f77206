package Helpers;

import Data.Models.BaseItem;

import Enums.ItemType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sample.Main;

/**
 * Small helpers the start, the screens and the device code share: processes, resources, item
 * localization and the update server paths from the config.
 */
public final class StaticHelpers {
    private static final Logger LOGGER = LoggerFactory.getLogger(StaticHelpers.class);

    private StaticHelpers() {
    }

    /**
     * Copies the classpath resource into the folder and gives the copy's path. An existing copy is
     * replaced unless keepExisting is set.
     */
    public static String ExportResource(String resourceName, Path directory, boolean keepExisting) throws IOException {
        Path resultPath = directory.resolve(resourceName);
        if (keepExisting && Files.exists(resultPath)) {
            return resultPath.toString();
        }
        try (InputStream inputStream = StaticHelpers.class.getResourceAsStream("/" + resourceName)) {
            if (inputStream == null) {
                throw new IOException("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }
            Files.copy(inputStream, resultPath, StandardCopyOption.REPLACE_EXISTING);
        }
        return resultPath.toString();
    }

    /**
     * Runs the command (split at spaces) and gives what it printed, or "" when it cannot run.
     */
    public static String startProcess(String command) {
        try {
            Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
            return readAll(process.getInputStream());
        } catch (IOException exception) {
            LOGGER.error("Unexpected exception", exception);
            return "";
        }
    }

    /**
     * Runs the command with root rights through sudo, the password given on its standard input,
     * and returns the command's standard output; sudo's own messages are left out.
     */
    public static String getProcessByRoot(String command, String password) throws IOException {
        List<String> commandLine = new ArrayList<>(List.of("sudo", "-S", "-p", ""));
        commandLine.addAll(List.of(command.split(" ")));
        Process process = new ProcessBuilder(commandLine).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream outputStream = process.getOutputStream()) {
            outputStream.write((password + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return readAll(process.getInputStream());
    }

    private static String readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        inputStream.transferTo(outputStream);
        return outputStream.toString(StandardCharsets.UTF_8).trim();
    }

    /**
     * True when another running process has this executable name.
     */
    public static boolean checkProcess(String processName) {
        long currentPid = ProcessHandle.current().pid();
        return ProcessHandle.allProcesses()
                .filter(process -> process.pid() != currentPid)
                .anyMatch(process -> process.info().command().map(command -> command.endsWith(processName)).orElse(false));
    }

    public static void getInfoBox(String infoMessage, String titleBar, String headerMessage) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(titleBar);
        alert.setHeaderText(headerMessage);
        alert.setContentText(infoMessage);
        alert.showAndWait();
    }

    /**
     * Windows only: lets the program's executable through the firewall.
     */
    public static String addToFirewall() {
        String exePath = Path.of("").toAbsolutePath().resolve("LifeCommander4.exe").toString();
        return startProcess("netsh advfirewall firewall add rule name=LifeCommander4 dir=in action=allow enable=yes program=" + exePath);
    }

    /**
     * Shows the item and all it holds in the current language and rebuilds their search paths.
     */
    public static void updateItemsLocale(BaseItem<?> baseItem) {
        setLocaleNames(baseItem);
        baseItem.updateSearchItem();
    }

    private static void setLocaleNames(BaseItem<?> baseItem) {
        baseItem.setLocaleName(I18N.getItemName(baseItem.getName()));
        baseItem.getChildList().forEach(StaticHelpers::setLocaleNames);
    }

    public static void setBaseItemType(BaseItem<?> baseItem, ItemType itemType) {
        baseItem.setItemType(itemType);
        baseItem.getChildList().forEach(child -> setBaseItemType(child, itemType));
    }

    /**
     * value as a percentage of the whole whose hundredth is percentValue, at most 100: "42.5".
     */
    public static String calculatePercentString(long value, double percentValue) {
        return String.format(Locale.US, "%.1f", Math.min(100.0, value / percentValue));
    }

    public static String getUpdateSoftwareServerURL() {
        return Main.getConfigPropertiesService().getUpdateDescriptionPath();
    }

    public static String getUpdateURL() {
        return Main.getConfigPropertiesService().getUpdateProgramPath();
    }

    public static String getUpdateDeviceFilesServerURL(String deviceName) {
        return Main.getConfigPropertiesService().getDeviceFilesPath() + deviceName + "/";
    }
}
