/*
 * Declares the contact store operations used by the importers and exporters, and hands out one
 * shared implementation. The first getInstance call picks that implementation. Below SDK level 5
 * it builds ContactAccessorDonut. At level 5 or above, it tries a Blur contacts extension class:
 * if that class loads it builds ContactAccessorEclairBlur, and if not it builds
 * ContactAccessorEclair. The instance is cached and returned to every later caller.
 */
package com.motorola.android.motophoneportal.handlers.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

public abstract class ContactAccessor {

	/**
	 * Written and read only while holding the ContactAccessor class lock inside getInstance.
	 */
	private static ContactAccessor sInstance = null;
    
    /**
     * getInstance
     * Get an instance of this class for the current Android instance.
     * 
     * @param applicationContext - context
     * @return instance of this class for compatible hardware
     */
    
	public static ContactAccessor getInstance(Context applicationContext ) {
		// Locking the whole check-and-create step means concurrent first calls build only one
		// instance. Only the first caller's context reaches the constructor, and later contexts
		// are ignored.
		synchronized(ContactAccessor.class) {
		    if(sInstance == null) {
		        try {
		            // Build.VERSION.SDK is a string. A parse failure is caught below and wrapped
		            // like any other failure.
		            int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		            
		            if(sdkVersion < 5) {
                        sInstance = ContactAccessorDonut.class.newInstance();  
		            }
		            else {
		                // check IF THIS CLASS EXISTS for Blur 
		                try {                    
	                        // The class is only loaded to test whether it exists, and the returned
	                        // Class object is discarded.
	                        Class.forName("com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions");
	                        // The chosen class must have a public constructor that takes a
	                        // Context.
	                        sInstance = ContactAccessorEclairBlur.class.getConstructor(Context.class).newInstance(applicationContext);
		                }
		                catch(ClassNotFoundException e){
                            sInstance = ContactAccessorEclair.class.getConstructor(Context.class).newInstance(applicationContext) ;                            
		                }
		                
		            }		                     
		        } catch (Exception ex) {
			        // Any reflection or parse failure becomes IllegalStateException. sInstance
			        // stays null, so the next call tries again.
			        throw new IllegalStateException(ex);
    			}			                
		    }
		    return sInstance;
		}
	}
	
	public abstract int deleteContacts(Context applicationContext, List<Long> contactIds);
	public abstract boolean deleteContact(Context applicationContext, long contactId);
	public abstract ContactRecord getContact(Context applicationContext, long contactId);
	public abstract ContactRecord getContactWithPicture(Context applicationContext, long contactId);
	
	
	/**
	 * CSVImporter counts a contact as committed only when this returns a value greater than 0.
	 */
	public abstract long createContact(Context applicationContext, ContactRecord contact);
	public abstract boolean updateContact(Context applicationContext, long contactId, ContactRecord contact);	
	public abstract InputStream getImage(ContentResolver resolver, long contactId);
	public abstract HashMap<String, String[]> getNumberNameLookupTable(ContentResolver resolver);
	
    public abstract List<AccountData> getGroups(Context ctx);
	
    public abstract List<Long> getContactIds(Context applicationContext);
    public abstract int getBlockIndex(Context applicationContext, long contactId, String group);
    public abstract ContactBlock getContactBlockBrief(Context applicationContext, int block);
    public abstract ContactBlock getContactBlockBrief(Context applicationContext, int block, String group);
    
    public abstract AccountData getAccountToHide(Context ctx); 
    
    public abstract ContactRecord getContact(Context applicationContext, String lookup, long contactId);
    public abstract List<AccountData> getAccounts(Context ctx, Boolean includeGroups);
    public abstract List<Long> extractVF360Contact(Context applicationContext, List<Long> inContactIds);
    
    public abstract List<Long> getNonRestrictedContactIds(Context ctx);
    public abstract ContactRecord getNonRestrictedContactWithPicture(Context ctx, long contactId);
    public abstract ContactRecord getNonRestrictedContact(Context applicationContext, long contactId);
    
    public abstract List<Long> getContactIds(Context applicationContext, String group);
    /**
     * CSVExporter passes false for the last argument when it collects ids for export.
     */
    public abstract List<Long> getContactIds(Context applicationContext, String group,
            boolean includeRestrictedData);
    
    /**
     * CSVImporter adds the returned value directly to its committed count for each batch.
     */
    public abstract int createContacts(Context applicationContext,List<ContactRecord> contacts);
    
    public abstract AccountData primaryAccountFriendlyName(Context ctx);
}
