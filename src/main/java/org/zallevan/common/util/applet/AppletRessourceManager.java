/*
 * Gives a hosted applet its container and the services the container shares: working directory,
 * logger, plugin manager and progress listener.
 */
package org.zallevan.common.util.applet;

import java.applet.Applet;
import java.io.File;
import java.util.logging.Logger;

import org.zallevan.common.util.notification.ProgressionListener;
import org.zallevan.common.util.plugin.PluginManager;

public abstract class AppletRessourceManager {
	public abstract Applet getParent();
	public abstract File getWorkingDirectory();
	public abstract Logger getLogger();
	public abstract PluginManager getPluginManager();
	public abstract ProgressionListener getProgressionListener();
	
}
