/*
 * Turns sensor alarm state changes into SMS, email, sound and spoken notices. notifyOn and
 * notifyOff build a localized message for each alarm type and pass it to dispatchAlarm with a long
 * key made from the type and the sensor. An on call is posted to a Handler for the delay kept in
 * preferences. When it runs, fireAlarm marks the key in firedAlarms and sendNotifications sends it
 * to each enabled channel; pendingRunnables and firedAlarms are the state these steps share. An
 * off call cancels an on notice that is still waiting, so an alarm cleared within the delay
 * produces no notice at all. Email goes out through JavaMail on a background thread with retries,
 * and SMS through SmsManager with a receiver that logs the sent results.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.sun.mail.smtp.SMTPTransport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLSocketFactory;

import pl.draterel.store_logger.R;

/**
 * Implements OnInitListener so that the TextToSpeech built in the constructor reports back to
 * onInit once the engine is ready.
 */
public class AlarmNotifier implements TextToSpeech.OnInitListener {
    public final Context context;
    public final TextToSpeech tts;
    public final SoundPool soundPool;
    public final int soundId;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * delayed alarms and fireAlarm run on that thread.
     */
    public final Handler handler = new Handler();
    /**
     * Maps an alarm key to the runnable that is posted but has not run yet; fireAlarm and the off
     * path of dispatchAlarm remove entries.
     */
    public final HashMap<Long, Runnable> pendingRunnables = new HashMap<>();
    /**
     * Keys whose on notice has been sent, always stored with value 1; dispatchAlarm removes the
     * entry when it sends the matching off notice.
     */
    public final HashMap<Long, Integer> firedAlarms = new HashMap<>();
    public final SettingsManager settings;

    public AlarmNotifier(Context context, SettingsManager settings) {
        this.context = context;
        this.settings = settings;
        this.tts = new TextToSpeech(context, this);
        // Up to ten sounds can play at once; the id of the loaded alarm clip is kept for
        // playSound.
        this.soundPool = new SoundPool.Builder()
                .setMaxStreams(10)
                .build();
        this.soundId = this.soundPool.load(context, R.raw.alarm, 1);
    }

    /**
     * Static accessor that the SMS receiver in sendSms uses to reach the context when it
     * unregisters itself.
     */
    public static Context getContext(AlarmNotifier alarmNotifier) {
        return alarmNotifier.context;
    }

    /**
     * Delay in minutes before an on notice fires; dispatchAlarm multiplies it by 60000, and the
     * default of 0 posts the alarm with no wait.
     */
    public static int getDelay(Context context) {
        return context.getSharedPreferences("alarms", Context.MODE_PRIVATE).getInt("delay", 0);
    }

    /**
     * sendEmail derives startTls and ssl from one security setting and never sets both. With
     * neither flag, only the host, the port, auth and a 15000 ms connect timeout are set.
     */
    public static Properties buildMailProperties(String host, String port, boolean startTls, boolean ssl, String protocols) {
        // This map holds the process-wide system properties, so keys written here stay in place
        // for later calls. The security keys that an earlier call may have left are removed
        // first.
        Properties properties = System.getProperties();
        properties.remove("mail.smtp.ssl.enable");
        properties.remove("mail.smtp.socketFactory.class");
        properties.remove("mail.smtp.starttls.enable");
        properties.put("mail.smtp.host", host);
        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.connectiontimeout", "15000");
        properties.put("mail.smtp.port", port);
        // The removals repeat the ones above, so STARTTLS is the only security mode here unless
        // ssl is also true.
        if (startTls) {
            properties.remove("mail.smtp.ssl.enable");
            properties.remove("mail.smtp.socketFactory.class");
            properties.put("mail.smtp.starttls.enable", "true");
            properties.put("mail.smtp.ssl.protocols", protocols);
        }
        if (ssl) {
            properties.put("mail.smtp.ssl.enable", "true");
            properties.put("mail.smtp.ssl.protocols", protocols);
            properties.put("mail.smtp.socketFactory.class", SSLSocketFactory.class.getName());
        }
        return properties;
    }

