/*
 * Lets a hosted applet receive the container's shared resources when it is initialised.
 */
package org.zallevan.common.util.applet;

public interface AppletContainerChild {
	void init(AppletRessourceManager ressourceManager);
	AppletRessourceManager getRessourceManager();
}
