/*
 * Draws a horizontally scrollable time chart of sensor readings for a list of devices, showing one
 * measurement kind at a time: temperature, humidity or pressure, chosen by drawType.
 * setMultivalues supplies the devices and a sparse map of reading lists keyed by inputType +
 * deviceId * 1000000, and updateValueRanges derives each kind's bounds and grid step from them;
 * setConfig can replace those bounds, and they are reapplied after every recompute. Each frame,
 * drawChart paints the alarm bands, the value axis, the time axis shifted by scrollOffset, and
 * every matching series through drawSeries, which caches its segment coordinates until clearCache.
 * Dragging changes scrollOffset, and onMeasure sets how many pixels one time interval spans.
 */
package pl.draterel.store_logger.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import pl.draterel.store_logger.R;

import unnamed.AppUtils;
import unnamed.DeviceReport;
import unnamed.SensorRecord;

public class LineChartView extends View {

    /**
     * Formats grid-line times, stored in seconds and converted to milliseconds, for the time-axis
     * labels in the device's default locale.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("yy/MM/dd HH:mm", Locale.getDefault());

    public Paint backgroundPaint;
    public Paint alarmPaint;
    public Paint labelPaint;
    public Paint timeLabelPaint;
    public Paint linePaint;
    public Paint gridPaint;

    public final Rect bounds = new Rect();

    /**
     * Maps a grid-line time in seconds to its formatted label, so drawTimeAxis formats each time
     * only once; entries are only ever added.
     */
    public final SparseArray labelCache = new SparseArray();

    /**
     * Pixels reserved left of the plot for value labels; draw recomputes it every frame and adds
     * 20 dp for pressure labels.
     */
    public int leftMargin;

    /**
     * The dimension is cut to an int before scaling, so 40.6 px gives (int)(40 * 0.75) = 30.
     */
    public final int bottomMargin = (int) ((int) getResources().getDimension(R.dimen.graph_x_margin) * 0.75f);// смещение оси времени от низа

    public final int topMargin = (int) AppUtils.dipToPixels(getContext(), 16);// отступ сверху

    public boolean showPoints = false;

    /**
     * Last bounds passed to setConfig, in the same order as getConfig; updateValueRanges reapplies
     * them so they survive new data.
     */
    public int[] savedConfig = null;
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Horizontal pixels that one interval of intervalSeconds takes; set by onMeasure.
     */
    public int pixelsPerInterval;
    public int plotWidth;
    public int plotHeight;

    public final int[] chartColors;

    public final SparseBooleanArray visibility = new SparseBooleanArray();

    public int drawType = Type.TEMP;
    /**
     * Horizontal translation of the plot in pixels; Integer.MAX_VALUE means not yet set, and the
     * first drawChart then uses half the plot width.
     */
    public int scrollOffset = Integer.MAX_VALUE;
    /**
     * Time in Unix seconds that x positions are measured from: the newest reading among visible
     * series, or the current time.
     */
    public int latestTime;
    public int anchorTime;
    public int intervalHours = 1;
    public int intervalSeconds = 3600;
    /**
     * Bounds per Type index, in units of a reading value divided by 10.
     */
    public final int[] maxValues = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    public final int[] minValues = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * Each range is max minus min; each step is a tenth of it, the value between neighbouring grid
     * lines.
     */
    public final float[] valueRanges = {0, 0, 0};
    public final float[] valueSteps = {0, 0, 0};// цена между метками
    /**
     * Index j in this list is also the key in visibility and picks chartColors[j % length].
     */
    public ArrayList seriesList = new ArrayList();
    public SparseArray dataPoints = new SparseArray();
    /**
     * Cached flat segment coordinates per series index; an empty entry means the series has not
     * been laid out yet.
     */
    public float[][] linePoints;

    /**
     * Pixel x and y of every reading per series, used when showPoints is on.
     */
    public float[][][] pointPositions;

    /**
     * Pixel position of each series' first reading; the end arrays hold its last, and both are
     * drawn as dots.
     */
    public int[] startXs;

    public int[] startYs;

    public int[] endXs;

    public int[] endYs;

    public float lastTouchX = -1;

