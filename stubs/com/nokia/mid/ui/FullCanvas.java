// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
// serves: a MIDP Canvas that asks the host for full-screen mode. Only what the game uses is here.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas throws IllegalStateException from addCommand and setCommandListener; this
 * stub keeps Canvas's, which accept them.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
