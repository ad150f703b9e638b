/*
 * Stands in for the browser's applet host, which no machine here runs: creates the applet
 * named on the command line, hands it an AppletStub (document base and code base
 * http://localhost/, parameters from name=value arguments), puts it in a JFrame and calls
 * init() and start().
 *
 *   java -cp target/classes examples/AppletFrame.java nu.pelbenia.pong.PongJApplet nosound=true
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

@SuppressWarnings("removal")
public class AppletFrame {
    public static void main(String[] args) throws Exception {
        final Map<String, String> params = new HashMap<>();
        // args[0] names the applet class. Each later argument must contain '=', or substring(0,
        // -1) throws; "a=b=c" sets a to "b=c".
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            // Names are lower-cased here and in getParameter, so parameter lookups ignore case.
            params.put(args[i].substring(0, eq).toLowerCase(), args[i].substring(eq + 1));
        }
        final URL base = new URL("http://localhost/");
        Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return params.get(name.toLowerCase()); }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        JFrame frame = new JFrame(args[0]);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(680, 760);
        frame.setVisible(true);
        // init() and start() run only after the frame is shown, so the applet already has its
        // size.
        applet.init();
        applet.start();
        // Lays out again anything that init() or start() added to the applet.
        frame.validate();
        applet.requestFocus();
    }
}