    /**
     * Every constructor loads the colours and margin before initPaints, because chartColors is
     * final and the paints read resources.
     */
    public LineChartView(Context context) {
        super(context);
        chartColors = getResources().getIntArray(R.array.chart_colors);
        leftMargin = (int) getResources().getDimension(R.dimen.graph_x_margin);
        initPaints();
    }

    public LineChartView(Context context, AttributeSet attrs){
        super(context, attrs);
        chartColors = getResources().getIntArray(R.array.chart_colors);
        leftMargin = (int) getResources().getDimension(R.dimen.graph_x_margin);
        initPaints();
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        chartColors = getResources().getIntArray(R.array.chart_colors);
        leftMargin = (int) getResources().getDimension(R.dimen.graph_x_margin);
        initPaints();
    }

    /**
     * Recomputes per-type bounds over visible series, in whole units of value/10 rounded up.
     * Series d in seriesList is looked up in data by its key, so each visible series needs a list
     * under its key.
     */
    public final void updateValueRanges(SparseArray data) {
        // Starts from the current time, and only readings later than it move it forward.
        latestTime = (int) (System.currentTimeMillis() / 1000);

        // Seeding min with MAX_VALUE and max with -MAX_VALUE lets the first reading set both; a
        // type still at MAX_VALUE afterwards had no readings.
        for (int i = 0; i < 3; i++){
            minValues[i] = Integer.MAX_VALUE;
            maxValues[i] = -Integer.MAX_VALUE;
        }

        int dataSize = seriesList.size();

        for(int d = 0; d < dataSize; d++) {

            DeviceReport device = (DeviceReport) seriesList.get(d);

            if (!visibility.get(d, true))
                continue;

            int subtype = device.inputType;

            // Example: device 2, input type 5 gives 2000005. Keys stay distinct only while inputType is
            // below 1,000,000.
            int key = device.inputType + (device).deviceId * 1000000;

            ArrayList<SensorRecord> readings = (ArrayList<SensorRecord>) data.get(key);

            // Only the last element is checked for the newest time, so each list is taken to be in
            // time order.
            int size = readings.size();

            if(size > 0) {
                final SensorRecord lastReading = (SensorRecord) readings.get(size - 1);

                if (latestTime == 0)
                    latestTime = lastReading.timestamp;

                if (latestTime < lastReading.timestamp)
                    latestTime = lastReading.timestamp;
            } else
                latestTime = (int) (System.currentTimeMillis() / 1000);

            for (SensorRecord reading : readings) {

                if(subtype == 3) {
                    // Values are divided by 10 and rounded up: 234 gives 24, and -15 gives
                    // ceil(-1.5) = -1.
                    int humidity = (int) Math.ceil(reading.value / 10f);

                    // Humidity max is capped at 100, so a reading of 1005 still leaves the max at
                    // 100.
                    if (maxValues[Type.HUM] < humidity)
                        maxValues[Type.HUM] = Math.min(100, humidity);

                    if (minValues[Type.HUM] > humidity)
                        minValues[Type.HUM] = humidity;
                }

                if(subtype == 4) {
                    int pressure = (int) Math.ceil((reading.value) / 10f);

                    if (maxValues[Type.PRESS] < pressure)
                        maxValues[Type.PRESS] = pressure;

                    if (minValues[Type.PRESS] > pressure)
                        minValues[Type.PRESS] = pressure;
                }

                // Input types 1, 5 and 6 count as temperature, matching the filters in drawChart.
                if(subtype == 5 || subtype == 6 || subtype == 1) {
                    int temperature = (int) Math.ceil((reading.value) / 10f);

                    if (maxValues[Type.TEMP] < temperature)
                        maxValues[Type.TEMP] = temperature;

                    if (minValues[Type.TEMP] > temperature)
                        minValues[Type.TEMP] = temperature;
                }
            }
        }

        // Fallback bounds for a kind with no visible readings: temperature 20 to 30, humidity 0 to
        // 100, pressure 950 to 1060.
        for (int i = 0; i < 3; i++)
            if (minValues[i] == Integer.MAX_VALUE){
                if (i == Type.TEMP){
                    minValues[i] = 20;
                    maxValues[i] = 30;
                } else if (i == Type.HUM) {
                    minValues[i] = 0;
                    maxValues[i] = 100;
                } else {
                    minValues[i] = 950;
                    maxValues[i] = 1060;
                }
            }

        // Equal bounds would make the range 0 and the y mapping divide by zero, so the max is
        // raised by one.
        for (int i = 0; i < 3; i++)
            if (maxValues[i] == minValues[i])
                maxValues[i] = maxValues[i] + 1;

        // widen each range to a multiple of 10 and compute the step
        for (int i = 0; i < 3; i++) {
            // The first pass changes nothing; later passes lower min on odd counts and raise max
            // on even ones. Example: 21 to 27 (span 6) goes to 20–27, 20–28, 19–28 and 19–29,
            // where the span is 10 and the step is 1.
            int iterator = 0;
            do {
                if (iterator > 0) {
                    if (iterator % 2 == 0)
                        ++maxValues[i];
                    else
                        --minValues[i];
                }
                valueRanges[i] = Math.abs(maxValues[i] - minValues[i]);
                iterator++;

            } while (valueRanges[i] % 10 != 0);

            valueRanges[i] = Math.abs(maxValues[i] - minValues[i]);
            valueSteps[i] = valueRanges[i] / 10f;
        }

        // Saved bounds override the computed ones; setConfig also clears the cache and scrolls to
        // anchorTime.
        if(savedConfig!=null)
            setConfig(savedConfig[0], savedConfig[1], savedConfig[2], savedConfig[3], savedConfig[4], savedConfig[5], savedConfig[6]);
    }

