package com.motorola.android.motophoneportal.servlets.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore.Audio;

import com.motorola.android.motophoneportal.servlets.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.servlets.pictureview.PictureViewServlet;
import com.motorola.android.motophoneportal.servlets.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.servlets.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The servlet that handles settings requests.  This
 * handles the following command types:
 * COMMAND_GET_RINGTONE (3)
 * COMMAND_GET_NOTIFICATION (5)
 * COMMAND_SET_RINGTONE (2)
 * COMMAND_SET_NOTIFICATION (4)
 * COMMAND_SET_WALLPAPER (0) - Use
 * com.motorola.android.motophoneportal.servlets.pictureview.PictureViewServlet
 * 
 */
public class SettingServlet extends HttpServlet {
    /** Used for debugging */
    private static final String TAG = "SettingServlet";
    /** Is debugging enabled */
    private static final boolean LOCAL_LOGV = false;
    /** The unique id for this servlet */
    private static final long serialVersionUID = 1L;

    /** Command to set the wallpaper */
    private static final int COMMAND_SET_WALLPAPER = 0;
    /** Command to set ringtone */
    private static final int COMMAND_SET_RINGTONE = 2;
    /** Command to get ringtone */
    private static final int COMMAND_GET_RINGTONE = 3;
    /** Command to set notification sound */
    private static final int COMMAND_SET_NOTIFICATION = 4;
    /** Command to get notification sound */
    private static final int COMMAND_GET_NOTIFICATION = 5;

    /** Error id for failing to set wallpaper */
    private static final short CODE_ID_SET_WALLPAPER_FAILED_ERROR = -512;
    /** Error id for wallpaper file not found */
    private static final short CODE_ID_WALLPAPER_FILE_NOT_FOUND_ERROR = -513;
    /** Error id for failing to set ringtone */
    private static final short CODE_ID_SET_RINGTONE_NOTIFICATION_FAILED_ERROR = -514;

    /** The szResp parameter id for OK responses */
    private static final String cOk = "OK";
    /** The szResp parameter id for getting ringtone responses */
    private static final String cGetRingtoneResp = "GetRingtoneResp";
    /** The szResp parameter id for getting notification responses */
    private static final String cGetNotificationResp = "GetNotificationResp";
    /** The szResp parameter id for setting ringtone responses */
    private static final String cSetRingtoneResp = "SetRingtoneResp";
    /** The szResp parameter id for setting notification responses */
    private static final String cSetNotificationResp = "SetNotificationResp";
    /** The szResp parameter id for setting wallpaper responses */
    private static final String cSetWallpaperResp = "SetWallpaperResp";

    /** URI identifier */
    private static final String cUri = "Uri";
    /** Title identifier */
    private static final String cTitle = "Title";
    /** Ringtone error description for set error */
    private static final String cDescSetRingtoneNotificationFailedError = "Failed to set the ringtone or notification";
    /** Default ringtone title */
    private static final String cDefaultTitle = "Unknown Title";

    /** Wallpaper error description for set error */
    private static final String cDescSetWallpaperFailedError = "Failed to set the wallpaper";
    /** Wallpaper error description for file not found */
    private static final String cDescWallpaperFileNoteFoundError = "Wallpaper file not found";

    /**
     * "xoffset" - the offset from the left of the wallpaper
     */
    private static final String PARAM_WALLPAPER_XOFFSET = "xoffset";
    /**
     * "yoffset" - the offset from the top of the wallpaper
     */
    private static final String PARAM_WALLPAPER_YOFFSET = "yoffset";
    /**
     * "height" - the desired height of the wallpaper
     */
    private static final String PARAM_WALLPAPER_HEIGHT = "height";
    /**
     * "width" - the desired width of the wallpaper
     */
    private static final String PARAM_WALLPAPER_WIDTH = "width";
    /**
     * "rot" - the rotation angle to apply
     */
    private static final String PARAM_WALLPAPER_ROTATE = "rot";
    /**
     * "v" - The desired absolute-path for the wallpaper
     */
    private static final String PARAM_VIRTUALPATH = "v";
    /**
     * "f" - The desired real/file-system path to the wallpaper
     */
    private static final String PARAM_FILEPATH = "f";
    /** "i" - The desired media store content id for the wallpaper */
    private static final String PARAM_ID = "i";
    /** "u" - The desired ringtone/notification uri */
    private static final String PARAM_URI = "u";

