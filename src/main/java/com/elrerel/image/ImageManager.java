/*
 * Caches decoded bitmaps, drawables and decrypted image bytes in static maps, and decodes images
 * from file paths or content URIs, downsampled toward a requested size, turned by their EXIF
 * orientation and, when the size is not fixed, cropped to fill it. Synchronous fetches read
 * through the bitmap cache and store scaled results under path plus width plus height. Threaded
 * fetches hand ImageRunnable tasks to a lazily built pool of eight threads, recording each
 * identifier in filesAlreadyInQueue so repeat requests only join a per-identifier list of waiting
 * views. Every add first calls checkIfMemoryIsBelowLimit, which evicts entries while heap use
 * stays over half of maxMemory. Views are tagged with their path so a late result can be checked
 * against the view's current request.
 */
package com.elrerel.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.widget.ImageView;

import com.elrerel.callCollector.Encryptor;
import com.elrerel.defaultClasses.BaseModel;
import com.elrerel.schoolblogger.mainClasses.SchoolpraatBloggerModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Process-wide image cache keyed by strings. The three caches are ConcurrentHashMaps, since pool
 * threads fill them while the UI thread reads them; the queue bookkeeping is done under lockObject.
 */
public class ImageManager
{
	/* FIELDS */
	private static final Object lockObject = new Object();
	/**
	 * Eviction starts once used heap (totalMemory minus freeMemory) exceeds this fraction of
	 * maxMemory.
	 */
	private static final float MAX_PERCENTAGE_MEMORY_TO_USE = 0.5f;
	/**
	 * Cap on the summed byte length of cached decrypted data, as a fraction of maxMemory; it is
	 * only checked when the heap is over limit and both bitmaps and drawables are already empty.
	 */
	private static final float MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED = 0.3f;

	/**
	 * Largest pbuffer width EGL reports, never below 1024; set once at class load and used by
	 * calculateInSampleSize in place of a zero requested dimension.
	 */
	private static int maxBitmapSize;
	/**
	 * Built by startTask on first use; onAppClose shuts it down and nulls it, so the next
	 * startTask builds a new pool.
	 */
	private static ExecutorService threadPool;
	/**
	 * Keys are plain paths for fetchBitmap and fetchBitmapThreaded, and path plus width plus
	 * height for scaled fetches, e.g. "/a.jpg" at 200 by 100 is stored as "/a.jpg200100".
	 */
	private static Map<String, Bitmap> bitmaps = new ConcurrentHashMap<String, Bitmap>();
	private static Map<String, Drawable> drawables = new ConcurrentHashMap<String, Drawable>();
	/**
	 * Decrypted, base64-decoded bytes per encrypted file path, filled by getImageByteData and
	 * reused on later requests for the same path.
	 */
	private static Map<String, byte[]> imageData = new ConcurrentHashMap<String, byte[]>();
	private static Runtime runtime = Runtime.getRuntime();

	/**
	 * Identifiers (path plus width plus height) that already have a load task submitted; this
	 * class clears it only in onAppClose, and getFilesAlreadyInQueue exposes the live list.
	 */
	private static List<String> filesAlreadyInQueue = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Views that asked for an identifier while its task was already queued; the list is created
	 * with the first waiting view and removed as it is handed out by
	 * getImageViewsForFileIdentifier.
	 */
	private static Map<String, ArrayList<ImageView>> imageViewsInQeueuForFile = Collections.synchronizedMap(new HashMap<String, ArrayList<ImageView>>());

	/* STATIC INITIALIZER */
	static
	{
		// Runs the EGL query once when the class is loaded, on whichever thread touches
		// ImageManager first.
		setMaxBitmapSize();
	}

	/* PUBLIC METHODS */
	public static void addBitmap(String key, Bitmap bitmap)
	{
		// Eviction runs before the put, so the entry being added is never the one removed.
		checkIfMemoryIsBelowLimit();

		bitmaps.put(key, bitmap);
	}

