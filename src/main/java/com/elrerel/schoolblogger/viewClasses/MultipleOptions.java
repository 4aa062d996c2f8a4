/*
 * A horizontal single-choice selector whose options are child views, identified by their tags.
 * Each added child gets a click listener that selects its tag, restyles every child from the
 * active or inactive style arrays, and notifies the listener. Drawing clips the children to a
 * rounded rectangle and strokes a border on top. The paint, corner radius and border offset are
 * static and shared by all instances; the first setup fills them.
 */
package com.elrerel.schoolblogger.viewClasses;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.RectF;
import android.graphics.Region.Op;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrerel.listeners.MultipleOptionsListener;
import com.elrerel.schoolblogger.R;

@SuppressWarnings("deprecation")
public class MultipleOptions extends LinearLayout
{
	private static final int GRAVITY = Gravity.CENTER;
	/**
	 * Index order follows the attribute array in setup: 0 text color, 1 background, 2 to 5 padding
	 * left, top, right, bottom.
	 */
	private TypedArray activeItem;
	private TypedArray inactiveItem;
	/**
	 * Tag of the selected child; null selects a child whose tag is null.
	 */
	private Object activeTag;
	private MultipleOptionsListener multipleOptionsListener;
	private View.OnClickListener itemClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (v != null)
			{
				// Selection goes by tag, and the listener fires even when the same option is
				// clicked again.
				setSelectedValue(v.getTag());
			}
		}
	};
	/**
	 * Static: filled by the first instance's setup while paint is null, then reused with those
	 * values by every later instance.
	 */
	private static float cornerRadius;
	private static float roundedRectangleOffset;
	private static Paint paint;
	
	public MultipleOptions(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup(context);
	}

	public MultipleOptions(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup(context);
	}

	public MultipleOptions(Context context)
	{
		super(context);
		setup(context);
	}
	
	public Object getSelectedValue()
	{
		return activeTag;
	}
	
	public void setMultipleOptionsListener(MultipleOptionsListener multipleOptionsListener)
	{
		this.multipleOptionsListener = multipleOptionsListener;
	}
	
	public void setSelectedValue(Object activeTag)
	{
		// The listener receives activeTag after processChildViews, which may have replaced it with
		// the first child's tag.
		this.activeTag = activeTag;
		processChildViews();
		if (multipleOptionsListener != null)multipleOptionsListener.multipleOptionsChanged(this.activeTag);
	}
	
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		// Runs after super.addView, so getChildCount already counts the new child.
		processNewView(child);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		final int checkpoint = canvas.save();
		
		// Clip the children to a rounded rectangle
		Path path = new Path();
		// The clip uses the full canvas size, so option backgrounds follow the rounded corners.
		RectF rect = new RectF(0f, 0f, canvas.getWidth(), canvas.getHeight());
		path.addRoundRect(rect, cornerRadius, cornerRadius, Direction.CW);
		canvas.clipPath(path, Op.INTERSECT);
		
		super.dispatchDraw(canvas);
		
		// Draw the border on top
		canvas.restoreToCount(checkpoint);
		// The restore has removed the clip, so the border is not cut by it.
		path.reset();
		// Inset by half the border width so the stroke, centered on the path, stays inside the
		// canvas: a 1 px border gives a 0.5 offset.
		rect = new RectF(roundedRectangleOffset, roundedRectangleOffset, canvas.getWidth() - roundedRectangleOffset, canvas.getHeight() - roundedRectangleOffset);
		path.addRoundRect(rect, cornerRadius, cornerRadius, Direction.CW);
		canvas.drawPath(path, paint);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// The styled attribute arrays are not recycled here: the finalizer may already have freed
		// them, and a recycled one would go back to the shared pool broken.
		activeItem = null;
		inactiveItem = null;
		activeTag = null;
		multipleOptionsListener = null;
		super.finalize();
	}

	private void processChildViews()
	{
		boolean makeActive = false;
		int childCount = getChildCount();
		View firstChild = null;
		if (childCount > 0)for (int cntr = 0; cntr < childCount; cntr++)
		{
			View childView = getChildAt(cntr);
			if (firstChild == null)firstChild = childView;
			if (childView != null)
			{
				// Every matching child is styled active, so duplicate tags give several active
				// options.
				if (childView.getTag() == null && activeTag == null)
				{
					makeActive = true;
					setStyleOnView(activeItem, childView);
				}
				else if(childView.getTag() != null && childView.getTag().equals(activeTag))
				{
					makeActive = true;
					setStyleOnView(activeItem, childView);
				}
				else
				{
					setStyleOnView(inactiveItem, childView);
				}
			}
		}
		// No child matched the active tag, fall back to the first one
		if (!makeActive && firstChild != null)
		{
			// Fallback example: activeTag "b" with child tags "x" and "y" turns activeTag into "x"
			// and styles that first child active.
			activeTag = firstChild.getTag();
			setStyleOnView(activeItem, firstChild);
		}
	}
	
	private void processNewView(View newView)
	{
		if (newView != null)
		{
			newView.setOnClickListener(itemClickListener);
			// The exact class check means subclasses such as Button get the click listener but no
			// styling or initial selection here.
			if (newView.getClass().equals(TextView.class))
			{
				// The first TextView added becomes the default selection.
				if (getChildCount() == 1)
				{
					activeTag = newView.getTag();
					setStyleOnView(activeItem, newView);
				}
				else setStyleOnView(inactiveItem, newView);
			}
		}
	}
	
	private void setStyleOnView(TypedArray typedArray, View view)
	{
		if (typedArray != null && view != null)
		{
			// Text color, size and gravity go only to plain TextViews; any view gets the
			// background and padding.
			if (view.getClass().equals(TextView.class))
			{
				TextView textView = (TextView)view;
				textView.setTextColor(typedArray.getColor(0, Color.BLACK));
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.multipleOptionsOptionTextSize));
				textView.setGravity(GRAVITY);
			}
			// Black is the fallback when a style lacks the attribute.
			view.setBackgroundColor(typedArray.getColor(1, Color.BLACK));
			view.setPadding(typedArray.getDimensionPixelOffset(2, 0), typedArray.getDimensionPixelOffset(3, 0), typedArray.getDimensionPixelOffset(4, 0), typedArray.getDimensionPixelOffset(5, 0));
		}
	}

	private void setup(Context context)
	{
		setOrientation(LinearLayout.HORIZONTAL);
		if (context != null)
		{
			int[] attrib = new int[]{android.R.attr.textColor, android.R.attr.background, android.R.attr.paddingLeft, android.R.attr.paddingTop, android.R.attr.paddingRight, android.R.attr.paddingBottom};
			activeItem = context.obtainStyledAttributes(R.style.multipleOptionsActive, attrib);
			inactiveItem = context.obtainStyledAttributes(R.style.multipleOptionsInactive, attrib);
		}
		// Runs once per process for the static fields, so later resource changes do not reach
		// them.
		if (paint == null)
		{
			float borderSize = getResources().getDimension(R.dimen.px1);
			roundedRectangleOffset = borderSize / 2;
			cornerRadius = getResources().getDimension(R.dimen.multipleOptionsCornerRadius);
			
			paint = new Paint();
			
			paint.setColor(getResources().getColor(R.color.multipleOptionsBorderStroke));
			paint.setStrokeWidth(borderSize);
			paint.setStyle(Paint.Style.STROKE);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		}
	}
}
