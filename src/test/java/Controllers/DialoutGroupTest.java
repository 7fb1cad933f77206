/*
 * Skipped when the output of groups already contains dialout. After the window loads, the test
 * searches the open windows on the FX thread for a showing stage titled "Serial port access" for
 * up to 5 seconds. It then types a password into the dialog and fires its OK button, and after
 * half a second the dialog must be hidden.
 */
package Controllers;

import Helpers.StaticHelpers;

import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static Controllers.MainSceneTestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * On Linux, a user outside the dialout group is asked for the password at start, and the
 * dialog goes once the password is given.
 */
class DialoutGroupTest {

    @Test
    void userOutsideDialoutIsAskedForPassword(@TempDir Path folder) throws Exception {
        // startProcess gives "" when the command cannot run; that contains no "dialout", so the
        // test still runs.
        assumeFalse(StaticHelpers.startProcess("/bin/bash -c groups").contains("dialout"), "already in dialout");
        MainController mainController = MainSceneTestSupport.load(folder);
        try {
            Stage dialog = null;
            for (int i = 0; i < 50 && dialog == null; i++) {
                Thread.sleep(100);
                // The window list is read through fx, because it belongs to the FX thread.
                dialog = fx(() -> (Stage) Window.getWindows().stream()
                        .filter(window -> window.isShowing() && "Serial port access".equals(((Stage) window).getTitle()))
                        .findFirst().orElse(null));
            }
            assertNotNull(dialog);
            Stage shownDialog = dialog;
            fx(() -> {
                DialogPane dialogPane = (DialogPane) shownDialog.getScene().getRoot();
                ((PasswordField) dialogPane.getContent()).setText("password");
                dialogPane.lookupAll(".button").stream().map(node -> (Button) node)
                        .filter(button -> button.getText().equals("OK")).findFirst().orElseThrow().fire();
                return null;
            });
            Thread.sleep(500);
            assertFalse(fx(shownDialog::isShowing));
        } finally {
            MainSceneTestSupport.close(mainController);
        }
    }
}