	public static void addDrawable(int drawableID, Drawable drawable)
	{
		// Resource ids share the drawables map through their decimal text, the same key
		// fetchDrawableResource builds.
		addDrawable(String.valueOf(drawableID), drawable);
	}

	public static void addDrawable(String key, Drawable drawable)
	{
		checkIfMemoryIsBelowLimit();

		drawables.put(key, drawable);
	}

	public static void addImageData(String key, byte[] data)
	{
		checkIfMemoryIsBelowLimit();

		imageData.put(key, data);
	}

	/**
	 * Returns the smaller of floor(width / reqWidth) and floor(height / reqHeight), at least 1, so
	 * neither decoded side drops below the request: a 4000x3000 image for 1000x1000 gives ratios 4
	 * and 3, so 3, decoding about 1333x1000.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// A zero request is replaced by maxBitmapSize, so only images larger than the texture
		// limit get downsampled on that side.
		if (reqWidth == 0)
		{
			reqWidth = maxBitmapSize;
		}
		if (reqHeight == 0)
		{
			reqHeight = maxBitmapSize;
		}

		// Raw height and width of image
		final int width = options.outWidth;
		final int height = options.outHeight;
		int inSampleSize = 1;

		// A negative requested size skips the ratio step and leaves the factor at 1.
		if (reqWidth > 0 && reqHeight > 0)
		{

			// Calculate ratios of height and width to requested height and
			// width
			final int widthRatio = (int) Math.floor((float) width / (float) reqWidth);
			final int heightRatio = (int) Math.floor((float) height / (float) reqHeight);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee a final image
			// with both dimensions larger than or equal to the requested height
			// and width.
			inSampleSize = Math.min(heightRatio, widthRatio);

			// An image smaller than the request gives a ratio of 0, which is raised to 1 so the
			// image decodes at full size.
			if (inSampleSize <= 0)
			{
				inSampleSize = 1;
			}
		}

		return inSampleSize;
	}

	public static void clearMemoryCache()
	{
		try
		{
			// Each cached drawable's callback is cleared before the maps are emptied, so none of
			// them still refers to the view it was drawn in.
			for (String key : drawables.keySet())
			{
				Drawable drawable = drawables.get(key);
				drawable.setCallback(null);
			}
		}
		catch (NoSuchElementException nsee)
		{
			// Ignore
		}

		bitmaps.clear();
		drawables.clear();
		imageData.clear();

		System.gc();
	}

	/**
	 * Decodes the file at full resolution under the plain path key; a failed decode returns null
	 * and stores nothing.
	 */
	public static Bitmap fetchBitmap(String key)
	{
		if (bitmaps.containsKey(key))
		{
			return bitmaps.get(key);
		}

		Bitmap bitmap = BitmapFactory.decodeFile(key);
		if (bitmap != null)
		{
			addBitmap(key, bitmap);
		}

		return bitmap;
	}

	/**
	 * A cache hit is shown at once on the calling thread; a miss tags the view with the path and
	 * decodes on the pool, where the tag is checked before and after decoding so a view reused for
	 * another path in the meantime is left alone.
	 */
	public static void fetchBitmapThreaded(final String filePath, final ImageView view)
	{
		if (view == null)
		{
			return;
		}

		if (bitmaps.containsKey(filePath))
		{
			view.setImageBitmap(bitmaps.get(filePath));
		}
		else
		{
			view.setTag(filePath);

			startTask(new Runnable()
			{
				public void run()
				{
					// If the view was retagged before the task ran, the decode is skipped
					// entirely.
					if (view.getTag() == null || !view.getTag().equals(filePath))
					{
						return;
					}


					// Full-resolution decode with no downsampling.
					final Bitmap bitmap = BitmapFactory.decodeFile(filePath);

					if (bitmap != null)
					{
						addBitmap(filePath, bitmap);
					}


					// The bitmap is cached even when the view has been retagged, so a later
					// request for this path hits the cache.
					if (view.getTag() != null && view.getTag().equals(filePath))
					{
						// Without an activity the result is cached but never shown; a failed
						// decode posts null, which leaves the view with no image.
						if (BaseModel.getActivity() != null)
						{
							Runnable success_runnable = new Runnable()
							{
								public void run()
								{
									view.setImageBitmap(bitmap);
								}
							};


							BaseModel.getActivity().runOnUiThread(success_runnable);
						}
					}
				}
			});
		}
	}

