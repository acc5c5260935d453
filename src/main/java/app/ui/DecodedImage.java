/*
 * Immutable pair of raw image bytes and their content type; the constructor takes the type first.
 */
package app.ui;

public final class DecodedImage {
   public final byte[] data;
   public final String contentType;

   public DecodedImage(String contentType, byte[] data) {
      this.data = data;
      this.contentType = contentType;
   }
}
