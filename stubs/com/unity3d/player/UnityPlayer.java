// Stand-in for the Unity engine, which is not here: keeps and prints each message sent to the game.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	public static final List<String> messages = new CopyOnWriteArrayList<>();

	/**
	 * Only records and prints; Unity would invoke the GameObject's method.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		String m = gameObject + "." + method + ": " + message;
		messages.add(m);
		System.out.println("Unity received " + m);
	}
}
