/*
 * Callback interface with one method that is handed a Bitmap.
 */
package app.ui;

import android.graphics.Bitmap;

public interface BitmapCallback {
   void onBitmap(Bitmap bitmap);
}
