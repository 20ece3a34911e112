package com.motorola.android.motophoneportal.handlers.pictureview;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.utility.Cache;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * General utility class for getting a scaled version of a photo
 * 
 */
public 
final class PictureUtility 
{
   private static final String TAG = "PictureUtility";
   /**
    * Upper bound on the estimated decoded size, not on the file size.
    */
   private static final int PICTURE_SIZE_LIMIT = 5 * 1024 * 1024; // 5 MB
   /**
    * Ten 8 KB buffers are allocated once and shared by the copy methods, which return them in
    * finally.
    */
   private static final int MAX_BUFFER_CNT = 10;
   private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;
     
   private static Cache<byte[]> mBufferCache = null;
   private static final ReentrantLock mLock = new ReentrantLock();

   static {
	   // Pre-allocate the buffers
	   mBufferCache = new Cache<byte[]>();
	   for (int i = 0; i < MAX_BUFFER_CNT ; i++) {
		   mBufferCache.addCacheEntry(new byte[DEFAULT_BUFFER_SIZE]);
	   }
   }
   
   /**
    * Returns a rotated, cropped, scaled bitmap of the specified image
    * with the requested properties
    * @param cr 				The content resolver to use to retrieve the picture
    * @param imageId			The image ID of the desired picture
    * @param cropX			The X-coordinate of the upper left side of the cropping window
    * @param cropY			The Y-coordinate of the upper left side of the cropping window 
    * @param cropW			The width of the cropping window
    * @param cropH			The height of the cropping window
    * @param angle 			The angle (in degrees, clockwise), to rotate the picture
    * @param scaleTargetWidth  Integer representing the desired width of the picture; if both targets are 0, no scaling is done.
    * @param scaleTargetHeight Integer representing the desired height of the picture; if both targets are 0, no scaling is done.
    * @param keepAspectRatio	If scaleTargetWidth > 0 and scaleTargetHeight > 0 and
    * 							keepAspectRatio=true, the picture is scaled, maintaining the aspect ratio. 
    * @return The resized bitmap
    * @throws IOException 
    * @throws IllegalArgumentException On invalid input.
    */
   public static Bitmap 
   rotateCropScaleImage(ContentResolver cr, String imageId, 
		        int cropX, int cropY, int cropW, int cropH, 
		        int angle, 
		        int scaleTargetWidth, int scaleTargetHeight,
		        boolean keepAspectRatio) 
   throws IOException, IllegalArgumentException {
	   
	   Bitmap bitmap = null;

	   String imagePath = getImagePath(cr, imageId);
	   if(imagePath == null) {
		   throw new IOException("Invalid image path");
	   }

	   BitmapFactory.Options options = getImageBounds(imagePath);

	   int scale = 1;
	   
	   // Estimate at 2 bytes per pixel, e.g. 3264x2448 gives 15,980,544 bytes, which is over the
	   // limit, so the loop below settles on scale 2 (3,995,136).
	   int size = options.outHeight * options.outWidth * 2; // COLORDEPTH = 16
   
	   boolean cropped = false;

	   // All four zero means use the whole image.
	   if (cropX == 0 && cropY == 0 && cropW == 0 && cropH == 0) { // No cropping
		   cropX = 0;
		   cropY = 0;
		   cropW = options.outWidth;
		   cropH = options.outHeight;
	   } else {
		   cropped = true;
		   // Clamp a cropping window that starts outside the image to the image edges.
		   if (cropX < 0) {
			   // e.g. cropX -10 with cropW 100 becomes cropX 0, cropW 90.
			   int discarded_x = 0 - cropX; 
			   cropX = 0; 
			   cropW = cropW - discarded_x; 
		   }
		   
		   if (cropY < 0) {
			   int discarded_y = 0 - cropY; 
			   cropY = 0; 
			   cropH = cropH - discarded_y;
		   }
		   // e.g. width 1000, cropX 950, cropW 100 trims cropW to 50.
		   if (cropX + cropW > options.outWidth) {
			   cropW = options.outWidth - cropX;
		   }
		   
		   if (cropY + cropH > options.outHeight) {
			   cropH = options.outHeight - cropY;
		   }
	   }
	   
	   // Each doubling of inSampleSize halves both dimensions and so quarters the pixel count;
	   // crop values are halved to stay in the sampled bitmap's coordinates.
	   while (size > PICTURE_SIZE_LIMIT) {
		  scale *= 2;
		  size /= 4;
		  
		  // We need to also downsize crop parameters based on the same scale.
		  cropX /= 2;
		  cropY /= 2;
		  cropW /= 2;
		  cropH /= 2;
	   }

	   try {
		   // Only one large bitmap is decoded and transformed at a time
		   mLock.lock();
		   
		   Bitmap inputBitmap = getBitmap(imagePath, scale);
		   if(inputBitmap == null) {
			   throw new IOException("Invalid Input Bitmap");
		   }

		   boolean postTransform = false; // whether the post transformation is required
		   Matrix transformMatrix = null;
		   
		   // rotation
		   if (angle != 0) {
			   postTransform = true;
			   if (transformMatrix == null) {
				   transformMatrix = new Matrix();
			   }
			   
			   // A non-uniform scale is pre-applied in the unrotated crop's axes, so it uses the
			   // swapped targets; a uniform scale is the same either way.
			   transformMatrix.preRotate(angle);
			   
			   // We may have to swap the height, and width if we are rotating odd multiples of 90 degrees
			   if (angle != 0 && angle % 180 != 0) {
				   // swap width and height
				   int temp = scaleTargetWidth;
				   scaleTargetWidth = scaleTargetHeight;
				   scaleTargetHeight = temp;
			   }
		   }
		   
		   // Scaling
		   if(scaleTargetWidth > 0 || scaleTargetHeight > 0) {
			   postTransform = true;
			   
			   float scaleWidth = ((float) scaleTargetWidth)  / ((float) (cropped ? cropW : inputBitmap.getWidth()));
			   float scaleHeight = ((float) scaleTargetHeight )  / ((float) (cropped ? cropH : inputBitmap.getHeight()));
		   
			   if(transformMatrix == null) {
				   transformMatrix = new Matrix();
			   }
			   
			   if(keepAspectRatio) {
				   // The smaller factor keeps the whole crop inside the target box, e.g. 400x300
				   // into 200x200 gives 0.5, so 200x150.
				   float scaleFactor = scaleWidth > scaleHeight ? scaleHeight : scaleWidth;
				   transformMatrix.postScale(scaleFactor, scaleFactor);
			   } else {
				   transformMatrix.preScale(scaleWidth, scaleHeight);
			   }
		   }
		   
		   // crop, no matter what
		   if (postTransform) {
			   // The matrix is applied only to the crop region; filter=true smooths the
			   // resampling.
			   bitmap = Bitmap.createBitmap(inputBitmap, cropX, cropY, cropW, cropH, 
            		transformMatrix, true);
		   } else {
			   bitmap = Bitmap.createBitmap(inputBitmap, cropX, cropY, cropW, cropH);
		   }
      
		   garbageCleanup();
	   } finally {
		   mLock.unlock();
	   }
	   
	   return bitmap;
   }
   
