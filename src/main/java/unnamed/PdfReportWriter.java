/*
 * Renders a sensor report as an A4 PDF with Android's PdfDocument and writes it under a temp
 * folder inside the given files directory. buildPdf draws, top to bottom, a header with the device
 * id, name, period and optional addresses, then a summary block for each non-empty temperature
 * channel plus optional humidity and pressure blocks, then a time-stamped table of merged
 * readings; pressure moves to its own table when there are more than four blocks. Every piece of
 * text goes through drawText, which fills defaulted arguments from a bit mask, and then
 * drawLayout, which lays the text out with StaticLayout at a given top-left point. Position is
 * kept as a base y plus an 18-point line counter in Kotlin Ref holders, so startNewPage can finish
 * the page, open the next one with its footer, and reset both. Each started page must be finished
 * before the document is written and closed.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.util.Size;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;
import pl.draterel.store_logger.R;

/**
 * The paints below are shared by every drawing call on an instance, and drawLayout may change a
 * paint's text size for the length of one call.
 */
public final class PdfReportWriter {
    public final int pageWidth = 595;   // A4 @ 72dpi
    /**
     * Together with pageWidth this sets the size of every page built by startPage. buildPdf also
     * breaks pages against it, once a row would fall below pageHeight - 50 = 792.
     */
    public final int pageHeight = 842;
    /**
     * The 8-point paint is used for the footer line and the page number. Being above 7, it never
     * takes drawLayout's scaled-canvas path.
     */
    public final TextPaint smallPaint = new TextPaint();
    public final TextPaint smallBoldPaint = new TextPaint();
    /**
     * Used at 13 points for values in the right-hand column and for table cells; boldPaint, at the
     * same size, is used for labels and column headers.
     */
    public final TextPaint regularPaint = new TextPaint();
    public final TextPaint boldPaint = new TextPaint();
    /**
     * Used to draw the black horizontal rules, 2 units thick, across the header, from x 20 to
     * pageWidth - 20.
     */
    public final Paint linePaint = new Paint();
    {
        // An instance initializer, so the sizes and typefaces are set before any method can draw
        // with these paints.
        regularPaint.setTextSize(13);
        boldPaint.setTextSize(13);
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        smallPaint.setTextSize(8);
        smallBoldPaint.setTextSize(8);
        smallBoldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        linePaint.setStrokeWidth(2.0f);
        linePaint.setARGB(255,0,0,0);
    }

    /**
     * Draws the app name and a site text at the bottom-left, plus a centred page number. startY is
     * the top of the text, so canvas height - 12 - 8 puts the top of the 8-point line at 822 on an
     * A4 page, leaving it about 12 points above the bottom edge. Mask 0x1fe0 sets every optional
     * drawText argument from start to border to its default. Width is passed as 0, so the layout
     * is made as wide as the measured text.
     */
    public final void drawFooter(@NonNull Context context, @NonNull Canvas canvas, int pageNumber) {
        drawText(
                this,
                canvas,
                context.getString(R.string.app_name) + " www.vendor.example",
                smallPaint,
                0, 12f, canvas.getHeight() - 12f - smallPaint.getTextSize(),
                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe0, null
        );

        // buildPdf passes the page number from the page's PageInfo, which starts at 1, so the
        // number is drawn on every page. A caller passing 0 or less gets only the name line.
        if (pageNumber > 0) {
            float textWidth = smallPaint.measureText(String.valueOf(pageNumber));
            // getWidth() / 2 is an integer division: on a 595-wide canvas it gives 297. A number
            // measuring 10 points wide then starts at 297 - 5 = 292.
            float x = (canvas.getWidth() / 2) - textWidth/2.f;
            drawText(
                    this,
                    canvas,
                    String.valueOf(pageNumber),
                    smallPaint,
                    0, x, canvas.getHeight() - 12f - smallPaint.getTextSize(),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe0, null
            );
        }
    }

    /**
     * Must be called once for each page returned by startPage, before another page is started or
     * the document is written.
     */
    public final void finishPage(PdfDocument document, PdfDocument.Page page) {
        document.finishPage(page);
    }

    /**
     * Creates a 595 x 842 page that carries the given page number. The page number is what
     * drawFooter later reads back through getInfo().
     */
    public final PdfDocument.Page startPage(PdfDocument document, int pageNumber) {
        PdfDocument.PageInfo pageInfo =
                new PdfDocument.PageInfo.Builder(this.pageWidth, this.pageHeight, pageNumber).create();
        return document.startPage(pageInfo);
    }

