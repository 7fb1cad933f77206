/*
 * Builds the main window for the tests. load points the test data folder at a temp directory,
 * exports the catalogue database there and fills the groups and their programs; it then loads
 * main_scene.fxml on the FX thread and shows the window. fx runs a callable on the FX thread and
 * waits for its result. onMainWindow combines load, a body under fx and close. close stops the
 * controller's scheduled executor and hides the window, and it resets the locale to en_US for the
 * next test.
 */
package Controllers;

import Data.Models.BaseItem;
import Data.Models.GroupModel;
import Data.Services.GroupService;

import Helpers.I18N;
import Helpers.StaticHelpers;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import sample.Main;
import sample.TestDataFolder;

/**
 * The main window as Main builds it: main_scene.fxml with the bundle, the test folder's catalogue.
 */
final class MainSceneTestSupport {

    /**
     * Like Runnable, but it takes the controller and may throw checked exceptions, so test bodies
     * can make assertions and checked calls directly.
     */
    interface MainWindowBody {
        void run(MainController mainController) throws Exception;
    }

    /** Opens the main window on the folder, runs body on the FX thread, closes the window. */
    static void onMainWindow(Path folder, MainWindowBody body) throws Exception {
        MainController mainController = load(folder);
        try {
            fx(() -> {
                body.run(mainController);
                return null;
            });
        } finally {
            close(mainController);
        }
    }

    static MainController load(Path folder) throws Exception {
        TestDataFolder.use(folder);
        // Keeps the FX platform running when a test hides its last window, so the next test's load
        // can still use it.
        Platform.setImplicitExit(false);
        I18N.setLocale(new Locale("en", "US"));
        // keepExisting is false, so any earlier copy is replaced and each test starts from the
        // database packed with the program.
        StaticHelpers.ExportResource(Main.getMainDbName(), folder, false);
        List<BaseItem<?>> mainList = new ArrayList<>(
                new GroupService(Main.getMainDbAbsolutePath()).getAll().stream().map(GroupModel::new).toList());
        // Runs the fill task at once on the test thread, so the list is complete before the
        // controller receives it.
        Main.getFillProgramsChildListTask(mainList, true).run();
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource("/fxml/main_scene.fxml"),
                    ResourceBundle.getBundle(Main.getResourceName(), I18N.getLocale()));
            Parent root = loader.load();
            MainController controller = loader.getController();
            // The user list starts empty; tests that need user items add them through the
            // clipboard and paste.
            controller.setUserFullComplexList(new ArrayList<>());
            controller.setDataBaseItemList(mainList);
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return controller;
        });
    }

    static void close(MainController mainController) throws Exception {
        // Stops the polling before the window is hidden, so no scheduled task keeps running into
        // the next test.
        mainController.getScheduledExecutorService().shutdownNow();
        fx(() -> {
            mainController.getMainScene().getScene().getWindow().hide();
            I18N.setLocale(new Locale("en", "US"));
            return null;
        });
    }

    static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        // Waits at most 30 seconds. An exception from the callable comes back wrapped in an
        // ExecutionException. If fx is called on the FX thread itself, the task cannot run while
        // that thread waits, and the call ends in a TimeoutException.
        return task.get(30, TimeUnit.SECONDS);
    }

    /** The node of the shown screen with that fx:id. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T find(MainController mainController, String fxId) {
        // The lookup searches only the center node, so nodes of the navigation menu are not found;
        // it gives null when nothing matches.
        return (T) mainController.getMainScene().getCenter().lookup("#" + fxId);
    }

    static List<String> names(ListView<BaseItem<?>> listView) {
        // Uses the localized names, the ones the list shows.
        return listView.getItems().stream().map(BaseItem::getLocaleName).toList();
    }
}
