/*
 * Enumerates the request methods the server recognises, each with a distinct numeric code from 1
 * to 19 and the method name as written on a request line. getType maps a parsed name to its
 * constant and falls back to UNKNOWN.
 */
package com.motorola.android.motophoneportal.webserver;

public enum RequestType 
{
    GET(1,              "GET"),    
    HEAD(2,             "HEAD"), 
    POST(3,             "POST"),    
    MPOST(4,            "MPOST"),
    
    SUBSCRIBE(5,        "SUBSCRIBE"), 
    UNSUBSCRIBE(6,      "UNSUBSCRIBE"), 
    NOTIFY(7,           "NOTIFY"),    
    MSEARCH(8,          "MSEARCH"), 
    UNKNOWN(9,          "UNKNOWN"),
                                     
    PUT(10,             "PUT"),   
    OPTIONS(11,         "OPTIONS"),   
    PROPFIND(12,        "PROPFIND"),
    PROPPATCH(13,       "PROPPATCH"),  
    MKCOL(14,           "MKCOL"), 

    DELETE(15,          "DELETE"),      
    COPY(16,            "COPY"),        
    MOVE(17,            "MOVE"),     
    LOCK(18,            "LOCK"),       
    UNLOCK(19,          "UNLOCK");  
    
    
    private int     mCode;
    private String  mType;
        
    private RequestType(int code, String type) 
    {
        mCode = code;
        mType = type;
    }
        
    public int code() 
    {
        return mCode;
    }
    
    public String type() 
    {
        return mType;
    }
    
    /**
     * Compares case-insensitively, so GET.isType("get") is true.
     */
    public boolean isType(String type)
    {
        return mType.compareToIgnoreCase(type) == 0;
    }    
    
    /**
     * Searches all constants in order, ignoring case: "propfind" gives PROPFIND, and a name with
     * no constant, such as "M-SEARCH", gives UNKNOWN.
     */
    public static RequestType getType(String type) 
    {
        RequestType[]   types = values(); 
        
        for(RequestType rt : types) 
            if(rt.type().compareToIgnoreCase(type) == 0) 
                return rt;  
        
        return UNKNOWN;
    }
}
