package com.elrerel.callCollector;

import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.defaultClasses.DefaultValues;
import com.elrerel.defaultClasses.Factory;
import com.elrerel.listeners.OAuthListener;
import com.elrerel.oAuth.OAuthHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Voer 1 call uit voor 1 opgegeven actionObject. Gebruikt het actionObject OAuth, dan wordt gewacht tot er een geldige
 * access token is voordat de call wordt gemaakt.
 */
public class CallCollectorActionRunnable implements Runnable {

	private ActionObject actionObject;
	
	/**
	 * Guarded by waitLock. wakeUpCalled records a wake-up that came before waiting started, so that
	 * wake-up is not lost.
	 */
	private final Object waitLock = new Object ();
	private boolean wakeUpCalled, canProceed;
	
	private OAuthHandler oAuthHandler;
	
	/**
	 * Both callbacks set canProceed before waking, so the waiting thread reads the outcome after
	 * it wakes.
	 */
	private OAuthListener oAuthListener = new OAuthListener () {
		
		@Override
		public void shouldStop () {
			
			canProceed = false;
			wakeUp ();
		}
		
		@Override
		public void shouldForceLogout () {
			
		}
		
		@Override
		public void canProceed () {
			
			canProceed = true;
			wakeUp ();
		}
	};
	
	public CallCollectorActionRunnable (ActionObject actionObject) {
		
		super ();
		
		this.actionObject = actionObject;
		
		this.oAuthHandler = Factory.getoAuthHandler ();
	}
	


	@Override
	public void run () {
		
		// zorg ervoor dat de applicatie niet wordt afgesloten zolang de call wordt gemaakt
		BaseModel.setActivityStillNeeded (true);
		
		// luister naar de OAuth-status voordat er calls worden gemaakt
		oAuthHandler.addOAuthListener (oAuthListener);
		
		// The listener is registered before the first call, so a token event during that call is
		// already caught.
		startCall ();
		
		// This drops all references, so an instance can run only once.
		releaseData ();
		
		// geef aan dat de applicatie nu weer mag worden afgesloten
		BaseModel.setActivityStillNeeded (false);
	}
	
	/**
	 * Serializes the collection through CallCollector.parseCall as UTF-8. It never returns null;
	 * on failure the body is empty.
	 */
	private byte[] getJSON () {
		
		String jsonString = CallCollector.parseCall (actionObject.getCallCollection ());
		
		byte[] byteData = null;
		
		if (jsonString != null) {
			try {

				byteData = jsonString.getBytes ("UTF-8");
				
			} catch (UnsupportedEncodingException e) {
				
				e.printStackTrace ();
			}
		}

		if (byteData == null) {
			
			byteData = new byte[0];
		}
		
		return byteData;
	}
	
	/**
	 * Vraag de keys op basis van de ActionObject
	 * @return
	 */
	private Set<String> getKeys () {
		
		return actionObject.getKeys ();
	}
	
	private String decryptData (byte[] data) {
		
		String decryptedData = "";
		
		if (data.length > 0) {
			
			try {
				
				decryptedData = Encryptor.decryptDataByteInStringOut (data);
				
			} catch (Exception e) {
				
				e.printStackTrace ();
			}
		}
		
		return decryptedData;
	}
	
	public void parseReceivedData (String data) {
		
		BaseModel.logCallCollector ("result: " + this + " " + data);
		
		if (data != null) {
			
			JSONObject dataJSON = null;
			
			try {
				
				dataJSON = new JSONObject (data);
				
			} catch (IllegalArgumentException e) {
				
				e.printStackTrace ();
				
			} catch (JSONException e) {
				
				e.printStackTrace ();
				
				BaseModel.log ("data: " + data);
			}

			if (dataJSON != null) {

				boolean parseData = true;
				
				// With OAuth, data is handled only when the handler accepts the status in the
				// response. Otherwise the runnable waits for a token and then repeats the whole
				// call.
				if (this.actionObject != null) {
					
					// bij een call met OAuth bepaalt de OAuth-status in de response of de data verwerkt mag worden
					parseData = !actionObject.isUseingOAuth ();
					
					if (actionObject.isUseingOAuth ()) {

						parseData = oAuthHandler.checkOAuthStatusInResponse (dataJSON);
					}
				}
				
				if (parseData) {
					
					// bepaal de notificaties per action
					JSONObject notifications = JSON.getJSONObjectFromData (dataJSON, "notificationsOrErrors");
					
					if (notifications != null) {
						
						// Each key names an action. Element i of its notification array pairs with
						// element i of the same-named array in the response root. For example,
						// {"a":["x","y"]} with "a":[{},{}] gives two notifications.
						Iterator<String> notificationLoop = notifications.keys ();
				        
				        while (notificationLoop.hasNext ()) {
				        	
				            String notification = notificationLoop.next ();
				            
				            if (!notification.isEmpty ()) {
				            	
				            	JSONArray notificationData = JSON.getJSONArrayFromData (notifications, notification);	
				            	JSONArray actionData = JSON.getJSONArrayFromData (dataJSON, notification);
				            	
				            	if (notificationData != null && actionData != null) {
				            		
				            		int aantalEvents = notificationData.length ();
				                	
									for (int i = 0; i < aantalEvents; i++) {
										
										CallCollector.notifyOnActionResponse (notification, JSON.getStringFromJSONArray (notificationData, i), JSON.getJSONObjectFromJSONArray (actionData, i));
								    }
				            	}
				            }
				        }
					}
					
				} else {
					
					// wacht totdat de oauth-token is verkregen
					waitForOauth ();
				}
			}
		}
	}
	
	
	
