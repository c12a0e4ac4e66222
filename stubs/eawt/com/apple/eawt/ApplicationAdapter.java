/*
 * Stand-in for the adapter of the Mac application menu of com.apple.eawt: it ignores each item.
 */
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener {

	public void handleAbout(ApplicationEvent event) {
	}

	public void handlePreferences(ApplicationEvent event) {
	}

	public void handleQuit(ApplicationEvent event) {
	}
}
