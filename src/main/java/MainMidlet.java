/*
 * Entry point that keeps a static reference to itself and, on the first start, creates one
 * GameController, shows its canvas and runs the controller on its own thread. Later starts only
 * show the canvas again, so the loop thread is never started twice.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. The first startApp creates the controller, shows its canvas and
 * starts its loop; later calls (after a pause) only show the canvas again.
 */
public class MainMidlet extends MIDlet {

    public static MainMidlet instance;
    private GameController controller;

    public MainMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (controller == null) {
            controller = new GameController(this);
            Display.getDisplay(this).setCurrent(controller.gameCanvas);
            new Thread(controller).start();
        } else {
            Display.getDisplay(this).setCurrent(controller.gameCanvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