	/**
	 * Reads the cache but never writes to it.
	 */
	public static Bitmap fetchBitmapUncached(String key)
	{
		if (bitmaps.containsKey(key))
		{
			return bitmaps.get(key);
		}

		return BitmapFactory.decodeFile(key);
	}

	public static Bitmap fetchBitmapScaled(String key, int width, int height)
	{
		return fetchBitmapScaled(key, width, height, true, true, false);
	}

	public static Bitmap fetchBitmapScaled(String key, int width, int height, boolean widthAndHeightAreFixed)
	{
		return fetchBitmapScaled(key, width, height, widthAndHeightAreFixed, true, false);
	}

	/**
	 * With widthAndHeightAreFixed only the EXIF turn is applied and the size is kept; otherwise
	 * the image is scaled to cover width by height and center-cropped, e.g. 800x600 into 400x400
	 * gives scale 0.667, a 533x400 image and a crop offset x of 66.5.
	 */
	public static Bitmap fetchBitmapScaled(Bitmap bitmap, int width, int height, boolean widthAndHeightAreFixed, ExifInterface exif)
	{
		if (widthAndHeightAreFixed)
		{
			if (bitmap != null && exif != null)
			{
				Matrix matrix = new Matrix();
				setExifRotationInMatrix(matrix, exif);

				// The matrix turns the pixels, so a 90 or 270 degree orientation gives a bitmap
				// with its sides swapped.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		}
		else
		{
			if (bitmap != null)
			{
				if (exif != null)
				{
					Matrix matrix = new Matrix();
					setExifRotationInMatrix(matrix, exif);

					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}

				// Taking the larger of the two ratios makes the scaled image cover both target
				// sides, so one side overflows and is cropped.
				float scale = width / (float) bitmap.getWidth();
				if (height / (float) bitmap.getHeight() > scale)
				{
					scale = height / (float) bitmap.getHeight();
				}

				// A zero side is derived from the other through the scale and clamped to the
				// screen size, e.g. 800x600 with width 0 and height 300 gives scale 0.5 and width
				// 400.
				if (width == 0)
				{
					width = (int) (bitmap.getWidth() * scale);
					if (width > BaseModel.getWidthOfTheScreen())
					{
						width = BaseModel.getWidthOfTheScreen();
					}
				}
				if (height == 0)
				{
					height = (int) (bitmap.getHeight() * scale);
					if (height > BaseModel.getHeightOfTheScreen())
					{
						height = BaseModel.getHeightOfTheScreen();
					}
				}

				float x = 0;
				// The overflow beyond the target is split evenly, so the crop keeps the center.
				if (bitmap.getWidth() * scale > width)
				{
					x = (bitmap.getWidth() * scale - width) / 2;
				}

				float y = 0;
				if (bitmap.getHeight() * scale > height)
				{
					y = (bitmap.getHeight() * scale - height) / 2;
				}

				Bitmap bitmapNew = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmapNew);

				Matrix matrix = new Matrix();
				// Scale first, then shift by the crop offsets, which are already in scaled pixels.
				matrix.preScale(scale, scale);
				matrix.postTranslate(-1 * x, -1 * y);

				Paint paint = new Paint();
				paint.setFlags(Paint.ANTI_ALIAS_FLAG);
				paint.setDither(true);

				canvas.drawBitmap(bitmap, matrix, paint);
				bitmap = bitmapNew;
			}
		}

		System.gc();

		return bitmap;
	}

	/**
	 * Decodes in two passes: bounds only, then pixels with an inSampleSize from the requested
	 * size, followed by the scaling and crop in the Bitmap overload; with useCache false the cache
	 * is neither read nor written.
	 */
	public static Bitmap fetchBitmapScaled(String key, int width, int height, boolean widthAndHeightAreFixed, boolean useCache, boolean isEncrypted)
	{
		if (bitmaps.containsKey(key + width + height) && useCache)
		{
			return bitmaps.get(key + width + height);
		}

		byte[] imageByteData = null;
		if (isEncrypted)
		{
			// Encrypted files are decrypted and base64-decoded into memory. No EXIF is read for
			// them, so they are never rotated. A file that cannot be read gives no bitmap.
			imageByteData = getImageByteData(key);
			if (imageByteData == null)
			{
				return null;
			}
		}


		// EXIF is read only for unencrypted files; an unreadable header leaves it null, meaning no
		// turn and no side swap.
		ExifInterface exif = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		if (isEncrypted)
		{
			BitmapFactory.decodeByteArray(imageByteData, 0, imageByteData.length, options);
		}
		else
		{
			try
			{
				exif = new ExifInterface(key);
			}
			catch (IOException e)
			{
				exif = null;
			}
			BitmapFactory.decodeFile(key, options);
		}

		// For the quarter-turn orientations the bounds are swapped, so targets and the sample size
		// refer to the image as it will be displayed.
		boolean switchWidthAndHeight = shouldSwitchWidthAndHeight(exif);

		if (switchWidthAndHeight)
		{
			int previousWidth = options.outWidth;
			options.outWidth = options.outHeight;
			options.outHeight = previousWidth;
		}

		// A zero side is derived from the aspect ratio in integer math: 4000x3000 with height 300
		// gives width 4000 * 300 / 3000 = 400.
		if (width == 0)
		{
			width = options.outWidth * height / options.outHeight;
		}
		if (height == 0)
		{
			height = options.outHeight * width / options.outWidth;
		}

		// Bounds-only decoding must be turned off below, or the second decode would again return
		// no pixels.
		options.inSampleSize = calculateInSampleSize(options, width, height);

		options.inJustDecodeBounds = false;

		Bitmap bitmap = null;
		if (isEncrypted)
		{
			// Encrypted images are post-processed with no EXIF, so they are never turned.
			bitmap = fetchBitmapScaled(BitmapFactory.decodeByteArray(imageByteData, 0, imageByteData.length, options), width, height, widthAndHeightAreFixed, null);
		}
		else
		{
			bitmap = fetchBitmapScaled(BitmapFactory.decodeFile(key, options), width, height, widthAndHeightAreFixed, exif);
		}

		// The result is stored under the key with the derived width and height.
		if (bitmap != null && useCache)
		{
			addBitmap(key + width + height, bitmap);
		}

		System.gc();

		return bitmap;
	}

	/**
	 * The whole content is read into memory first, since the bounds decode, ExifInterface and the
	 * final decode each consume the stream and a ByteArrayInputStream can be reset to its start
	 * between them.
	 */
	public static Bitmap fetchBitmapScaled(Uri key, int width, int height, boolean widthAndHeightAreFixed, boolean useCache, boolean isEncrypted)
	{
		if (key == null)
		{
			return null;
		}

		InputStream inputStream = null;
		// Without an application context nothing is opened and null is returned.
		Context context = SchoolpraatBloggerModel.getApplicationContext();
		if (context != null)
		{
			try
			{
				InputStream contentStream = context.getContentResolver().openInputStream(key);
				if (contentStream == null)
				{
					return null;
				}

				// Copy the whole content into memory so the stream can be reset between decoding
				// passes. available() and one read may give only part of it.
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buff = new byte[8192];
				int size;
				while ((size = contentStream.read(buff)) != -1)
				{
					content.write(buff, 0, size);
				}
				inputStream = new ByteArrayInputStream(content.toByteArray());
				contentStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				inputStream = null;
			}
		}

		if (inputStream == null)
		{
			return null;
		}


		String keyString = key.toString();


		// The cache is checked only after the content has been read.
		if (bitmaps.containsKey(keyString + width + height) && useCache)
		{
			return bitmaps.get(keyString + width + height);
		}


		ExifInterface exif = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// reset() rewinds to position 0, the default mark of a ByteArrayInputStream.
		BitmapFactory.decodeStream(inputStream, null, options);
		try
		{
			inputStream.reset();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// ExifInterface takes an InputStream only from API 24; on older devices exif stays
			// null, so URI images are neither turned nor swapped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				exif = new ExifInterface(inputStream);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// Rewinds in every case so the final decode starts at the first byte.
				inputStream.reset();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}


		boolean switchWidthAndHeight = shouldSwitchWidthAndHeight(exif);

		if (switchWidthAndHeight)
		{
			int previousWidth = options.outWidth;
			options.outWidth = options.outHeight;
			options.outHeight = previousWidth;
		}

		if (width == 0)
		{
			width = options.outWidth * height / options.outHeight;
		}
		if (height == 0)
		{
			height = options.outHeight * width / options.outWidth;
		}

		options.inSampleSize = calculateInSampleSize(options, width, height);

		options.inJustDecodeBounds = false;

		Bitmap bitmap = fetchBitmapScaled(BitmapFactory.decodeStream(inputStream, null, options), width, height, widthAndHeightAreFixed, exif);

		if (bitmap != null && useCache)
		{
			addBitmap(keyString + width + height, bitmap);
		}

		System.gc();

		return bitmap;
	}

	public static void fetchBitmapScaledThreaded(final String filePath, final int width, final int height, final ImageView view)
	{
		// Shorthand: fixed size, cache on, unencrypted; the Encrypted overloads below differ only
		// in passing true for isEncrypted.
		fetchBitmapScaledThreaded(filePath, width, height, true, true, view, false);
	}

	public static void fetchBitmapScaledThreaded(final String filePath, final int width, final int height, final boolean widthAndHeightAreFixed, final ImageView view)
	{
		fetchBitmapScaledThreaded(filePath, width, height, widthAndHeightAreFixed, true, view, false);
	}

	public static void fetchBitmapScaledThreadedEncrypted(final String filePath, final int width, final int height, final ImageView view)
	{
		fetchBitmapScaledThreaded(filePath, width, height, true, true, view, true);
	}

	public static void fetchBitmapScaledThreadedEncrypted(final String filePath, final int width, final int height, final boolean widthAndHeightAreFixed, final ImageView view)
	{
		fetchBitmapScaledThreaded(filePath, width, height, widthAndHeightAreFixed, true, view, true);
	}

	/**
	 * Deduplicates loads per identifier: a cache hit is shown at once; otherwise, under
	 * lockObject, the first request submits an ImageRunnable carrying every parameter and later
	 * requests only tag their view and join the waiting list.
	 */
	public static void fetchBitmapScaledThreaded(final String filePath, final int width, final int height, final boolean widthAndHeightAreFixed, final boolean useCache,
			final ImageView view, boolean isEncrypted)
	{
		final String fileIdentifier = filePath + width + height;

		// A null view never takes this branch, so it falls through to queuing even when the bitmap
		// is cached.
		if (bitmaps.containsKey(fileIdentifier) && useCache && view != null)
		{
			view.setTag(filePath);
			view.setImageBitmap(bitmaps.get(fileIdentifier));
		}
		else
		{
			synchronized (lockObject)
			{
				// The check and the add happen under the same lock, so two callers for one
				// identifier cannot both submit a task.
				if (filesAlreadyInQueue == null || filesAlreadyInQueue.contains(fileIdentifier))
				{
					/* Not this one we are already loading this file async */
					if (view != null)
					{
						view.setTag(filePath);
					}

					ArrayList<ImageView> imageViewsInQueue = imageViewsInQeueuForFile.get(fileIdentifier);
					if (imageViewsInQueue == null)
					{
						imageViewsInQueue = new ArrayList<ImageView>(5);
						imageViewsInQeueuForFile.put(fileIdentifier, imageViewsInQueue);
					}

					// The same view is recorded once per identifier; a null view can be recorded
					// too.
					if (!imageViewsInQueue.contains(view))
					{
						imageViewsInQueue.add(view);
					}
				}
				else
				{
					filesAlreadyInQueue.add(fileIdentifier);

					if (view != null)
					{
						view.setTag(filePath);
					}

					// The first requesting view travels with the task and is not put in the
					// waiting list.
					startTask(new ImageRunnable(filePath, width, height, widthAndHeightAreFixed, useCache, view, isEncrypted));
				}
			}
		}
	}

	public static void fetchBitmapScaledThreaded(final Uri fileUri, final int width, final int height, final boolean widthAndHeightAreFixed, final ImageView view)
	{
		fetchBitmapScaledThreaded(fileUri, width, height, widthAndHeightAreFixed, true, view, false);
	}

	/**
	 * Same flow as the path overload, keyed and tagged by the URI's string form.
	 */
	public static void fetchBitmapScaledThreaded(final Uri fileUri, final int width, final int height, final boolean widthAndHeightAreFixed, final boolean useCache,
			final ImageView view, boolean isEncrypted)
	{
		if (fileUri == null)
		{
			return;
		}


		String fileUriString = fileUri.toString();
		final String fileIdentifier = fileUriString + width + height;

		if (bitmaps.containsKey(fileIdentifier) && useCache && view != null)
		{
			view.setTag(fileUriString);
			view.setImageBitmap(bitmaps.get(fileIdentifier));
		}
		else
		{
			synchronized (lockObject)
			{
				if (filesAlreadyInQueue == null || filesAlreadyInQueue.contains(fileIdentifier))
				{
					/* Not this one we are already loading this file async */
					if (view != null)
					{
						view.setTag(fileUriString);
					}


					ArrayList<ImageView> imageViewsInQueue = imageViewsInQeueuForFile.get(fileIdentifier);
					if (imageViewsInQueue == null)
					{
						imageViewsInQueue = new ArrayList<ImageView>(5);
						imageViewsInQeueuForFile.put(fileIdentifier, imageViewsInQueue);
					}

					if (!imageViewsInQueue.contains(view))
					{
						imageViewsInQueue.add(view);
					}
				}
				else
				{
					filesAlreadyInQueue.add(fileIdentifier);

					if (view != null)
					{
						view.setTag(fileUriString);
					}


					startTask(new ImageRunnable(fileUri, width, height, widthAndHeightAreFixed, useCache, view, isEncrypted));
				}
			}
		}
	}

	/**
	 * Cache off: neither read nor written.
	 */
	public static Bitmap fetchBitmapScaledUncached(String key, int width, int height)
	{
		return fetchBitmapScaled(key, width, height, true, false, false);
	}

	public static Bitmap fetchBitmapScaledUncached(String key, int width, int height, boolean widthAndHeightAreFixed)
	{
		return fetchBitmapScaled(key, width, height, widthAndHeightAreFixed, false, false);
	}

	/**
	 * Lookup only; a miss returns null without loading anything.
	 */
	public static Drawable fetchDrawable(String key)
	{
		if (drawables.containsKey(key))
		{
			return drawables.get(key);
		}

		return null;
	}

	/**
	 * Loads and caches a resource drawable under its decimal id; id 0 yields null, and a nonzero
	 * uncached id needs BaseModel.getActivity() to be non-null.
	 */
	public static Drawable fetchDrawableResource(int drawableResource)
	{
		String key = String.valueOf(drawableResource);
		if (drawables.containsKey(key))
		{
			return drawables.get(key);
		}

		Drawable drawable = null;
		if (drawableResource != 0)
		{
			drawable = BaseModel.getActivity().getResources().getDrawable(drawableResource);
			if (drawable != null)
			{
				addDrawable(key, drawable);
			}
		}

		return drawable;
	}

	/**
	 * Fills outWidth, outHeight and outMimeType without allocating pixels.
	 */
	public static BitmapFactory.Options getBitmapImageOptions(String key)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(key, options);

		return options;
	}

