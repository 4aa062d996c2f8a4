/*
 * A square image view that holds one image source (a resource id, a file path or a Uri) and loads
 * it only once a positive width is known. The first positive measure records the size and triggers
 * the load. Before that, the setters only store the source. File and Uri images are fetched scaled
 * through ImageManager on a thread, with the view's tag set to the source string; resource images
 * clear the tag.
 */
package com.elrerel.schoolblogger.viewClasses;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elrerel.image.ImageManager;
import com.elrerel.schoolblogger.R;

public class GridViewImageView extends ImageView
{
	private int resourceID;
	private String bitmapFileLocation;
	private Uri imageUri;
	/**
	 * Set on the first positive width; after that the stored size is never updated, even if later
	 * measures differ.
	 */
	private boolean measuredWidthSet;
	private int measuredWidth;
	private int measuredHeight;
	
	public GridViewImageView(Context context)
	{
		super(context);
	}
	
	public GridViewImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public GridViewImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Keep the view square
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		// Height was just set to width, so the stored height equals the width: a 300 px wide cell
		// stores 300×300. Until then a transparent color resource stands in.
		if (getMeasuredWidth() > 0 && !measuredWidthSet)
		{
			measuredWidthSet = true;
			measuredWidth = getMeasuredWidth();
			measuredHeight = getMeasuredHeight();
			
			setAfbeelding();
		}
		else if (!measuredWidthSet)setImageResource(R.color.transparant);
	}
	
	public void setResourceID(int resourceID)
	{
		this.resourceID = resourceID;
		// Each setter clears the other two sources, so setAfbeelding's order (resource, then path,
		// then Uri) always picks the newest one.
		bitmapFileLocation = "";
		imageUri = null;
		setAfbeelding();
	}
	
	public void setBitmapFileLocation(String bitmapFileLocation)
	{
		this.bitmapFileLocation = bitmapFileLocation;
		resourceID = 0;
		imageUri = null;
		setAfbeelding();
	}
	
	public void setBitmapFileLocation(Uri bitmapFileLocation)
	{
		this.bitmapFileLocation = "";
		resourceID = 0;
		this.imageUri = bitmapFileLocation;
		setAfbeelding();
	}
	
	private void setAfbeelding()
	{
		// Without a measured size nothing loads; onMeasure calls this again once the width is
		// known.
		if (measuredWidth > 0)
		{
			if (resourceID != 0)
			{
				setTag(null);
				setImageDrawable(ImageManager.fetchDrawableResource(resourceID));
			}
			else if (bitmapFileLocation != null && !bitmapFileLocation.equals(""))
			{
				setTag(bitmapFileLocation);
				// Clears the previous image so it isn't shown while the threaded fetch runs.
				setImageDrawable(null);
				ImageManager.fetchBitmapScaledThreaded(bitmapFileLocation, measuredWidth, measuredHeight, false, this);	
			}
			else if (imageUri != null && !imageUri.toString().isEmpty())
			{
				setTag(imageUri.toString());
				setImageDrawable(null);
				ImageManager.fetchBitmapScaledThreaded(imageUri, measuredWidth, measuredHeight, false, this);
			}
		}
	}
}
