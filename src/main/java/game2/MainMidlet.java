/*
 * Builds the game screen, loads its data and starts its thread at construction, then shows it on
 * the first startApp only.
 */
package game2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	
	/**
	 * State flag: 1 until first shown, 2 afterwards, 0 once destroyed.
	 */
	public byte estado = 1;
	public Display display;
	public GameScreen gameScreen;

	
	public MainMidlet() {
		display = Display.getDisplay(this);
		if ( estado == 1 ) {
			gameScreen = new GameScreen(this);
			
			gameScreen.loadData();
			
			new Thread(gameScreen).start();
		}
	}
	
	
	public void startApp() {
		if ( estado == 1 ) {
			display.setCurrent(gameScreen);
			estado = 2;
		}
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean destroy) {
		estado = 0;
	}

}
