/*
 * Single-method callback that receives a non-null text string through onSelected.
 */
package app.ui;

import androidx.annotation.NonNull;

public interface ShareCallback {

    void onSelected(@NonNull String text);
}