    /**
     * Handle post commands.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        boolean requestIsValid;
        requestIsValid = RequestValidationUtils.requestIsValid(req, resp);
        if (requestIsValid) {
            int commandId;
            commandId = RequestValidationUtils.parseCommandId(req, resp);
            if (commandId != -1) {
                switch (commandId) {
                case COMMAND_SET_WALLPAPER:
                    handleSetWallpaperCommand(req, resp);
                    break;
                case COMMAND_SET_RINGTONE:
                    handleSetRingtoneCommand(req, resp);
                    break;
                case COMMAND_SET_NOTIFICATION:
                    handleSetNotificationCommand(req, resp);
                    break;
                case COMMAND_GET_NOTIFICATION:
                case COMMAND_GET_RINGTONE:
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    break;
                default:
                    // Invalid command id.
                    RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
                    break;
                }
            }
        }
    }

    /**
     * Handle get commands.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        boolean requestIsValid;
        requestIsValid = RequestValidationUtils.requestIsValid(req, resp);
        if (requestIsValid) {
            int commandId;
            commandId = RequestValidationUtils.parseCommandId(req, resp);
            if (commandId != -1) {
                switch (commandId) {
                case COMMAND_GET_RINGTONE:
                    handleGetRingtoneCommand(req, resp);
                    break;
                case COMMAND_GET_NOTIFICATION:
                    handleGetNotificationCommand(req, resp);
                    break;
                case COMMAND_SET_WALLPAPER:
                case COMMAND_SET_RINGTONE:
                case COMMAND_SET_NOTIFICATION:
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    break;
                default:
                    // Invalid command.
                    RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, "Unknown command", null);
                    break;
                }
            }
        }
    }

    /**
     * Get the default notification information.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleGetNotificationCommand(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleGetRingtoneNotificationCommand(RingtoneManager.TYPE_NOTIFICATION, req, resp);
    }

    /**
     * Get the default ringtone information.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleGetRingtoneCommand(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleGetRingtoneNotificationCommand(RingtoneManager.TYPE_RINGTONE, req, resp);
    }

    /**
     * Handle get ringtone and notification. It should be called only either
     * RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_NOTIFICATION for ringtoneType.
     * 
     * @param ringtoneType type of ringtone. RingtoneManager.TYPE_RINGTONE or
     *        RingtoneManager.TYPE_NOTIFICATION
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleGetRingtoneNotificationCommand(int ringtoneType, HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE || ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {

            String szResp = null;
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                szResp = cGetRingtoneResp;
            } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                szResp = cGetNotificationResp;
            }

            String szTitle = cDefaultTitle;
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), ringtoneType);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            if (ringtone != null) {
                szTitle = ringtone.getTitle(getApplicationContext());
            }

            try {
                // Build the json response.
                JSONObject jsonRespBase = new JSONObject();

                JSONObject jsonResp = new JSONObject();

                jsonResp.put(cUri, (ringtoneUri != null) ? ringtoneUri.toString() : "");
                jsonResp.put(cTitle, szTitle);
                jsonRespBase.put(szResp, jsonResp);

                // Send the response!
                RespUtils.createSendResp(resp, jsonRespBase, null, null, 0);
            } catch (JSONException je) {
                Log.e(TAG, "handleGetRingtoneNotificationCommand() failed: " + je);
                throw new IOException();
            }
        } else {
            RespUtils.createSendError(resp, CODE_ID_SET_RINGTONE_NOTIFICATION_FAILED_ERROR,
                    cDescSetRingtoneNotificationFailedError, null);
        }
    }

    /**
     * Set the default notification.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleSetNotificationCommand(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleSetRingtoneNotificationCommand(RingtoneManager.TYPE_NOTIFICATION, req, resp);
    }

    /**
     * Set the default ringtone.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleSetRingtoneCommand(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        handleSetRingtoneNotificationCommand(RingtoneManager.TYPE_RINGTONE, req, resp);
    }

    /**
     * Handle set ringtone and notification. It should be called only either
     * RingtoneManager.TYPE_RINGTONE or RingtoneManager.TYPE_NOTIFICATION for ringtoneType.
     * 
     * @param ringtoneType type of ringtone. RingtoneManager.TYPE_RINGTONE or
     *        RingtoneManager.TYPE_NOTIFICATION
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleSetRingtoneNotificationCommand(int ringtoneType, HttpServletRequest req,
            HttpServletResponse resp) throws IOException {
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE || ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {

            String szResp = null;
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                szResp = cSetRingtoneResp;
            } else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                szResp = cSetNotificationResp;
            }

            String[] uriParams;
            uriParams = req.getParameterValues(PARAM_URI);

            boolean parametersAreValid;
            parametersAreValid = RequestValidationUtils.requiredParameterIsValid(uriParams, resp);
            if (parametersAreValid) {
                Uri ringtoneUri = Uri.parse(uriParams[0]);
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), ringtoneType, ringtoneUri);

                String szTitle = cDefaultTitle;
                Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                if (ringtone != null) {
                    szTitle = ringtone.getTitle(getApplicationContext());
                }

                // Mark the music file as a ringtone/alarm in the database.
                try {
                    ContentResolver contentResolver;
                    contentResolver = (ContentResolver) getServletContext().getAttribute("contentResolver");

                    ContentValues values = new ContentValues(2);
                    values.put(Audio.Media.IS_RINGTONE, "1");
                    values.put(Audio.Media.IS_ALARM, "1");
                    contentResolver.update(ringtoneUri, values, null, null);
                } catch (UnsupportedOperationException ex) {
                    Log.e(TAG, "couldn't set ringtone flag");
                }

                try {
                    // Build the json response.
                    JSONObject jsonRespBase = new JSONObject();

                    JSONObject jsonResp = new JSONObject();

                    jsonResp.put(cUri, ringtoneUri.toString());
                    jsonResp.put(cTitle, szTitle);
                    jsonRespBase.put(szResp, jsonResp);

                    // Send the response!
                    RespUtils.createSendResp(resp, jsonRespBase, null, null, 0);
                } catch (JSONException je) {
                    Log.e(TAG, "handleSetRingtoneNotificationCommand() failed: " + je);
                    throw new IOException();
                }
            }
        } else {
            RespUtils.createSendError(resp, CODE_ID_SET_RINGTONE_NOTIFICATION_FAILED_ERROR,
                    cDescSetRingtoneNotificationFailedError, null);
        }
    }

    /**
     * Handles the setwallpaper command.
     * 
     * @param req the http servlet request
     * @param resp the http servlet response
     */
    private void handleSetWallpaperCommand(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Get command parameters.
        String[] photoFilePaths;
        photoFilePaths = req.getParameterValues(PARAM_FILEPATH);
        boolean parametersAreValid;
        parametersAreValid = RequestValidationUtils.optionalParameterIsValid(photoFilePaths, resp);
        if (parametersAreValid) {
            String[] photoVirtualPaths;
            photoVirtualPaths = req.getParameterValues(PARAM_VIRTUALPATH);
            parametersAreValid = RequestValidationUtils.optionalParameterIsValid(photoVirtualPaths, resp);
            if (parametersAreValid) {
                String[] photoIds;
                photoIds = req.getParameterValues(PARAM_ID);
                parametersAreValid = RequestValidationUtils.optionalParameterIsValid(photoIds, resp);
                if (parametersAreValid) {
                    // Crop parameters
                    String[] xoffsetParams;
                    xoffsetParams = req.getParameterValues(PARAM_WALLPAPER_XOFFSET);
                    parametersAreValid = RequestValidationUtils.optionalParameterIsValid(xoffsetParams, resp);
                    if (parametersAreValid) {
                        String[] yoffsetParams;
                        yoffsetParams = req.getParameterValues(PARAM_WALLPAPER_YOFFSET);
                        parametersAreValid = RequestValidationUtils.optionalParameterIsValid(yoffsetParams, resp);
                        if (parametersAreValid) {
                            String[] heightParams;
                            heightParams = req.getParameterValues(PARAM_WALLPAPER_HEIGHT);
                            parametersAreValid = RequestValidationUtils.optionalParameterIsValid(heightParams, resp);
                            if (parametersAreValid) {
                                String[] widthParams;
                                widthParams = req.getParameterValues(PARAM_WALLPAPER_WIDTH);
                                parametersAreValid = RequestValidationUtils.optionalParameterIsValid(widthParams, resp);
                                if (parametersAreValid) {
                                    String[] rotParams;
                                    rotParams = req.getParameterValues(PARAM_WALLPAPER_ROTATE);
                                    parametersAreValid = RequestValidationUtils.optionalParameterIsValid(rotParams, resp);
                                    if (parametersAreValid) {
                                        // Get the photo based on the parameters.
                                        if (((photoFilePaths != null) ? 1 : 0) + ((photoVirtualPaths != null) ? 1 : 0)
                                                + ((photoIds != null) ? 1 : 0) > 1) {
                                            // ERROR - Too many parameters
                                            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNEXPECTED_PARAM, "Unexpected parameter",
                                                    null);
                                        } else if (photoFilePaths != null) {
                                            String filePath = photoFilePaths[0];
                                            // Set the wallpaper from a real path.
                                            handleWallpaperFromFileCommand(filePath, resp);
                                        } else if (photoVirtualPaths != null) {
                                            String filePath;
                                            filePath = getServletContext().getRealPath(photoVirtualPaths[0]);
                                            // Set the wallpaper from a
                                            // context-relative path.
                                            handleWallpaperFromFileCommand(filePath, resp);
                                        } else if (photoIds != null) {
                                            PictureViewServlet pvs;
                                            pvs = (PictureViewServlet) getServletContext().getAttribute(
                                                    PictureViewServlet.class.getName());
                                            ContentValues cv;
                                            cv = pvs.getPhoto(photoIds[0]);
                                            if ((xoffsetParams != null) && (yoffsetParams != null)
                                                    && (heightParams != null) && (widthParams != null)) {
                                                // Crop the wall paper, and set
                                                // it
                                                // from MS id.
                                                int xOffset, yOffset, height, width;
                                                int rotateAngle = 0;
                                                try {
                                                    xOffset = Integer.parseInt(xoffsetParams[0]);
                                                    yOffset = Integer.parseInt(yoffsetParams[0]);
                                                    height = Integer.parseInt(heightParams[0]);
                                                    width = Integer.parseInt(widthParams[0]);
                                                    if (rotParams != null) {
                                                        rotateAngle = Integer.parseInt(rotParams[0]);
                                                    }
                                                } catch (NumberFormatException nfe) {
                                                    RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                                                            "Invalid parameter value", null);
                                                    return;
                                                }
                                                String imageId = cv.getAsString("MS_IMAGE_ID");
                                                handleCropWallpaperFromIdCommand(imageId, xOffset, yOffset, height,
                                                        width, rotateAngle, resp);
                                            } else {
                                                // Set the wallpaper from the
                                                // MS
                                                // ID.
                                                String filePath;
                                                filePath = cv.getAsString("IMAGE_PATH");
                                                handleWallpaperFromFileCommand(filePath, resp);
                                            }
                                        } else {
                                            // No parameters, set wallpaper
                                            // to default.
                                            handleSetDefaultWallpaperCommand(resp);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Crop and set the wallpaper.
     * 
     * @param imageId the source image
     * @param xoffset the left offset
     * @param yoffset the top offset
     * @param height the desired wallpaper height
     * @param width the desired wallpaper width
     * @param rotate the rotate angle to apply
     * @param resp the http servlet response
     */
    private void handleCropWallpaperFromIdCommand(String imageId, int xoffset, int yoffset, int height, int width,
            int rotate, HttpServletResponse resp) throws IOException {
        try {
            ContentResolver contentResolver;
            contentResolver = (ContentResolver) getServletContext().getAttribute("contentResolver");

            // Trim the bitmap.
            Context context = getApplicationContext();
            int finalHeight = context.getWallpaperDesiredMinimumHeight();
            int finalWidth = context.getWallpaperDesiredMinimumWidth();
            Bitmap bm = PictureUtility.rotateCropScaleImage(contentResolver, imageId, xoffset, yoffset, width, height,
                    rotate, finalWidth, finalHeight, true);
            // Set the wallpaper from the Bitmap.
            setBitmapAsWallpaper(bm);

            // Send the response.
            JSONObject jsonRespBase = new JSONObject();

            jsonRespBase.put(cSetWallpaperResp, cOk);

            RespUtils.createSendResp(resp, jsonRespBase, null, null, 0);
        } catch (IOException ioe) {
            Log.e(TAG, "handleCropWallpaperFromIdCommand() failed: " + ioe);
            RespUtils.createSendError(resp, CODE_ID_SET_WALLPAPER_FAILED_ERROR, cDescSetWallpaperFailedError, null);
        } catch (JSONException je) {
            Log.e(TAG, "handleCropWallpaperFromIdCommand() failed: " + je);
            throw new IOException();
        }
    }

    /**
     * Sets the wall paper with the given Bitmap.
     * 
     * @param bm The bitmap to set as the wall paper.
     */
    private void setBitmapAsWallpaper(Bitmap bm) throws IOException {
        ByteArrayOutputStream bos = null;
        ByteArrayInputStream bis = null;
        try {
            bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] ba = bos.toByteArray();
            bis = new ByteArrayInputStream(ba);
            getApplicationContext().setWallpaper(bis);
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Load the image from the file.
     * 
     * @param filePath the image to use for the wallpaper
     * @param resp the http servlet response
     */
    private void handleWallpaperFromFileCommand(String filePath, HttpServletResponse resp) throws IOException {
        InputStream inputStream = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            Context context;
            context = getApplicationContext();
            int finalHeight = context.getWallpaperDesiredMinimumHeight();
            int finalWidth = context.getWallpaperDesiredMinimumWidth();

            inputStream = new FileInputStream(filePath);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            inputStream = null;

            int picHeight = options.outHeight;
            int picWidth = options.outWidth;

            inputStream = new FileInputStream(filePath);
            // If the image is already correct size, just apply it.
            if ((finalHeight <= 0) || (finalWidth <= 0) || ((picHeight <= finalHeight) && (picWidth <= finalWidth))) {
                getApplicationContext().setWallpaper(inputStream);
            } else {
                int scaleHeight = picHeight / finalHeight;
                int scaleWidth = picWidth / finalWidth;
                // scale according to whichever dimension has 'lower'
                // resolution
                int scale = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
                // keep resolution as high as possible by downscaling by the
                // lowest
                // scale possible
                if (scale > 1) {
                    options.inSampleSize = scale;
                }
                options.inJustDecodeBounds = false;
                Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                inputStream = null;

                if (bm == null) {
                    Log.e(TAG, "failed to scale image");
                    throw new IOException();
                }

                picHeight = options.outHeight;
                picWidth = options.outWidth;

                // Crop the image, start by finding a discrepancy between the
                // image size and wallpaper size
                boolean needToCrop;
                needToCrop = (picWidth > (finalWidth) || picHeight > (finalHeight));
                if (needToCrop) {
                    int offsetX = 0;
                    int offsetY = 0;
                    if (picWidth > finalWidth) {
                        offsetX = (picWidth - finalWidth) / 2;
                    }
                    if (picHeight > finalHeight) {
                        offsetY = (picHeight - finalHeight) / 2;
                    }
                    // take it to exact width if larger
                    if (picWidth > (finalWidth)) {
                        picWidth = finalWidth;
                    }
                    // take it to exact height if larger
                    if (picHeight > (finalHeight)) {
                        picHeight = finalHeight;
                    }
                    bm = Bitmap.createBitmap(bm, offsetX, offsetY, picWidth, picHeight);
                    if (bm == null) {
                        Log.e(TAG, "failed to crop image");
                        throw new IOException();
                    }
                }
                setBitmapAsWallpaper(bm);
            }

            // Send the response.
            JSONObject jsonRespBase = new JSONObject();

            jsonRespBase.put(cSetWallpaperResp, cOk);

            RespUtils.createSendResp(resp, jsonRespBase, null, null, 0);
        } catch (FileNotFoundException fnfe) {
            Log.e(TAG, "handleWallpaperFromFileCommand() failed: " + fnfe);
            RespUtils.createSendError(resp, CODE_ID_WALLPAPER_FILE_NOT_FOUND_ERROR, cDescWallpaperFileNoteFoundError,
                    null);
        } catch (IOException ioe) {
            Log.e(TAG, "handleWallpaperFromFileCommand() failed: " + ioe);
            RespUtils.createSendError(resp, CODE_ID_SET_WALLPAPER_FAILED_ERROR, cDescSetWallpaperFailedError, null);
        } catch (JSONException je) {
            Log.e(TAG, "handleWallpaperFromFileCommand() failed: " + je);
            throw new IOException();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Set the wallpaper back to the default.
     * 
     * @param resp the http servlet response
     */
    private void handleSetDefaultWallpaperCommand(HttpServletResponse resp) throws IOException {
        try {
            getApplicationContext().clearWallpaper();

            // Send the response.
            JSONObject jsonRespBase = new JSONObject();

            jsonRespBase.put(cSetWallpaperResp, cOk);

            RespUtils.createSendResp(resp, jsonRespBase, null, null, 0);
        } catch (IOException ioe) {
            Log.e(TAG, "handleSetDefaultWallpaperCommand() failed: " + ioe);
            RespUtils.createSendError(resp, CODE_ID_SET_WALLPAPER_FAILED_ERROR, cDescSetWallpaperFailedError, null);
        } catch (JSONException je) {
            Log.e(TAG, "handleSetDefaultWallpaperCommand() failed: " + je);
            throw new IOException();
        }
    }

    /**
     * Helper routine to return the application context from within the request.
     */
    private Context getApplicationContext() {
        return (Context) getServletContext().getAttribute("applicationContext");
    }
}