	/**
	 * Returns the live synchronized list, not a copy; iterating it needs a lock on the list
	 * itself.
	 */
	public static List<String> getFilesAlreadyInQueue()
	{
		return filesAlreadyInQueue;
	}

	/**
	 * Removing while returning hands each waiting list out once; null if none was recorded.
	 */
	public static ArrayList<ImageView> getImageViewsForFileIdentifier(String fileIdentifier)
	{
		if (imageViewsInQeueuForFile != null)
		{
			return imageViewsInQeueuForFile.remove(fileIdentifier);
		}

		return null;
	}

	public static boolean isBitmapAlreadyLoaded(String key)
	{
		return bitmaps.containsKey(key);
	}

	/**
	 * shutdown lets submitted tasks finish; clearing the queue list lets later requests submit
	 * fresh tasks to the pool startTask builds next.
	 */
	public static void onAppClose()
	{
		if (threadPool != null)
		{
			threadPool.shutdown();
			threadPool = null;
		}

		if (filesAlreadyInQueue != null)
		{
			filesAlreadyInQueue.clear();
		}
	}

	public static void removeBitmap(String key)
	{
		if (bitmaps.containsKey(key))
		{
			bitmaps.remove(key);
		}
	}

	public static void removeDrawable(int drawableResourceID)
	{
		removeDrawable(String.valueOf(drawableResourceID));
	}

