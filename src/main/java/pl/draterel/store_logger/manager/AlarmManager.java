/*
 * Turns sensor alarm events into SMS, email, a sound clip and spoken Polish text. alarmOccurred
 * and alarmIsOff read the alarm's settings, build message text from string resources and pass it
 * to executeAlarm. executeAlarm holds each start notice back for the delay stored in preferences,
 * keyed by an id that combines alarm type, channel and device number. An off event cancels a start
 * notice that is still waiting, and sends its own notice only when the start notice was already
 * sent, which tasksSend records. The SMS and email receiver lists are stored in shared preferences
 * as semicolon-joined strings, and close releases the speech engine, the sound pool and any
 * pending tasks.
 */
package pl.draterel.store_logger.manager;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.sun.mail.smtp.SMTPTransport;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import pl.draterel.store_logger.R;
import pl.draterel.store_logger.common.MMLogManager;
import pl.draterel.store_logger.common.Utils;
import pl.draterel.store_logger.model.Alarm;
import pl.draterel.store_logger.model.LBData;

public class AlarmManager implements TextToSpeech.OnInitListener {

    /**
     * Marks the int parameters of saveReceivers and loadReceivers; with SOURCE retention the
     * annotation exists only at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReceiverType {}
    /**
     * These values also form the preference file names "receivers0" and "receivers1", so changing
     * them makes stored lists unreachable.
     */
    public static final int RECEIVER_SMS = 0;
    public static final int RECEIVER_EMAIL = 1;

    /**
     * The same action string is used for the sent-result PendingIntents and for the IntentFilter,
     * and the two must match for results to reach the receiver.
     */
    private static final String SMS_SEND_ACTION = "CTS_SMS_SEND_ACTION";

    private Context context;

    private SoundPool mSoundPool;
    /**
     * Sound id returned by SoundPool.load, passed to play for every sound alarm.
     */
    private int mSoundId;
    private TextToSpeech textToSpeech;
    /**
     * The no-argument Handler is bound to the looper of the thread that builds this object, so
     * delayed start tasks run on that thread and touch the two HashMaps below, which have no
     * locking.
     */
    private Handler handler = new Handler();
    /**
     * Start notices that are posted but have not fired yet, keyed by the combined id from
     * executeAlarm.
     */
    private HashMap<Long, Runnable> tasks = new HashMap<>();
    /**
     * Ids whose start notice has been sent (value 1), so the matching off event knows to send a
     * clearing notice.
     */
    private HashMap<Long, Integer> tasksSend = new HashMap<>();

