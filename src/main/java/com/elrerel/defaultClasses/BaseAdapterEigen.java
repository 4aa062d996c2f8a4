/*
 * A base list adapter that keeps a list of BaseObject rows in step with a BaseHandler and
 * refreshes the list when files it asked to download arrive. A handler given to
 * setBaseHandlerDataChangedListener sends change notices. Each notice is applied on the UI thread
 * by loading a sorted clone from the handler and notifying the list. Downloads started with
 * addDownload are stored by identifier. The download listener is registered on the first getView
 * call and reacts only to downloads held in that map. viewHasBeenDestroyed unregisters both
 * listeners and drops the shared state, after which the adapter reports no rows and setObjects has
 * no effect.
 */
package com.elrerel.defaultClasses;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.BaseHandlerDataChangedListener;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.dataClasses.BlogBeheerder;
import com.elrerel.schoolblogger.dataClasses.HeaderItem;
import com.elrerel.schoolblogger.dataClasses.HeaderItem.HeaderItemHolder;
import com.elrerel.schoolblogger.dataClasses.MeerLadenItem;
import com.elrerel.schoolblogger.dataClasses.MeerLadenItem.MeerLadenItemHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseAdapterEigen extends BaseAdapter {
	
	protected HeaderItem headerItem;
	protected MeerLadenItem meerLadenItem;

	/**
	 * Lock for every read and replacement of objects, since handler notices and download events
	 * can arrive on threads other than the one reading rows.
	 */
	protected final Object syncObject = new Object();
	protected BlogBeheerder blogBeheerder;
	
	/**
	 * Passes download events on to the overridable on... methods and ignores failure and progress
	 * events. It is added to DownloadHandler in getView and removed in viewHasBeenDestroyed.
	 */
	protected DownloadListener downloadListener = new DownloadListener() {

		@Override
		public void fileRegisterdToBeDownloaded(Download downloadedFile) {
			onFileRegisterdToBeDownloaded(downloadedFile);
		}
		@Override
		public boolean fileDownloaded(Download downloadedFile) {
			return onFileDownloaded(downloadedFile);
		}
		@Override
		public void fileDownloadFailed(Download downloadedFile) {}
		@Override
		public void fileDownloadedButAlreadyHandled(Download downloadedFile) {
			onFileDownloadedButAlreadyHandled(downloadedFile);
		}
		@Override
		public void downloadProgress(Download downloadedFile, int downloadProgress) {}
		
	};

	protected LayoutInflater inflater = LayoutInflater.from(BaseModel.getActivity());
	protected List<BaseObject> objects = new ArrayList<BaseObject>();

	/**
	 * Kept as a field so that each notify made off the UI thread posts this same runnable.
	 */
	private Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	private BaseHandler handler;
	private boolean listenerSet;
	
	/**
	 * Receives change notices from the handler passed to setBaseHandlerDataChangedListener;
	 * changedObjects is used only when that handler has since been cleared.
	 */
	private BaseHandlerDataChangedListener baseHandlerDataChangedListener = new BaseHandlerDataChangedListener() {
		
		@Override
		public void objectArrayHasChanged(final List<BaseObject> changedObjects) {
			// The list is applied on the UI thread, read again from the handler there: a list taken
			// earlier on another thread may miss an object added meanwhile. If no activity exists,
			// the change is lost.
			if (BaseModel.getActivity() != null){
				BaseModel.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setObjects(handler != null ? handler.getAllObjectsSortedCloned() : changedObjects);
						notifyDataSetChangedThreadSafe();
					}
				});
			}
		}
	};	

	/**
	 * Downloads started by this adapter, keyed by identifier. A second download with the same
	 * identifier replaces the first, and only values in this map are handled by onFileDownloaded.
	 */
	protected HashMap<String, Object> downloads = new HashMap<String, Object>();

	public BaseAdapterEigen(BlogBeheerder blogBeheerder) {
		super();
		this.blogBeheerder = blogBeheerder;
	}

	/**
	 * Does nothing after viewHasBeenDestroyed, when downloads is null, or for a null download; the
	 * identifier must be a String or the cast throws.
	 */
	public void addDownload(Download download){
		if (downloads != null) {
			if (download != null) {
				downloads.put((String) download.getIdentifier(), download);
				DownloadHandler.downloadFile(download);
			}
		}
	}
	
	/**
	 * Unregisters from the handler and DownloadHandler first, so no later callback reaches this
	 * adapter, then drops references so views and data can be released.
	 */
	public void viewHasBeenDestroyed(){

		if (handler != null) {
			handler.removeBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
			handler = null;
		}

		if (downloadListener != null) {
			DownloadHandler.removeDownloadListener(downloadListener);
			downloadListener = null;
		}		
		
		if (objects != null) {
			objects = null;
		}		
		
		if (downloads != null) {
			downloads = null;
		}
		inflater = null;
		runnable = null;
		
		baseHandlerDataChangedListener = null;
		
		headerItem = null;
		meerLadenItem = null;

		meerLadenClickListener = null;
		
		blogBeheerder = null;
	}
	
	@Override
	public int getCount() {
		// objects is null only after viewHasBeenDestroyed, and then the list has no rows.
		if (objects != null) {
			synchronized (syncObject){
				return objects.size();
			}
		}
		return 0;
	}

	@Override
	public BaseObject getItem(int position) {

		// Positions out of range are clamped rather than rejected: with 5 objects, position -2
		// reads item 0 and position 9 reads item 4.
		if (objects != null) {
			if (position < 0) {
				position = 0;
			} else if (position >= getCount()) {
				position = getCount() -1;
			}
			synchronized (syncObject){
				return objects.get(position);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// A negative position maps to the first item, and a position past the end gives id 0. The
		// size check sits inside the lock so that setObjects cannot swap the list between the
		// check and the read.
		if (objects != null) {
			if (position < 0) {
				position = 0;
			}
			synchronized (syncObject){
				if (position < objects.size()) {
					return objects.get(position).getID();					
				}
			}
		}
		return 0;
	}

	/**
	 * Returns convertView unchanged; its only other effect is adding the download listener, once
	 * per adapter.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// the download listener is registered once, on the first view request
		if(!listenerSet){
			listenerSet = true;
			DownloadHandler.addDownloadListener(downloadListener);
		}
		return convertView;
	}
	
	/**
	 * notifyDataSetChanged must run on the UI thread. From any other thread the shared runnable is
	 * posted to the activity, and with no activity the notice is dropped.
	 */
	public void notifyDataSetChangedThreadSafe(){
		if (BaseModel.getMainUIThread() != null && BaseModel.getMainUIThread() == Thread.currentThread()) {
			notifyDataSetChanged();
		}else {
			if (BaseModel.getActivity() != null) {
				BaseModel.getActivity().runOnUiThread(runnable);
			}
		}
	}

	/**
	 * Stores the given list itself, not a copy, under the lock, and replaces null with an empty
	 * list; returns this so calls can be chained.
	 */
	public BaseAdapterEigen setObjects(List<BaseObject> data) {
		if(objects != null){
			synchronized (syncObject) {
				if(data != null){
					objects = data;					
				} else {
					objects = new ArrayList<BaseObject>();
				}
				notifyDataSetChangedThreadSafe();
			}
		}
		return this;
	}

	/**
	 * The handler kept here is also used by reloadData, by the reload on the UI thread and by the
	 * load-more click.
	 */
	public void setBaseHandlerDataChangedListener(BaseHandler handler) {
		this.handler = handler;
		if (this.handler != null) {
			this.handler.setBaseHandlerDataChangedListener(baseHandlerDataChangedListener);
		}
	}

	/**
	 * A new header view is inflated each time; a passed convertView only has its tag cleared.
	 * headerItem must already be set, since the holder is created from it.
	 */
	protected View getHeaderItemView(View convertView, ViewGroup parent) {
		if (convertView != null) {
			convertView.setTag(null);
		}
		
		View itemView = inflater.inflate(R.layout.listview_header_item, parent, false);
		HeaderItemHolder holder = headerItem.new HeaderItemHolder();

		holder.headerTitle = (TextView) itemView.findViewById(R.id.listviewHeaderItemText);
		BaseModel.setFontHeaderTitle(holder.headerTitle);

		itemView.setTag(holder);

		return itemView;
	}

	/**
	 * Inflated without a parent and given the shared click listener; the holder copies
	 * meerLadenItem's data so the click can pass it on.
	 */
	protected View getMeerLadenItemView(View convertView) {
		if (convertView != null) {
			convertView.setTag(null);
		}
		View itemView = inflater.inflate(R.layout.listview_meer_laden_item,null);

		MeerLadenItemHolder holder = meerLadenItem.new MeerLadenItemHolder();

		holder.meerLadenTitel = (TextView) itemView.findViewById(R.id.listviewMeerLadenItemText);
		holder.data = meerLadenItem.getData();

		itemView.setOnClickListener(meerLadenClickListener);

		BaseModel.setFontMeerLadenTitle(holder.meerLadenTitel);

		itemView.setTag(holder);

		return itemView;
	}

	/**
	 * Returns true for any download held by this adapter, even one that carries no object.
	 */
	protected boolean onFileDownloaded(Download downloadedFile) {
		if (downloads.containsValue(downloadedFile)) {
			BaseObject baseObject = (BaseObject) downloadedFile.getInstance();
			if(baseObject != null){
				baseObject.handleDownloadedFile(downloadedFile);
				notifyDataSetChangedThreadSafe();
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Only a refresh is done here, and only for downloads held by this adapter.
	 */
	protected void onFileDownloadedButAlreadyHandled(Download downloadedFile){
		if (downloads.containsValue(downloadedFile)) {
			notifyDataSetChangedThreadSafe();
		}
	}
	
	/**
	 * Empty hook for subclasses.
	 */
	protected void onFileRegisterdToBeDownloaded(Download downloadedFile){
		
	}


	/**
	 * Nothing happens when no handler is set.
	 */
	protected void reloadData() {
		if (handler != null) {
			setObjects(handler.getAllObjectsSortedCloned());
		}
	}

	protected void setHeaderItemData(HeaderItemHolder holder) {
		holder.headerTitle.setText(headerItem.getTitle());
	}


	/**
	 * Looks up the text of a string resource id, then fills the holder with it.
	 */
	protected void setMeerLadenItemData(MeerLadenItemHolder holder,int resourceText) {
		setMeerLadenItemData(holder, BaseModel.getStringFromResources(resourceText));
	}
	
	protected void setMeerLadenItemData(MeerLadenItemHolder holder,String text) {
		holder.meerLadenTitel.setText(text);
		holder.data = meerLadenItem.getData();
	}

	/**
	 * Acts only on rows whose tag is exactly a MeerLadenItemHolder, so rows whose tag was cleared
	 * are ignored. The holder's data goes to the handler to load more rows.
	 */
	private OnClickListener meerLadenClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view != null) {
				if (view.getTag() != null && view.getTag().getClass().equals(MeerLadenItemHolder.class)) {
					if (handler != null) {
						MeerLadenItemHolder holder = (MeerLadenItemHolder) view.getTag();
						if (holder != null) {
							handler.loadMoreData(holder.data);
						}
					}
				}
			}
		}
	};
}
