/*
 * A progress bar that follows one download, picked by its identifier string, through the global
 * DownloadHandler listener list. It shows and hides its container view rather than itself. The
 * listener is added in onAttachedToWindow and removed in onDetachedFromWindow. A row binds through
 * setDownloadIdentifier, which resets progress, hides the container, then shows it again if that
 * download is already queued. Matching callbacks post prebuilt runnables through the activity's
 * runOnUiThread, so view changes happen on the UI thread.
 */
package com.elrerel.schoolblogger.viewClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrerel.download.Download;
import com.elrerel.download.DownloadHandler;
import com.elrerel.listeners.DownloadListener;
import com.elrerel.schoolblogger.R;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

public class ChatProgressBar extends ProgressBar implements DownloadListener
{	
	/**
	 * Compared against each Download's identifier; while null, no callback matches, because a
	 * String never equals null.
	 */
	private String downloadIdentifier;
	/**
	 * Last computed percentage, stored so viewZetProgress reads it when it runs on the UI thread;
	 * a newer update may overwrite it before an earlier post runs.
	 */
	private int progress;
	private TextView progressText;
	private View progressContainer;
	/**
	 * Hides the container and unbinds the identifier, so later callbacks for the finished download
	 * no longer match.
	 */
	private Runnable viewOnzichtbaarZetten = () ->
	{
		this.setVisibility(View.GONE);
		downloadIdentifier = null;
	};
	/**
	 * Shows the container and applies the stored progress, so a progress update also reveals a bar
	 * that missed the registration callback.
	 */
	private Runnable viewZetProgress = () ->
	{
		this.setVisibility(View.VISIBLE);
		this.setProgress(progress);
	};
	private Runnable viewZichtbaarZetten = () -> this.setVisibility(View.VISIBLE);

	public ChatProgressBar(Context context)
	{
		super(context);
	}
	
	public ChatProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ChatProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	/**
	 * Binding for a row without a download: the identifier is null, so the container stays hidden
	 * and no callback matches.
	 */
	public void setDownloadIdentifier(View progressContainer)
	{
		setDownloadIdentifier(null, null, progressContainer);
	}
	
	public void setDownloadIdentifier(String downloadIdentifier, TextView progressText, View progressContainer)
	{
		this.downloadIdentifier = downloadIdentifier;
		this.progressText = progressText;
		this.progressContainer = progressContainer;
		// Reset and hide come before checkDownloadWaiting, which may show the container again for
		// a queued download.
		this.setProgress(0);
		this.setVisibility(View.GONE);
		checkDownloadWaiting();
	}
	
	@Override
	public void setProgress(int progress)
	{
		if (progressText != null)
		{
			// The label shows the formatted percentage resource whenever progress is set,
			// including the reset to 0 on binding.
			progressText.setText(SchoolpraatBloggerModel.getStringFromResources(R.string.upload_percentage, progress));
		}
		super.setProgress(progress);
	}

	// Only the container is shown or hidden, the bar itself keeps its visibility
	@Override
	public void setVisibility(int visibility)
	{
		// With no container bound, as after detach, visibility changes are no-ops.
		if (progressContainer != null)progressContainer.setVisibility(visibility);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		DownloadHandler.addDownloadListener(this);
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Dropping the views makes late callbacks harmless: setVisibility and the text update then
		// do nothing.
		progressText = null;
		progressContainer = null;
		downloadIdentifier = null;
		// The runnables stay: a recycled row is attached again and rebound through
		// setDownloadIdentifier, and its later updates post them.
		DownloadHandler.removeDownloadListener(this);
		super.onDetachedFromWindow();
	}
	
	@Override
	public void downloadProgress(Download download, int bytesReadUntilNow)
	{
		if (download != null && download.getIdentifier() != null && download.getIdentifier().equals(downloadIdentifier))
		{
			// Percentage of bytes so far, truncated: 512 of 2048 gives 25, and 2047 of 2048 gives
			// 99. A file size of 0 makes the float division Infinity or NaN, which the int cast
			// turns into Integer.MAX_VALUE or 0.
			setFileProgress((int)(((float)download.getAmountDownloadedSoFar() / (float)download.getFileSize()) * 100f));
		}
	}

	@Override
	public void fileDownloadFailed(Download download)
	{
		
	}

	@Override
	public boolean fileDownloaded(Download download)
	{
		if (download != null && download.getIdentifier() != null && download.getIdentifier().equals(downloadIdentifier))
		{
			fileCompleted();
		}
		return false;
	}
	
	@Override
	public void fileDownloadedButAlreadyHandled(Download download)
	{
		// A completion that was already handled elsewhere still hides this bar and unbinds it.
		if (download != null && download.getIdentifier() != null && download.getIdentifier().equals(downloadIdentifier))
		{
			fileCompleted();
		}
	}
	
	@Override
	public void fileRegisterdToBeDownloaded(Download download)
	{
		// Registration of the bound download shows the container, with progress still at its last
		// value.
		if (download != null && download.getIdentifier() != null && download.getIdentifier().equals(downloadIdentifier))
		{
			fileStarted();
		}
	}
	
	private void checkDownloadWaiting()
	{
		// Covers a download queued before this row was bound, for which no registration callback
		// will arrive.
		if (downloadIdentifier != null && DownloadHandler.isDownloadInQueueWithDownloadIdentifier(downloadIdentifier))
		{
			fileStarted();
		}
	}
	
	private void fileCompleted()
	{
		// getActivity is called again inside, so the catch covers the activity becoming null
		// between the check and the call; the update is then dropped.
		if (SchoolpraatBloggerModel.getActivity() != null)
		{
			try
			{
				SchoolpraatBloggerModel.getActivity().runOnUiThread(viewOnzichtbaarZetten);
			}
			catch(NullPointerException e){}
		}
	}
	
	private void fileStarted()
	{
		if (SchoolpraatBloggerModel.getActivity() != null)
		{
			try
			{
				SchoolpraatBloggerModel.getActivity().runOnUiThread(viewZichtbaarZetten);
			}
			catch(NullPointerException e){}
		}
	}
	
	private void setFileProgress(int progress)
	{
		// Stored before posting, because the runnable reads the field rather than a captured
		// value.
		this.progress = progress;
		if (SchoolpraatBloggerModel.getActivity() != null)
		{
			try
			{
				SchoolpraatBloggerModel.getActivity().runOnUiThread(viewZetProgress);
			}
			catch(NullPointerException e){}
		}
	}
}