    /**
     * TextToSpeech starts asynchronously and reports back through onInit. API 21 and later use the
     * SoundPool builder, and older versions use the deprecated constructor; both allow 10 streams
     * at once.
     */
    @SuppressWarnings("deprecation")
    public AlarmManager(Context context) {
        this.context = context;
        textToSpeech = new TextToSpeech(context, this);
        if (Build.VERSION.SDK_INT >= 21) {
            mSoundPool = new SoundPool.Builder().setMaxStreams(10).build();
        } else {
            mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 1);
        }
        mSoundId = mSoundPool.load(context, R.raw.alarm, 1);
    }

    /**
     * Builds JavaMail SMTP settings with a 15000 ms connection timeout. Example: starttls=true,
     * ssl=false gives ssl.enable false and starttls.enable true; with both true the ssl block runs
     * later and sets ssl.enable back to true while starttls stays on; with neither only host,
     * auth, port and timeout are set.
     */
    public static Properties getProperties(String emailServer, String emailPort,
                                           boolean starttls, boolean ssl) {
        // Entries are written into a fresh object rather than the process-wide system properties,
        // so every call starts from an empty set.
        Properties properties = new Properties();
        properties.put("mail.smtp.host", emailServer);
        properties.put("mail.smtp.auth", true);
        properties.put("mail.smtp.connectiontimeout", "15000");

        properties.put("mail.smtp.port", emailPort);
        if (starttls) {
            properties.put("mail.smtp.ssl.enable", false);
            properties.put("mail.smtp.starttls.enable", starttls);
        }
        if (ssl) {
            properties.put("mail.smtp.ssl.enable", ssl);
        }
        return properties;
    }

    /**
     * Joins the non-empty receivers with commas and sends one message to all of them on a new
     * thread. It tries up to three times with a 5 second pause after each failure and stops at the
     * first success. Example: {"a@x", "", "b@y"} builds "a@x,b@y," and the trailing comma is cut
     * off.
     */
    public static void sendEmail(final Context context, String[] receivers, final String title, final String message) {
        // An array from loadReceivers is never empty, because "".split(";") yields one empty
        // string, so the blank check below is what catches an unset list.
        if (receivers.length == 0) {
            return;
        }
        String rcv = "";
        for (String r : receivers) {
            if (!TextUtils.isEmpty(r)) {
                rcv += r + ",";
            }
        }
        if (rcv.length() == 0) {
            return;
        }
        final String finalRcv = rcv.substring(0, rcv.length() - 1);
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < 3; i++) {
                    try {
                        // Settings are reloaded on every attempt, so a retry uses the current
                        // server and credentials.
                        SettingManager settingManager = SettingManager.loadFromSharedPreferences(context);
                        String email = settingManager.emailServer;
                        String emailPort = settingManager.emailPort;
                        // emailSecurity must parse as an int: 1 selects STARTTLS, 2 selects SSL,
                        // and any other number selects neither. Text that is not a number throws,
                        // and that attempt counts as a failure.
                        boolean ssl = Integer.parseInt(settingManager.emailSecurity) == 2;
                        Properties properties = getProperties(email, emailPort,
                                Integer.parseInt(settingManager.emailSecurity) == 1, ssl);
                        Session session = Session.getInstance(properties, null);
                        Message msg = new MimeMessage(session);
                        msg.setFrom(new InternetAddress("Store-Logger <" + settingManager.emailUser + ">"));
                        msg.setRecipients(Message.RecipientType.TO,
                                InternetAddress.parse(finalRcv, false));
                        msg.setSubject(context.getString(R.string.email_alarm_title, title));
                        msg.setText(message);
                        msg.setSentDate(new Date());
                        // Server and credentials are passed to connect explicitly; the port comes
                        // only from the session properties.
                        SMTPTransport t = (SMTPTransport) session.getTransport("smtp");
                        t.connect(settingManager.emailServer, settingManager.emailUser, settingManager.emailPassword);
                        // close runs in finally, so the connection is released even when sending
                        // throws; the exception still reaches the outer catch and the next
                        // attempt.
                        try {
                            t.sendMessage(msg, msg.getAllRecipients());
                        } finally {
                            t.close();
                        }
                        break;
                    } catch (Exception e) {
                        // Inside the anonymous Thread, getClass().getSimpleName() returns an empty
                        // string, so this log tag is "[]".
                        MMLogManager.writeLog("[" + getClass().getSimpleName() + "] email ERROR --> " + e);
                        try {
                            // The pause also follows the third failed attempt before the thread
                            // ends; an interrupt is only printed and the loop goes on.
                            sleep(5000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        MMLogManager.printLog("SEND EMAIL ERROR " + (i + 1));
                    }
                }
            }
        }.start();
    }

    /**
     * The delay is kept in minutes under "delay" in the "alarms" file; commit writes
     * synchronously.
     */
    public static void saveAlarmDelay(Context context, int minutes) {
        context.getSharedPreferences("alarms", Context.MODE_MULTI_PROCESS).edit().putInt("delay", minutes).commit();
    }

    /**
     * With the default of 0, start notices are posted with no delay and run on the handler's next
     * turn.
     */
    public static int getAlarmDelay(Context context) {
        return context.getSharedPreferences("alarms", Context.MODE_MULTI_PROCESS).getInt("delay", 0);
    }

    /**
     * Polish is set only when the engine starts successfully; otherwise the engine's default
     * language stays.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            Locale locale = new Locale("pl");
            textToSpeech.setLanguage(locale);
        }
    }

    /**
     * Removing every callback drops all start notices still waiting, so they are never sent. The
     * tasks and tasksSend maps are left as they are. Sound and speech cannot be used after this
     * call.
     */
    public void close() {
        handler.removeCallbacksAndMessages(null);
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        if (mSoundPool != null) {
            mSoundPool.release();
        }
    }

    /**
     * Returns true as soon as any listed alarm has sound enabled; with no ids it returns false.
     */
    public boolean isSoundOn(int... ids) {
        for (int i = 0; i < ids.length; i++) {
            Alarm alarm = new Alarm(context, ids[i]);
            if (alarm.soundEnabled) {
                return true;
            }
        }
        return false;
    }

    /**
     * For moduleType 1, cuts the name at its last underscore: "Fridge_A_07" becomes "Fridge_A".
     * Other types and names without "_" are returned unchanged.
     */
    private String getDeviceName(LBData data) {
        String deviceName = data.name;
        int deviceType = data.moduleType;
        if (deviceType == 1 && deviceName.contains("_")) {
            deviceName = deviceName.substring(0, deviceName.lastIndexOf("_"));
        }
        return deviceName;
    }

    /**
     * which selects the channel on devices whose name contains "533"; alarm.type selects the
     * message, and a type not handled by the switch sends nothing. Receiver lists and the
     * timestamp are read on every call.
     */
    public void alarmOccurred(LBData data, String storeName, int alarmId, int which) {
        String deviceName = getDeviceName(data);

        String[] smsReceivers = loadReceivers(RECEIVER_SMS);
        String[] emailReceivers = loadReceivers(RECEIVER_EMAIL);
        // The timestamp is taken now, so a delayed notice still shows when the alarm happened. It
        // ends in "\n", which adds a blank line after the date in SMS text.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date()) + "\n";

        Alarm alarm = new Alarm(context, alarmId);
        boolean soundEnabled = alarm.soundEnabled;
        boolean smsEnabled = alarm.smsEnabled;
        boolean emailEnabled = alarm.emailEnabled;
        boolean ttsEnabled = alarm.ttsEnabled;

        switch (alarm.type) {
            case 0: // temperature
                String temperatureMessageDetail = "";
                String message;
                // On these devices the loop checks four temperature channels and adds a line only
                // for the enabled channel equal to which. Example: which=2 with
                // temperatureEnable[2] true adds one "T3" line; if that channel is disabled the
                // detail is just "\n".
                if (data.deviceName.contains("533")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    for (int i = 0; i < 4; i++) {
                        if (data.temperatureEnable[i] && i == which) {
                            sb.append(context.getString(R.string.alarm_temperature_message_533_2, "T"+(i+1), data.currentValue[i], data.alarmTempLow[i], data.alarmTempHigh[i]));
                            sb.append("\n");
                        }
                    }
                    temperatureMessageDetail = sb.toString();
                    message = context.getString(R.string.alarm_temperature_message_533_1, deviceName, data.number);
                } else {
                    message = context.getString(R.string.alarm_temperature_message, deviceName, data.number, data.currentValue[0], data.alarmTempLow[0], data.alarmTempHigh[0]);
                }
                // Adding which*1000000 gives each channel of a device its own id: number 15 with
                // which 2 becomes 2000015 before the type is added.
                executeAlarm(true, data.number + which*1000000, alarm.type, smsEnabled, emailEnabled, soundEnabled, ttsEnabled, date, context.getString(R.string.alarm_temp_occured), message, temperatureMessageDetail, storeName, smsReceivers, emailReceivers);
                break;
            case 1: // humidity
                String msgHum = context.getString(R.string.alarm_humidity_message, deviceName, data.number, data.humidity, data.alarmHumLow, data.alarmHumHigh);
                // Humidity, battery and no-transmission alarms occur once per device, so the
                // device number alone is the id.
                executeAlarm(true, data.number, alarm.type, smsEnabled, emailEnabled,
                        soundEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_hum_occured), msgHum, "", storeName, smsReceivers,
                        emailReceivers);
                break;
            case 3: // battery
                String msgBat = context.getString(R.string.alarm_battery_message, deviceName, data.number);
                executeAlarm(true, data.number, alarm.type, smsEnabled, emailEnabled,
                        soundEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_battery_occured), msgBat, "", storeName, smsReceivers,
                        emailReceivers);
                break;
            case 4: // no transmission
                String msgNoTransmit = context.getString(R.string.alarm_timeout_message, deviceName, data.number);
                executeAlarm(true, data.number, alarm.type, smsEnabled, emailEnabled,
                        soundEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_sensor_occured), msgNoTransmit, "", storeName, smsReceivers,
                        emailReceivers);
                break;
            case 2: // door
                String door = context.getString(R.string.alarm_door_message, deviceName, data.number);
                String doorMessageDetail = "";
                if (data.deviceName.contains("533")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    // Door devices of this kind have two channels, labelled D1 and D2.
                    for (int i = 0; i < 2; i++) {
                        if (data.doorEnable[i] && i == which) {
                            sb.append(context.getString(R.string.alarm_door_message_533_1, "D"+(i+1), data.doorCurrent[i], data.alarmDoorTime[i]));
                            sb.append("\n");
                        }
                    }
                    doorMessageDetail = sb.toString();
                }
                // Built as which*1000000 + number, the same sum alarmIsOff uses, so the on and off
                // events for a door channel share one id.
                executeAlarm(true, which*1000000 + data.number, alarm.type,
                        smsEnabled, emailEnabled,
                        soundEnabled, ttsEnabled, date,
                        context.getString(R.string.alarm_door_occured), door, doorMessageDetail, storeName, smsReceivers,
                        emailReceivers);
                break;
        }
    }

    /**
     * Mirrors alarmOccurred with the "off" strings, using the same id scheme so each clearing
     * event finds its start notice. Sound is always passed as false, so clearing never plays the
     * clip, while speech follows the alarm setting.
     */
    public void alarmIsOff(LBData data, String storeName, int alarmId, int which) {
        String deviceName = getDeviceName(data);
        String[] smsReceivers = loadReceivers(RECEIVER_SMS);
        String[] emailReceivers = loadReceivers(RECEIVER_EMAIL);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date()) + "\n";
        Alarm alarm = new Alarm(context, alarmId);
        boolean smsEnabled = alarm.smsEnabled;
        boolean emailEnabled = alarm.emailEnabled;
        boolean ttsEnabled = alarm.ttsEnabled;
        switch (alarm.type) {
            case 0: // temperature
                String temperatureMessageDetail = "";
                String message;
                if (data.deviceName.contains("533")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    for (int i = 0; i < 4; i++) {
                        if (data.temperatureEnable[i] && which == i) {
                            sb.append(context.getString(R.string.alarm_temperature_message_off_533_2, "T"+(i+1), data.currentValue[i], data.alarmTempLow[i], data.alarmTempHigh[i]));
                            sb.append("\n");
                        }
                    }
                    temperatureMessageDetail = sb.toString();
                    message = context.getString(R.string.alarm_temperature_message_off_533_1, deviceName, data.number);
                } else {
                    message = context.getString(R.string.alarm_temperature_message_off, deviceName, data.number, data.currentValue[0], data.alarmTempLow[0], data.alarmTempHigh[0]);
                }
                executeAlarm(false, data.number + which*1000000, alarm.type, smsEnabled, emailEnabled, false, ttsEnabled, date, context.getString(R.string.alarm_temp_occured_off), message, temperatureMessageDetail, storeName, smsReceivers, emailReceivers);
                break;
            case 1: // humidity
                String msgHum = context.getString(R.string.alarm_humidity_message_off, deviceName, data.number, data.humidity, data.alarmHumLow, data.alarmHumHigh);
                executeAlarm(false, data.number, alarm.type, smsEnabled, emailEnabled,
                        false, ttsEnabled, date,
                        context.getString(R.string.alarm_hum_occured_off), msgHum, "", storeName, smsReceivers,
                        emailReceivers);
                break;
            case 3: // battery
                String msgBat = context.getString(R.string.alarm_battery_message_off, deviceName, data.number);
                executeAlarm(false, data.number, alarm.type, smsEnabled, emailEnabled,
                        false, ttsEnabled, date,
                        context.getString(R.string.alarm_battery_occured_off), msgBat, "", storeName, smsReceivers,
                        emailReceivers);
                break;
            case 4: // no transmission
                String msgNoTransmit = context.getString(R.string.alarm_timeout_message_off, deviceName, data.number);
                executeAlarm(false, data.number, alarm.type, smsEnabled, emailEnabled,
                        false, ttsEnabled, date,
                        context.getString(R.string.alarm_sensor_occured_off), msgNoTransmit, "", storeName, smsReceivers,
                        emailReceivers);
                break;
            case 2: // door
                String door = context.getString(R.string.alarm_door_message_off, deviceName, data.number);
                String doorMessageDetail = "";
                if (data.deviceName.contains("533")) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("\n");
                    for (int i = 0; i < 2; i++) {
                        if (data.doorEnable[i] && which == i) {
                            sb.append(context.getString(R.string.alarm_door_message_533_1, "D"+(i+1), data.doorCurrent[i], data.alarmDoorTime[i]));
                            sb.append("\n");
                        }
                    }
                    doorMessageDetail = sb.toString();
                }
                executeAlarm(false, data.number + which*1000000, alarm.type,
                        smsEnabled, emailEnabled,
                        false, ttsEnabled, date,
                        context.getString(R.string.alarm_door_occured_off), door, doorMessageDetail, storeName, smsReceivers,
                        emailReceivers);
                break;
        }
    }

    /**
     * On an alarm-on event, posts a task that sends after the stored delay. On an alarm-off event,
     * cancels that task if it is still waiting, so an alarm that clears within the delay sends
     * nothing at all. Otherwise it sends the clearing notice only if the start notice already went
     * out.
     */
    private void executeAlarm(final boolean alarmOn, int number, int type,
                              final boolean sendSMS, final boolean sendEmail,
                              final boolean playSound, final boolean ttsSound,
                              final String date, final String title,
                              final String message, final String messageDetail,
                              final String storeName,
                              final String[] smsReceivers,
                              final String[] emailReceivers) {
        // The type takes the ten-million place in a long: type 4, number 15 gives 40000015; door
        // type 2, which 1, number 15 gives 21000015.
        final Long id = number + type * 10000000L;
        if (alarmOn) { // add to tasks
            Runnable task = new Runnable() {
                @Override
                public void run() { // execute delay task
                    MMLogManager.printLog("[AlarmManager] on " + id);
                    // The task removes itself from tasks and marks the id as sent before sending,
                    // which is the state the off branch checks.
                    tasks.remove(id);
                    tasksSend.put(id, 1);
                    send(sendSMS, sendEmail, playSound, ttsSound, date, title, message, messageDetail, storeName, smsReceivers, emailReceivers);
                }
            };
            tasks.put(id, task);
            int delayMinutes = getAlarmDelay(context);
            // Minutes become milliseconds: 5 becomes 300000.
            delayMinutes = delayMinutes * 60 * 1000;
            MMLogManager.printLog("[AlarmManager] on prepare with delay " + (delayMinutes));
            handler.postDelayed(task, delayMinutes);
        } else { // stop delay task if exists or send alarm stop
            Runnable task = tasks.get(id);
            if (task != null) {
                handler.removeCallbacks(task);
                tasks.remove(id);
            }
            Integer send = tasksSend.get(id);
            // The entry is removed before sending, so a second off event for the same id only
            // logs.
            if (send != null && send == 1) {
                MMLogManager.printLog("[AlarmManager] off " + id);
                tasksSend.remove(id);
                send(sendSMS, sendEmail, playSound, ttsSound, date, title, message, messageDetail, storeName, smsReceivers, emailReceivers);
            } else {
                MMLogManager.printLog("[AlarmManager] off error " + id);
            }
        }
    }

    /**
     * Each channel runs on its own flag. SMS text is store, date, message and detail joined by
     * newlines. Email gets a "[store] title" subject and a body of date, message and detail.
     * Speech gets the message without the detail.
     */
    private void send(final boolean sendSMS, final boolean sendEmail,
                      boolean playSound, boolean playTTS,
                      final String date, final String title,
                      final String message, final String messageDetail,
                      final String storeName,
                      final String[] smsReceivers,
                      final String[] emailReceivers) {
        if (sendSMS) {
            MMLogManager.writeLog("[" + getClass().getSimpleName() + "] sms --> " + message);
            sendSMSAlarm(smsReceivers, storeName + "\n" + date + "\n" + message + messageDetail);
        }
        if (sendEmail) {
            MMLogManager.writeLog("[" + getClass().getSimpleName() + "] email --> " + message);
            sendEmail(context, emailReceivers, "[" + storeName + "] " + title,
                    date + "\n" + message + messageDetail);
        }
        if (playSound) {
            MMLogManager.writeLog("[" + getClass().getSimpleName() + "] play sound");
            playSoundAlarm();
        }
        if (playTTS) {
            playTTSSoundAlarm(message);
        }
    }

    /**
     * Raises the music stream to 70% of its maximum but never lowers it. Example: a maximum of 15
     * gives (int)10.5 = 10, so a volume of 6 is raised to 10 and a volume of 12 is left alone.
     * Flag 0 shows no volume UI.
     */
    @SuppressWarnings("deprecation")
    private void setVolume() {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int maxAlarmVolume = (int) (maxVolume * 0.7);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume < maxAlarmVolume) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxAlarmVolume, 0);
        }
    }

    protected void playSoundAlarm() {
        setVolume();
        // Plays at full left and right volume, priority 1, no loop (played once), normal rate.
        mSoundPool.play(mSoundId, 1, 1, 1, 0, 1f);
    }

    @SuppressWarnings("deprecation")
    private void playTTSSoundAlarm(String message) {
        setVolume();
        HashMap<String, String> params = new HashMap<String, String>();
        // A volume value of "1" speaks at the full volume of the stream.
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1");

        // speak only the first reading, up to the unit
        String msgTTS = message;
        // Only a marker after position 0 counts. Example: "Sensor 3: 5.2°C; limits..." is cut to
        // "Sensor 3: 5.2°C;".
        int index = message.indexOf("°C;");
        if (index > 0) {
            msgTTS = message.substring(0, index+3);
        }
        // This check runs second and cuts from the full message, so if both markers appear the
        // "%;" cut wins.
        index = message.indexOf("%;");
        if (index > 0) {
            msgTTS = message.substring(0, index+2);
        }

        // QUEUE_ADD queues the text after anything already being spoken instead of interrupting
        // it.
        textToSpeech.speak(msgTTS, TextToSpeech.QUEUE_ADD, params);
    }

    /**
     * Returns without sending when the SEND_SMS permission is not granted, and also when no
     * receiver is non-empty.
     */
    private void sendSMSAlarm(String[] receivers, String message) {
        if (!Utils.hasPermission(context, Manifest.permission.SEND_SMS)) {
            return;
        }
        // A one-element array lets the anonymous receiver change the count, since captured locals
        // must be effectively final.
        final int[] receivers_count = new int[1];
        // The receiver unregisters itself once it has handled as many result broadcasts as
        // receivers has non-empty entries.
        for (String r : receivers) {
            if (!TextUtils.isEmpty(r)) {
                receivers_count[0]++;
            }
        }
        if (receivers_count[0] == 0) {
            return;
        }
        //---when the SMS has been sent---
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each sent-result broadcast is logged by result code; codes not listed are not
                // logged but still lower the count.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        MMLogManager.writeLog("[" + getClass().getSimpleName() + "] sms --> SUCCESS");
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        MMLogManager.writeLog("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_GENERIC_FAILURE");
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        MMLogManager.writeLog("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_NO_SERVICE");
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        MMLogManager.writeLog("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_NULL_PDU");
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        MMLogManager.writeLog("[" + getClass().getSimpleName() + "] sms --> RESULT_ERROR_RADIO_OFF");
                        break;
                }
                receivers_count[0]--;
                if (receivers_count[0] == 0) {
                    // Unregisters through the context the receiver was registered on, which may
                    // differ from the context passed to onReceive.
                    AlarmManager.this.context.unregisterReceiver(this);
                }
            }
        }, new IntentFilter(SMS_SEND_ACTION));

        SmsManager manager = SmsManager.getDefault();
        // divideMessage splits the text into parts that each fit one SMS; one PendingIntent is
        // built per part, and the same lists are reused for every receiver.
        ArrayList<String> divideMessages = manager.divideMessage(message);
        ArrayList<PendingIntent> pendingIntents = new ArrayList<>();
        for (int i = 0; i < divideMessages.size(); i++) {
            pendingIntents.add(PendingIntent.getBroadcast(context, 0, new Intent(SMS_SEND_ACTION), 0));
        }
        for (String r : receivers) {
            if (!TextUtils.isEmpty(r)) {
                manager.sendMultipartTextMessage(r, null, divideMessages, pendingIntents, null);
            }
        }
    }

    /**
     * Appends ";" after every entry, empty ones included: {"a","b"} is stored as "a;b;". Entries
     * must not contain ";", or they split into separate receivers when loaded.
     */
    public void saveReceivers(String[] receivers,
                              @ReceiverType int which) {
        SharedPreferences preferences = context.getSharedPreferences("receivers" + which, Context.MODE_MULTI_PROCESS);
        StringBuilder sb = new StringBuilder();
        for (String r : receivers) {
            sb.append(r + ";");
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("receivers", sb.toString());
        editor.commit();
    }

    /**
     * split drops trailing empty strings, so "a;b;" loads as {"a","b"} and "a;;b;" as
     * {"a","","b"}. An unset list gives {""}, and every sender skips blank entries.
     */
    public String[] loadReceivers(@ReceiverType int which) {
        SharedPreferences preferences = context.getSharedPreferences("receivers" + which, Context.MODE_MULTI_PROCESS);
        String receivers = preferences.getString("receivers", "");
        String[] r = receivers.split(";");
        return r;
    }
}