   public static void 
   copy(InputStream fis, OutputStream os, HandlerResponse response) 
   throws IOException {
      long m = 0;
      byte[] buffer = null;
      try {
    	  buffer = mBufferCache.getEntry();
    	  while (true) {
    		  int n = fis.read(buffer);
    		  if (n < 0) {
    			  break;
    		  }
    		  os.write(buffer, 0, n);
    		  m += n;
    		  // Flushing after every chunk sends data to the client while it is being read.
    		  response.flushBuffer();
    	  }

    	  os.flush();
    	  // Only the output stream is closed; the caller still owns and closes the input.
    	  os.close();
      } finally {
    	  mBufferCache.releaseEntry(buffer);
      }
   }
   
   public static void
   copy(InputStream fis, OutputStream os) 
   throws IOException {
      long m = 0;
      byte[] buffer = null;
      try {
    	  buffer = mBufferCache.getEntry();    	  
    	  while (true) {
    		  int n = fis.read(buffer);
    		  if (n < 0) {
    			  break;
    		  }
    		  os.write(buffer, 0, n);
    		  m += n;
    	  }

    	  os.flush();
    	  os.close();
      } finally {
    	  mBufferCache.releaseEntry(buffer);
      }
   }

   
   /**
     * Copy len bytes from in to out
     * 
     * @param in
     * @param out
     * @param len
     * @throws IOException
     */
    public static void
    copy(InputStream in, OutputStream out, long len)
            throws IOException {
        byte[] buffer = null;
        long tot = 0;
        // Never asks for more than len bytes, so the input is not read past the copied region;
        // e.g. len 20,000 reads 8192, 8192, then 3616 when each read is full.
        long maxread = len>DEFAULT_BUFFER_SIZE?DEFAULT_BUFFER_SIZE:len;
        int br;

        try {
        	buffer = mBufferCache.getEntry();
            while (tot < len) {
                // The cast is safe because maxread never exceeds DEFAULT_BUFFER_SIZE.
                br = in.read(buffer, 0, (int) maxread);
                if (br == -1) {
                    String s = "End of stream reached before done copying";
                    Log.w(TAG, "copyStream: " + s + "!");
                    // A short stream is an error here, not a partial copy. Neither stream is
                    // closed.
                    throw new IOException(s);
                }
                tot += br;
                out.write(buffer, 0, br);
   
                maxread = (len-tot)>DEFAULT_BUFFER_SIZE?DEFAULT_BUFFER_SIZE:len-tot;
            }
        }
        catch (IOException ioe) {
            Log.e(TAG, "copyStream exception: " + ioe.toString());
            throw ioe;
        } finally {
        	mBufferCache.releaseEntry(buffer);
        }
    }   

