/*
 * Holds the view type, media type and source of the media being shown, with defaults 0, -1 and -1.
 */
package com.gartalin.airshow;

final class MediaDescriptor
{
  int viewType = 0;
  int mediaType = -1;
  int source = -1;

  public MediaDescriptor()
  {
  }

  public MediaDescriptor(MediaDescriptor descriptor)
  {
    this.mediaType = descriptor.mediaType;
    this.source = descriptor.source;
    this.viewType = descriptor.viewType;
  }

  /**
   * Synchronized on the target only; the source descriptor is read without a lock.
   */
  public synchronized void copyFrom(MediaDescriptor descriptor) {
      this.mediaType = descriptor.mediaType;
      this.source = descriptor.source;
      this.viewType = descriptor.viewType;
  }

  @Override
  public String toString() {
      return ("source = " + this.source) + " mediaType = " + this.mediaType + " viewType = " + this.viewType;
  }
}