	public static void removeDrawable(String key)
	{
		if (drawables.containsKey(key))
		{
			drawables.remove(key);
		}
	}


	/* PRIVATE METHODS */
	private static void checkIfMemoryIsBelowLimit()
	{
		// Bitmaps are evicted first, then drawables, one at a time, rechecking after each until
		// usage drops or both are empty. The key taken from the map's iterator is arbitrary, not
		// the oldest.
		if (runtime.maxMemory() * MAX_PERCENTAGE_MEMORY_TO_USE < runtime.totalMemory() - runtime.freeMemory())
		{
			// With maxMemory at 256 MB, eviction starts once more than 128 MB is in use; each
			// removal recurses, so one stack frame is added per evicted entry.
			try
			{
				if (bitmaps.size() > 0)
				{
					/* Remove the first bitmap */
					bitmaps.remove(bitmaps.keySet().iterator().next());
					System.gc();

					checkIfMemoryIsBelowLimit();
				}
				else if (drawables.size() > 0)
				{
					/* Remove the first drawable */
					drawables.remove(drawables.keySet().iterator().next());
					System.gc();

					checkIfMemoryIsBelowLimit();
				}
				else if (imageData.size() > 0)
				{
					/* Remove image data until the total size is below MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED */
					ArrayList<String> keysToRemove = new ArrayList<String>();
					// Sums the byte length of every cached decrypted entry.
					long imageDataSize = 0;

					Iterator<String> iterator = imageData.keySet().iterator();
					while (iterator.hasNext())
					{
						String key = iterator.next();
						imageDataSize += imageData.get(key).length;


					}

					// With maxMemory at 256 MB the cap is about 76.8 MB; with 90 MB cached,
					// entries are dropped in iteration order until the running total is at or
					// below the cap.
					if (imageDataSize > runtime.maxMemory() * MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED)
					{
						// Keys are collected and removed after the loop. This branch returns
						// without rechecking heap usage.
						for (String key : imageData.keySet())
						{
							if (imageDataSize > runtime.maxMemory() * MAX_PERCENTAGE_MEMORY_TO_USE_DECRYPTED)
							{
								imageDataSize -= imageData.get(key).length;
								keysToRemove.add(key);
							}
							else
							{
								break;
							}
						}



						if (keysToRemove.size() > 0)
						{
							for (String key : keysToRemove)
							{
								imageData.remove(key);
							}
						}

						keysToRemove.clear();

						return;
					}



				}
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				/* Stop removing items */
			}
		}
	}

