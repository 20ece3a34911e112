/*
 * Callback interface for a JPEG scan, which reports each marker it recognises, the start of each
 * IFD and each TIFF tag number.
 */
package com.motorola.android.motophoneportal.handlers.pictureview.jpeg;

public interface DefaultHandler
{
  public abstract void marker(int marker);

  public abstract void ifd(int ifd);

  public abstract void tag(short tag);
}
