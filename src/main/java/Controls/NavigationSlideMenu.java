/*
 * Stacks nine menu entries vertically. Each entry is tied by a method reference to the
 * MainController passed in, so a click switches the main window to that screen. The entries are
 * kept in final fields and returned by getters, which give callers each individual entry. Only the
 * edit-program entry starts disabled.
 */
package Controls;

import Controllers.MainController;

import javafx.scene.layout.VBox;

/**
 * The menu on the left of the main window: one item per screen, each opening its screen through
 * MainController.
 */
public class NavigationSlideMenu extends VBox {

    private final NavigationMenuItem startSceneButton;
    private final NavigationMenuItem baseDirectoryButton;
    private final NavigationMenuItem userDirectoryButton;
    private final NavigationMenuItem archiveButton;
    private final NavigationMenuItem sdDirectoryButton;
    private final NavigationMenuItem usbDeviceButton;
    private final NavigationMenuItem editProgramButton;
    private final NavigationMenuItem settingsButton;
    private final NavigationMenuItem tutorialButton;

    public NavigationSlideMenu(MainController mainController) {
        getStyleClass().add("navigation_slide_menu");
        // Each method reference is bound to this mainController instance, and nothing here rebinds
        // it later.
        startSceneButton = new NavigationMenuItem("start_screen", mainController::setStartScreen);
        baseDirectoryButton = new NavigationMenuItem("base_directory", mainController::setMainBaseProgramsListScene);
        userDirectoryButton = new NavigationMenuItem("my_programs", mainController::setUserComplexListScene);
        archiveButton = new NavigationMenuItem("archive", mainController::setArchiveSceneParent);
        sdDirectoryButton = new NavigationMenuItem("SD_directory", mainController::setSdCardDirectoryScene);
        usbDeviceButton = new NavigationMenuItem("usb_device", mainController::setUsbDeviceSceneParent);
        editProgramButton = new NavigationMenuItem("edit_program", mainController::setCreateNewProgramSceneParent);
        // Disabling the HBox also disables its button, because JavaFX disables every child of a
        // disabled parent.
        editProgramButton.setDisable(true);
        settingsButton = new NavigationMenuItem("settings", mainController::setSettingSceneParent);
        tutorialButton = new NavigationMenuItem("tutorial", mainController::setTutorialScreen);
        // A VBox lays out its children in list order, so this call fixes the top-to-bottom order
        // on screen.
        getChildren().addAll(startSceneButton, baseDirectoryButton, userDirectoryButton, archiveButton,
                sdDirectoryButton, usbDeviceButton, editProgramButton, settingsButton, tutorialButton);
    }

    /**
     * The getters return the live entries rather than copies, so a caller's change shows in the
     * menu at once.
     */
    public NavigationMenuItem getStartSceneButton() {
        return startSceneButton;
    }

    public NavigationMenuItem getBaseDirectoryButton() {
        return baseDirectoryButton;
    }

    public NavigationMenuItem getUserDirectoryButton() {
        return userDirectoryButton;
    }

    public NavigationMenuItem getArchiveButton() {
        return archiveButton;
    }

    public NavigationMenuItem getSdDirectoryButton() {
        return sdDirectoryButton;
    }

    public NavigationMenuItem getUsbDeviceButton() {
        return usbDeviceButton;
    }

    public NavigationMenuItem getEditProgramButton() {
        return editProgramButton;
    }

    public NavigationMenuItem getSettingsButton() {
        return settingsButton;
    }

    public NavigationMenuItem getTutorialButton() {
        return tutorialButton;
    }
}
