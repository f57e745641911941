package com.renvaria.whizz;

import com.renvaria.Controller;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The broker the app registers with, and how touches move the page.
 */
final class Config {

	static final URL SERVER_URL;
	static {
		try {
			SERVER_URL = new URL("https://broker.renvaria.example/");
		} catch (final MalformedURLException e) {
			throw new AssertionError(e);
		}
	}

	/** One finger pans the shown part of the page, then scrolls it at its edge. */
	static final Controller.SwipeMode ONE_FINGER_SWIPE_MODE = Controller.SwipeMode.PAN_THEN_SCROLL;
	static final Controller.SwipeMode TWO_FINGER_SWIPE_MODE = Controller.SwipeMode.SCROLL;

	private Config() {
	}
}
