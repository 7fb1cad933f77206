package Dialogs;

import javafx.scene.control.Alert;

/**
 * Error message box with a title, closed by its OK button.
 */
public class AlertDialog extends Alert {

    public AlertDialog(String message, String title) {
        super(AlertType.ERROR);
        setTitle(title);
        setHeaderText(title);
        setContentText(message);
    }
}
