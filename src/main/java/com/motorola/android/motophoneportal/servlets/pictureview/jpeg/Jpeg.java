package com.motorola.android.motophoneportal.servlets.pictureview.jpeg;

import com.motorola.android.motophoneportal.servlets.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Walks JPEG markers until the first frame header, recording image size and the tags of
 * IFD0 and IFD1 from the first APP1.
 */
public class Jpeg {
    static final String TAG = "Jpeg";
    
    static final boolean DEBUG = false;

    /**
     * Markers are shorts so they compare directly with DataInputStream.readShort in the switch; as
     * ints, 0xFFD8 would never match a negative short.
     */
    static final short SOI = (short) 0xFFD8; // No payload Start Of Image

    static final short APP0 = (short) 0xFFE0; // JFIF marker/SubImage in TIFF

    static final short APP1 = (short) 0xFFE1; // EXIF marker

    static final short APP2 = (short) 0xFFE2; // ICC Profile

    static final short DQT = (short) 0xFFDB; // Data Quantization Table

    static final short DHT = (short) 0xFFC4; // Huffman Tables

    static final short DRI = (short) 0xFFDD; // Restart interval

    static final short EOI = (short) 0xFFD9; // End Of Image

    static final short SOS = (short) 0xFFDA; // Start of Scan

    static final short SOF = (short) 0xFFC0; // Start of frame section

    static final short BIG_ENDIAN = 0x4D4D; // 'MM' Big Endian Byte order

    static final short LITTLE_ENDIAN = 0x4949; // 'II' Little Endian Byte order

    // Special Internal mark
    static final int NO_TARGET = 0; // no target listed

    static final int TIFF_HEADER_TARGET = 1; // TIFF Header section of an APP1

    // Tagged Image File Format
    static final int EXIF = 0x45786966; // EXIF code denoting APP1 is a TIFF

    // IDENTIFIERS

    // File Image Identifiers
    static final int IMAGE_WIDTH = 0x0100;

    static final int IMAGE_HEIGHT = 0x0101; // 257

    static final int BITS_PER_SAMPLE = 0x0102;

    static final int COMPRESSION = 0x0103;

    static final int PHOTOMETRIC_INTERPRETATION = 0x0106;

    static final int ORIENTATION = 0x0112;

    static final int SAMPLES_PER_PIXEL = 0x0115;

    static final int PLANAR_CONFIGURATION = 0x011C;

    // Image Data Identifiers
    static final int YCBCR_SUB_SAMPLING = 0x0212;

    static final int YCBCR_POSITIONING = 0x0213;

    static final int X_RESOLUTION = 0x011A;

    static final int Y_RESOLUTION = 0x011B;

    static final int RESOLUTION_UNIT = 0x0128;

    // Misc Identifiers
    static final int JPEG_SOI = 0x0201; // Start Of Image of A Jpeg Thumbnail

    static final int JPEG_LENGTH = 0x0202; // Total length of Jpeg thumbnail

    static final int IMAGE_DESCRIPTION = 0x010E;

    static final int MAKE = 0x010F;

    static final int MODEL = 0x0110;

    static final int SOFTWARE = 0x0131;

    static final int DATE_TIME = 0x0132;

    static final int ARTIST = 0x013B;

    static final int COPYRIGHT = 0x8298;

    /** File object for image */
    File mFile = null;

    /** Input stream to the image (part of or whole) */
    FileInputStream mFIS = null;

    /** Data Input Stream used to actual read the image */
    DataInputStream mDIS = null;

    /** Default handler to be performed inside of this class */
    DefaultHandler mHandler = null;

    /** if true, the current IFD is Little Endian */
    boolean mLE = false;

    /** Width of original picture */
    public long mWidth = 0;

    /** Height of original picture */
    public long mHeight = 0;

    /** Number of bits used to describe channels */
    public short mPrecision = 0;

    /** Number of color components */
    public short mComponents = 0;

    /** InputStream for images that do not have a file descriptor */
    InputStream mIS = null;

    /** byte array storage of tiff header */
    byte[] mTIFFHeader = null;

    /** True if an APP1 section has been found, otherwise false */
    boolean mAPP1Flag = false;

    /** Hashmap of all tags found in IFD's */
    HashMap<Integer, Tag> mTagMap = new HashMap<Integer, Tag>();

    public Jpeg(File image) {
        this.mFile = image;
    }

    public Jpeg(InputStream is) {
        this.mIS = is;
    }

    /**
     * Sets the handler to be used within scanning this jpeg.
     * 
     * @param handler
     */
    public void setHandler(DefaultHandler handler) {
        mHandler = handler;
    }

    /**
     * Runs the scanner over the attached jpeg file or stream.
     */
    public void scan() {
        try {
            // Each constructor sets only one source; the file is opened here, while a supplied
            // stream is only wrapped.
            if (mFile != null) {
                mFIS = new FileInputStream(mFile);
                mDIS = new DataInputStream(mFIS);
            } else if (mIS != null) {
                // Just make a data stream from the input stream
                mDIS = new DataInputStream(mIS);
            }
            // Start scan
            scanImage();
        } catch (IOException e) {
            // EOFException lands here when the stream ends before a frame header marker; fields
            // keep whatever was read before it.
            Log.e(TAG, e.toString());
        } finally {
            if (mFIS != null) {
                try {
                    mFIS.close();
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                }
                mFIS = null;
            }
        }
    }

