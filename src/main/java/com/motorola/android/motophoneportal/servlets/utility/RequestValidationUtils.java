/*
 * Validates a servlet request, its command and its parameters. Every failed check writes a JSON
 * error body through RespUtils.createSendError and reports to the caller only COMMAND_INVALID or
 * false. That error body has already been written and its writer closed, so a caller seeing that
 * result must return without writing again. The parameter checks take the arrays from
 * getParameterValues, where null means the parameter is absent.
 */
package com.motorola.android.motophoneportal.servlets.utility;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A class to contain the common functionality of validating request for all servlets
 */

public class RequestValidationUtils 
{
    public static final int COMMAND_INVALID = -1;
    
    // make sure that construction of RequestValidationUtils is not allowed
    private RequestValidationUtils() {};
    
    public static int parseCommandId (HttpServletRequest req, HttpServletResponse resp) throws IOException
    {	
        // Reads every value of the c parameter so a repeated command can be told apart from a
        // single one, e.g. "c=3" gives 3, while "c=3&c=4" sends a duplicate error and returns -1.
        String[] commands = req.getParameterValues(RespUtils.cCommandName);
        int commandId = COMMAND_INVALID;
		
		if (commands == null) 
		{
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_NO_CMD, RespUtils.cDescNoCmdInReq, null);
		}
		else if (commands.length > 1) 
		{
			RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_DUPLICATE_CMD, RespUtils.cDesDuplicateCmd, null);
		}
		else 
		{
		    try
		    {
				commandId = Integer.parseInt(commands[0]);
		    }
		    catch (NumberFormatException exception)
		    {
			    // Non-numeric or empty values end up here, e.g. "c=abc" or "c=", and the method
			    // returns -1.
			    RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_UNKNOWN_CMD, RespUtils.cDescUnknownCmd, null);
		    } 
		}
        
		return commandId;
	}
	
    public static boolean requestIsValid(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        boolean result = true;
        
        // check if the request is valid
        if (resp == null)
        {
            // Without a response there is nowhere to write the JSON error, so this case throws
            // instead.
            throw new ServletException("Null HttpServletResponse object\n");
        }
        else if (req == null)
        {
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_REQ_PARSING_ERROR, RespUtils.cDescReqParsingError, null);
            result = false;
        }
        
        return result;
    }
	
    public static boolean requiredParameterIsValid(String[] paramArray, HttpServletResponse resp) throws IOException
    {
        boolean result = true;
        
        // check parameters
        if (paramArray == null) 
        {
            // Required means exactly one non-empty value: absent, repeated and empty each send a
            // different error code.
            result = false;
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_PARAM_MISSING, RespUtils.cDescParamMissing, null);
        }
        else if (paramArray.length > 1)
        {
            result = false;
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE, RespUtils.cDescDuplicateParam, null);
        }
        else if (paramArray[0].length() == 0) // check if the parameter value is an empty string
        {
            // DO NOT allow empty string as a valid parameter value
            result = false;
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_INVALID_PARAM_VALUE, RespUtils.cDescInvalidParam, null);
        }
            
        return result;
    }
    
    public static boolean optionalParameterIsValid(String[] paramArray, HttpServletResponse resp) throws IOException
    {
        boolean result = true;
        
        // check parameters
        if (paramArray == null) 
        {
            // An absent optional parameter passes, and unlike the required check an empty value
            // also passes, so callers must test for null before reading element 0.
            result = true;
        }
        else if (paramArray.length > 1)
        {
            result = false;
            RespUtils.createSendError(resp, RespUtils.CODE_ID_GLOBAL_DUPLICATE_PARAM_VALUE, RespUtils.cDescDuplicateParam, null);
        }
            
        return result;
    }
    
        
}
