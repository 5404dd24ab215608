import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
	public ChessGame engine = null;

	// control values for the 'run loop'
	public boolean paused	  = false;
	public boolean stopped	  = false;

	/**
	 * These are static, so every instance shares the last constructed canvas's size.
	 */
	public static int iScreenWidth	  = 0; // screen value: screen width
	public static int iScreenHeight = 0; // screen value: screen height
	
	// our off-screen buffer (backbuffer)
	public Image imageBuffer	  = null;
	
	public long lastUpdate = 0;
	
	public GameMIDlet parent;
	
	public Command cmdSoftOK = null;
	public Command cmdSoftBack = null;
	
	public boolean refresh = false;
	
	/**
	 * midlet constructor.
	 */
 	public GameCanvas(GameMIDlet midlet) 
	{
		parent = midlet;
		
		// cache screen dimensions
		iScreenHeight = getHeight();
		iScreenWidth  = getWidth();
		
		// if our handler's graphics object does not support double-buffering
		// we will need to create our own image as back-buffer
		if (!isDoubleBuffered())
		{
			// attempt to create an off-screen image (our backbuffer)
			imageBuffer = Image.createImage(iScreenWidth, iScreenHeight);
		}	

		// default to paused
		// it's the responsibility of the calling midlets app lifecycle methods
		// to makes the calls to pause, resume, etc.
		paused = true;
		
		// create the game engine
		engine = new ChessGame();
		
		// start game running on its own thread.
		new Thread(this).start();
		
		// The empty labels only expose the soft keys. commandAction turns them into key codes -6
		// and -7 for the engine.
		cmdSoftOK = new Command("", Command.OK, 1);
		cmdSoftBack = new Command("", Command.BACK, 1);
		this.addCommand(cmdSoftOK);
		this.addCommand(cmdSoftBack);
		this.setCommandListener(this);
	}

 	/**
	 * called by Thread.start method.
	 */
	public void run() 
	{
		// the run loop continues until 'stopped' is set by shutdown
		stopped 	  = false;
		
		// Any exception also ends the thread silently.
		long currentTime = 0;
		long elapsed = 0;
		
		try {
			while (!stopped) {
				// we only  process and draw if the we're not suspended (paused)
				if (!paused) {
					// get current system time for this iteration of the loop
					currentTime = System.currentTimeMillis();
					
					// determine how much time has elapsed since we last
					// executed our update
					elapsed = 0;
					// The first update gets elapsed 0, since lastUpdate starts at 0.
					if(lastUpdate != 0) {
						elapsed = currentTime - lastUpdate;
					}
					
					// call engine update, passing the elapsed time
					engine.update(elapsed);
					
					// check if the page needs to be refreshed
					if(refresh == true) {
						// A pending refresh forces one redraw even if the engine asked for none.
						ChessGame.redrawMode = 1;
						refresh = false;
					}
					
					// if we are to redraw the screen, call 'repaint' and
					// flush the repaint queue with 'serviceRepaints'
					if(ChessGame.redrawMode != 0) {
						repaint();
						serviceRepaints();
					}
					
					// set previous update to current time
					lastUpdate = currentTime;
										
					// quitGame stops the loop through shutdown, so return right away.
					if (isExitRequested()) {
						parent.quitGame();
					
						return;
					}
				}

				// wait 100 milliseconds before the next iteration
				synchronized(this) {
					// wait must run inside the monitor, otherwise it throws
					// IllegalMonitorStateException.
					wait(100);
				}
			}
		} catch (Exception e) { /* Don't care */ 
		
		}
	}

 	/**
	 * draw using the provided graphics object.  If the device does not
	 * double-buffer, drawing goes to imageBuffer first and is then copied
	 * to the screen.
	 */
	public void paint(Graphics g) 
	{
		Graphics original = g;
			
		// draw into the backbuffer when we have one
		if (imageBuffer != null)
		{
			// This only happens when the device lacks double buffering. The buffered frame is
			// copied to the screen afterwards.
			g = imageBuffer.getGraphics();
		}
			
		// forward call to game engine object, which takes care of the details
		engine.paint(g);
			
		// check if we should flush our buffer
			
		if (g != original)
		{
			// here, we copy the contents of the backbuffer 'g'
			// to the context object 'original' 
			original.drawImage(imageBuffer, 0, 0, 0);
		}	
	}

 	/**
	 * save settings and stop the run loop.
	 */
	public void shutdown()
	{
		engine.saveSettings();
		
		// tell our thread's run loop to stop
		stopped = true;
	}
	
 	/**
	 * called when the application is suspended or hidden.
	 */
	public void pause() 
	{
		// This calls engine.init on every pause, so hiding and showing again runs it each time.
		if(engine != null) {
			engine.init();
		}
		
		paused = true;
	}

 	/**
	 * called when the canvas is shown again; resumes processing and
	 * requests a full redraw.
	 */
	public void resume() {
		if (paused == true) {
			paused = false;
		}
		
		// Always requests a redraw, even if the canvas was not paused.
		refresh = true;
	}

 	/** 
	 * called when a key is pressed; forwarded to the engine.
	 */
	public void keyPressed(int keyCode) 
	{
		engine.onKey(keyCode);
	}

 	/** 
	 * called if a key on the keypad has been held down.
	 */
	public void keyRepeated(int keyCode) 
	{
		getGameAction(keyCode);
		keyPressed(keyCode);
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c == cmdSoftBack) {
			keyPressed(-7);
		}
		else if(c == cmdSoftOK) {
			keyPressed(-6);
		}
	}
 	/** 
	 * called when the canvas becomes visible.
	 */
 	 
	public void showNotify() {
		// resume sets refresh too. Setting it here keeps the redraw request if resume changes.
		refresh = true;
		resume();
	}
 	
 	/** 
	 * called when the canvas is no longer visible.
	 */
	public void hideNotify() 
	{
		pause();
	}
	
	public void saveGame() {
		engine.loadOrSaveRecord(1, 0);
	}
	
	public boolean isExitRequested() {
		return engine.exitRequested;
	}
	
	public static boolean isActionKey(int key)
	{
		switch(key) {
			case -10:
			case -6:
			case -5:
			case 53:
									return true;
		}
		
		return false;
	}
	
	public static boolean isMenuKey(int key)
	{
		switch(key) {
			case -11:
			case -8:
			case -7:
											return true;
		}
		
		return false;
	}
	
	public static void ignoreEvent(int first, int second) {
		
	}
	
	public static Player melodyPlayer = null;
	public static Player midiPlayer = null;
	
	public static void loadMelody() {
		try {
			// The resource is loaded through the GameMIDlet class. On failure melodyPlayer stays
			// null and playMelody does nothing.
			melodyPlayer = Manager.createPlayer(Class.forName("GameMIDlet").getResourceAsStream("/v"), "audio/imelody");
			melodyPlayer.setLoopCount(1);
			melodyPlayer.prefetch();
		}
		catch(Exception e) { 
		
		}
	}
	
	/**
	 * Both arguments are ignored. Playback depends only on melodyOn and a loaded player.
	 */
	public static void playMelody(int first, int second) {
		if((ChessGame.melodyOn == true) && (melodyPlayer != null)) {
			try {
				melodyPlayer.start();
			}
			catch(Exception e) { 
			
			}
		}
	}
	
	public static void noOp() {
	
	}
	
	public static void playMidi(int id) {
		if(ChessGame.soundOn == true) {
			try {
				if (midiPlayer != null) {
					// The previous player is closed first, so at most one MIDI player is held. Its
					// resource is named by id, e.g. 3 → "/3".
					midiPlayer.close();
				}
			
				midiPlayer = Manager.createPlayer(Class.forName("GameMIDlet").getResourceAsStream("/" + id), "audio/midi");
				midiPlayer.setLoopCount(1);
				midiPlayer.realize();
				midiPlayer.prefetch();
			
				midiPlayer.start();
			}
			catch(Exception e) { 
		
			}
		}
	}
}
