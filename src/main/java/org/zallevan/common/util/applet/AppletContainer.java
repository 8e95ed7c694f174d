/*
 * Hosts a child applet that is chosen at run time. `init` reads the page parameters to configure
 * logging, a LocalLibManager that downloads jar libraries, and a PluginManager that uses the
 * library manager's class loader. It then asks the plugin manager for the child by name and embeds
 * it, and passes `start` and `stop` on to it. Progress from library loading is forwarded to the
 * page's JavaScript `updateProgression` function. A child implementing AppletContainerChild is
 * initialised with the shared resources; any other child gets a plain `init()`.
 */
package org.zallevan.common.util.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.io.File;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import netscape.javascript.JSObject;

import org.zallevan.common.util.notification.ProgressionBean;
import org.zallevan.common.util.notification.ProgressionListener;
import org.zallevan.common.util.plugin.PluginConfPropertiesImpl;
import org.zallevan.common.util.plugin.PluginManager;

public class AppletContainer extends Applet  {
	
	public static final String VERSION = "2.0.7";	
	
	/**
	 * Root logger. `init` replaces all of its handlers, so output from every logger that
	 * propagates to the root goes through one console handler at the configured level.
	 */
	public static Logger logger = Logger.getLogger("");

	private static final long serialVersionUID = 1L;
	private LocalLibManager libManager;

	private Applet appletChild; 

	private AppletJSONUtil appletJsonUtil;
	private PluginManager pluginManager;
	private ProgressionListener progressionListener;

	public Applet getAppletChild() {
		return appletChild;
	}

	public void setAppletChild(Applet appletChild) {
		this.appletChild = appletChild;
	}

	@Override
	public final void start() {
		logger.log(Level.INFO, "Start...");
		// The child is null until `init` has embedded one, so before that only the log line
		// happens.
		if (appletChild!=null) appletChild.start();	
	}

	@Override
	public final void stop() {
		logger.log(Level.INFO, "stop()");
		if (appletChild!=null) appletChild.stop();
	}

	@Override
	public void update(Graphics g) {
		// Paints directly instead of using the default update, which clears the background first.
		paint(g);
	}

