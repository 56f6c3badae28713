/*
 * Fetches the Play install referrer once per install, saves it, posts a JSON report over HTTP on a
 * background thread, and passes the same JSON to Unity ten seconds later. GetInstallReferrer sets
 * the static preferences store sp. The connection callback then builds the JSON through
 * GetInstallReferrerJsonMsg and hands it to PostHttp. PostHttp's failure path clears the saved
 * referrer through that same sp, so the next GetInstallReferrer call repeats the whole lookup.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.util.JsonWriter;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

public class GoogleInstallReferrer {
	public static String Tag="InstallReferrer :";
	private static SharedPreferences sp;

	public static void GetInstallReferrer(Application context) {
		{
			// Assigned before anything else because PostHttp's failure path reads this shared
			// field to remove the saved key.
			sp = context.getSharedPreferences("Ruby", Context.MODE_PRIVATE);
			String referrer = sp.getString("referrer", "");
			// A referrer saved by an earlier successful run ends the call here, so the lookup and
			// post happen once unless a failed post cleared the key.
			if (referrer != "")
				return;
		}

		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(context).build();
		referrerClient.startConnection( new InstallReferrerStateListener() {
			@Override public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						// Connection established.
						Log.d(Tag, "onInstallReferrerSetupFinished: Connection established");
						try {
							ReferrerDetails response = referrerClient.getInstallReferrer();
							// The connection is closed right after its single read; the returned
							// details object is still used below.
							referrerClient.endConnection();
							if (response == null) {
								Log.e(Tag, "onInstallReferrerSetupFinished: response is NULL");
								return;
							}
							final String finalReferrerUrl = response.getInstallReferrer();
							if (finalReferrerUrl != null) {
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("referrer", finalReferrerUrl);
								// Saved before the post starts, so a failed post's remove on the
								// background thread always runs after this write.
								editor.commit();
								final String referrerJsonMsg = GetInstallReferrerJsonMsg(response);
								Log.d(Tag, "onInstallReferrerSetupFinished: jsonMsg : " + referrerJsonMsg);
								try {
									// PostHttp only starts a thread and returns, so network errors
									// never reach this catch; they are handled inside that thread.
									PostHttp(referrerJsonMsg);
								} catch (IOException e) {
									e.printStackTrace();
								}

								// Fires once after 10*1000 ms (10 s) and sends the JSON text, not
								// the bare referrer, to Unity. Cancelling ends the timer's own
								// thread.
								final Timer timer = new Timer();
								//此处为延迟执行的代码块
								timer.schedule(new TimerTask() {
									public void run() {
										Log.d(Tag, "onInstallReferrerSetupFinished: referrerUrl---" + finalReferrerUrl);
										UnityPlayer.UnitySendMessage("Start", "GetSourceRe", referrerJsonMsg);
										timer.cancel();
									}
								}, 10*1000);
							} else{
								Log.e(Tag, "onInstallReferrerSetupFinished: referrerUrl is NULL");
							}
						} catch (RemoteException e) {
							e.printStackTrace();
						}

						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						// API not available on the current Play Store app.
						Log.d(Tag,"FEATURE_NOT_SUPPORTED");
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						// Connection couldn't be established.
						Log.d(Tag,"SERVICE_UNAVAILABLE");
						break;
				}
			}
			@Override public void onInstallReferrerServiceDisconnected() {
				// Try to restart the connection on the next request to
				// Google Play by calling the startConnection() method.
				Log.d(Tag,"onInstallReferrerServiceDisconnected");
				// Re-registers this same listener, so every disconnect triggers another connection
				// attempt with no limit.
				referrerClient.startConnection(this);
			}
		});
	}

	/**
	 * Builds {"sourcetype":"ruby_client","event":{...}} with the six referrer fields nested under
	 * "event"; any exception leaves the initial value as the result.
	 */
	private static String GetInstallReferrerJsonMsg(ReferrerDetails response) {
		String jsonMsg="";
		try{
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			JsonWriter writer=new JsonWriter(new OutputStreamWriter(out,"UTF-8"));
			writer.beginObject();
			writer.name("sourcetype").value("ruby_client");
			writer.name("event");
			writer.beginObject();
			writer.name("install_referrer").value(response.getInstallReferrer());
			writer.name("referrer_click_timestamp_seconds").value(response.getReferrerClickTimestampSeconds());
			writer.name("install_begin_timestamp_seconds").value(response.getInstallBeginTimestampSeconds());
			writer.name("google_play_instant").value(response.getGooglePlayInstantParam());
			writer.name("referrer_click_timestamp_server_seconds").value(response.getReferrerClickTimestampServerSeconds());
			writer.name("install_begin_timestamp_server_seconds").value(response.getInstallBeginTimestampServerSeconds());
			writer.endObject();
			writer.endObject();
			// Closing flushes the writer's buffer into out; reading out before this could miss
			// bytes.
			writer.close();

			// Decodes with the platform default charset, which is UTF-8 on Android and matches the
			// writer's encoding.
			jsonMsg=new String(out.toByteArray());

		}catch (Exception e){
			e.printStackTrace();
		}
		return jsonMsg;
	}


	//Splunk
	final static String URLstr=System.getProperty("splunk.url", "https://203.0.113.10:8088/services/collector");
	private static myX509TrustManager xtm=new myX509TrustManager();
	private static myHostnameVerifier hnv=new myHostnameVerifier();
	public static void PostHttp(final String msg)
			throws IOException {
		new Thread(){
			@Override
			public void run() {
				SSLContext sslContext=null;
				HttpURLConnection conn=null;
				try
				{
					try {
						sslContext=SSLContext.getInstance("TLS");
						// If this fails, sslContext stays null and the connection below keeps the
						// default socket factory.
						sslContext.init(null, new X509TrustManager[]{xtm},new SecureRandom());
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					}
					URL url = new URL(URLstr);
					conn = (HttpURLConnection) url.openConnection();
					if (conn instanceof HttpsURLConnection) {
						HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
						if (sslContext!=null){
							httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
						}
						httpsConn.setHostnameVerifier(hnv);
					}
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					// Waits at most 30 s to connect and 30 s for each read.
					conn.setConnectTimeout(30*1000);
					conn.setReadTimeout(30*1000);

					conn.setRequestProperty("Content-type", "application/json;charset=utf-8");

					//下面一行要根据上面json的token值设置
					conn.setRequestProperty("Authorization", "Splunk YOUR_SPLUNK_HEC_TOKEN");
					conn.connect();
					OutputStream os = conn.getOutputStream();
					os.write(msg.getBytes());
					os.flush();
					os.close();
					// getResponseCode blocks until the server answers. A status of 400 or above
					// makes getInputStream throw, which sends control to the catch below.
					Log.d("Splunk Send Succeed", msg + "responseCode" + conn.getResponseCode());
					InputStream in = conn.getInputStream();
					byte buf[] = new byte[1024];
					// Reads and discards the response body.
					while (in.read(buf) != -1) {
					}
					in.close();
					conn.disconnect();
				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.d("Splunk Send Failed", msg);
					// Clearing the saved referrer lets the next GetInstallReferrer call fetch and
					// post again.
					if (sp!=null) sp.edit().remove("referrer").commit();
					if (conn!=null) conn.disconnect();
				}
			}
		}.start();
	}

}
