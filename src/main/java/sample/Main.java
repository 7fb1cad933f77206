/*
 * Starts the desktop application and prepares the data it shows. init builds the data folder, the
 * config service, the locale, the device type and both database paths. start shows a splash whose
 * background task loads the main and user databases, wrapping each group or complex in a model and
 * advancing the progress bar. When that task succeeds, showMainStage fades the splash, hands both
 * lists to MainController and starts two background tasks that attach frequency models to
 * programs. The static fields hold paths, services and lists that other classes read through
 * static getters, so those getters only return usable values after init has run.
 */
package sample;

import Controllers.MainController;

import Data.Entities.Complex;
import Data.Entities.Frequency;
import Data.Entities.Group;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.FrequencyModel;
import Data.Models.GroupModel;
import Data.Models.ProgramModel;
import Data.Services.ComplexService;
import Data.Services.FrequencyService;
import Data.Services.GroupService;
import Data.Services.ProgramService;

import Enums.CompanyType;
import Enums.DeviceType;

import Helpers.ConfigPropertiesService;
import Helpers.I18N;
import Helpers.StaticHelpers;

import com.goxr3plus.fxborderlessscene.borderless.BorderlessScene;

import fr.brouillard.oss.cssfx.CSSFX;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.swing.filechooser.FileSystemView;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.utils.OSType;
import net.samuelcampos.usbdrivedetector.utils.OSUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main extends Application {
    private static final Logger LOGGER = LoggerFactory.getLogger(Main.class);
    /**
     * Fixed company type; init uses its file name to build the main database file name.
     */
    private final static CompanyType companyType = CompanyType.EnsoElectronics;
    /**
     * Default device type, replaced in init by the configured value or later through
     * setDeviceType.
     */
    private static DeviceType deviceType = DeviceType.SWEEPER_CT;
    private static String mainDbName;
    private static final String userDbName = "User.db";
    private static final String appName = "LifeCommander4";
    private ProgressBar progressBar;
    private Pane splashLayout;
    private static Rectangle2D screenBounds;
    private static final int STAGE_MIN_WIDTH = 1200;
    private static final int STAGE_MIN_HEIGHT = 680;
    private static final int START_STAGE_WIDTH = 1200;
    private static final int START_STAGE_HEIGHT = 680;
    private static File dataDirectory;
    private static String userDbAbsolutePath;
    private static String mainDbAbsolutePath;
    /**
     * Bound to the splash progress bar in showSplash; the loading task raises it by one step per
     * main-database group through Platform.runLater.
     */
    SimpleDoubleProperty progressValueProperty = new SimpleDoubleProperty(0);
    /**
     * Pointer offset inside the window at mouse press, shared by the splash and main-window drag
     * handlers.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    private static Stage primaryStage;
    private static Parent mainParent;
    private Image icoImage;
    private static final String RESOURCE_NAME = "bundles.strings";
    private static ConfigPropertiesService configPropertiesService;
    private GroupService mainDbGroupService;
    private static GroupService userGroupService;
    private static ComplexService userComplexService;
    private static ProgramService userProgramService;
    private static List<Frequency> userDataBaseFrequencyList = null;
    /**
     * Cache filled on the first call to getMainDataBaseFrequencyList and reused afterwards.
     */
    private static List<Frequency> mainDataBaseFrequencyList = null;
    /**
     * Placeholder id 1; the loading task replaces it with the stored group's id, or saves this
     * object when the user database has no group.
     */
    private static final Group userGroup = new Group(1, "user_group");
    /**
     * Wraps the same Group object, so it reflects the id set later by the loading task.
     */
    private static final GroupModel userGroupModel = new GroupModel(userGroup);
    /**
     * Last group returned by the main database, set by the loading task.
     */
    private static GroupModel mainDbDeviceGroup;
    static Runnable mailerRunnable;
    /**
     * Names of keys currently held down in the main scene, keyed by KeyCode text such as "M".
     */
    private static final HashMap<String, Boolean> currentlyActiveKeys = new HashMap<>();

    /**
     * Force-kills every process with the application's executable image name through taskkill,
     * which includes this process when it runs from that executable; does nothing on other
     * systems.
     */
    public static void closeWindowsApplicationProcess() {
        if (OSUtils.getOsType() == OSType.WINDOWS) {
            StaticHelpers.startProcess("taskkill /IM \"LifeCommander4.exe\" /F");
        }
    }

    @Override
    public void start(Stage primaryStage) {
        // Screen bounds are stored before anything else so getScreenBounds has a value once the
        // splash exists.
        screenBounds = Screen.getPrimary().getBounds();
        icoImage = new Image("/assets/icons/life_commander_ico.png");
        primaryStage.getIcons().add(icoImage);
        splashLayout = getSplashLayout();
        if (OSUtils.getOsType() == OSType.WINDOWS) {
            // If a process with the executable's name is already found, an info box is shown and
            // this stage is closed without a splash.
            if (StaticHelpers.checkProcess("LifeCommander4.exe")) {
                StaticHelpers.getInfoBox("", I18N.get("life_commander_already_start", true), "");
                primaryStage.close();
                return;
            }
            else {
                // Refreshes the desktop shortcut when needed, then logs the firewall helper's
                // result; neither outcome stops startup.
                checkIconFile();
                LOGGER.info("{}", "Add to firewall result: " + StaticHelpers.addToFirewall());
            }
            showSplash(primaryStage);
        }
        else {
            showSplash(primaryStage);
        }
    }

    @Override
    public void init() {
        // Runs on the launcher thread before start; CSSFX watches the stylesheets so they reload
        // while the application runs.
        CSSFX.start();
        // Data folder is the working directory plus the application name, except on macOS where
        // the user's home directory is the base.
        String logFolderName = File.separator + appName;
        String logFolderPath = Path.of("").toAbsolutePath().toString();
        if (OSUtils.getOsType() == OSType.MAC_OS) {
            logFolderPath = System.getProperty("user.home");
        }
        // mainDbName must be set before the absolute paths below are built from it.
        mainDbName = "LifeCommanderDb_" + companyType.getFileName() + ".db";
        dataDirectory = new File(logFolderPath + logFolderName);
        // mkdir creates only the last folder level; a failure is only logged and the later paths
        // still point into this folder.
        if (!dataDirectory.exists()) {
            if (dataDirectory.mkdir()) {
                LOGGER.info("{}", "Directory created successfully " + dataDirectory.getAbsolutePath());
            }
            else {
                LOGGER.info("{}", "Couldn't creat data directory");
            }
        }
        configPropertiesService = new ConfigPropertiesService(
                companyType,
                dataDirectory.toPath()
        );
        // A stored locale such as "uk_UA" splits into two parts and becomes Locale("uk", "UA"); a
        // value without exactly one underscore, such as "en", leaves I18N unchanged.
        if (!configPropertiesService.getCurrentLocale().isEmpty()) {
            String[] localeArray = configPropertiesService.getCurrentLocale().split("_");
            if (localeArray.length == 2) {
                Locale configLocale = new Locale(localeArray[0], localeArray[1]);
                I18N.setLocale(configLocale);
            }
        }
        // valueOf throws for a stored name that matches no DeviceType constant; a missing or empty
        // value writes the default back to the config.
        if (configPropertiesService.getDeviceType() != null && !configPropertiesService.getDeviceType().isEmpty()) {
            deviceType = DeviceType.valueOf(configPropertiesService.getDeviceType());
        }
        else {
            configPropertiesService.setDeviceType(deviceType);
        }
        userDbAbsolutePath = dataDirectory.getAbsolutePath() + File.separator + userDbName;
        mainDbAbsolutePath = dataDirectory.getAbsolutePath() + File.separator + mainDbName;
        LOGGER.info("{}", "Current Folder is " + new File("").getAbsolutePath());
        LOGGER.info("{}", "User Directory = " + System.getProperty("user.dir"));
    }

    public static Rectangle2D getScreenBounds() {
        return screenBounds;
    }

    public static Runnable getMailerRunnable() {
        return mailerRunnable;
    }

    /**
     * Runs on the FX thread from the loading task's success listener, after both lists are filled.
     */
    private void showMainStage(Stage initStage,
                               List<BaseItem<?>> mainList,
                               List<BaseItem<?>> userList) throws IOException {
        initStage.toFront();
        // The splash stage is hidden only when the one-second fade finishes, so it stays visible
        // while the main stage is built.
        FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1), splashLayout);
        fadeSplash.setFromValue(1.0);
        fadeSplash.setToValue(0.0);
        fadeSplash.setOnFinished(actionEvent -> initStage.hide());
        fadeSplash.play();
        // Replaces the static primaryStage with a new decorated stage; the stage passed to start
        // stays the splash window.
        primaryStage = new Stage(StageStyle.DECORATED);
        primaryStage.getIcons().add(icoImage);
        primaryStage.setHeight(START_STAGE_HEIGHT);
        primaryStage.setWidth(START_STAGE_WIDTH);
        LOGGER.info("{}", "Locale default - " + Locale.getDefault());
        // The bundle is loaded for the I18N locale so the FXML's resource keys resolve in the
        // configured language.
        FXMLLoader mainSceneLoader = new FXMLLoader(getClass().getResource("/fxml/main_scene.fxml"), ResourceBundle.getBundle(RESOURCE_NAME, I18N.getLocale()));
        mainParent = mainSceneLoader.load();
        MainController mainController = mainSceneLoader.getController();
        // Shared start time, so each listener logs the time from here until its own task succeeds.
        long startTime = System.currentTimeMillis();
        Task<Void> fillUserDbListTask = getFillProgramsChildListTask(userList, false);
        Task<Void> fillMainDbListTask = getFillProgramsChildListTask(mainList, true);
        fillMainDbListTask.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                long timeForFilling = System.currentTimeMillis() - startTime;
                LOGGER.info("{}", "Time for filling main db is " + timeForFilling);
            }
        });
        fillUserDbListTask.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED) {
                long timeForFilling = System.currentTimeMillis() - startTime;
                LOGGER.info("{}", "Time for filling user db is " + timeForFilling);
            }
        });
        // Both filling tasks run on their own threads at the same time, and the controller gets
        // the lists at once, so program child lists are filled while the main window is already
        // up.
        new Thread(fillMainDbListTask).start();
        new Thread(fillUserDbListTask).start();
        mainController.setUserFullComplexList(userList);
        mainController.setDataBaseItemList(mainList);

        // Press stores the pointer position inside the scene; drag places the window so that
        // offset is kept. Example: press at scene (100, 20) and drag to screen (600, 300) moves
        // the stage to (500, 280).
        mainParent.setOnMousePressed(event -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        mainParent.setOnMouseDragged(event -> {
            primaryStage.setX(event.getScreenX() - xOffset);
            primaryStage.setY(event.getScreenY() - yOffset);
        });

        // A key is added once while it is held and removed on release; isMKeyActive reads this
        // map.
        mainParent.setOnKeyPressed(
                (event) -> {
                    String codeString = event.getCode().toString();
                    if (!currentlyActiveKeys.containsKey(codeString)) {
                        currentlyActiveKeys.put(codeString, true);
                    }
                    LOGGER.info("{}", currentlyActiveKeys.toString());
                });
        mainParent.setOnKeyReleased(
                (event) -> {
                    currentlyActiveKeys.remove(event.getCode().toString());
                    LOGGER.info("{}", currentlyActiveKeys.toString());
                });

        // Closing the window is handed to the controller's closeApplication.
        primaryStage.setOnCloseRequest(windowEvent -> mainController.closeApplication());

        // macOS and Linux get a plain scene with a style class that drops the shadow; other
        // systems get a transparent borderless 1200 by 680 scene with window snapping and no
        // default library CSS.
        if ((OSUtils.getOsType() == OSType.MAC_OS) || (OSUtils.getOsType() == OSType.LINUX)) {
            mainParent.getStyleClass().add("main_scene_root_node_without_shadow");
            primaryStage.setScene(new Scene(mainParent));
        } else {
            LOGGER.info("{}", "Create Main Scene");
            BorderlessScene scene = new BorderlessScene(primaryStage, StageStyle.TRANSPARENT, mainParent, START_STAGE_WIDTH, START_STAGE_HEIGHT);
            scene.setFill(Color.TRANSPARENT);
            scene.removeDefaultCSS();
            scene.setSnapEnabled(true); // Enable stage snap, works like Windows snap
            primaryStage.setScene(scene);
        }
        LOGGER.info("{}", "Show Main Scene");
        primaryStage.show();
    }

    /**
     * Exports the icon into the working directory and builds a PowerShell command that uses the
     * WScript.Shell COM object to write a shortcut in the file-system view's home directory. The
     * shortcut points at the executable, icon and working directory.
     */
    private void createLinkFile() {
        try {

            Path currentFolderPath = Path.of("").toAbsolutePath();
            StaticHelpers.ExportResource("LifeCommander4.ico", currentFolderPath, false);
            Path linkFilePath = Paths.get(FileSystemView.getFileSystemView().getHomeDirectory().getAbsolutePath() + File.separator
                    + "Life Commander 4 64 bit");
            String exeFilePath = currentFolderPath + File.separator + "LifeCommander4.exe";
            String iconFilePath = currentFolderPath + File.separator + "LifeCommander4.ico";
            String createLinkCommand = "powershell.exe -ExecutionPolicy Bypass -NoLogo -NonInteractive -NoProfile -Command " +
                    "\"$ws = New-Object -ComObject WScript.Shell; $s = $ws.CreateShortcut('" + linkFilePath + "'); " +
                    "$S.TargetPath = '" + exeFilePath + "'; " +
                    "$S.IconLocation = '" + iconFilePath + "'; " +
                    "$S.WorkingDirectory = '" + currentFolderPath + "'; $S.Save()\"";
            LOGGER.info("{}", "Create link command - " + createLinkCommand);
            LOGGER.info("{}", "Exe file path - " + exeFilePath);
            File linkFile = linkFilePath.toFile();
            // An existing shortcut is deleted first so the new one is written in its place.
            if (linkFile.exists()) {
                LOGGER.info("{}", "Is link file deleted " + linkFile.delete());
            }
            LOGGER.info("{}", "Create link file answer " + StaticHelpers.startProcess(createLinkCommand));

            // ie4uinit -Show refreshes the Windows icon cache so the shortcut shows the newly
            // exported icon.
            String refreshIconsCacheCommand = "powershell.exe ie4uinit.exe -Show";
            LOGGER.info("{}", "Refresh icons result " + StaticHelpers.startProcess(refreshIconsCacheCommand));

        } catch (Exception e) {
            LOGGER.error("Cannot create application shortcut", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Called only on Windows. The shortcut is recreated when the icon file is missing or its byte
     * length differs from the fixed expected length; a matching length leaves everything as it is.
     */
    private void checkIconFile() {
        LOGGER.info("{}", "Start check icon file");
        File iconFile = new File("LifeCommander4.ico");
        if (iconFile.exists()) {
            LOGGER.info("{}", "Have icon file");
            if (iconFile.length() != 204862) {
                LOGGER.info("{}", "Difference icon size");
                createLinkFile();
            }
        }
        else {
            createLinkFile();
        }
    }

    /**
     * Does nothing when either list is null; otherwise completes the progress bar and opens the
     * main stage, as the loading task's success listener does.
     */
    private void tasksComplete(Stage initStage,
                               List<BaseItem<?>> mainList,
                               List<BaseItem<?>> userList) {
        if (mainList == null || userList == null) {
            return;
        }
        progressBar.progressProperty().unbind();
        progressBar.setProgress(1);
        try {
            showMainStage(initStage, mainList, userList);
        } catch (IOException e) {
            LOGGER.error("Unexpected exception", e);
        }
    }

    /**
     * Must run after getSplashLayout has created progressBar and splashLayout, since it binds and
     * displays them.
     */
    private void showSplash(Stage initStage) {
        Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
        initStage.setScene(splashScene);
        progressBar.progressProperty().bind(progressValueProperty);


        splashScene.setOnMousePressed((event) -> {
            xOffset = event.getSceneX();
            yOffset = event.getSceneY();
        });
        splashScene.setOnMouseDragged((event) -> {
            initStage.setX(event.getScreenX() - xOffset);
            initStage.setY(event.getScreenY() - yOffset);
        });

        // initStyle must be called before show; JavaFX rejects a style change on a stage that has
        // already been shown.
        initStage.initStyle(StageStyle.TRANSPARENT);
        initStage.show();


        // For one configured company, the first character of the working directory, the drive
        // letter on Windows, must match that of a removable device with a fixed caption. If no
        // such device is found or the letters differ, a warning is shown and the splash stage is
        // closed.
        if (configPropertiesService.getCompanyName().equals("Olvia Inf")) {
            USBDeviceDetectorManager deviceDetectorManager = new USBDeviceDetectorManager();
            String flashDiskPath = deviceDetectorManager.getRemovableDevicesByCaption("General UDisk USB Device");
            String currentDirectory = Path.of("").toAbsolutePath().toString();

            LOGGER.info("{}", "Current path - " + currentDirectory);
            LOGGER.info("{}", "Flash path - " + flashDiskPath);
            if (flashDiskPath.isEmpty() || currentDirectory.toCharArray()[0] != flashDiskPath.toCharArray()[0]) {
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle("Warning alert");
                alert.setContentText("The program was launched from non-original media");
                alert.showAndWait();
                initStage.close();
            }
        }


        // Filled on the loading thread and read on the FX thread only after the task reports
        // SUCCEEDED.
        List<BaseItem<?>> mainDataBaseList = new ArrayList<>();
        List<BaseItem<?>> userDataBaseList = new ArrayList<>();
        // Checks or exports the main database, wraps each of its groups in a GroupModel, then
        // loads the user database's complexes. The call always returns true.
        final Task<Boolean> checkDataBasesTask = new Task<>() {
            @Override
            protected Boolean call() {
                List<Complex> userComplexList;
                List<Group> userGroupList;
                long startTime = 0;
                GroupService groupService = getMainDataBaseGroupService();
                LOGGER.info("{}", "Start database check task");
                if (checkDatabaseFiles(mainDbName, dataDirectory)) {
                    startTime = System.currentTimeMillis();
                    List<Group> groups = null;
                    long mainDbTimeInit = System.currentTimeMillis();
                    if (groupService != null) {
                        startTime = System.currentTimeMillis();
                        groups = groupService.getAll();
                        LOGGER.info("{}", "All db load time is " + (System.currentTimeMillis() - startTime));
                        if (groups != null) {
                            LOGGER.info("{}", "Main db count - " + groups.size());
                            for (Group group : groups) {
                                startTime = System.currentTimeMillis();
                                LOGGER.info("{}", "Start copy main group " + group.getName());
                                mainDataBaseList.add(new GroupModel(group));
                                LOGGER.info("{}", "Add main group " + group.getName() + " time is "
                                        + (System.currentTimeMillis() - startTime));
                                // Each group adds 1/n to the progress value; with 4 groups each
                                // step is 0.25 and the bar reaches 1.0 after the last one.
                                final double progressStep = 1.0 / groups.size();
                                Platform.runLater(() -> progressValueProperty.set(progressValueProperty.get() + progressStep));
                            }
                        }
                    }
                    if (groups != null) {
                        // Only the last group returned is kept as the device group.
                        mainDbDeviceGroup = new GroupModel(groups.get(groups.size() - 1));
                    }
                    LOGGER.info(String.format("Main db initial time %d%n", System.currentTimeMillis() - mainDbTimeInit));
                }
                startTime = System.currentTimeMillis();
                userGroupList = getUserGroupService().getAll();
                // With no stored group, the shared userGroup is saved; otherwise it takes the
                // first stored group's id so every complex below points at a real row.
                if (userGroupList.isEmpty()) {
                    getUserGroupService().save(userGroup);
                } else {
                    userGroup.setId(userGroupList.get(0).getId());
                }
                userComplexList = getUserComplexService().getAll();
                // Every user complex is reparented to the single shared userGroup before it is
                // wrapped.
                for (Complex complex : userComplexList) {
                    complex.setParent(userGroup);
                    userDataBaseList.add(new ComplexModel(complex));
                }
                LOGGER.info(String.format("User db initial time %d%n", System.currentTimeMillis() - startTime));
                LOGGER.info(String.format("User complex initial time %d%n", System.currentTimeMillis() - startTime));
                return true;
            }
        };
        // Only success opens the main window; if the task fails, the splash stays with the
        // progress bar still bound.
        checkDataBasesTask.stateProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue == Worker.State.SUCCEEDED && checkDataBasesTask.getValue()) {
                progressBar.progressProperty().unbind();
                progressBar.setProgress(1);
                try {
                    showMainStage(initStage, mainDataBaseList, userDataBaseList);
                } catch (IOException e) {
                    LOGGER.error("Unexpected exception", e);
                }
            }
        });

        new Thread(checkDataBasesTask).start();
    }

    private VBox getSplashLayout() {
        VBox root = new VBox(50) ;
        root.setAlignment(Pos.BASELINE_CENTER);
        root.getStylesheets().add("/styles/main_style.css");
        root.getStyleClass().add("splash_root_panel");
        ImageView programIcoImageView = new ImageView("/assets/icons/life_commander_ico.png");
        VBox.setMargin(programIcoImageView, new Insets(50, 0, 0, 0));
        Label programNameLabel = new Label("LIFE COMMANDER 4.0");
        programNameLabel.getStyleClass().add("splash_program_name_label");
        Label byLabel = new Label("by");
        byLabel.getStyleClass().add("by_label");
        ImageView companyImageView = new ImageView(new Image(configPropertiesService.getCompanyLogoPath()));
        // Only this company type's logo is limited to a height of 100.
        if (getCompanyType() == CompanyType.OlviaNova) {
            companyImageView.setFitHeight(100);
        }
        progressBar = new ProgressBar();
        progressBar.setPrefHeight(8);
        progressBar.setPrefWidth(500);
        Label copyRightLabel = new Label(configPropertiesService.getCopyrightString() + " All rights reserved.");
        copyRightLabel.getStyleClass().add("copyright_label");
        root.getChildren().addAll(programIcoImageView, programNameLabel, byLabel, companyImageView, progressBar, copyRightLabel);
        return root;
    }

    /**
     * Returns true when the database file can be used. An existing main database is kept when the
     * configured main version is not above the version the group service reports. If the
     * configured version is higher and the delete succeeds, a fresh copy is exported. Example:
     * configured 5 and stored 4 deletes and re-exports; 4 and 4 keeps the file.
     */
    private boolean checkDatabaseFiles(String dataBaseName, File resultDirectory) {
        File dbFile = new File(resultDirectory.getAbsolutePath() + File.separator + dataBaseName);
        LOGGER.info("{}", dbFile.getAbsolutePath());
        long startTime = System.currentTimeMillis();
        if (dbFile.exists()) {
            LOGGER.info(String.format("%s db file success%n", dataBaseName));
            if (dataBaseName.equals(mainDbName)) {
                GroupService groupService = getMainDataBaseGroupService();
                if (groupService != null) {
                    if (configPropertiesService.getMainDataBaseVersion() > groupService.getUserDbVersion()) {
                        if (dbFile.delete()) {
                            LOGGER.info("{}", "Old db was deleted");
                        } else {
                            LOGGER.warn("Cannot delete old database file: {}", dbFile.getAbsolutePath());
                            // If the outdated file cannot be deleted, the existing file is still
                            // used.
                            return true; // Continue with old DB if deletion fails
                        }
                    } else {
                        return true;
                    }
                }
            }
            // For the user database, a higher configured version triggers a delete attempt. The
            // method still returns true without exporting a new copy.
            if (dataBaseName.equals(userDbName)) {
                GroupService groupService = getUserGroupService();
                if (groupService != null) {
                    if (configPropertiesService.getUserDataBaseVersion() > groupService.getUserDbVersion()) {
                        if (dbFile.delete()) {
                            LOGGER.info("{}", "Old db was deleted");
                        } else {
                            LOGGER.warn("Cannot delete old database file: {}", dbFile.getAbsolutePath());
                        }
                    }
                    return true;
                }
            }
        }
        // Reached when the file is missing, was deleted, or its group service could not be opened.
        // The bundled resource is exported into the folder, and false is returned only if that
        // export throws.
        LOGGER.warn("{} db file is missing or outdated", dataBaseName);
        String dbPath;
        try {
            dbPath = StaticHelpers.ExportResource(dataBaseName, resultDirectory.toPath(), false);
        }
        catch (Exception ex) {
            return false;
        }
        LOGGER.info(String.format("Time for copping %s is %d%n", dbPath, System.currentTimeMillis() - startTime));
        return true;
    }

    public static ConfigPropertiesService getConfigPropertiesService() {
        return configPropertiesService;
    }

    public static String getMainDbName() {
        return mainDbName;
    }

    public static String getUserDbName() {
        return userDbName;
    }

    public static String getUserDbAbsolutePath() {
        return userDbAbsolutePath;
    }

    public static String getMainDbAbsolutePath() {
        return mainDbAbsolutePath;
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * Updates the static value and stores it in the config; needs the config service created in
     * init.
     */
    public static void setDeviceType(DeviceType deviceType) {
        Main.deviceType = deviceType;
        configPropertiesService.setDeviceType(deviceType);
    }

    /**
     * Creates the service on first use. If construction throws, the error is logged, null is
     * returned and the next call tries again.
     */
    public static ComplexService getUserComplexService() {
        if (userComplexService == null) {
            try {
                userComplexService = new ComplexService(userDbAbsolutePath);
            }
            catch (Exception exception) {
                LOGGER.error("Unexpected exception", exception);
            }
        }
        return userComplexService;
    }

    /**
     * Instance-level lazy service for the main database; like the static getters it returns null
     * after a failed construction.
     */
    public GroupService getMainDataBaseGroupService() {
        if (mainDbGroupService == null) {
            try {
                mainDbGroupService = new GroupService(mainDbAbsolutePath);
            }
            catch (Exception exception) {
                LOGGER.error("Unexpected exception", exception);
            }
        }
        return mainDbGroupService;
    }

    public static ProgramService getUserProgramService() {
        if (userProgramService == null) {
            try {
                userProgramService = new ProgramService(userDbAbsolutePath);
            }
            catch (Exception exception) {
                LOGGER.error("Unexpected exception", exception);
            }
        }
        return userProgramService;
    }

    public static GroupService getUserGroupService() {
        if(userGroupService == null) {
            try {
                userGroupService = new GroupService(userDbAbsolutePath);
            }
            catch (Exception exception) {
                LOGGER.error("Unexpected exception", exception);
            }
        }
        return userGroupService;
    }//getUserGroupService

    /**
     * Opens a new service on every call with no caching; returns null when the service cannot be
     * created.
     */
    public static List<Frequency> getUserDataBaseFrequencyList() {
        FrequencyService frequencyService = null;
        try {
            frequencyService = new FrequencyService(Main.userDbAbsolutePath);
        }
        catch (Exception e) {
            LOGGER.error("Unexpected exception", e);
        }
        if (frequencyService == null) return null;
        return frequencyService.getAll();
    }//getUserDataBaseFrequencyList

    /**
     * Loads the main frequencies once. Every call then resets the channel fields: output type 0 on
     * the second channel, the second channel's value and duration copied to the third, and output
     * type 1 on the third. Since the copy only reads second-channel values, repeated calls give
     * the same result.
     */
    public static List<Frequency> getMainDataBaseFrequencyList() {
        if (mainDataBaseFrequencyList == null) {
            FrequencyService frequencyService = null;
            try {
                frequencyService = new FrequencyService(mainDbAbsolutePath);
            }
            catch (Exception e) {
                LOGGER.error("Unexpected exception", e);
            }
            if (frequencyService == null) return null;
            mainDataBaseFrequencyList = frequencyService.getAll();
        }
        mainDataBaseFrequencyList.forEach(item -> {
            item.setOutputTypeSecondChannel(0);
            item.setThirdChannelValue(item.getSecondChannelValue());
            item.setThirdChannelDuration(item.getSecondChannelDuration());
            item.setOutputTypeThirdChannel(1);
        });
        return mainDataBaseFrequencyList;
    }//getMainDataBaseFrequencyList

    /**
     * The kind of list is chosen from its first element. A complex list is filled directly; for a
     * group list, each group's children are filled. A null or empty list, or a failed frequency
     * load, ends the task without changes.
     */
    public static Task<Void> getFillProgramsChildListTask(List<BaseItem<?>> baseItemObservableList, boolean mainDb) {
        return new Task<>() {
            @Override
            protected Void call() {
                if (baseItemObservableList == null || baseItemObservableList.isEmpty()) {
                    return null;
                }
                List<Frequency> frequencyList;
                if (mainDb) {
                    frequencyList = getMainDataBaseFrequencyList();
                }
                else {
                    frequencyList = getUserDataBaseFrequencyList();
                }
                if (frequencyList == null) {
                    return null;
                }
                if (baseItemObservableList.get(0) instanceof ComplexModel) {
                    fillComplexListByFrequencies(baseItemObservableList, frequencyList);
                }
                if (baseItemObservableList.get(0) instanceof GroupModel) {
                    for (BaseItem<?> group : baseItemObservableList) {
                        // The identity map turns the wildcard child list into a List<BaseItem<?>>
                        // that the filling method accepts.
                        List<BaseItem<?>> itemList = group.getChildList().stream().map(item -> item).collect(Collectors.toList());
                        fillComplexListByFrequencies(itemList, frequencyList);
                    }
                }
                return null;
            }
        };
    }//getFillProgramsChildListTask

    /**
     * Expects every child of each item to be a ProgramModel; any other child type makes the cast
     * throw.
     */
    private static void fillComplexListByFrequencies(List<BaseItem<?>> baseItemList, List<Frequency> frequencyList) {
        // Pre-group frequencies by parentId for O(1) lookup per program.
        Map<Integer, List<Frequency>> frequenciesByProgramId =
                frequencyList.stream().collect(Collectors.groupingBy(Frequency::getParentId));

        for (BaseItem<?> complex : baseItemList) {
            for (BaseItem<?> baseItem : complex.getChildList()) {
                ProgramModel programModel = (ProgramModel) baseItem;
                // Programs that already have children are skipped, so a second run adds no
                // duplicate frequencies.
                if (programModel.getChildList().size() > 0) {
                    continue;
                }
                List<Frequency> filteredList = frequenciesByProgramId
                        .getOrDefault(programModel.getId(), List.of());

                List<FrequencyModel> frequencyModels = new ArrayList<>(filteredList.size());
                for (Frequency frequency: filteredList) {
                    frequencyModels.add(new FrequencyModel(frequency));
                }
                frequencyModels.forEach(item -> item.setParentItem(programModel));
                programModel.setChildList(frequencyModels);
            }
        }
    }

    public static GroupModel getMainDbDeviceGroup() {
        return mainDbDeviceGroup;
    }

    /**
     * Opens a new service on every call; returns null if construction throws.
     */
    public static ComplexService getMainDbComplexService() {
        ComplexService complexService = null;
        try {
            complexService = new ComplexService(mainDbAbsolutePath);
        }
        catch (Exception exception) {
            LOGGER.error("Unexpected exception", exception);
        }
        return complexService;
    }

    public static String getResourceName() {
        return RESOURCE_NAME;
    }

    public static Parent getMainParent() {
        return mainParent;
    }

    public static File getDataFolderPath() {
        return dataDirectory;
    }

    public static Group getUserGroup() {
        return userGroup;
    }

    public static GroupModel getUserGroupModel() {
        return userGroupModel;
    }

    public static DeviceType getDeviceType() {
        return deviceType;
    }



    public static CompanyType getCompanyType() {

        return companyType;
    }//getCompanyTypeMethodEnd

    /**
     * launch calls init on the launcher thread and then start on the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    public static HashMap<String, Boolean> getCurrentlyActiveKeys() {
        return currentlyActiveKeys;
    }

    /**
     * True while the M key is held in the main scene, based on the map updated by the key
     * handlers.
     */
    public static boolean isMKeyActive() {
        return currentlyActiveKeys.containsKey("M");
    }
}
