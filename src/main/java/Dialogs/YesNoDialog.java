package Dialogs;

import Helpers.I18N;

import javafx.beans.binding.StringBinding;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Question with Yes and No buttons; the title and message follow the language. isResult() is
 * true only after Yes.
 */
public class YesNoDialog extends Dialog<ButtonType> {

    private final ButtonType yesButtonType = new ButtonType(I18N.get("yes", false), ButtonBar.ButtonData.YES);

    public YesNoDialog(StringBinding title, StringBinding message) {
        titleProperty().bind(title);
        getDialogPane().contentTextProperty().bind(message);
        getDialogPane().getButtonTypes().addAll(yesButtonType,
                new ButtonType(I18N.get("no", false), ButtonBar.ButtonData.NO));
    }

    public Node getRoot() {
        return getDialogPane();
    }

    public boolean isResult() {
        return getResult() == yesButtonType;
    }
}
