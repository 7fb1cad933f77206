// Stand-in for FX-BorderlessScene's BorderlessScene, which no registry reachable here serves: a plain
// Scene on an undecorated stage with the members sample.Main calls (Windows path only).
package com.goxr3plus.fxborderlessscene.borderless;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class BorderlessScene extends Scene {
    private boolean snapEnabled;

    public BorderlessScene(Stage stage, StageStyle stageStyle, Parent root, double minWidth, double minHeight) {
        super(root);
        stage.initStyle(stageStyle);
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
    }

    /**
     * The library adds a stylesheet of its own; this stand-in adds none, so nothing is removed.
     */
    public void removeDefaultCSS() {
        getStylesheets().clear();
    }

    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }
}
