/*
 * Stand-in for the browser's Java Plug-in as applet host: it creates the applet named
 * by its first argument, answers its parameters from the name=value arguments, shows it
 * in a 640x480 window and calls init() and start(); closing the window calls stop() and
 * destroy() and ends the program.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AppletViewer {

	public static void main(String[] args) throws Exception {
		final Map<String, String> parameters = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int iEqual = args[i].indexOf('=');
			parameters.put(args[i].substring(0, iEqual), args[i].substring(iEqual + 1));
		}
		final Applet applet = (Applet) Class.forName(args[0]).newInstance();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			// Code base and document base are null here, unlike the Java Plug-in, which gives the
			// page's URLs.
			public URL getCodeBase() { return null; }
			public String getParameter(String name) { return parameters.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		});
		final Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.setSize(640, 480);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		frame.setVisible(true);
		applet.init();
		applet.start();
	}
}
