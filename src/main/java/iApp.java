/*
 * MIDlet entry point: the constructor stores the static instance and creates the single
 * GameHost. startApp shows the canvas, pauseApp forwards hideNotify to it, and destroyApp just
 * signals destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class iApp extends MIDlet {
   private static GameHost canvas = null;
   static iApp instance = null;

   public iApp() {
      instance = this;
      Display.getDisplay(this);
      canvas = new GameHost(this);
   }

   protected void pauseApp() {
      canvas.hideNotify();
   }

   protected void startApp() {
      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