	@Override
	public final void init() {

		Level logLevel = Level.INFO;
		try {
			// A missing or unknown level name makes `parse` throw, which leaves INFO in place.
			logLevel  = Level.parse(this.getParameter("Container_sLoggingLevel"));
		} catch (Exception e) {

		}
		Handler logHandler = new ConsoleHandler();
		logHandler.setLevel(logLevel);
		
		for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
		logger.addHandler(logHandler);

		logger.info("isLoggable(" + logLevel + ") : " + logger.isLoggable(logLevel));		

		logger.log (Level.INFO, "Version of applet contener : "+VERSION);
		logger.log (Level.INFO, "Logging level : "+logLevel.toString());

				
		appletJsonUtil = new AppletJSONUtil(JSObject.getWindow(this));		
		appletJsonUtil.setLogger(logger);
		
		// Each progress update is sent to the page as JSON; failures are only printed, so library
		// loading carries on.
		progressionListener = new ProgressionListener() {
			@Override
			public void onProgressionNotified(ProgressionBean pb) {
				try {
					appletJsonUtil.sendJavascriptCommand("updateProgression", pb.toJSONObject().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		// The applet's own class loader becomes the fallback for classes that the downloaded jars
		// do not contain.
		libManager = new LocalLibManager(getClass().getClassLoader());
		libManager.setUrlDownloadRepository(getParameter("Container_sUrlDownloadRepository"));
		libManager.setWorkingDirectory(getParameter("Container_sLocalApplicationSubDir"));

		String sSystemLoadBinList = getParameter("Container_bSystemLoadBinList");
		// Native binaries are loaded only when the parameter is exactly the lowercase text true.
		if (sSystemLoadBinList!=null && "true".equals(sSystemLoadBinList)) {
			libManager.bSystemLoadBinList = true;
		}
		
		// This must be set before the first `addAllLibs`, because that call runs the one-time
		// setup that downloads the binaries.
		libManager.sBinListCommon = getParameter("Container_sBinListCommon");
		libManager.addProgressionListener(progressionListener);

		// Jar names are separated by semicolons, e.g. "a.jar;b.jar" gives two entries; the set
		// drops repeated names.
		Scanner scanLibs = new Scanner(getParameter("Container_sLibListCommon"));
		scanLibs.useDelimiter(";");

		Set<String> setCommonLibs = new HashSet<String>();
		while (scanLibs.hasNext()) setCommonLibs.add(scanLibs.next());		

		libManager.addAllLibs(setCommonLibs);
		
		PluginConfPropertiesImpl conf = new PluginConfPropertiesImpl();
		String sPluginConfFilePath = getParameter("Container_sPluginConfFilePath");
		try {
			if (sPluginConfFilePath!=null) {
				conf.loadConf(libManager.getClassLoader().getResourceAsStream(sPluginConfFilePath), "UTF-8");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "no additional libs : sPluginConfFilePath="+sPluginConfFilePath, e);
		}
		try {
			// Extra resources a plugin asks for go to the library manager, which downloads missing
			// jars and adds them to the shared class loader.
			pluginManager = new PluginManager(conf, libManager.getClassLoader(), new PluginManager.RessourceLoader() {
				
				@Override
				public void ensureRessourceIsLoaded(ClassLoader classLoader, Set<String> setRessources) {
					libManager.addAllLibs(setRessources);					
				}
			});
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while initializing the plugin manager", e);
		}

		String sAppletChildName = getParameter("Container_sAppletChildName");
		try {

			logger.log(Level.INFO, "Trying to load the child applet : " + sAppletChildName);
			// If the instance is not an Applet, the cast below throws and the outer catch handles
			// it before anything is embedded.
			Object obj = pluginManager.getPluginInstance(sAppletChildName);
			embededAppletChild((Applet) obj);
			logger.log(Level.INFO, "Loading of child applet successfull");

			try {
				AppletContainerChild acc = (AppletContainerChild) obj;
				logger.log(Level.INFO, "Child applet is an instance of AppletContainerChild");
				
				// The child sees the container's own working directory, logger, plugin manager and
				// progress listener, not copies.
				acc.init(new AppletRessourceManager() {
					
					@Override
					public File getWorkingDirectory() {
						return libManager.getWorkingDirectory();
					}
					
					@Override
					public Applet getParent() {
						return AppletContainer.this;
					}
					
					@Override
					public Logger getLogger() {
						return logger;
					}
					
					@Override
					public PluginManager getPluginManager() {
						return AppletContainer.this.pluginManager;
					}
					
					@Override
					public ProgressionListener getProgressionListener() {
						return progressionListener;
					}
				});
				
			} catch (ClassCastException cce) {
				logger.log(Level.INFO, "Child is not an AppletContainerChild: " + cce.getMessage());
				appletChild.init();			
			}
		} catch (Exception e) {					
			e.printStackTrace();				
		}
	}


	/**
	 * Must run before the child's `init`, since the child's `getParameter`, base URLs and context
	 * only work once this stub is set; every stub call is answered by the container.
	 */
	private void embededAppletChild(final Applet appletChild) {
		this.appletChild = appletChild;
		this.appletChild.setStub(new AppletStub() {

			@Override
			public final boolean isActive() {
				return AppletContainer.this.isActive();
			}
			@Override
			public final URL getDocumentBase() {
				return AppletContainer.this.getDocumentBase();
			}
			@Override
			public final URL getCodeBase() {
				return AppletContainer.this.getCodeBase();
			}
			@Override
			public final AppletContext getAppletContext() {				
				return AppletContainer.this.getAppletContext();
			}
			@Override
			public final String getParameter(String name) {
				return AppletContainer.this.getParameter(name);
			}
			
			@Override
			public final void appletResize(int width, int height) {				
				AppletContainer.this.resize(width, height);
			}
		});
		setLayout(new BorderLayout());
		add(appletChild, BorderLayout.CENTER);
		validate();
	}
}
