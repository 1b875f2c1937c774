/*
 * A MIDlet whose constructor builds a GameScreen, loads its resources and runs it on a new thread
 * before the screen is shown.
 */
package MACH;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MACH_2 extends MIDlet {
	
	public Display display;
	public GameScreen canvas;
	public byte state;
	
	public MACH_2( ) {
		this.state = 1;
		this.display = Display.getDisplay( this );
		if ( this.state == 1 ) {
			this.canvas = new GameScreen( this );
			this.canvas.loadResources( );
			( new Thread( this.canvas ) ).start( );
		}
	}
	
	public void startApp( ) {
		if ( this.state == 1 ) {
			this.display.setCurrent( this.canvas );
			// Moving to 2 means later startApp calls skip setCurrent.
			this.state = 2;
		}
	}
	
	public void pauseApp( ) {
	}
	
	public void destroyApp( boolean unconditional ) {
		this.state = 0;
	}
}
