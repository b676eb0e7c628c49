package com.torlator.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.torlator.service.ImageDownloadService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Manager class for download images and doing other resource intensive tasks for views.
 */
public class ImageManager implements ImageDownloadService.ImageDownloadListener
{
    /**
     * The tag used for logging.
     */
    private static final String TAG = ImageManager.class.getSimpleName();

    /**
     * {@link ImageRunnable} {@link ArrayList}s by remote URL.
     */
    private HashMap<String, ArrayList<ImageRunnable>> mOpenRunnableRequests = new HashMap<String, ArrayList<ImageRunnable>>();

    /**
     * Temporarily retained {@link Bitmap}s by remote URL.
     */
    private HashMap<String, Bitmap> mRetainedBitmaps = new HashMap<String, Bitmap>();

    /**
     * Old temporarily retained {@link Bitmap}s marked for deletion.
     */
    private HashMap<String, Bitmap> mOldRetainedBitmaps = new HashMap<String, Bitmap>();

    /**
     * {@link Handler} for posting Runnables.
     */
    private Handler mHandler = new Handler();

    /**
     * Weak reference to the context of an Activity or Fragment.
     */
    WeakReference<Context> mContext;

    /**
     * Default options used when decoding local images.
     */
    private final BitmapFactory.Options mDefaultOptions = new BitmapFactory.Options();

    /**
     * Creates an ImageManager for the given context.
     */
    public ImageManager( Context context)
    {
        // A weak reference keeps the manager from holding the Context alive. Each use must check
        // get() for null.
        mContext = new WeakReference<Context>( context );
    }

    /**
     * Requests the {@link ImageRunnable} that has the specific remote image URL.
     * @param imageUrl Remote image URL for the image in the Runnable.
     * @param runnable Runnable to execute when an image has been downloaded.
     */
    public void getImage(String imageUrl, ImageRunnable runnable)
    {
        if ( TextUtils.isEmpty( imageUrl ) )
        {
            Log.w( TAG, "tried to download empty image url" );
            return;
        }
        // The trimmed URL is the key for every map and for the download, so URLs differing only in
        // surrounding whitespace share entries.
        imageUrl = imageUrl.trim();
        if ( mContext.get() == null )
        {
            Log.e( TAG, "Activity has been garbage collected" );
            return;
        }
        String filePath = ImageDownloadService.getLocalPath( mContext.get(), imageUrl );
        // Retained bitmaps are handed out once and removed on use. The current generation is
        // checked before the old one, so a bitmap survives one clearUnusedRetainedBitmaps call.
        if( mRetainedBitmaps.containsKey( imageUrl ) )
        {
            runnable.mBitmap = mRetainedBitmaps.remove( imageUrl );
            runnable.setUrls( filePath, imageUrl );
            // Retained bitmaps run inline, regardless of the decode flags. Canceled runnables are
            // skipped.
            runRunnable( runnable );
        }
        else if( mOldRetainedBitmaps.containsKey( imageUrl ) )
        {
            runnable.mBitmap = mOldRetainedBitmaps.remove( imageUrl );
            runnable.setUrls( filePath, imageUrl );
            runRunnable( runnable );
        }
        else if ( ImageDownloadService.isCacheOk( mContext.get(), imageUrl ) )
        {
            runnable.setUrls( filePath, imageUrl );
            // Background decoding takes precedence over decodeNow. With neither flag set, the run
            // is posted to the handler instead of running inline.
            if ( runnable.decodeInBackground )
            {
                decodeInBackground( runnable );
            }
            else if ( runnable.decodeNow )
            {
                runRunnable( runnable );
            }
            else
            {
                postRunnable( runnable );
            }
        }
        else
        {
            // downloadImage is called for every request, including ones joining an existing list.
            // The first result for the URL resolves the whole list because onImageDownloadResult
            // removes it.
            ArrayList<ImageRunnable> runnableList = mOpenRunnableRequests.get( imageUrl );
            if ( runnableList == null )
            {
                runnableList = new ArrayList<ImageRunnable>();
            }
            runnableList.add( runnable );
            mOpenRunnableRequests.put( imageUrl, runnableList );

            ImageDownloadService.downloadImage( mContext.get(), imageUrl, runnable.isPriorityDownload, this );
        }
    }

    /**
     * In-Activity queue for decoding images in the background to avoid a dropped UI thread.
     */
    private DecodeQueue mDecodeQueue;

