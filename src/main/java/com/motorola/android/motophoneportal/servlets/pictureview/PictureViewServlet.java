package com.motorola.android.motophoneportal.servlets.pictureview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.os.Handler;
import android.provider.MediaStore;

import com.motorola.android.motophoneportal.servlets.pictureview.jpeg.Jpeg;
import com.motorola.android.motophoneportal.servlets.status.StatusServlet;
import com.motorola.android.motophoneportal.servlets.utility.DateTimeUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;
import com.motorola.android.motophoneportal.webserver.webdav.MediaScanner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PictureViewServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
		
	// Debug
	final static boolean DEBUG = false;
	
	// Page request parameter strings
	private static final String CMD_STR = "cmd";
	private static final String COMMAND_STR = "c";
	private static final String ALBUM_STR = "a";
	private static final String SLOC_STR = "sloc";
	private static final String FORCED_OVERWRITE = "fo";
	private static final String XOFFSET = "xoffset";
	private static final String YOFFSET = "yoffset";
	private static final String WIDTH = "width";
	private static final String	HEIGHT = "height";
	private static final String	ROT = "rot";
	private static final String ID_LOWER_STR = "id";
	private static final String SAVEAS = "sas";
	private static final String BLK_SIZE_STR = "blkSize";
	private static final String BLK_STR = "blk";
	private static final String CONTENT_DISPOSITION = "CONTENT-DISPOSITION";
	
	private static final String DELETE_PIC_STR          = "{\"DeletePicture\":\"Success\"}";
	private static final String SUCCESS_STR             = "Success";
	private static final String IMAGE_JPEG_CT           = "image/jpeg";
		
	private static final int THUMBNAIL_WIDTH_MAX        = 280;
	private static final int THUMBNAIL_HEIGHT_MAX       = 280; 
	private static final int UPDATE_CACHE_NOW           = 0;
	private static final int UPDATE_CACHE_INIT          = 100;
	private static final int UPDATE_CACHE_DELAY         = 1 * 1000;
	
	// Code for requests
	private static final int __ACTION_READ_LIST               = 0; 
	private static final int __ACTION_DELETE_PHOTO            = 1; 
	private static final int __ACTION_READ_IMAGE_THUMBNAIL    = 2; 
	private static final int __ACTION_CROP_IMAGE              = 3; 
	private static final int __ACTION_READ_IMAGE      		   = 5;
	private static final int __ACTION_READ_ALBUMS             = 6; 
	private static final int __ACTION_DOWNLOAD_IMAGE          = 7; 
	private static final int __ACTION_CROP_IMAGE_AND_RETURN   = 8; 
	private static final int __ACTION_SCALE_IMAGE_AND_RETURN  = 9; 
	private static final int __ACTION_PREFERRED_DESKTOP_SIZE  = 10; 
	
	static MediaScanner mMediaScanner = null;
	static ContentResolver mContent = null;
	static Context mContext = null;
	static Handler mHandler = null;
	
	private static final String TAG = "PictureView";
	private static Photos mPhotos = null;
	/**
	 * The Photos that this servlet made. The servlet manager destroys its servlets only when it is
	 * finalized, which can be after a newer servlet's init has replaced the static mPhotos, so
	 * destroy closes this one and not the newer servlet's (whose cache updates would then fail).
	 */
	private Photos mOwnPhotos = null;
	/**
     * To flag the media database as changed when a picture
	 * is imported, deleted, added, or updated. It is made before init sets mHandler, whose looper
	 * an earlier server may have quit, so it takes no handler; onChange only schedules.
	 */
    private final ContentObserver mMediaObserver = new ContentObserver(null) 
    {		
    	@Override
    	public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);
            
                Log.v(TAG, "Media changed.");
                scheduleUpdate(UPDATE_CACHE_DELAY);
                ((StatusServlet) getServletContext().getAttribute(
                        "com.motorola.android.motophoneportal.servlets.StatusServlet")).setUpdate(StatusServlet.MEDIA_STORE_IDX);
            } catch(Exception ex) {
            	Log.e(TAG,ex.toString());
                // Catch all possible exceptions, we don't want the system to crash under any condition
            }
        }
    };
	
    // when there is a media event for MediaStore, 
    // we don't want to update database immediately
    private static UpdateTask mUpdateTask = null;
    class UpdateTask implements Runnable {
    	// states of the scheduled cache update 
    	final static int TASK_STATE_IDLE = 0;
    	final static int TASK_STATE_SCHEDULED = 1;
    	final static int TASK_STATE_RUNNING = 2;
    	
    	int mUpdateTaskState = TASK_STATE_IDLE;
    	boolean mUpdatePending = false;
    	
    	public void run() {
    		try {
	    		// update has start running.
    			mUpdateTaskState = TASK_STATE_RUNNING;
    			updateCache();
    			// run is done, update scheduling
    			mUpdateTaskState = TASK_STATE_IDLE;
    			
    			if (this.mUpdatePending) {
    				scheduleUpdate(UPDATE_CACHE_DELAY);
    			}    			
    		} catch(Exception ex) {
            	Log.e(TAG,ex.toString());
    			mUpdateTaskState = TASK_STATE_IDLE;
                // Catch all possible exceptions, 
                // we don't want the server to crash under any condition
            }
    	}
    }

	@Override
	public void init() {
		ServletContext sctx = getServletContext();
		
		sctx.setAttribute("com.motorola.android.motophoneportal.servlets.pictureview.PictureViewServlet", this);
		
		// Get our content.
		mContent = (ContentResolver) sctx.getAttribute("contentResolver");
		mContext = (Context) sctx.getAttribute("applicationContext");
		
		// Initialize a ContentObserver that will be used
        // to flag the media database as changed each time
        // a picture is imported, deleted, added, or updated.
		// This will allow to keep our cache up to date.
        mContent.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                this.mMediaObserver);

        mOwnPhotos = new Photos(mContext);
        mPhotos = mOwnPhotos;
		mHandler = (Handler)sctx.getAttribute("com.motorola.android.motophoneportal.Server.ServerEventHandler");
		mMediaScanner = new MediaScanner(mContext);
        // For all first time request create a cache of the picture database
        mUpdateTask = new UpdateTask();
        scheduleUpdate(UPDATE_CACHE_INIT);
	}
	
	public static String asHex (byte buf[]) 
	{
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;
		
		for (i = 0; i < buf.length; i++) 
		{
			if (((int) buf[i] & 0xff) < 0x10) 
				strbuf.append("0");
			
			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
      }
      
      return strbuf.toString();
	}
	
	@Override
	public void destroy() {
 		mContent.unregisterContentObserver(this.mMediaObserver);
 		mOwnPhotos.destroy();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Validate and logic mapping request to command code
		//
		
		// the String representation of the command code
        final String cmdStr = request.getParameter(COMMAND_STR);
        // the integer representation of the command code
        final int cmd = parseCmd(cmdStr);
        // the command object to execute
        final Command command = PictureViewServlet.Command.code(cmd);
               
        if (     command != null 
                && command.mGet ) {
        	if (checkParameters(request, command) == false) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST); // Bad Request 
        	} else {
        		// Execute the command.
        		try {
        			command.execute(request, response);
        		} catch (Exception ex) {
        			Log.e (TAG, "handler exception: " + ex.toString());
        			response.sendError(HttpServletResponse.SC_NOT_FOUND); // No handler found
        		}
        	}
        } else {
        	Log.e (TAG, "Unknown command: " + cmd + " or invalid HTTP reqeust type for command");
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST); // Bad Request
        }
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Validate and logic mapping request to command code
		//
		
		// the String representation of the command code
        final String cmdStr = request.getParameter(COMMAND_STR);
        // the integer representation of the command code
        final int cmd = parseCmd(cmdStr);
        // the command object to execute
        final Command command = PictureViewServlet.Command.code(cmd);
               
        if (     command != null 
                && command.mPost ) {
        	if (checkParameters(request, command) == false) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST); // Bad Request 
        	} else {
        		// Execute the command.
        		try {
        			command.execute(request, response);
        		} catch (Exception ex) {
        			Log.e (TAG, "handler exception: " + ex.toString());
        			response.sendError(HttpServletResponse.SC_NOT_FOUND); // No handler found
        		}
        	}	
        } else {
        	Log.e (TAG, "Unknown command: " + cmd + " or invalid HTTP reqeust type for command");
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST); // Bad Request
        }
	}
	
	// An unparsable command is unknown (-1), so doGet and doPost answer 400.
	private static int parseCmd(String cmdStr) {
		try {
			return cmdStr == null ? 0 : Integer.parseInt(cmdStr.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	protected long getLastModified(HttpServletRequest req) {
        final String cmdStr = req.getParameter(COMMAND_STR);
        final String album = req.getParameter(ALBUM_STR);
		// the integer representation of the command code
        final int cmd = parseCmd(cmdStr);
        long lastModified = -1;
	    
        if (cmd == __ACTION_READ_LIST) {
        	int blk = 0; // Block request #
		    final String blkstr = req.getParameter(BLK_STR);
            if (blkstr != null) {
                try {
                    blk = Integer.valueOf(blkstr);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            lastModified = mPhotos.getAlbumsLastModified(album, blk);
        } else if ((cmd == __ACTION_READ_IMAGE) || (cmd == __ACTION_READ_IMAGE_THUMBNAIL)
                ||  (cmd == __ACTION_SCALE_IMAGE_AND_RETURN)) {
            try {
            	final UUID id = UUID.fromString(req.getParameter(ID_LOWER_STR));
            	lastModified = mPhotos.mPhotosDB.getPhotoLastModified(id);
            } catch(Exception ex) {
                // Unknown modification time, leave it at -1
            }
        } else if (cmd == __ACTION_READ_ALBUMS) {
        	lastModified = mPhotos.getAlbumListLastModified();
        }
	    
	    return lastModified;
	}

	// Check to make sure all the parameters available and required and 
	//makes sure the parameters match what the command is looking for
	private boolean checkParameters(HttpServletRequest request, Command command) {
        boolean ok = true;
        boolean found = false;
        Map<String, String[]> params = request.getParameterMap();

        // Make sure all parameters are available to the command
        if (     command.mAvailParams != null
        	  && params.size() > 0) {
             for (String value : params.keySet() ) {
                   for (int i = 0; i < command.mAvailParams.length && !found; i++) {
                   	if (value.equals(command.mAvailParams[i]))
                   		found = true;
                   }
            	   if (!found)
                       ok = false;
                   
                   found = false;
               }
        }
        
        if (ok) {

            // Make sure all requied parameters exist
            if (     command.mRequiredParams != null
                    && params.size() > 0) {
                for (int i = 0; i < command.mRequiredParams.length && ok; i++) {
                    if (!params.containsKey(command.mRequiredParams[i]))
                        ok = false;
                }
            }
            if (!ok) {
            	Log.e(TAG, "request parameters don't match command required parameters!");
            }
        } else {
        	Log.e(TAG, "request parameters don't match command available parameters!");
        }

        return ok;
	}

    // Returns a JSON formatted String listing the pictures in the request
    // album.  Each JSON object in the list includes the unique identifier
    // that will allow the client to read the picture thumbnail and full 
    // picture as well as other operations on the picture.
	static void readList(HttpServletRequest request, HttpServletResponse response)  throws IOException
    {
		final String album = request.getParameter(ALBUM_STR);
		int	blk = 0; // Block request #

		final String blkstr = request.getParameter(BLK_STR);
		if (blkstr != null)
			blk = Integer.valueOf(blkstr);
		
		// Do the work
		InputStream is = mPhotos.getPictureListStreamForAlbum(album, blk);
		
		if (is == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			Date date = new Date(mPhotos.getAlbumsLastModified(album, blk));
			RespUtils.createSendResp(response, is, date, "application/json", 0);
		}
	}

    // Deletes the picture identified by the request's id. 
	static void deletePicture(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        ContentValues cv = null;
		
		try {
			UUID uid = UUID.fromString(request.getParameter(ID_LOWER_STR));
			cv = mPhotos.mPhotosDB.getPhoto(uid);
			
			if (cv == null) {
				// The photo is not known in our database
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}

			// Delete the picture
			mPhotos.deletePhoto(uid, cv);
		} catch (IOException ioex) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		} catch (Exception ex){
			Log.e(TAG, ex.toString());
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		// Request to update the cache
		scheduleUpdate(UPDATE_CACHE_NOW);
		// Send a response to the client that the file has been deleted
		RespUtils.createSendMessage(response, DELETE_PIC_STR, null, null,0);
    }

    static void getImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ContentValues cv = null;
		FileInputStream is = null;
		final UUID id;
		
		// Get the UUID for the picture image
		try {
			id = UUID.fromString(request.getParameter(ID_LOWER_STR));
        } catch(Exception ex) {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
        }
		cv = mPhotos.mPhotosDB.getPhoto(id);

		if (cv == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
		else {
			if (cv == null) {
				throw new FileNotFoundException();
			}
			
			is = new FileInputStream(cv.getAsString("IMAGE_PATH"));
			
			PictureViewServlet.sendImage(response, is, cv.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_CT );
		}
    }

    static void getThumbnail(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ContentValues cv = null;
		final UUID id;
		
		// Get the UUID for the picture image
		try {
			id = UUID.fromString(request.getParameter(ID_LOWER_STR));
		} catch(Exception ex) {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
        }
		cv = mPhotos.mPhotosDB.getPhoto(id);

		if (cv == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
			final File thumbFile = new File(cv.getAsString("IMAGE_PATH"));
			final Jpeg jpeg = new Jpeg(thumbFile);
			jpeg.scan();
			final InputStream is = jpeg.getThumbnail();
			final long thumbSize = jpeg.getThumbnailSize();
			
			if (is == null || thumbSize == 0) { 
				Bitmap bm = PictureUtility.rotateCropScaleImage(
						mContent, 
						cv.getAsString("MS_IMAGE_ID"), 
						0, 
						0, 
						0, 
						0, 
						0, 
						THUMBNAIL_WIDTH_MAX , 
						THUMBNAIL_HEIGHT_MAX, 
						true);
				if (bm == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				} else {
					response.setStatus(HttpServletResponse.SC_OK);
					
					addDefaultHeaders(response, cv.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_CT);
					
					ServletOutputStream sout = response.getOutputStream();
					// compress
					if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, sout)) {
						Log.e(TAG, "Failed to create cropped image JPEG");
						throw new IOException("Failed to create JPEG");
					}
					sout.close();

					// Whatever the size is, spend time cleaning up our mess...
					System.gc();
				}
			} else {
				sendImage(response, is, cv.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_CT );
			}
        }
    }

    static void getAlbums(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
		if ( mPhotos.getAlbumListResponseStr() != null ) {
			Date date = new Date(mPhotos.getAlbumListLastModified());
			RespUtils.createSendMessage(response, mPhotos.getAlbumListResponseStr(), date, null, 0);
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND); // Failed to Get Album List Body
		}
	}

    static void cropImageReq(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
       	String  sloc = request.getParameter(SLOC_STR);
    	boolean fwrite = request.getParameter(FORCED_OVERWRITE).equals("1");
   		boolean sas = request.getParameter(SAVEAS).equals("1");
    	ContentValues cv = null;
    	final UUID uid;
		
		// Get the UUID for the picture image
		try {
			uid = UUID.fromString(request.getParameter(ID_LOWER_STR));
        } catch(Exception ex) {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
        }
		cv =  mPhotos.mPhotosDB.getPhoto(uid);

        if (cv == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
        }

        // Get the path of the original file and deal with saveAs field
		String savePath = cv.getAsString("IMAGE_PATH");
   		if (sas) {
    		// Saveas option is requested when the user doesn't want to crop the original picture.
       		// In this case, we have to create a new file name from source file to put our crop image.
    		// Make sure we don't have a folder path to avoid file hijacking
    		if (sloc.contains("/") || sloc.length() == 0) {
    			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    			return;
    		}
    		final File parentDir = new File(savePath);
    		final String parentPath = parentDir.getParent();
    		if (parentPath == null) {
    			response.sendError(HttpServletResponse.SC_NOT_FOUND);
    			return;
    		}
    		savePath = parentPath +"/"+ sloc;
    	}
    	if (!savePath.toLowerCase().endsWith(".jpg")) {
    		savePath += ".jpg";
    	}
    		
       	final File targetFile = new File(savePath);
    	if (targetFile.exists() && fwrite == false) {
    		// The destination file already exists and forced overwrite is disabled
    		// deny the operation
    		response.sendError(HttpServletResponse.SC_CONFLICT);
    		return;
    	}
        
    	// Create a temporary file that will be used to hold the cropped image
    	// temporarily.
    	final File tempFile = new File(targetFile.getParentFile(), "_tmp_" + ".jpg");
    	if (!tempFile.createNewFile()) {
    		Log.e(TAG, "Unable to create temporary file to store cropped image!");
    		response.sendError(HttpServletResponse.SC_NOT_FOUND);
    		return;
    	}
    	
    	Bitmap bm = null;
    	try {
    		bm = PictureUtility.rotateCropScaleImage(
			        mContent, 
			        cv.getAsString("MS_IMAGE_ID"),
			        Integer.valueOf(request.getParameter(XOFFSET)), // left
			        Integer.valueOf(request.getParameter(YOFFSET)), // top
			        Integer.valueOf(request.getParameter(WIDTH)), // Image Width
			        Integer.valueOf(request.getParameter(HEIGHT)), // Image Height
			        Integer.valueOf(request.getParameter(ROT)), // Input orientation
			        0, 
			        0, 
			        true);
    	} catch(IOException ioex) {
        	response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
    	} catch (IllegalArgumentException iex) {
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    		return;
    	}
		
		if (bm == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			FileOutputStream fos = new FileOutputStream(tempFile, false);
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 75, fos)) { 
				fos.close();
				// Remove the temporary file
				tempFile.delete();
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			} else {
				fos.close();
				// Delete the original file if one exists
				if (targetFile.exists() && fwrite == true ) {
					if (targetFile.delete()) {
						removeMediaFile(savePath);
					} else {
						Log.e(TAG, "Unable to remove original file!");
						tempFile.delete();
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}
				
				// Rename the temp file and add a media file for this entry
				if (!tempFile.renameTo(targetFile)) {
					tempFile.delete();
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				addMediaFile(savePath);
				
				// Ask the picture database to manage the updated picture
				scheduleUpdate(UPDATE_CACHE_NOW);
				
				response.sendError(HttpServletResponse.SC_CREATED);

				System.gc();
			}
		}
    }

    static void downloadImageReq(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
      	final ContentValues cv;
      	final UUID uid;
   		
		// Get the UUID for the picture image
		try {
			uid = UUID.fromString(request.getParameter(ID_LOWER_STR));
		} catch(Exception ex) {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
        }
		cv =  mPhotos.mPhotosDB.getPhoto(uid);

		if (cv == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
        }

        // Ask the client to save the image as an attachment
	    StringBuilder sb = new StringBuilder();
	    sb.append("attachment; filename=").append(cv.getAsString("DISPLAY_NAME"));
	    response.addHeader(CONTENT_DISPOSITION, sb.toString());
	    
	    final FileInputStream is = new FileInputStream(cv.getAsString("IMAGE_PATH"));
	    final int cacheDuration = 1*60*60; // 1 hour
		
		RespUtils.createSendResp(response, is, new Date(cv.getAsLong("LAST_MODIFIED")), IMAGE_JPEG_CT, cacheDuration);
    }
    
    static void cropImageAndReturnReq(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException 
    {
		ContentValues cv = null;
       	final UUID uid;
   		
		// Get the UUID for the picture image
		try {
			uid = UUID.fromString(request.getParameter(ID_LOWER_STR));
		} catch(Exception ex) {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
        }

		// Read the URL parameters
        final String xoffsetStr = request.getParameter(XOFFSET); 
        final String yoffsetStr = request.getParameter(YOFFSET); 
		final String widthStr   = request.getParameter(WIDTH);
		final String heightStr  = request.getParameter(HEIGHT);
		final String rotStr     = request.getParameter(ROT);

		// Get the Picture to crop
    	cv =  mPhotos.mPhotosDB.getPhoto(uid);

        if (cv == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
        }
        
        Bitmap bm = null;
    	try {
    		bm =   PictureUtility.rotateCropScaleImage(
    		        mContent, 
    		        cv.getAsString("MS_IMAGE_ID"),
    		        Integer.valueOf(xoffsetStr), // left
    		        Integer.valueOf(yoffsetStr), // top
    		        Integer.valueOf(widthStr), // Image Width
    		        Integer.valueOf(heightStr), // Image Height
    		        Integer.valueOf(rotStr), // Input orientation
    		        0, 
    		        0, 
    		        true);
    	} catch(IOException ioex) {
    	    // Ensure no image found with the request UUID, delivery 404 Not Found
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
    	} catch (IllegalArgumentException iex) {
    		// Bad Request of invalid values 
    		response.sendError(HttpServletResponse.SC_BAD_REQUEST);
    		return;
    	}
		
		if (bm == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
			
			addDefaultHeaders(response, cv.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_CT);
			
			ServletOutputStream sout = response.getOutputStream();
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, sout)) {
				Log.e(TAG, "Failed to create cropped image JPEG");
				throw new IOException("Failed to create JPEG");
			}
			sout.close();
			
			// Whatever the size is, spend time cleaning up our mess...
			System.gc();
		}
    }

    static void scaleImageAndReturnReq(HttpServletRequest request, HttpServletResponse response) throws FileNotFoundException, IOException 
    {
       	final UUID uid;
   		
		// Get the UUID for the picture image
		try {
			uid = UUID.fromString(request.getParameter(ID_LOWER_STR));
		} catch(Exception ex) {
        	response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
        }

		// Read the URL parameters
		final String widthStr   = request.getParameter(WIDTH);
		final String heightStr  = request.getParameter(HEIGHT);

		// Get the Picture to scale
		ContentValues cv = mPhotos.mPhotosDB.getPhoto(uid);

        if (cv == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
        }
        
        Bitmap bm = PictureUtility.rotateCropScaleImage(
		        mContent, 
		        cv.getAsString("MS_IMAGE_ID"),
		        0, // left
		        0, // top
		        0, // Image Width
		        0, // Image Height
		        0, // Input orientation
		        Integer.valueOf(widthStr),
		        Integer.valueOf(heightStr),
		        true);
		
		if (bm == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		} else {
			response.setStatus(HttpServletResponse.SC_OK);
			
			addDefaultHeaders(response, cv.getAsLong("LAST_MODIFIED"), IMAGE_JPEG_CT);
			
			ServletOutputStream sout = response.getOutputStream();
			if (!bm.compress(Bitmap.CompressFormat.JPEG, 100, sout)) {
				Log.e(TAG, "Failed to create cropped image JPEG");
				throw new IOException("Failed to create JPEG");
			}
			sout.close();
			
			// Whatever the size is, spend time cleaning up our mess...
			System.gc();
		}
    }

    static void preferredDesktopSizeReq(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	final StringBuilder sb = new StringBuilder(128);
    
    	sb.append("{ \"width\": ").append(mContext.getWallpaperDesiredMinimumWidth());
    	sb.append(", \"height\": ").append(mContext.getWallpaperDesiredMinimumHeight()).append(" }");

		RespUtils.createSendMessage(response, sb.toString(), null, null, 0);
    }

    // Update the photo database with the new values from the Media Store
    // This operation will check for new, deleted, and modified files and 
    // take the necessary steps to keep the internal cache in synch.
    private synchronized void updateCache() 
    {
    	mPhotos.updatePhotoDatabase();
    }
    
    /**
    * Add a media file to the MediaScanner subsystem.
    */
    static void addMediaFile(String path) 
    {
    	mMediaScanner.add(path, MediaScanner.IMAGE);
    }
   
    /**
    * Remove a media file from the MediaScanner subsystem.
    */
    static void removeMediaFile(String path) 
    {
    	mMediaScanner.remove(path, MediaScanner.IMAGE);
    }

    // To minimize the number updating the database (bit costly) we need to coalesce
    // the updates and permit only one pending update at a any time
    // update can be scheduled with various delay 
    private static synchronized void scheduleUpdate(long delay) {
    	if (mUpdateTask.mUpdateTaskState == UpdateTask.TASK_STATE_IDLE) {
    		// If update task is idle, schedule the update
    		mUpdateTask.mUpdatePending = false;
    		mUpdateTask.mUpdateTaskState = UpdateTask.TASK_STATE_SCHEDULED;
			mHandler.postDelayed(mUpdateTask, delay);
		} else if (mUpdateTask.mUpdateTaskState == UpdateTask.TASK_STATE_SCHEDULED) {
			// If a update task has been pending, re-schedule the delayed task
			mHandler.removeCallbacks(mUpdateTask); 
			mUpdateTask.mUpdatePending = false;
			mHandler.postDelayed(mUpdateTask, delay);
		} else if (mUpdateTask.mUpdateTaskState == UpdateTask.TASK_STATE_RUNNING) {
			// If the current updating is running, re-schedule one more run
			mUpdateTask.mUpdatePending = true;
		}
    }

    public ContentValues getPhoto(String uid)
    {
        if (mPhotos != null) {
            if (mPhotos.mPhotosDB != null) {
                return mPhotos.mPhotosDB.getPhoto(UUID.fromString(uid));
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    enum Command
    {
        READ_LIST_CMD(__ACTION_READ_LIST, true, false, new String[] {COMMAND_STR, ALBUM_STR, BLK_STR}, new String[] {COMMAND_STR}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	readList(request, response);
            }
        },
        
        DELETE_PHOTO_CMD(__ACTION_DELETE_PHOTO, false, true, new String[] {COMMAND_STR, ID_LOWER_STR}, new String[] {COMMAND_STR, ID_LOWER_STR}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	deletePicture(request, response);
            }
        },
            
        READ_IMAGE_THUMB_CMD(__ACTION_READ_IMAGE_THUMBNAIL, true, false, new String[] {COMMAND_STR, ID_LOWER_STR}, new String[] {COMMAND_STR, ID_LOWER_STR}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	getThumbnail(request,response);
            }
        },
            
     	CROP_IMAGE_CMD(__ACTION_CROP_IMAGE, false, true, new String[] {COMMAND_STR, ID_LOWER_STR, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROT, SLOC_STR, SAVEAS, FORCED_OVERWRITE}, new String[] {COMMAND_STR, ID_LOWER_STR, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROT, SLOC_STR, SAVEAS, FORCED_OVERWRITE}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	cropImageReq(request, response);
            }
        },

        READ_IMAGE_CMD(__ACTION_READ_IMAGE, true, false, new String[] {COMMAND_STR, ID_LOWER_STR}, new String[] {COMMAND_STR, ID_LOWER_STR}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	getImage(request,response);
            }
        },

        READ_ALBUMS_CMD(__ACTION_READ_ALBUMS, true, false, new String[] {COMMAND_STR}, new String[] {COMMAND_STR}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	getAlbums(request,response);
            }
        },
	        
        DOWNLOAD_IMAGE_CMD(__ACTION_DOWNLOAD_IMAGE, true, false, new String[] {COMMAND_STR, ID_LOWER_STR}, new String[] {COMMAND_STR, ID_LOWER_STR}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	downloadImageReq(request,response);
            }
        },
            
        // Crop an image and return the results to the client/server side app                  
        CROP_IMAGE_AND_RETURN_CMD(__ACTION_CROP_IMAGE_AND_RETURN, true, false, new String[] {COMMAND_STR, ID_LOWER_STR, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROT}, new String[] {COMMAND_STR, ID_LOWER_STR, XOFFSET, YOFFSET, WIDTH, HEIGHT, ROT}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	cropImageAndReturnReq(request,response);
            }
        },
            
        // Scale an image and return the results to the client/server side app                  
        SCALE_IMAGE_AND_RETURN_CMD(__ACTION_SCALE_IMAGE_AND_RETURN, true, false, new String[] { COMMAND_STR, ID_LOWER_STR, WIDTH, HEIGHT}, new String[] { COMMAND_STR, ID_LOWER_STR, WIDTH, HEIGHT}) {
            @Override
            public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	scaleImageAndReturnReq(request,response);
            }
        },

        // Request the Preferred Desktop Size
        PREFERRED_DESKTOP_SIZE(__ACTION_PREFERRED_DESKTOP_SIZE, true, false, new String[] { COMMAND_STR }, new String[] { COMMAND_STR }) {
            @Override
        	public void execute(HttpServletRequest request, HttpServletResponse response) throws IOException {
            	preferredDesktopSizeReq(request,response);
            }
        };

        /** the code for this command */
        int mCode;

        /**
         * Flag to indicate that this command supports HTTP GET
         */
        boolean mGet;

        /**
         * Flag to indicate that this command supports HTTP POST
         */
        boolean mPost;

        /** The list of known parameters (URL params) that this command accepts */
        String[] mAvailParams;
        
        /** the list of required parameters that MUST be sent with the url */
        String[] mRequiredParams;
        
        /** the lookup table to get the command object based on its code value */
        private static final Map<Integer, Command> mLookup = new HashMap<Integer, Command>();
        
        // Fill the lookup table
        static
        {
            for (Command command : EnumSet.allOf(Command.class))
                mLookup.put(command.mCode, command);
        }               

        /**
         * Constructor
         * @param code the numerical identifier of the command
         * @param get flag to indicate if this command can be sent with a GET
         * @param post flag to indicate if this command can be sent with a POST
         */
        Command(int code, boolean get, boolean post, String[] availParams, String[] requiredParams)
        {
            mCode = code;
            mGet = get;
            mPost = post;
            mAvailParams = availParams;
            mRequiredParams = requiredParams;

            Log.v(TAG, "Creating Command: " + code);
        }
        
        /**
         * Method to get a command object
         * @param arg the command code to search for
         * @return the command with the specified code
         */
        static Command code(int arg)
        {
            return mLookup.get(arg);
        }


        /**
         * The memthod that conatins implementation of the command
         * @param request the request from the client
         * @param response the response for the client
         * @throws IOException
         */
        public abstract void execute(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }     
    
    static void addDefaultHeaders(HttpServletResponse response, long lastModified, String contentType) 
    {
    	// Add cache instruction with header with a long duration expiration
        // so that the client can cache it.
        Calendar cal= Calendar.getInstance();
        cal.add(Calendar.DATE, 30);
        response.setHeader("DATE", DateTimeUtils.getGMTCurrentTimeString());
     	response.setHeader("EXPIRES", DateTimeUtils.getGMTFormatedTime(cal.getTime()));
		response.setHeader("LAST-MODIFIED", DateTimeUtils.getGMTFormatedTime(lastModified));
        response.setContentType(contentType);
	}

    static void sendImage(HttpServletResponse response, InputStream is, long lastModified, String contentType) throws IOException 
	{
    	// Add cache instruction with header with a long duration expiration
        // so that the client can cache it.
        Calendar cal= Calendar.getInstance();
        cal.add(Calendar.DATE, 30);
        response.setStatus(HttpServletResponse.SC_OK);
        
        addDefaultHeaders(response, lastModified, contentType);
        
        ServletOutputStream sout = response.getOutputStream();

        PictureUtility.copy(is, sout);
	}
}