    /**
     * Lays out text[start, end) with a StaticLayout and draws it with its top-left corner at
     * (startX, startY). For right-to-left text, startX is measured from the right edge instead.
     * Returns the layout's width and height. In the small-font path, these are in the enlarged
     * units, so 1000 times the drawn size.
     */
    public final Size drawLayout(@NonNull Canvas c,
                            CharSequence text,
                            TextPaint textPaint,
                            int width,
                            float startX,
                            float startY,
                            int start,
                            int end,
                            Layout.Alignment alignment,
                            TextDirectionHeuristic textDir,
                            float spacingMult,
                            float spacingAdd,
                            float centerInHeight,
                            boolean border) {

        // The size is saved so the scaled path can put it back on the shared paint before
        // returning.
        final float oldTextSize = textPaint.getTextSize();
        boolean rollbackFontSize = false;
        // Stays 1 except in the scaled path, where it multiplies the layout width to match the
        // enlarged text size.
        float addWidth = 1.f;
        // Very small fonts are drawn scaled up on a scaled-down canvas
        if ((textPaint.getTextSize() < 7f) && ((textDir == TextDirectionHeuristics.LTR))) {
            // This save is undone by the plain restore near the end of the method. The
            // save/restore pairs in between are matched by restoreToCount, so this one stays on
            // top of the stack.
            c.save();
            c.translate(startX, startY);
            c.scale(0.001f, 0.001f);
            // Example: a 6-point paint is set to 6000, and the 0.001 canvas scale draws it back at
            // 6 points.
            addWidth = 1000.f;
            textPaint.setTextSize(oldTextSize * addWidth);

            rollbackFontSize = true;
        }

        // A width of 0 asks for a single-line layout sized to the text. For example, text
        // measuring 40.6 gives (int) 40.6 + 2 = 42. The extra 2 leaves a small margin so rounding
        // down does not wrap the last glyph.
        if (width == 0) {
            int max_len = (int) textPaint.measureText(text.toString()) + 2;
            width = (int) ((float) max_len * addWidth);
        } else
            width = (int) ((float) width * addWidth);

        // Android's setLineSpacing takes the added spacing first and the multiplier second, which
        // is why the two arguments appear swapped here. drawText defaults them to 0 and 1.
        @NonNull StaticLayout staticLayout = StaticLayout.Builder.obtain(text, start, end, textPaint, width)
                .setAlignment(alignment)
                .setTextDirection(textDir)
                .setLineSpacing(spacingAdd, spacingMult)
                .build();
        // Taken before any shift, so callers can use the returned height to advance by whole text
        // blocks.
        Size size = new Size(staticLayout.getWidth(), staticLayout.getHeight());

        // Vertically centres the text in a box of the given height: a 40-high box and a 16-high
        // layout move startY down by 12. At 0, the default, the text is drawn at startY.
        if (centerInHeight != 0f) {
            startY += (centerInHeight - size.getHeight()) / 2;
        }
        // Outlines the layout's bounds in opaque red before the text is drawn, with the same
        // startX and startY as the text, so it can be used to check placement.
        if (border) {
            Paint borderPaint = new Paint();
            borderPaint.setARGB(255,255,0,0);
            c.drawRect(new Rect((int) startX, (int) startY,
                    (int) (startX + size.getWidth()), (int) (startY + size.getHeight())), borderPaint);
        }
        // The canvas is saved to a checkpoint and restored by count in finally, so a failing draw
        // still leaves the translation undone for the next call on the same canvas.
        if (Objects.equals(textDir, TextDirectionHeuristics.LTR)) {
            int checkpoint = c.save();
            c.translate(startX, startY);
            try {
                staticLayout.draw(c);
            } finally {
                c.restoreToCount(checkpoint);
            }
        } else {
            // Mirrors the x position for other directions. On a 595-wide canvas, startX 30 with a
            // 100-wide layout starts at 595 - 30 - 100 = 465, so the block ends 30 from the right
            // edge.
            float newStart = c.getWidth() - startX - size.getWidth();
            int checkpoint = c.save();
            c.translate(newStart, startY);
            try {
                staticLayout.draw(c);
            } finally {
                c.restoreToCount(checkpoint);
            }
        }

        // Runs only when the scaled path saved the canvas. It pops that save and puts back the
        // paint's original size, which later calls that share the paint rely on.
        if (rollbackFontSize) {
            c.restore();
            textPaint.setTextSize(oldTextSize);
        }
        return size;
    }

