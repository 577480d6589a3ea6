/*
 * Reads images and videos from the external MediaStore. loadScaledImage decodes one image by id
 * and shrinks it to a bound, and applyExifRotation and rotateBitmap turn a bitmap to match its
 * Exif orientation. The list and search methods each query a content table sorted by modification
 * date, newest first, copy rows into picker model items and keep only rows whose file exists on
 * disk. Videos are returned as AudioItem objects carrying duration, MIME type and resolution. All
 * methods are static and keep no state.
 */
package app.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import app.common.text.util.LogTextBuilder;
import app.media.util.MediaUtils;
import media.picker.model.AudioItem;
import media.picker.model.ImageItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MediaSearcher {

    public static Bitmap loadScaledImage(Context context, long itemId, final int maxLength) throws FileNotFoundException {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Rect tempRect = MediaUtils.tempRect;
        ParcelFileDescriptor descriptor = context.getContentResolver()
                .openFileDescriptor(ContentUris.withAppendedId(uri , itemId), "r");
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
        // The descriptor is closed as soon as decoding ends, since the bitmap holds its own
        // pixels; a failed close is only printed.
        try {
            descriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        int maxDimension = Math.max(bitmap.getWidth(), bitmap.getHeight());

        // Only images whose longer side exceeds maxLength are shrunk, keeping aspect ratio:
        // 4000x3000 with maxLength 1000 gives scale 0.25 and a 1000x750 result; smaller images are
        // returned as decoded.
        if (maxDimension > maxLength) {
            float scale = (float) maxLength / maxDimension;
            // The casts truncate, so a side can come out one pixel short, and filtering is off.
            return Bitmap.createScaledBitmap(bitmap,
                    (int) (bitmap.getWidth() * scale),
                    (int) (bitmap.getHeight() * scale) , false);
        }

        return bitmap;
    }

    /**
     * Apply Exif Rotation on Images Loaded Explicitly
     *
     * @param fileName - File Name (Path);
     * @param bitmap - Bitmap Image.
     *
     * @return Rotated Bitmap
     * */
    public static Bitmap applyExifRotation (String fileName, Bitmap bitmap) {

        ExifInterface exif = null;

        // If the file cannot be read, exif stays null and orientation keeps ORIENTATION_NORMAL, so
        // the bitmap comes back unchanged.
        try {
            exif = new ExifInterface (fileName);
        } catch (IOException e) {
            e.printStackTrace ();
        }

        int orientation = ExifInterface.ORIENTATION_NORMAL;

        if (exif != null) {
            // A missing tag yields 0, and flipped or transposed orientations match none of the
            // cases below; all of these return the input bitmap itself.
            orientation = exif.getAttributeInt (ExifInterface.TAG_ORIENTATION, 0);
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return rotateBitmap (bitmap, 180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return rotateBitmap (bitmap, 90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return rotateBitmap (bitmap, 270);
        }

        return bitmap;
    }


    /**
     * Builds a new bitmap rotated by angle degrees with filtering on; for 90 or 270 the result's
     * width and height are swapped, e.g. 400x300 becomes 300x400. The source is left as it is.
     */
    public static Bitmap rotateBitmap (Bitmap source, float angle) {
        Matrix matrix = new Matrix ();
        matrix.postRotate (angle);
        return Bitmap.createBitmap (source, 0, 0, source.getWidth (), source.getHeight (),
                matrix, true);
    }


    /**
     * Lists every external image, newest modified first, as ImageItem values with id, path, MIME
     * type and size; rows whose file is gone are left out. A null cursor or no rows gives an empty
     * list.
     */
    public static List<ImageItem> listImages(Context context) {
		Cursor mediaData = null;
	     
	    ArrayList<ImageItem> results = new ArrayList<>();
	    
	    String [] MEDIA_PROJECTION = new String[] {
            MediaStore.Images.ImageColumns._ID,
            MediaStore.Images.ImageColumns.TITLE,
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.MIME_TYPE,
            MediaStore.Images.ImageColumns.HEIGHT,
            MediaStore.Images.ImageColumns.WIDTH,
    	};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MEDIA_PROJECTION,
                null,
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

	    mediaData = cursor;

        ImageItem tempItem;

	    if(mediaData!=null) {
	      	 // moveToFirst is false on an empty cursor, which skips the loop.
	      	 if(mediaData.moveToFirst()) {
                 do {
					tempItem = new ImageItem();
	                 tempItem.id = mediaData.getLong(mediaData.getColumnIndex(MediaStore.Images.ImageColumns._ID));
	                 tempItem.path = mediaData.getString(mediaData.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
	                 tempItem.mimeType = mediaData.getString(mediaData.getColumnIndex (MediaStore.Images.ImageColumns.MIME_TYPE));
		          	 tempItem.width = (mediaData.getInt(mediaData.getColumnIndex (MediaStore.Images.ImageColumns.WIDTH)));
		          	 tempItem.height = (mediaData.getInt(mediaData.getColumnIndex (MediaStore.Images.ImageColumns.HEIGHT)));

		          	 // Each DATA path is checked on disk and only existing files are kept, so the
		          	 // list can be shorter than the cursor.
		          	 if (new File(tempItem.path).exists())
					 results.add(tempItem);
		          
					} while (mediaData.moveToNext());
	      	   }

				// Closed only after the loop, when every row has been copied.
				mediaData.close();
			}
			
 		return results;
	 }
	    

	/**
	 * Same query pattern as listImages for the video table, filling AudioItem with id, path,
	 * duration, MIME type and resolution.
	 */
	public static List<AudioItem> listVideos(Context context) {
        Log.d("FileSearcher", "Searching for videos!");
		Cursor mediaData = null;
	     
	    ArrayList<AudioItem> results = new ArrayList<>();
	    
	    String [] MEDIA_PROJECTION = new String[] {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.DATA,
            MediaStore.Video.VideoColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.RESOLUTION,
            MediaStore.Video.VideoColumns.DURATION,
    	};

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MEDIA_PROJECTION,
                null,
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        mediaData = cursor;
        AudioItem tempItem;

        if(mediaData!=null) {
            if(mediaData.moveToFirst()) {
                do {
                    tempItem = new AudioItem();
                    tempItem.id = mediaData.getLong(mediaData.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    tempItem.path = mediaData.getString(mediaData.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    tempItem.duration = (mediaData.getInt(mediaData.getColumnIndex (MediaStore.Video.VideoColumns.DURATION)));
                    tempItem.mimeType = (mediaData.getString(mediaData.getColumnIndex (MediaStore.Video.VideoColumns.MIME_TYPE)));
                    tempItem.resolution = (mediaData.getString(mediaData.getColumnIndex (MediaStore.Video.VideoColumns.RESOLUTION)));

                    // A row is kept only when its duration is nonzero and its file exists; a video
                    // whose duration the store holds as 0 is dropped even if present.
                    if(tempItem.duration!=0)
		          if (new File(tempItem.path).exists())
                        results.add(tempItem);
		          
				} while (mediaData.moveToNext());
            }

			mediaData.close();
		}
			
 		return results;
	}

    /**
     * Search and return all the videos available in the directory 'path'
     *
     * @param context The context used to query the media store
     * @param path The search path of the videos
     * @return A list of all the videos in the directory 'path'
     *
     * If the SDK version >= 29 use {@link MediaStore.MediaColumns#RELATIVE_PATH} to search the videos,
     * instead of using {@link MediaStore.MediaColumns#DATA} for lower SDK versions
     */
    public static List<AudioItem> searchVideos(Context context, String path) {
        Log.d("FileSearcher", "Searching for videos!");
        Cursor mediaData = null;

        ArrayList<AudioItem> results = new ArrayList<>();

        String [] MEDIA_PROJECTION_Q;

        // RELATIVE_PATH is projected only from Android Q, the level from which the column exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MEDIA_PROJECTION_Q = new String[] {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.TITLE,
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.RESOLUTION,
                    MediaStore.Video.VideoColumns.RELATIVE_PATH,
                    MediaStore.Video.VideoColumns.DURATION,
            };
        else
            MEDIA_PROJECTION_Q = new String[] {
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.TITLE,
                    MediaStore.Video.VideoColumns.DATA,
                    MediaStore.Video.VideoColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.RESOLUTION,
                    MediaStore.Video.VideoColumns.DURATION,
            };

        String VIDEO_SELECTION;
        String searchPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q the match is exact equality on RELATIVE_PATH, so path must equal the stored
            // relative folder and videos in its subfolders are not returned.
            VIDEO_SELECTION = MediaStore.Video.VideoColumns.RELATIVE_PATH + "=?";
            searchPath = path;
        }
        else {
            // Below Q, path is wrapped in % wildcards and matched with LIKE against the full file
            // path, e.g. "Movies" becomes "%Movies%" and matches any path containing that text,
            // subfolders included; a % or _ inside path also acts as a wildcard.
            searchPath = LogTextBuilder.concat("%", path, "%");
            VIDEO_SELECTION = MediaStore.Video.VideoColumns.DATA + " LIKE ?";
        }

        // searchPath is bound to the ? placeholder as an argument rather than pasted into the
        // selection text.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MEDIA_PROJECTION_Q,
                VIDEO_SELECTION,
                new String[]{searchPath},
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        mediaData = cursor;
        AudioItem tempItem;

        if(mediaData!=null) {
            if(mediaData.moveToFirst()) {
                do {
                    tempItem = new AudioItem();
                    tempItem.id = mediaData.getLong(mediaData.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                    tempItem.path = mediaData.getString(mediaData.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                    tempItem.duration = (mediaData.getInt(mediaData.getColumnIndex (MediaStore.Video.VideoColumns.DURATION)));
                    tempItem.mimeType = (mediaData.getString(mediaData.getColumnIndex (MediaStore.Video.VideoColumns.MIME_TYPE)));
                    tempItem.resolution = (mediaData.getString(mediaData.getColumnIndex (MediaStore.Video.VideoColumns.RESOLUTION)));

                    // The same duration and file checks as listVideos apply to the matched rows.
                    if(tempItem.duration!=0)
                        if (new File(tempItem.path).exists())
                            results.add(tempItem);

                } while (mediaData.moveToNext());
            }

            mediaData.close();
        }

        return results;
    }
}
