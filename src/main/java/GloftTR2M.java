import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftTR2M extends MIDlet {

/* *****************************
   FIELDS FOR THE APPLICATION 
   ***************************** */
  private static GameCanvas engine;
  public static GloftTR2M instance;
    
/* ********************************
   CONSTRUCTOR FOR YOUR CONCRETE CLASS
   ******************************** */
  public GloftTR2M()
  {
    // Holds the most recently constructed MIDlet instance.
    instance=this;
  } // End Constructor
  
/* ****************************
   SUPER METHODS
   **************************** */
  // Super method startApp: Note that this method will get
  // called whenever the application is brought to
  // the foreground.  This will be the case after the
  // initial creation, and after returning from the
  // pause state.
  public final void startApp () 
  {
    // The engine is created and initialized only the first time through.
    if (engine == null)
    {
        engine=new GameCanvas(this, Display.getDisplay(this));
        engine.start();
    }	    
	
	// Runs on every startApp call, including each return from the pause state, not only the first.
	engine.resume();	
  }	// End Method startApp
  
  // Super method pauseApp
  public final void pauseApp () 
  {
    GameCanvas.pause();
  }	// End Method pauseApp
  
  // Super method for destroyApp
  public final void destroyApp (boolean flag) 
  {
      if(engine!=null)
      {
        // The flag argument is ignored, and the value is set only if startApp has already created
        // the engine.
        GameCanvas.stop();
      }
  }	// End Method destroyApp   

} // End Class GloftTR2M
