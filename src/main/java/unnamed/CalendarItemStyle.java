/*
 * Turns a MaterialCalendarItem style resource into an immutable set of cell insets, fill, text and
 * stroke colors, stroke width and shape, and paints a TextView cell with them. create reads every
 * attribute from one TypedArray and recycles it before building the instance. applyTo builds a
 * fresh background each call: a shaped fill and stroke wrapped in a ripple, then inset by the
 * stored margins. Callers can override the fill and text colors per cell while the shape, stroke
 * and insets stay fixed.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.widget.TextView;

import androidx.core.util.Preconditions;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

/**
 * Styles an individual calendar item cell.
 */
public final class CalendarItemStyle {

  /**
   * Margins between the cell bounds and the drawn background; the constructor guarantees each side
   * is zero or more.
   */
  public final Rect insets;
  public final ColorStateList textColor;
  public final ColorStateList fillColor;
  public final ColorStateList strokeColor;
  public final int strokeWidth;

  public final ShapeAppearanceModel shapeAppearance;

  public CalendarItemStyle(ColorStateList fillColor,
                           ColorStateList textColor,
                           ColorStateList strokeColor,
                           int strokeWidth,
                           ShapeAppearanceModel shapeAppearance,
                           Rect insets) {
    // Each negative side makes Preconditions throw, so a bad Rect fails here rather than when
    // drawing.
    Preconditions.checkArgumentNonnegative(insets.left);
    Preconditions.checkArgumentNonnegative(insets.top);
    Preconditions.checkArgumentNonnegative(insets.right);
    Preconditions.checkArgumentNonnegative(insets.bottom);
    this.insets = insets;

    this.textColor = textColor;
    this.fillColor = fillColor;

    this.strokeColor = strokeColor;
    this.strokeWidth = strokeWidth;

    this.shapeAppearance = shapeAppearance;
  }

  /**
   * A styleId of 0 is rejected up front because it names no style. Any attribute the style leaves
   * unset falls back to 0 for dimensions and resource ids.
   */
  public static CalendarItemStyle create(Context context, int styleId) {
    Preconditions.checkArgument(styleId != 0, "Cannot create a CalendarItemStyle with a styleResId of 0");
    final TypedArray calendarItemStyle = context.obtainStyledAttributes(
        styleId,
        R.styleable.MaterialCalendarItem
    );

    // getDimensionPixelOffset truncates to whole pixels, while the stroke width below uses
    // getDimensionPixelSize, which rounds instead.
    int insetLeft =
        calendarItemStyle.getDimensionPixelOffset(
            R.styleable.MaterialCalendarItem_android_insetLeft,
            0
        );

    int insetTop =
        calendarItemStyle.getDimensionPixelOffset(
            R.styleable.MaterialCalendarItem_android_insetTop,
            0
        );

    int insetRight =
        calendarItemStyle.getDimensionPixelOffset(
            R.styleable.MaterialCalendarItem_android_insetRight,
            0
        );

    int insetBottom =
        calendarItemStyle.getDimensionPixelOffset(
            R.styleable.MaterialCalendarItem_android_insetBottom,
            0
        );
    Rect insets = new Rect(insetLeft, insetTop, insetRight, insetBottom);

    ColorStateList itemFillColor =
        MaterialResources.getColorStateList(
            context,
            calendarItemStyle,
            R.styleable.MaterialCalendarItem_itemFillColor
        );

    ColorStateList itemTextColor =
        MaterialResources.getColorStateList(
            context,
            calendarItemStyle,
            R.styleable.MaterialCalendarItem_itemTextColor
        );

    ColorStateList itemStrokeColor =
        MaterialResources.getColorStateList(
            context,
            calendarItemStyle,
            R.styleable.MaterialCalendarItem_itemStrokeColor
        );

    int itemStrokeWidth =
        calendarItemStyle
            .getDimensionPixelSize(
                R.styleable.MaterialCalendarItem_itemStrokeWidth,
                0
            );

    // The base shape id and the overlay id are combined by the builder; either may be 0 when the
    // style omits it.
    ShapeAppearanceModel itemShapeAppearanceModel =
        ShapeAppearanceModel.builder(
            context,
            calendarItemStyle.getResourceId(
                R.styleable.MaterialCalendarItem_itemShapeAppearance,
                0
            ),
            calendarItemStyle.getResourceId(
                R.styleable.MaterialCalendarItem_itemShapeAppearanceOverlay,
                0
            )
        )
            .build();

    // Recycling must come after the last read from calendarItemStyle, because the array may not be
    // used once it is returned.
    calendarItemStyle.recycle();
    return new CalendarItemStyle(itemFillColor,
        itemTextColor,
        itemStrokeColor,
        itemStrokeWidth,
        itemShapeAppearanceModel,
        insets);
  }

  public int getBottomInset() {
    return insets.bottom;
  }

  public int getTopInset() {
    return insets.top;
  }

  /**
   * Uses only the style's own colors by passing null for both overrides.
   */
  public void apply(TextView calendarCell) {
    applyTo(calendarCell, null, null);
  }

  /**
   * A null backgroundColor or textColor falls back to this style's fillColor or textColor.
   */
  public void applyTo(
      TextView calendarCell, ColorStateList backgroundColor, ColorStateList textColor) {

    MaterialShapeDrawable cellBackground = new MaterialShapeDrawable();
    // Gets the same shape as the fill and is passed as the RippleDrawable mask, so the ripple
    // follows the cell shape.
    MaterialShapeDrawable ripple = new MaterialShapeDrawable();

    cellBackground.setShapeAppearanceModel(shapeAppearance);
    ripple.setShapeAppearanceModel(shapeAppearance);

    cellBackground.setFillColor(backgroundColor == null ? fillColor : backgroundColor);
    cellBackground.setStroke(strokeWidth, strokeColor);

    calendarCell.setTextColor(textColor == null ? this.textColor : textColor);

    // The ripple tint always comes from the style's textColor at alpha 30 of 255, even when a
    // textColor override is given.
    RippleDrawable itemDrawable =
        new RippleDrawable(
            this.textColor.withAlpha(30),
            cellBackground,
            ripple);

    // Each side is drawn inset by its margin. For example, a 48-pixel-wide cell with left and
    // right insets of 4 shows a 40-pixel-wide background.
    ViewCompat.setBackground(
        calendarCell,
        new InsetDrawable(
            itemDrawable,
            insets.left,
            insets.top,
            insets.right,
            insets.bottom));
  }
}
