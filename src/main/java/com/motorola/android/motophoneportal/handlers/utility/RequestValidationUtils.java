/*
 * Checks incoming request parameters and turns them into typed values. Each failed check writes a
 * JSON error to the response through RespUtils.createSendError before returning. parseCommandId
 * and the boolean checks then report failure by return value, while the get...Param helpers throw
 * a bare IllegalArgumentException. A caller that catches it must not write a second body, since
 * the error reply is already sent. Required values must hold exactly one non-empty string;
 * optional ones may be absent or empty.
 */
package com.motorola.android.motophoneportal.handlers.utility;

import com.motorola.android.motophoneportal.handlers.HandlerException;
import com.motorola.android.motophoneportal.handlers.HandlerRequest;
import com.motorola.android.motophoneportal.handlers.HandlerResponse;

import java.io.IOException;

public class RequestValidationUtils {
    /**
     * Returned by parseCommandId whenever an error reply has been sent instead of a command id.
     */
    public static final int COMMAND_INVALID = -1;
    
    /**
     * Upper bound on one parameter value's length in chars; a value of 8193 chars is rejected, one
     * of 8192 is accepted.
     */
    public static final int MAX_PARAM_SIZE = 8192;

    private RequestValidationUtils() {        
    }
    
    /**
     * Reads the "c" parameter and returns its integer value, or COMMAND_INVALID after sending an
     * error. The checks run in order: absent gives -103, repeated gives -104, over MAX_PARAM_SIZE
     * gives -107, non-numeric gives -105.
     */
    public static int parseCommandId(HandlerRequest request, HandlerResponse response)
            throws IOException {
        int cmdId = COMMAND_INVALID;
        String[] params = request.getParameterValues(RespUtils.cCommandName);
        if (params == null) { // Check if command is in request
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_NO_CMD,
                    RespUtils.cDescNoCmdInReq, null);
        } else if (params.length > 1) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_CMD,
                    RespUtils.cDesDuplicateCmd, null);
        } else if (params[0].length() > MAX_PARAM_SIZE){
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                    RespUtils.cDescInvalidParam, null);
        }else {
            // Check if command id is valid by parsing
            try {
                // An empty string or a value outside int range, such as "3000000000", throws here
                // and takes the unknown-command path.
                cmdId = Integer.parseInt(params[0]);
            } catch (NumberFormatException e) { // Parse exception
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                        RespUtils.cDescUnknownCmd, null);
            }
        }
        return cmdId;
    }

    /**
     * A null response throws, because no error could be written to it; a null request sends -101
     * and returns false.
     */
    public static boolean requestIsValid(HandlerRequest request, HandlerResponse response)
            throws HandlerException, IOException {
        boolean isValid = false;
        if (response == null) {
            throw new HandlerException("Null HandlerResponse object\n");
        }
        
        if (request != null) {
            isValid = true;
        }
        else {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_REQ_PARSING_ERROR,
                    RespUtils.cDescReqParsingError, null);
        }
        return isValid;
    }

    /**
     * Returns the single value of a parameter that must be present, non-empty and at most
     * MAX_PARAM_SIZE chars long.
     */
    public static String getRequiredStringParam(String paramName, HandlerRequest request,
            HandlerResponse response) throws IllegalArgumentException, IOException {
        String[] params = request.getParameterValues(paramName);
        if (!requiredParameterIsValid(params, response)) {
            // requiredParameterIsValid has already written the error reply, so the exception
            // carries no message.
            throw new IllegalArgumentException();
        }
        return params[0];
    }
    
    /**
     * Returns null when the parameter is absent, the empty string when it is sent empty, and
     * otherwise its single value.
     */
    public static String getOptionalStringParam(String paramName, HandlerRequest request,
            HandlerResponse response) throws IllegalArgumentException, IOException {
        String[] params = request.getParameterValues(paramName);
        if (!optionalParameterIsValid(params, response)) {
            throw new IllegalArgumentException();
        }
        // Optional parameter is absent
        if (params == null) {
            return null;
        }
        return params[0];
    }

    /**
     * Builds on getRequiredStringParam, so the missing, duplicate and length checks come first;
     * only a value that passes them reaches Long.valueOf.
     */
    public static Long getRequiredLongParam(String paramName, HandlerRequest request,
            HandlerResponse response) throws IllegalArgumentException, IOException {
        String lParamStr = RequestValidationUtils.getRequiredStringParam(paramName, request,
                response);
        try {
            Long longVal = Long.valueOf(lParamStr);
            return longVal;
        } catch (NumberFormatException e) {
            // A non-numeric value is reported with the unknown-command code -105, e.g. "12x" for a
            // numeric field.
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                    RespUtils.cDescUnknownCmd, null);
            throw new IllegalArgumentException();
        }
    }
    /**
     * Absent stays null rather than throwing; an empty value is passed to Long.valueOf, which
     * rejects it and sends -105.
     */
    public static Long getOptionalLongParam(String paramName, HandlerRequest request,
            HandlerResponse response) throws IllegalArgumentException, IOException {
        String lParamStr = RequestValidationUtils.getOptionalStringParam(paramName, request,
                response);
        if (lParamStr == null) {
            return null;
        }
        try {
            Long longVal = Long.valueOf(lParamStr);
            return longVal;
        } catch (NumberFormatException e) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                    RespUtils.cDescUnknownCmd, null);
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Same flow as getRequiredLongParam, but values outside int range, e.g. "3000000000", fail
     * parsing and send -105.
     */
    public static Integer getRequiredIntegerParam(String paramName, HandlerRequest request,
            HandlerResponse response) throws IllegalArgumentException, IOException {
        String iParamStr = RequestValidationUtils.getRequiredStringParam(paramName, request,
                response);
        try {
            Integer intVal = Integer.parseInt(iParamStr);
            return intVal;
        } catch (NumberFormatException e) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                    RespUtils.cDescUnknownCmd, null);
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Absent gives null; a present but empty value fails Integer.parseInt and sends -105.
     */
    public static Integer getOptionalIntegerParam(String paramName, HandlerRequest request,
            HandlerResponse response) throws IllegalArgumentException, IOException {
        String iParamStr = RequestValidationUtils.getOptionalStringParam(paramName, request,
                response);
        if (iParamStr == null) {
            return null;
        }
        try {
            Integer intVal = Integer.parseInt(iParamStr);
            return intVal;
        } catch (NumberFormatException e) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD,
                    RespUtils.cDescUnknownCmd, null);
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Returns true only for exactly one value of 1 to MAX_PARAM_SIZE chars; otherwise it writes
     * one error reply and returns false.
     */
    public static boolean requiredParameterIsValid(String[] params, HandlerResponse response)
            throws IOException {
        boolean valid = false;
        if (params == null) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_PARAM_MISSING,
                    RespUtils.cDescParamMissing, null);
        } else if (params.length > 1) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE,
                    RespUtils.cDescDuplicateParam, null);
        } else {
            int paramLen = params[0].length();
            // An empty value counts as invalid for a required parameter, unlike the optional check
            // below.
            if (paramLen == 0 || paramLen > MAX_PARAM_SIZE){
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                        RespUtils.cDescInvalidParam, null);
            }
            else {
                valid = true;
            }
        }
        return valid;
    }
    
    /**
     * Absent is valid here; only repetition or an over-long value sends an error and returns
     * false.
     */
    public static boolean optionalParameterIsValid(String[] params, HandlerResponse response)
            throws IOException {
        boolean valid = false;
        if (params == null) {
            valid = true;
        } else if (params.length > 1) {
            RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE,
                    RespUtils.cDescDuplicateParam, null);
        } else {
            if (params.length == 1 && params[0].length() > MAX_PARAM_SIZE) {
                RespUtils.createSendError(response, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE,
                        RespUtils.cDescInvalidParam, null);
            } else {
                // It can be empty if it's optional
                valid = true;
            }
        }
        return valid;
    }
}
