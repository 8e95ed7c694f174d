package org.zallevan.common.util.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Label;

/**
 * An example child applet, as a page's deployer supplies it, for the container to embed.
 */
public class ExampleChild extends Applet implements AppletContainerChild {

	private static final long serialVersionUID = 1L;
	private AppletRessourceManager ressourceManager;

	/**
	 * The container calls this form of init. The manager is kept so the container test can read it
	 * back through getRessourceManager.
	 */
	@Override
	public void init(AppletRessourceManager ressourceManager) {
		this.ressourceManager = ressourceManager;
		setLayout(new BorderLayout());
		add(new Label("ExampleChild, working directory : " + ressourceManager.getWorkingDirectory()), BorderLayout.CENTER);
		validate();
	}

	@Override
	public AppletRessourceManager getRessourceManager() {
		return ressourceManager;
	}
}