	/**
	 * Returns cached bytes when present; otherwise reads the file, turns it into a String,
	 * decrypts it with Encryptor, base64-decodes the result, and caches it under the path,
	 * returning null if an IOException occurs.
	 */
	private static byte[] getImageByteData(String filePath)
	{
		File file;

		byte[] imageData = null;
		if (ImageManager.imageData.containsKey(filePath))
		{
			imageData = ImageManager.imageData.get(filePath);
		}
		else
		{
			try
			{
				file = new File(filePath);

				FileInputStream fin = new FileInputStream(file);

				// For a FileInputStream, available() gives the bytes left in the file, so the
				// array holds the whole file.
				byte fileContent[] = new byte[fin.available()];
				int length;
				byte[] buf = new byte[4096];

				int offset = 0;
				while ((length = fin.read(buf)) >= 0)
				{
					System.arraycopy(buf, 0, fileContent, offset, length);
					offset += length;
				}
				fin.close();

				String originalContent = new String(fileContent);
				imageData = Base64.decode(Encryptor.decryptDataStringInByteOut(originalContent), Base64.DEFAULT);

				ImageManager.addImageData(filePath, imageData);
			}
			catch (IOException e)
			{
				imageData = null;

				e.printStackTrace();
			}
		}

		return imageData;
	}

