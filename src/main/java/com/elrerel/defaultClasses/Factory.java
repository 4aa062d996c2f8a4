/*
 * Keeps one shared handler per string key in a synchronized static map, creating each handler on
 * its first request and returning that same instance afterwards. Keys are a handler class's simple
 * name, optionally followed by "_" and each id or argument. The static initializer, and every call
 * of the no-argument getoAuthHandler, register one download listener and one upload listener that
 * pass finished transfers to any BaseObject attached to them. AppIsClosed warns every stored
 * handler, removes both listeners, empties the map and clears the flag so that a later
 * getoAuthHandler call registers the listeners again.
 */
package com.elrerel.defaultClasses;

import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.listeners.UploadListener;
import com.elrerel.oAuth.OAuthHandler;
import com.elrerel.schoolblogger.dataClasses.Bericht;
import com.elrerel.schoolblogger.handlers.BerichtBestandItemHandler;
import com.elrerel.schoolblogger.handlers.BerichtHandler;
import com.elrerel.schoolblogger.handlers.BerichtMediaItemHandler;
import com.elrerel.schoolblogger.handlers.BlogBeheerderHandler;
import com.elrerel.schoolblogger.handlers.ChatGesprekBerichtHandler;
import com.elrerel.schoolblogger.handlers.ChatGesprekDeelnemerHandler;
import com.elrerel.schoolblogger.handlers.ChatGesprekHandler;
import com.elrerel.schoolblogger.handlers.GroepHandler;
import com.elrerel.schoolblogger.handlers.GroepNiveauHandler;
import com.elrerel.schoolblogger.handlers.PushInstellingenHandler;
import com.elrerel.upload.Upload;
import com.elrerel.upload.UploadHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Factory {

	/**
	 * Guards setListener so that the two listeners are added only once until AppIsClosed sets this
	 * back to false; without it every getoAuthHandler call would add them again.
	 */
	private static boolean listenerSet = false;
	
	
	
	// Listeners:
	private static DownloadListener downloadListener = new DownloadListener() {
		
		@Override
		public void fileDownloadedButAlreadyHandled(Download download) {
			// nothing
			
		}
		
		@Override
		public void fileDownloadFailed(Download download) {
			// nothing
			
		}
		
		// Returns true for every download, including ones whose instance is not a BaseObject;
		// those are ignored.
		@Override
		public boolean fileDownloaded(Download download) {
			// Every BaseObject, at any depth below it, gets the file.
			if (download.getInstance() instanceof BaseObject) {
				((BaseObject)download.getInstance()).handleDownloadedFile(download);
			}
			
			return true;
		}
		
		@Override
		public void fileRegisterdToBeDownloaded(Download download) {
			// nothing
			
		}
		
		@Override
		public void downloadProgress(Download download, int percentage) {
			// nothing
			
		}
	};
	
	private static UploadListener uploadListener = new UploadListener() {
		
		@Override
		public void uploadSuccesful(Upload upload) {
			// A transfer whose instance is not a BaseObject is ignored here and in uploadFailure.
			if (upload.getInstance() instanceof BaseObject) {
					((BaseObject)upload.getInstance()).handleUploadedFile(upload);
				}
			
		}
		
		@Override
		public void uploadProgress(Upload upload, int uploadedBytes) {
			// nothing
			
		}
		
		@Override
		public void uploadFailure(Upload upload, float remainingUploadSize) {
			// Failure goes to the same handleUploadedFile method as success, so the receiving
			// object gets no separate flag in this call and must read the outcome from the Upload
			// itself.
			if (upload.getInstance() instanceof BaseObject) {
					((BaseObject)upload.getInstance()).handleUploadedFile(upload);
				}
			
		}
		
		@Override
		public void uploadAboutToBegin(Upload upload, int totalBytes) {
			// nothing
			
		}
		
		@Override
		public void fileRegisterdToBeUploaded(Upload upload) {
			// nothing
			
		}
	};
	
	// Handlers die bewaard worden
	private final static Map<String, BaseHandler> handlers = Collections.synchronizedMap(new HashMap<String, BaseHandler>());

	
	
	
	
	static{
		// Runs once when the class is loaded, so the listeners are active before any handler is
		// requested.
		setListener();
	}
	
	
	
	// Public:
	public static synchronized void AppIsClosed(){
		// Handlers are warned before the map is cleared; clearing first would leave nothing to
		// notify.
		terminateInstances();
		
		// Listeners verwijderen:
		DownloadHandler.removeDownloadListener(downloadListener);
		UploadHandler.removeUploadListener(uploadListener);
		
		if(handlers != null)
			handlers.clear();
		
		// getoAuthHandler registers them again when the app starts anew in this process.
		listenerSet = false;
	}
	
	/**
	 * Moves the stored handler from oldKey to newKey and replaces any handler already under
	 * newKey; returns false when oldKey is absent. The key the handler received in its constructor
	 * is not changed here.
	 */
	public static synchronized boolean changeHandlerKey(String oldKey, String newKey){
		if(handlers != null){
			if(handlers.containsKey(oldKey)){
				handlers.put(newKey, handlers.get(oldKey));
				handlers.remove(oldKey);
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Builds keys such as getChildHandlerKey(GroepHandler.class, 12) giving "GroepHandler_12". A
	 * null class leaves only the suffix ("_12"), a null element adds "_null", and a null array
	 * adds nothing.
	 */
	public static String getChildHandlerKey(Class<?> baseHandlerClass, Object... objects){
		String key = "";
		
		if(baseHandlerClass != null)
			key = baseHandlerClass.getSimpleName();
		
		// Voeg eventueel parameters/id's toe:
		if(objects != null){
			for (Object object : objects)
			{
				key += "_" + object;
			}
		}
		
		return key;
	}
	
	/**
	 * Every getter below follows this check-then-put pattern; it is atomic only because each
	 * getter is synchronized on the class, which stops two threads from creating two handlers for
	 * one key.
	 */
	public static synchronized AppTekstenHandler getAppTekstenHandler(){
		AppTekstenHandler handler;
		String key = getHandlerKey(AppTekstenHandler.class);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new AppTekstenHandler(key));
		
		handler = (AppTekstenHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized BerichtHandler getBerichtHandler(int berichtId){
		BerichtHandler handler;
		String key = getChildHandlerKey(BerichtHandler.class, berichtId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new BerichtHandler(key, berichtId));
		
		handler = (BerichtHandler)handlers.get(key);
		
		return handler;
	}
	
	/**
	 * Uses the server id (getVeldid) when the bericht is on the server and the app id otherwise,
	 * so the key, and with it the handler returned, can change once isOnServer becomes true.
	 * Returns null for a null bericht.
	 */
	public static synchronized BerichtBestandItemHandler getBerichtBestandItemHandler(Bericht bericht){
		BerichtBestandItemHandler handler = null;
		
		if(bericht != null){
			if(bericht.isOnServer())
				handler = getBerichtBestandItemHandler(bericht.getVeldid());
			else
				handler = getBerichtBestandItemHandler(bericht.getAppId());
		}
		
		return handler;
	}
	
	/**
	 * The int and String overloads share one key space: id 7 and app id "7" both give
	 * "BerichtBestandItemHandler_7", and whichever handler was created first is returned for both.
	 */
	public static synchronized BerichtBestandItemHandler getBerichtBestandItemHandler(int bericht_id){
		BerichtBestandItemHandler handler;
		String key = getChildHandlerKey(BerichtBestandItemHandler.class, bericht_id);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new BerichtBestandItemHandler(key, bericht_id));
		
		handler = (BerichtBestandItemHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized BerichtBestandItemHandler getBerichtBestandItemHandler(String bericht_appId){
		BerichtBestandItemHandler handler;
		String key = getChildHandlerKey(BerichtBestandItemHandler.class, bericht_appId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new BerichtBestandItemHandler(key, bericht_appId));
		
		handler = (BerichtBestandItemHandler)handlers.get(key);
		
		return handler;
	}
	
	/**
	 * Picks the key the same way as getBerichtBestandItemHandler(Bericht): server id when
	 * isOnServer, app id otherwise, and null for a null bericht.
	 */
	public static synchronized BerichtMediaItemHandler getBerichtMediaItemHandler(Bericht bericht){
		BerichtMediaItemHandler handler = null;
		
		if(bericht != null){
			if(bericht.isOnServer())
				handler = getBerichtMediaItemHandler(bericht.getVeldid());
			else
				handler = getBerichtMediaItemHandler(bericht.getAppId());
		}
		
		return handler;
	}
	
	/**
	 * As with the bestand-item handlers, id 7 and app id "7" map to the same key,
	 * "BerichtMediaItemHandler_7".
	 */
	public static synchronized BerichtMediaItemHandler getBerichtMediaItemHandler(int bericht_id){
		BerichtMediaItemHandler handler;
		String key = getChildHandlerKey(BerichtMediaItemHandler.class, bericht_id);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new BerichtMediaItemHandler(key, bericht_id));
		
		handler = (BerichtMediaItemHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized BerichtMediaItemHandler getBerichtMediaItemHandler(String bericht_appId){
		BerichtMediaItemHandler handler;
		String key = getChildHandlerKey(BerichtMediaItemHandler.class, bericht_appId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new BerichtMediaItemHandler(key, bericht_appId));
		
		handler = (BerichtMediaItemHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized BlogBeheerderHandler getBlogBeheerderHandler(){
		BlogBeheerderHandler handler;
		String key = getHandlerKey(BlogBeheerderHandler.class);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new BlogBeheerderHandler(key));
		
		handler = (BlogBeheerderHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized ChatGesprekHandler getChatGesprekHandler(int chatGesprekId){
		ChatGesprekHandler handler;
		String key = getChildHandlerKey(ChatGesprekHandler.class, chatGesprekId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new ChatGesprekHandler(key, chatGesprekId));
		
		handler = (ChatGesprekHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized ChatGesprekBerichtHandler getChatGesprekBerichtHandler(int chatGesprekBerichtId){
		ChatGesprekBerichtHandler handler;
		String key = getChildHandlerKey(ChatGesprekBerichtHandler.class, chatGesprekBerichtId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new ChatGesprekBerichtHandler(key, chatGesprekBerichtId));
		
		handler = (ChatGesprekBerichtHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized ChatGesprekDeelnemerHandler getChatGesprekDeelnemerHandler(int chatGesprekDeelnemerId){
		ChatGesprekDeelnemerHandler handler;
		String key = getChildHandlerKey(ChatGesprekDeelnemerHandler.class, chatGesprekDeelnemerId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new ChatGesprekDeelnemerHandler(key, chatGesprekDeelnemerId));
		
		handler = (ChatGesprekDeelnemerHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized GroepHandler getGroepHandler(int groepId){
		GroepHandler handler;
		String key = getChildHandlerKey(GroepHandler.class, groepId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new GroepHandler(key, groepId));
		
		handler = (GroepHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized GroepNiveauHandler getGroepNiveauHandler(int groepNiveauId){
		GroepNiveauHandler handler;
		String key = getChildHandlerKey(GroepNiveauHandler.class, groepNiveauId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new GroepNiveauHandler(key, groepNiveauId));
		
		handler = (GroepNiveauHandler)handlers.get(key);
		
		return handler;
	}
	
	/**
	 * Uses only the simple name, so two handler classes with the same simple name in different
	 * packages would share one entry. A null class gives the empty key.
	 */
	public static String getHandlerKey(Class<?> baseHandlerClass){
		String key = "";
		
		if(baseHandlerClass != null)
			key = baseHandlerClass.getSimpleName();
		
		return key;
	}
	
	/**
	 * Calls setListener first so the listeners are registered again after AppIsClosed. Its key
	 * "OAuthHandler" never collides with the keyed variant, which always adds at least "_" and two
	 * values.
	 */
	public static synchronized OAuthHandler getoAuthHandler(){
		setListener();
		OAuthHandler handler;
		String key = getHandlerKey(OAuthHandler.class);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new OAuthHandler(key));
		
		handler = (OAuthHandler)handlers.get(key);
		
		return handler;
	}
	
	/**
	 * The url and secret are concatenated into the map key, giving "OAuthHandler_" + url + "_" +
	 * secret, so each distinct pair gets its own handler. Unlike the no-argument version this does
	 * not call setListener.
	 */
	public static synchronized OAuthHandler getoAuthHandler(String url, String secret){
		OAuthHandler handler;
		String key = getChildHandlerKey(OAuthHandler.class, url, secret);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new OAuthHandler(key, url, secret));
		
		handler = (OAuthHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized PushInstellingenHandler getPushInstellingenHandler(int pushInstellingenId){
		PushInstellingenHandler handler;
		String key = getChildHandlerKey(PushInstellingenHandler.class, pushInstellingenId);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new PushInstellingenHandler(key, pushInstellingenId));
		
		handler = (PushInstellingenHandler)handlers.get(key);
		
		return handler;
	}
	
	public static synchronized SyncNeededHandler getSyncNeededHandler(){
		SyncNeededHandler handler;
		String key = getHandlerKey(SyncNeededHandler.class);
		
		if(!handlers.containsKey(key))
			handlers.put(key, new SyncNeededHandler(key));
		
		handler = (SyncNeededHandler)handlers.get(key);
		
		return handler;
	}
	
	
	// Private:
	private static synchronized void setListener(){
		if(!listenerSet){
			// The flag is set before adding, and the method is synchronized, so concurrent callers
			// cannot both pass the check.
			listenerSet = true;
			DownloadHandler.addDownloadListener(downloadListener);
			UploadHandler.addUploadListener(uploadListener);
		}
	}
	
	/**
	 * Skips null entries so that one missing value does not abort the loop in terminateInstances.
	 */
	private static synchronized void terminateInstance(BaseHandler handler){
		// Vertel de betreffende handler dat zijn laatste momenten zijn aangebroken:
		if(handler != null)
			handler.instanceWillBeTerminated();
	}
	
	/**
	 * Called from AppIsClosed while the class lock is held; the extra lock on the map is required
	 * because iterating a synchronizedMap's keySet is not itself synchronized.
	 */
	private static synchronized void terminateInstances(){
		if(handlers != null){
			// Vertel alle handlers dat het bijna afgelopen is...
			synchronized (handlers) {
				for(String key:handlers.keySet()){
					terminateInstance(handlers.get(key));
				}
			}
				
		}
	}
	
}
