/*
 * Drives the main window of a JavaFX application: it builds every child scene once, swaps them
 * into the centre of a BorderPane as navigation methods are called, and keeps the in-memory lists
 * of built-in and user complexes in step with the storage services reached through Main. A
 * single-thread scheduler polls every three seconds for a removable drive and a serial device, and
 * publishes the result in checkDeviceConnectionProperty, which enables the USB button. Device
 * reads and writes run on new threads while a shared progress dialog blocks the UI until the
 * worker closes it on the JavaFX thread. selectedItem and backRunnable are shared navigation
 * state: scene setters read selectedItem to open a complex, and each one points backRunnable at
 * the menu button that leads back to it.
 */
package Controllers;

import Controls.NavigationSlideMenu;

import Converters.ComPortDevice.ComPortDevice;
import Converters.ComPortDevice.Enums.HostAnswers;

import Data.Entities.Complex;
import Data.Helpers.ProgramModelService;
import Data.Models.BaseItem;
import Data.Models.ComplexModel;
import Data.Models.ProgramModel;

import Dialogs.AlertDialog;
import Dialogs.LoadingDialog;
import Dialogs.LogInDialog;
import Dialogs.ProgressIndicatorDialog;
import Dialogs.YesNoDialog;

import Enums.DeviceType;
import Enums.ItemType;

import Helpers.AppLoaderServerService;
import Helpers.AppLoaderService;
import Data.Helpers.FrequencyModelService;
import Helpers.FtpUtil;
import Helpers.I18N;
import Helpers.SaveLoadItemsService;
import Helpers.SnackBarService;
import Helpers.StaticHelpers;
import Helpers.UpdateFileDescription;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import net.samuelcampos.usbdrivedetector.USBDeviceDetectorManager;
import net.samuelcampos.usbdrivedetector.utils.OSType;
import net.samuelcampos.usbdrivedetector.utils.OSUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sample.Main;

/**
 * controller for main scene of the application
 */