	/**
	 * Resets the matrix to the transform for the EXIF orientation; setRotate replaces any earlier
	 * content, and an unknown or undefined tag leaves the matrix as passed.
	 */
	private static void setExifRotationInMatrix(Matrix matrix, ExifInterface exif)
	{
		if (matrix == null || exif == null)
		{
			return;
		}

		int orientTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
		switch (orientTag)
		{
			case ExifInterface.ORIENTATION_NORMAL:
				// do nothing
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				// Minus 90 degrees is the same turn as 270.
				matrix.setRotate(-90);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				// The flip cases combine a turn with a horizontal mirror applied after it.
				matrix.setRotate(180);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90);
				matrix.postScale(-1, 1);
				break;

			default:
				break;
		}
	}

	/**
	 * True only for ROTATE_90, ROTATE_270, TRANSPOSE and TRANSVERSE, the orientations that swap
	 * width and height; a null exif gives false.
	 */
	private static boolean shouldSwitchWidthAndHeight(ExifInterface exif)
	{
		/* Check if the exif rotation is set */
		if (exif != null)
		{
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			if (orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE || orientation == ExifInterface.ORIENTATION_ROTATE_90
					|| orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				return true;
			}

		}

		return false;
	}

	/**
	 * Every submission is logged with the task's string form.
	 */
	private static void startTask(Runnable task)
	{
		if (threadPool == null)
		{
			threadPool = Executors.newFixedThreadPool(8, new ImageThreadFactory());
		}

		SchoolpraatBloggerModel.log("ImageManager -> startTask -> runnable: " + task);

		threadPool.submit(task);
	}

	/**
	 * Asks EGL for every config's maximum pbuffer width and keeps the largest, with 1024 as the
	 * floor when none is reported.
	 */
	private static void setMaxBitmapSize()
	{
		int MINIMUM_MAX_TEXTURE_SIZE = 1024;

		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		// Initialise
		egl.eglInitialize(display, new int[2]);

		// Query total number of configurations
		int[] totalConfigurations = new int[1];
		// The first call passes a null array and only counts configs, which sizes the array for
		// the second call.
		egl.eglGetConfigs(display, null, 0, totalConfigurations);

		// Query actual list configurations
		EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
		egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

		int[] textureSize = new int[1];
		int maximumTextureSize = 0;

		// Iterate through all the configurations to locate the maximum
		// texture size
		for (int i = 0; i < totalConfigurations[0]; i++)
		{
			egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

			// Keep track of the maximum texture size
			if (maximumTextureSize < textureSize[0])
			{
				maximumTextureSize = textureSize[0];
			}
		}

		// Release
		egl.eglTerminate(display);

		// Use largest texture size found, or default
		ImageManager.maxBitmapSize = Math.max(maximumTextureSize, MINIMUM_MAX_TEXTURE_SIZE);
	}
}