   private static Bitmap 
   getBitmap(String imagePath, int scale) 
   throws IOException {
	   Bitmap image = null;
	   // A fresh bounds pass supplies the Options that carry the sample size.
	   BitmapFactory.Options options = PictureUtility.getImageBounds(imagePath);
	   options.inSampleSize = scale;
	   FileInputStream fis = new FileInputStream(imagePath);
	   try {
		   // Must be reset because the Options came from a bounds-only decode; otherwise no pixels
		   // are returned.
		   options.inJustDecodeBounds = false;
		   // Returns null when the file cannot be decoded; callers turn that into an IOException.
		   image = BitmapFactory.decodeStream(fis, null, options);
	   } finally {
		   fis.close();
	   }
	   
	   return image;
   }
   
   private static BitmapFactory.Options 
   getImageBounds(String imagePath) 
   throws IOException {
      BitmapFactory.Options options = new BitmapFactory.Options();
      
      FileInputStream fis = new FileInputStream(imagePath);
      try {
    	  // Reads only outWidth and outHeight without allocating pixel memory.
    	  options.inJustDecodeBounds = true;
    	  BitmapFactory.decodeStream(fis, null, options);
      } finally {
    	  fis.close();
      }
      
      return options;
   }
   
   /**
    * Returns a bitmap of the specified image, center cropped and scaled 
    * to the specified height, maintaining the original aspect ratio
    * @param content 			The content resolver to use to retrieve the picture
    * @param ImageId			The image ID of the desired picture
    * @param targetDim		The integer for the dimensions of the target bitmap
    *                       for the smaller dimension, and the larger dimension
    *                       will be at least as big.
    * @param isMaintainAspectRatio	Unused
    * @return A scaled bitmap 
    * @throws FileNotFoundException 
    * @throws IOException 
    */
   public static Bitmap 
   scaleAndCenterCropImage(final ContentResolver content, 
   							final String ImageId, 
   							final int targetDim, 
   							final boolean isMaintainAspectRatio) 
   throws FileNotFoundException, IOException 
   {
	  Bitmap inputBitmap = null;
      Bitmap resizedBitmap = null;
	   
	  String imagePath = getImagePath(content, ImageId);
	  if(imagePath == null) {
		  throw new IOException("Invalid image path");
	  }
	  
	  BitmapFactory.Options options = getImageBounds(imagePath);
      int scale = 1;

      // Same 2-bytes-per-pixel estimate as rotateCropScaleImage; this method does not take mLock.
      int size = options.outWidth * options.outHeight * 2; // COLORDEPTH = 16
      while (size > PICTURE_SIZE_LIMIT) {
    	 scale *= 2;
	     size /= 4;
	  }

	  inputBitmap = PictureUtility.getBitmap(imagePath, scale);
	  if(inputBitmap == null) {
		  throw new IOException("Invalid input bitmap");
	  }
              
      // Scale the picture
      int width = inputBitmap.getWidth();
      int height = inputBitmap.getHeight();
      
      float scaleWidth = ((float) targetDim) / width;
      float scaleHeight = ((float) targetDim) / height;
      Matrix matrix = new Matrix();
       
      // Crops the centred square on the shorter side, then scales it to targetDim, e.g. 800x600
      // with targetDim 150 takes x 100 to 700 and scales by 0.25 to 150x150.
      if(width > height) {
          matrix.postScale(scaleHeight, scaleHeight);
          resizedBitmap = Bitmap.createBitmap(inputBitmap, (width - height) / 2, 0, height, height, matrix, true);
      } else {
          matrix.postScale(scaleWidth, scaleWidth);
          resizedBitmap = Bitmap.createBitmap(inputBitmap, 0, (height - width) / 2, width, width, matrix, true);
      }
      
      garbageCleanup();
      
      return resizedBitmap;
   }
   
   /** 
    * Returns the image path for the given ImageId 
    */
   public static String
   getImagePath(ContentResolver cr, String ImageId) {
		StringBuilder where = new StringBuilder(128);
	   String path = null;
	   
	   where.append(MediaStore.Images.Media._ID).append("=?");
	   
	   
	   Cursor c = null;
	   try {
		   // The ID is bound as a selection argument rather than concatenated into the SQL.
		   c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
	               new String[]{MediaStore.Images.Media.DATA}, where.toString(), 
	               new String[]{String.valueOf(ImageId)}, null);
	      
		   
		   // No matching row leaves path null, which the callers treat as an invalid image.
		   if (c != null && c.moveToFirst()) {
			   path = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		   }
	   } finally {
		   if (c != null) {
			   c.close();
		   }
	   }
		
	   return path;
   }
      
   public static void 
   garbageCleanup() {
	   System.gc();
   }   
}
