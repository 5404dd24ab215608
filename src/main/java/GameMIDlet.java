import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle entry point. It owns one GameCanvas, whose worker thread starts in the constructor.
 */
public class GameMIDlet extends MIDlet {
    public Display display;
    public GameCanvas canvas;
    
    public GameMIDlet() {
        // Retrieve the Display object
        this.display = Display.getDisplay(this);
        
        // Create our GameCanvas
        this.canvas = new GameCanvas(this);
    }
    
    public void startApp() {
        // Display our "GameCanvas"
        this.display.setCurrent(this.canvas);
    }
    
    public void pauseApp() {
        this.canvas.pause();
    }
    
    public void destroyApp(boolean unconditional) {
        this.canvas.shutdown();
    }

    /**
     * Saves the game to slot 0 first. destroyApp then saves settings and stops the loop, and
     * notifyDestroyed goes last.
     */
    public void quitGame() {
        this.canvas.saveGame();
        destroyApp(true);
        notifyDestroyed();
    }
}
