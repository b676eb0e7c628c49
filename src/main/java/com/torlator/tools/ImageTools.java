/*
 * Decodes an image file at a reduced size chosen as a power-of-two sample size, first resolving a
 * content or file URI to a path when given one. A bounds-only decode reads the original width,
 * then a second decode loads the subsampled pixels.
 */
package com.torlator.tools;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class ImageTools {

	public static Bitmap decodeToApproximateWidth(String path, int approxWidth)
	{
		if(path == null)
			return null;

		if(path.startsWith("file://"))
		{
			path = Uri.parse(path).getPath();
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( path, opts );
		// Integer division runs before the logarithm and the result truncates: width 1000 with
		// approxWidth 300 gives 3, log2 about 1.58, ratio 1, inSampleSize 2, so about 500 wide.
		int ratio = (int)(Math.log( opts.outWidth / approxWidth) / Math.log(2));  // log base 2
		opts.inSampleSize = (int)Math.pow( 2, ratio );

		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile( path, opts );
	}

	public static Bitmap decodeToApproximateWidth(Activity activity, Uri uri, int approxWidth)
	{
		return decodeToApproximateWidth(getFilePathFromUri(activity, uri), approxWidth);
	}

	/* Resolves a content:// or file URI to an absolute file path */
	public static String getFilePathFromUri(Activity activity, Uri uri)
	{
		String filePath = null;
		// handle content:// scheme URIs
		if ( uri.toString().contains( "content://" ) )
		{
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
			// no cursor, or no row, for the URI: no path
			if ( cursor != null && cursor.moveToFirst() )
			{
				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				filePath = cursor.getString(column_index);
			}
		}
		else
		{
			try
			{
				// On a URISyntaxException, filePath stays null.
				File file = new File( new URI( uri.toString() ) );
				filePath = file.getAbsolutePath();
			}
			catch ( URISyntaxException e )
			{
				e.printStackTrace();
			}
		}

		return filePath;
	}
}