    /**
     * Adds the given {@link com.torlator.tools.ImageManager.ImageRunnable} to the {@link com.torlator.tools.ImageManager.DecodeQueue}, creating the queue
     * if it was not already started.
     * @param runnable  Runnable to be added to the DecodeQueue.
     */
    private void decodeInBackground(ImageRunnable runnable)
    {
        if (mDecodeQueue == null)
        {
            mDecodeQueue = new DecodeQueue();
        }
        mDecodeQueue.add(runnable);
    }

    /**
     * DecodeQueue to move potentially long image decodes off the UI Thread.
     */
    private class DecodeQueue
    {
        Queue<ImageRunnable> mQueue = new LinkedList<ImageRunnable>();

        private DecodeImageTask mRunningTask;

        /**
         * Adds an {@link ImageRunnable} to the DecodeQueue.
         * @param runnable  ImageRunnable to be added to the DecodeQueue
         */
        public void add(ImageRunnable runnable)
        {
            mQueue.add(runnable);
            tryRunNext();
        }

        /**
         * Tries to run the next ImageRunnable in the DecodeQueue.
         */
        private void tryRunNext()
        {
            // Only one DecodeImageTask runs at a time, in FIFO order. The next one is started from
            // decodeFinished.
            if (mRunningTask == null)
            {
                ImageRunnable runnable = mQueue.poll();
                if (runnable != null)
                {
                    DecodeImageTask nextTask = new DecodeImageTask( this, runnable );
                    mRunningTask = nextTask;
                    nextTask.execute();
                }
            }
        }

        /**
         * Cancels all the ImageRunnable in the DecodeQueue.
         */
        public void cancelAll()
        {
            mQueue.clear();
            if (mRunningTask != null)
            {
                // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                // decodeFinished never runs for it. mRunningTask is cleared here so the queue can
                // start new work.
                mRunningTask.cancel( true );
            }
            mRunningTask = null;
        }

        /**
         * Callback method for a DecodeImageTask when the image decoding has completed.
         * @param decodeImageTask   DecodeImageTask that has just finished.
         */
        public void decodeFinished(DecodeImageTask decodeImageTask)
        {
            // The identity check drops callbacks from a task that is no longer current, such as
            // one replaced after cancelAll.
            if (mRunningTask == decodeImageTask)
            {
                mRunningTask.mImageRunnable.run();
                LinkedList<ImageRunnable> finished = new LinkedList<ImageRunnable>(); 
                // Queued runnables for the same local file are run now and removed instead of
                // getting their own task. Each still decodes through its own run() if it needs a
                // bitmap, on the main thread.
                for (ImageRunnable queueRunnable: mQueue)
                {
                    if (TextUtils.equals(queueRunnable.getLocalUrl(), mRunningTask.mImageRunnable.getLocalUrl()))
                    {
                        queueRunnable.run();
                        finished.add(queueRunnable);
                    }
                }
                // Entries are removed after the loop because removing them inside the for-each
                // would throw ConcurrentModificationException.
                mQueue.removeAll(finished);

                mRunningTask = null;
                tryRunNext();
            }
            else
            {
                Log.w(TAG, "decode finished on unexpected task");
            }
        }
    }

    /**
     * AsyncTask for decoding Images in the background of the UI Thread.
     */
    static class DecodeImageTask extends AsyncTask<String, Integer, Bitmap>
    {
        /**
         * The ImageRunnable to be run after the image has been resized.
         */
        protected ImageRunnable mImageRunnable;

        /**
         * The {@link DecodeQueue} that called this DecodeImageTask.
         */
        private WeakReference<DecodeQueue> mQueue = new WeakReference<DecodeQueue>(null);

        /**
         * Constructor for the DecodeImageTask
         * @param queue The {@link DecodeQueue} that called this DecodeImageTask.
         * @param image The {@link ImageRunnable} to be run after the image has been resized.
         */
        public DecodeImageTask(DecodeQueue queue, ImageRunnable image)
        {
            // The task does not keep the queue alive. If the queue is collected, the result is
            // dropped and the runnable never runs.
            mQueue = new WeakReference<DecodeQueue>(queue);
            mImageRunnable = image;
        }

        /**
         * Resizes the image in the background to avoid dropped UI frames.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            // This runs on a worker thread. The decoded bitmap is kept in the runnable's mBitmap
            // for its later run().
            return mImageRunnable.getResizedBitmap();
        }

        /**
         * Callback for when the image background decoding has completed.
         * @param result  Bitmap that was decoded in the background.
         */
        @Override
        protected void onPostExecute(Bitmap result)
        {
            super.onPostExecute( result );
            DecodeQueue queue = mQueue.get();
            if( queue != null )
            {
                queue.decodeFinished( this );
            }
        }
    };

