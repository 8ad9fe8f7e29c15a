/*
 * Holds a static check that two bitmaps share width and height, which throws
 * IllegalArgumentException naming both sizes, e.g. "(640, 360), (640, 480)". The constructor only
 * rejects a null argument and stores nothing.
 */
package com.welterex.androidsdk.sbs;

import android.graphics.Bitmap;

import java.util.Objects;

class BitmapSizeValidator {

  BitmapSizeValidator(DisparityProcessor multiviewLib) {
    Objects.requireNonNull(multiviewLib);
  }

  protected static void checkSameSize(Bitmap image1, Bitmap image2) {
    if (image1.getWidth() != image2.getWidth() || image1.getHeight() != image2.getHeight()) {
      throw new IllegalArgumentException(
          "Input images do not have the same width and height:("
              + image1.getWidth()
              + ", "
              + image1.getHeight()
              + "), ("
              + image2.getWidth()
              + ", "
              + image2.getHeight()
              + ")");
    }
  }
}
