/*
 * Parses numbers typed by the user, turning each comma into a dot so "3,5" reads as 3.5. Null,
 * empty or unparsable input gives 0.
 */
package unnamed;

import android.text.Editable;

import kotlin.text.StringsKt;

public abstract class NumberParsing {
    public static final float parseFloatText(Editable editable) {
        // A null Editable becomes the text "null" through String.valueOf, which does not parse, so
        // the result is 0.
        Float value = StringsKt.toFloatOrNull(StringsKt.replace(String.valueOf(editable), ",", ".", false));
        return value != null ? value.floatValue() : 0.0F;
    }

    public static final float parseFloatString(String str) {
        if (str != null) {
            String normalized = StringsKt.replace(str, ",", ".", false);
            if (normalized != null) {
                Float value = StringsKt.toFloatOrNull(normalized);
                if (value != null) {
                    return value.floatValue();
                }
            }
        }

        return 0.0F;
    }

    public static final int parseIntText(Editable editable) {
        // The comma is also replaced here, so "1,5" becomes "1.5", which toIntOrNull rejects, and
        // the result is 0.
        Integer value = StringsKt.toIntOrNull(StringsKt.replace(String.valueOf(editable), ",", ".", false));
        return value != null ? value.intValue() : 0;
    }
}
