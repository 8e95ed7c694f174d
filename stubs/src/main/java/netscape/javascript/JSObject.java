/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject.
 * The page's window is not at hand: getWindow gives a window that prints each call
 * on standard output, as window.method(arguments), and answers null.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

	/**
	 * Only call exists here; the Plug-in's class also declares eval and getMember.
	 */
	public abstract Object call(String methodName, Object[] args);

	public static JSObject getWindow(Applet applet) {
		return new JSObject() {
			@Override
			public Object call(String methodName, Object[] args) {
				StringBuilder sb = new StringBuilder();
				if (args!=null) {
					for (int i = 0; i < args.length; i++) {
						if (i>0) sb.append(", ");
						sb.append(args[i]);
					}
				}
				System.out.println("window." + methodName + "(" + sb + ")");
				return null;
			}
		};
	}
}
