/*
 * Static helpers for an Android app: hex formatting and a CRC-16 for byte buffers, text cleanup
 * and padding, unit and battery conversions, device feature and system state checks, Bluetooth
 * toggling, snackbars, media scanning and zipping files. Most methods stand alone.
 * getOrCreateDeviceId is the exception: it builds its ID from sha1Hex and keeps it in the app's
 * SharedPreferences, so later calls return the same value. Methods that take a Context call into
 * it directly, and setBluetoothEnabled needs that Context to be an Activity on newer Android
 * versions.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Declared abstract so it is never instantiated; every member is static.
 */
public abstract class AppUtils {
    /**
     * A dialog that the system restored without its listener could report nowhere: it closes, and
     * the user opens it again.
     */
    public static void closeWithoutListener(DialogFragment dialog, Object listener) {
        if (listener == null) {
            dialog.setShowsDialog(false);
            // dismissAllowingStateLoss does not throw when the host has already saved its state,
            // which is likely while a dialog is being restored.
            dialog.dismissAllowingStateLoss();
        }
    }

    public static String padRight(String s, int n) {
        // The format pads one space out to width n minus the length, so padRight("ab", 5) gives
        // "ab" plus three spaces; a string already n long or longer comes back unchanged.
        return s + (s.length() < n ? String.format("%" + (n - s.length()) + "s", " ") : "");
    }

    public static String toHex(byte[] val, int offset, int length, boolean separator){
        StringBuilder buf = new StringBuilder();
        int v;
        for (int i = offset; i < offset+length; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, so toHexString gives "ff"
            // instead of eight digits.
            v = val[i] & 0xFF;
            // Values below 16 get a leading zero so each byte takes two lowercase characters, e.g.
            // 10 becomes "0a".
            if(v < 16)
                buf.append("0");
            buf.append(Integer.toHexString(v));
                // With separator true a space follows every byte, the last one included, so {1, 2}
                // gives "01 02 ".
                buf.append(separator ? " " : "");
        }
        return buf.toString();
    }

    // CRC-16 (polynomial 0x1021, initial 0xFFFF) with a final XOR
    public static int crc16(byte[] buffer) {
        int crc = 0xFFFF;

        for (int j = 0; j < buffer.length; j++) {
            byte b = buffer[j];
            // Bits are fed most significant first; the old bit 15 is XORed with the input bit to
            // decide whether the polynomial is applied after the shift.
            for (int i = 0; i < 8; i++) {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                // crc is not masked inside the loop, so bits above 15 pile up, but they never
                // reach bit 15 or the low 16 bits, and the final mask drops them.
                crc <<= 1;
                if (c15 ^ bit){
                    crc = crc ^ 0x1021;
                }
            }
        }
        // An empty buffer skips the loop and returns 0xFFFF ^ 0x4C42.
        return (crc & 0xFFFF) ^ 0x4C42;
    }

    public static String stripDiacritics(String source, boolean removeDiacritics, boolean escapeSpecialChars){
        if(removeDiacritics){
            // NFD does not split ł into a base letter and a mark, so it is mapped by hand before
            // normalising.
            String cleanStr = source.replace("ł", "l").replace("Ł", "L");
            if(escapeSpecialChars){
                // Escaping happens only when diacritics are also removed; with removeDiacritics
                // false the source comes back as is.
                cleanStr = cleanStr.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            }
            cleanStr = Normalizer.normalize(cleanStr, Normalizer.Form.NFD);
            Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
            // Dropping the combining marks left by NFD turns "żółć" into "zolc".
            cleanStr = pattern.matcher(cleanStr).replaceAll("");
            return cleanStr;
        }
        return source;
    }

    public static int dpToPx(Context c, int dp) {
        float d = c.getResources().getDisplayMetrics().density;
        // The cast truncates: 10 dp at density 2.75 gives 27.5 and so 27 px, while dipToPixels
        // keeps the fraction.
        return (int) (dp * d);
    }

    public static String getAppVersion(Context c){
        PackageInfo pInfo = null;
        try {
            pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        final String version  = pInfo.versionName;
        return version;
    }

    public static int batteryPercentFromVoltage(float v){
        int battery = 0;
        // Volts become whole millivolts, and the cast drops any fraction.
        int mv = (int) (v * 1000);
        // The curve is piecewise linear, and its pieces meet at each bound: 2900 mV gives 42, 2740
        // gives 18, 2440 gives 6 and 2100 gives 0. For example, 2820 mV gives 42 - 80*24/160 = 30.
        // Integer division rounds each step down, and 2100 mV or less stays 0.
        if(mv >= 3000){
            battery = 100;
        }else if(mv > 2900){
            battery = 100 - (3000 - mv) * 58 / 100;
        }else if(mv > 2740){
            battery = 42 - (2900 - mv) * 24 / 160;
        }else if(mv > 2440){
            battery = 18 - (2740 - mv) * 12 / 300;
        }else if(mv > 2100){
            battery = 6 - (2440 - mv) * 6 / 340;
        }
        return battery;
    }

    public static int getPendingIntentFlags(){
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above;
        // FLAG_UPDATE_CURRENT lets a new intent's extras replace those of a matching pending one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return flags;
    }

    public static String getOrCreateDeviceId(Context c){
        String guid;
        SharedPreferences sp = c.getSharedPreferences(SettingsManager.getPrefsName(), Context.MODE_PRIVATE);

        //check if key exists
        if(sp.contains(PrefKeys.GUID)){
            guid = sp.getString(PrefKeys.GUID, "");
            // A stored ID is also passed to SettingsManager on every call, not only when first
            // made.
            SettingsManager.saveGuid(c, guid);
            return guid;
        }

        //generate a new one
        String uniqueID = UUID.randomUUID().toString();
        // sha1Hex yields 40 uppercase hex characters.
        String basesha1 = AppUtils.sha1Hex(uniqueID);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < basesha1.length(); i+=2) {
            if(i < basesha1.length())
                sb.append(basesha1.charAt(i));
        }

        StringBuffer tmp = new StringBuffer();
        // Each hex character is appended as its decimal char code, always two digits (48-57 for
        // digits, 65-70 for A-F), so tmp holds 80 digits.
        for (int i = 0; i < basesha1.length(); i++) {
            tmp.append((int)basesha1.charAt(i));
        }

        // Only the first 9 digits are kept, and they come from the first five hex characters.
        String tmp2 = tmp.toString().substring(0, (tmp.length() <= 9 ? tmp.length() : 9));

        int triadCount = 0;
        // Clearing sb discards the earlier loop's output before the ID is built.
        sb.setLength(0);
        for (int i = 0; i < tmp2.length(); i++) {
            if(i < tmp2.length())
                sb.append(tmp2.charAt(i));

            // A dash follows every third digit unless fewer than three digits remain. For example,
            // hex "3A7F0..." gives the digits 516555704 and the ID "516-555-704".
            if(++triadCount == 3 && i < tmp2.length() - 2){
                sb.append("-");
                triadCount = 0;
            }
        }

        guid = sb.toString();

        // apply writes asynchronously, but later reads in this process already see the new value.
        sp.edit().putString(PrefKeys.GUID, guid).apply();
        SettingsManager.saveGuid(c, guid);
        return guid;
    }

