package com.rallatec.start;

import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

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
 * <li>{@code widget}: {@code true} to place the home-screen widget first.</li>
 * </ul>
 * Each call is printed after {@code >}, each message the bridge sends back after {@code <}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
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
        String inbox = System.getProperty("inbox");
        if (inbox != null) {
            for (String line : Files.readAllLines(Paths.get(inbox), StandardCharsets.UTF_8)) {
                String[] text = line.split("\t", 2);
                if (text.length == 2) AppHost.receiveInInbox(text[0], text[1], System.currentTimeMillis());
            }
        }
        if (Boolean.getBoolean("widget")) AppHost.placeWidget();
        for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (call.isBlank()) continue;
            System.out.println("> " + call);
            for (JSONObject message : host.post(call)) System.out.println("< " + message);
        }
    }
}