    /**
     * Drops the cached segments so the next drawSeries rebuilds them from the current scales;
     * pointPositions is reallocated along with linePoints.
     */
    public final void clearCache() {
        linePoints =null;
        endYs = null;
        startXs = null;
        endXs = null;
        startYs = null;
    }

    /**
     * Drawn in order: background, alarm bands, value axis, then the time axis under its own clip
     * and translation, and finally the series under a clip that reaches 6 px below the axis line.
     */
    public void drawChart(Canvas canvas){
        bounds.set(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRect(bounds, backgroundPaint);

        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        plotWidth = viewWidth - leftMargin;
        plotHeight = viewHeight - bottomMargin - topMargin;
        if (scrollOffset == Integer.MAX_VALUE) {
            scrollOffset = plotWidth / 2;
        }

        // For each visible series of the shown kind, alarmPaint fills from the top down to the
        // high threshold and from the low threshold down to the axis, leaving the normal zone in
        // the background colour. y = viewHeight − (bottomMargin + (v − min) · plotHeight / range);
        // with min 20, range 10, plotHeight 500, bottomMargin 30 and viewHeight 600, a high of 28
        // gives 600 − (30 + 400) = 170.
        if (dataPoints.size() > 0){
            for (int j = 0; j < seriesList.size(); j++){
                if (!visibility.get(j, true))
                    continue;
                DeviceReport dev = (DeviceReport) seriesList.get(j);
                if((drawType == Type.TEMP) && (dev.inputType != 1 && dev.inputType != 5 && dev.inputType != 6)){
                    continue;
                }
                if ((drawType == Type.HUM) && dev.inputType != 3)
                    continue;

                if ((drawType == Type.PRESS) && dev.inputType != 4)
                    continue;

                float currentValue = getSeriesValue(dev);
                float minValue = minValues[drawType];
                float ranges = valueRanges[drawType];
                Rect alarmRect = new Rect();
                alarmRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                alarmRect.left = leftMargin;
                alarmRect.bottom = (int) (viewHeight - (bottomMargin + (currentValue - minValue) * plotHeight / ranges));
                canvas.drawRect(alarmRect, alarmPaint);
                Rect alarmRectAlarm = new Rect();
                alarmRectAlarm.set(0, 0, canvas.getWidth(), canvas.getHeight());
                alarmRectAlarm.left = leftMargin;
                // Input types 5 and 6 use the second and third low temperature thresholds; other
                // series pick theirs by drawType.
                if (dev.inputType == 5)
                    alarmRectAlarm.top = (int) (viewHeight - (bottomMargin + ((dev.alarmTemperatureLow2) - minValues[drawType]) * plotHeight / valueRanges[drawType]));
                else if (dev.inputType == 6)
                    alarmRectAlarm.top = (int) (viewHeight - (bottomMargin + ((dev.alarmTemperatureLow3) - minValues[drawType]) * plotHeight / valueRanges[drawType]));
                else {
                    float newValue = 0;
                    if (drawType == 0)
                        newValue = dev.alarmTemperatureLow1;
                    else if (drawType == 1)
                        newValue = dev.alarmHumidityLow;
                    else if (drawType == 2)
                        newValue = dev.alarmPressureLow;
                    alarmRectAlarm.top = (int) (viewHeight - (bottomMargin + ((newValue) - minValues[drawType]) * plotHeight / valueRanges[drawType]));
                }
                alarmRectAlarm.bottom = getHeight() - bottomMargin;
                canvas.drawRect(alarmRectAlarm, alarmPaint);
            }
        }

        if (drawType == Type.TEMP)
            drawValueAxis(canvas, minValues[Type.TEMP], maxValues[Type.TEMP], valueSteps[Type.TEMP], "°C");
        else if (drawType == Type.HUM)
            drawValueAxis(canvas, minValues[Type.HUM], maxValues[Type.HUM], valueSteps[Type.HUM], "%");
        else if (drawType == Type.PRESS)
            drawValueAxis(canvas, minValues[Type.PRESS], maxValues[Type.PRESS], valueSteps[Type.PRESS], "hPa");

        // The save and restore keep the time axis clip and translation separate; the series clip
        // and translation then stay in force until drawChart returns.
        canvas.save();
        canvas.clipRect(leftMargin, 0, viewWidth, viewHeight);

        canvas.translate(scrollOffset, 0);

        drawTimeAxis(canvas);

        canvas.restore();
        canvas.clipRect(leftMargin, 0, viewWidth, viewHeight - bottomMargin + 6);
        canvas.translate(scrollOffset, 0);

        if (dataPoints.size() > 0){
            for (int j = 0; j < seriesList.size(); j++) {
                if (!visibility.get(j, true))
                    continue;

                DeviceReport dev = (DeviceReport) seriesList.get(j);

                // Same key formula as updateValueRanges, so a series with no list under that key
                // is skipped.
                ArrayList points = (ArrayList) dataPoints.get(dev.inputType + dev.deviceId * 1000000);
                linePaint.setColor(chartColors[j % chartColors.length]);

                if((drawType == Type.TEMP) && dev.inputType != 1 && dev.inputType != 5 && dev.inputType != 6){
                    continue;
                }
                if ((drawType == Type.HUM) && dev.inputType != 3)
                    continue;

                if ((drawType == Type.PRESS) && dev.inputType != 4)
                    continue;

                if(points != null)
                    if(!points.isEmpty())
                        drawSeries(seriesList.size(), j, canvas, drawType, points, latestTime);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        leftMargin = (drawType == Type.PRESS ? (int) getResources().getDimension(R.dimen.graph_x_margin) + (drawType == Type.PRESS ? AppUtils.dpToPx(getContext(), 20) : 0) : (int) getResources().getDimension(R.dimen.graph_x_margin));
        drawChart(canvas);
    }

    public final void drawTimeAxis(Canvas canvas) {
        // Grid lines sit on whole hours: a latestTime of 3725 s gives a base of 3600 s, and lines
        // fall at that base plus multiples of intervalSeconds, from 990 intervals before to 9
        // after.
        int timeNow = latestTime == 0 ? (int) (System.currentTimeMillis() / 1000) : latestTime;

        // Holds up to 500 segments of four coordinates each.
        float[] points = new float[2000];

        // Starting at -1 makes the first writes go to indices 0 to 3, and i + 1 ends as the number
        // of floats filled.
        int i = -1;

        for (int x = -(990); x < 10; x++) {

            int lineTimeActual = ((timeNow / 60) / 60) * 3600;

            int lineTime = lineTimeActual + (x * intervalSeconds);

            float lineCoordinate = leftMargin + (lineTime - timeNow) / ((float)intervalSeconds) * pixelsPerInterval;

            // The bounds reduce to −scrollOffset and about −scrollOffset + viewWidth, the screen
            // span in translated coordinates, so only lines on screen get a label and a segment.
            if (lineCoordinate < ((-scrollOffset) + viewWidth / 2) - viewWidth / 2 || lineCoordinate > ((-scrollOffset) + viewWidth / 2) + viewWidth / 2)
                continue;

            // The multiplication is done in long, because seconds times 1000 overflows an int.
            String label = labelCache.indexOfKey(lineTime) >= 0 ? (String) labelCache.get(lineTime) : timeFormat.format(new Date(lineTime * 1000L));
            labelCache.put(lineTime, label);

            int newLineCoordinate = (int) lineCoordinate;
            points[i + 1] = newLineCoordinate;
            points[i + 2] = 0;
            points[i + 3] = newLineCoordinate;
            points[i + 4] = viewHeight - bottomMargin;
            i += 4;

            // Labels sit just under the axis, offset by 1.15 times linePaint's text size.
            canvas.drawText(label, lineCoordinate, viewHeight - bottomMargin + linePaint.getTextSize() * 1.15f, timeLabelPaint);
        }

        canvas.drawLines(points, 0, i + 1, gridPaint);
    }

    /**
     * Draws 11 horizontal grid lines at tenths of plotHeight from the axis up, each labelled jMin
     * + y · step with the unit suffix. A MAX_VALUE min falls back to −30 to 30, and a zero step is
     * recomputed from the bounds.
     */
    public final void drawValueAxis(Canvas canvas, int rangeMin, int rangeMax, float step, String suffix) {
        int jMin = rangeMin;
        int jMax = rangeMax;

        if (jMin == Integer.MAX_VALUE) {
            jMin = -30;
            jMax = 30;
        }

        if (step == 0)
            step = Math.abs(jMax - jMin) / 10f ;

        float[] points = new float[48];

        for (int y = 0; y < 11; y++) {
            points[y * 4] = leftMargin;
            points[y * 4 + 1] = (int) (viewHeight - (bottomMargin + plotHeight / 10f * y));
            points[y * 4 + 2] = leftMargin + plotWidth;
            points[y * 4 + 3] = (int) (viewHeight - (bottomMargin + plotHeight / 10f * y));

            String label;

            // One decimal is shown when |max| − |min| < 10: for −5 to 5 that is 0, giving labels
            // such as "-5.0°C"; for 20 to 30 it is 10, giving "20°C".
            if (Math.abs(jMax) - Math.abs(jMin) < 10)
                label = String.format(Locale.getDefault(), "%.1f%s", jMin + y * step, suffix);
            else
                label = String.format(Locale.getDefault(), "%d%s", (int) (jMin + y * step), suffix);

            float textLength = labelPaint.measureText(label);
            // Subtracting the text width plus 4 dp right-aligns the label against the plot, and
            // the 0.3 text-size shift lowers it onto its grid line.
            canvas.drawText(label, (float) (leftMargin - textLength - AppUtils.dipToPixels(getContext(), 4)), viewHeight - (bottomMargin + plotHeight / 10f * y - labelPaint.getTextSize() * 0.3f), labelPaint);
        }

        canvas.drawLines(points, gridPaint);
    }

    /**
     * Lays out a series once and caches it in linePoints until clearCache, so later frames only
     * redraw. x comes from the timestamp relative to linesActualTime and y from value / 10, both
     * mapped the same way as the alarm bands, and each consecutive pair of readings becomes one
     * segment.
     */
    public final void drawSeries(int seriesCount, int seriesNum, Canvas canvas, int type, ArrayList samples, int linesActualTime) {
        int len = samples.size();

        // Arrays are sized by seriesCount and indexed by position in seriesList; they are
        // allocated on the first call after clearCache.
        if (linePoints == null) {
            linePoints = new float[seriesCount][0];
            pointPositions = new float[seriesCount][][];
        }

        if (startXs == null) {
            startXs = new int[seriesCount];
            startYs = new int[seriesCount];
            endXs = new int[seriesCount];
            endYs = new int[seriesCount];
        }

        if (linePoints[seriesNum].length == 0) {
            int helper = -1;
            float[] tempPoints = new float[len * 4];
            pointPositions[seriesNum] = new float[len][2];
            for (int j = 0; j < len; j++) {
                SensorRecord p1 = (SensorRecord) samples.get(j);
                SensorRecord p2 = null;
                if(j < len - 1)
                    p2 = (SensorRecord) samples.get(j + 1);
                float value = (p1.value);
                float x1 = leftMargin + (p1.timestamp - linesActualTime) / ((float) intervalSeconds) * pixelsPerInterval;
                float y1 = (int) (viewHeight - (bottomMargin + ((value / 10f) - minValues[type]) * plotHeight / valueRanges[type]));

                pointPositions[seriesNum][j][0] = x1;
                pointPositions[seriesNum][j][1] = y1;

                int newX1 = (int) x1;
                int newY1 = (int) y1;
                // The end is updated every iteration, so after the loop it holds the last reading.
                endXs[seriesNum] = newX1;
                endYs[seriesNum] = newY1;

                if (p2 != null){
                    float x2 = leftMargin + pixelsPerInterval * ((p2.timestamp - linesActualTime) / ((float) intervalSeconds));
                    float y2 = viewHeight - (bottomMargin + ((p2.value / 10f) - minValues[type]) * plotHeight / valueRanges[type]);

                    int newX2 = (int) x2;
                    int newY2 = (int) y2;
                    double diff = x2 - x1;

                    // segmentLength is the pixel width of the next reading's step. Example: step
                    // 600 s, intervalSeconds 3600 and 180 px per interval give 30 px, so the limit
                    // is 69 px; readings 20 minutes apart (60 px) are joined, and readings 30
                    // minutes apart (90 px) are not.
                    double segmentLength = ((p2.timestamp + p2.step - linesActualTime) / ((double)intervalSeconds) * pixelsPerInterval - ((p2.timestamp - linesActualTime) / ((double)intervalSeconds) * pixelsPerInterval));

                    // a gap much longer than the reading period breaks the line
                    if (diff <= segmentLength * 2.3){
                        tempPoints[helper + 1] = newX1;
                        tempPoints[helper + 2] = newY1;
                        tempPoints[helper + 3] = newX2;
                        tempPoints[helper + 4] = newY2;
                        helper += 4;
                    }
                }

                // The first reading sets the start dot; the end set here is overwritten by later
                // readings.
                if(j == 0) {
                    startXs[seriesNum] = newX1;
                    startYs[seriesNum] = newY1;
                    endXs[seriesNum] = (int) startXs[seriesNum];
                    endYs[seriesNum] = (int) startYs[seriesNum];
                }
            }

            // Runs only when at least one segment was stored; otherwise the entry stays empty and
            // the series is laid out again on the next frame.
            if (helper > 0) {
                tempPoints[helper + 1] = (int) tempPoints[helper - 3];
                tempPoints[helper + 2] = (int) tempPoints[helper - 2];
                tempPoints[helper + 3] = (int) endXs[seriesNum];
                tempPoints[helper + 4] = (int) endYs[seriesNum];
                linePoints[seriesNum] = Arrays.copyOf(tempPoints, helper + 4);
            }
        }

        // Start and end dots have a 3 dp radius, rounded down to whole pixels.
        canvas.drawCircle(startXs[seriesNum], startYs[seriesNum], (float) Math.floor(AppUtils.dipToPixels(getContext(), 3)), linePaint);

        canvas.drawCircle(endXs[seriesNum], endYs[seriesNum], (float) Math.floor(AppUtils.dipToPixels(getContext(), 3)), linePaint);

        canvas.drawLines(linePoints[seriesNum], 0, linePoints[seriesNum].length, linePaint);

        if (showPoints) {
            if (pointPositions[seriesNum] != null) {
                for (int j = 0; j < len; j++) {
                    float x = pointPositions[seriesNum][j][0];
                    float y = pointPositions[seriesNum][j][1];

                    // Readings at exactly x = 0 or y = 0 get no dot.
                    if (x != 0 && y != 0)
                        canvas.drawCircle(x, y, (float) Math.floor(AppUtils.dipToPixels(getContext(), 2)), linePaint);
                }
            }
        }
    }

    /**
     * Uses the same order as setConfig's parameters (interval at index 4, pressure last), so the
     * result can be passed straight back.
     */
    public int[] getConfig() {
        int[] config = new int[7];
        config[0] = minValues[Type.TEMP];
        config[1] = maxValues[Type.TEMP];
        config[2] = minValues[Type.HUM];
        config[3] = maxValues[Type.HUM];
        config[4] = intervalHours;
        config[5] = minValues[Type.PRESS];
        config[6] = maxValues[Type.PRESS];
        return config;
    }

    /**
     * Returns the high alarm threshold for the shown kind; input types 5 and 6 always use the
     * second and third high temperature thresholds.
     */
    public final float getSeriesValue (DeviceReport device) {
        float currentValue = 0;
        if (drawType == Type.TEMP)
            currentValue = device.alarmTemperatureHigh1;
        else if (drawType == Type.HUM)
            currentValue = device.alarmHumidityHigh;
        else if (drawType == Type.PRESS)
            currentValue = device.alarmPressureHigh;

        if(device.inputType == 5)
            currentValue = device.alarmTemperatureHigh2;
        else if (device.inputType == 6)
            currentValue = device.alarmTemperatureHigh3;

        return currentValue;
    }

    public final void initPaints() {
        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(getResources().getColor(R.color.chart_bg));

        alarmPaint = new Paint();
        alarmPaint.setStyle(Paint.Style.FILL);
        alarmPaint.setColor(getResources().getColor(R.color.chart_alarm_bg));

        labelPaint = new Paint();
        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(getResources().getColor(R.color.chart_font_color));
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimension(R.dimen.font_normal2));

        timeLabelPaint = new Paint();
        timeLabelPaint.setStyle(Paint.Style.FILL);
        timeLabelPaint.setColor(getResources().getColor(R.color.chart_font_color));
        timeLabelPaint.setAntiAlias(true);
        timeLabelPaint.setTextSize(getResources().getDimension(R.dimen.font_small));

        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.FILL);
        // This colour is replaced per series in drawChart before every drawSeries call.
        linePaint.setColor(0xFF00FF00);
        linePaint.setAntiAlias(true);
        linePaint.setTextSize(getResources().getDimension(R.dimen.font_normal));
        linePaint.setStrokeWidth((float) AppUtils.dipToPixels(getContext(), 2));

        Paint linePaint2 = new Paint();
        linePaint2.setStyle(Paint.Style.FILL);
        linePaint2.setColor(0xFFFFFFFF);
        linePaint2.setAntiAlias(true);
        linePaint2.setTextSize(getResources().getDimension(R.dimen.font_normal));
        linePaint2.setStrokeWidth((float) AppUtils.dipToPixels(getContext(), 1));

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.FILL);
        gridPaint.setColor(getResources().getColor(R.color.chart_line_color));
        gridPaint.setAntiAlias(true);
        gridPaint.setStrokeWidth(1);

        // Uses the same orientation rule as onConfigurationChanged, so labels start at the right
        // size.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            labelPaint.setTextSize(getResources().getDimension(R.dimen.font_normal2));
        else
            labelPaint.setTextSize(getResources().getDimension(R.dimen.font_normal) * 0.7f);
    }