    // Device time counts seconds from 2020-01-01 00:00:00 UTC
    public static int getTimestampFromBytes(byte[] data){
        return (ByteReader.readInt(data, 5) + 1577836800);
    }

    public static boolean hasPermission(Context c, String permission){
        return c.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void hideKeyboard(Activity act){
        if (act != null) {
            InputMethodManager inputManager =
                    (InputMethodManager) act.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                View focus = act.getCurrentFocus();
                // Hiding needs the window token of a focused view; with nothing focused the call
                // is skipped.
                if (focus != null) {
                    inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
            }
        }
    }

    public static boolean isGpsEnabled(Context c) {
        final LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        try {
            // Any exception from the provider lookup is swallowed, and GPS is then reported as
            // off.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            //Ignore
        }
        return gps_enabled;
    }

    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as available; no active network gives false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static boolean hasTelephony(Context c) {
        boolean telephony = c.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
        return telephony;
    }

    public static void openUrl(final String url, final Context c){
        try {
            Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Failures such as no app being able to handle the URL are swallowed, so nothing
            // visible happens.
            c.startActivity(openLink);
        } catch (Exception ignored) { }
    }

    public static double dipToPixels(Context c, float dipValue) {
        // Unlike dpToPx this returns the exact, unrounded pixel value.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, c.getResources().getDisplayMetrics());
    }

    public static void scanMediaFile(Context c, File file){
        // Passing null MIME types lets the scanner infer the type, and no completion callback is
        // registered.
        MediaScannerConnection.scanFile(c, new String[] { file.toString() }, null, null);
    }

    public static String formatDuration(long timeInSec){
        // 125 seconds gives "2min. 5sek."; under a minute only seconds are shown, e.g. "59sek.".
        long mins = timeInSec / 60;
        long secs = timeInSec % 60;
        if(mins > 0){
            return String.format("%dmin. %dsek.", mins, secs);
        }else{
            return String.format("%dsek.", secs);
        }
    }

    public static void setBluetoothEnabled(Context c, boolean enabled){
        BluetoothManager bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if(adapter != null){
            if(!adapter.isEnabled() && enabled){
                // On Android 13 and above apps cannot switch Bluetooth directly, so enabling only
                // asks for BLUETOOTH_CONNECT with request code 0 (c must be an Activity) and
                // disabling does nothing.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ActivityCompat.requestPermissions((Activity) c, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 0);
                }else{
                    adapter.enable();
                }

            }else if(adapter.isEnabled() && !enabled){
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    adapter.disable();
                }
            }
        }
    }

    public static String sha1Hex(String text){
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.reset();
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] buffer = md.digest(text.getBytes());
        // BigInteger with signum 1 treats the digest as positive, and the zero-padded width of 40
        // keeps leading zero bytes, so the result is always 40 uppercase hex digits.
        return String.format("%0" + (buffer.length*2) + "X", new BigInteger(1, buffer));
    }

    public static void showSnackbar(Context c, View sourceView, int stringId){
        Snackbar sb = Snackbar.make(sourceView, c.getString(stringId), Snackbar.LENGTH_SHORT);
        View sbView = sb.getView();
        // The message view is looked up by the Material library's id so its text can be
        // recoloured.
        TextView text = sbView.findViewById(com.google.android.material.R.id.snackbar_text);

        text.setTextColor(Color.WHITE);

        sb.show();
    }

    public static boolean zipFiles(String [] files, File destinationFile){
        // origin lives outside the try-with-resources so the catch can close the stream of a file
        // that failed mid-copy.
        BufferedInputStream origin = null;
        try (FileOutputStream dest = new FileOutputStream(destinationFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            byte data[] = new byte[8096];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, 8096);

                // Entries are named by the part after the last '/'. Two paths with the same file
                // name therefore give a duplicate entry, which ZipOutputStream rejects, and the
                // method returns false.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                // Each file is copied in chunks of up to 8096 bytes until read returns -1.
                while ((count = origin.read(data, 0, 8096)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
            return true;
        } catch (Exception e) {
            // false tells the caller that the archive is incomplete.
            e.printStackTrace();
            if (origin != null) {
                try { origin.close(); } catch (Exception ignored) { }
            }
            return false;
        }
    }
}
