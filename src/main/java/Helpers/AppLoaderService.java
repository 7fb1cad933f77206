package Helpers;

import Controllers.MainController;
import javafx.application.Platform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import sample.Main;

/**
 * The update check the settings screen asks for: it reads the update description off the FX thread
 * and hands the answer to MainController.getCheckSoftwareUpdateResult on the FX thread.
 */
public class AppLoaderService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AppLoaderService.class);
    private final String url;
    private final MainController mainController;

    /**
     * url is the server folder of the program file.
     */
    public AppLoaderService(String url, MainController mainController) {
        this.url = url;
        this.mainController = mainController;
    }

    public void checkSoftwareUpdate() {
        Thread thread = new Thread(() -> {
            LOGGER.info("{}", "Check software update in " + url);
            boolean hasNewUpdate = mainController.getFtpUtil()
                    .checkUpdateVersion(StaticHelpers.getUpdateSoftwareServerURL(),
                            Main.getConfigPropertiesService().getApplicationVersionInteger())
                    .isNewUpdate();
            Platform.runLater(() -> mainController.getCheckSoftwareUpdateResult(hasNewUpdate));
        });
        thread.setDaemon(true);
        thread.start();
    }
}
