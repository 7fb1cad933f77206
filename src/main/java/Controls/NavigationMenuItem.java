/*
 * A menu entry is an HBox holding one button. The button's label is bound to the localized text
 * for the key, and its clicks run the given action.
 */
package Controls;

import Helpers.I18N;

import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * One entry of the navigation menu: a full-width button whose text follows the language.
 */
public class NavigationMenuItem extends HBox {

    private final Button menuButton = new Button();

    public NavigationMenuItem(String textKey, Runnable action) {
        getStyleClass().add("navigation_menu_item");
        menuButton.getStyleClass().add("navigation_menu_button");
        menuButton.textProperty().bind(I18N.createStringBinding(textKey, true));
        // An unbounded max width together with Hgrow ALWAYS lets the button fill the whole row
        // instead of staying at the width of its text.
        menuButton.setMaxWidth(Double.MAX_VALUE);
        menuButton.setOnAction(event -> action.run());
        HBox.setHgrow(menuButton, Priority.ALWAYS);
        getChildren().add(menuButton);
    }

    public Button getMenuButton() {
        return menuButton;
    }
}
