package com.motorola.android.motophoneportal.handlers.contact;

import java.util.LinkedList;
import java.util.List;

/**
 * ContactBlock class stores and mamages blocks of contact data for my motophoneportal address
 * book.
 */

public class ContactBlock {

    /**
     * BLOCK_SIZE. The max number of contact brief entries to fetch into a ContactBlock.
     */
    public static final int BLOCK_SIZE = 20;

    /**
     * At most BLOCK_SIZE brief records for one block.
     */
    List<ContactRecord> contacts;

    int totalCount;

    /**
     * Default ContactBlock Constructor. 
     */
    public ContactBlock() {
        contacts = new LinkedList<ContactRecord>();
    }

    /**
     * Parameterized ContactBlock Constructor. 
     * @param aContacts - Set the contents of this block directly.
     * @param aTotalCount - The total number of contact entries that this ContactBlock could belong to.
     * @param aBlock - The index of this ContactBlock in the group it belongs to.
     */
    public ContactBlock(List<ContactRecord> aContacts, int aTotalCount, int aBlock) {
        // Keeps the caller's list itself, not a copy; aBlock is not stored.
        contacts = aContacts;
        totalCount = aTotalCount;
    }
}
