/*
 * Hostname verifier whose verify returns true for every hostname and session it is given.
 */
package com.unity3d.player;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class myHostnameVerifier implements HostnameVerifier {
	@Override public boolean verify(String hostname, SSLSession session) { return true; }
}