    /**
     * Retains the image in an internal Hashmap for later requests of the same URL.
     * @param runnable  ImageRunnable that contains the Bitmap to be temporarily retained.
     */
    public void retainBitmap(ImageRunnable runnable)
    {
        // getBitmap decodes synchronously if nothing is held yet. The key is "" when the URLs were
        // never set.
        Bitmap bitmap = runnable.getBitmap();
        mRetainedBitmaps.put( runnable.getRemoteUrl(), bitmap );
        checkRetainedBitmaps();
    }

    /**
     * Clears out the old retained Bitmaps, and marks the ones retained since for deletion at the next call.
     */
    public void clearUnusedRetainedBitmaps()
    {
        // This is a two-generation scheme. A bitmap retained before call N is dropped at call N+1
        // unless getImage takes it in between.
        mOldRetainedBitmaps.clear();
        mOldRetainedBitmaps.putAll( mRetainedBitmaps );
        mRetainedBitmaps.clear();
    }

    /**
     * Hook for checking the memory use of the retained Bitmaps; currently does nothing.
     */
    private void checkRetainedBitmaps()
    {
    }

    /**
     * Cancels all the download and decoding tasks run by the ImageManager.
     */
    public void onDestroy()
    {
        if ( mDecodeQueue != null )
        {
            mDecodeQueue.cancelAll();
        }
        // Only the canceled flags are set here. The cleared map means a later download result
        // finds nothing to run.
        for ( String imageUrl : mOpenRunnableRequests.keySet() )
        {
            ArrayList<ImageRunnable> runnableList = mOpenRunnableRequests.get( imageUrl );

            for ( ImageRunnable runnable : runnableList )
            {
                runnable.cancel();
            }
        }
        mOpenRunnableRequests.clear();
    }

    /**
     * Callback that is invoked when an image download is completed.
     * @param success       Indicates whether the download was successful.
     * @param statusCode    Status code of the download.
     * @param extras        {@link Bundle} of the result from the {@link ImageDownloadService}.
     */
    @Override
    public void onImageDownloadResult( boolean success, int statusCode, Bundle extras )
    {
        // The URL in extras must equal the trimmed key used in getImage, or the result finds no
        // runnables and is ignored.
        String remoteUrl = extras.getString( ImageDownloadService.BUNDLE_URL );

        String filePath = extras.getString( ImageDownloadService.BUNDLE_PATH );
        ArrayList<ImageRunnable> runnableList = mOpenRunnableRequests.remove( remoteUrl );
        if ( runnableList != null )
        {
            for ( ImageRunnable runnable : runnableList )
            {
                // The status code is set before running so failed() inside run() can see it.
                // Runnables run even when the download failed.
                runnable.setStatusCode( statusCode );
                runnable.setUrls( filePath, remoteUrl );
                // Unlike a cache hit, decodeNow has no effect here. Non-background runnables run
                // inline on the callback's thread.
                if ( runnable.decodeInBackground )
                {
                    decodeInBackground( runnable );
                }
                else
                {
                    runRunnable( runnable );
                }
            }
        }
    }
    
    private void postRunnable( ImageRunnable runnable )
    {
        // Handler() binds to the Looper of the thread that constructed this manager, so posted
        // runnables run there.
        mHandler.post( runnable );
    }

    private void runRunnable( ImageRunnable runnable )
    {
        if ( ! runnable.isCanceled() )
        {
            runnable.run();
        }
    }

    /**
     * Checks whether the image for the given remote URL is available in the local cache.
     * @param remoteUrl Remote image URL.
     * @return {@code true} if a cached local copy can be used.
     */
    public boolean isLocalImageAvailable( String remoteUrl )
    {
        return ImageDownloadService.isCacheOk( mContext.get(), remoteUrl );
    }

    /**
     * Decodes the locally cached image for the given remote URL with the default options.
     * @param remoteUrl Remote image URL.
     * @return The decoded Bitmap, or {@code null} if it could not be decoded.
     */
    public Bitmap getLocalImage( String remoteUrl )
    {
        return getLocalImage( remoteUrl, mDefaultOptions );
    }

