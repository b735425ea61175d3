import javax.microedition.midlet.MIDlet;

public final class App extends MIDlet {
   public static App midlet;

   public App() {
      midlet = this;
   }

   protected void startApp() {
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public static void exit() {
   }
}
