/*
 * MIDlet lifecycle entry: the first startApp creates the game canvas, shows it and runs it on a
 * new thread; later starts show and resume that same canvas, pauseApp pauses it, and destroyApp
 * sets the exit flag before ending.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GLoftASCR extends MIDlet {
    static GLoftASCR instance;
    static GameCanvas gameCanvas = null;
    static Display display = null;

    public GLoftASCR() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
            display.setCurrent(gameCanvas);
            new Thread(gameCanvas).start();
        } else {
            display.setCurrent(gameCanvas);
            gameCanvas.resume();
        }
    }

    public final void pauseApp() {
        // Relies on startApp having run first, since gameCanvas stays null until then.
        gameCanvas.pause();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameCanvas != null) {
            GameCanvas.setExiting(true);
        }
        super.notifyDestroyed();
    }
}
