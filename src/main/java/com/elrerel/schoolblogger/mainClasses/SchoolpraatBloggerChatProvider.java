/*
 * Read-only provider that serves app files by URI. Each URI must have exactly two path segments:
 * an encoded file path (with '-' turned back into '/' before it is decoded by
 * SchoolpraatBloggerModel.base64DecodeString) and the display name. query returns a one-row cursor
 * with that name and the file's size, getType guesses the MIME type from the name's extension, and
 * openFile opens the file read-only. Files outside the app's files or cache folder give null, and
 * insert, delete and update change nothing.
 */
package com.elrerel.schoolblogger.mainClasses;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SchoolpraatBloggerChatProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		Cursor cursor = null;
		List<String> paths = uri.getPathSegments();

		// Any other number of segments yields a null cursor.
		if (paths != null && paths.size() == 2) {

			String encoded = paths.get(0);
			// The display name comes from the URI, while the size is read from the actual file.
			String fileName = paths.get(1);

			if (encoded != null && fileName != null) {
				String[] columnsToCursor = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
				MatrixCursor matrixCursor = new MatrixCursor(columnsToCursor, 1);

				// Replacing '-' with '/' before decoding lets an encoded value containing '/'
				// travel in a single path segment.
				File file = new File(SchoolpraatBloggerModel.base64DecodeString(encoded.replace("-", "/")));
				// Missing files, directories and paths outside the app folders all give a null
				// cursor.
				if (file.isFile() && isInAppMap(file)) {
					long length = file.length();
					matrixCursor.addRow(new Object[]{ fileName, length });
					cursor = matrixCursor;
				}
			}
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {

		String type = null;
		List<String> paths = uri.getPathSegments();

		if (paths != null && paths.size() == 2) {

			// The type depends only on the name segment; MimeTypeMap returns null for an unknown
			// extension.
			String fileName = paths.get(1);

			if (fileName != null) {
				String fileExtension = SchoolpraatBloggerModel.getFileExtension(fileName, true);
				type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			}
		}

		return type;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		ParcelFileDescriptor parcel = null;
		List<String> paths = uri.getPathSegments();

		// Invalid URIs give null instead of an exception, and the requested mode is ignored
		// because the file is always opened read-only.
		if (paths != null && paths.size() == 2) {

			String encoded = paths.get(0);

			if (encoded != null) {
				File file = new File(SchoolpraatBloggerModel.base64DecodeString(encoded.replace("-", "/")));
				if (file.isFile() && isInAppMap(file)) {
					parcel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				}
			}
		}

		return parcel;
	}

	/**
	 * Only files inside the app's own files or cache folder are served: downloads and copied
	 * attachments live there. Any other path, such as the app's databases, is refused.
	 */
	private boolean isInAppMap(File file) {
		try {
			// The canonical path resolves ".." and links, so files/../databases/x ends up outside
			// and is refused.
			String pad = file.getCanonicalPath();
			for (File map : new File[]{ getContext().getFilesDir(), getContext().getCacheDir() }) {
				// The trailing separator stops a sibling folder such as files2/x from matching
				// files.
				if (pad.startsWith(map.getCanonicalPath() + File.separator)) {
					return true;
				}
			}
		} catch (IOException e) {
			// Any failure to resolve a path counts as outside.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writing is not supported, so this returns null and delete and update return 0.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
