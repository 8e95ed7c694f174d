package org.zallevan.common.util.notification;

/**
 * You can implement this interface to listen to all the inter-progression events.
 */
public interface ProgressionListener 
{
	/**
	 * To be notified of progression events.
	 *  
	 * @param progressionBean The step of the progression.
	 */
	public void onProgressionNotified(ProgressionBean progressionBean);
}
