package com.rallatec.start;

import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app under Robolectric as Android launches it, then plays the page's part
 * and no more. Run by the README's start command; its input comes as system properties:
 * <ul>
 * <li>{@code calls}: a file of page calls, one JSON message a line, as the page posts them;</li>
 * <li>{@code share.type}, {@code share.text}, {@code share.subject}, {@code share.file}: launch with
 * a share (ACTION_SEND) from another app instead of from the launcher;</li>
 * <li>{@code grant}: runtime permissions the person grants, such as {@code READ_SMS,RECEIVE_SMS}, and
 * {@code NOTIFICATION_ACCESS} for the notification access of the system settings;</li>
 * <li>{@code inbox}: a file of texts in the phone's SMS inbox, {@code sender<TAB>body} a line;</li>
 * <li>{@code sms}: a file of texts arriving over the radio now, {@code sender<TAB>body} a line;</li>
 * <li>{@code notify}: a file of notifications other apps post now, {@code package<TAB>title<TAB>text} a line;</li>
 * <li>{@code widget}: {@code true} to place the home-screen widget first;</li>
 * <li>{@code unlock}: the person's answer when the unlock prompt shows, {@code ok}, {@code canceled}
 * or {@code lockout}; without it the prompt waits.</li>
 * </ul>
 * A line {@code --} among the calls is the moment the texts and notifications of {@code sms} and
 * {@code notify} arrive; without one they arrive before the first call. A line {@code -- away MINUTES}
 * is the person leaving the app for that long, while the work that comes due runs. Each call is
 * printed after {@code >}, each message the bridge sends back after {@code <}, and after the last
 * one, what shows outside the page (notifications, the placed widget) after {@code =}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String ARRIVE = "--";
    private static final String AWAY = "-- away ";
    /** How long the start waits for the last events after the last reply. */
    private static final long EVENT_WAIT_MS = 500;

    @Test
    public void start() throws Exception {
        String grant = System.getProperty("grant", "");
        if (!grant.isEmpty()) AppHost.grant(grant.split(","));
        Intent share = null;
        String type = System.getProperty("share.type");
        if (type != null) {
            String file = System.getProperty("share.file");
            Path path = file == null ? null : Paths.get(file);
            share = AppHost.shareIntent(type, System.getProperty("share.text"), System.getProperty("share.subject"),
                    path == null ? null : path.getFileName().toString(), path == null ? null : Files.readAllBytes(path));
        }
        AppHost host = AppHost.launch(share);
        String unlock = System.getProperty("unlock");
        if (unlock != null) host.answerUnlock(unlock);
        for (String[] text : lines("inbox", 2)) AppHost.receiveInInbox(text[0], text[1], System.currentTimeMillis());
        if (Boolean.getBoolean("widget")) AppHost.placeWidget();
        List<String> calls = new ArrayList<>(Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8));
        if (!calls.contains(ARRIVE)) calls.add(0, ARRIVE);
        for (String call : calls) {
            if (call.equals(ARRIVE)) {
                for (String[] text : lines("sms", 2)) AppHost.receiveSms(text[0], text[1], LocalDateTime.now());
                for (String[] posted : lines("notify", 3)) host.postNotification(posted[0], posted[1], posted[2], false);
            }
            if (call.startsWith(AWAY)) {
                System.out.println(call);
                try {
                    host.away(Integer.parseUnsignedInt(call.substring(AWAY.length()).trim()));
                } catch (NumberFormatException notMinutes) {
                    System.out.println("! Away for how many whole minutes: " + notMinutes.getMessage());
                }
                continue;
            }
            if (call.isBlank() || call.equals(ARRIVE)) continue;
            System.out.println("> " + call);
            // A listener has no reply of its own: its events come back with later replies.
            if (call.contains("\"addListener\"")) {
                host.send(call);
                continue;
            }
            try {
                for (JSONObject message : host.post(call)) System.out.println("< " + message);
            } catch (IllegalStateException noReply) {
                // Capacitor answers nothing for a method the plugin does not have.
                System.out.println("! " + noReply.getMessage());
            }
        }
        for (JSONObject message : host.listen(EVENT_WAIT_MS)) System.out.println("< " + message);
        for (String shown : host.outside()) System.out.println("= " + shown);
    }

    /** The tab-separated lines of the file that a property names, each with its fields; none without it. */
    private static List<String[]> lines(String property, int fields) throws IOException {
        String file = System.getProperty(property);
        if (file == null) return List.of();
        return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8).stream()
                .map(line -> line.split("\t", fields)).filter(parts -> parts.length == fields).collect(Collectors.toList());
    }
}