    /**
     * Decodes the locally cached image for the given remote URL.
     * @param remoteUrl Remote image URL.
     * @param options   Options passed to {@code BitmapFactory}.
     * @return The decoded Bitmap, or {@code null} if it could not be decoded.
     */
    public Bitmap getLocalImage( String remoteUrl, BitmapFactory.Options options )
    {
        String localUrl = ImageDownloadService.getLocalPath( mContext.get(), remoteUrl );
        return BitmapFactory.decodeFile( localUrl, options );
    }

    /**
     * Generic Runnable class that automatically create the downloaded image.
     */
    public static abstract class ImageRunnable implements Runnable
    {
        /**
         * Flag to define if the image should be decoded in the background.
         */
        public static final int FLAG_DECODE_IN_BACKGROUND = 1;

        /**
         * No options.
         */
        public static final int NO_FLAGS = 0;
        
        /**
         * Flag to define if the image should be run immediately when it is already downloaded and NOT be posted to the Handler.
         */
        public static final int FLAG_DECODE_NOW_IF_DOWNLOADED = 16;
        
        /**
         * Flag to define if the image should be downloaded with priority.
         */
        public static final int FLAG_MAIN_IMAGE_ON_SCREEN = 256;

        /**
         * Memory/reused reference to the downloaded Bitmap.
         */
        private Bitmap mBitmap;

        /**
         * Remote URL for the downloading image.
         */
        private String remoteUrl;

        /**
         * Local URL for the downloading image.
         */
        private String localPath;

        /**
         * Field to determine if the ImageRunnable should be run immediately when the image is already downloaded.
         */
        private boolean decodeNow = false;

        /**
         * Field to determine if the image should be downloaded with priority.
         */
        private boolean isPriorityDownload = false;


        /**
         * Field to determine of the ImageRunnable should be decoded in the background, waiting for the decode queue.
         */
        private boolean decodeInBackground;

        /**
         * Field for checking if the ImageRunnable has been canceled.
         */
        private boolean mIsCanceled = false;

        /**
         * Field for the download completion status code.
         */
        private int statusCode = ImageDownloadService.STATUS_SUCCESS;

        /**
         * Field for the default options passed to {@code BitmapFactory}.
         */
        private final BitmapFactory.Options defaultOptions = new BitmapFactory.Options();

        /**
         * Maximum width of the decoded Bitmap, or {@code 0} for no resizing.
         */
        private int mWidth = 0;

        /**
         * Maximum height of the decoded Bitmap, or {@code 0} for no resizing.
         */
        private int mHeight = 0;

        /**
         * Initialize the ImageRunnable with a constructor of Bitmap options and dimensions for reducing the size of the Bitmap.
         * @param flags     OR'd together flags of ImageRunnable options
         * @param width     Maximum width of the Bitmap
         * @param height    Maximum height of the Bitmap
         */
        public ImageRunnable( int flags, int width, int height)
        {
            // The base flags use bits 1, 16 and 256, and subclasses use 2 and 4, so values must
            // not overlap. For example, FLAG_DECODE_IN_BACKGROUND | FLAG_MAIN_IMAGE_ON_SCREEN is
            // 257.
            decodeInBackground = ( ( flags & FLAG_DECODE_IN_BACKGROUND ) != 0 );
            decodeNow = ( ( flags & FLAG_DECODE_NOW_IF_DOWNLOADED ) != 0 );
            isPriorityDownload = ( ( flags & FLAG_MAIN_IMAGE_ON_SCREEN ) != 0 );
            
            // Non-positive sizes keep 0, and resizing happens only when both width and height are
            // positive.
            if ( width > 0 )
            {
                mWidth = width;
            }
            if ( height > 0 )
            {
                mHeight = height;
            }
        }

        /**
         * Initialize the ImageRunnable with a constructor of Bitmap options.
         * @param flags     OR'd together flags of ImageRunnable options
         */
        public ImageRunnable( int flags )
        {
            this( flags, 0, 0 );
        }

        /**
         * Default constructor.
         */
        public ImageRunnable( )
        {

        }

        /**
         * Internal method to set the image URLs when a Bitmap has been downloaded.
         * @param localPath     Local location of the downloaded image.
         * @param remoteUrl     Remote address of the downloaded image.
         */
        private void setUrls(String localPath, String remoteUrl)
        {
            this.localPath = localPath;
            this.remoteUrl = remoteUrl;
        }

        /**
         * Sets the internal canceled flag to cancel the ImageRunnable.
         */
        public void cancel()
        {
            mIsCanceled = true;
        }