    /**
     * Builds the report under filesDir/temp and returns that file. null comes back when the temp
     * directory cannot be created or the document cannot be built or written. Period bounds and
     * reading times are in seconds.
     */
    @SuppressLint("DefaultLocale")
    public final File buildPdf(@NonNull Context context,
                       @NonNull SensorDatabase dataDBHelper,
                       @NonNull File filesDir,
                       FileReport fileReport,
                       @NonNull DeviceReport report,
                       @NonNull String reportName,
                       int queryPeriodBegin,
                       int queryPeriodEnd,
                       TrackAddress addressStart,
                       TrackAddress addressEnd,
                       boolean reportHumidity,
                       @NonNull List<SensorRecord> temperatureData,
                       @NonNull List<SensorRecord> temperatureExt1Data,
                       @NonNull List<SensorRecord> temperatureExt2Data,
                       List<SensorRecord> humidityData,
                       @NonNull List<SensorRecord> pressureData,
                       boolean waitForMail) {

        // Both formats use the device's default locale and time zone. The file-name pattern uses
        // underscores between time fields, which keeps colons out of the file name.
        SimpleDateFormat dateFormatPdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dateFormatFile = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());

        String fileName;
        // With waitForMail the name depends only on report.name, so building the same device's
        // report again overwrites the same file. Otherwise the period start and end are part of
        // the name. The bounds are seconds, and multiplying by 1000L turns them into long
        // milliseconds without int overflow.
        if (waitForMail) {
            fileName = "raport_" + report.name + ".pdf";
        } else {
            fileName = "raport_" + report.name + "_" +
                    dateFormatFile.format(new Date(queryPeriodBegin * 1000L)) + "-" +
                    dateFormatFile.format(new Date(queryPeriodEnd * 1000L)) + ".pdf";
        }
        // mkdir creates only this one level, so filesDir itself must already exist, or null comes
        // back.
        File reportDir = new File(filesDir, "temp");
        if (!reportDir.exists()) {
            if (!reportDir.mkdir()) {
                return null;
            }
        }
        // Builds the same path as reportDir plus fileName, written out as a string.
        String fullFileName = filesDir + "/temp/" + fileName;
        File reportTemp = new File(fullFileName);

        // The document is closed on both the success path and the exception path below, so its
        // resources are released either way.
        PdfDocument document = new PdfDocument();
        // A Kotlin Ref holder lets startNewPage replace the current page and have the change seen
        // here. The catch block reads it to finish a page that is still open.
        Ref.ObjectRef<PdfDocument.Page> currentPage = new Ref.ObjectRef<>();
        try {

            int channelsCount;
            // Starts at 1 and is incremented before each new page, so pages are numbered 1, 2, 3
            // in order.
            Ref.IntRef pageNumber = new Ref.IntRef();
            pageNumber.element = 1;
            // Base y in points for the current section: 34 on a fresh page, then moved down below
            // the header. Each text row is placed at y + lineNumber * 18.
            Ref.FloatRef y = new Ref.FloatRef();
            y.element = 34;
            // Line counter within the current section. It starts at 0, and each prefix increment
            // moves one 18-point row down.
            Ref.IntRef lineNumber = new Ref.IntRef();

            // Despite its name, this holds a horizontal position: each table column starts at
            // yOffset + 30, beginning at 130 and stepping by 112.
            int yOffset = 0;
            int column;

            // The first page is started and given its footer before anything else is drawn, so the
            // footer is present even if drawing fails later.
            currentPage.element = startPage(document, pageNumber.element);
            drawFooter(context, currentPage.element.getCanvas(), currentPage.element.getInfo().getPageNumber());
            // A top rule at y 20, just above the first header row at 34.
            currentPage.element.getCanvas().drawLine(20, 20, pageWidth - 20, 20, linePaint);

            // Header labels go at x 30 and their values at x 240. The first label uses row 0
            // without an increment, so it sits at y 34.
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    context.getString(R.string.sensor_number),
                    boldPaint,
                    0, 30, y.element + (float) (lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    context.getString(R.string.sensor_name),
                    boldPaint,
                    0, 30, y.element + (float) (++lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    context.getString(R.string.beginning),
                    boldPaint,
                    0, 30, y.element + (float) (++lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            // This condition is repeated for the value rows below. Keeping the two in step is what
            // keeps each value on its label's row.
            if (TrackAddressKt.hasAddress(addressStart)) {
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.address_start).replace(":", ""),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
            }
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    context.getString(R.string.end),
                    boldPaint,
                    0, 30, y.element + (float) (++lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            if (TrackAddressKt.hasAddress(addressEnd)) {
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.address_stop).replace(":", ""),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
            }
            // Rewinds the counter so the values column is drawn on the same rows as the labels it
            // just wrote.
            lineNumber.element = 0;
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    String.valueOf(report.getNormalizedId()),
                    regularPaint,
                    0, 240f, y.element + (float) (lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    report.name,
                    regularPaint,
                    0, 240f, y.element + (float) (++lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    dateFormatPdf.format(new Date(queryPeriodBegin * 1000L)),
                    regularPaint,
                    0, 240f, y.element + (float) (++lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            // The second null check and the empty-string fallback make sure drawText never gets a
            // null text, even if hasAddress passed.
            if (TrackAddressKt.hasAddress(addressStart)) {
                String address = addressStart != null ? addressStart.address() : null;
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        address != null ? address : "",
                        regularPaint,
                        0, 240f, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
            }
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    dateFormatPdf.format(new Date(queryPeriodEnd * 1000L)),
                    regularPaint,
                    0, 240f, y.element + (float) (++lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );
            if (TrackAddressKt.hasAddress(addressEnd)) {
                String address = addressEnd != null ? addressEnd.address() : null;
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        address != null ? address : "",
                        regularPaint,
                        0, 240f, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
            }

            // The rule goes two rows below the last header row. For example, with no addresses the
            // counter ends at 3, so the rule lies at 34 + 5 * 18 = 124.
            currentPage.element.getCanvas().drawLine(20, y.element + (float) ((lineNumber.element + 2) * 18),
                    pageWidth - 20, y.element + (float) ((lineNumber.element + 2) * 18),linePaint);

            // The summary blocks are measured from the header rule; in the example above, y
            // becomes 124.
            y.element += (float) ((lineNumber.element + 2) * 18);

            // Counts summary blocks drawn, up to five: three temperature channels, humidity and
            // pressure. The counts decide page breaks and whether pressure goes in the main table.
            lineNumber.element = 0;
            channelsCount = 0;

            // The list position, not the count of non-empty channels, selects the alarm limits
            // below. So a channel keeps its own limits even when an earlier one is empty.
            List<List<SensorRecord>> channelsLists = Arrays.asList(temperatureData, temperatureExt1Data, temperatureExt2Data);
            for (int channelIndex = 0; channelIndex < channelsLists.size(); channelIndex++) {

                List<SensorRecord> channel = channelsLists.get(channelIndex);

                // Skipping empty channels means channel.get(0) below always has an element, and no
                // block is drawn for an empty channel.
                if (channel.isEmpty()) {
                    continue;
                }

                channelsCount++;

                // The base row of this block: labels are drawn at base + 1 through base + 7, and
                // the value rows are computed from this base.
                int linesBeforePdf = lineNumber.element;

                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.limit_bottom_alarm),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.limit_top_alarm),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.total_time_temp_alarm),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.min_temp),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.max_temp),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.avg_temp),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.mkt_temp),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // The estimate is computed from the same records as min, max and average. It is
                // shown in the seventh row under the mkt_temp label.
                double m = BeaconUtils.INSTANCE.calculateTemperatureEstimate(channel);