public class MainController implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainController.class);
    /**
     * Injected by FXMLLoader from the main scene file. initialize needs it to be set, because the
     * top, left and centre regions and the snack bar service are all attached to it.
     */
    @FXML
    private BorderPane main_scene;
    /**
     * User complexes as loaded from the user store, each a complex whose children are programs.
     * The add, remove, rename and search methods below change and read this list in place, and
     * most of them find a complex by comparing getId with an id or a parent id.
     */
    private List<BaseItem<?>> userFullComplexList;
    /**
     * Built-in groups: each top item is a group whose children are complexes and whose
     * grandchildren are programs. setDataBaseItemList marks the group whose id equals the list
     * size as SdDirectory, and setSdCardDirectoryScene reads the last element as that group.
     */
    private List<BaseItem<?>> dataBaseItemList;
    /**
     * Start menu block Controllers
     */
    private MainBaseProgramsListSceneController mainBaseProgramsListSceneController;
    private UserComplexListController userComplexListController;
    private CreateNewProgramSceneController createNewProgramSceneController;
    private BaseItemListSceneController baseItemListSceneController;
    private StartMenuSceneController startMenuSceneController;
    private WindowsTopPanelController windowsTopPanelController;
    private SettingsSceneController settingsSceneController;
    private TutorialSceneController tutorialSceneController;
    /**
     * FXML components of start menu block
     */
    private Parent baseItemListParent;
    private Parent startMenuSceneParent;
    private Parent mainBaseProgramsListParent;
    private Parent userComplexListParent;
    private Parent createNewProgramParent;
    private Parent settingsParent;
    private Parent tutorialParent;
    private Parent selectedParent;

    /**
     * Left-hand menu. Navigation here fires its buttons, so back actions and setSceneByItem go
     * through the same button actions that a click would trigger.
     */
    private NavigationSlideMenu navigationSlideMenu;
    private ResourceBundle resources;

    /**
     * Detects a connected removable drive. The polling task asks it for an address on each cycle
     * while no serial device is held.
     */
    private USBDeviceDetectorManager z4DeviceDetectorManager;
    /**
     * True while a drive or a serial device is seen. It is written only through Platform.runLater,
     * so the binding that disables the USB button changes on the JavaFX thread.
     */
    private final SimpleBooleanProperty checkDeviceConnectionProperty = new SimpleBooleanProperty(false);
    /**
     * Root path of the detected drive, or empty when there is none. An empty value turns drive
     * mode off: the save, load and delete methods test isEmpty before they touch any files.
     */
    private final SimpleStringProperty z4ConnectedDeviceAddress = new SimpleStringProperty("");

    /**
     * Main COM Port device
     */
    private ComPortDevice comPortDevice;
    /**
     * Handle of the three-second polling task. closeApplication cancels it.
     */
    private ScheduledFuture<?> scheduledFuture;
    /**
     * Each change of this flag is turned into a snack bar message by the listener that initialize
     * adds, through getCheckSoftwareUpdateResult.
     */
    private final SimpleBooleanProperty checkUpdateUrlProperty = new SimpleBooleanProperty(false);
    /**
     * Holds a single thread, so polling runs never overlap. The update actions shut it down before
     * the loader dialog opens.
     */
    private ScheduledExecutorService scheduledExecutorService;
    private final FtpUtil ftpUtil = new FtpUtil(Main.getConfigPropertiesService());
    /**
     * Holds references to copied items. setItemsToClipboard replaces its content, and
     * getItemsFromClipboard hands out this same list.
     */
    private List<BaseItem<?>> baseItemsClipboard = new ArrayList<>();
    /**
     * Item that the next scene should open. It is set before a menu button is fired, and most
     * scene methods reset it to null afterwards so that a stale value does not reopen an old
     * complex.
     */
    private BaseItem<?> selectedItem = null;
    private SnackBarService snackBarService;
    /**
     * Action that returns to the current list scene. Each scene setter replaces it with a firing
     * of its own menu button, and the create-program scene uses it as its cancel action.
     */
    private Runnable backRunnable;

    private AppLoaderService appLoaderService;


    /**
     * Asks the update server whether a version newer than the configured integer version exists.
     * Status 0 offers the update in a snack bar and waits for the user. Status 1 opens the loader
     * dialog at once, with no prompt. Any other status, or no new update, does nothing. initialize
     * queues this method with runLater, so it runs on the JavaFX thread.
     */
    public void checkSoftWareUpdate(){
        UpdateFileDescription updateFileDescription = ftpUtil.
                checkUpdateVersion(StaticHelpers.getUpdateSoftwareServerURL(),
                        Main.getConfigPropertiesService().getApplicationVersionInteger());
        if (updateFileDescription.isNewUpdate()) {
            if (updateFileDescription.getStatus() == 0)
                getSoftwareUpdateAction();
            if (updateFileDescription.getStatus() == 1) {
                // Deferred with runLater, so the modal loader dialog opens only after the current
                // JavaFX event has finished.
                Platform.runLater(() -> {
                    LoadingDialog loadingDialog = new LoadingDialog(new AppLoaderServerService(this, ftpUtil));
                    loadingDialog.showAndWait();
                    LOGGER.info("{}","start jar completely");
                });
            }
        }
    }


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.resources = rb;
        this.appLoaderService = new AppLoaderService(StaticHelpers.getUpdateURL(), this);
        initChildrenControllers();
        z4DeviceDetectorManager = new USBDeviceDetectorManager();

        scheduledExecutorService = Executors.newScheduledThreadPool(1);

        // Serial port access on Linux commonly depends on the dialout group. The check is queued
        // with runLater. When initialize runs on the JavaFX thread, the check therefore runs only
        // after initialize returns, by which time snackBarService is set, and it runs on the
        // thread where its login dialog can be shown.
        if (OSUtils.getOsType() == OSType.LINUX)
            Platform.runLater(() -> checkUbuntuDialoutGroups().run());

        // Runs on the scheduler thread every three seconds. While no serial device is held, the
        // drive detector is polled and its result published. Whenever no drive address is known,
        // the serial ports are probed as well. A drive therefore takes precedence: once an address
        // has been found, checkComPort is not called until the address is empty again.
        Runnable connectedDeviceCheckTask = () -> {
            LOGGER.info("{}","Check device connection");
            if (comPortDevice == null) {
                z4ConnectedDeviceAddress.set(z4DeviceDetectorManager.getZ4Device());
                // The address property is written from this worker thread. Only the boolean is
                // handed to the JavaFX thread, through a local copy, because the lambda needs an
                // effectively final value.
                boolean driveIsConnected = !z4ConnectedDeviceAddress.getValue().isEmpty();
                Platform.runLater(() -> checkDeviceConnectionProperty.set(driveIsConnected));
            }
            if (z4ConnectedDeviceAddress.get().isEmpty()) {
               checkComPort();
            }
        };

        // The listener fires on the scheduler thread, because that is the only place where the
        // address is set.
        z4ConnectedDeviceAddress.addListener((observ, oldValue, newValue) -> {
            LOGGER.info("{}","Connected new device - "+newValue);
        });

        // The USB button stays disabled while no device is reported.
        navigationSlideMenu.getUsbDeviceButton().disableProperty().bind(checkDeviceConnectionProperty.not());
        this.backRunnable = () -> navigationSlideMenu.getStartSceneButton().getMenuButton().fire();
        // The first run is immediate (delay 0), and later runs follow every 3 seconds. The
        // runnable catches nothing itself. checkComPort swallows its own exceptions, which matters
        // because a scheduled task that throws is never run again.
        scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(connectedDeviceCheckTask, 0, 3, TimeUnit.SECONDS);
        main_scene.setCenter(startMenuSceneParent);
        snackBarService=new SnackBarService(main_scene);

        checkUpdateUrlProperty.addListener((observable, oldValue, newValue) -> {
            LOGGER.info("{}","Check update listener new value - "+newValue);
            getCheckSoftwareUpdateResult(newValue);
        });

        // Queued so that the update check starts after the scene is built, not inside initialize.
        Platform.runLater(this::checkSoftWareUpdate);
    }

    /**
     * Guards comPortDevice during probing, so that two callers cannot replace or close the port at
     * the same time.
     */
    private final Object comPortLock = new Object();


    /**
     * Keeps comPortDevice pointing at a live port. A new scan is needed when there is no device,
     * when its port is closed, or when the port has vanished from the system; in the last case the
     * old port is closed and dropped first. After the optional scan, the connection state is
     * computed again from scratch, so a failed scan reports false. Every exception is caught,
     * which keeps the scheduled polling alive.
     */
    void checkComPort(){

        System.out.println("Check device connection");
        synchronized (comPortLock) {
            try {
                boolean needFindDevice = false;
                if (comPortDevice == null)
                    needFindDevice = true;
                else if(!comPortDevice.isComPortOpen())
                    needFindDevice = true;
                else if (!ComPortDevice.isSerialPortStillPresent(comPortDevice.getSerialPort())) {
                        // The port is closed before the reference is dropped, so the old handle is
                        // released before the scan below runs.
                        comPortDevice.closeSerialPort();
                        comPortDevice = null;
                        needFindDevice = true;
                    }

                if (needFindDevice) {
                    long startTime = System.currentTimeMillis();
                    // Scans the serial ports. A null result means nothing was found, and
                    // comPortDevice keeps its value, which at this point is either null or a
                    // closed port.
                    ComPortDevice foundDevice = ComPortDevice.checkSerialPortDevice();
                    if (foundDevice != null) {
                        comPortDevice = foundDevice;
                        System.out.println("Current ComPort port description ------------ "
                                + comPortDevice.getSerialPort().getPortDescription());
                        System.out.println("Current ComPort descriptive port name ------------ "
                                + comPortDevice.getSerialPort().getDescriptivePortName());
                        System.out.println("Current ComPort system port path ------------ "
                                + comPortDevice.getSerialPort().getSystemPortPath());
                        System.out.println("Current ComPort system port name ------------ "
                                + comPortDevice.getSerialPort().getSystemPortName());
                        System.out.println("Current ComPort serial number ------------ "
                                + comPortDevice.getSerialPort().getSerialNumber());
                        System.out.println("Time for finding " + (System.currentTimeMillis() - startTime));
                    }
                }

                // Evaluated after the scan, so a device found just now counts as connected in this
                // same cycle.
                boolean deviceIsConnected = comPortDevice != null
                        && comPortDevice.isComPortOpen()
                        && ComPortDevice.isSerialPortStillPresent(comPortDevice.getSerialPort());

                // Maps the device name to a type and calls updateDeviceType only when the type
                // differs, so the title and the combo box are not touched on every three-second
                // cycle. The name SWEEPER_CT_3 selects DeviceType.SWEEPER_CT_4.
                if (deviceIsConnected) {
                    if (comPortDevice.getDeviceName().equals("SWEEPER_CT_3") && Main.getDeviceType() != DeviceType.SWEEPER_CT_4) {
                        updateDeviceType(DeviceType.SWEEPER_CT_4);
                    }
                    if (comPortDevice.getDeviceName().equals("SWEEPER_CT_2") && Main.getDeviceType() != DeviceType.SWEEPER_CT_2) {
                        updateDeviceType(DeviceType.SWEEPER_CT_2);
                    }
                    if (comPortDevice.getDeviceName().equals("SWEEPER_CT") && Main.getDeviceType() != DeviceType.SWEEPER_CT) {
                        updateDeviceType(DeviceType.SWEEPER_CT);
                    }
                    if (comPortDevice.getDeviceName().equals("PARTNER_CT") && Main.getDeviceType() != DeviceType.PARTNER_CT) {
                        updateDeviceType(DeviceType.PARTNER_CT);
                    }
                }

                // deviceIsConnected is final, so the lambda can read it, and the property itself
                // is written only on the JavaFX thread.
                Platform.runLater(() -> checkDeviceConnectionProperty.set(deviceIsConnected));
            }catch (Exception exception){
                System.out.println("Device connection check error: "+exception.getMessage());
            }
        }
    }

    /**
     * Stores the global device type, then refreshes the window title and the settings combo box.
     * The title is refreshed only on Windows, where the top panel exists. The combo box update is
     * queued with runLater because checkComPort calls this method from the polling thread.
     */
    public void updateDeviceType(DeviceType deviceType) {
        Main.setDeviceType(deviceType);
        if (windowsTopPanelController != null) {
            windowsTopPanelController.updateTitle(deviceType.toString());
        }
        if (settingsSceneController != null) {
            Platform.runLater(() -> {
                settingsSceneController.getDeviceTypeComboBox().setValue(deviceType.toString());
            });
        }
    }


    /**
     * Returns a Task, but the caller runs it directly on the JavaFX thread with run(), not on a
     * worker, which lets the modal login dialog open from call(). If the groups output lacks
     * dialout, the entered password is used to add the current user to that group. A non-empty
     * answer from that command shows a snack bar asking the user to log in again. An empty
     * password skips the command, and an IOException leaves the answer empty, so no snack bar
     * appears.
     */
    Task<Void> checkUbuntuDialoutGroups() {
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                String answer = StaticHelpers.startProcess("/bin/bash -c groups");
                LOGGER.info("{}","Get groups answer " + answer);
                if (!answer.contains("dialout")) {
                    LogInDialog logInDialog = new LogInDialog();
                    logInDialog.showAndWait();
                    answer = "";
                    if (!logInDialog.getInputText().isEmpty()) {
                        String password = logInDialog.getInputText();
                        try {
                            answer = StaticHelpers.getProcessByRoot("adduser " + System.getProperty("user.name") + " dialout", password);
                            LOGGER.info("{}","Add group answer " + answer);
                        } catch (IOException e) {
                            LOGGER.error("Unexpected exception", e);
                        }

                        if (!answer.isEmpty()) {
                            snackBarService.getInformationSnackBar(I18N.get("log_in_again_to_apply_the_changes", true));
                        }
                    }
                }
                return null;

            }
        };
    }

    /**
     * Callback for checkUpdateUrlProperty. With an update, the snack bar's Ok action stops polling
     * and then shows the loader dialog modally; polling is not restarted afterwards. Without an
     * update, a plain information message is shown.
     */
    public void getCheckSoftwareUpdateResult(boolean hasNewUpdate) {
        if (hasNewUpdate) {
            LOGGER.info("{}",I18N.get("update_message", true));
            Runnable updateRunnable = () -> {
                getScheduledExecutorService().shutdown();
                LoadingDialog loadingDialog = new LoadingDialog(new AppLoaderServerService(this, ftpUtil));
                loadingDialog.showAndWait();
                LOGGER.info("{}","start jar completely");
            };
            snackBarService.getAddItemLinkedInformationSnackBar(I18N.get("update_message", false), "Ok", updateRunnable);
        } else {
            snackBarService.getInformationSnackBar(I18N.get("no_new_updates_found", true));
            LOGGER.info("{}","Your software version is actual");
        }
    }

    /**
     * Shows the same prompt as the true branch of getCheckSoftwareUpdateResult.
     * checkSoftWareUpdate uses it when the server reports status 0.
     */
    public void getSoftwareUpdateAction() {
        LOGGER.info("{}",I18N.get("update_message", true));
        Runnable updateRunnable = () -> {
            getScheduledExecutorService().shutdown();
            LoadingDialog loadingDialog = new LoadingDialog(new AppLoaderServerService(this, ftpUtil));
            loadingDialog.showAndWait();
            LOGGER.info("{}","start jar completely");
        };
        snackBarService.getAddItemLinkedInformationSnackBar(I18N.get("update_message", false), "Ok", updateRunnable);
    }

    public String getZ4ConnectedDeviceAddress() {
        return z4ConnectedDeviceAddress.get();
    }

    public SimpleStringProperty z4ConnectedDeviceAddressProperty() {
        return z4ConnectedDeviceAddress;
    }

    /**
     * Loads each child scene once with the shared resource bundle and keeps each root and
     * controller in a field. Parents that several screens reuse get Vgrow ALWAYS so they fill
     * their box. A failing load aborts the remaining loads and leaves the later fields null; the
     * scene setters that test their parent for null then do nothing.
     */
    private void initChildrenControllers() {
        try {
            // The custom top panel is created only on Windows, so windowsTopPanelController stays
            // null on other systems.
            if (OSUtils.getOsType() == OSType.WINDOWS) {
                FXMLLoader topPanelLoader = new FXMLLoader(getClass().getResource("/fxml/top_panels/windows_top_panel.fxml"));
                HBox topPanel = topPanelLoader.load();
                windowsTopPanelController = topPanelLoader.getController();
                windowsTopPanelController.setMainController(this);
                main_scene.setTop(topPanel);
            }

            // Created before the scene loaders, because the menu's constructor receives this
            // controller and initialize later binds to the menu's USB button.
            navigationSlideMenu = new NavigationSlideMenu(this);
            main_scene.setLeft(navigationSlideMenu);

            FXMLLoader userComplexListSceneLoader = new FXMLLoader(getClass().getResource("/fxml/user_complex_list_scene.fxml"), resources);
            userComplexListParent = userComplexListSceneLoader.load();
            VBox.setVgrow(userComplexListParent, Priority.ALWAYS);
            userComplexListController = userComplexListSceneLoader.getController();

            FXMLLoader startMenuScreenLoader = new FXMLLoader(getClass().getResource("/fxml/start_menu_scene.fxml"), resources);
            startMenuSceneParent = startMenuScreenLoader.load();
            startMenuSceneController = startMenuScreenLoader.getController();
            startMenuSceneController.setMainController(this);

            FXMLLoader settingScreenLoader = new FXMLLoader(getClass().getResource("/fxml/settings_scene.fxml"), resources);
            settingsParent = settingScreenLoader.load();
            settingsSceneController = settingScreenLoader.getController();
            settingsSceneController.setMainController(this);

            FXMLLoader tutorialScreenLoader = new FXMLLoader(getClass().getResource("/fxml/tutorial_scene.fxml"), resources);
            tutorialParent = tutorialScreenLoader.load();
            tutorialSceneController = tutorialScreenLoader.getController();

            FXMLLoader mainBaseProgramsListLoader = new FXMLLoader(getClass().getResource("/fxml/main_base_programs_list_scene.fxml"), resources);
            mainBaseProgramsListParent = mainBaseProgramsListLoader.load();
            mainBaseProgramsListSceneController = mainBaseProgramsListLoader.getController();
            VBox.setVgrow(mainBaseProgramsListParent, Priority.ALWAYS);

            FXMLLoader createNewProgramsLoader = new FXMLLoader(getClass().getResource("/fxml/create_new_program_scene.fxml"), resources);
            createNewProgramParent = createNewProgramsLoader.load();
            createNewProgramSceneController = createNewProgramsLoader.getController();
            createNewProgramSceneController.setMainController(this);
            // setCreateNewProgramSceneParent passes the cancel task again each time that scene
            // opens, so the value given here is replaced at that point.
            createNewProgramSceneController.setCancelButtonTask(backRunnable);

            FXMLLoader baseItemListSceneLoader = new FXMLLoader(getClass().getResource("/fxml/base_item_list_scene.fxml"), resources);
            baseItemListParent = baseItemListSceneLoader.load();
            baseItemListSceneController = baseItemListSceneLoader.getController();
            baseItemListSceneController.setMainController(this);

            // The user list shows its content inside the base item list scene through
            // updateBaseItemListContent, so it needs that scene's controller.
            userComplexListController.setBaseItemController(baseItemListSceneController);

            // Insets are given as top, right, bottom and left in pixels: 18 above and below, and
            // 24 on each side.
            BorderPane.setMargin(startMenuSceneParent, new Insets(18, 24, 18, 24));
            BorderPane.setMargin(createNewProgramParent, new Insets(18, 24, 18, 24));
            BorderPane.setMargin(baseItemListParent, new Insets(18, 24, 18, 24));
        } catch (IOException ex) {
            LOGGER.error("Cannot initialize main scene controllers", ex);
        }
    }

    /**
     * Returns to the start screen. It closes any snack bar, clears the search field, forgets the
     * selection and makes the start button the back action.
     */
    public void setStartScreen() {
        snackBarService.getJfxSnackbar().close();
        startMenuSceneController.getSearch_text_field().setText("");
        main_scene.setCenter(startMenuSceneParent);
        selectedItem = null;
        backRunnable = () -> navigationSlideMenu.getStartSceneButton().getMenuButton().fire();
    }

    public void setTutorialScreen() {
        snackBarService.getJfxSnackbar().close();
        main_scene.setCenter(tutorialParent);
        selectedItem = null;
    }

    public Runnable getBackRunnable() {
        return backRunnable;
    }

    public BaseItem<?> getSelectedItem() {
        return selectedItem;
    }

    /**
     * Opens the list that holds item. selectedItem is set first (to the parent complex when item
     * is a program), so that scene setters which read it, such as setUserComplexListScene, can
     * open that complex; it is cleared afterwards. A null item does nothing. Base_Directory hands
     * the original item, not its parent, to the base list search. Item types not in the switch
     * only clear the search field.
     */
    public void setSceneByItem(ItemType itemType, BaseItem<?> item) {

        selectedItem = item;

        if (selectedItem == null) return;

        if (item instanceof ProgramModel) {
            selectedItem = item.getParentItem();
        }

        switch (itemType) {
            case Base_Directory:
                navigationSlideMenu.getBaseDirectoryButton().getMenuButton().fire();
                mainBaseProgramsListSceneController.searchClickItemEvent(item);
                break;
            case UserProgram:
                navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
                userComplexListController.setSelectedItem(item);
                break;
            case FromArchive:
                navigationSlideMenu.getArchiveButton().getMenuButton().fire();
                userComplexListController.setSelectedItem(item);
                break;
            case SdDirectory:
                navigationSlideMenu.getSdDirectoryButton().getMenuButton().fire();
                userComplexListController.setSelectedItem(item);
                break;
        }

        baseItemListSceneController.cleanSearchTextField();

        selectedItem = null;

    }

    public void setUserDirectory() {
        navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
    }

    public CreateNewProgramSceneController getCreateNewProgramSceneController() {
        return createNewProgramSceneController;
    }

    /**
     * Shows the user programs inside the shared base item list scene. A program in selectedItem is
     * replaced by its parent. A complex of type UserProgram is opened directly, and anything else
     * returns the list to its root. Each logged time is the duration since startTime was last
     * reset.
     */
    public void setUserComplexListScene() {

        if (userComplexListParent != null) {

            long startTime=System.currentTimeMillis();
            userComplexListController.setTitleText(I18N.get("my_programs", true));
            LOGGER.info("{}","User program list build time - "+(System.currentTimeMillis()-startTime));
            updateBaseItemListContent(userComplexListParent);
            LOGGER.info("{}","Set userComplexListParent control - "+(System.currentTimeMillis()-startTime));
            userComplexListController.setBaseItemController(baseItemListSceneController);
            LOGGER.info("{}","Set BaseItemController control - "+(System.currentTimeMillis()-startTime));
            if (selectedItem instanceof ProgramModel) {
                selectedItem = selectedItem.getParentItem();
            }
            if (selectedItem != null && (selectedItem instanceof ComplexModel)
                    && (selectedItem.getItemType() == ItemType.UserProgram)) {
                //item need cast to complexModel, item is complex
                userComplexListController.setSelectedComplexModel((ComplexModel) selectedItem);
            } else {
                startTime=System.currentTimeMillis();
                //if item not a complex, set list to root
                userComplexListController.backButtonAction();
                LOGGER.info("{}","Back button action time - "+(System.currentTimeMillis()-startTime));
            }

            startTime=System.currentTimeMillis();
            backRunnable = () -> navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
            LOGGER.info("{}","Back runner time - "+(System.currentTimeMillis()-startTime));

        }

    }

    /**
     * Puts the user list back into the content slot without rebuilding it. The subtitle is made
     * visible again only when a complex is open.
     */
    public void setUserComplexListSceneBack() {
        if (userComplexListParent != null) {

            if(userComplexListController.isSomeComplexSelected()){
                baseItemListSceneController.getScreenSubTitleLabel().setVisible(true);
            }

            updateBaseItemListContent(userComplexListParent);
            selectedItem = null;
        }

    }

    /**
     * The base list is filled only once, from the groups typed Base_Directory, and later calls
     * reuse it. The navigation state is reset before the first group is opened.
     */
    public void setMainBaseProgramsListScene() {

        if (mainBaseProgramsListParent != null) {
            selectedItem = null;
            if (!mainBaseProgramsListSceneController.isMainBaseListInitialize()) {
                List<BaseItem<?>> dataBaseList = dataBaseItemList.stream()
                        .filter(item -> item.getItemType() == ItemType.Base_Directory)
                        .collect(Collectors.toList());
                mainBaseProgramsListSceneController.setMainBaseItemObservableList(dataBaseList);
            }

            backRunnable = () -> navigationSlideMenu.getBaseDirectoryButton().getMenuButton().fire();
            mainBaseProgramsListSceneController.setBaseItemListSceneController(baseItemListSceneController);
            // When the title box holds more than three children, only its first child is removed.
            if (baseItemListSceneController.getTitleBox().getChildren().size() > 3) {
                baseItemListSceneController.getTitleBox().getChildren().remove(0);
            }
            // The first group is opened each time this scene is shown, so the list must hold at
            // least one group, or get(0) throws.
            mainBaseProgramsListSceneController.clickItemEvent(mainBaseProgramsListSceneController.getGroup_listView().getItems().get(0));
            mainBaseProgramsListSceneController.getGroup_listView().refresh();
            updateBaseItemListContent(mainBaseProgramsListParent);
        }
    }

    public AppLoaderService getAppLoaderService() {
        return appLoaderService;
    }

    /**
     * Opens the program editor. With a selection, the back action becomes a lambda that climbs
     * from a program to its complex and fires the menu button for that item's type; without a
     * selection, the previous back action is kept. A selected program is edited in place.
     * Otherwise a new empty program is created whose parent is the selection, which may be a
     * complex or null.
     */
    public void setCreateNewProgramSceneParent() {
        if (createNewProgramParent != null) {

            if (selectedItem != null) {
                backRunnable = () -> {
                    // The lambda reads selectedItem when it runs, not when it is created, and the
                    // value may have changed or been cleared by then, hence this check.
                    if (selectedItem == null || selectedItem.getItemType() == null) return;
                    //item need cast to complexModel, item is program
                    if (selectedItem instanceof ProgramModel) {
                        selectedItem = selectedItem.getParentItem();
                    }
                    if (selectedItem.getItemType() == ItemType.UserProgram)
                        navigationSlideMenu.getUserDirectoryButton().getMenuButton().fire();
                    if (selectedItem.getItemType() == ItemType.SdDirectory)
                        navigationSlideMenu.getSdDirectoryButton().getMenuButton().fire();
                    if (selectedItem.getItemType() == ItemType.UsbDevice)
                        navigationSlideMenu.getUsbDeviceButton().getMenuButton().fire();
                    if (selectedItem.getItemType() == ItemType.Base_Directory)
                        navigationSlideMenu.getBaseDirectoryButton().getMenuButton().fire();

                    baseItemListSceneController.cleanSearchTextField();
                    selectedItem = null;
                };

            }
            createNewProgramSceneController.setCancelButtonTask(backRunnable);

            if (selectedItem != null && selectedItem instanceof ProgramModel) {
                createNewProgramSceneController.setCurrentProgram((ProgramModel) selectedItem);
            } else {
                ProgramModel programModel = new ProgramModel("");
                programModel.setParentItem(selectedItem);
                createNewProgramSceneController.setCurrentProgram(programModel);
            }

            createNewProgramSceneController.checkSoftwareChannelsType();
            snackBarService.getJfxSnackbar().close();
            main_scene.setCenter(createNewProgramParent);
            // Editing is disabled while the editor itself is open. updateBaseItemListContent does
            // the same for the list scenes.
            getNavigationSlideMenu().getEditProgramButton().setDisable(true);
        }

    }

    public void setBackRunnable(Runnable task) {
        this.backRunnable = task;
    }

    /**
     * The archive view reuses the user list scene. Unlike the user-program setter, this one clears
     * selectedItem when no complex of type FromArchive is opened, and it sets the archive control
     * panel before the content is shown.
     */
    public void setArchiveSceneParent() {
        if (userComplexListParent != null) {

            long startTime=System.currentTimeMillis();

            LOGGER.info("{}","Archive list build time - "+(System.currentTimeMillis()-startTime));
            userComplexListController.setTitleText(I18N.get("archive", true));
            userComplexListController.setBaseItemController(baseItemListSceneController);
            if (selectedItem instanceof ProgramModel) {
                selectedItem = selectedItem.getParentItem();
            }
            if (selectedItem != null && (selectedItem instanceof ComplexModel)
                    && (selectedItem.getItemType() == ItemType.FromArchive)) {
                //item need cast to complexModel, item is complex
                userComplexListController.setSelectedComplexModel((ComplexModel) selectedItem);
            } else {
                //if item not a complex, set list to root
                userComplexListController.backButtonAction();
                selectedItem = null;
            }
            userComplexListController.setArchiveItemListControlPanel();
            updateBaseItemListContent(userComplexListParent);
            backRunnable = () -> navigationSlideMenu.getArchiveButton().getMenuButton().fire();
        }

    }

    /**
     * Reads the device contents on a new thread while the shared progress dialog blocks this one.
     * setUsb closes the dialog on the JavaFX thread once the list is shown, and that is what lets
     * showAndWait return.
     */
    public void setUsbDeviceSceneParent() {

        if (userComplexListParent != null) {
            new Thread(() -> setUsb(progressIndicatorDialog)).start();
            progressIndicatorDialog.showAndWait();
        }
    }

    /**
     * Worker side of the USB scene. From a serial device it reads the complex list plus up to five
     * sessions, types them all as UsbDevice and flags the sessions. A failure there leaves an
     * empty or partial list and posts a warning. When a drive address is set, the list read from
     * that drive replaces the serial result. The UI changes and the dialog close are queued with
     * runLater, in that order.
     */
    private void setUsb(ProgressIndicatorDialog progressIndicatorDialog) {

        List<BaseItem<?>> complexListFromDevice = new ArrayList<>();

        if (comPortDevice != null) {

            long startTime = System.currentTimeMillis();
            LOGGER.info("{}","Get complexs list file");

            try {
                complexListFromDevice=comPortDevice.getComplexList();

                for (BaseItem<?> baseItem : complexListFromDevice) {
                    baseItem.setItemType(ItemType.UsbDevice);
                }
                LOGGER.info("{}","Time for getting complexes file - "+(System.currentTimeMillis()-startTime));

                startTime = System.currentTimeMillis();
                // Session id 0 means that all sessions are read. loadSessionAction returns an
                // empty list for any other value.
                List<ComplexModel> sessionsList = loadSessionAction((byte) 0);
                sessionsList.forEach(item -> {
                    item.setItemType(ItemType.UsbDevice);
                    item.setSession(true);
                });
                LOGGER.info("{}","Time for getting sessions files - "+(System.currentTimeMillis()-startTime));

                complexListFromDevice.addAll(sessionsList);
            }catch (Exception exception){
                LOGGER.info("{}","comPortDevice.getComplexList() exception "+exception.getMessage());
                Platform.runLater(() -> getSnackBarService().getWarningSnackBar("comPortDevice.getComplexList() exception "+exception.getMessage()));
            }
        }

        if (!z4ConnectedDeviceAddress.get().isEmpty()) {
            File deviceDirectoryPath = new File(z4ConnectedDeviceAddress.get());
            complexListFromDevice = userComplexListController.getComplexListFromFile(deviceDirectoryPath);
        }

        // Copied into a final local, because the lambda cannot capture the reassigned variable.
        List<BaseItem<?>> finalComplexListFromDevice = complexListFromDevice;
        Platform.runLater(() -> {
            userComplexListController.setComplexList(finalComplexListFromDevice);
            userComplexListController.setTitleText(I18N.get("usb_device", true));
            userComplexListController.setBaseItemController(baseItemListSceneController);
            userComplexListController.setUsbDeviceItemListControlPanel();
            userComplexListController.backButtonAction();
            updateBaseItemListContent(userComplexListParent);
            backRunnable = () -> navigationSlideMenu.getUsbDeviceButton().getMenuButton().fire();
            progressIndicatorDialog.close();
        });
    }

    /**
     * Builds one complex for each device session. Only sessionId 0 is handled: sessions 1 to 5 are
     * read, and each non-null program list becomes a complex named S plus the number, with that
     * number as its id, so session 3 becomes S3 with id 3. A null list skips that number. The
     * first exception ends the loop and keeps the sessions already built. With no device, or any
     * other id, the result is empty.
     */
    public List<ComplexModel> loadSessionAction(byte sessionId) {
        List<ComplexModel> complexModelList = new ArrayList<>();
        if (getComPortDevice() != null) {
            List<ProgramModel> sessionProgramList = new ArrayList<>();
            try {
                if (sessionId == 0) {
                    for (byte i = 1; i <= 5; i++) {
                        sessionProgramList = getComPortDevice().getProgramListBySessionId(i);
                        if (sessionProgramList != null) {
                            ComplexModel complexModel = new ComplexModel("S" + i, Main.getUserGroupModel());
                            complexModel.setId(i);
                            complexModel.setSession(true);
                            complexModel.addChildList(sessionProgramList);
                            complexModelList.add(complexModel);
                        }

                    }
                }

            } catch (Exception exception) {
                LOGGER.error("Unexpected exception", exception);
            }
        }
        return complexModelList;
    }

    /**
     * Fills the list it is given instead of returning one: serial complexes come first, each given
     * its program list by id, then the complexes read from the drive. Every item must be a
     * ComplexModel for the cast. A failure on one complex is logged and the others continue. Drive
     * complexes are appended after the serial loop, so they do not get program lists from the
     * device.
     */
    private Task<Void> loadFilesFromDeviceTask(List<BaseItem<?>> complexListFromDevice) {
        return new Task<Void>() {
            @Override
            protected Void call() {

                if (comPortDevice != null) {

                    try {
                        complexListFromDevice.addAll(comPortDevice.getComplexList());
                    } catch (Exception exception) {
                        LOGGER.error("Unexpected exception", exception);
                        LOGGER.info("{}","comPortDevice.getComplexList() exception " + exception.getMessage());
                    }

                    for (BaseItem<?> complex : complexListFromDevice) {
                        try {
                            ((ComplexModel) complex).setChildList(comPortDevice.getProgramListByComplexId(complex.getId()));
                        } catch (Exception exception) {
                            LOGGER.error("Unexpected exception", exception);
                            LOGGER.info("{}","comPortDevice.getProgramListByComplexId id = "
                                    + complex.getId() + " exception " + exception.getMessage());
                        }
                    }

                }

                if (!z4ConnectedDeviceAddress.get().isEmpty()) {
                    File deviceDirectoryPath = new File(z4ConnectedDeviceAddress.get());
                    complexListFromDevice.addAll(userComplexListController.getComplexListFromFile(deviceDirectoryPath));
                }
                return null;
            }
        };
    }


    /**
     * The back action fires the settings button, so going back reloads this same scene.
     */
    public void setSettingSceneParent() {
        snackBarService.getJfxSnackbar().close();
        main_scene.setCenter(settingsParent);
        selectedItem = null;
        backRunnable = () -> navigationSlideMenu.getSettingsButton().getMenuButton().fire();
    }

    /**
     * Takes the last group of dataBaseItemList as the SD directory group and shows a new list of
     * its children, so adding or removing items in the shown list does not change the group's own
     * list. A selected program is replaced by its parent complex. A complex of type SdDirectory is
     * opened, and anything else goes to the list root. dataBaseItemList must not be empty, since
     * the element at size minus one is read.
     */
    public void setSdCardDirectoryScene() {
        if (userComplexListParent != null) {
            BaseItem<?> sdDirectoryGroup = dataBaseItemList.get(dataBaseItemList.size() - 1);
            List<BaseItem<?>> sdDirectoryList = new ArrayList<>(sdDirectoryGroup.getChildList());
            userComplexListController.setTitleText(I18N.get("SD_directory", true));
            userComplexListController.setComplexList(sdDirectoryList);
            userComplexListController.setBaseItemController(baseItemListSceneController);


            if (selectedItem instanceof ProgramModel) {
                selectedItem = selectedItem.getParentItem();
            }
            if (selectedItem != null && (selectedItem instanceof ComplexModel)
                    && (selectedItem.getItemType() == ItemType.SdDirectory)) {
                //item need cast to complexModel, item is complex
                userComplexListController.setSelectedComplexModel((ComplexModel) selectedItem);
            } else {
                //if item not a complex, set list to root
                userComplexListController.backButtonAction();
            }

            updateBaseItemListContent(userComplexListParent);
            backRunnable = () -> navigationSlideMenu.getSdDirectoryButton().getMenuButton().fire();

        }
    }

    /**
     * Update main BaseItemListSceneController container children for most another controllers
     *
     * @param contentBox - parent need to be seted
     */

    private void updateBaseItemListContent(Parent contentBox) {
        // The root box holds two fixed children and a content slot at index 2. If the slot holds
        // another parent, that parent is removed, and then an empty slot is filled. For example,
        // switching from the user list to the base list: the size is 3 and the slot differs, so
        // one child is removed to leave 2 and the base list is added. Showing the same parent
        // again: the size is 3 and the slot matches, so nothing changes. Other sizes are left
        // alone.
        if (baseItemListSceneController.getRootBox().getChildren().size() == 3
                && !baseItemListSceneController.getRootBox().getChildren().get(2).equals(contentBox)) {
            baseItemListSceneController.getRootBox().getChildren().remove(2);
        }

        if (baseItemListSceneController.getRootBox().getChildren().size() == 2) {
            baseItemListSceneController.getRootBox().getChildren().add(contentBox);
        }

        // Every list scene passes through here, so each switch closes the snack bar and disables
        // editing.
        snackBarService.getJfxSnackbar().close();
        if (main_scene.getCenter() != baseItemListParent)
            main_scene.setCenter(baseItemListParent);
        getNavigationSlideMenu().getEditProgramButton().setDisable(true);
    }

    /**
     * Refreshes locale names in place and returns the same list. For built-in groups it also sorts
     * the complexes, and each complex's programs, by locale name with a Collator for the current
     * locale, so the order follows that language's collation rules instead of char codes. Items of
     * other types are relocalised but not sorted.
     */
    private  List<BaseItem<?>> localizationItemList(List<BaseItem<?>> baseItemList) {
        for (BaseItem<?> baseItem : baseItemList) {
            StaticHelpers.updateItemsLocale(baseItem);
            if (baseItem.getItemType() == ItemType.Base_Directory) {
                baseItem.getChildList().sort(Comparator.comparing(BaseItem::getLocaleName, Collator.getInstance((I18N.getLocale()))));
                baseItem.getChildList().forEach(item -> item.getChildList()
                        .sort(Comparator.comparing(BaseItem::getLocaleName
                                , Collator.getInstance((I18N.getLocale())))));
            }
        }
        return baseItemList;
    }

    /**
     * Relocalises both lists in place. Both lists must already be set, because their sizes are
     * read first.
     */
    public void updateDataBaseItemsLocalization() {
        long startTime= System.currentTimeMillis();
        LOGGER.info("{}","User data base size is "+userFullComplexList.size());
        localizationItemList(userFullComplexList);
        LOGGER.info("{}","Localization user items time - "+(System.currentTimeMillis()-startTime));

        startTime= System.currentTimeMillis();
        LOGGER.info("{}","Main data base size is "+dataBaseItemList.size());
        localizationItemList(dataBaseItemList);
        LOGGER.info("{}","Localization main items time - "+(System.currentTimeMillis()-startTime));

    }


    /**
     * Keeps the given list itself, after localising it in place.
     */
    public void setUserFullComplexList(List<BaseItem<?>> userFullComplexList) {
        this.userFullComplexList = localizationItemList(userFullComplexList);
    }

    public List<BaseItem<?>> getUserFullComplexList() {
        return userFullComplexList;
    }

    public List<BaseItem<?>> getDataBaseItemList() {
        return dataBaseItemList;
    }

    /**
     * Types every group as Base_Directory, then retypes as SdDirectory the first group whose id
     * equals the list size: with four groups, that is the group with id 4. The order matters,
     * since the second call overrides the first for that group. The list is then localised and
     * sorted, and the list itself is kept.
     */
    public void setDataBaseItemList(List<BaseItem<?>> dataBaseItemList) {
        this.dataBaseItemList = dataBaseItemList;
        for (BaseItem<?> baseItem : this.dataBaseItemList) {
            StaticHelpers.setBaseItemType(baseItem, ItemType.Base_Directory);
        }

        this.dataBaseItemList.stream().filter(baseItem -> baseItem.getId() == dataBaseItemList.size())
                .findFirst()
                .ifPresent(group -> StaticHelpers.setBaseItemType(group, ItemType.SdDirectory));
        localizationItemList(this.dataBaseItemList);
    }

    public UserComplexListController getUserComplexListController() {
        return userComplexListController;
    }

    /**
     * Finds the user list's own instance that matches an item from elsewhere. A complex is matched
     * by id. A program is matched by finding its parent complex by parent id, then the program by
     * id among that complex's children. Returns null for other types or when there is no match.
     */
    public BaseItem<?> getCurrentUserItem(BaseItem<?> baseItem) {
        BaseItem<?> findingComplex;
        if (baseItem instanceof ComplexModel) {
            return userFullComplexList.stream().filter(item -> item.getId() == baseItem.getId())
                    .findFirst()
                    .orElse(null);
        } else if (baseItem instanceof ProgramModel) {
            findingComplex = userFullComplexList.stream().filter(item -> item.getId() == baseItem.getParentId())
                    .findFirst()
                    .orElse(null);
            if (findingComplex == null) return null;
            return findingComplex.getChildList()
                    .stream()
                    .filter(item -> item.getId() == baseItem.getId())
                    .findFirst()
                    .orElse(null);
        }
        return null;
    }

    public void setSelectedItem(BaseItem<?> selectedItem) {
        this.selectedItem = selectedItem;
    }

    /**
     * Inserts or appends a program in its parent complex in the user list and stores it. Inserting
     * at startIndex renumbers every child from 1 and stores them all: inserting at index 1 into
     * [A, B] gives A 1, new 2 and B 3. A negative index appends.
     */
    public void addProgramToUserComplexList(int startIndex, ProgramModel programModel) {
        long startTime = System.currentTimeMillis();
        try {
            Optional<ComplexModel> complexModelOptional = userFullComplexList.stream()
                    .filter(complexModel -> complexModel.getId() == programModel.getParentId())
                    .map(element -> (ComplexModel) element)
                    .findFirst();

            complexModelOptional.ifPresent(complexModel -> {
                if (startIndex > -1) {
                    complexModel.getChildList().add(startIndex, programModel);
                    for (int i = 0; i < complexModel.getChildList().size(); i++) {
                        complexModel.getChildList().get(i).setOrderNumber(i + 1);
                    }
                    Main.getUserProgramService().saveProgramModel(programModel);
                    Main.getUserProgramService().updateProgramModel(complexModel.getChildList());

                } else {
                    // Appending numbers on from 1 as inserting does: with 2 children the new
                    // program gets 3. Nothing happens at all when the parent complex is not in the
                    // user list.
                    programModel.setOrderNumber(complexModel.getChildList().size() + 1);
                    complexModel.addChild(programModel);
                    Main.getUserProgramService().saveProgramModel(programModel);
                }
                complexModel.updateSearchItem();

            });
            LOGGER.info(String.format("Time for copping complex to list %d\n", System.currentTimeMillis() - startTime));

        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * All programs are assumed to share the first one's parent, and the list must not be empty,
     * since get(0) is read. Inserting renumbers every child from 1 and later updates them all,
     * while appending numbers only the new programs. The new programs are saved in either case.
     */
    public void addProgramListToUserComplexList(int startIndex, List<ProgramModel> programModelList) {


        Optional<ComplexModel> complexModelOptional = userFullComplexList.stream()
                .filter(complexModel -> complexModel.getId() == programModelList.get(0).getParentId())
                .map(element -> (ComplexModel) element)
                .findFirst();

        long startTime = System.currentTimeMillis();
        LOGGER.info(String.format("Time for copping list %d\n", System.currentTimeMillis() - startTime));
        complexModelOptional.ifPresent(complexModel -> {
            if (startIndex > -1) {
                complexModel.getChildList().addAll(startIndex, programModelList);
                for (int i = 0; i < complexModel.getChildList().size(); i++) {
                    complexModel.getChildList().get(i).setOrderNumber(i + 1);
                }
            } else {
                // Appended programs are numbered on from 1 as inserted ones are: with 4 children,
                // the new ones get 5, 6, 7 and so on.
                for (int i = 0; i < programModelList.size(); i++) {
                    programModelList.get(i).setOrderNumber(complexModel.getChildList().size() + i + 1);
                }
                complexModel.addChildList(programModelList);
            }
            Main.getUserProgramService().saveProgramModel(programModelList);
            if (startIndex > -1) Main.getUserProgramService().updateProgramModel(complexModel.getChildList());
        });

    }

    /**
     * Sets the type on each item and on its counterpart in the user list, so each item must have
     * such a counterpart. Only a list that starts with a complex is stored. In that case the whole
     * list is cast to complexes, so it must hold only complexes. Program types change in memory
     * only.
     */
    public void changeItemType(List<BaseItem<?>> baseItemList, ItemType itemType) {
        if (baseItemList == null || baseItemList.size() == 0) {
            return;
        }
        for (BaseItem<?> baseItem : baseItemList) {

            BaseItem<?> item = getCurrentUserItem(baseItem);

            item.setItemType(itemType);
            baseItem.setItemType(itemType);
        }

        if (baseItemList.get(0) instanceof ComplexModel) {
            Main.getUserComplexService()
                    .updateItemType(baseItemList
                            .stream()
                            .map(item -> (ComplexModel) item)
                            .collect(Collectors.toList()));
        }

    }

    /**
     * An id of -1 marks a complex that is not yet stored: it gets the user group as parent, is
     * localised, saved and added to the in-memory list. Any other id is only updated through the
     * service, and the in-memory list is left as it is.
     */
    public void addComplexToUserComplexList(ComplexModel complexModel) {
        if (complexModel.getId() == -1) {
            complexModel.setParentItem(Main.getUserGroupModel());
            StaticHelpers.updateItemsLocale(complexModel);
            Main.getUserComplexService().saveComplexModel(complexModel);
            getUserFullComplexList().add(complexModel);
        } else {
            Main.getUserComplexService().update(complexModel);
        }
    }

    /**
     * Empty input does nothing. Otherwise every complex is given a new parent and type before
     * saving, so the stored copies carry the user group and the UserProgram type.
     */
    public void addComplexListToUserComplexList(List<ComplexModel> complexModelList) {
        if (complexModelList.size() == 0) {
            return;
        }
        complexModelList.forEach(item -> {
            item.setParentItem(Main.getUserGroupModel());
            item.setItemType(ItemType.UserProgram);
        });

        Main.getUserComplexService().saveComplexModel(complexModelList);
        userFullComplexList.addAll(complexModelList);
    }

    /**
     * Stores complexes under the main database group. Unlike the user variant, this method changes
     * no in-memory list, so dataBaseItemList is not changed.
     */
    public void addComplexListToMainComplexList(List<ComplexModel> complexModelList) {
        if (complexModelList.size() == 0) {
            return;
        }
        complexModelList.forEach(item -> {
            item.setParentItem(Main.getMainDbDeviceGroup());
            item.setItemType(ItemType.Base_Directory);
        });

        Main.getMainDbComplexService().saveComplexModel(complexModelList);
    }

    /**
     * Saves and adds the complex without changing its parent or type, so the caller must have set
     * them.
     */
    public void addUserComplexToList(ComplexModel complexModel) {
        StaticHelpers.updateItemsLocale(complexModel);
        Main.getUserComplexService().saveComplexModel(complexModel);
        userFullComplexList.add(complexModel);
    }

    /**
     * Null leaves the clipboard unchanged, while an empty list clears it.
     */
    public void setItemsToClipboard(List<BaseItem<?>> baseItemList) {
        if (baseItemList == null) {
            return;
        }
        baseItemsClipboard.clear();
        baseItemsClipboard.addAll(baseItemList);
    }

    public List<BaseItem<?>> getItemsFromClipboard() {
        return baseItemsClipboard;
    }

    public BorderPane getMainScene() {
        return main_scene;
    }

    public NavigationSlideMenu getNavigationSlideMenu() {
        return navigationSlideMenu;
    }

    /**
     * Removes the item from the in-memory list only; nothing is deleted from the store. A complex
     * is removed by equals. A program is removed by equals from the child list of the complex
     * whose id matches the program's parent id.
     */
    public void removeItemFromUserList(BaseItem<?> baseItem) {
        if (baseItem instanceof ComplexModel) {
            userFullComplexList.remove(baseItem);
        } else if (baseItem instanceof ProgramModel) {
            BaseItem<?> findingComplex = userFullComplexList.stream().filter(item ->
                    item.getId() == baseItem.getParentId()).findFirst().orElse(null);
            if (findingComplex != null)
                findingComplex.getChildList().remove(baseItem);
        }
    }

    /**
     * Deletes from both the store and memory. Complexes are removed from the list by id, so any
     * instance with the same id is removed.
     */
    public void removeItemsFromUserList(List<BaseItem<?>> baseItemList) {
        for (BaseItem<?> baseItem : baseItemList) {
            if (baseItem instanceof ComplexModel) {
                Main.getUserComplexService().deleteComplexModel((ComplexModel) baseItem);
                userFullComplexList.removeIf(item -> item.getId() == baseItem.getId());
            } else if (baseItem instanceof ProgramModel) {
                BaseItem<?> findingComplex = userFullComplexList.stream().filter(item ->
                        item.getId() == baseItem.getParentId()).findFirst().orElse(null);
                // A program is deleted only when its parent complex is in the user list. The
                // remaining programs are numbered from 1 again, so the stored order stays the
                // shown one.
                if (findingComplex != null) {
                    Main.getUserProgramService().deleteProgramModel((ProgramModel) baseItem);
                    findingComplex.getChildList().removeIf(item -> item.getId() == baseItem.getId());
                    List<ProgramModel> programModelList = ((ComplexModel) findingComplex).getChildList();
                    for (int i = 0; i < programModelList.size(); i++) {
                        programModelList.get(i).setOrderNumber(i + 1);
                    }
                    Main.getUserProgramService().updateProgramModel(programModelList);
                }
            }
        }
    }

    public FtpUtil getFtpUtil() {
        return ftpUtil;
    }

    /**
     * Shutdown runs in this order: release the serial port, stop polling with interruption, close
     * the FTP link, then call Main.closeWindowsApplicationProcess and close the primary stage. An
     * IOException from closing FTP is only logged, so the rest of the shutdown still runs.
     */
    public void closeApplication() {

        if (comPortDevice != null) {
            LOGGER.info("{}","Is com port closed " + comPortDevice.closeSerialPort());
        }

        getScheduledFuture().cancel(true);
        getScheduledExecutorService().shutdownNow();
        try {
            ftpUtil.close();
        } catch (IOException e) {
            LOGGER.error("Unexpected exception", e);
        }
        Main.closeWindowsApplicationProcess();
        Main.getPrimaryStage().close();
    }

    /**
     * Renames the user complex with this id in memory, both its name and its locale name, then
     * stores the change through its data entity. An unknown id does nothing.
     */
    public void updateComplexName(String complexName, long complexId) {
        BaseItem<?> complexModel = userFullComplexList
                .stream().filter(complex -> complex.getId() == complexId)
                .findFirst()
                .orElse(null);
        if (complexModel == null) {
            return;
        }
        complexModel.setName(complexName);
        complexModel.setLocaleName(complexName);

        Complex complex = (Complex) complexModel.getDataItem(true);
        Main.getUserComplexService().updateName(complex);
    }

    /**
     * Case-insensitive substring search over the search paths of built-in complexes and programs,
     * then of user complexes and programs. Complexes are included only when withParents is true;
     * programs are always included. The result is sorted by item type number. List.sort is stable,
     * so within one type the order of discovery is kept. An empty searchName matches every item.
     */
    public List<BaseItem<?>> searchForFullBaseItems(String searchName, boolean withParents) {
        long startTime = System.currentTimeMillis();
        List<BaseItem<?>> resultList = new ArrayList<>();
        for (BaseItem<?> baseGroup : dataBaseItemList) {
            for (BaseItem<?> baseComplex : baseGroup.getChildList()) {
                if (withParents && baseComplex.getItemSearchPathProperty().toLowerCase().contains(searchName.toLowerCase())) {
                    resultList.add(baseComplex);
                }
                resultList.addAll(baseComplex.getChildList().stream().filter(item -> item.getItemSearchPathProperty().toLowerCase()
                        .contains(searchName.toLowerCase())).collect(Collectors.toList()));

            }
        }

        for (BaseItem<?> userComplex : userFullComplexList) {
            if (withParents && userComplex.getItemSearchPathProperty().toLowerCase().contains(searchName.toLowerCase())) {
                resultList.add(userComplex);
            }
            resultList.addAll(userComplex.getChildList().stream().filter(item -> item.getItemSearchPathProperty()
                    .toLowerCase().contains(searchName.toLowerCase())).collect(Collectors.toList()));
        }
        LOGGER.info("{}","Search time is " + (System.currentTimeMillis() - startTime));

        resultList.sort(Comparator.comparingInt(o -> o.getItemType().getTypeNumber()));

        return resultList;
    }

    /**
     * Works on the drive only: if the drive path exists, it writes one complex file to the drive
     * root and reports one item saved. Without a drive address, nothing happens.
     */
    public void saveComplexToDeviceAction(ComplexModel complexModel) {
        if (getZ4ConnectedDeviceAddress().isEmpty()) {
            return;
        }
        long startTime = System.currentTimeMillis();
        File file = new File(getZ4ConnectedDeviceAddress());
        if (file.exists()) {
            SaveLoadItemsService.saveComplexToFile(complexModel, file.getAbsolutePath());
            snackBarService.getInformationSnackBar(I18N.get("selected_complexes_saved_successfully", false, 1));
            LOGGER.info(String.format("Time for saving is %d%n", System.currentTimeMillis() - startTime));
        }
    }


    /**
     * Writes one complex, or one session, to the serial device on a new thread while the progress
     * dialog blocks. The worker closes the dialog in finally, so the dialog also closes after a
     * failure. Names are built for every language the device reports.
     */
    public void updateComplexModelInDevice(ComplexModel complexModel) {

        if (comPortDevice != null) {
            Thread updateThread;
            ProgressIndicatorDialog progressIndicatorDialog = new ProgressIndicatorDialog();

            // Size argument used to build names: 15 by default, or 20 for a SWEEPER_CT_3 device.
            // The other save methods use the same rule.
            int languageSize = 15;
            if (getComPortDevice().getDeviceName().equals("SWEEPER_CT_3")) {
                languageSize = 20;
            }

            List<Integer> deviceLanguageIndexes = getCurrentDeviceLanguages();
            // Ids below 10 are treated as session numbers and cast to byte, so id 3 writes session
            // 3, with every program name rebuilt first.
            if (complexModel.getId() < 10) {
                byte sessionId = (byte) complexModel.getId();

                for (ProgramModel programModel : complexModel.getChildList()) {
                    programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
                }

                updateThread = new Thread(() -> {
                    try {
                        if (!HostAnswers.IsResultOk(comPortDevice.writeProgramModelListToDeviceSessionSweeper(sessionId, complexModel.getChildList())))
                            snackBarService.getWarningSnackBar("We don't write session " + sessionId);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        Platform.runLater(progressIndicatorDialog::close);
                    }
                });

            } else {
                // Programs read from the device keep their names; pasted ones have none yet.
                for (ProgramModel programModel : complexModel.getChildList()) {
                    if (programModel.getNamesArray().length == 0) programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
                }
                updateThread = new Thread(() -> {
                    try {
                        comPortDevice.updateComplexModelInDevice(complexModel);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        Platform.runLater(progressIndicatorDialog::close);
                    }
                });
            }

            updateThread.start();
            progressIndicatorDialog.showAndWait();
        }


    }

    /**
     * Reads the device's language list as comma-separated integers: the bytes "1,3,7" give [1, 3,
     * 7]. The bytes are decoded with the default charset. A read or parse failure shows its
     * message as a warning and returns the numbers parsed so far. With no device, the list is
     * empty.
     */
    public List<Integer> getCurrentDeviceLanguages() {
        List<Integer> languageList = new ArrayList<>();
        if (comPortDevice != null) {
            try {
                byte[] bytes = comPortDevice.getDeviceLanguageList();
                String[] indexStringArray = new String(bytes).split(",");
                for (String s : indexStringArray) {
                    languageList.add(Integer.parseInt(s));
                }
            } catch (Exception e) {
                getSnackBarService().getWarningSnackBar(e.getMessage());
            }
        }
        return languageList;
    }

    /**
     * Entry point for saving complexes to a device. With a serial device, it builds names for all
     * complexes and programs, runs the partner check for PARTNER_CT, and asks for confirmation
     * when any complex's binary size exceeds the device buffer; a no answer writes nothing.
     * Without a serial device, it goes straight to the worker, which writes to the drive or, when
     * there is no drive, only closes the dialog. Nothing happens when the user list scene failed
     * to load.
     */
    public void saveComplexListToDevice(List<ComplexModel> complexModelList, boolean restore, boolean useNewMode) {

        if (userComplexListParent != null) {

            if (comPortDevice != null) {

                boolean sizeOverflow = false;
                for (ComplexModel complexModel : complexModelList) {
                    long complexSize = complexModel.getBinSize();
                    // Each complex is compared on its own, not as a total, so any single one above
                    // DataBufferSize triggers the warning.
                    if (complexSize > ComPortDevice.DataBufferSize) {
                        sizeOverflow = true;
                    }
                }

                int languageSize = 15;
                if (getComPortDevice().getDeviceName().equals("SWEEPER_CT_3")) {
                    languageSize = 20;
                }

                List<Integer> deviceLanguageIndexes = getCurrentDeviceLanguages();

                for (ComplexModel complexModel : complexModelList) {
                    complexModel.setNamesArray(I18N.getAllNames(complexModel.getName(), deviceLanguageIndexes, languageSize));

                    for (ProgramModel programModel : complexModel.getChildList()) {
                        programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
                    }
                }


                if (getComPortDevice().getDeviceName().equals("PARTNER_CT")) {
                    YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("save_to_device", true)
                            , I18N.createStringBinding("device_not_support_channel1", true));
                    yesNoDialog.getRoot().setStyle("-fx-pref-width: 795px;-fx-pref-height: 240px;-fx-max-width: 795px;-fx-max-height: 240px;-fx-min-width: 795px;-fx-min-height: 240px;");
                    yesNoDialog.showAndWait();
                    // After the notice closes, the list is replaced by the result of
                    // checkComplexForPartner. The overflow flag was computed on the list as it was
                    // given.
                    complexModelList = FrequencyModelService.checkComplexForPartner(complexModelList);

                }

                // A final copy for the worker lambdas, needed because complexModelList may have
                // been reassigned above.
                List<ComplexModel> finalComplexModelList = complexModelList;
                if (sizeOverflow) {
                    YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("save_to_device", true)
                            , I18N.createStringBinding("complex_max_size_for_saving_warning_message", true));
                    yesNoDialog.getRoot().setStyle("-fx-pref-width: 795px;-fx-pref-height: 240px;-fx-max-width: 795px;-fx-max-height: 240px;-fx-min-width: 795px;-fx-min-height: 240px;");
                    yesNoDialog.showAndWait();
                    if (yesNoDialog.isResult()) {
                        new Thread(() -> saveComplexListToDeviceAction(
                                finalComplexModelList, restore, useNewMode, progressIndicatorDialog)).start();
                        progressIndicatorDialog.showAndWait();
                    }
                } else {
                    new Thread(() -> saveComplexListToDeviceAction(
                            finalComplexModelList, restore, useNewMode, progressIndicatorDialog)).start();
                    progressIndicatorDialog.showAndWait();
                }

            } else {
                List<ComplexModel> finalComplexModelList = complexModelList;
                new Thread(() -> saveComplexListToDeviceAction(finalComplexModelList, restore, useNewMode, progressIndicatorDialog)).start();
                progressIndicatorDialog.showAndWait();
            }
        }
    }

    /**
     * Runs on the worker thread that saveComplexListToDevice starts. On the serial path, restore
     * first deletes all complexes; a failure there is logged and the write still goes ahead. The
     * whole list is then written in one call, and an OK answer reports how many complexes were
     * saved. On the drive path, each complex becomes a file in the drive root. The dialog is
     * closed at the end of every path.
     */
    private void saveComplexListToDeviceAction(List<ComplexModel> complexModelList, boolean restore,
                                               boolean useNewMode, ProgressIndicatorDialog progressIndicatorDialog) {

        long startTime = System.currentTimeMillis();

        if (comPortDevice != null) {

            if (restore) {
                try {
                    comPortDevice.deleteAllComplexes();
                } catch (Exception exception) {
                    LOGGER.info("{}","Delete all complex exception " + exception.getMessage());
                }
            }

            try {
                byte[] answer = comPortDevice.writeComplexModelToDevice(complexModelList, true);
                if (HostAnswers.IsResultOk(answer)) {
                    snackBarService.getInformationSnackBar(I18N.get("selected_complexes_saved_successfully", true, complexModelList.size()));
                    LOGGER.info(String.format("Time for saving is %d%n", System.currentTimeMillis() - startTime));
                } else {
                    snackBarService.getInformationSnackBar("We don't write complex, answer size - " + answer.length + "answer is " + new String(answer));
                }

            } catch (Exception exception) {
                LOGGER.error("Unexpected exception", exception);
                snackBarService.getWarningSnackBar("writeComplexModelToDevice exception " + exception);
                LOGGER.info("{}","writeComplexModelToDevice exception " + exception);
            }
        } else {
            if (getZ4ConnectedDeviceAddress().isEmpty()) {
                // the caller waits on this dialog, so it must be closed on every path
                Platform.runLater(progressIndicatorDialog::close);
                return;
            }
            File deviceFile = new File(getZ4ConnectedDeviceAddress());
            // Restore deletes every file in the drive root, not only complex files. listFiles()
            // returns null if the path is not a readable directory, and nothing is deleted then.
            if (restore) {
                for (File file : Objects.requireNonNullElse(deviceFile.listFiles(), new File[0])) {
                    if (file.exists()) {
                        if (file.delete()) {
                            LOGGER.info("{}","file was deleted successfully");
                        } else {
                            LOGGER.info("{}","file wasn't deleted");
                        }
                    }
                }
            }

            // Files are written only when the drive path exists; otherwise nothing is saved and no
            // message appears.
            if (deviceFile.exists()) {
                for (ComplexModel complexModel : complexModelList) {
                    SaveLoadItemsService.saveComplexToFile(complexModel, deviceFile.getAbsolutePath());
                }
                snackBarService.getInformationSnackBar(I18N.get("selected_complexes_saved_successfully", false, complexModelList.size()));
                LOGGER.info(String.format("Time for saving is %d%n", System.currentTimeMillis() - startTime));
            }
        }
        Platform.runLater(progressIndicatorDialog::close);
    }

    /**
     * Writes programs to one session over the serial port, on the calling thread. Unlike the
     * complex save, the overflow test uses the sum of all the programs' binary sizes: programs of
     * sizes a, b and c are checked as a+b+c against DataBufferSize. On overflow, the write happens
     * only after a yes. Success shows the session number, and a non-OK answer shows nothing.
     * Without a serial device, nothing happens.
     */
    public void saveProgramListToDeviceSessionAction(byte sessionId, List<ProgramModel> programModelList) {
        long startTime = System.currentTimeMillis();

        if (comPortDevice != null) {
            int languageSize = 15;
            if (getComPortDevice().getDeviceName().equals("SWEEPER_CT_3")) {
                languageSize = 20;
            }
            List<Integer> deviceLanguageIndexes = getCurrentDeviceLanguages();

            for (ProgramModel programModel : programModelList) {
                programModel.setNamesArray(I18N.getAllNames(programModel.getName(), deviceLanguageIndexes, languageSize));
            }

            boolean sizeOverflow = false;

            long dataSize = programModelList.stream().mapToLong(ProgramModelService::getBinSize).sum();
            if (dataSize > ComPortDevice.DataBufferSize){
                sizeOverflow=true;
            }

            if (sizeOverflow) {
                YesNoDialog yesNoDialog = new YesNoDialog(I18N.createStringBinding("save_to_device", true)
                        , I18N.createStringBinding("complex_max_size_for_saving_warning_message", true));
                yesNoDialog.getRoot().setStyle("-fx-pref-width: 795px;-fx-pref-height: 240px;-fx-max-width: 795px;-fx-max-height: 240px;-fx-min-width: 795px;-fx-min-height: 240px;");
                yesNoDialog.showAndWait();
                if (yesNoDialog.isResult()) {
                    try {
                        if (HostAnswers.IsResultOk(comPortDevice.writeProgramModelListToDeviceSessionSweeper(sessionId, programModelList))){
                            snackBarService.getInformationSnackBar(I18N.get("session_was_saved_successfully_message", false, sessionId));
                            LOGGER.info(String.format("Time for saving is %d%n", System.currentTimeMillis() - startTime));
                        }
                    } catch (Exception exception) {
                        LOGGER.error("Unexpected exception", exception);
                        LOGGER.info("{}","writeSessionToDevice exception " + exception);
                        snackBarService.getInformationSnackBar("writeSessionToDevice exception " + exception);
                    }
                }
            } else {
                try {
                    if (HostAnswers.IsResultOk(comPortDevice.writeProgramModelListToDeviceSessionSweeper(sessionId, programModelList))){
                        snackBarService.getInformationSnackBar(I18N.get("session_was_saved_successfully_message", false, sessionId));
                        LOGGER.info(String.format("Time for saving is %d%n", System.currentTimeMillis() - startTime));
                    }
                } catch (Exception exception) {
                    LOGGER.error("Unexpected exception", exception);
                    LOGGER.info("{}","writeSessionToDevice exception " + exception);
                    snackBarService.getInformationSnackBar("writeSessionToDevice exception " + exception);
                }
            }
        }
    }

    /**
     * Deletes complexes from the serial device and, when a drive address is set, their files from
     * the drive. With removeAll, every complex is wiped first and then each session is removed by
     * its file name. Otherwise sessions are deleted as files, other complexes lose their programs,
     * and updateComplexListFileData is then called once with the given list. errorMessage keeps
     * only the last error; the final snack bar shows it, or the number of complexes when no error
     * occurred.
     */
    public void deleteSelectedComplexesFromDevice(List<ComplexModel> complexModelList, boolean removeAll) {

        String errorMessage = "";
        if (getComPortDevice() != null) {

            if (removeAll) {
                try {
                    getComPortDevice().deleteAllComplexes();
                } catch (Exception exception) {
                    errorMessage = "Delete all complex exception: " + exception.getMessage();
                    LOGGER.info("{}",errorMessage);
                }
                for (ComplexModel complexModel : complexModelList) {
                    if (complexModel.isSession())
                        try {
                            getComPortDevice().deleteFile(complexModel.getName());
                        }catch (Exception exception){
                            errorMessage = "Delete session exception: " + exception.getMessage();
                            AlertDialog alertDialog=new AlertDialog(exception.getMessage(),"Delete Session "
                                    +complexModel.getName() + " error");
                            alertDialog.showAndWait();
                        }
                }

            } else {
                boolean isUpdateComplexList = false;

                for (BaseItem<?> item : complexModelList) {

                    if (((ComplexModel) item).isSession()){
                        try {
                            getComPortDevice().deleteFile(item.getName());
                        }catch (Exception exception){
                            errorMessage = "Delete session exception: " + exception.getMessage();
                            AlertDialog alertDialog=new AlertDialog(exception.getMessage(),"Delete Session "
                                    +item.getName() + " error");
                            alertDialog.showAndWait();
                        }
                        // Sessions skip the program deletion, so a list made only of sessions
                        // never calls updateComplexListFileData.
                        continue;
                    }

                    try {
                        isUpdateComplexList = true;
                        getComPortDevice().deleteAllProgramsByComplexId(item.getId());
                    } catch (Exception exception) {
                        errorMessage = "deleteAllProgramsByComplexId exception: " + exception.getMessage();
                        AlertDialog alertDialog=new AlertDialog(exception.getMessage(),"deleteAllProgramsByComplexId "
                                +item.getId() + " error");
                        alertDialog.showAndWait();
                    }
                }

                if (isUpdateComplexList) {
                    try {
                        getComPortDevice().updateComplexListFileData(complexModelList);
                    } catch (Exception exception) {
                        LOGGER.error("Unexpected exception", exception);
                        errorMessage = "updateComplexListFileData exception " + exception.getMessage();
                        LOGGER.info("{}",errorMessage);
                    }
                }
            }
        }


        // Each complex's file path is deleted regardless of the serial result, and a file that
        // does not exist counts as an error.
        if (!getZ4ConnectedDeviceAddress().isEmpty()) {
            for (ComplexModel item : complexModelList) {
                File file = new File(item.getFilePath());
                if (file.exists()) {
                    if (file.delete()) {
                        LOGGER.info("{}","File was deleted successfully");
                    } else {
                        errorMessage = "File wasn't deleted";
                        LOGGER.info("{}",errorMessage);
                    }
                } else {
                    errorMessage = "File wasn't exist";
                    LOGGER.info("{}",errorMessage);
                }
            }
        }

        if (errorMessage.isEmpty()) {
            getSnackBarService().getInformationSnackBar(I18N.get("selected_complexes_were_deleted", false, complexModelList.size()));
        } else {
            getSnackBarService().getWarningSnackBar(errorMessage);
        }

    }


    public ComPortDevice getComPortDevice() {
        return comPortDevice;
    }

    public ScheduledFuture<?> getScheduledFuture() {
        return scheduledFuture;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public SnackBarService getSnackBarService() {
        return snackBarService;
    }

    public boolean isCheckDeviceConnectionProperty() {
        return checkDeviceConnectionProperty.get();
    }

    public SimpleBooleanProperty checkDeviceConnectionProperty() {
        return checkDeviceConnectionProperty;
    }

    /**
     * Created with the controller and reused, so every opening of the USB scene and every complex
     * save shows this same dialog. Only the worker side closes it.
     */
    private final ProgressIndicatorDialog progressIndicatorDialog=new ProgressIndicatorDialog();
}
