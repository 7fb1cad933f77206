package Dialogs;

import Helpers.I18N;

import javafx.application.Platform;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;

import sample.Main;

/**
 * Asks for the user's password, used to run a command with root rights. Cancel gives an empty
 * text. It belongs to the main window, so closing that window closes it too.
 */
public class LogInDialog extends Dialog<String> {

    private final PasswordField passwordField = new PasswordField();

    public LogInDialog() {
        initOwner(Main.getPrimaryStage());
        setTitle(I18N.get("log_in_title", false));
        setHeaderText(I18N.get("log_in_message", false));
        passwordField.setPromptText(I18N.get("password", false));
        getDialogPane().setContent(passwordField);
        ButtonType okButtonType = new ButtonType(I18N.get("ok", false), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(I18N.get("cancel", false), ButtonBar.ButtonData.CANCEL_CLOSE);
        getDialogPane().getButtonTypes().addAll(okButtonType, cancelButtonType);
        setResultConverter(buttonType -> buttonType == okButtonType ? passwordField.getText() : "");
        setOnShown(event -> Platform.runLater(passwordField::requestFocus));
    }

    public String getInputText() {
        return getResult() == null ? "" : getResult();
    }
}