    /**
     * Returns the Jpeg Section of the IFD. May contain information about the original custom
     * thumbnail. This should only run after the scan function has been completed.
     * 
     * @return stream positioned at the thumbnail, or null if there is none
     */
    public InputStream getThumbnail() throws IOException {
        DataInputStream ret = null;

        // Empty until scan has parsed an APP1 that holds this tag, so null is returned before
        // that.
        if (mTagMap.containsKey(JPEG_SOI)) {
            Tag tag = mTagMap.get(JPEG_SOI);

            ByteArrayInputStream bais = new ByteArrayInputStream(mTIFFHeader);

            ret = new DataInputStream(bais);

            // This tag's value is an offset from the start of the TIFF data, which is byte 0 of
            // mTIFFHeader, so the stream lands on the thumbnail.
            ret.skipBytes((int) tag.valueOffset);
        }
        return ret;
    }

    /**
     * Returns the size of the thumbnail within the tiff header of the jpeg is available.
     * 
     * @return thumbnail size, or 0 if unknown
     */
    public long getThumbnailSize() {
        long ret = 0;

        // This tag's value field holds the byte count itself, not an offset.
        if (mTagMap.containsKey(JPEG_LENGTH)) {
            Tag tag = mTagMap.get(JPEG_LENGTH);
            ret = tag.valueOffset;
        }
        return ret;
    }

    /**
     * Primary scanner that looks for all intended sections of the jpeg.
     */
    void scanImage() throws IOException {
        int len;
        boolean done = false;

        // Only a frame header marker ends the loop; without one the scan ends by exception.
        while (!done) {
            short mark = mDIS.readShort();

            switch (mark) {
                case APP0:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readAPP0();
                    break;

                case APP1:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readAPP1();
                    break;

                case APP2:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readAPP2();
                    break;

                // SOI and EOI carry no length field, so nothing is read after them.
                case SOI:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    // no payload
                    break;

                case EOI:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    // no payload
                    break;

                case (short) 0xFFC1:
                case (short) 0xFFC2:
                case (short) 0xFFC3:
                case (short) 0xFFC5:
                case (short) 0xFFC6:
                case (short) 0xFFC7:
                case (short) 0xFFC9:
                case (short) 0xFFCA:
                case (short) 0xFFCB:
                case (short) 0xFFCD:
                case (short) 0xFFCE:
                case (short) 0xFFCF:
                case SOF:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readSOF();
                    done = true;
                    break;

                case SOS:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readSOS();
                    break;

                case DQT:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readDQT();
                    // Data Quantization Table
                    break;

                case DHT:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readDHT();
                    // Huffman Table
                    break;

                case DRI:
                    if (mHandler != null)
                        mHandler.marker(mark);

                    readDRI();
                    // Restart Interval
                    break;

                default:
                    // skip this section
                    len = mDIS.readShort();

                    // A segment length counts its own two bytes: length 16 leaves 14 payload
                    // bytes.
                    mDIS.skipBytes(len - 2);
            }
        }
    }

    void readAPP0() throws IOException {
        int len = mDIS.readShort();
        // TODO: Do something meaningful
        mDIS.skipBytes(len - 2);
    }