    public final void moveToTimeLater(int time) {
        moveToTime(time);
    }

    public void moveToTime(int time) {
        // Places time at the plot's right edge: offset = plotWidth − (time − latestTime) /
        // intervalSeconds · pixelsPerInterval. With a time two intervals before latestTime, 180 px
        // per interval and plotWidth 900, the offset is 1260, and the time's x, leftMargin − 360,
        // moves to leftMargin + 900.
        scrollOffset = ((int) -(((float) (time - latestTime) / intervalSeconds) * pixelsPerInterval) + plotWidth);
        postInvalidate();
    }

    public void reset() {
        clearCache();
        postInvalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
            labelPaint.setTextSize(getResources().getDimension(R.dimen.font_normal2));
        else
            labelPaint.setTextSize(getResources().getDimension(R.dimen.font_normal) * 0.7f);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        bounds.set(0, 0, width, height);
        // Six intervals fit across in landscape and three in portrait: a 1080 × 1920 view gives
        // 360 px.
        pixelsPerInterval = (width / (width > height ? 6 : 3));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX  = event.getX() - lastTouchX;
                // The compound assignment narrows the result to int, dropping sub-pixel motion on
                // each event; dragging right raises the offset and shows older data.
                scrollOffset += deltaX;

                // At 0, latestTime sits at the plot's left edge, so the newest data cannot be
                // dragged further left.
                if(scrollOffset < 0)
                    scrollOffset = 0;

                lastTouchX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                lastTouchX = event.getX();
                break;
        }

