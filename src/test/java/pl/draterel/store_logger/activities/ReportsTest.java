/*
 * Robolectric tests of the reports list and the single report screen. They run real activities
 * over a SensorDatabase that storeReadings fills before each test with two sensors and four Fridge
 * temperature readings, one minute apart from T0. Each test starts an activity and then uses
 * waitFor to run the main looper until background work has shown its result. It then checks
 * started intents, statistics rows, the CSV and PDF files under filesDir/temp, or the text a
 * Bluetooth printer received. rows, read and pick turn screen and file state into strings for the
 * assertions, and openReport always asks for T0 to T0 + 180.
 */
package pl.draterel.store_logger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.draterel.store_logger.R;
import standin.BluetoothPrinter;
import standin.PdfDocumentStandIn;
import unnamed.InputConfig;
import unnamed.ReportDateRangeDialog;
import unnamed.SensorDatabase;

/** Reports list and report screen, over hand-made readings stored through SensorDatabase. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentStandIn.class)
public class ReportsTest {
    /**
     * In seconds, as the later multiplications by 1000L show. 1_700_000_040 = 28_333_334 × 60, so
     * T0 and every T0 + 60·i reading time fall on a whole minute. pick sets only hours and
     * minutes, so it can land on these times.
     */
    static final int T0 = 1_700_000_040;
    /**
     * Both fields are set again by storeReadings before every test.
     */
    Application app;
    SensorDatabase db;

    @Before
    public void storeReadings() {
        app = RuntimeEnvironment.getApplication();
        db = new SensorDatabase(app);
        // In addSensor, subType 0 gives model "LB-509" and 1 gives "LB-511". Both sensors get the
        // limits 2..8.
        addSensor(10004660, "Fridge", 0);
        // temperature and humidity: two stored channels, one row in the list
        addSensor(10004661, "Freezer", 1);
        // Fridge, limits 2..8 °C: 5.0, 9.0 (high for 60 s), 7.0, 1.0
        int[] tenths = {50, 90, 70, 10};
        // Row i is stored at T0 + 60·i with the value in tenths and a step of 60. For example, i =
        // 1 stores 90 at T0 + 60, the 9.0 °C reading above the upper limit.
        for (int i = 0; i < tenths.length; i++) {
            // No table is created here, so the insert depends on the 'Fridge_1' table that
            // saveDevice left behind in addSensor.
            db.getWritableDatabase().execSQL("INSERT INTO 'Fridge_1' (timestamp, deviceId, value, step) VALUES (?, ?, ?, 60)",
                    new Object[]{T0 + 60 * i, 10004660, tenths[i]});
        }
    }

    /**
     * Builds a sensor config with fixed limits 2..8 and stores it through saveDevice. Later
     * inserts into '<name>_1' tables rely on this call having run first.
     */
    void addSensor(int id, String name, int subType) {
        InputConfig sensor = new InputConfig();
        sensor.sensorId = id;
        sensor.deviceName = name;
        sensor.modelName = subType == 0 ? "LB-509" : "LB-511";
        sensor.subType = subType;
        sensor.minTemperature = 2;
        sensor.maxTemperature = 8;
        db.saveDevice(sensor);
    }

    /**
     * Polls up to 2000 times, idling the main looper and then sleeping 10 ms each time, which
     * gives about 20 s. Idling lets results that background threads posted to the main thread run.
     * The final assert fails the test if the condition never became true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The file's text so far ("" while it is not there): the report is written on another thread. */
    static String read(File file, String charset) {
        try {
            return new String(Files.readAllBytes(file.toPath()), Charset.forName(charset));
        } catch (java.io.IOException e) {
            // A missing or unreadable file reads as "", so a waitFor condition on its text stays
            // false and polling goes on.
            return "";
        }
    }

    @Test
    public void listOpensGraphAndReportAndDeletes() throws Exception {
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewReports);
        // The adapter appears only after the readings have been loaded, so the test waits for it
        // before counting rows.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());

        // tap: the graph in report mode for that sensor (sorted by name: Freezer first)
        list.performItemClick(null, 0, 0);
        // getNextStartedActivity takes the intent off the queue, so the next call sees only
        // activities started after this one.
        Intent graph = shadowOf(activity).getNextStartedActivity();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertTrue(graph.getBooleanExtra("isReport", false));
        assertEquals("Freezer", graph.getStringExtra("deviceName"));

        // create-report button: the date range dialog; its range opens the report
        View fridgeRow = list.getAdapter().getView(1, null, list);
        fridgeRow.findViewById(R.id.buttonCreateReport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The range dialog and the later confirm dialog are both found under the tag "Dialog".
        ReportDateRangeDialog range = (ReportDateRangeDialog) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        // The range fields are set directly, skipping the pickers that pick drives in the next
        // test.
        range.selectedFromTimestamp = T0;
        range.selectedToTimestamp = T0 + 200;
        // android.R.id.button1 is the dialog's positive button.
        range.getDialog().findViewById(android.R.id.button1).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("Fridge", report.getStringExtra("reportName"));
        assertEquals(T0, report.getIntExtra("startTimestamp", 0));
        // The asked-for end is T0 + 200, but the intent carries T0 + 180, the time of the last
        // Fridge reading stored in storeReadings.
        assertEquals(T0 + 180, report.getIntExtra("endTimestamp", 0));

        // remove button, confirmed: the report and its readings are gone
        fridgeRow.findViewById(R.id.buttonRemoveReport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment confirm = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog");
        // Confirming the removal deletes the report on another thread, so the list count is
        // polled, not checked at once.
        confirm.getDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, db.getReportsGroupedByName().size());
        // Channel 1 of Fridge is read over the range 0..Integer.MAX_VALUE, so any remaining
        // reading would show up here.
        assertTrue(db.getRecordsInRange("Fridge", 10004660, 1, 0, Integer.MAX_VALUE).isEmpty());
    }

    /** Opens the range dialog's date or time picker at this button and sets it to the given time. */
    static void pick(Dialog range, int button, long seconds) {
        // The Calendar uses the default time zone, so the pickers get the local date and time of
        // the given epoch seconds.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(seconds * 1000L);
        range.findViewById(button).performClick();
        // The latest dialog is the picker the click just opened: a DatePickerDialog for a date
        // button, otherwise a TimePickerDialog.
        Dialog picker = ShadowDialog.getLatestDialog();
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        } else {
            ((TimePickerDialog) picker).updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        }
        ((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's result handler in the range dialog before the next pick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A new start date after a whole range was picked asks for the rest again: OK opens no report. */
    @Test
    public void aNewStartDateClearsThePickedEnd() throws Exception {
        ReportsActivity activity = Robolectric.buildActivity(ReportsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewReports);
        waitFor(() -> list.getAdapter() != null);
        list.getAdapter().getView(1, null, list).findViewById(R.id.buttonCreateReport).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog range = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
        // From-date, from-hour, to-date and to-hour give a complete range first. The fifth pick
        // sets the start date again after that range was complete.
        pick(range, R.id.buttonReportFrom, T0);
        pick(range, R.id.buttonReportFromHour, T0);
        pick(range, R.id.buttonReportTo, T0 + 120);
        pick(range, R.id.buttonReportToHour, T0 + 120);
        pick(range, R.id.buttonReportFrom, T0);
        range.findViewById(android.R.id.button1).performClick();
        // No activity was started, so OK was refused for lack of an end.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    ReportActivity openReport() throws InterruptedException {
        return openReport("Fridge");
    }

    ReportActivity openReport(String name) throws InterruptedException {
        Intent intent = new Intent(app, ReportActivity.class)
                .putExtra("reportName", name).putExtra("startTimestamp", T0).putExtra("endTimestamp", T0 + 180);
        ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        // The statistics rows are filled after the readings load, so their appearance marks the
        // report as ready.
        waitFor(() -> activity.binding.infoContainer.getChildCount() > 0);
        return activity;
    }

    /** The statistics rows as "title=value". */
    static List<String> rows(ReportActivity activity) {
        List<String> rows = new ArrayList<>();
        ViewGroup info = activity.binding.infoContainer;
        // Each child of infoContainer holds one title view and one description view, joined with
        // "=".
        for (int i = 0; i < info.getChildCount(); i++) {
            rows.add(((TextView) info.getChildAt(i).findViewById(R.id.textViewInfoTitle)).getText() + "="
                    + ((TextView) info.getChildAt(i).findViewById(R.id.textViewInfoDescription)).getText());
        }
        return rows;
    }

    /** Humidity 54.1, 54.2, 54.2 %: the average as computed, 54.2 %, not cut to 54.1. */
    @Test
    public void humidityAverageIsComputed() throws Exception {
        // In tenths: (541 + 542 + 542) / 3 = 541.67, which rounds to 54.2 %; cutting off the
        // fraction would give 54.1.
        int[] tenths = {541, 542, 542};
        for (int i = 0; i < tenths.length; i++) {
            // Temperature rows of -180 in 'Freezer_1' accompany each humidity row in 'Freezer_3'
            // at the same timestamps.
            db.getWritableDatabase().execSQL("INSERT INTO 'Freezer_1' (timestamp, deviceId, value, step) VALUES (?, ?, -180, 60)", new Object[]{T0 + 60 * i, 10004661});
            db.getWritableDatabase().execSQL("INSERT INTO 'Freezer_3' (timestamp, deviceId, value, step) VALUES (?, ?, ?, 60)", new Object[]{T0 + 60 * i, 10004661, tenths[i]});
        }
        List<String> rows = rows(openReport("Freezer"));
        assertTrue(rows.toString(), rows.contains(app.getString(R.string.avg_hum) + "=54.2%"));
    }

    @Test
    public void reportShowsStatisticsAndWritesCsvAndPdf() throws Exception {
        ReportActivity activity = openReport();
        List<String> rows = rows(activity);
        int[] labels = {R.string.limit_bottom_alarm, R.string.limit_top_alarm, R.string.total_time_temp_alarm,
                R.string.min_temp, R.string.max_temp, R.string.avg_temp, R.string.mkt_temp};
        // From the Fridge readings: min 1.0, max 9.0, average (5 + 9 + 7 + 1) / 4 = 5.5, and
        // limits 2.0 and 8.0. The 1min. 0sek. is the one 60-s step spent at 9.0 above 8.
        String[] values = {"2.0°C", "8.0°C", "1min. 0sek.", "1.0°C", "9.0°C", "5.5°C", "6.0°C"};
        for (int i = 0; i < labels.length; i++) {
            assertTrue(rows + " lacks " + values[i], rows.contains(app.getString(labels[i]) + "=" + values[i]));
        }
        // Only temperature rows exist for Fridge, so no humidity statistics row may appear.
        assertFalse(rows.toString(), rows.toString().contains(app.getString(R.string.min_hum)));

        SimpleDateFormat name = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
        // The file name joins "raport_", the report name, and start and end formatted as
        // yyyy-MM-dd_HH_mm_ss in local time.
        String base = app.getFilesDir() + "/temp/raport_Fridge_" + name.format(T0 * 1000L) + "-" + name.format((T0 + 180) * 1000L);
        activity.binding.buttonSaveCsv.performClick();
        File csv = new File(base + ".csv");
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The CSV is written on another thread. The test waits for the second data row, and the
        // file is decoded as Windows-1250 so "°" reads correctly.
        waitFor(() -> read(csv, "Windows-1250").contains(date.format((T0 + 60) * 1000L) + ";9,0\r\n"));
        String text = read(csv, "Windows-1250");
        // Statistics rows use a dot and a unit ("1.0°C"), while reading rows use a comma ("9,0").
        // Every line ends in CRLF.
        for (String line : new String[]{app.getString(R.string.min_temp) + ";1.0°C\r\n", app.getString(R.string.mkt_temp) + ";6.0°C\r\n",
                app.getString(R.string.date) + ";" + app.getString(R.string.temperature) + "\r\n",
                date.format(T0 * 1000L) + ";5,0\r\n", date.format((T0 + 60) * 1000L) + ";9,0\r\n"}) {
            assertTrue(text, text.contains(line));
        }

        activity.binding.buttonSavePdf.performClick();
        File pdf = new File(base + ".pdf");
        // The PDF counts as finished once its text ends in %%EOF.
        waitFor(() -> read(pdf, "windows-1252").trim().endsWith("%%EOF"));
        String content = read(pdf, "windows-1252");
        assertTrue(content.startsWith("%PDF-") && content.trim().endsWith("%%EOF"));
        // The number after startxref must point at the "xref" keyword. windows-1252 decodes one
        // character per byte, so the string index equals the byte offset.
        Matcher xref = Pattern.compile("startxref\n(\\d+)").matcher(content);
        assertTrue(xref.find() && content.startsWith("xref", Integer.parseInt(xref.group(1))));
        // Collects the operand of each "( … ) Tj" text-showing operator, non-greedy so that each
        // match stops at its own closing ") Tj".
        Matcher strings = Pattern.compile("\\((.*?)\\) Tj").matcher(content);
        List<String> texts = new ArrayList<>();
        while (strings.find()) {
            texts.add(strings.group(1));
        }
        for (String value : new String[]{"Fridge", "2.0°C", "8.0°C", "1.0°C", "9.0°C", "5.5°C", "1min. 0sek."}) {
            assertTrue(texts + " lacks " + value, texts.contains(value));
        }
    }

    /** With a pressure reading, the CSV's pressure limit rows carry the pressure labels, as on the screen. */
    @Test
    public void csvLabelsThePressureLimitsAsPressure() throws Exception {
        // The test creates a 'Fridge_4' table itself so that one reading at T0 can be stored in it
        // next to the temperature channel.
        db.getWritableDatabase().execSQL("CREATE TABLE 'Fridge_4' ('timestamp' integer, 'deviceId' integer, 'value' integer, 'step' integer, 'hide' integer DEFAULT 0, 'isAltTemp' integer DEFAULT 0, 'battery' integer DEFAULT 0, PRIMARY KEY (timestamp))");
        db.getWritableDatabase().execSQL("INSERT INTO 'Fridge_4' (timestamp, deviceId, value, step) VALUES (?, 10004660, 10132, 60)", new Object[]{T0});
        openReport().binding.buttonSaveCsv.performClick();
        SimpleDateFormat name = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss", Locale.getDefault());
        File csv = new File(app.getFilesDir() + "/temp/raport_Fridge_" + name.format(T0 * 1000L) + "-" + name.format((T0 + 180) * 1000L) + ".csv");
        // The CSV gains a pressure2 column header once the pressure reading is included, so the
        // test waits for it.
        waitFor(() -> read(csv, "Windows-1250").contains(";" + app.getString(R.string.pressure2) + "\r\n"));
        String text = read(csv, "Windows-1250");
        assertTrue(text, text.contains(app.getString(R.string.limit_bottom_alarm_pressure) + ";"));
        assertTrue(text, text.contains(app.getString(R.string.total_time_temp_alarm_pressure) + ";"));
    }

    /** A name with a slash leaves no file to write the PDF to: the screen says so. */
    @Test
    public void aPdfThatCannotBeWrittenIsReported() throws Exception {
        addSensor(10004662, "Shelf 1/2", 0);
        // The table name is quoted, so SQLite accepts the slash that the file name cannot hold.
        db.getWritableDatabase().execSQL("INSERT INTO 'Shelf 1/2_1' (timestamp, deviceId, value, step) VALUES (?, 10004662, 50, 60)", new Object[]{T0});
        openReport("Shelf 1/2").binding.buttonSavePdf.performClick();
        // The PDF error comes back on another thread as a toast, so the test polls for its text.
        waitFor(() -> app.getString(R.string.error_file_save).equals(ShadowToast.getTextOfLatestToast()));
    }

    void print(String printerName, String expectedLine) throws Exception {
        // Both permissions are granted before the printer search, which needs them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A paired, powered-on printer with a fixed MAC address, so the device list item can be
        // matched exactly.
        BluetoothPrinter printer = new BluetoothPrinter(printerName, "00:11:22:33:44:55").pair().powerOn();
        ReportActivity activity = openReport();
        activity.binding.buttonPrint.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The printer is announced only after the print button has opened the search.
        printer.announce(app);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment devices = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DevicesDialog");
        ListView list = devices.getDialog().findViewById(R.id.listViewDevices);
        // Each list item is the device name followed by its MAC address in parentheses.
        assertEquals(printerName + " (00:11:22:33:44:55)", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        // The banner line marks that the report text has arrived.
        waitFor(() -> printer.receivedText().contains("<<< Store Logger >>>"));
        String text = printer.receivedText();
        // The expected start of the text is these three escape bytes.
        assertTrue(text, text.startsWith("\u001bt\u0012"));
        assertTrue(text, text.contains(expectedLine));
    }

    @Test
    public void printSendsTheReportToAPrinter() throws Exception {
        // "%-20s" pads "Min T:" (6 characters) with 14 spaces, so the value starts in column 21.
        print("Printer 58", String.format("%-20s1.0°C\n", "Min T:"));
    }

    @Test
    public void printSendsTheReportToADpp250() throws Exception {
        // For the printer named DPP-250 the test expects "oC" in place of "°C".
        print("DPP-250", String.format("%-20s1.0oC\n", "Min T:"));
    }
}
