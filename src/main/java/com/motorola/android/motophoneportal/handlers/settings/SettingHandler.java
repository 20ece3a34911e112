/*
 * Serves phone-setting commands over the portal's HTTP handler interface: setting or clearing the
 * wallpaper, and reading or setting the default ringtone and notification sound. handlePost and
 * handleGet validate the request, parse a numeric command id and dispatch to a handler; set
 * commands are accepted only by POST and get commands only by GET. Ringtone and notification work
 * shares one pair of methods that take the RingtoneManager type as a parameter. Wallpaper requests
 * funnel into a whole-file path, a cropped-picture path or a clear-wallpaper path. Every path
 * answers through RespUtils with a small JSON object or an error code, and every platform call
 * uses the application Context read from the handler context.
 */
package com.motorola.android.motophoneportal.handlers.settings;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;
import com.motorola.android.motophoneportal.handlers.HttpHandler;
import com.motorola.android.motophoneportal.handlers.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.handlers.pictureview.PictureViewHandler;
import com.motorola.android.motophoneportal.handlers.utility.RequestValidationUtils;
import com.motorola.android.motophoneportal.handlers.utility.RespUtils;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingHandler extends HttpHandler {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "SettingHandler";
    private static final boolean LOCAL_LOGV = false;

    /**
     * Title reported when RingtoneManager returns no Ringtone for the URI, so the Title field is
     * never null.
     */
    private static final String cDefaultTitle = "Unknown Title";

    /**
     * Keys of the JSON responses; each response is one object keyed by the command's Resp name,
     * e.g. {"GetRingtoneResp":{"Uri":"...","Title":"..."}} or {"SetWallpaperResp":"OK"}.
     */
    private static final String cOk = "OK";
    private static final String cSetWallpaperResp = "SetWallpaperResp";
    private static final String cSetRingtoneResp = "SetRingtoneResp";
    private static final String cGetRingtoneResp = "GetRingtoneResp";
    private static final String cSetNotificationResp = "SetNotificationResp";
    private static final String cGetNotificationResp = "GetNotificationResp";
    private static final String cUri = "Uri";
    private static final String cTitle = "Title";

    /**
     * Handler-specific error codes sent through RespUtils.createSendError: -512 for a wallpaper
     * that could not be decoded or set, -513 when the file cannot be opened, -514 for an
     * unsupported ringtone type.
     */
    private static final String cDescSetWallpaperFailedError = "Failed to set the wallpaper";
    private static final short CODE_ID_SET_WALLPAPER_FAILED_ERROR = -512;
    private static final String cDescWallpaperFileNoteFoundError = "Wallpaper file not found";
    private static final short CODE_ID_WALLPAPER_FILE_NOT_FOUND_ERROR = -513;
    private static final String cDescSetRingtoneNotificationFailedError =
        "Failed to set the ringtone or notification";
    private static final short CODE_ID_SET_RINGTONE_NOTIFICATION_FAILED_ERROR = -514;

    /**
     * Values the command id parsed from the request must match; POST serves ids 0, 2 and 4, GET
     * serves 3 and 5, and any other id gets the unknown-command error.
     */
    private static final int COMMAND_SET_WALLPAPER = 0;
    private static final int COMMAND_SET_RINGTONE = 2;
    private static final int COMMAND_GET_RINGTONE = 3;
    private static final int COMMAND_SET_NOTIFICATION = 4;
    private static final int COMMAND_GET_NOTIFICATION = 5;

    /**
     * Request parameter names; for each one only the first value is used. At most one of f, v and
     * i may be present in a wallpaper request.
     */
    private static final String PARAM_FILEPATH = "f";
    private static final String PARAM_URI = "u";
    private static final String PARAM_VIRTUALPATH = "v";
    private static final String PARAM_ID = "i";
    /**
     * Crop rectangle and rotation for the picture-id wallpaper path; the crop is applied only when
     * all four of xoffset, yoffset, width and height are present, while rot is optional and
     * defaults to 0.
     */
    private static final String PARAM_WALLPAPER_XOFFSET = "xoffset";
    private static final String PARAM_WALLPAPER_YOFFSET = "yoffset";
    private static final String PARAM_WALLPAPER_WIDTH = "width";
    private static final String PARAM_WALLPAPER_HEIGHT = "height";
    private static final String PARAM_WALLPAPER_ROTATE = "rot";

    @Override
    public void handlePost(HandlerRequest request, HandlerResponse response)
        throws HandlerException, IOException {
        // When validation fails this method returns at once and writes nothing more to the
        // response.
        boolean isValid = RequestValidationUtils.requestIsValid(request, response);
        if (!isValid) {
            return;
        }
        int commandId = RequestValidationUtils.parseCommandId(request, response);
        // -1 is the parser's signal that no usable id was found, so dispatch stops here.
        if (commandId == -1) {
            return;
        }
        switch (commandId) {
        case COMMAND_SET_WALLPAPER:
            handleSetWallpaperCommand(request, response);
            break;
        case COMMAND_SET_RINGTONE:
            handleSetRingtoneCommand(request, response);
            break;
        case COMMAND_GET_RINGTONE:
            // Reading the ringtone is a GET command, so asking for it over POST is answered with a
            // bad request.
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        case COMMAND_SET_NOTIFICATION:
            handleSetNotificationCommand(request, response);
            break;
        case COMMAND_GET_NOTIFICATION:
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        default:
            RespUtils.createSendError(
                response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                "Unknown command", null);
            break;
        }
    }

    @Override
    public void handleGet(HandlerRequest request, HandlerResponse response) throws
        HandlerException, IOException {
        boolean isValid = RequestValidationUtils.requestIsValid(request, response);
        if (!isValid) {
            return;
        }
        int commandId = RequestValidationUtils.parseCommandId(request, response);
        if (commandId == -1) {
            return;
        }
        switch (commandId) {
        case COMMAND_SET_WALLPAPER:
            // The three set commands change device state and are served only over POST; here they
            // get a bad request.
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        case COMMAND_SET_RINGTONE:
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        case COMMAND_GET_RINGTONE:
            handleGetRingtoneCommand(request, response);
            break;
        case COMMAND_SET_NOTIFICATION:
            response.sendError(HandlerResponse.RESP_BAD_REQUEST);
            break;
        case COMMAND_GET_NOTIFICATION:
            handleGetNotificationCommand(request, response);
            break;
        default:
            RespUtils.createSendError(
                response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                "Unknown command", null);
            break;
        }
    }

    /**
     * Reads the current default notification sound by delegating with TYPE_NOTIFICATION.
     */
    private void handleGetNotificationCommand(HandlerRequest request,
                                              HandlerResponse response) throws IOException {
        handleGetRingtoneNotificationCommand(RingtoneManager.TYPE_NOTIFICATION, request, response);
    }

    private void handleGetRingtoneCommand(HandlerRequest request, HandlerResponse response) throws
        IOException {
        handleGetRingtoneNotificationCommand(RingtoneManager.TYPE_RINGTONE, request, response);
    }

    /**
     * Looks up the platform default URI for the given type, resolves its title and sends both
     * under GetRingtoneResp or GetNotificationResp. Any type other than ringtone or notification
     * is rejected with error -514 before anything is read.
     */
    private void handleGetRingtoneNotificationCommand(int type, HandlerRequest request,
                                                      HandlerResponse response) throws IOException {
        if ((type != RingtoneManager.TYPE_RINGTONE) &&
            (type != RingtoneManager.TYPE_NOTIFICATION)) {
            RespUtils.createSendError(
                response, CODE_ID_SET_RINGTONE_NOTIFICATION_FAILED_ERROR,
                cDescSetRingtoneNotificationFailedError, null);
            return;
        }

        String respStr = null;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            respStr = cGetRingtoneResp;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            respStr = cGetNotificationResp;
        }

        // The default URI can be null when no sound is set; the record then carries an empty Uri
        // string and, if no Ringtone is found, the default title.
        Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(getAppContext(), type);
        Ringtone ringtone = RingtoneManager.getRingtone(getAppContext(), ringtoneUri);
        String s = (ringtone != null) ? ringtone
            .getTitle(getAppContext()) : cDefaultTitle;

        try {
            JSONObject resp = new JSONObject();
            JSONObject record = new JSONObject();
            record.put(cUri, (ringtoneUri != null) ? ringtoneUri.toString() : "");
            record.put(cTitle, s);
            resp.put(respStr, record);
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (JSONException je) {
            Log.e(TAG, "handleGetRingtoneNotificationCommand() failed: " + je);
            // A JSON building failure is logged and surfaces to the caller as a plain IOException
            // rather than an error response.
            throw new IOException();
        }
    }

    private void handleSetNotificationCommand(HandlerRequest request,
                                              HandlerResponse response) throws IOException {
        handleSetRingtoneNotificationCommand(RingtoneManager.TYPE_NOTIFICATION, request, response);
    }

    private void handleSetRingtoneCommand(HandlerRequest request, HandlerResponse response) throws
        IOException {
        handleSetRingtoneNotificationCommand(RingtoneManager.TYPE_RINGTONE, request, response);
    }

    /**
     * Sets the default ringtone or notification sound to the URI in parameter u and answers with
     * that URI and its title; the u parameter is required, unlike the optional wallpaper
     * parameters.
     */
    private void handleSetRingtoneNotificationCommand(int type, HandlerRequest request,
                                                      HandlerResponse response) throws IOException {
        if ((type != RingtoneManager.TYPE_RINGTONE) &&
            (type != RingtoneManager.TYPE_NOTIFICATION)) {
            RespUtils.createSendError(
                response, CODE_ID_SET_RINGTONE_NOTIFICATION_FAILED_ERROR,
                cDescSetRingtoneNotificationFailedError, null);
            return;
        }

        String respStr = null;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            respStr = cSetRingtoneResp;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            respStr = cSetNotificationResp;
        }

        String[] uris = request.getParameterValues(PARAM_URI);
        boolean paramValid = RequestValidationUtils.requiredParameterIsValid(uris, response);
        if (!paramValid) {
            return;
        }

        // Only the first u value is used; the string is parsed as given, with no check here that
        // it names an existing sound.
        Uri ringtoneUri = Uri.parse(uris[0]);
        // The new default is written before the title lookup, so the setting is changed even if
        // the title or response step fails afterwards.
        RingtoneManager.setActualDefaultRingtoneUri(getAppContext(), type, ringtoneUri);
        Ringtone ringtone = RingtoneManager.getRingtone(getAppContext(), ringtoneUri);
        String s = (ringtone != null) ? ringtone
            .getTitle(getAppContext()) : cDefaultTitle;

        try {
            JSONObject resp = new JSONObject();
            JSONObject record = new JSONObject();
            record.put(cUri, ringtoneUri.toString());
            record.put(cTitle, s);
            resp.put(respStr, record);
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (JSONException je) {
            Log.e(TAG, "handleSetRingtoneNotificationCommand() failed: " + je);
            throw new IOException();
        }
    }

    /**
     * Chooses a wallpaper source from the request: a real file path (f), a virtual path mapped to
     * a file (v), a picture id (i), or none of them, which clears the wallpaper. Every optional
     * parameter is validated first, so a malformed one stops the request before any wallpaper
     * change.
     */
    private void handleSetWallpaperCommand(HandlerRequest request,
                                           HandlerResponse response) throws IOException {
        String[] filePaths = request.getParameterValues(PARAM_FILEPATH);
        boolean paramValid = RequestValidationUtils.optionalParameterIsValid(filePaths, response);
        if (!paramValid) {
            return;
        }

        String[] virtualPaths = request.getParameterValues(PARAM_VIRTUALPATH);
        paramValid = RequestValidationUtils.optionalParameterIsValid(virtualPaths, response);
        if (!paramValid) {
            return;
        }

        String[] ids = request.getParameterValues(PARAM_ID);
        paramValid = RequestValidationUtils.optionalParameterIsValid(ids, response);
        if (!paramValid) {
            return;
        }

        String[] xoffsets = request.getParameterValues(PARAM_WALLPAPER_XOFFSET);
        paramValid = RequestValidationUtils.optionalParameterIsValid(xoffsets, response);
        if (!paramValid) {
            return;
        }

        String[] yoffsets = request.getParameterValues(PARAM_WALLPAPER_YOFFSET);
        paramValid = RequestValidationUtils.optionalParameterIsValid(yoffsets, response);
        if (!paramValid) {
            return;
        }

        String[] heights = request.getParameterValues(PARAM_WALLPAPER_HEIGHT);
        paramValid = RequestValidationUtils.optionalParameterIsValid(heights, response);
        if (!paramValid) {
            return;
        }

        String[] widths = request.getParameterValues(PARAM_WALLPAPER_WIDTH);
        paramValid = RequestValidationUtils.optionalParameterIsValid(widths, response);
        if (!paramValid) {
            return;
        }

        String[] rots = request.getParameterValues(PARAM_WALLPAPER_ROTATE);
        paramValid = RequestValidationUtils.optionalParameterIsValid(rots, response);
        if (!paramValid) {
            return;
        }
        // Counts how many of f, v and i are present; for example f plus i gives 1 + 0 + 1 = 2,
        // which is answered with the unexpected-parameter error instead of picking one.
        if (((filePaths != null) ? 1 : 0) + ((virtualPaths != null) ? 1 : 0)
                + ((ids != null) ? 1 : 0) > 1) {
            RespUtils.createSendError(
                response, RespUtils.CODE_ID_GLOBAL_UNEXPECTED_PARAM,
                "Unexpected parameter", null);
        } else if (filePaths != null) {
            handleWallpaperFromFileCommand(filePaths[0], response);
        } else if (virtualPaths != null) {
            // The virtual path is turned into an absolute file path by the handler context and
            // then handled like f.
            String filePath = getHandlerContext().getAbsolutePath(virtualPaths[0]);
            handleWallpaperFromFileCommand(filePath, response);
        } else if (ids != null) {
            // The picture handler is fetched from the handler context by its class name, and its
            // getPhoto record for the id supplies either an image id for cropping or a file path.
            PictureViewHandler pvs = (PictureViewHandler) getHandlerContext().
                getAttribute("com.motorola.android.motophoneportal.handlers.pictureview.PictureViewHandler");
            ContentValues cv = pvs.getPhoto(ids[0]);
            // With all four crop values present the picture is cropped, rotated and scaled;
            // otherwise the whole image file is used.
            if ((xoffsets != null) && (yoffsets != null) && (heights != null) && (widths != null)) {
                int xoffset;
                int yoffset;
                int height;
                int width;
                int rot = 0;
                try {
                    xoffset = Integer.parseInt(xoffsets[0]);
                    yoffset = Integer.parseInt(yoffsets[0]);
                    height = Integer.parseInt(heights[0]);
                    width = Integer.parseInt(widths[0]);
                    if (rots != null) {
                        rot = Integer.parseInt(rots[0]);
                    }
                } catch (NumberFormatException nfe) {
                    // Any crop or rotation value that is not an integer ends the request with the
                    // invalid-value error; nothing has been changed yet.
                    RespUtils.createSendError(
                        response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                        "Invalid parameter value", null);
                    return;
                }
                String imageId = null;
                if (cv != null) {
                    imageId = cv.getAsString("MS_IMAGE_ID");
                }
                // An unknown id yields a null record or a record without MS_IMAGE_ID, and both are
                // reported as an invalid parameter value.
                if (imageId != null) {
                    handleCropWallpaperFromIdCommand(imageId, xoffset, yoffset, height, width, rot,
                                                     response);
                } else {
                    RespUtils.createSendError(
                        response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                        "Invalid parameter value", null);
                }
            } else {
                String filePath = null;
                if (cv != null) {
                    filePath = cv.getAsString("IMAGE_PATH");
                }
                if (filePath != null) {
                    handleWallpaperFromFileCommand(filePath, response);
                } else {
                    RespUtils.createSendError(
                        response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                        "Invalid parameter value", null);
                }
            }
        } else {
            handleSetDefaultWallpaperCommand(response);
        }
    }

    /**
     * Builds the wallpaper bitmap from the picture's image id through PictureUtility, sized
     * against the wallpaper's desired minimum dimensions, then installs it. An IOException from
     * building or setting the bitmap becomes error -512, while a JSON failure is rethrown as
     * IOException.
     */
    private void handleCropWallpaperFromIdCommand(String imageId, int xoffset, int yoffset,
                                                  int height, int width, int rot,
                                                  HandlerResponse response) throws IOException {
        try {
            // The ContentResolver comes from the handler context attribute, like the application
            // Context.
            ContentResolver cr = (ContentResolver) getHandlerContext().
                getAttribute("contentResolver");
            Context appContext = getAppContext();
            int maxWallpaperHeight = appContext.getWallpaperDesiredMinimumHeight();
            int maxWallpaperWidth = appContext.getWallpaperDesiredMinimumWidth();
            Bitmap bm = PictureUtility.
                rotateCropScaleImage(cr, imageId, xoffset, yoffset, width, height, rot,
                                     maxWallpaperWidth, maxWallpaperHeight, true);
            setBitmapAsWallpaper(bm);
            JSONObject resp = new JSONObject();
            resp.put(cSetWallpaperResp, cOk);
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (IOException e) {
            Log.e(TAG, "handleCropWallpaperFromIdCommand() failed: " + e);
            RespUtils.createSendError(
                response, CODE_ID_SET_WALLPAPER_FAILED_ERROR,
                cDescSetWallpaperFailedError, null);
        } catch (JSONException je) {
            Log.e(TAG, "handleCropWallpaperFromIdCommand() failed: " + je);
            throw new IOException();
        }
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG in memory and passes the bytes to
     * Context.setWallpaper as a stream; the finally block closes both in-memory streams whether or
     * not setting succeeds.
     */
    private void setBitmapAsWallpaper(Bitmap bm) throws IOException {
        ByteArrayOutputStream out = null;
        InputStream is = null;
        try {
            out = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            is = new ByteArrayInputStream(out.toByteArray());
            getAppContext().setWallpaper(is);
        } finally {
            if (is != null) {
                is.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Sets a wallpaper from an image file in two passes: a bounds-only decode learns the image
     * size, then a second stream on the same file either goes straight to setWallpaper or is
     * decoded, downsampled and centre-cropped to the desired wallpaper size. A missing file maps
     * to -513, any other IOException to -512.
     */
    private void handleWallpaperFromFileCommand(String filePath,
                                                HandlerResponse response) throws IOException {
        int height;
        int width;
        FileInputStream is = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();

        try {
            Context appContext = getAppContext();
            final int maxWallpaperHeight = appContext.getWallpaperDesiredMinimumHeight();
            final int maxWallpaperWidth = appContext.getWallpaperDesiredMinimumWidth();
            // Decode only the bounds first to learn the image size
            opts.inJustDecodeBounds = true;
            is = new FileInputStream(filePath);
            if (is == null)
                throw new IOException();
            BitmapFactory.decodeStream(is, null, opts);
            // The first stream was consumed by the bounds decode, so it is closed and a new stream
            // is opened for the second pass.
            is.close();
            is = null;
            // With inJustDecodeBounds set no pixels are decoded; only outHeight and outWidth are
            // filled in.
            height = opts.outHeight;
            width = opts.outWidth;

            is = new FileInputStream(filePath);
            // A non-positive desired size would make the scale divisions below divide by zero, so
            // the raw file is used unchanged; the same happens when the image already fits, e.g.
            // 800x600 against 960x800.
            if ((maxWallpaperHeight <= 0) || (maxWallpaperWidth <= 0) ||
                ((height <= maxWallpaperHeight) && (width <= maxWallpaperWidth))) {
                if (is == null)
                    throw new IOException();
                getAppContext().setWallpaper(is);
            } else {
                // Integer ratios, taking the smaller so that each sampled dimension still tends to
                // cover the target. For 4000x3000 against 960x800: scaleY = 3000/800 = 3, scaleX =
                // 4000/960 = 4, scale = 3.
                int scaleY = height / maxWallpaperHeight;
                int scaleX = width / maxWallpaperWidth;
                int scale = (scaleY < scaleX)? scaleY:scaleX;
                /*
                 * OPTIONS
                 */
                if (scale > 1)
                    opts.inSampleSize = scale;

                // The second decode now produces pixels, downsampled when inSampleSize was set
                // above.
                opts.inJustDecodeBounds = false;
                if (is == null)
                    throw new IOException();
                Bitmap bm = BitmapFactory.decodeStream(is, null, opts);
                is.close();
                is = null;
                // decodeStream returns null when the data cannot be decoded; that is turned into
                // an IOException so the client gets -512.
                if (bm == null) {
                    Log.e(TAG, "failed to scale image");
                    throw new IOException();
                }

                /*
                 * CROP
                 */
                height = opts.outHeight;
                // outHeight and outWidth are read again because after sampling they give the size
                // of the decoded bitmap, not the file.
                width = opts.outWidth;


                // Centre-crops any dimension that still exceeds the target. For 2000x1500 against
                // 960x800, scale is min(1, 2) = 1 so no sampling, then startX = (2000 - 960) / 2 =
                // 520 and startY = (1500 - 800) / 2 = 350, leaving a 960x800 bitmap.
                if ((width > maxWallpaperWidth) || (height > maxWallpaperHeight)) {
                    int startX = (width > maxWallpaperWidth) ? (width - maxWallpaperWidth) / 2 : 0;
                    int startY = (height > maxWallpaperHeight) ? (height - maxWallpaperHeight) / 2
                        : 0;
                    int squareWidth = (width > maxWallpaperWidth) ?
                        maxWallpaperWidth : width;
                    int squareHeight = (height > maxWallpaperHeight) ?
                        maxWallpaperHeight : height;
                    bm = Bitmap.createBitmap(bm, startX, startY, squareWidth, squareHeight);
                    if (bm == null) {
                        Log.e(TAG, "failed to crop image");
                        throw new IOException();
                    }
                }
                setBitmapAsWallpaper(bm);
            }
            JSONObject resp = new JSONObject();
            resp.put(cSetWallpaperResp, cOk);
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (FileNotFoundException fe) {
            Log.e(TAG, "handleWallpaperFromFileCommand() failed: " + fe);
            RespUtils.createSendError(
                response, CODE_ID_WALLPAPER_FILE_NOT_FOUND_ERROR,
                cDescWallpaperFileNoteFoundError, null);
        } catch (IOException ie) {
            Log.e(TAG, "handleWallpaperFromFileCommand() failed: " + ie);
            RespUtils.createSendError(
                response, CODE_ID_SET_WALLPAPER_FAILED_ERROR,
                cDescSetWallpaperFailedError, null);
        } catch (JSONException je) {
            Log.e(TAG, "handleWallpaperFromFileCommand() failed: " + je);
            throw new IOException();
        } finally {
            // Closes a stream left open when an exception skipped the explicit close, or the
            // second stream on the direct setWallpaper path.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reached when none of f, v or i is given: clearWallpaper restores the system default
     * wallpaper and the reply is the same OK as for a set.
     */
    private void handleSetDefaultWallpaperCommand(HandlerResponse response) throws IOException {
        try {
            getAppContext().clearWallpaper();
            JSONObject resp = new JSONObject();
            resp.put(cSetWallpaperResp, cOk);
            RespUtils.createSendResp(response, resp, null, null, 0);
        } catch (IOException ie) {
            Log.e(TAG, "handleSetDefaultWallpaperCommand() failed: " + ie);
            RespUtils.createSendError(
                response, CODE_ID_SET_WALLPAPER_FAILED_ERROR,
                cDescSetWallpaperFailedError, null);
        } catch (JSONException je) {
            Log.e(TAG, "handleSetDefaultWallpaperCommand() failed: " + je);
            throw new IOException();
        }
    }

    /**
     * Every platform call in this handler goes through this Context, which is read from the
     * handler context's applicationContext attribute on each call.
     */
    private Context getAppContext() {
        return (Context) getHandlerContext().getAttribute("applicationContext");
    }

}
