/*
 * Declares one callback that takes a view and its window insets and returns insets.
 */
package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;

public interface WindowInsetsListener {
  @NonNull
  WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets);
}