                // Raw values are tenths of a unit: 215 becomes 21.5. min and max start from the
                // first record, so no sentinel is needed for a non-empty list.
                float min = (float) channel.get(0).value / 10f;
                float max = min;
                double sum = 0.0;
                for (SensorRecord record : channel) {
                    float value = (float) record.value / 10f;
                    min = Math.min(min, value);
                    max = Math.max(max, value);
                    // The sum is done in double from the raw integers, so long channels do not
                    // lose precision. For example, 215, 220 and 230 sum to 66.5, giving an average
                    // of 22.1666…, which prints as 22.2.
                    sum += (double) record.value / 10.0;
                }
                float avg = (float) (sum / channel.size());

                // If the smallest reading equals Float.MAX_VALUE, the estimate becomes
                // Double.MAX_VALUE. The row below then prints the no_data string instead of a
                // number.
                if (min == Float.MAX_VALUE) {
                    m = Double.MAX_VALUE;
                }

                // Each case writes the low limit, the high limit and the time out of that range to
                // rows base + 1 to base + 3. It then moves the base by 3, so min, max, average and
                // estimate land on rows 4 to 7, under their labels.
                switch (channelIndex) {
                    case 0:
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(),
                                        "%.1f°C", report.alarmTemperatureLow1),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 1) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(),
                                        "%.1f°C", report.alarmTemperatureHigh1),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 2) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                AppUtils.formatDuration(BeaconUtils.INSTANCE.timeOutOfRange(channel, report.alarmTemperatureLow1, report.alarmTemperatureHigh1)),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 3) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        linesBeforePdf += 3;
                        break;
                    case 1:
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(),
                                        "%.1f°C", report.alarmTemperatureLow2),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 1) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(),
                                        "%.1f°C", report.alarmTemperatureHigh2),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 2) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                AppUtils.formatDuration(BeaconUtils.INSTANCE.timeOutOfRange(channel, report.alarmTemperatureLow2, report.alarmTemperatureHigh2)),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 3) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        linesBeforePdf += 3;
                        break;
                    case 2:
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(),
                                        "%.1f°C", report.alarmTemperatureLow3),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 1) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(),
                                        "%.1f°C", report.alarmTemperatureHigh3),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 2) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                AppUtils.formatDuration(BeaconUtils.INSTANCE.timeOutOfRange(channel, report.alarmTemperatureLow3, report.alarmTemperatureHigh3)),
                                regularPaint,
                                0, 240f, y.element + (float) ((linesBeforePdf + 3) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        linesBeforePdf += 3;
                        break;
                }

                // All values are shown with one decimal in the default locale. A value equal to
                // Float.MAX_VALUE prints the no_data string instead.
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        min == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f°C", min),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePdf + 1) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        max == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f°C", max),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePdf + 2) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        avg == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f°C", avg),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePdf + 3) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        m == Double.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f°C", m),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePdf + 4) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // Adds one blank row. With the seven drawn rows, each temperature block takes
                // eight rows, or 144 points.
                lineNumber.element++;
            }

            // Whether this block appears depends on the report flag, not on humidityData being empty.
            // Min, max and average come from the database with type 3 over the query period. Time
            // in range comes from humidityData.
            if (reportHumidity) {

                // Humidity values are placed relative to this base, on rows base + 1 to base + 6,
                // matching the six labels drawn just after.
                int linesBeforeHumidity = lineNumber.element;
                channelsCount++;

                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.limit_bottom_alarm_hum),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.limit_top_alarm_hum),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.total_time_temp_alarm_hum),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.min_hum),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.max_hum),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.avg_hum),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // Stats are read for the report name, the device and type 3, over the same period
                // in seconds as the readings.
                float minHum = dataDBHelper.getMinValue(reportName, report.deviceId, 3, queryPeriodBegin, queryPeriodEnd);
                float maxHum = dataDBHelper.getMaxValue(reportName, report.deviceId, 3, queryPeriodBegin, queryPeriodEnd);
                float avgHum = dataDBHelper.getAverage(reportName, report.deviceId, 3, queryPeriodBegin, queryPeriodEnd);

                // A Float.MAX_VALUE minimum means no data. The average is forced to the same value
                // so its row also prints the no_data string, whatever the database returned for
                // it.
                if (minHum == Float.MAX_VALUE) {
                    avgHum = Float.MAX_VALUE;
                }

                // Humidity limits and stats use a literal percent sign, written as %% in the
                // format string.
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        String.format(Locale.getDefault(),
                                "%.1f%%", report.alarmHumidityLow),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforeHumidity + 1) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        String.format(Locale.getDefault(),
                                "%.1f%%", report.alarmHumidityHigh),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforeHumidity + 2) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        AppUtils.formatDuration(BeaconUtils.INSTANCE.timeOutOfRange(humidityData, report.alarmHumidityLow, report.alarmHumidityHigh)),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforeHumidity + 3) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        minHum == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f%%", minHum),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforeHumidity + 4) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        maxHum == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f%%", maxHum),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforeHumidity + 5) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        avgHum == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f%%", avgHum),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforeHumidity + 6) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // Six rows plus two blank rows, so the humidity block is also eight rows high,
                // like a temperature block.
                lineNumber.element += 2;
            }

            // After four blocks the counter is 32, so a pressure block would start at y + 33 * 18,
            // between 718 and 754 depending on the header. Its last row would reach 808 to 844,
            // into the footer at 822, so the block moves to a fresh page.
            if (channelsCount >= 4 && !pressureData.isEmpty()) {
                startNewPage(this, document, currentPage, pageNumber, context, y, lineNumber);
            }

            // Pressure stats are computed here from pressureData itself in tenths, the same way as
            // temperature, rather than from the database.
            if (!pressureData.isEmpty()) {

                channelsCount++;

                int linesBeforePressure = lineNumber.element;

                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.limit_bottom_alarm_pressure),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.limit_top_alarm_pressure),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.total_time_temp_alarm_pressure),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.min_pressure),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.max_pressure),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.avg_pressure),
                        boldPaint,
                        0, 30, y.element + (float) (++lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // The list is known to be non-empty here, so get(0) gives a real starting point
                // for min and max.
                float minPressure = (float) pressureData.get(0).value / 10f;
                float maxPressure = minPressure;
                double sum = 0.0;
                for (SensorRecord record : pressureData) {
                    float value = (float) record.value / 10f;
                    minPressure = Math.min(minPressure, value);
                    maxPressure = Math.max(maxPressure, value);
                    sum += (double) record.value / 10.0;
                }
                // Same rounding as temperature: raw 10132 and 10140 give an average of 1013.6 hPa.
                float avgPressure = (float) (sum / pressureData.size());

                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        String.format(
                                Locale.getDefault(),
                                "%.1f hPa", report.alarmPressureLow
                        ),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePressure + 1) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        String.format(
                                Locale.getDefault(),
                                "%.1f hPa", report.alarmPressureHigh
                        ),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePressure + 2) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        AppUtils.formatDuration(BeaconUtils.INSTANCE.timeOutOfRange(pressureData, report.alarmPressureLow, report.alarmPressureHigh)),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePressure + 3) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        minPressure == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f hPa", minPressure),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePressure + 4) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        maxPressure == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f hPa", maxPressure),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePressure + 5) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        avgPressure == Float.MAX_VALUE ? context.getString(R.string.no_data) : String.format(Locale.getDefault(),
                                "%.1f hPa", avgPressure),
                        regularPaint,
                        0, 240f, y.element + (float) ((linesBeforePressure + 6) * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // One blank row after the six pressure rows, so this block is seven rows high.
                lineNumber.element++;
            }

            // With exactly four blocks the page holds no room for the table, so it starts on a new
            // page. With five, pressure was already moved to a new page and the table follows it.
            // With fewer, a two-row gap is left.
            if (channelsCount == 4) {
                startNewPage(this, document, currentPage, pageNumber, context, y, lineNumber);
            } else {
                lineNumber.element += 2;
            }

            // With more than four channels, pressure gets its own table below the main one
            List<List<SensorRecord>> channels;
            // Columns start at x 160 and step by 112, giving 160, 272, 384 and 496. A fifth column
            // would start at 608, past the 595-wide page. So with more than four blocks, pressure
            // is left out of this list and gets its own table after the main one. A null humidityData
            // becomes an empty list so the isEmpty checks below still apply.
            if (channelsCount <= 4) {
                channels = Arrays.asList(temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData == null ? Collections.<SensorRecord>emptyList() : humidityData, pressureData);
            } else {
                channels = Arrays.asList(temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData == null ? Collections.<SensorRecord>emptyList() : humidityData);
            }

            // The Date header uses the current row without an increment, so the column headers
            // share this row.
            drawText(
                    this,
                    currentPage.element.getCanvas(),
                    context.getString(R.string.date),
                    boldPaint,
                    0, 30, y.element + (float) (lineNumber.element * 18),
                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
            );

            // The header x positions must match the data cells below: both start at 130 and add
            // 112 only for non-empty channels.
            yOffset = 130;
            for (List<SensorRecord> channel : channels) {
                if (!channel.isEmpty()) {
                    // A column's header is chosen by the inputType of its first record. Types 5, 6
                    // and 1 are treated as temperature, 3 as humidity and 4 as pressure.
                    SensorRecord first = CollectionsKt.firstOrNull(channel);
                    Integer type = first != null ? first.inputType : null;
                    if (type != null && ((type == 5) || (type == 6) || (type == 1))) {
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                context.getString(R.string.temperature),
                                boldPaint,
                                0, yOffset + 30f, y.element + (float) (lineNumber.element * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        // Only known types move to the next column. A non-empty channel of any
                        // other type gets no header, and the following header takes its place.
                        yOffset += 112;
                    } else if (type != null && type == 3) {
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                context.getString(R.string.humidity),
                                boldPaint,
                                0, yOffset + 30f, y.element + (float) (lineNumber.element * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        yOffset += 112;
                    } else if (type != null && type == 4) {
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                context.getString(R.string.pressure2),
                                boldPaint,
                                0, yOffset + 30f, y.element + (float) (lineNumber.element * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                        yOffset += 112;
                    }
                }
            }

            // Moves past the header row so the first data row starts on the next line.
            lineNumber.element++;

            // Takes all five lists, including pressure, even when channels holds only four. Each
            // map entry is one timestamp in seconds with one value per channel.
            Map<Integer, List<Float>> merged = BeaconUtils.INSTANCE.mergeChannelReadings(
                    temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData, pressureData);

            // Rows come out in the map's own iteration order, and each entry produces one table
            // row.
            for (Map.Entry<Integer, List<Float>> entry : merged.entrySet()) {

                int time = entry.getKey();
                List<Float> values = entry.getValue();

                // The timestamp is in seconds and is formatted like the header dates.
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        dateFormatPdf.format(new Date(time * 1000L)),
                        regularPaint,
                        0, 30, y.element + (float) (lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );

                // Both counters reset per row, so each row walks the channels from the first
                // column again.
                column = 0;
                yOffset = 130;

                for (Float value : values) {
                    // getOrNull returns null past the end of channels. So when the list holds four
                    // channels, the fifth (pressure) value is skipped here and printed in the
                    // pressure table instead.
                    List<SensorRecord> channel = CollectionsKt.getOrNull(channels, column++);
                    if (channel == null || channel.isEmpty()) {
                        continue;
                    }

                    // A null means this channel has no reading at this timestamp; a dash keeps the
                    // cell visibly filled.
                    if (value == null) {
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                "-",
                                regularPaint,
                                0, yOffset + 30f, y.element + (float) ((lineNumber.element) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                    } else {
                        drawText(
                                this,
                                currentPage.element.getCanvas(),
                                String.format(Locale.getDefault(), "%.1f", value),
                                regularPaint,
                                0, yOffset + 30f, y.element + (float) ((lineNumber.element) * 18),
                                0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                        );
                    }
                    // Advanced only for drawn cells, since empty channels continue before this
                    // line. This keeps values under the headers drawn above.
                    yOffset += 112;
                }

                // Moves to the next row after every timestamp, whether or not any cell was drawn
                // in it.
                lineNumber.element++;

                // The check runs after each row. On a fresh page, y is 34 and the break comes when
                // the counter reaches 43, since 34 + 43 * 18 = 808 > 792 while 34 + 42 * 18 = 790.
                // startNewPage redraws the footer only, so rows continue without a header row.
                if (y.element + (float) (lineNumber.element * 18) > pageHeight - 50) {
                    startNewPage(this, document, currentPage, pageNumber, context, y, lineNumber);
                }
            }

            // This count is only above four when pressure was kept out of channels, so this table
            // is the only place its readings are listed.
            if (channelsCount > 4) {
                // Leaves one blank row between the main table and the pressure table.
                lineNumber.element++;
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.date),
                        boldPaint,
                        0, 30, y.element + (float) (lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                drawText(
                        this,
                        currentPage.element.getCanvas(),
                        context.getString(R.string.pressure2),
                        boldPaint,
                        0, 130 + 30f, y.element + (float) (lineNumber.element * 18),
                        0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                );
                // Moves to the first data row below the Date and pressure headers.
                lineNumber.element++;

                // Reuses merged for pressure alone: each entry holds one timestamp and its
                // pressure values.
                merged = BeaconUtils.INSTANCE.singleChannelReadings(pressureData);

                for (Map.Entry<Integer, List<Float>> entry : merged.entrySet()) {

                    int time = entry.getKey();
                    List<Float> values = entry.getValue();

                    drawText(
                            this,
                            currentPage.element.getCanvas(),
                            dateFormatPdf.format(new Date(time * 1000L)),
                            regularPaint,
                            0, 30, y.element + (float) (lineNumber.element * 18),
                            0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                    );

                    column = 0;
                    yOffset = 130;

                    // Cells start at x 160 like the main table. Each value's column is looked up
                    // by position in the same channels list, and an empty list at that position
                    // skips the cell.
                    for (Float value : values) {
                        List<SensorRecord> channel = CollectionsKt.getOrNull(channels, column++);
                        if (channel == null || channel.isEmpty()) {
                            continue;
                        }

                        if (value == null) {
                            drawText(
                                    this,
                                    currentPage.element.getCanvas(),
                                    "-",
                                    regularPaint,
                                    0, yOffset + 30f, y.element + (float) ((lineNumber.element) * 18),
                                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                            );
                        } else {
                            drawText(
                                    this,
                                    currentPage.element.getCanvas(),
                                    String.format(Locale.getDefault(), "%.1f", value),
                                    regularPaint,
                                    0, yOffset + 30f, y.element + (float) ((lineNumber.element) * 18),
                                    0, 0, null, null, 0f, 0f, 0f, false, 0x1fe4, null
                            );
                        }
                        yOffset += 112;
                    }

                    // Each row advances the counter and checks the same 792 limit as the main
                    // table, breaking the page when needed.
                    lineNumber.element++;

                    if (y.element + (float) (lineNumber.element * 18) > pageHeight - 50) {
                        startNewPage(this, document, currentPage, pageNumber, context, y, lineNumber);
                    }
                }
            }

            // Closes the last open page. PdfDocument needs every started page finished before
            // writeTo.
            finishPage(document, currentPage.element);
            // try-with-resources closes the stream even if writeTo throws. The exception then
            // reaches the catch below, which returns null.
            try (FileOutputStream out = new FileOutputStream(reportTemp)) {
                document.writeTo(out);
            }
            // The document is closed only after writing succeeded; the file on disk is what is
            // returned.
            document.close();
            return reportTemp;

        } catch (Exception e) {
            // Any failure, in drawing, in the database calls or in writing, ends here, and null is
            // returned.
            e.printStackTrace();
            try {
                // The page is finished only if one was started. If it had already been finished,
                // for example when writing failed, the resulting IllegalStateException is ignored
                // so that close still runs.
                if (currentPage.element != null) {
                    document.finishPage(currentPage.element);
                }
            } catch (IllegalStateException ignored) {
            }
            document.close();
            return null;
        }
    }

    /**
     * Finishes the current page and opens the next one, numbered one higher and with its footer
     * already drawn. It then resets y to 34 and the counter to 0. The page, number, y and counter
     * all live in shared Ref holders, so the caller sees every change.
     */
    public static final void startNewPage(
            PdfReportWriter writer,
            PdfDocument document,
            Ref.ObjectRef<PdfDocument.Page> currentPage,
            Ref.IntRef pageNumber,
            Context context,
            Ref.FloatRef y,
            Ref.IntRef lineNumber) {

        // The old page must be finished before startPage, since PdfDocument allows only one open
        // page at a time.
        writer.finishPage(document, currentPage.element);
        currentPage.element = writer.startPage(document, ++pageNumber.element);
        writer.drawFooter(context, currentPage.element.getCanvas(), currentPage.element.getInfo().getPageNumber());
        // Matches the starting y of the first page, so rows on each page begin at the same height.
        y.element = 34f;
        lineNumber.element = 0;
    }

    /**
     * Applies a default for waitForMail when bit 65536 of mask is set, then passes every argument
     * on to buildPdf unchanged.
     */
    public static File buildPdfWithDefaults(PdfReportWriter writer, Context context, SensorDatabase dataDBHelper, File filesDir, FileReport fileReport, DeviceReport report, String reportName, int queryPeriodBegin, int queryPeriodEnd, TrackAddress addressStart, TrackAddress addressEnd, boolean reportHumidity, List temperatureData, List temperatureExt1Data, List temperatureExt2Data, List humidityData, List pressureData, boolean waitForMail, int mask, Object marker) {
        // With the bit set, waitForMail becomes false, so the file name includes the report
        // period.
        if ((65536 & mask) != 0) {
            waitForMail = false;
        }
        return writer.buildPdf(context, dataDBHelper, filesDir, fileReport, report, reportName, queryPeriodBegin, queryPeriodEnd, addressStart, addressEnd, reportHumidity, temperatureData, temperatureExt1Data, temperatureExt2Data, humidityData, pressureData, waitForMail);
    }

    /**
     * Fills defaulted arguments before calling drawLayout. Each set bit in mask replaces one
     * argument with a default: 4 sets width to 0, 32 sets start to 0, 64 sets end to the text
     * length, 128 sets normal alignment, 256 sets left-to-right, 512 sets a spacing multiplier of
     * 1, 1024 sets added spacing to 0, 2048 turns off centring, and 4096 turns off the border. The
     * 0x1fe4 used in buildPdf sets all nine bits; the footer's 0x1fe0 leaves out only the width
     * bit.
     */
    public static Size drawText(PdfReportWriter writer,
                                @NonNull Canvas c,
                                CharSequence text,
                                TextPaint textPaint,
                                int width,
                                float startX,
                                float startY,
                                int start,
                                int end,
                                Layout.Alignment alignment,
                                TextDirectionHeuristic textDir,
                                float spacingMult,
                                float spacingAdd,
                                float centerInHeight,
                                boolean border,
                                int mask,
                                Object marker) {
        // Checked first, so a zero width reaches drawLayout and makes it size the layout to the
        // measured text.
        if ((mask & 4) != 0) {
            width = 0;
        }
        if ((mask & 32) != 0) {
            start = 0;
        }
        if ((mask & 64) != 0) {
            end = text.length();
        }
        if ((mask & 128) != 0) {
            alignment = Layout.Alignment.ALIGN_NORMAL;
        }
        if ((mask & 256) != 0) {
            TextDirectionHeuristic LTR = TextDirectionHeuristics.LTR;
            textDir = LTR;
        }
        if ((mask & 512) != 0) {
            spacingMult = 1.0f;
        }
        if ((mask & 1024) != 0) {
            spacingAdd = 0.0f;
        }
        if ((mask & 2048) != 0) {
            centerInHeight = 0.0f;
        }
        if ((mask & 4096) != 0) {
            border = false;
        }
        // startX and startY are never defaulted, so every caller supplies a position. The returned
        // size comes straight from drawLayout.
        return writer.drawLayout(c, text, textPaint, width, startX, startY, start, end, alignment, textDir, spacingMult, spacingAdd, centerInHeight, border);
    }
}
