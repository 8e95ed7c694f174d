package org.zallevan.common.util.notification;

/**
 * Implemented by whatever emits ProgressionBean steps; each added ProgressionListener receives
 * them through onProgressionNotified.
 */
public interface ProgressionNotifier 
{
	/**
	 * To be notified of progression events.
	 * 
	 * @param listener The listener which will be notified.
	 */
	public void addProgressionListener(ProgressionListener listener);
	
	/**
	 * Remove the given listener from those who are notified.
	 * 
	 * @param listener The listener to remove.
	 */
	public void removeProgressionListener(ProgressionListener listener);
}