    void readAPP1() throws IOException {
        // Masked to 0..65535 because APP1 lengths can exceed the signed short range.
        int len = mDIS.readShort() & 0xFFFF;

        // Only the first EXIF APP1 is parsed; later ones are skipped whole.
        if (mAPP1Flag) {
            mDIS.skipBytes(len - 2);
        } else {
            // Set before validation; an APP1 without EXIF clears it again so a later one is read.
            mAPP1Flag = true;
            int exif = mDIS.readInt();

            if (exif != EXIF) {
                mAPP1Flag = false;
                mDIS.skipBytes(len - 6);
                return;
            }

            short pad = mDIS.readShort();
            if (pad != 0) {
                throw new IOException("Invalid APP1 Marker: no pad!");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // 2 length bytes, 4 identifier bytes and 2 pad bytes precede the TIFF data: length
            // 1000 copies 992 bytes.
            PictureUtility.copy(mDIS, baos, len - 8);

            mTIFFHeader = baos.toByteArray();

            ByteArrayInputStream bais = new ByteArrayInputStream(mTIFFHeader);

            DataInputStream dis = new DataInputStream(bais);

            readTIFFHeader(dis);
        }
    }

    void readAPP2() throws IOException {
        int len = mDIS.readShort() - 2;

        // A short skip is logged and scanning continues from wherever the stream stopped.
        int skip = mDIS.skipBytes(len);
        if (skip != len) {
            Log.e(TAG, "Unable to skip to end of block!");
        }
    }

    void readDQT() throws IOException {
        int len = mDIS.readShort() - 2;

        int skip = mDIS.skipBytes(len);
        if (skip != len) {
            Log.e(TAG, "Unable to skip to end of block!");
        }
    }

    void readDHT() throws IOException {
        int len = mDIS.readShort() - 2;

        int skip = mDIS.skipBytes(len);
        if (skip != len) {
            Log.e(TAG, "Unable to skip to end of block!");
        }
    }

    void readDRI() throws IOException {
        int len = mDIS.readShort() - 2;

        int skip = mDIS.skipBytes(len);
        if (skip != len) {
            Log.e(TAG, "Unable to skip to end of block!");
        }
    }

    void readSOF() throws IOException {
        int len = mDIS.readShort() - 2;

        // Frame header fields take 6 bytes: precision 1, height 2, width 2, components 1; the rest
        // is skipped below.
        mPrecision = mDIS.readByte();
        mHeight = mDIS.readUnsignedShort();
        mWidth = mDIS.readUnsignedShort();
        mComponents = mDIS.readByte();

        int skip = mDIS.skipBytes(len - 6);
        if (skip != len - 6) {
            Log.e(TAG, "Unable to skip to end of block!");
        }
    }

    void readSOS() throws IOException {
        int len = mDIS.readShort() - 2;
        int skip = mDIS.skipBytes(len);
        if (skip != len) {
            Log.e(TAG, "Unable to skip to end of block!");
        }
    }

    /**
     * Runs through a TIFF header picking out all things that it can
     * 
     * @param dis data input stream initialized to the first byte within a TIFF header of a jpeg
     */
    void readTIFFHeader(DataInputStream dis) throws IOException {
        // Marks the byte order mark, because every TIFF offset is relative to it and reset must
        // return there.
        dis.mark(dis.available());
        short endian = dis.readShort();

        // Both byte order marks read the same in either order, so no swap is needed before the
        // check.
        if ((endian != LITTLE_ENDIAN) && (endian != BIG_ENDIAN)) {
            throw new IOException("Invalid APP1 Marker: no endian specified!");
        }

        mLE = (endian == LITTLE_ENDIAN);

        // The TIFF magic number 42 is stored in the byte order just declared.
        int tiffStart = this.readShortEndian(dis);
        if (tiffStart != 0x2A) { throw new IOException("Invalid APP1 Marker"); }

        long ifd0Offset = readIntEndian(dis);

        dis.reset();
        dis.skipBytes((int) ifd0Offset);

        long nextDir = 0;

        if (mHandler != null)
            mHandler.ifd(0);

        // Only IFD0 and IFD1 are read; an offset IFD1 points to is ignored.
        nextDir = readIFD(dis);

        if (nextDir > 0) {
            dis.reset();
            dis.skipBytes((int) nextDir);

            if (mHandler != null)
                mHandler.ifd(1);

            readIFD(dis);
        }
    }

    /**
     * Runs through the current IFD of a TIFF header. Returns the next offset to another IFD.
     * 
     * @param dis
     * @return 0 if no reference to another IFD exist, otherwise the offset to another IFD.
     */
    long readIFD(DataInputStream dis) throws IOException {
        long ret = 0;

        // Entries are 12 bytes each: tag 2, type 2, count 4, value or offset 4.
        int totalTags = this.readShortEndian(dis);
        for (int cnt = 0; cnt < totalTags; cnt++) {
            Tag newTag = new Tag();

            newTag.tag = this.readShortEndian(dis);
            newTag.type = this.readShortEndian(dis);
            newTag.typeCount = this.readIntEndian(dis);

            // TODO: This field may be an offset if the data being
            // stored is more than 4 bytes
            newTag.valueOffset = this.readIntEndian(dis);

            // Perform call back if needed

            if (mHandler != null)
                mHandler.tag((short) newTag.tag);

            // Keyed by tag id alone, so an id seen in IFD1 replaces the one from IFD0.
            mTagMap.put(Integer.valueOf(newTag.tag), newTag);
        }

        // An offset of 0 means no further IFD follows.
        ret = this.readIntEndian(dis);

        return ret;
    }

    long readIntEndian(DataInputStream dis) throws IOException {
        long ret = 0;

        if (mLE) {
            // TIFF is little endian but our data stream obviously is not
            ret = Integer.reverseBytes(dis.readInt()) & 0xFFFFFFFF;
        } else {
            ret = dis.readInt() & 0xFFFFFFFF;
        }

        return ret;
    }

    int readShortEndian(DataInputStream dis) throws IOException {
        int ret = 0;

        if (mLE) {
            // TIFF is little endian but our data stream obviously is not

            ret = Short.reverseBytes(dis.readShort()) & 0xFFFF;

        } else {
            // Masked so ids above 0x7FFF, such as 0x8298, match the int tag constants.
            ret = dis.readShort() & 0xFFFF;
        }

        return ret;
    }

    /*
     * Holds information about a given tag found in an IFD.
     */
    class Tag {
        int tag = 0;

        int type = 0;

        long typeCount = 0;

        long valueOffset = 0;
    }
}