        invalidate();
        // Returning true keeps the following move events of the gesture coming to this view.
        return true;
    }

    /**
     * Stores the bounds so updateValueRanges can reapply them, caps humidity at 100, and
     * recomputes ranges and steps without rounding to multiples of 10. It also sets the interval,
     * clears the cache because y and x scales change, and scrolls to anchorTime.
     */
    public void setConfig(int minTemp, int maxTemp, int minHumidity, int maxHumidity, int interval, int minPressure, int maxPressure) {
        savedConfig = new int[7];
        savedConfig[0] = minTemp;
        savedConfig[1] = maxTemp;
        savedConfig[2] = minHumidity;
        savedConfig[3] = Math.min(100, maxHumidity);
        savedConfig[4] = interval;
        savedConfig[5] = minPressure;
        savedConfig[6] = maxPressure;
        intervalHours = interval;
        intervalSeconds = interval * 3600;
        minValues[Type.TEMP] = minTemp;
        maxValues[Type.TEMP] = maxTemp;
        minValues[Type.HUM] = minHumidity;
        maxValues[Type.HUM] = Math.min(100, maxHumidity);
        minValues[Type.PRESS] = minPressure;
        maxValues[Type.PRESS] = maxPressure;

        valueRanges[Type.TEMP] = Math.abs(maxTemp - minTemp);
        valueRanges[Type.HUM] = Math.abs(Math.min(100, maxHumidity) - minHumidity);
        valueRanges[Type.PRESS] = Math.abs(maxPressure - minPressure);

        valueSteps[Type.TEMP] = valueRanges[Type.TEMP] / 10f;
        valueSteps[Type.HUM] = valueRanges[Type.HUM] / 10f;
        valueSteps[Type.PRESS] = valueRanges[Type.PRESS] / 10f;

        clearCache();
        moveToTime(anchorTime);
    }

    public void setDrawType(int type) {
        drawType = type;
        postInvalidate();
    }

    public void setInterval(int hours) {
        intervalHours = hours;
        // x positions depend on intervalSeconds, so the cached segments must be rebuilt.
        intervalSeconds = hours * 3600;
        clearCache();
        postInvalidate();
        moveToTime(anchorTime);
    }

    /**
     * Visibility is keyed by series index; the bounds are recomputed over visible series only, and
     * the cache is cleared because the scales may change.
     */
    public void setLineVisibility(int position, int visibility) {
        clearCache();
        this.visibility.put(position, visibility == View.VISIBLE);
        updateValueRanges(dataPoints);
        postInvalidate();
    }

    /**
     * Replaces the data, recomputes the bounds and redraws, then scrolls to startTime after a 500
     * ms delay through the view's message queue.
     */
    public void setMultivalues(ArrayList<DeviceReport> seriesList, SparseArray<ArrayList<SensorRecord>> dataPoints, int startTime) {
        this.seriesList = seriesList;
        this.dataPoints = dataPoints;
        anchorTime = startTime;

        clearCache();
        updateValueRanges(dataPoints);
        postInvalidate();

        postDelayed(() -> moveToTimeLater(startTime), 500);
    }

    /**
     * Indices into the min, max, range and step arrays, and the values drawType takes.
     */
    public static class Type {
        static final int TEMP = 0;
        static final int HUM = 1;
        static final int PRESS = 2;
    }
}
