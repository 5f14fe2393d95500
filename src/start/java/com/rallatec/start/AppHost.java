package com.rallatec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.util.SizeF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.rallatec.app.MainActivity;
import com.rallatec.capture.NotificationCaptureService;
import com.rallatec.capture.SmsReceiver;
import com.rallatec.nativeextras.R;
import com.rallatec.nativeextras.SpendWidgetProvider;
import com.rallatec.stubs.AndroidKeyStoreStub;
import com.rallatec.stubs.SmsInboxProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Android starts it under Robolectric, with the page's part: it posts page calls to the
 * bridge's {@code androidBridge} and reads back what the bridge sends to
 * {@code window.Capacitor.fromNative}. Shared by the start and the tests.
 */
public final class AppHost {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final long REPLY_TIMEOUT_MS = 10_000;
    /** The prompt's errors for the person's answers other than {@code ok}. */
    private static final Map<String, Integer> UNLOCK_ERRORS = Map.of(
            "canceled", BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
            "lockout", BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT);

    /** The application whose process has started: a second launch in it starts no providers. */
    private static Application started;

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final WebView webView;
    private int seen;
    private final List<JSONObject> backlog = new ArrayList<>();
    private NotificationCaptureService listener;
    private int nextCallbackId = 1;
    /** The person's answer to the unlock prompt; without one the prompt stays open. */
    private String unlock;
    /** When each pending job was first seen, on the clock the job scheduler runs by. */
    private final Map<Integer, Long> jobSeen = new HashMap<>();

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
        this.seen = ((PageWebView) Shadow.extract(webView)).evaluated.size();
    }

    /**
     * What the device has before the app starts (the key store, the SMS inbox, a current WebView),
     * then MainActivity launched by the given intent, or as the launcher starts it.
     */
    public static AppHost launch(Intent intent) {
        AndroidKeyStoreStub.install();
        Application app = RuntimeEnvironment.getApplication();
        if (app != started) {
            started = app;
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
            Robolectric.buildContentProvider(SmsInboxProvider.class).create("sms");
            // Android starts the app's own providers with its process; WorkManager starts in this one.
            Robolectric.buildContentProvider(InitializationProvider.class).create(app.getPackageName() + ".androidx-startup");
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        if (intent == null) intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return new AppHost(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /**
     * A share from another app, as its share sheet sends it: text and subject extras, and a file
     * behind that app's own content URI.
     */
    public static Intent shareIntent(String type, String text, String subject, String fileName, byte[] bytes) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType(type);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (bytes != null) {
            Uri uri = Uri.parse("content://com.example.gallery.files/shared/" + Uri.encode(fileName));
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
            RoboCursor name = new RoboCursor();
            name.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
            name.setResults(new Object[][] {{fileName}});
            shadowOf(app.getContentResolver()).setCursor(uri, name);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        return intent;
    }

    /**
     * The person grants runtime permissions by their short names (READ_SMS, ...), and
     * NOTIFICATION_ACCESS turns on the app's notification access in the system settings.
     */
    public static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        for (String permission : permissions) {
            if (permission.equals("NOTIFICATION_ACCESS")) {
                Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                        new ComponentName(app, NotificationCaptureService.class).flattenToString());
            } else {
                shadowOf(app).grantPermissions("android.permission." + permission);
            }
        }
    }

    /** A text arriving in the phone's SMS inbox. */
    public static void receiveInInbox(String sender, String body, long dateMillis) {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, sender);
        values.put(Telephony.Sms.DATE, dateMillis);
        values.put(Telephony.Sms.BODY, body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
    }

    /**
     * A text arriving over the radio: the SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU (numeric
     * sender, UCS-2 body, the service centre's time stamp), as Android sends it; returns once the
     * receiver has handled it.
     */
    public static void receiveSms(String sender, String body, LocalDateTime sent) throws Exception {
        String digits = sender.replaceAll("\\D", "");
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        writeSemiOctets(pdu, digits + "F");
        pdu.write(new byte[] {0x00, 0x08});
        writeSemiOctets(pdu, sent.format(DateTimeFormatter.ofPattern("yyMMddHHmmss")) + "00");
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(text.length);
        pdu.write(text);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        settle(new SmsReceiver(), "EXECUTOR");
    }

    /** Digits in swapped pairs, as GSM writes addresses and time stamps; a lone last digit is dropped. */
    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        for (int i = 0; i + 1 < digits.length(); i += 2) {
            out.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
    }

    /**
     * A notification posted by another app, as the system hands it to the app's notification
     * listener (bound once, when first needed); returns once the listener has handled it.
     */
    public void postNotification(String packageName, String title, String text, boolean ongoing) throws Exception {
        Notification notification = new Notification.Builder(activity, "alerts").setWhen(System.currentTimeMillis())
                .setContentTitle(title).setContentText(text).setOngoing(ongoing)
                .setSmallIcon(android.R.drawable.ic_dialog_info).build();
        notificationListener().onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null,
                10_123, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
        settle(notificationListener(), "worker");
    }

    /** The app's notification listener, as the system binds and connects it. */
    public NotificationCaptureService notificationListener() {
        if (listener == null) {
            listener = Robolectric.buildService(NotificationCaptureService.class).create().get();
            listener.onListenerConnected();
        }
        return listener;
    }

    /** Waits for the work already handed to a capture entry point's own executor. */
    private static void settle(Object owner, String field) throws Exception {
        Field executor = owner.getClass().getDeclaredField(field);
        executor.setAccessible(true);
        ((ExecutorService) executor.get(owner)).submit(() -> { }).get();
    }

    /** The person places the widget on the home screen; returns its id. */
    public static int placeWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        return shadowOf(manager).createWidget(SpendWidgetProvider.class, R.layout.rallatec_widget);
    }

    /** How the person answers the unlock prompt whenever it shows: ok, canceled or lockout. */
    public void answerUnlock(String answer) {
        if (!answer.equals("ok") && !UNLOCK_ERRORS.containsKey(answer)) {
            throw new IllegalArgumentException("The unlock answer is ok, canceled or lockout, not " + answer);
        }
        unlock = answer;
    }

    /** The person answers the system's unlock prompt, if it shows and they have an answer. */
    private void answerPrompt() {
        if (unlock == null || ShadowBiometricPrompt.getCurrentPrompt() == null) return;
        if (unlock.equals("ok")) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(UNLOCK_ERRORS.get(unlock), unlock);
        }
    }

    /**
     * The person leaves the app for the given minutes and comes back: the activity pauses, the clock
     * moves on a minute at a time, each pending job runs once its delay has passed, and the activity
     * resumes.
     */
    public void away(int minutes) throws Exception {
        controller.pause();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int minute = 0; minute <= minutes; minute++) {
            if (minute > 0) main.idleFor(Duration.ofMinutes(1));
            runDueJobs();
        }
        controller.resume();
    }

    /**
     * As the system's job scheduler does: starts the service of each pending job whose delay has
     * passed, waits for its jobFinished, and drops the job unless it asked to run again.
     */
    private void runDueJobs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's work reaches the job scheduler from WorkManager's own thread.
        CountDownLatch scheduled = new CountDownLatch(1);
        WorkManagerImpl.getInstance(app).getWorkTaskExecutor().executeOnTaskThread(scheduled::countDown);
        scheduled.await();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long now = SystemClock.elapsedRealtime();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (now - jobSeen.computeIfAbsent(job.getId(), id -> now) < job.getMinLatencyMillis()) continue;
            ServiceController<? extends JobService> service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create();
            JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null);
            ShadowJobService finished = Shadow.extract(service.get());
            if (service.get().onStartJob(parameters)) {
                long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
                while (!finished.getIsJobFinished()) {
                    if (System.currentTimeMillis() > deadline) throw new IllegalStateException("Job " + job.getId() + " did not finish");
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(2);
                }
            }
            service.destroy();
            if (finished.getIsRescheduleNeeded()) {
                jobSeen.put(job.getId(), now);
            } else {
                scheduler.cancel(job.getId());
                jobSeen.remove(job.getId());
            }
        }
    }

    /**
     * What shows outside the page: each notification the app has posted, as its title and text, then
     * the visible texts of each placed widget as a home screen shows it at full size.
     */
    public List<String> outside() throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        List<String> shown = new ArrayList<>();
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            shown.add(text == null ? String.valueOf(title) : title + ": " + text);
        }
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        for (int id : widgets.getAppWidgetIds(new ComponentName(app, SpendWidgetProvider.class))) {
            View widget = fullWidget(id);
            if (widget != null) visibleTexts(widget, shown);
        }
        return shown;
    }

    /**
     * The placed widget drawn from its last views at a full size; Robolectric's own widget host
     * always draws the smallest. Null before the widget's first update.
     */
    public static View fullWidget(int id) throws ReflectiveOperationException {
        Application app = RuntimeEnvironment.getApplication();
        Field infos = ShadowAppWidgetManager.class.getDeclaredField("widgetInfos");
        infos.setAccessible(true);
        Object info = ((Map<?, ?>) infos.get(shadowOf(AppWidgetManager.getInstance(app)))).get(id);
        Field last = info.getClass().getDeclaredField("lastRemoteViews");
        last.setAccessible(true);
        RemoteViews views = (RemoteViews) last.get(info);
        return views == null ? null : views.apply(app, new FrameLayout(app), null, new SizeF(250f, 120f));
    }

    private static void visibleTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Posts one page call, as the page does, and returns the reply's data (or its error). */
    public JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = String.valueOf(nextCallbackId++);
        List<JSONObject> messages = post(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options))
                .toString());
        JSONObject reply = messages.get(messages.size() - 1);
        return reply.getBoolean("success") ? reply.optJSONObject("data") : reply.getJSONObject("error");
    }

    /**
     * Posts one message as the page writes it and returns every message the bridge sends back until
     * the reply to its callbackId, which comes last.
     */
    public List<JSONObject> post(String message) throws JSONException {
        send(message);
        return awaitReply(new JSONObject(message).getString("callbackId"));
    }

    /** Posts one message as the page writes it, without waiting. */
    public void send(String message) {
        ((com.getcapacitor.MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message);
    }

    /** Every message the bridge sends back until one for the given callbackId, which comes last. */
    public List<JSONObject> awaitReply(String callbackId) throws JSONException {
        List<JSONObject> received = new ArrayList<>();
        long deadline = System.currentTimeMillis() + REPLY_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            for (JSONObject message : fromNative()) {
                received.add(message);
                if (callbackId.equals(message.optString("callbackId"))) return received;
            }
        }
        // What did come back is handed on with the next messages.
        backlog.addAll(received);
        throw new IllegalStateException("No reply to callback " + callbackId + " within " + REPLY_TIMEOUT_MS + " ms");
    }

    /** Every message the bridge sends back within the given time. */
    public List<JSONObject> listen(long millis) throws JSONException {
        List<JSONObject> received = new ArrayList<>();
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) received.addAll(fromNative());
        return received;
    }

    /** Runs what is due on the main looper (never moving its clock) and returns the new messages. */
    private List<JSONObject> fromNative() throws JSONException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        if (main.isIdle()) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            main.idle();
        }
        answerPrompt();
        List<String> evaluated = ((PageWebView) Shadow.extract(webView)).evaluated;
        List<JSONObject> messages = new ArrayList<>(backlog);
        backlog.clear();
        for (; seen < evaluated.size(); seen++) {
            String script = evaluated.get(seen);
            if (script.startsWith(FROM_NATIVE)) {
                messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
            }
        }
        return messages;
    }
}
