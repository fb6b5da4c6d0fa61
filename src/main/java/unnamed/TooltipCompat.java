/*
 * Sets a view's tooltip text through a static helper class.
 */
package unnamed;

import android.view.View;

public abstract class TooltipCompat {
    public static void setTooltip(View view, CharSequence tooltipText) {
        TooltipApi.setTooltipText(view, tooltipText);
    }

    public abstract static class TooltipApi {
        /**
         * Calls View.setTooltipText directly, which exists from API level 26.
         */
        public static void setTooltipText(View view, CharSequence text) {
            view.setTooltipText(text);
        }
    }
}
