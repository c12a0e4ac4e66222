/*
 * Stand-in for the Mac application menu of com.apple.eawt, which only Mac OS X has.
 * It keeps the listeners that the program adds, and hands them the menu item that is picked:
 * by a call to pick, or, when the program runs in a terminal, by typing About, Preferences or
 * Quit there.
 */
package com.apple.eawt;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Application {

	private static Application application;

	private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();

	public static synchronized Application getApplication() {
		if (application == null) {
			application = new Application();
			if (System.console() != null) {
				Thread menu = new Thread(application::readMenu, "Application menu");
				menu.setDaemon(true);
				menu.start();
			}
		}
		return application;
	}

	public void setEnabledPreferencesMenu(boolean enabled) {
	}

	public void addApplicationListener(ApplicationListener listener) {
		listeners.add(listener);
	}

	/**
	 * Hands the item of the application menu, "About", "Preferences" or "Quit", to every listener.
	 */
	public void pick(String item) {
		for (ApplicationListener listener : new ArrayList<ApplicationListener>(listeners)) {
			ApplicationEvent event = new ApplicationEvent(this);
			if (item.equals("About")) {
				listener.handleAbout(event);
			} else if (item.equals("Preferences")) {
				listener.handlePreferences(event);
			} else if (item.equals("Quit")) {
				listener.handleQuit(event);
			}
		}
	}

	private void readMenu() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String item = line.trim();
				EventQueue.invokeLater(() -> pick(item));
			}
		} catch (IOException e) {
			System.err.println("Application menu: " + e);
		}
	}
}