        /**
         * Determines if the ImageRunnable has been canceled.
         * @return {@code true} if the ImageRunnable has been canceled.
         */
        public boolean isCanceled()
        {
            return mIsCanceled;
        }

        /**
         * The remote Url of the downloaded image.
         * @return The String containing the remote URL.
         */
        public String getRemoteUrl()
        {
            // This never returns null. It returns an empty string before setUrls has run.
            return remoteUrl == null ? new String() : remoteUrl;
        }

        /**
         * The local Url of the downloaded image.
         * @return The String containing the local URL.
         */
        public String getLocalUrl()
        {
            return localPath == null ? new String() : localPath;
        }

        /**
         * Helps determine if the image download failed. This is good to know inside the {@code #run()} method and skip intense image processing.
         * @return  {@code this.statusCode != ImageDownloadService.STATUS_SUCCESS}
         */
        protected boolean failed()
        {
            return statusCode != ImageDownloadService.STATUS_SUCCESS;
        }

        /**
         * Accessor method for the {@link #statusCode} field;
         * @return The integer status code
         */
        public int getStatusCode()
        {
            return statusCode;
        }

        /**
         * Mutator method to set the value of the {@link #statusCode} field. Any value other than {@link ImageDownloadService#STATUS_SUCCESS} counts as failed.
         * @param statusCode The status code from the file's download.
         */
        public void setStatusCode( int statusCode )
        {
            this.statusCode = statusCode;
        }

        /**
         * Convenience method to decode with the default {@link BitmapFactory.Options}.
         * @return The previously or just decoded {@link Bitmap} object.
         */
        private Bitmap getBitmap()
        {
            return getBitmap(null);
        }

        /**
         * Mutual decoding method to get the {@code Bitmap} from the file.
         * @param options   Options passed to {@code BitmapFactory}, or {@code null} for the defaults.
         * @return The decoded Bitmap.
         */
        private Bitmap getBitmap(BitmapFactory.Options options)
        {
            if(options == null)
            {
                options = defaultOptions;
            }
            // Once a bitmap is held, the options are ignored, so the first decode or retained
            // bitmap wins.
            if( mBitmap != null )
            {
                return mBitmap;
            }

            try
            {
                mBitmap = BitmapFactory.decodeFile( localPath, options );
                // clean up invalid file
                if ( mBitmap == null )
                {
                    Log.i( TAG, "Deleting cached file: " + remoteUrl + " ---- " + localPath );
                    ImageDownloadService.deleteCachedFile( localPath );
                    return null;
                }
            }
            catch ( OutOfMemoryError e )
            {
                // outWidth and outHeight hold whatever these options were last filled with, which
                // may be unset.
                Log.w( TAG, "low memory on bitmap decode " + options.outWidth + "x" + options.outHeight );
                mBitmap = null;
            }
            try
            {
                if( mBitmap == null )
                {
                    // Memory is freed and the decode is retried once. A second OutOfMemoryError
                    // leaves mBitmap null.
                    System.gc();
                    mBitmap = BitmapFactory.decodeFile( localPath, options );
                }
            }
            catch( OutOfMemoryError e )
            {
                Log.w( TAG, "low memory" );
            }
            return mBitmap;
        }

        public Bitmap getResizedBitmap()
        {
            // Resizing needs both bounds. If either is 0, the full-size file is decoded.
            if( mHeight > 0 && mWidth > 0 )
                return getResizedBitmap(mWidth, mHeight);
            return getBitmap();
        }