    /**
     * Stores the delay in minutes asynchronously through apply; getDelay reads it back.
     */
    public static void setDelay(Context context, int delay) {
        context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putInt("delay", delay).apply();
    }

    /**
     * Returns at once, because sending runs on a new thread. Non-empty recipients are joined with
     * commas, e.g. {A, empty, B} gives "A,B,", and the trailing comma is then cut to "A,B". With
     * no non-empty recipient, no thread is started.
     */
    public static void sendEmail(final Context context, final SettingsManager settingsManager, String[] recipients, final String subject, final String body) {
        String joined = "";
        if (recipients.length != 0) {
            for (String recipient : recipients) {
                if (!TextUtils.isEmpty(recipient)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(joined);
                    stringBuilder.append(recipient);
                    stringBuilder.append(",");
                    joined = stringBuilder.toString();
                }
            }
            if (!joined.isEmpty()) {
                final String recipientList = joined.substring(0, joined.length() - 1);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        int attempt = 0;
                        // up to three attempts, five seconds apart
                        while (true) {
                            int nextAttempt = attempt + 1;
                            // Attempts 0, 1 and 2 run; after the third failure the attempt count
                            // reaches 3 and the thread ends with no further report.
                            if (attempt >= 3) {
                                return;
                            }
                            try {
                                boolean startTls = true;
                                boolean ssl;
                                Session session;
                                MimeMessage mimeMessage;
                                String protocol = "TLSv1.2";
                                String host = settingsManager.emailServer;
                                String port = settingsManager.emailPort;
                                // Security setting 2 selects SSL and 1 selects STARTTLS, while any
                                // other value uses neither. A non-numeric setting throws here and
                                // counts as a failed attempt.
                                ssl = Integer.parseInt(settingsManager.emailSecurity) == 2;
                                if (Integer.parseInt(settingsManager.emailSecurity) != 1) {
                                    startTls = false;
                                }
                                // TLS setting 0 gives TLSv1.1, 2 gives TLSv1.3, and any other
                                // value keeps TLSv1.2.
                                int tlsVersion = settingsManager.emailTlsVersion;
                                if (tlsVersion == 0) {
                                    protocol = "TLSv1.1";
                                } else if (tlsVersion != 1 && tlsVersion == 2) {
                                    protocol = "TLSv1.3";
                                }
                                // The settings are read again and a new Session is built on every
                                // attempt; the authenticator supplies the stored user and
                                // password.
                                session = Session.getInstance(buildMailProperties(host, port, startTls, ssl, protocol), new Authenticator() {
                                    @Override
                                    public PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(settingsManager.emailUser, settingsManager.emailPassword);
                                    }
                                });
                                mimeMessage = new MimeMessage(session);
                                String sender = settingsManager.emailUser;
                                // A user name that has no "@" and does not contain the host gets
                                // "@" plus the host, e.g. user U and host H give U@H. A name that
                                // contains either one is used as it is.
                                if (!(sender.contains(host) || sender.contains("@"))) {
                                    StringBuilder userBuilder = new StringBuilder();
                                    userBuilder.append(sender);
                                    userBuilder.append("@");
                                    sender = userBuilder.toString();
                                    StringBuilder hostBuilder = new StringBuilder();
                                    hostBuilder.append(sender);
                                    hostBuilder.append(host);
                                    sender = hostBuilder.toString();
                                }
                                StringBuilder fromBuilder = new StringBuilder();
                                fromBuilder.append("Store-Logger <");
                                fromBuilder.append(sender);
                                fromBuilder.append(">");
                                mimeMessage.setFrom(new InternetAddress(fromBuilder.toString()));
                                mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipientList, false));
                                // The subject passed in is already "[label] title" from
                                // sendNotifications and is formatted into the localized title.
                                mimeMessage.setSubject(context.getString(StringIds.email_alarm_title, new Object[]{subject}));
                                mimeMessage.setText(body);
                                mimeMessage.setSentDate(new Date());
                                SMTPTransport transport = (SMTPTransport) session.getTransport("smtp");
                                // Connects explicitly with the stored server and credentials. The
                                // transport is closed even when sending throws, and the exception
                                // then reaches the retry handler below.
                                transport.connect(settingsManager.emailServer, settingsManager.emailUser, settingsManager.emailPassword);
                                try {
                                    transport.sendMessage(mimeMessage, mimeMessage.getAllRecipients());
                                } finally {
                                    transport.close();
                                }
                                return;
                            } catch (Exception exception) {
                                StringBuilder errorBuilder = new StringBuilder();
                                errorBuilder.append("[");
                                errorBuilder.append(getClass().getSimpleName());
                                errorBuilder.append("] email ERROR --> ");
                                errorBuilder.append(exception);
                                Logger.debug(errorBuilder.toString());
                                // Each failure is logged and followed by a 5 s wait before the
                                // next attempt; an interrupt only cuts the wait short.
                                try {
                                    sleep(5000);
                                } catch (InterruptedException ignored) {
                                }
                            }
                            StringBuilder retryBuilder = new StringBuilder();
                            retryBuilder.append("SEND EMAIL ERROR ");
                            retryBuilder.append(nextAttempt);
                            Logger.info(retryBuilder.toString());
                            attempt = nextAttempt;
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Sends the notices for a cleared alarm through dispatchAlarm with enabled false, and sound is
     * always off. An index outside 0, 1 and 3 to 8 does nothing. Each key must equal the one
     * notifyOn builds from the same arguments, or the waiting on notice is not cancelled and no
     * off notice goes out.
     */
    public void notifyOff(Device lbData, String label, int alarmIndex, int deviceIndex) {
        String deviceName = lbData.name;
        // List 0 holds the SMS numbers and list 1 the email addresses.
        String[] smsReceivers = getReceivers(0);
        String[] emailReceivers = getReceivers(1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(simpleDateFormat.format(new Date()));
        stringBuilder.append("\n");
        // The trailing newline puts the message on its own line in the SMS and email text.
        String timestamp = stringBuilder.toString();
        // The probes' alarms (5, 6) take the temperature alarm's switches; their own type picks the message and key.
        AlarmConfig alarmConfig = new AlarmConfig(this.context, alarmIndex == 5 || alarmIndex == 6 ? 0 : alarmIndex);
        boolean sms = alarmConfig.smsEnabled;
        boolean email = alarmConfig.emailEnabled;
        boolean speak = alarmConfig.ttsEnabled;
        int type = alarmIndex;
        String message;
        if (!(type == 0 || type == 5 || type == 6)) {
            if (type == 3) {
                message = this.context.getString(StringIds.alarm_battery_message_off, new Object[]{deviceName});
                // Alarms other than temperature alarms are keyed by deviceId alone together with
                // the config's type.
                dispatchAlarm(false, lbData.deviceId, alarmConfig.type, sms, email, false, speak, timestamp, this.context.getString(StringIds.alarm_battery_occured_off), message, "", label, smsReceivers, emailReceivers);
                return;
            } else if (type == 1) {
                message = this.context.getString(StringIds.alarm_humidity_message_off, new Object[]{deviceName});
                dispatchAlarm(false, lbData.deviceId, alarmConfig.type, sms, email, false, speak, timestamp, this.context.getString(StringIds.alarm_hum_occured_off), message, "", label, smsReceivers, emailReceivers);
                return;
            } else if (type == 4) {
                message = this.context.getString(StringIds.alarm_timeout_message_off, new Object[]{deviceName});
                dispatchAlarm(false, lbData.deviceId, alarmConfig.type, sms, email, false, speak, timestamp, this.context.getString(StringIds.alarm_sensor_occured_off), message, "", label, smsReceivers, emailReceivers);
                return;
            } else if (type == 7) {
                message = this.context.getString(StringIds.alarm_pressure_message_off, new Object[]{deviceName});
                dispatchAlarm(false, lbData.deviceId, alarmConfig.type, sms, email, false, speak, timestamp, this.context.getString(StringIds.alarm_pres_occured_off), message, "", label, smsReceivers, emailReceivers);
                return;
            } else if (type == 8) {
                message = this.context.getString(StringIds.alarm_bin_message_off, new Object[]{deviceName});
                dispatchAlarm(false, lbData.deviceId, alarmConfig.type, sms, email, false, speak, timestamp, this.context.getString(StringIds.alarm_bin_occured_off), message, "", label, smsReceivers, emailReceivers);
                return;
            } else {
                return;
            }
        }
        if (type == 5) {
            message = this.context.getString(StringIds.alarm_temperature_ext1_message_off, new Object[]{deviceName});
        } else if (type == 6) {
            message = this.context.getString(StringIds.alarm_temperature_ext2_message_off, new Object[]{deviceName});
        } else {
            message = this.context.getString(StringIds.alarm_temperature_message_off, new Object[]{deviceName});
        }
        // Temperature keys add deviceIndex times 1000000 so that each device gets its own key,
        // e.g. deviceIndex 2 and deviceId 37 give 2000037.
        dispatchAlarm(false, (deviceIndex * 1000000) + lbData.deviceId, type, sms, email, false, speak, timestamp, this.context.getString(StringIds.alarm_temp_occured_off), message, "", label, smsReceivers, emailReceivers);
    }

    /**
     * Schedules the on notice for the config at alarmIndex. The config's Sound switch goes into
     * the sound slot. Types other than 0, 1 and 3 to
     * 8 do nothing.
     */
    public void notifyOn(Device lbData, String label, int alarmIndex, int deviceIndex) {
        String deviceName = lbData.name;
        String[] smsReceivers = getReceivers(0);
        String[] emailReceivers = getReceivers(1);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(simpleDateFormat.format(new Date()));
        stringBuilder.append("\n");
        String timestamp = stringBuilder.toString();
        // The probes' alarms (5, 6) take the temperature alarm's switches; their own type picks the message and key.
        AlarmConfig alarmConfig = new AlarmConfig(this.context, alarmIndex == 5 || alarmIndex == 6 ? 0 : alarmIndex);
        boolean sound = alarmConfig.soundEnabled;
        boolean sms = alarmConfig.smsEnabled;
        boolean email = alarmConfig.emailEnabled;
        boolean speak = alarmConfig.ttsEnabled;
        int type = alarmIndex;
        String message;
        if (type == 0 || type == 5 || type == 6) {
            if (type == 5) {
                message = this.context.getString(StringIds.alarm_temperature_message_ext1, new Object[]{deviceName, lbData.getStatusText(type)});
            } else if (type == 6) {
                message = this.context.getString(StringIds.alarm_temperature_message_ext2, new Object[]{deviceName, lbData.getStatusText(type)});
            } else {
                message = this.context.getString(StringIds.alarm_temperature_message, new Object[]{deviceName, lbData.getStatusText(type)});
            }
            // Uses the same key formula as notifyOff, so a later off call finds this alarm.
            dispatchAlarm(true, (deviceIndex * 1000000) + lbData.deviceId, type, sms, email, sound, speak, timestamp, this.context.getString(StringIds.alarm_temp_occured), message, "", label, smsReceivers, emailReceivers);
        } else if (type == 3) {
            message = this.context.getString(StringIds.alarm_battery_message, new Object[]{deviceName});
            dispatchAlarm(true, lbData.deviceId, alarmConfig.type, sms, email, sound, speak, timestamp, this.context.getString(StringIds.alarm_battery_occured), message, "", label, smsReceivers, emailReceivers);
        } else if (type == 1) {
            // Humidity and pressure messages put the current reading into the format string as a
            // boxed Float.
            message = this.context.getString(StringIds.alarm_humidity_message, new Object[]{deviceName, Float.valueOf(lbData.getHumidity())});
            dispatchAlarm(true, lbData.deviceId, alarmConfig.type, sms, email, sound, speak, timestamp, this.context.getString(StringIds.alarm_hum_occured), message, "", label, smsReceivers, emailReceivers);
        } else if (type == 4) {
            message = this.context.getString(StringIds.alarm_timeout_message, new Object[]{deviceName});
            dispatchAlarm(true, lbData.deviceId, alarmConfig.type, sms, email, sound, speak, timestamp, this.context.getString(StringIds.alarm_sensor_occured), message, "", label, smsReceivers, emailReceivers);
        } else if (type == 7) {
            message = this.context.getString(StringIds.alarm_pressure_message, new Object[]{deviceName, Float.valueOf(lbData.getPressure())});
            dispatchAlarm(true, lbData.deviceId, alarmConfig.type, sms, email, sound, speak, timestamp, this.context.getString(StringIds.alarm_pres_occured), message, "", label, smsReceivers, emailReceivers);
        } else if (type == 8) {
            message = this.context.getString(StringIds.alarm_bin_message, new Object[]{deviceName});
            dispatchAlarm(true, lbData.deviceId, alarmConfig.type, sms, email, sound, speak, timestamp, this.context.getString(StringIds.alarm_bin_occured), message, "", label, smsReceivers, emailReceivers);
        }
    }

    /**
     * Drops the alarms still waiting out their delay and releases the speech engine and the sound
     * pool.
     */
    public void shutdown() {
        this.handler.removeCallbacksAndMessages(null);
        TextToSpeech textToSpeech = this.tts;
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        // After release the pool cannot play any more, so this object should not be used for
        // alarms after shutdown.
        this.soundPool.release();
    }

    /**
     * Schedules or clears the notice for one key. With enabled true it posts a runnable that calls
     * fireAlarm after the stored delay. With false it cancels that runnable if it is still waiting
     * and sends the off notice through sendNotifications.
     */
    public final void dispatchAlarm(final boolean enabled, int sensorKey, int type, final boolean sms, final boolean email, final boolean sound, final boolean speak, final String timestamp, final String title, final String message, final String suffix, final String label, final String[] receivers, final String[] emails) {
        // key combines the alarm type with the sensor key
        final Long key = type * 10000000L + sensorKey;
        if (enabled) {
            Runnable alarmRunnable = new Runnable() {
                @Override
                public void run() {
                    AlarmNotifier.this.fireAlarm(key, sms, email, sound, speak, timestamp, title, message, suffix, label, receivers, emails);
                }
            };
            this.pendingRunnables.put(key, alarmRunnable);
            // The delay is minutes times 60000 ms, e.g. 3 gives 180000 ms. The map entry lets the
            // off path find this runnable and cancel it.
            this.handler.postDelayed(alarmRunnable, (long) (getDelay(this.context) * 60000));
            return;
        }
        // An alarm cleared before its delay ran out is cancelled here, so neither an on notice nor
        // an off notice is sent for it.
        Runnable runnable = (Runnable) this.pendingRunnables.get(key);
        if (runnable != null) {
            this.handler.removeCallbacks(runnable);
            this.pendingRunnables.remove(key);
        }
        // the "off" notice is only sent for alarms that have actually fired
        Integer num = (Integer) this.firedAlarms.get(key);
        if (num != null && num.intValue() == 1) {
            this.firedAlarms.remove(key);
            sendNotifications(sms, email, sound, speak, timestamp, title, message, suffix, label, receivers, emails);
        }
    }

    /**
     * Returns true as soon as one of the given indexes has its config enabled; with no indexes it
     * returns false.
     */
    public boolean hasEnabledAlarm(int... alarmIndexes) {
        for (int alarmIndex : alarmIndexes) {
            if (new AlarmConfig(this.context, alarmIndex).enabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the handler's thread once the delay has passed. Marking the key as fired is what
     * lets a later off call send its notice.
     */
    public final void fireAlarm(Long key, boolean sms, boolean email, boolean sound, boolean speak, String timestamp, String title, String message, String suffix, String label, String[] receivers, String[] emails) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[AlarmManager] on ");
        stringBuilder.append(key);
        Logger.info(stringBuilder.toString());
        this.pendingRunnables.remove(key);
        this.firedAlarms.put(key, Integer.valueOf(1));
        sendNotifications(sms, email, sound, speak, timestamp, title, message, suffix, label, receivers, emails);
    }

    /**
     * Reads the list written by saveReceivers from the preferences file "receivers" plus the type.
     * split drops the trailing empty entry, so "A;B;" gives {A, B}. An unset list gives a single
     * empty entry, and the senders skip empty entries.
     */
    public String[] getReceivers(int type) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("receivers");
        stringBuilder.append(type);
        return this.context.getSharedPreferences(stringBuilder.toString(), Context.MODE_PRIVATE).getString("receivers", "").split(";");
    }

    /**
     * Plays the loaded clip once at full volume and normal rate after raising the media volume; a
     * loop count of 0 means it does not repeat.
     */
    public void playSound() {
        ensureVolume();
        this.soundPool.play(this.soundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Raises the volume first, then queues the text behind any speech already playing, because
     * mode 1 is QUEUE_ADD.
     */
    public final void speakText(String text) {
        ensureVolume();
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("volume", "1");
        // only the first reading is spoken
        String spoken = text;
        // The text is cut after the first "°C;". It is then searched again, in the full text, for
        // the first "%;", so that cut wins when both appear. Example: "T 21°C;19°C" becomes "T
        // 21°C;". A match at index 0 cuts nothing.
        int indexOf = text.indexOf("°C;");
        if (indexOf > 0) {
            spoken = text.substring(0, indexOf + 3);
        }
        indexOf = text.indexOf("%;");
        if (indexOf > 0) {
            spoken = text.substring(0, indexOf + 2);
        }
        this.tts.speak(spoken, 1, hashMap);
    }

    @Override
    public void onInit(int status) {
        // Status 0 is TextToSpeech.SUCCESS, and only then is the language set to Polish.
        if (status == 0) {
            this.tts.setLanguage(new Locale("pl"));
        }
    }

    /**
     * Writes each entry followed by ";", empty entries included, e.g. {A, B} stores "A;B;"; apply
     * saves asynchronously.
     */
    public void saveReceivers(String[] receivers, int type) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("receivers");
        stringBuilder.append(type);
        SharedPreferences.Editor edit = this.context.getSharedPreferences(stringBuilder.toString(), Context.MODE_PRIVATE).edit();
        StringBuilder receiversBuilder = new StringBuilder();
        for (String receiver : receivers) {
            receiversBuilder.append(receiver);
            receiversBuilder.append(";");
        }
        edit.putString("receivers", receiversBuilder.toString());
        edit.apply();
    }

    /**
     * Sends one notice to each enabled channel in this order: SMS, email, sound, speech. The SMS
     * text is label, timestamp and message on separate lines, and the timestamp's own newline adds
     * a blank line. The email uses "[label] title" as its subject and the timestamp plus the
     * message as its body. Speech gets only the message, without the suffix.
     */
    public final void sendNotifications(boolean sms, boolean email, boolean sound, boolean speak, String timestamp, String title, String message, String suffix, String label, String[] receivers, String[] emails) {
        StringBuilder stringBuilder;
        if (sms) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            stringBuilder.append(getClass().getSimpleName());
            stringBuilder.append("] sms --> ");
            stringBuilder.append(message);
            Logger.debug(stringBuilder.toString());
            sendSms(receivers, label + "\n" + timestamp + "\n" + message + suffix);
        }
        if (email) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            stringBuilder.append(getClass().getSimpleName());
            stringBuilder.append("] email --> ");
            stringBuilder.append(message);
            Logger.debug(stringBuilder.toString());
            sendEmail(this.context, this.settings, emails, "[" + label + "] " + title, timestamp + "\n" + message + suffix);
        }
        if (sound) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("[");
            stringBuilder.append(getClass().getSimpleName());
            stringBuilder.append("] play sound");
            Logger.debug(stringBuilder.toString());
            playSound();
        }
        if (speak) {
            speakText(message);
        }
    }

    /**
     * Does nothing without the SEND_SMS permission or when every number is empty. Otherwise it
     * registers a receiver that logs each SMS_SENT result, splits the text into SMS-sized parts
     * and sends them to each number from a new thread.
     */
    public final void sendSms(final String[] numbers, final String text) {
        if (AppUtils.hasPermission(this.context, "android.permission.SEND_SMS")) {
            // A one-slot array lets the receiver count down. It unregisters itself after counting
            // one sent report per non-empty number.
            int count = 0;
            for (String number : numbers) {
                if (!TextUtils.isEmpty(number)) {
                    count++;
                }
            }
            if (count == 0) {
                return;
            }
            final int[] pending = new int[]{count};
            ContextCompat.registerReceiver(this.context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Result -1 is Activity.RESULT_OK, and codes 1 to 4 are the SmsManager errors
                    // named in the logs. Any other code is not logged but is still counted.
                    int resultCode = getResultCode();
                    StringBuilder stringBuilder;
                    if (resultCode == 1) {
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("[");
                        stringBuilder.append(getClass().getSimpleName());
                        stringBuilder.append("] sms --> RESULT_ERROR_GENERIC_FAILURE");
                        Logger.debug(stringBuilder.toString());
                    } else if (resultCode == 2) {
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("[");
                        stringBuilder.append(getClass().getSimpleName());
                        stringBuilder.append("] sms --> RESULT_ERROR_RADIO_OFF");
                        Logger.debug(stringBuilder.toString());
                    } else if (resultCode == 3) {
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("[");
                        stringBuilder.append(getClass().getSimpleName());
                        stringBuilder.append("] sms --> RESULT_ERROR_NULL_PDU");
                        Logger.debug(stringBuilder.toString());
                    } else if (resultCode != 4) {
                        if (resultCode == -1) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append("[");
                            stringBuilder.append(getClass().getSimpleName());
                            stringBuilder.append("] sms --> SUCCESS");
                            Logger.debug(stringBuilder.toString());
                        }
                    } else {
                        stringBuilder = new StringBuilder();
                        stringBuilder.append("[");
                        stringBuilder.append(getClass().getSimpleName());
                        stringBuilder.append("] sms --> RESULT_ERROR_NO_SERVICE");
                        Logger.debug(stringBuilder.toString());
                    }
                    pending[0] = pending[0] - 1;
                    if (pending[0] == 0) {
                        getContext(AlarmNotifier.this).unregisterReceiver(this);
                    }
                }
            }, new IntentFilter("SMS_SENT"), 2);
            final SmsManager smsManager = SmsManager.getDefault();
            final ArrayList<String> parts = smsManager.divideMessage(text);
            final ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                // One sent intent per part, each broadcasting SMS_SENT back to the receiver
                // registered above.
                sentIntents.add(PendingIntent.getBroadcast(this.context, 0, new Intent("SMS_SENT"), AppUtils.getPendingIntentFlags()));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String number : numbers) {
                        if (!TextUtils.isEmpty(number)) {
                            // No delivery intents are passed, so only sent results are reported.
                            smsManager.sendMultipartTextMessage(number, null, parts, sentIntents, null);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Stream 3 is the music stream. Its volume is raised, never lowered, to 70% of the maximum,
     * truncated: with a maximum of 15 the target is 10, so a level of 8 becomes 10 and a level of
     * 12 stays. Flag 0 shows no volume UI.
     */
    public final void ensureVolume() {
        AudioManager audioManager = (AudioManager) this.context.getSystemService("audio");
        int targetVolume = (int) (((double) audioManager.getStreamMaxVolume(3)) * 0.7d);
        if (audioManager.getStreamVolume(3) < targetVolume) {
            audioManager.setStreamVolume(3, targetVolume, 0);
        }
    }
}
