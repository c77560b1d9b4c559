package com.gallavio.client.controller;

import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;

/** Controller of the main screen, which shows one widget (a source, the family...) at a time. */
public abstract class MainScreenController {

    protected final Controller controller;
    private final Screen mainScreen;

    /**
     * Both references are fixed at construction; the main screen cannot be replaced afterwards,
     * only read through getMainScreen.
     */
    protected MainScreenController(Controller controller, Screen mainScreen) {
        this.controller = controller;
        this.mainScreen = mainScreen;
    }

    public Screen getMainScreen() {
        return mainScreen;
    }

    /** @return the widget the main screen shows now */
    public abstract Widget getCurrentTab();
}