	/**
	 * Stuur de call als JSON via een POST-request naar de server en verwerk de response.
	 * <br/>Lukt dit niet, dan worden de listeners gemeld dat er geen internetverbinding is.
	 */
	private void doCall () {
		
		boolean success = true;
		
		try {
			
			URL url;
			
			url = new URL (DefaultValues.BASE_URL_CALL_COLLECTOR);
			URLConnection urlConnection = url.openConnection ();
			
			// XML/JSON versturen
			urlConnection.setDoInput (true);
			urlConnection.setDoOutput (true);
			urlConnection.setUseCaches (false);
			
			if (urlConnection instanceof HttpsURLConnection) {
				
				HttpsURLConnection connection = (HttpsURLConnection) urlConnection;
				connection.setRequestMethod ("POST");
				
			} else if (urlConnection instanceof HttpURLConnection) {
				
				HttpURLConnection connection = (HttpURLConnection) urlConnection;
				connection.setRequestMethod ("POST");
			}
			
			urlConnection.setDoInput (true);
			urlConnection.setDoOutput (true);
			urlConnection.setUseCaches (false);
			urlConnection.setRequestProperty ("Connection", "Keep-Alive");
			urlConnection.setRequestProperty ("Content-Type", "application/json; charset=utf-8");
			
			OutputStream out = urlConnection.getOutputStream ();
			out.write (getJSON ());
			out.flush ();
			out.close ();
			
			InputStream in = urlConnection.getInputStream ();
			
			int contentLength = urlConnection.getContentLength ();
			
			// If the server reports no length, a header is tried. If both are absent the result is
			// 0, and the stream is still read to its end. Only a negative header value counts as
			// failure.
			if (contentLength <= 0) {
				
				contentLength = urlConnection.getHeaderFieldInt ("FrisBEE-Content-Lengte-Fallback", 0);
			}
			
			String result;
			
			if (contentLength < 0) {
				
				success = false;
				
			} else {
			
				// The length only sizes the buffer; reading continues until the end of the stream.
				ByteArrayOutputStream contentBytes = new ByteArrayOutputStream (contentLength);
				
                byte[] responseBuffer = new byte[8192];
                int readBytes = 0;
                
                while ((readBytes = in.read (responseBuffer)) != -1) {
                	
                    contentBytes.write (responseBuffer, 0, readBytes);
                }

	            in.close ();
	            
	            // Decoded with the platform default charset.
	            result = new String (contentBytes.toByteArray ());

	            contentBytes.close ();
	            
	            parseReceivedData (result);
			}
			
		} catch (MalformedURLException e) {
			
			success = false;
			e.printStackTrace ();
			
		} catch (ProtocolException e) {
			
			success = false;
			e.printStackTrace ();
			
		} catch (IOException e) {
			
			success = false;
			e.printStackTrace ();
		}
		
		// maak melding voor alle activiteiten dat er geen internetverbinding is
		if (!success) {
			
			// On any failure, every collected parameter map is reported to the listeners as a lost
			// connection, one notice each.
			Set<String> keys = getKeys ();
			Map<String, ArrayList<HashMap<String, Object>>> callCollection = actionObject.getCallCollection ();
			
			if (keys != null) {
				
				for (String action : keys) {
					
					ArrayList<HashMap<String, Object>> actionData = callCollection.get (action);
					
					if (actionData != null) {
						
						int aantalCalls = actionData.size ();
						
						for (int i = 0; i < aantalCalls; i++) {
							
							CallCollector.noInternetConnection (action, actionData.get (i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Laat de runnable wachten totdat de OAuth-status bekend is
	 */
	private void waitForOauth () {
		
		synchronized (waitLock) {
			
			try {
				
				// If a wake-up already came, the wait is skipped and the flag is consumed.
				// canProceed is set false first, so only a new canProceed lets the call through.
				if (!wakeUpCalled) {
					
					canProceed = false;
					waitLock.wait ();
				}
				
				wakeUpCalled = false;
				
			} catch (InterruptedException e) {
				
				e.printStackTrace ();
			}
		}
		
		// After shouldStop or an interrupt, the call is not sent.
		if (canProceed) {
			
			startCall ();
		}
	}
	
	/**
	 * Maak de wachtende runnable wakker
	 */
	private void wakeUp () {
		
		synchronized (waitLock) {
			
			wakeUpCalled = true;
			// Only this runnable waits on waitLock, so notify is enough.
			waitLock.notify ();
		}
	}

	/**
	 * Gooi alle gevraagde data weg
	 */
	private void releaseData () {
		
		oAuthHandler.removeOAuthListener (oAuthListener);
		
		this.oAuthHandler = null;
		this.oAuthListener = null;
		this.actionObject = null;
	}
	
	/**
	 * Start de call naar de server
	 */
	private void startCall () {
		
		// Calls without OAuth go out at once. OAuth calls go out only with a valid token;
		// otherwise they wait for a handler event.
		if (actionObject.isUseingOAuth ()) {
			
			if (oAuthHandler.isAccessTokenValid ()) {
				
				doCall ();
				
			} else {
				
				waitForOauth ();
			}
			
		} else {
			
			doCall ();
		}
	}
}
