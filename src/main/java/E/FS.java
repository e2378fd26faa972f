package E;

import javax.microedition.lcdui.Canvas;

// Hook: calling equals() on an instance switches the given canvas to full-screen mode.
class FS {

    /**
     * Always returns false and only switches the given Canvas to full-screen; any other argument
     * type throws ClassCastException.
     */
    public boolean equals(Object newScreen) {
        ((Canvas)newScreen).setFullScreenMode(true);
        return false;
    }
}
