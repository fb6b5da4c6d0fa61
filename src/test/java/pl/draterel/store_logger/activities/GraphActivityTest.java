package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.draterel.store_logger.view.LineChartView;
import unnamed.Device;
import unnamed.InputConfig;
import unnamed.ReportDateRangeDialog;
import unnamed.SensorDatabase;
import unnamed.SensorRecord;
import unnamed.ViewIds;

/** The archive chart: a sensor's stored readings as lines, its panels, and a report made from it. */
@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorDatabase db = new SensorDatabase(app);
    private final int now = (int) (System.currentTimeMillis() / 1000 / 60 * 60);

    /** A registered LB-511 (temperature + humidity) with three readings a minute apart, stored as the service stores them. */
    private void storeSensor(int id, String name, float temperature) {
        InputConfig sensor = new InputConfig();
        sensor.sensorId = id;
        sensor.deviceName = name;
        sensor.modelName = "LB-511";
        sensor.subType = 1;
        sensor.maxTemperature = 8;
        db.saveDevice(sensor);
        Device packet = new Device();
        packet.deviceId = id;
        packet.name = name;
        packet.deviceType = 1;
        packet.archiveData = true;
        packet.saveInterval = 60;
        packet.measurement = 3;
        packet.timestamps = new int[]{now - 180, now - 120, now - 60};
        packet.temperature = new float[]{temperature, temperature + 0.5f, temperature + 1};
        packet.humidity = new float[]{40, 45, 50};
        db.saveMeasurements(packet);
    }

    /** As a sensor's screen opens it (report mode, one sensor), or with no name as the main screen's "archive data" does. */
    private GraphActivity openGraph(String deviceName) {
        Intent intent = new Intent(app, GraphActivity.class);
        if (deviceName != null) intent.putExtra("deviceName", deviceName).putExtra("isReport", true);
        return Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LineChartView drawn(GraphActivity graph) {
        LineChartView chart = graph.findViewById(ViewIds.lineChartView);
        chart.draw(new Canvas(Bitmap.createBitmap(Math.max(chart.getWidth(), 300), Math.max(chart.getHeight(), 300), Bitmap.Config.ARGB_8888)));
        return chart;
    }

    @Test
    public void chartShowsStoredReadingsAndPanelsChangeIt() throws Exception {
        storeSensor(1001, "Fridge", 4.5f);
        GraphActivity graph = openGraph("Fridge");
        LineChartView chart = graph.findViewById(ViewIds.lineChartView);
        await(() -> chart.dataPoints.size() > 0);
        // one series per stored input, the readings under the key the chart reads (input type + device id)
        assertEquals(2, chart.seriesList.size());
        ArrayList<SensorRecord> temperatures = (ArrayList<SensorRecord>) chart.dataPoints.get(1 + 1001 * 1000000);
        assertEquals(3, temperatures.size());
        assertEquals(50, temperatures.get(1).value);
        assertEquals(now - 60, temperatures.get(2).timestamp);
        // the temperature line is drawn: readings one step apart are joined
        assertTrue(drawn(graph).linePoints[0].length > 0);
        LinearLayout legend = graph.findViewById(ViewIds.linearLegendContent);
        assertEquals(1, legend.getChildCount());

        // type panel: humidity
        ((Spinner) graph.findViewById(ViewIds.spinnerTypes)).setSelection(1);
        await(() -> chart.drawType == 1);
        assertEquals(1, legend.getChildCount());
        CheckBox entry = (CheckBox) ((LinearLayout) legend.getChildAt(0)).getChildAt(0);
        assertTrue(entry.getText().toString().startsWith("Fridge - "));
        assertTrue(entry.isChecked());

        // settings panel: ranges and interval, kept in the "graph" preferences
        graph.findViewById(ViewIds.buttonGraphConf).performClick();
        EditText bottomTemp = graph.findViewById(ViewIds.editTextRangeBottomTemp);
        EditText topTemp = graph.findViewById(ViewIds.editTextRangeTopTemp);
        assertEquals(String.valueOf(chart.getConfig()[1]), topTemp.getText().toString());
        bottomTemp.setText("-10");
        topTemp.setText("30");
        ((Spinner) graph.findViewById(ViewIds.spinnerInterval)).setSelection(2);
        graph.findViewById(ViewIds.buttonSetConfig).performClick();
        int[] config = chart.getConfig();
        assertEquals(-10, config[0]);
        assertEquals(30, config[1]);
        assertEquals(8, config[4]);
        assertEquals(30, app.getSharedPreferences("graph", 0).getInt("Fridge_topTemp", 0));
        assertEquals(8, app.getSharedPreferences("graph", 0).getInt("interval", 0));
        // a bottom above its top is refused
        bottomTemp.setText("40");
        graph.findViewById(ViewIds.buttonSetConfig).performClick();
        assertEquals(-10, chart.getConfig()[0]);
        // legend panel: shown by its button, an entry hides its line
        graph.findViewById(ViewIds.buttonLegend).performClick();
        assertEquals(View.VISIBLE, graph.findViewById(ViewIds.legendView).getVisibility());
        entry.setChecked(false);
        assertFalse(chart.visibility.get(1, true));
        // reset: back to the newest readings
        chart.scrollOffset = 0;
        graph.findViewById(ViewIds.buttonGraphReset).performClick();
        assertTrue(chart.scrollOffset >= chart.plotWidth);
    }

    /** On a 360 dp wide screen the type spinner has the whole width, reads on one line, and the chart starts right below it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void toolbarFitsA360dpScreen() {
        storeSensor(1001, "Fridge", 4.5f);
        GraphActivity graph = openGraph("Fridge");
        shadowOf(Looper.getMainLooper()).idle();
        Spinner types = graph.findViewById(ViewIds.spinnerTypes);
        assertEquals(1, ((TextView) types.getSelectedView()).getLineCount());
        View chart = graph.findViewById(ViewIds.lineChartView);
        assertEquals(chart.getWidth(), types.getWidth());
        assertEquals(types.getBottom(), chart.getTop());
    }

    @Test
    public void everySeriesIsDrawnWhenARenamedSensorSharesItsKey() throws Exception {
        storeSensor(1001, "Fridge", 4.5f);
        storeSensor(1001, "Cold room", 5f);
        storeSensor(1002, "Freezer", -18f);
        GraphActivity graph = openGraph(null);
        LineChartView chart = graph.findViewById(ViewIds.lineChartView);
        await(() -> chart.dataPoints.size() > 0);
        // Fridge and Cold room are one sensor: its readings merge under one key; Freezer still gets its line
        assertEquals(6, chart.seriesList.size());
        assertEquals(6, ((ArrayList<?>) chart.dataPoints.get(1 + 1001 * 1000000)).size());
        assertTrue(drawn(graph).linePoints[4].length > 0);
    }

    @Test
    public void reportIsCreatedFromTheGraph() throws Exception {
        GraphActivity empty = openGraph("Fridge");
        shadowOf(empty).clickMenuItem(ViewIds.nav_create_graph);
        assertEquals("No data to create a report", ShadowToast.getTextOfLatestToast());

        storeSensor(1001, "Fridge", 4.5f);
        GraphActivity graph = openGraph("Fridge");
        LineChartView chart = graph.findViewById(ViewIds.lineChartView);
        await(() -> chart.dataPoints.size() > 0);
        // a legend toggle leaves the report to the sensor the graph was opened for
        LinearLayout legend = graph.findViewById(ViewIds.linearLegendContent);
        ((CheckBox) ((LinearLayout) legend.getChildAt(0)).getChildAt(0)).setChecked(false);
        shadowOf(graph).clickMenuItem(ViewIds.nav_create_graph);
        shadowOf(Looper.getMainLooper()).idle();
        ReportDateRangeDialog dialog = (ReportDateRangeDialog) graph.getSupportFragmentManager().findFragmentByTag("Dialog");
        dialog.listener.onRangeSelected(dialog.deviceName, now - 180, now);
        Intent report = shadowOf(graph).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("Fridge", report.getStringExtra("reportName"));
        assertEquals(now - 180, report.getIntExtra("startTimestamp", 0));
        assertEquals(now, report.getIntExtra("endTimestamp", 0));
    }
}