        public Bitmap getResizedBitmap(int width, int height)
        {
            Bitmap resized = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only pass reads the dimensions without allocating pixels. The dimensions
            // stay -1 when the file cannot be decoded, and then null is returned.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( localPath, opts );
            if( opts.outHeight != -1 && opts.outWidth != -1 )
            {
                // Fit the image inside width x height, keeping its aspect ratio. For example, a
                // 1000x500 file into 200x200 gives ratios 5 and 2.5, so width wins and the target
                // is 200x100.
                double originalToRequestWidthRatio = opts.outWidth / (double)width;
                double originalToRequestHeightRatio = opts.outHeight / (double)height;

                // fit the image inside the requested bounds, keeping its aspect ratio
                double newHeight;
                double newWidth;
                if ( originalToRequestWidthRatio > originalToRequestHeightRatio )
                {
                    newWidth = width;
                    newHeight = opts.outHeight / originalToRequestWidthRatio;
                }
                else
                {
                    newHeight = height;
                    newWidth = opts.outWidth / originalToRequestHeightRatio;
                }
                // The log2 is truncated, so inSampleSize is a power of two no larger than
                // outWidth/newWidth and the decoded image is never narrower than the target. For
                // example, log2(5) = 2.32 becomes 2, so inSampleSize is 4 and a 250x125 decode is
                // then scaled to 200x100.
                double ratio = Math.log( opts.outWidth / newWidth ) / Math.log( 2 ); // log base 2
                ratio = ((int)ratio) ;
                opts.inSampleSize = (int)Math.pow( 2, ratio );

                opts.inJustDecodeBounds = false;

                resized = getBitmap( opts );
                if ( resized != null )
                {
                    // The scaled result can be the same object as its source, so the source is
                    // recycled only when it is a different instance.
                    Bitmap bmp = Bitmap.createScaledBitmap( resized, (int)newWidth, (int)newHeight, true );
                    if ( bmp != resized )
                    {
                        resized.recycle();
                    }
                    // mBitmap now holds the scaled copy, so later getBitmap calls return it
                    // instead of decoding again.
                    resized = mBitmap = bmp;
                }
            }
            return resized;
        }
    }
    
    /**
     * Convenience ImageRunnable class to reduce boiler plate code for simple ImageView behavior.
     */
    public static class ImageViewImageRunnable extends ImageRunnable
    {
        /**
         * Option to make the ImageView visible once the Bitmap has been set.
         */
        public static final int FLAG_SET_VISIBLE_AFTER_DOWNLOAD = 2;

        /**
         * Option to keep the ImageViewImageRunnable from being applied if the ImageView tag has changed.
         */
        public static final int FLAG_MATCH_TAG = 4;

        /**
         * Internal flag indicating if the Downloaded ImageView should be set to VISIBLE.
         */
        private boolean mSetVisibleAfterDownload;

        /**
         * Tag to check against the ImageView during {@link #run()}.
         */
        private Object mTag;

        /**
         * Weak ImageView reference in case its garbage collected before the download is finished.
         */
        WeakReference<ImageView> mView;

        /**
         * Layout ID of the {@code ImageView}.
         */
        int mResourceId;
        
        /**
         * Constructor for the ImageViewRunnable for a standard ImageView with no decoding options.
         * @param view      {@code ImageView} to display the image in
         */
        public ImageViewImageRunnable(ImageView view)
        {
           this( view, 0, 0, 0 );
        }

        /**
         * Constructor for the ImageViewRunnable for a standard ImageView with the given options.
         * @param view      {@code ImageView} to display the image in
         * @param flags     ORd flags set of options for the ImageRunnable.
         */
        public ImageViewImageRunnable(ImageView view, int flags)
        {
           this( view, flags, 0, 0 );
        }

        /**
         * Constructor for the ImageRunnable with specified a  ImageView size.
         *
         * @param view      {@code ImageView} to display the image in
         * @param flags     ORd flags set of options for the ImageRunnable.
         * @param width     Maximum desired width for the image to be displayed at.
         * @param height    Maximum desired height for the image to be displayed at.
         */
        public ImageViewImageRunnable(ImageView view, int flags, int width, int height)
        {
            super(flags, width, height);
            // Subclass flag bits 2 and 4 sit between the base flags 1 and 16.
            mSetVisibleAfterDownload = ( ( flags & FLAG_SET_VISIBLE_AFTER_DOWNLOAD ) != 0 );
            mTag = null;
            if( view != null )
            {
                mView = new WeakReference<ImageView>( view );
                if ( ( flags & FLAG_MATCH_TAG ) != 0 )
                {
                    // The tag is captured at construction. If the view's tag changes before run(),
                    // the view was reused for other content and the image is not applied.
                    mTag = view.getTag();
                }
            }
            else
            {
                Log.e(TAG, "Null ImageView.");
            }
        }

        @Override
        public void run()
        {
            ImageView view = mView.get();
            if( view != null && ( mTag == null || mTag.equals( view.getTag() ) ) )
            {
                // getResizedBitmap may decode on this thread if nothing was decoded yet. A null
                // result clears the image.
                view.setImageBitmap( getResizedBitmap() );
                
                if( mSetVisibleAfterDownload )
                {
                    view.setVisibility( View.VISIBLE );
                }
            }
            else if( view == null )
            {
                Log.w( TAG, "ImageView was null when image download completed." );
            }
        }
    }
}
