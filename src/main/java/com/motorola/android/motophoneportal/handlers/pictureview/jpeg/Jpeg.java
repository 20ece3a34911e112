/*
 * Parses a JPEG stream marker by marker to read the precision, height, width and component count
 * from a start-of-frame segment, and to collect TIFF tags from the first Exif APP1 segment. scan
 * opens a stream over the file or the given InputStream and runs scanImage until a start-of-frame
 * segment is read or a read fails. Each marker it recognises is reported to the optional handler.
 * readAPP1 buffers the TIFF data into mTIFFHeader, then readTIFFHeader and readIFD walk the first
 * IFD and the IFD it links to, storing entries in mTagMap. getThumbnail and getThumbnailSize only
 * read that map, so they return data only after scan.
 */
package com.motorola.android.motophoneportal.handlers.pictureview.jpeg;

import com.motorola.android.motophoneportal.handlers.pictureview.PictureUtility;
import com.motorola.android.motophoneportal.utility.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class Jpeg
{
  static final String TAG = "Jpeg";
  static final boolean DEBUG = false;

  /**
   * Codes passed to DefaultHandler.ifd: NO_TARGET before the first IFD, and TIFF_HEADER_TARGET
   * before the IFD that the first one links to.
   */
  static final int NO_TARGET = 0;
  static final int TIFF_HEADER_TARGET = NO_TARGET + 1;

  /**
   * Compared with the first four bytes of an APP1 payload to decide whether the segment is Exif.
   */
  static final int EXIF = 0x45786966;

  /**
   * Marker values as returned by DataInputStream.readShort, cast to short so that they match the
   * signed value tested in scanImage's switch.
   */
  static final short SOI = (short)0xFFD8;
  static final short APP0 = (short)0xFFE0;
  static final short APP1 = (short)0xFFE1;
  static final short APP2 = (short)0xFFE2;
  static final short DQT = (short)0xFFDB;
  static final short DRI = (short)0xFFDD;
  static final short SOF = (short)0xFFC0;
  static final short DHT = (short)0xFFC4;
  static final short SOS = (short)0xFFDA;
  static final short EOI = (short)0xFFD9;

  /**
   * TIFF byte-order marks; each is a pair of identical bytes, so it reads the same before the byte
   * order is known.
   */
  static final short BIG_ENDIAN = 0x4D4D;
  static final short LITTLE_ENDIAN = 0x4949;

  File mFile = null;
  FileInputStream mFIS = null;
  DataInputStream mDIS = null;

  DefaultHandler mHandler = null;
  /**
   * True for little-endian TIFF data; set by readTIFFHeader and used by readIntEndian and
   * readShortEndian.
   */
  boolean mLE = false;

  /**
   * These four fields are filled by readSOF and stay zero if no start-of-frame segment is reached.
   */
  public long mWidth = 0;
  public long mHeight = 0;
  public short mPrecision = 0;
  public short mComponents = 0;

  InputStream mIS = null;
  /**
   * TIFF block of the first Exif APP1 segment, starting at its byte-order mark; IFD and tag
   * offsets count from its first byte.
   */
  byte[] mTIFFHeader = null;
  boolean mAPP1Flag = false;

  static final int IMAGE_WIDTH = 256;
  static final int IMAGE_HEIGHT = 257;
  static final int BITS_PER_SAMPLE = 258;
  static final int COMPRESSION = 259;
  static final int PHOTOMETRIC_INTERPRETATION = 262;
  static final int ORIENTATION = 274;
  static final int SAMPLES_PER_PIXEL = 277;
  static final int PLANAR_CONFIGURATION = 284;
  static final int YCBCR_SUB_SAMPLING = 530;
  static final int YCBCR_POSITIONING = 531;
  static final int X_RESOLUTION = 282;
  static final int Y_RESOLUTION = 283;
  static final int RESOLUTION_UNIT = 296;
  static final int IMAGE_DESCRIPTION = 270;
  static final int MAKE = 271;
  static final int MODEL = 272;
  static final int SOFTWARE = 305;
  static final int DATE_TIME = 306;
  static final int ARTIST = 315;
  static final int COPYRIGHT = 33432;

  /**
   * Tag numbers whose values getThumbnail and getThumbnailSize read as the thumbnail's offset
   * within mTIFFHeader and its length in bytes.
   */
  static final int JPEG_SOI = 513;
  static final int JPEG_LENGTH = 514;

  /**
   * Keyed by tag number, so when both parsed IFDs hold the same tag, the entry read last replaces
   * the earlier one.
   */
  HashMap<Integer,Tag> mTagMap = new HashMap<Integer, Tag>();

  public Jpeg(File image)
  {
    mFile = image;
  }

  public Jpeg(InputStream is)
  {
    mIS = is;
  }

  public void setHandler(DefaultHandler handler)
  {
    mHandler = handler;
  }

  /**
   * IOExceptions are logged, not thrown, so fields parsed before a failure keep their values.
   * Closing mDIS also closes the stream it wraps, including a caller-supplied InputStream.
   */
  public void scan()
  {
    try
    {
      if( mFile != null )
      {
        mFIS = new FileInputStream(mFile);
        mDIS = new DataInputStream(mFIS);
      }
      else if( mIS != null )
      {
        mDIS = new DataInputStream(mIS);
      }

      scanImage();
    }
    catch( IOException e )
    {
      Log.e("Jpeg",e.toString());
    }
    finally
    {
      // clean close
      try
      {
        if( mDIS != null )
        {
          mDIS.close();
        }

        if( mFIS != null )
        {
          mFIS.close();
        }
      }
      catch( IOException e )
      {
      }
    }
  }

  /**
   * Returns null when no thumbnail-offset tag was parsed. Otherwise it returns a stream over
   * mTIFFHeader advanced by the tag's value; for example, a value of 512 skips 512 bytes. The
   * stream runs to the end of the buffer, so callers bound the read with getThumbnailSize.
   */
  public InputStream getThumbnail()
    throws IOException
  {
    DataInputStream dis = null;

    if( mTagMap.containsKey(JPEG_SOI) == true )
    {
      Tag tag = mTagMap.get(JPEG_SOI);

      if( tag != null )
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(mTIFFHeader);
        dis = new DataInputStream(bais);

        if( dis.skipBytes((int)tag.valueOffset) != (int)tag.valueOffset )
        {
          throw new IOException("Invalid JPEG TIFF Header");
        }
      }
    }

    return(dis);
  }

  /**
   * Returns 0 when the thumbnail-length tag is absent.
   */
  public long getThumbnailSize()
  {
    long size = 0;

    if( mTagMap.containsKey(JPEG_LENGTH) == true )
    {
      Tag tag = mTagMap.get(JPEG_LENGTH);

      if( tag != null )
      {
        size = tag.valueOffset;
      }
    }

    return(size);
  }

  /**
   * Each pass reads one two-byte marker and hands its segment to a reader, which must leave the
   * stream at the next marker.
   */
  void scanImage()
    throws IOException
  {
    boolean done = false;

    while( done == false )
    {
      short mark = mDIS.readShort();

      switch( mark )
      {
        case SOF:
        // The remaining start-of-frame variants; 0xFFC4 is DHT, and 0xFFC8 and 0xFFCC fall through
        // to the default case.
        case (short)0xFFC1:
        case (short)0xFFC2:
        case (short)0xFFC3:
        case (short)0xFFC5:
        case (short)0xFFC6:
        case (short)0xFFC7:
        case (short)0xFFC9:
        case (short)0xFFCA:
        case (short)0xFFCB:
        case (short)0xFFCD:
        case (short)0xFFCE:
        case (short)0xFFCF:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            // The loop ends after this segment, so markers after the frame header are never read.
            done = true;

            readSOF();
          }
          break;
        case SOS:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readSOS();
          }
          break;
        // SOI and EOI carry no length field, so nothing more is read for them.
        case SOI:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }
          }
          break;
        case EOI:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }
          }
          break;
        case APP0:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readAPP0();
          }
          break;
        case APP1:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readAPP1();
          }
          break;
        case APP2:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readAPP2();
          }
          break;
        case DQT:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readDQT();
          }
          break;
        case DHT:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readDHT();
          }
          break;
        case DRI:
          {
            if( mHandler != null )
            {
              mHandler.marker(mark);
            }

            readDRI();
          }
          break;
        default:
          {
            // An unlisted marker is skipped by its length, which counts the two length bytes
            // themselves; a length of 16 skips 14 bytes.
            int len = mDIS.readShort() & 0xFFFF;

            if( mDIS.skipBytes(len - 2) != (len - 2) )
            {
              throw new IOException("Invalid marker length");
            }
          }
          break;
      }
    }
  }

  void readAPP0()
    throws IOException
  {
    int len = mDIS.readShort() & 0xFFFF;

    if( mDIS.skipBytes(len - 2) != (len - 2) )
    {
      throw new IOException("Invalid marker length");
    }
  }

  void readAPP1()
    throws IOException
  {
    // The length includes its own two bytes.
    int len = mDIS.readShort() & 0xFFFF;

    if( mAPP1Flag == true )
    {
      // only the first Exif APP1 segment is parsed
      if( mDIS.skipBytes(len - 2) != (len - 2) )
      {
        throw new IOException("Invalid marker length");
      }
    }
    else
    {
      // Of the length, 2 bytes are the length field and 4 are this identifier, so a non-Exif
      // segment of length 100 skips the remaining 94 bytes.
      int exif = mDIS.readInt();

      if( exif != EXIF )
      {
        // not an Exif segment: skip it and leave the flag clear for a later APP1
        if( mDIS.skipBytes(len - 6) != (len - 6) )
        {
          throw new IOException("Invalid marker length");
        }

        return;
      }

      mAPP1Flag = true;

      // The two bytes after the identifier must be zero before the TIFF data starts.
      short pad = mDIS.readShort();

      if( pad != 0 )
      {
        throw new IOException("Invalid APP1 Marker: no pad!");
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The TIFF data is the length minus 8 (length field, identifier, pad); a length of 1000
      // copies 992 bytes.
      PictureUtility.copy(mDIS,baos,len - 8);
      mTIFFHeader = baos.toByteArray();

      ByteArrayInputStream bais = new ByteArrayInputStream(mTIFFHeader);
      DataInputStream dis = new DataInputStream(bais);

      // Parsing from an in-memory copy lets readTIFFHeader mark and reset, because IFD offsets are
      // measured from the start of this buffer.
      readTIFFHeader(dis);
    }
  }

  void readAPP2()
    throws IOException
  {
    // Here and in the other skip-only readers, a short skip is logged and the scan goes on.
    int len = (mDIS.readShort() & 0xFFFF) - 2;

    if( mDIS.skipBytes(len) != len )
    {
      Log.e(TAG,"Unable to skip to end of block!");
    }
  }

  void readDQT()
    throws IOException
  {
    int len = mDIS.readShort() - 2;

    if( mDIS.skipBytes(len) != len )
    {
      Log.e(TAG,"Unable to skip to end of block!");
    }
  }

  void readDHT()
    throws IOException
  {
    int len = mDIS.readShort() - 2;

    if( mDIS.skipBytes(len) != len )
    {
      Log.e(TAG,"Unable to skip to end of block!");
    }
  }

  void readDRI()
    throws IOException
  {
    int len = mDIS.readShort() - 2;

    if( mDIS.skipBytes(len) != len )
    {
      Log.e(TAG,"Unable to skip to end of block!");
    }
  }

  void readSOF()
    throws IOException
  {
    // After precision (1 byte), height (2), width (2) and components (1), the rest of the segment
    // is skipped; with 3 components the length is 17, so len is 15 and 9 bytes are skipped.
    int len = mDIS.readShort() - 2;

    mPrecision = mDIS.readByte();
    mHeight = mDIS.readUnsignedShort();
    mWidth = mDIS.readUnsignedShort();
    mComponents = mDIS.readByte();

    if( mDIS.skipBytes(len - 6) != (len - 6) )
    {
      Log.e(TAG,"Unable to skip to end of block!");
    }
  }

  void readSOS()
    throws IOException
  {
    int len = mDIS.readShort() - 2;

    if( mDIS.skipBytes(len) != len )
    {
      Log.e(TAG,"Unable to skip to end of block!");
    }
  }

  void readTIFFHeader(DataInputStream dis)
    throws IOException
  {
    // The mark at the byte-order mark lets each reset return to the TIFF start; available() covers
    // the whole buffer.
    dis.mark(dis.available());

    short byteOrder = dis.readShort();

    if( (byteOrder != LITTLE_ENDIAN ) && (byteOrder != BIG_ENDIAN) )
    {
      throw new IOException("Invalid APP1 Marker: no endian specified!");
    }

    mLE = (byteOrder == LITTLE_ENDIAN);

    int tiffMagic = readShortEndian(dis);

    if( tiffMagic != 42 )
    {
      throw new IOException("Invalid APP1 Marker");
    }

    // Offset of the first IFD from the TIFF start, commonly 8, directly after this header.
    long offset = readIntEndian(dis);

    dis.reset();

    dis.skipBytes((int)offset);

    if( mHandler != null )
    {
      mHandler.ifd(NO_TARGET);
    }

    // readIFD returns the offset of the next IFD, or 0 when there is none.
    offset = readIFD(dis);

    // Only this one linked IFD is read; the link returned by the second readIFD is discarded.
    if( offset > 0 )
    {
      dis.reset();

      dis.skipBytes((int)offset);

      if( mHandler != null )
      {
        mHandler.ifd(TIFF_HEADER_TARGET);
      }

      readIFD(dis);
    }
  }

  /**
   * Each entry is 12 bytes: tag, format, count and a four-byte value or offset. Format and count
   * are read only to advance the stream. After the entries comes the link to the next IFD, which
   * is returned.
   */
  long readIFD(DataInputStream dis)
    throws IOException
  {
    int numEntries = readShortEndian(dis);

    for( int n = 0; n < numEntries; ++n )
    {
      Tag tag = new Tag();
      tag.tag = readShortEndian(dis);
      int format = readShortEndian(dis);
      long components = readIntEndian(dis);
      tag.valueOffset = readIntEndian(dis);

      if( mHandler != null )
      {
        mHandler.tag((short)tag.tag);
      }

      mTagMap.put(tag.tag,tag);
    }

    return(readIntEndian(dis));
  }

  /**
   * Swaps bytes for little-endian data; the int is sign-extended to long, so a value with its top
   * bit set comes back negative.
   */
  long readIntEndian(DataInputStream dis)
    throws IOException
  {
    if( mLE == true )
    {
      return(Integer.reverseBytes(dis.readInt()));
    }
    else
    {
      return(dis.readInt());
    }
  }

  /**
   * Result is masked to 0..65535; for example, little-endian bytes 0x2A 0x00 reverse to 0x002A,
   * which is 42.
   */
  int readShortEndian(DataInputStream dis)
    throws IOException
  {
    if( mLE == true )
    {
      return(Short.reverseBytes(dis.readShort()) & 0xFFFF);
    }
    else
    {
      return(dis.readShort() & 0xFFFF);
    }
  }

  /**
   * One IFD entry, keeping only the tag number and the raw four-byte value or offset field.
   */
  private static class Tag
  {
    int tag = 0;
    long valueOffset = 0;
  }
}
