/*
 * Runs the application lifecycle around static state. The first startApp shows a SplashCanvas
 * whose thread later calls registerMidlet and resumeMainScreen, and later starts go straight to
 * showMainScreen. exitGame stops the game canvas timers and ends the MIDlet.
 */
package Engine;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreenCanvas;
import unnamed.SplashCanvas;

public class Midlet extends MIDlet {

    public static Midlet midletInstance = null;
    public static GameScreenCanvas mainScreen = null;
    public static int startCount = 0;

    public void pauseApp() {
        if (mainScreen != null) {
            mainScreen.hideNotify();
        }

    }

    public void destroyApp(boolean arg0) {
        exitGame();

    }

    /**
     * Clearing each static after use makes a repeat call do nothing.
     */
    public static final void exitGame() {
        if (mainScreen != null) {
            mainScreen.stopTimers();
            mainScreen = null;
        }


        if(midletInstance != null) {
            midletInstance.notifyDestroyed();
            midletInstance = null;
        }

    }

    public void setMidletInstance() {
        midletInstance = this;
    }

    public void showMainScreen() {
        Display.getDisplay(this);

        Displayable nextDisp = SplashCanvas.getForeignDisplayable();

        // Null means nothing or the splash is current, so a new game canvas is built, shown and
        // started; any other screen only wakes the existing canvas.
        if (nextDisp == null) {
            mainScreen = new GameScreenCanvas(this);
            Display.getDisplay(this).setCurrent(mainScreen);
            mainScreen.startTimers();
        } else if (mainScreen != null) {
           mainScreen.showNotify();
        }
    }
    public void registerMidlet() {
        setMidletInstance();
    }
    public void startApp() {
        // startCount limits the splash to the first start; later starts skip it.
        if(startCount == 0) {

            SplashCanvas splashScreen = new SplashCanvas(this);
            splashScreen.startThread();
            startCount++;
        } else {
            showMainScreen(); 
        }
    }
    public void resumeMainScreen() {
          showMainScreen();       
    }
}
